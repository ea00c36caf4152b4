/*
 * Dialog button callback whose press handler does nothing, leaving any closing of the dialog to
 * the dialog itself.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    NoOpDialogListener(ChatActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
