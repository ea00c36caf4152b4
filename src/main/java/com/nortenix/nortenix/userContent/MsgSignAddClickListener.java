/*
 * Opens a new sign on MsgSignActivity for any click, whichever view was tapped.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class MsgSignAddClickListener implements View.OnClickListener {
    final MsgSignActivity activity;

    MsgSignAddClickListener(MsgSignActivity fa) {
        activity = fa;
    }

    @Override
    public void onClick(View view) {
        activity.openNewSign();
    }
}
