/*
 * Dialog button callback that confirms a session clear by calling onSessionClear on the chat
 * activity, whichever button index arrives.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatOkDialogListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    ChatOkDialogListener(ChatActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onSessionClear();
    }
}
