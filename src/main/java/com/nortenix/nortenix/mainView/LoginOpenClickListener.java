/*
 * Forwards each click to openSettings on the LoginActivity it was built with.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;

class LoginOpenClickListener implements View.OnClickListener {
	final LoginActivity activity;
	LoginOpenClickListener(LoginActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.openSettings();
	}
}
