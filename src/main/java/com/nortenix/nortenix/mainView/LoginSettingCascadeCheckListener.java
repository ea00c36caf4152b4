/*
 * When checked, also checks the save-account and save-password boxes on the settings activity;
 * unchecking leaves every other box unchanged.
 */
package com.nortenix.nortenix.mainView;

import android.widget.CompoundButton;

class LoginSettingCascadeCheckListener implements CompoundButton.OnCheckedChangeListener {
	final LoginSettingActivity activity;
	LoginSettingCascadeCheckListener(LoginSettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			activity.saveAccountCheck.setChecked(true);
			activity.savePwdCheck.setChecked(true);
		}
	}
}
