/*
 * Hides the chat keyboard when the editor reports action id 0 with a key event in action 1
 * (KeyEvent.ACTION_UP).
 */
package com.nortenix.nortenix.chat;

import android.view.KeyEvent;
import android.widget.TextView;

class ChatEditorActionListener implements TextView.OnEditorActionListener {
    final ChatActivity chatActivity;

    ChatEditorActionListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == 0 && event.getAction() == 1) {
            this.chatActivity.hideKeyboard();
        }
        // Returning false lets the default editor handling still run.
        return false;
    }
}
