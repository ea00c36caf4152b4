/*
 * Dialog button callback that calls downloadMessage on the chat activity with both boolean options
 * set to false.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatOptionsResetListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    ChatOptionsResetListener(ChatActivity act) {
        activity = act;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.downloadMessage(false, false);
    }
}
