/*
 * Dialog button callback that answers any button press by calling openFileDirect on the chat
 * activity it was built with.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatAltDialogListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    ChatAltDialogListener(ChatActivity act) {
        activity = act;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openFileDirect();
    }
}
