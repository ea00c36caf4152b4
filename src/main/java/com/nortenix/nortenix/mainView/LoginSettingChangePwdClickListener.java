package com.nortenix.nortenix.mainView;

import android.view.View;

/**
 * A click calls fillTestUrl on the settings activity.
 */
class LoginSettingChangePwdClickListener implements View.OnClickListener {
	final LoginSettingActivity activity;
	LoginSettingChangePwdClickListener(LoginSettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.fillTestUrl();
	}
}
