/*
 * Calls goBack on MsgSignActivity for any click, whichever view was tapped.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class MsgSignBackClickListener implements View.OnClickListener {
    final MsgSignActivity activity;

    MsgSignBackClickListener(MsgSignActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        activity.goBack();
    }
}
