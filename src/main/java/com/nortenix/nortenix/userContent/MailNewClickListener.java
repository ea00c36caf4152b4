/*
 * Routes clicks on MailNewActivity's views to its actions, passing 0 to showError before each
 * dispatch. A text label and its select button share one action for to, cc, bcc and the
 * attachment. Views are tested in order, and a view matching none of them only gets the showError
 * call.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class MailNewClickListener implements View.OnClickListener {
    final MailNewActivity activity;

    MailNewClickListener(MailNewActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        activity.showError(0);
        if (view == activity.toSelectButton || view == activity.toText) {
            activity.selectTo();
        } else if (view == activity.ccSelectButton || view == activity.ccText) {
            activity.selectCc();
        } else if (view == activity.bccSelectButton || view == activity.bccText) {
            activity.selectBcc();
        } else if (view == activity.sendButton) {
            activity.send();
        } else if (view == activity.attachSelectButton || view == activity.attachText) {
            activity.pickAttachment();
        } else if (view == activity.attachDeleteButton) {
            activity.clearAttachment();
        } else if (view == activity.backButton) {
            activity.goBack();
        }
    }
}
