/*
 * Click listener that asks RemindActivity to close its screen, whichever view was clicked.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

class RemindActivityClickD implements View.OnClickListener {
	final RemindActivity activity;

	
	RemindActivityClickD(RemindActivity activity) {
		this.activity = activity;
	}

	
	@Override
	public void onClick(View v) {
		activity.closeScreen();
	}
}
