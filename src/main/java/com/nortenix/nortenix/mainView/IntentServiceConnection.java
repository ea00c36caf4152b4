package com.nortenix.nortenix.mainView;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nortenix.nortenix.IMService;

class IntentServiceConnection implements ServiceConnection {
    final IntentSendActivity activity;

    IntentServiceConnection(IntentSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        // Once the service is bound the recent sessions are asked from the DB component.
        activity.serviceBinder = (IMService.ServiceBinder) boundService;
        activity.requestSessionList();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBinder = null;
    }
}
