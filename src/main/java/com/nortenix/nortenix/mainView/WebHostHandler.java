/*
 * Turns msg.what into an EventType and forwards DOWNLOAD, FAILED, RELOAD and TIMER messages to the
 * matching PanelPage callbacks; other events are dropped.
 */
package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class WebHostHandler extends Handler {
    final PanelPage host;

    WebHostHandler(final PanelPage activity){
        this.host = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be a valid EventType ordinal, or this lookup throws. The checks below are
        // independent ifs, but an event equals only one constant, so each message reaches at most
        // one callback.
        GlobalConfig.EventType event = GlobalConfig.EventType.values()[msg.what];
        if(event == GlobalConfig.EventType.DOWNLOAD)
            host.onDownload(msg);

        if(event == GlobalConfig.EventType.FAILED)
            host.onFailed(msg);

        if(event == GlobalConfig.EventType.RELOAD)
            host.onReload(msg);

        if(event == GlobalConfig.EventType.TIMER)
            host.onTimer(msg);
    }
}
