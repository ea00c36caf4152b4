/*
 * Dialog button listener that calls copyMsg on its chat activity for any button, ignoring which.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatPositiveListener implements DialogInterface.OnClickListener {

    final ChatActivity activity;
    ChatPositiveListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.copyMsg();
    }
}
