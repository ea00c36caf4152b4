/*
 * Unchecking clears both the save-password and auto-login boxes; checking leaves every other box
 * as it is.
 */
package com.nortenix.nortenix.mainView;

import android.widget.CompoundButton;

class LoginSettingUncheckCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final LoginSettingActivity activity;
	LoginSettingUncheckCheckedListener(LoginSettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!isChecked) {
			activity.savePwdCheck.setChecked(false);
			activity.autoLoginCheck.setChecked(false);
		}
	}
}
