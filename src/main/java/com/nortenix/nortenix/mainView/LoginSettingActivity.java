/*
 * Edits the login connection settings kept in the application's appConfig and applies them when
 * the user leaves. There are two server address/port pairs, an optional login JSON URL, three
 * linked remember/auto-login checkboxes and a display language. onCreate runs initViews, then
 * fillFields, then bindListeners. The first two need the views and language list built before they
 * copy appConfig into the form. A QR scan through the ZXing capture screen can fill the address
 * fields. The back arrow and the back key both go through finishWithResult, which writes the form
 * back into appConfig, calls app.loadSettings and returns RESULT_OK.
 */
package com.nortenix.nortenix.mainView;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.LanguageOption;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LoginSettingActivity extends Activity {
    /**
     * Assigned first in onCreate, because initViews and fillFields read app.appConfig and
     * saveSettings writes to it.
     */
    IMApplication app;

    private ImageView backButton;
    private ImageView scanButton;

    private EditText ipInput1;
    private EditText portInput1;
    private EditText ipInput2;
    private EditText portInput2;

    private CheckBox jsonCheck;
    private TextView nortenixJsonLink;
    private EditText jsonUrlInput;

    CheckBox saveAccountCheck;
    CheckBox savePwdCheck;
    CheckBox autoLoginCheck;
    Spinner languageSpinner;
    /**
     * Raw list of LanguageOption whose index equals the spinner position. Index 0 is the system
     * entry, which fillFields and saveSettings both treat as position 0.
     */
    private ArrayList languageItems;

    // 处理二维码扫描的结果
    private void handleScanResult(Intent data) {
        String result = data.getStringExtra("SCAN_RESULT");
        String[] parts = Fun.splitString(result, "|");
        if (parts == null || parts.length <= 0)
            return;

        // An address must split into exactly two pieces, so text with no ':' or with several ':'
        // leaves every field untouched.
        String[] addrs = Fun.splitString(parts[0], ":");
        if (addrs == null || addrs.length != 2)
            return;

        ipInput1.setText(addrs[0]);
        portInput1.setText(addrs[1]);

        // With only one address, the second pair is cleared rather than left over from before.
        if (parts.length <= 1) {
            ipInput2.setText("");
            portInput2.setText("");
        } else {
            // A malformed second address returns with the first pair already written and the
            // second pair unchanged.
            addrs = Fun.splitString(parts[1], ":");
            if (addrs == null || addrs.length != 2)
                return;

            ipInput2.setText(addrs[0]);
            portInput2.setText(addrs[1]);
        }
    }

    // 返回成功状态执行，继续当前操作
    void finishWithResult() {
        // Settings are saved and applied before the result is set, so the calling screen resumes
        // with appConfig already updated.
        saveSettings();
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    // 初始化界面
    private void initViews() {
        // Load the default locale
        AppSettings settings = app.appConfig;
        // Runs before setContentView, so the layout is inflated after the stored language and
        // country have been passed to Fun.setConfigLocale.
        Fun.setConfigLocale(this, settings.language, settings.languageCountry);


        setContentView(R.layout.layout_login_setting);

        // Looks up FLAG_NEEDS_MENU_KEY by name and clears it from the window; if the field cannot
        // be found or read, the exception is ignored and the screen still opens.
        try {
            Field field = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            getWindow().clearFlags(field.getInt(null));
        } catch (Exception e) {
            // Ignore
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        backButton = (ImageView) findViewById(R.id.back);
        scanButton = (ImageView) findViewById(R.id.scan);
        ipInput1 = (EditText) findViewById(R.id.login_ip_1);
        portInput1 = (EditText) findViewById(R.id.login_port_1);
        ipInput2 = (EditText) findViewById(R.id.login_ip_2);
        portInput2 = (EditText) findViewById(R.id.login_port_2);
        jsonCheck = (CheckBox) findViewById(R.id.login_json_chk);
        nortenixJsonLink = (TextView) findViewById(R.id.login_json_nortenix);
        // Underlined to look like a link; clicking it runs fillTestUrl.
        nortenixJsonLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        jsonUrlInput = (EditText) findViewById(R.id.login_json_url);
        saveAccountCheck = (CheckBox) findViewById(R.id.login_save_account);
        savePwdCheck = (CheckBox) findViewById(R.id.login_save_pwd);
        autoLoginCheck = (CheckBox) findViewById(R.id.login_auto);
        languageSpinner = (Spinner) findViewById(R.id.language);

        // The first spinner entry carries the locale held in appConfig, which the listener
        // previews when position 0 is chosen.
        Locale system = app.appConfig.locale;

        languageItems = new ArrayList();
        languageItems.add(new LanguageOption(0, getString(R.string.lan_system), system));
        languageItems.add(new LanguageOption(1, getString(R.string.lan_en), java.util.Locale.US));
        languageItems.add(new LanguageOption(2, getString(R.string.lan_ar), new Locale("ar")));
        languageItems.add(new LanguageOption(3, getString(R.string.lan_de), java.util.Locale.GERMAN));
        languageItems.add(new LanguageOption(4, getString(R.string.lan_es), new java.util.Locale("es")));
        languageItems.add(new LanguageOption(5, getString(R.string.lan_fa), new Locale("fa")));
        languageItems.add(new LanguageOption(6, getString(R.string.lan_fr), java.util.Locale.FRENCH));
        languageItems.add(new LanguageOption(7, getString(R.string.lan_hi), new Locale("hi")));
        languageItems.add(new LanguageOption(8, getString(R.string.lan_ja), java.util.Locale.JAPANESE));
        languageItems.add(new LanguageOption(9, getString(R.string.lan_ko), java.util.Locale.KOREAN));
        languageItems.add(new LanguageOption(10, getString(R.string.lan_mn), new Locale("mn")));
        languageItems.add(new LanguageOption(11, getString(R.string.lan_pt), new Locale("pt")));
        languageItems.add(new LanguageOption(12, getString(R.string.lan_ru), new Locale("ru")));
        languageItems.add(new LanguageOption(13, getString(R.string.lan_th), new Locale("th")));
        languageItems.add(new LanguageOption(14, getString(R.string.lan_vi), new Locale("vi")));
        languageItems.add(new LanguageOption(15, getString(R.string.lan_sc), java.util.Locale.SIMPLIFIED_CHINESE));
        languageItems.add(new LanguageOption(16, getString(R.string.lan_tc), java.util.Locale.TRADITIONAL_CHINESE));

        // ArrayAdapter shows each option through its toString().
        ArrayAdapter<LanguageOption> adapter_language = new ArrayAdapter<LanguageOption>(this,
                android.R.layout.simple_spinner_item, languageItems);
        adapter_language.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter_language);


    }

    // 填充输入项
    private void fillFields() {
        ipInput1.setText(app.appConfig.serverIp);
        // Ports are ints in appConfig and are shown as decimal text.
        portInput1.setText(String.valueOf(app.appConfig.serverPort));
        ipInput2.setText(app.appConfig.serverIp2);
        portInput2.setText(String.valueOf(app.appConfig.serverPort2));
        jsonUrlInput.setText(app.appConfig.loginJson);

        jsonCheck.setChecked(app.appConfig.loginJsonChecked);
        saveAccountCheck.setChecked(app.appConfig.saveEmail);
        savePwdCheck.setChecked(app.appConfig.savePassword);
        autoLoginCheck.setChecked(app.appConfig.autoLogin);

        // Fixed millisecond timestamp, formatted with an English pattern in the device's default
        // time zone, which the "z" prints.
        final long BUILD_TIME =1695049591771L;
        Date time = new Date(BUILD_TIME);
        //Show buildtime
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        String buildTime = sdf.format(time);
        TextView buildText = findViewById(R.id.buildtime);
        buildText.setText(buildTime);


        // Add language
        if (app.appConfig.language.equalsIgnoreCase(GlobalConfig.systemTag)) {
            languageSpinner.setSelection(0);
        } else {
            java.util.Locale target = new java.util.Locale(app.appConfig.language, app.appConfig.languageCountry);
            for (int i = 1; i < languageItems.size(); i++) {
                java.util.Locale temp = ((LanguageOption) languageItems.get(i)).locale;

                if (temp.getLanguage().equals(target.getLanguage())
                        && temp.getCountry().equals(target.getCountry())) {
                    languageSpinner.setSelection(i);
                    return;
                }
            }
            languageSpinner.setSelection(0);
        }
    }

    // 扫描IP地址加端口
    void startScan() {
        // Without camera permission this only asks for it and does not start scanning; the user
        // has to tap scan again.
        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else {
            Intent openCameraIntent = new Intent();
            openCameraIntent.setAction("com.google.zxing.client.android.SCAN");
            openCameraIntent.setClass(this, com.google.zxing.client.android.CaptureActivity.class);
            // The request code is the SCAN ordinal, which onActivityResult checks before reading
            // the scan result.
            startActivityForResult(openCameraIntent, EventType.SCAN.ordinal());
        }
    }

    // 保存和应用设置
    private void saveSettings() {
        // Save to config
        app.appConfig.serverIp = ipInput1.getText().toString().trim();

        // A blank port field keeps the previously saved port instead of resetting it.
        // Text that is not a number also keeps the previously saved port.
        if (portInput1.getText().length() > 0) {
            try {
                // The length check uses untrimmed text, so "   " passes it, trims to "" and
                // throws, keeping the old port. Likewise " 8080 " stores 8080, while "80a" or a
                // value beyond int range keeps the previous port.
                app.appConfig.serverPort = Integer.valueOf(portInput1.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Keep the previous port
            }
        }

        app.appConfig.serverIp2 = ipInput2.getText().toString().trim();

        if (portInput2.getText().length() > 0) {
            try {
                app.appConfig.serverPort2 = Integer.valueOf(portInput2.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Keep the previous port
            }
        }

        // The remaining fields are copied as-is; the JSON URL is stored even when its checkbox is
        // off.
        app.appConfig.loginJsonChecked = jsonCheck.isChecked();
        app.appConfig.loginJson = jsonUrlInput.getText().toString().trim();
        app.appConfig.saveEmail = saveAccountCheck.isChecked();
        app.appConfig.savePassword = savePwdCheck.isChecked();
        app.appConfig.autoLogin = autoLoginCheck.isChecked();
        // Add language
        if (languageSpinner.getSelectedItemPosition() == 0) {
            // The system choice is stored as GlobalConfig.systemTag with an empty country, which
            // fillFields later recognises.
            app.appConfig.language = GlobalConfig.systemTag;
            app.appConfig.languageCountry = "";
        } else {
            // Other positions store the option's locale parts, e.g. TRADITIONAL_CHINESE gives "zh"
            // and "TW", GERMAN gives "de" and "".
            LanguageOption language = (LanguageOption) languageSpinner.getSelectedItem();
            app.appConfig.language = language.locale.getLanguage();
            app.appConfig.languageCountry = language.locale.getCountry();
        }
        // Apply user config
        app.loadSettings();
    }

    //绑定事件
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }

        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startScan();
            }
        });

        nortenixJsonLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                fillTestUrl();
            }
        });
        // The three checkboxes keep autoLogin ⇒ savePassword ⇒ saveAccount. Unchecking a box
        // clears those that depend on it, and checking one checks those it needs. The chained
        // setChecked calls stop because CompoundButton fires its listener only when the state
        // actually changes. For example, unchecking saveAccount clears savePwd, whose listener
        // then clears autoLogin.
        saveAccountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    savePwdCheck.setChecked(false);
                    autoLoginCheck.setChecked(false);
                }
            }
        });

        savePwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    autoLoginCheck.setChecked(false);
                } else {
                    saveAccountCheck.setChecked(true);
                }
            }
        });
        autoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveAccountCheck.setChecked(true);
                    savePwdCheck.setChecked(true);
                }
            }
        });
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // This only previews the language in the open screen; appConfig.language is
                // written later by saveSettings.
                if (position == 0) {
                    Locale temp = new java.util.Locale(app.appConfig.locale.getLanguage(), app.appConfig.locale.getCountry());
                    applyLocale(temp);
                } else {
                    LanguageOption language = (LanguageOption) languageSpinner.getSelectedItem();
                    applyLocale(language.locale);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    /**
     * Only fills the form; the URL and checkbox reach appConfig when the screen is left through
     * finishWithResult.
     */
    void fillTestUrl() {
        jsonCheck.setChecked(true);
        jsonUrlInput.setText("http://www.login.example/public_login_test.json");
    }

    // 使用新的语言
    // 重新加载App的界面
    protected void applyLocale(Locale locale) {
        // After Fun.setLocaleCompat, only these labels and hints are reloaded from resources in
        // place. Every other view keeps the text it was inflated with until the layout is built
        // again.
        Fun.setLocaleCompat(this, locale.getLanguage(), locale.getCountry());

        TextView tmsg = (TextView) findViewById(R.id.login_ip_1_text);
        tmsg.setText(R.string.login_ip_1);

        tmsg = (TextView) findViewById(R.id.login_ip_2_text);
        tmsg.setText(R.string.login_ip_2);

        saveAccountCheck.setText(R.string.login_save_account);
        savePwdCheck.setText(R.string.login_save_pwd);
        autoLoginCheck.setText(R.string.login_auto);

        portInput1.setHint(R.string.login_port_1);
        portInput2.setHint(R.string.login_port_2);
    }

    // 是否有访问Camera权限
    protected boolean hasCameraPermission() {
        // Checks through the application context, not the activity.
        return ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // 请求Camera权限
    protected void requestCameraPermission() {
        // Uses request code 0; the grant result does not start a scan by itself.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns on null data before the request code is checked, so a scan that returns no
        // Intent changes nothing.
        if (data == null)
            return;

        if (requestCode == EventType.SCAN.ordinal() && resultCode == RESULT_OK) {
            handleScanResult(data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the default handling; the language is not reapplied here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain Application
        app = (IMApplication) getApplication();
        initViews();
        fillFields();
        bindListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key saves, applies and returns RESULT_OK like the back arrow, and consumes the
        // event so the default back handling does not run. Other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
