package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class SendHandler extends Handler {
    final IntentSendActivity activity;

    SendHandler(final IntentSendActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an EventType ordinal; the DB replies with the event of the request.
        GlobalConfig.EventType event = GlobalConfig.EventType.values()[msg.what];
        if(event == GlobalConfig.EventType.DB_CENTER_LIST_SESSION)
        {
            activity.onSessionsReceived(msg);
        }
        else if(event == GlobalConfig.EventType.DB_SESSION_LIST)
        {
            activity.onSearchResult(msg);
        }
    }
}
