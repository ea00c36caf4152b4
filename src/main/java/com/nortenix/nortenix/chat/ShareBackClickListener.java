/*
 * Closes the owning share activity whenever the view it is attached to is clicked.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class ShareBackClickListener implements View.OnClickListener {
    final SessionShareActivity activity;

    ShareBackClickListener(SessionShareActivity fileManagerActivity) {
        activity = fileManagerActivity;
    }

    @Override
    public void onClick(View view) {
		activity.closeActivity();
    }
}
