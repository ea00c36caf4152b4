/*
 * Dialog button listener that calls withdrawMsg on its chat activity for any button, ignoring
 * which.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatCancelListener implements DialogInterface.OnClickListener {

    final ChatActivity activity;
    ChatCancelListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.withdrawMsg();
    }
}
