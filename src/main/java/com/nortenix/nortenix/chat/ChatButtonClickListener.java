/*
 * Puts the chat screen into text mode when the text input view is clicked.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class ChatButtonClickListener implements View.OnClickListener {
    final ChatActivity chatActivity;

    ChatButtonClickListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view == this.chatActivity.inputText) {
            // Any other view passed here is ignored.
            this.chatActivity.setMode(ChatActivity.MODE_TEXT);
        }
    }
}
