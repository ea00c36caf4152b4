/*
 * Dialog button callback that closes its dialog through cancel, which fires the dialog's cancel
 * handling as well as dismissing it.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    DialogDismissListener(ChatActivity act) {
        activity = act;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
