/*
 * Reacts to the IM service binding for the login screen. It stores the binder on LoginActivity,
 * then either skips to MainActivity when a session is already logged in or readies the login form.
 */
package com.nortenix.nortenix.mainView;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nortenix.nortenix.IMService;

class LoginServiceConnection implements ServiceConnection {
    final LoginActivity activity;

    LoginServiceConnection(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        activity.serviceBinder = (IMService.ServiceBinder) boundService;
        // Already logged in: open MainActivity, clearing activities above it, and finish the login
        // screen.
        if (activity.serviceBinder.isLoggedIn()) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            activity.startActivity(intent);
            activity.finish();
            return;
        }
        activity.fillFields();
        activity.bindListeners();
        // Enabled here only after serviceBinder has been assigned above.
        activity.loginButton.setEnabled(true);
        // Automatic login runs only when both the app-wide config flag and the activity's own
        // autoLogin flag are true.
        if (activity.app.appConfig.autoLogin) {
            if (activity.autoLogin) {
                activity.attemptLogin();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBinder = null;
    }
}
