/*
 * Dialog button handler that does nothing when clicked, for dialog buttons that need no action of
 * their own.
 */
package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class RemindDetailNoOpDialogListener implements DialogInterface.OnClickListener {
	final RemindDetailActivity activity;

	

	RemindDetailNoOpDialogListener(RemindDetailActivity activity) {
		this.activity = activity;
	}

	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Ignored
	}
}
