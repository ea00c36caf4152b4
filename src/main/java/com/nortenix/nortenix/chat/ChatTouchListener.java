/*
 * Closes any open input panel by setting MODE_NONE when a touch ends with action 1
 * (MotionEvent.ACTION_UP).
 */
package com.nortenix.nortenix.chat;

import android.view.MotionEvent;
import android.view.View;

class ChatTouchListener implements View.OnTouchListener {
    final ChatActivity chatActivity;

    ChatTouchListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == 1) {
            this.chatActivity.setMode(ChatActivity.MODE_NONE);
        }
        // Returning false leaves the touch unconsumed, so the view still scrolls and handles
        // clicks.
        return false;
    }
}
