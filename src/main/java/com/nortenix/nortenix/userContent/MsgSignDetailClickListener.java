/*
 * Routes clicks on MsgSignDetailActivity's views, passing 0 to showError first on every click.
 * Labels and their buttons share actions for members and unsigned members. The delete button calls
 * deleteMessage(true), while the dialog listener in MsgSignDetailDeleteConfirmListener calls
 * deleteMessage(false). The confirm button instead goes through deleteAndFinish.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class MsgSignDetailClickListener implements View.OnClickListener {
    final MsgSignDetailActivity activity;

    MsgSignDetailClickListener(MsgSignDetailActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        activity.showError(0);
        if (view == activity.attachDownloadButton) {
            activity.startAttachDownload(true);
        } else if (view == activity.memberText || view == activity.memberViewButton) {
            activity.openMemberView();
        } else if (view == activity.unsignedText || view == activity.unsignedButton) {
            activity.openUnsignedMembers();
        } else if (view == activity.confirmButton) {
            activity.deleteAndFinish();
        } else if (view == activity.deleteButton) {
            activity.deleteMessage(true);
        } else if (view == activity.backButton) {
            activity.finishWithCancel();
        }
    }
}
