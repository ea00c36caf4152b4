/*
 * Shows the settings screen as a set of checkboxes, each mirroring one boolean of the
 * application-wide appConfig. onCreate inflates the layout and looks up every view. It seeds each
 * checkbox from appConfig and only then attaches one shared change listener, built with this
 * activity, to all of them. The back arrow's click listener and the hardware back key both end the
 * screen through closeActivity, which reports a cancelled result.
 */
package com.nortenix.nortenix.externView;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

public class ActivitySetting extends Activity {
    /**
     * Application object cast from getApplication; its appConfig supplies the initial state of
     * every checkbox.
     */
    IMApplication app;

    ImageView backButton;
    CheckBox wifiOnlyCheck;
    CheckBox downloadWifiOnlyCheck;
    CheckBox saveAccountCheck;
    CheckBox savePasswordCheck;
    CheckBox autoLoginCheck;
    CheckBox noSoundCheck;
    CheckBox systemSoundCheck;
    CheckBox alarmVibratorCheck;

    /**
     * Click listener bound to this activity; onCreate attaches it to the back arrow.
     */
    private View.OnClickListener backListener = new SettingClickListener(this);
    /**
     * A single listener instance is registered on all eight checkboxes, and each change calls it
     * with the button that changed.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new SettingCheckListener(this);

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (IMApplication) getApplication();

        Logger.logDebug(GlobalConfig.appName, "LoginActivity onCreate");

        setContentView(R.layout.layout_setting);
        backButton = (ImageView) this.findViewById(R.id.back);
        wifiOnlyCheck = (CheckBox) this.findViewById(R.id.wifionly);
        downloadWifiOnlyCheck = (CheckBox) this.findViewById(R.id.dl_wifionly);
        saveAccountCheck = (CheckBox) this.findViewById(R.id.login_save_account);
        savePasswordCheck = (CheckBox) this.findViewById(R.id.login_save_pwd);
        autoLoginCheck = (CheckBox) this.findViewById(R.id.login_auto);
        noSoundCheck = (CheckBox) this.findViewById(R.id.no_sound);
        systemSoundCheck = (CheckBox) this.findViewById(R.id.system_sound);
        alarmVibratorCheck = (CheckBox) this.findViewById(R.id.alarm_vibrator);

        TextView textView = (TextView) this.findViewById(R.id.nortenix);
        textView.setText("www.chatapp.example");
        // LinkMovementMethod makes link spans in this text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        backButton.setOnClickListener(backListener);

        // Each checkbox is seeded before its listener is attached, because setChecked fires a
        // registered OnCheckedChangeListener and would otherwise report the initial value as a
        // change.
        wifiOnlyCheck.setChecked(app.appConfig.wifiOnly);
        wifiOnlyCheck.setOnCheckedChangeListener(checkChangeListener);

        downloadWifiOnlyCheck.setChecked(app.appConfig.downloadWifiOnly);
        downloadWifiOnlyCheck.setOnCheckedChangeListener(checkChangeListener);

        saveAccountCheck.setChecked(app.appConfig.saveEmail);
        saveAccountCheck.setOnCheckedChangeListener(checkChangeListener);

        savePasswordCheck.setChecked(app.appConfig.savePassword);
        savePasswordCheck.setOnCheckedChangeListener(checkChangeListener);

        autoLoginCheck.setChecked(app.appConfig.autoLogin);
        autoLoginCheck.setOnCheckedChangeListener(checkChangeListener);

        noSoundCheck.setChecked(app.appConfig.noSound);
        noSoundCheck.setOnCheckedChangeListener(checkChangeListener);

        systemSoundCheck.setChecked(app.appConfig.systemSound);
        systemSoundCheck.setOnCheckedChangeListener(checkChangeListener);

        alarmVibratorCheck.setChecked(app.appConfig.alarmVibrator);
        alarmVibratorCheck.setOnCheckedChangeListener(checkChangeListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to closeActivity. Any other key returns false without
        // calling super, so the default Activity key handling is skipped for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return false;
    }

    /**
     * Ends the screen with RESULT_CANCELED and an empty Intent. overridePendingTransition follows
     * finish so the slide animation replaces the default exit transition.
     */
    final void closeActivity() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
