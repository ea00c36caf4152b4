/*
 * Links Android service binding to IMApplication: on connect the binder is cast to
 * IMService.ServiceBinder and stored in application.serviceBinder, and on disconnect that field
 * returns to null.
 */
package com.nortenix.nortenix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class IMServiceConnection implements ServiceConnection {
    final IMApplication application;

    IMServiceConnection(IMApplication iMApplication) {
        this.application = iMApplication;
    }

    @Override
    public void onServiceConnected(ComponentName cn, IBinder binder) {
        this.application.serviceBinder = (IMService.ServiceBinder) binder;
    }

    @Override
    public void onServiceDisconnected(ComponentName cn) {
        this.application.serviceBinder = null;
    }
}
