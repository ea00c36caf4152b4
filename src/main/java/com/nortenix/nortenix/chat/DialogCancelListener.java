/*
 * Dialog button callback that closes its dialog by cancelling it, so any cancel listener set on
 * that dialog also runs.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    DialogCancelListener(ChatActivity act) {
        activity = act;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
