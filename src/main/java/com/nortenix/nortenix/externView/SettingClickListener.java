/*
 * Handles clicks for ActivitySetting; only the back button acts, and it closes the screen through
 * closeActivity.
 */
package com.nortenix.nortenix.externView;

import android.view.View;

class SettingClickListener implements View.OnClickListener {
	final ActivitySetting settings;
	SettingClickListener(ActivitySetting _this){
		settings = _this;
	}
	@Override
	public void onClick(View v) {
		if (v == settings.backButton) {
			settings.closeActivity();
		}
	}
}
