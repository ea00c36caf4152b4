/*
 * Click listener that asks RemindActivity to open the new-reminder screen, whichever view was
 * clicked.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class RemindActivityClickB implements View.OnClickListener {
	final RemindActivity activity;

	
	RemindActivityClickB(RemindActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void onClick(View v) {
		activity.openNewReminder();
	}
}
