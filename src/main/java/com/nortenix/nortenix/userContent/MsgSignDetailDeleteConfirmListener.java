/*
 * Dialog button listener that calls deleteMessage(false), the counterpart of the delete button's
 * deleteMessage(true) in MsgSignDetailClickListener.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class MsgSignDetailDeleteConfirmListener implements DialogInterface.OnClickListener {
    final MsgSignDetailActivity activity;

    MsgSignDetailDeleteConfirmListener(MsgSignDetailActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteMessage(false);
    }
}
