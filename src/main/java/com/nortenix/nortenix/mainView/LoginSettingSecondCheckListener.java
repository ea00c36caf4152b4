/*
 * Unchecking clears the auto-login box, while checking forces the save-account box on, keeping
 * those two settings consistent with this one.
 */
package com.nortenix.nortenix.mainView;

import android.widget.CompoundButton;

class LoginSettingSecondCheckListener implements CompoundButton.OnCheckedChangeListener {
	final LoginSettingActivity activity;
	LoginSettingSecondCheckListener(LoginSettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!isChecked)
			activity.autoLoginCheck.setChecked(false);
		else
			activity.saveAccountCheck.setChecked(true);
	}
}
