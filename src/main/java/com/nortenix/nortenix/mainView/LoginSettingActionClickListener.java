/*
 * Forwards each click to startScan on the LoginSettingActivity passed to its constructor.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;

class LoginSettingActionClickListener implements View.OnClickListener {
	final LoginSettingActivity activity;
	LoginSettingActionClickListener(LoginSettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.startScan();
	}
}
