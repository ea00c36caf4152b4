/*
 * Turns each message's what value into an EventType and passes only UPDATE messages to the
 * change-password activity's handleResult; every other event is dropped.
 */
package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class ChgPwdHandler extends Handler {
    final ActivityChgPwd activity;

    ChgPwdHandler(final ActivityChgPwd activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be a valid EventType ordinal, or this array lookup throws.
        GlobalConfig.EventType event = GlobalConfig.EventType.values()[msg.what];
        if(event == GlobalConfig.EventType.UPDATE)
        {
            activity.handleResult(msg);
        }
    }
}
