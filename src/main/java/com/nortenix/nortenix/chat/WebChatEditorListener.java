/*
 * Hides the keyboard when the editor reports IME_NULL, as a hardware Enter key does, and only on
 * key release. Returning false lets the editor's default handling still run.
 */
package com.nortenix.nortenix.chat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class WebChatEditorListener implements TextView.OnEditorActionListener {

    final ActivityWebChat activity;
    WebChatEditorListener(ActivityWebChat activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
            this.activity.hideKeyboard();
        }
        return false;
    }
}
