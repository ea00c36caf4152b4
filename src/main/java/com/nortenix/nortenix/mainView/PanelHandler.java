/*
 * Turns msg.what into an EventType and passes only DOWNLOAD messages to the panel's download
 * dialog; msg.what must be a valid ordinal, or the lookup throws.
 */
package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class PanelHandler extends Handler {
    final ActivityPanel panel;

    PanelHandler(final ActivityPanel panel){
        this.panel = panel;
    }

    @Override
    public void handleMessage(Message msg) {
        GlobalConfig.EventType event = GlobalConfig.EventType.values()[msg.what];
        if(event == GlobalConfig.EventType.DOWNLOAD)
            panel.showDownloadDialog(msg);
    }
}
