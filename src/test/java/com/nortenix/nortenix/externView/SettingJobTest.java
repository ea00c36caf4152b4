package com.nortenix.nortenix.externView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.nortenix.globalData.AppSettings;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.LoginActivity;
import com.nortenix.nortenix.mainView.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Settings: each toggle is kept in setting.json and takes effect; auto-login needs the saved password and account. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest extends ServerJobTest {
    @Test
    public void togglesAreKeptAndTakeEffect() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ActivitySetting setting = TestHost.openExtend(main, R.string.extend_setting, ActivitySetting.class);
        setting.autoLoginCheck.performClick();
        assertTrue(setting.savePasswordCheck.isChecked() && setting.saveAccountCheck.isChecked());
        setting.saveAccountCheck.performClick();
        assertFalse(setting.savePasswordCheck.isChecked() || setting.autoLoginCheck.isChecked());
        setting.wifiOnlyCheck.performClick();
        setting.downloadWifiOnlyCheck.performClick();
        setting.noSoundCheck.performClick();
        setting.alarmVibratorCheck.performClick();

        AppSettings kept = new AppSettings();
        assertTrue(kept.load(TestHost.app().getFilePath(1)));
        assertTrue(kept.wifiOnly && kept.downloadWifiOnly && kept.noSound && !kept.alarmVibrator);
        assertFalse(kept.saveEmail || kept.savePassword || kept.autoLogin);

        // Wi-Fi only: on mobile data the next login waits for Wi-Fi instead of connecting.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities mobile = ShadowNetworkCapabilities.newInstance();
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), mobile);
        setting.backButton.performClick();
        TestHost.openExtend(main, R.string.extend_logout, MainActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("logout", main::isFinishing);
        LoginActivity login = TestHost.started(main, LoginActivity.class);
        TestHost.typeLogin(login, "alice", "alice123");
        String waiting = main.getString(R.string.err_wait_wifi);
        TestHost.waitFor("the wait for Wi-Fi", () -> TestHost.screen(login).contains(waiting));
    }
}
