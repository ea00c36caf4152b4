/*
 * Maps msg.what, read as an EventType ordinal, to MsgSignActivity: a list load goes to
 * onListLoaded and UPDATE to onReload. Other events are ignored.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class MsgSignHandler extends Handler {
    final MsgSignActivity activity;

    MsgSignHandler(MsgSignActivity a) {
        activity = a;
    }

    @Override
    public void handleMessage(Message msg) {
        EventType et = EventType.values()[msg.what];
        if (et == EventType.DB_CHK_LIST) {
            activity.onListLoaded(msg);
        } else if (et == EventType.UPDATE) {
            activity.onReload(msg);
        }
    }
}
