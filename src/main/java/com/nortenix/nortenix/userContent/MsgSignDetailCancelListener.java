/*
 * Dialog button listener whose onClick takes no action, so choosing that button runs no code of
 * MsgSignDetailActivity.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class MsgSignDetailCancelListener implements DialogInterface.OnClickListener {
    final MsgSignDetailActivity activity;

    MsgSignDetailCancelListener(MsgSignDetailActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
