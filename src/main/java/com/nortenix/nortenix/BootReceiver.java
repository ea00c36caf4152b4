package com.nortenix.nortenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for BOOT_COMPLETED. Starts IMService with the extra "boot" set, so the service logs
 * in by itself when the saved settings allow an automatic login (AppSettings.isLoginReady).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, IMService.class);
        service.putExtra("boot", true);
        // IMService calls startForeground from onCreate, as a foreground start requires.
        context.startForegroundService(service);
    }
}
