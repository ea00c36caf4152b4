/*
 * Forwards every click on its view to the share activity's onAddClicked.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class ShareCancelClickListener implements View.OnClickListener {
    final SessionShareActivity activity;

    ShareCancelClickListener(SessionShareActivity fileManagerActivity) {
        activity = fileManagerActivity;
    }

    @Override
    public void onClick(View view) {
        activity.onAddClicked();
    }
}
