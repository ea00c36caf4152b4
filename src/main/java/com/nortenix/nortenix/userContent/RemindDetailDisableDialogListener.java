/*
 * Dialog button handler that calls onDeleteChoice(false) on RemindDetailActivity, whichever button
 * index it receives.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class RemindDetailDisableDialogListener implements DialogInterface.OnClickListener {
	final RemindDetailActivity activity;

	

	RemindDetailDisableDialogListener(RemindDetailActivity activity) {
		this.activity = activity;
	}

	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.onDeleteChoice(false);
	}
}
