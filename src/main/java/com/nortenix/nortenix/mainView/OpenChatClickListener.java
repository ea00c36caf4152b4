/*
 * Click handler that opens the open-chat screen, passing the application's loginStamp as the "uid"
 * extra and fading between screens.
 */
package com.nortenix.nortenix.mainView;

import android.content.Intent;
import android.view.View;

import com.nortenix.nortenix.chat.ActivityOpenChat;

/* package */ class OpenChatClickListener implements View.OnClickListener{

    final MainActivity activity;

    OpenChatClickListener(MainActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View btn) {
        Intent intent = new Intent(activity, ActivityOpenChat.class);
        intent.putExtra("uid", this.activity.app.loginStamp);
        // Request code 1 comes back with the result, telling this launch apart from others started
        // for a result.
        this.activity.startActivityForResult(intent, 1);
        this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
