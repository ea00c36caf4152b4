/*
 * Dialog button callback that, on any button press, asks the chat activity it was built with to
 * open a file through openFile.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class ChatActionDialogListener implements DialogInterface.OnClickListener
{
    final ChatActivity activity;
    
    ChatActionDialogListener(ChatActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.openFile();
    }
}
