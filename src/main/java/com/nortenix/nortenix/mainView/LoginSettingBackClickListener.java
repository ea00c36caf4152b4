package com.nortenix.nortenix.mainView;

import android.view.View;

/**
 * Back saves the settings before leaving, through finishWithResult.
 */
class LoginSettingBackClickListener implements View.OnClickListener {
	final LoginSettingActivity activity;

	LoginSettingBackClickListener(LoginSettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.finishWithResult();
	}
}
