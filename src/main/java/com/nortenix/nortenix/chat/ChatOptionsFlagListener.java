/*
 * Dialog button callback that calls downloadMessage on the chat activity with the first option
 * true and the second false.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatOptionsFlagListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    ChatOptionsFlagListener(ChatActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.downloadMessage(true, false);
    }
}
