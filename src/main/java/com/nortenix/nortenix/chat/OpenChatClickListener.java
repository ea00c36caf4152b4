/*
 * Click dispatcher for the open-chat screen. The menu button shows the activity's menu, the back
 * button finishes with cancel, and other views do nothing.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class OpenChatClickListener implements View.OnClickListener {

    final ActivityOpenChat activity;
    OpenChatClickListener(ActivityOpenChat activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View target) {
        if(target == this.activity.menuButton) {
            this.activity.showMenu();
        }

        else if(target == this.activity.backButton) {
            this.activity.finishWithCancel();
        }
    }
}
