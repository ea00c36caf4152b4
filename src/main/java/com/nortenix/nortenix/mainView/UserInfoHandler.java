package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class UserInfoHandler extends Handler {
    final ActivityUseInfo activity;

    UserInfoHandler(final ActivityUseInfo activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an EventType ordinal. Only the profile query reply (INIT_DATA) is
        // forwarded; other events are dropped.
        GlobalConfig.EventType event = GlobalConfig.EventType.values()[msg.what];
        if(event == GlobalConfig.EventType.INIT_DATA)
        {
            activity.onQueryResult(msg);
        }
    }
}
