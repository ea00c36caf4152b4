/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button was pressed.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatDialogCancelListener implements DialogInterface.OnClickListener {
    final ChatActivity chatActivity;

    ChatDialogCancelListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
