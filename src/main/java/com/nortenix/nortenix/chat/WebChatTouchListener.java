/*
 * Hides the keyboard when a touch ends with ACTION_UP. Returning false leaves the view's normal
 * handling of the touch, such as scrolling or clicks, in place.
 */
package com.nortenix.nortenix.chat;

import android.view.MotionEvent;
import android.view.View;

class WebChatTouchListener implements View.OnTouchListener {

    final ActivityWebChat activity;
    WebChatTouchListener(ActivityWebChat activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            this.activity.hideKeyboard();
        }

        return false;
    }
}
