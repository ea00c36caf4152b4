/*
 * Single click handler for RemindNewActivity's views, which it tells apart by identity. Each click
 * first calls showErrorAndReset(0), which hides the error, re-enables the form and clears any
 * pending reminder. It then routes to member choice, submit, the begin or end picker, or
 * closeScreen.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class RemindNewClickListener implements View.OnClickListener {
	final RemindNewActivity activity;

	

	RemindNewClickListener(RemindNewActivity activity) {
		this.activity = activity;
	}

	

	@Override
	public void onClick(View v) {
		activity.showErrorAndReset(0);
		if (v == activity.memberSelectButton || v == activity.memberText) {
			activity.chooseMember();
		}
		else if (v == activity.sendButton) {
			activity.submit();
		}
		else if (v == activity.beginText) {
			activity.showBeginPicker();
		}
		else if (v == activity.endText) {
			activity.showEndPicker();
		}
		else if (v == activity.backButton) {
			activity.closeScreen();
		}
	}
}
