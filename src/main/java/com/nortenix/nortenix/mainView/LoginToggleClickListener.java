/*
 * One button both starts and cancels: while activity.loggingIn is true a click cancels the login,
 * otherwise it starts one.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;

class LoginToggleClickListener implements View.OnClickListener {
	final LoginActivity activity;
	LoginToggleClickListener(LoginActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		if(activity.loggingIn)
			activity.cancelLogin();
		else
			activity.attemptLogin();
	}
}
