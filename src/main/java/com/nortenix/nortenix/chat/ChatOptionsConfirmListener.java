/*
 * Dialog button callback that starts a message download on the chat activity with both boolean
 * options set to true.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatOptionsConfirmListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    ChatOptionsConfirmListener(ChatActivity act) {
        activity = act;
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
        activity.downloadMessage(true, true);
    }
}
