package com.nortenix.nortenix.chat;

import android.view.View;

class ShareRefreshClickListener implements View.OnClickListener {
    final SessionShareActivity activity;

    ShareRefreshClickListener(SessionShareActivity fileManagerActivity) {
        activity = fileManagerActivity;
    }

    @Override
    public void onClick(View view) {
		// Any click closes the activity.
		activity.closeActivity();
    }
}
