/*
 * Dialog button listener that calls deleteMsg on its chat activity for any button, ignoring which.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatConfirmListener implements DialogInterface.OnClickListener {

    final ChatActivity activity;
    ChatConfirmListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteMsg();
    }
}
