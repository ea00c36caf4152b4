/*
 * Routes messages sent to the login screen's Handler into LoginActivity callbacks, picking the
 * callback by the event type that msg.what encodes.
 */
package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class LoginHandler extends Handler {
    final LoginActivity activity;

    LoginHandler(LoginActivity pEntity) {
        activity = pEntity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an EventType ordinal, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException. Types without a branch below are ignored.
        GlobalConfig.EventType tp = GlobalConfig.EventType.values()[msg.what];
        if (tp == GlobalConfig.EventType.LOGIN_RET) {
            activity.onLoginResult(msg);
        } else if (tp == GlobalConfig.EventType.LOGIN_NETFAILED) {
            activity.onLoginTimeout(msg);
        } else if (tp == GlobalConfig.EventType.CONNECTING) {
            activity.onConnectProgress(msg);
        } else if (tp == GlobalConfig.EventType.RETRY) {
            activity.showTryNext(msg);
        }
    }
}
