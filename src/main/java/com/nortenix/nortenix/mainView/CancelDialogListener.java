/*
 * Cancels the dialog this listener is attached to when clicked, then stops the ringtone through
 * the activity's application ring player.
 */
package com.nortenix.nortenix.mainView;

import android.content.DialogInterface;

/* package */ class CancelDialogListener implements DialogInterface.OnClickListener{

    final MainActivity activity;

    CancelDialogListener(MainActivity activity){
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dlg, int id) {
        dlg.cancel();
        this.activity.app.ringPlayer.stopRingtone();
    }
}
