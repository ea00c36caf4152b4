/*
 * Click handler that sends the typed message when the activity's send button is tapped and ignores
 * other views.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class WebChatClickListener implements View.OnClickListener {

    final ActivityWebChat activity;
    WebChatClickListener(ActivityWebChat activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View target) {
        if(target == activity.sendButton) {
            activity.sendMessage();
        }
    }
}
