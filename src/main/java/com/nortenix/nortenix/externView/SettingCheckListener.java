/*
 * Listens to the setting checkboxes of an ActivitySetting and copies the changed box's new state
 * into the application's shared appConfig. After any recognised box it writes the whole config to
 * the path returned by getFilePath(1). The account, password and auto-login boxes are chained, so
 * auto-login implies a saved password and a saved password implies a saved account.
 */
package com.nortenix.nortenix.externView;

import android.widget.CompoundButton;

class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ActivitySetting settings;
	SettingCheckListener(ActivitySetting _this){
		settings = _this;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		boolean bChanged = false;
		if (buttonView == settings.wifiOnlyCheck){
			bChanged = true;
			settings.app.appConfig.wifiOnly = isChecked;
		}
		else if (buttonView == settings.downloadWifiOnlyCheck){
			bChanged = true;
			settings.app.appConfig.downloadWifiOnly = isChecked;
		}
		else if (buttonView == settings.saveAccountCheck){
			bChanged = true;
			settings.app.appConfig.saveEmail = isChecked;
			// Turning off the saved account also turns off the two boxes that depend on it.
			if (!isChecked){
				settings.savePasswordCheck.setChecked(false);
				settings.autoLoginCheck.setChecked(false);
			}
		}
		else if (buttonView == settings.savePasswordCheck){
			bChanged = true;
			settings.app.appConfig.savePassword = isChecked;
			// Checking the password box forces the account box on, and unchecking it drops
			// auto-login, which keeps the chain consistent in both directions.
			if (isChecked){
				settings.saveAccountCheck.setChecked(true);
			}
			else{
				settings.autoLoginCheck.setChecked(false);
			}
		}
		else if (buttonView == settings.autoLoginCheck){
			bChanged = true;
			settings.app.appConfig.autoLogin = isChecked;
			// Auto-login needs both a saved password and a saved account, so both are switched on
			// with it.
			if (isChecked){
				settings.savePasswordCheck.setChecked(true);
				settings.saveAccountCheck.setChecked(true);
			}
		}
		else if (buttonView == settings.noSoundCheck){
			bChanged = true;
			settings.app.appConfig.noSound = isChecked;
		}
		else if (buttonView == settings.systemSoundCheck){
			bChanged = true;
			settings.app.appConfig.systemSound = isChecked;
		}
		else if (buttonView == settings.alarmVibratorCheck){
			bChanged = true;
			settings.app.appConfig.alarmVibrator = isChecked;
		}
		// bChanged is false only for a button this listener does not know, so the config is saved
		// once per recognised change and never for an unrelated button.
		if (bChanged){
			String filePath = settings.app.getFilePath(1);
			settings.app.appConfig.save(filePath);
		}
	}
}
