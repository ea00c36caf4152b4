/*
 * Login screen that collects account, password and presence status, and drives login through the
 * bound IMService binder. onCreate registers the handler under LOGIN, starts and binds the
 * service, and reads auto_login from the intent. attemptLogin checks the server settings, hashes
 * and stores the password, saves the account and status, then calls loginBoot and queues a RETRY
 * message 3 s later. The methods that take a Message handle progress, timeout and result replies;
 * each non-success path restores the idle UI. A successful result opens MainActivity and finishes
 * this screen. The back key sets exitRequested, so onDestroy logs out and ends the process.
 */
package com.nortenix.nortenix.mainView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.FileDigest;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.IMService;
import com.nortenix.nortenix.R;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class LoginActivity extends Activity {
    private EditText accountInput;
    EditText pwdInput;
    private Spinner statusSpinner;
    private TextView titleText;
    Button loginButton;
    protected ArrayList<UserStatusItem> statusItems;
    /**
     * Read from the "auto_login" intent extra, which defaults to true when absent.
     */
    boolean autoLogin = true;
    /**
     * True when fillFields filled the password field for a saved password; attemptLogin then keeps
     * the stored digest instead of hashing the field.
     */
    boolean defaultPwdUsed = false;
    private TextView errorText;
    private TextView tryNextText;
    /**
     * Set only by the back key; onDestroy then calls logout and System.exit.
     */
    private boolean exitRequested = false;
    /**
     * True from attemptLogin until a result, timeout or cancel; showTryNext and onConnectProgress
     * do nothing while it is false.
     */
    boolean loggingIn = false;
    IMApplication app;
    private ImageView settingButton;

	Handler handler = new LoginHandler(this);
    IMService.ServiceBinder serviceBinder = null;
    private ServiceConnection serviceConnection = new LoginServiceConnection(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent == null) {
            return;
        }
        // Only a RESULT_OK reply to the request code used by openSettings is handled; a null
        // intent is ignored before that check.
        if (requestCode == GlobalConfig.EventType.SETTING.ordinal() && resultCode == Activity.RESULT_OK) {
            onSettingsResult(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(GlobalConfig.appName, getString(R.string.msg_welcome));
        Logger.logDebug(GlobalConfig.appName, "LoginActivity onCreate");

        app = (IMApplication) getApplication();
        app.setHandler(GlobalConfig.ComponentType.LOGIN, handler);
        app.startService2(false);
        AppSettings appSettings = app.appConfig;
        // The configured locale is applied before initViews inflates the layout.
        Fun.setConfigLocale(this,appSettings.language,appSettings.languageCountry);

        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            autoLogin = intent.getBooleanExtra("auto_login", true);
        }
        Logger.logVerbose(GlobalConfig.appName, "Bind Service");
        Intent bindIntent = new Intent(this, IMService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        exitRequested = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.setHandler(GlobalConfig.ComponentType.LOGIN, null);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (exitRequested) {
            app.logout(true);
            // Reached only after the back key, so an ordinary finish, such as after a successful
            // login, leaves the session and process running.
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitRequested = true;
            finish();
        }
        // The back key still goes to super after finish, so default handling also runs.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Server settings are checked first. When loginJsonChecked is set, a non-empty loginJson is
     * required. Otherwise at least one server needs a non-empty IP and a non-zero port; for
     * example, an empty serverIp with serverIp2 set and serverPort2 5058 passes. A failed check
     * shows an error and opens settings. An empty account or password field returns without any
     * message.
     */
    final void attemptLogin() {
        IMApplication app2 = app;
        AppSettings appSettings = app.appConfig;
        Fun.setConfigLocale(app2,appSettings.language,appSettings.languageCountry);
        errorText.setVisibility(View.INVISIBLE);
        AppSettings appSettings2 = app.appConfig;
        if (appSettings2.loginJsonChecked) {
            if(appSettings2.loginJson==null || appSettings2.loginJson.length()<=0) {
                showError(getString(R.string.msg_ip_failed));
                openSettings();
                return;
            }
        }
        else if ((app.appConfig.serverIp.length() <= 0 || app.appConfig.serverPort == 0)&&(app.appConfig.serverIp2.length() <= 0 || app.appConfig.serverPort2 == 0)) {
            showError(getString(R.string.msg_ip_failed));
            openSettings();
            return;
        }
        if (accountInput.getText().length() <= 0 || pwdInput.getText().length() <= 0) {
            return;
        }
        if (!defaultPwdUsed) {
            app.appConfig.password = pwdInput.getText().toString();
            if (app.appConfig.password.length() <= 0) {
                showError(getString(R.string.err_pwd_err));
                return;
            }
            // appConfig.password ends up holding the digest, not the typed text.
            app.appConfig.password = FileDigest.computeDigest(app.appConfig.password, true);
        }
        // The account and status are written to appConfig before loginBoot is called.
        saveCredentials();
        loggingIn = true;
        loginButton.setText(R.string.comm_cancel);
        handler.sendEmptyMessageDelayed(GlobalConfig.EventType.RETRY.ordinal(), 3000);
        // serviceBinder is used without a null check, so this step needs the service connection to
        // have been established.
        serviceBinder.loginBoot();
        errorText.setText(R.string.msg_login_now);
        errorText.setVisibility(View.VISIBLE);
        settingButton.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.INVISIBLE);
    }

    final void openSettings() {
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.setClass(this, LoginSettingActivity.class);
        startActivityForResult(intent, GlobalConfig.EventType.SETTING.ordinal());
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    /**
     * Cancels the current attempt on the binder and queues another RETRY message 3 s later.
     */
    final void retryConnect() {
        tryNextText.setVisibility(View.INVISIBLE);
        handler.sendEmptyMessageDelayed(GlobalConfig.EventType.RETRY.ordinal(), 3000);
        serviceBinder.cancelLogin();
    }

    private void saveCredentials() {
        app.appConfig.user = accountInput.getText().toString().trim();
        // The trimmed account is also stored as userSettings.lastMessage.
        app.userSettings.lastMessage = app.appConfig.user;
        UserStatusItem userStatusItem = (UserStatusItem) statusSpinner.getSelectedItem();
        app.appConfig.userType = userStatusItem.status;
        app.loadSettings();
    }

    final void bindListeners() {
        pwdInput.addTextChangedListener(new LoginTextWatcher(this));
        settingButton.setOnClickListener(new LoginOpenClickListener(this));
        loginButton.setOnClickListener(new LoginToggleClickListener(this));
        // The login button starts disabled once the listeners are attached.
        loginButton.setEnabled(false);
    }

    /**
     * Uses array indices 1, 2, 4, 3, 5 as status values, so entry 0 is never offered and 4 is
     * listed before 3. The list is rebuilt on every call, which lets onSettingsResult reload the
     * labels from resources.
     */
    private void initStatusSpinner(){
        statusItems = new ArrayList();
        String[] arr = getResources().getStringArray(R.array.user_status);
        statusItems.add(new LoginActivity.UserStatusItem(1, arr[1]));
        statusItems.add(new LoginActivity.UserStatusItem(2, arr[2]));
        statusItems.add(new LoginActivity.UserStatusItem(4, arr[4]));
        statusItems.add(new LoginActivity.UserStatusItem(3, arr[3]));
        statusItems.add(new LoginActivity.UserStatusItem(5, arr[5]));

        ArrayAdapter<UserStatusItem> dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, statusItems);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(dataAdapter);
    }

    final void fillFields() {
        accountInput.setText(app.appConfig.user);
        if (app.appConfig.hasPassword()) {
            // Fixed text fills the field only so it is non-empty; defaultPwdUsed makes
            // attemptLogin skip hashing it.
            pwdInput.setText("123456");
            defaultPwdUsed = true;
        }
        // The spinner lists the statuses in the order 1, 2, 4, 3, 5, so the saved status is looked up.
        for (int i = 0; i < statusItems.size(); i++) {
            if (statusItems.get(i).status == app.appConfig.userType)
                statusSpinner.setSelection(i);
        }
        // Applies only when GlobalConfig.enabled is set and no primary server IP is stored. It
        // fills a fixed server, port, save flags and account fields.
        if (GlobalConfig.enabled && app.appConfig.serverIp.length() <= 0) {
            app.appConfig.serverIp = "192.168.1.190";
            app.appConfig.serverPort = 5058;
            app.appConfig.saveEmail = true;
            app.appConfig.savePassword = true;
            app.appConfig.autoLogin = true;
            accountInput.setText("tester@mail.example");
            pwdInput.setText("123456");
        }
    }

    /**
     * Does nothing before the service is bound; otherwise it resets the service and restores the
     * idle UI, with the login text, settings button and title shown.
     */
    final void cancelLogin() {
        if (serviceBinder == null) {
            return;
        }
     	serviceBinder.resetServiceState();
        loggingIn = false;
        loginButton.setText(R.string.login);
        tryNextText.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        settingButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        setContentView(R.layout.layout_login);
        try {
            // Looked up by reflection so that, where the field is missing, the exception is
            // swallowed and the flag is simply not cleared.
            Field field = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            getWindow().clearFlags(field.getInt(null));
        } catch (Exception e) {
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        accountInput = (EditText) findViewById(R.id.login_account);
        pwdInput = (EditText) findViewById(R.id.login_pwd);

        statusSpinner = (Spinner) findViewById(R.id.us);

        loginButton = (Button) findViewById(R.id.login);
        tryNextText = (TextView) findViewById(R.id.trynext);
        errorText = (TextView) findViewById(R.id.lasterr);

        settingButton = (ImageView) findViewById(R.id.setting);
        titleText = (TextView) findViewById(R.id.nortenix);
        initStatusSpinner();
        titleText.setText("ChatApp");
        tryNextText.setOnClickListener(new LoginClickListener(this));
    }

    /**
     * The try-next link is shown only during a login and only when both a primary and a secondary
     * server IP are configured.
     */
    final void showTryNext(Message msg) {
        if (!loggingIn) {
            return;
        }
        if (app.appConfig.serverIp.length() > 0 && app.appConfig.serverIp2.length() > 0) {
            tryNextText.setVisibility(View.VISIBLE);
        }
    }

    final void onLoginResult(Message msg) {
        loggingIn = false;

        loginButton.setText(R.string.login);
        tryNextText.setVisibility(View.INVISIBLE);

        int result = msg.arg1;
        // arg1 of 1 means success. Any other value reads error flags from the bundle in a fixed
        // order: PwdErr, NetFailed, ProtocolErr, VerTooOld, ServerOld. The first flag that is true
        // wins; with none set, a protocol error is shown.
        if (result == 1) {
            loginButton.setEnabled(false);
            Intent intent = new Intent(this, MainActivity.class);
            // These flags open MainActivity as the top of the task, reusing an existing instance
            // if one is there.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("FromLogin",true);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            finish();
            return;
        }
        settingButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        Bundle bundle = msg.getData();
        if (bundle.getBoolean("PwdErr")) {
            showError(getString(R.string.err_pwd_err));
            // Only a password error turns the password text red.
            pwdInput.setTextColor(Color.rgb(255, 0, 0));
        } else if (bundle.getBoolean("NetFailed")) {
            showError(getString(R.string.err_net_failed));
        } else if (bundle.getBoolean("ProtocolErr")) {
            showError(getString(R.string.err_protocol_failed));
        } else if (bundle.getBoolean("VerTooOld")) {
            showError(getString(R.string.err_ver_too_old));
        } else if (bundle.getBoolean("ServerOld")) {
            showError(getString(R.string.err_server_too_old));
        } else {
            showError(getString(R.string.err_protocol_failed));
        }
    }

    final void onLoginTimeout(Message msg) {
        loggingIn = false;
        loginButton.setText(R.string.login);
        tryNextText.setVisibility(View.INVISIBLE);
        showError(getString(R.string.err_net_failed));
        settingButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        // Unlike onLoginResult, a timeout also resets the service state.
        serviceBinder.resetServiceState();
    }

    /**
     * Re-reads the label strings and rebuilds the status spinner from resources after the settings
     * screen returns.
     */
    private void onSettingsResult(Intent intent) {
        ((TextView) findViewById(R.id.login_account_text)).setText(R.string.login_account);
        ((TextView) findViewById(R.id.login_pwd_text)).setText(R.string.login_pwd);
        loginButton.setText(R.string.login);

        initStatusSpinner();
    }

    private void showError(String error) {
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    void onConnectProgress(Message msg)
    {
        if (!loggingIn){
            return;
        }

        loginButton.setText(R.string.comm_cancel);
        Object obj = msg.obj;
        // A null obj means no network address is being tried yet, so the waiting-for-wifi message
        // is shown and try-next is hidden.
        if (obj == null) {
         showError(getString(R.string.err_wait_wifi));
            tryNextText.setVisibility(View.INVISIBLE);
        }
        else{
            // A non-null obj must be an InetSocketAddress; its string form is appended to the
            // connecting message.
            InetSocketAddress socketAddress = (InetSocketAddress)obj;
            showError(getString(R.string.err_connecting) + " " + socketAddress.toString());
        }
     }

    /**
     * toString returns the label, which is what the spinner's ArrayAdapter displays.
     */
    protected class UserStatusItem {
        public int status;
        public String label;

        public UserStatusItem(int st, String s) {
            status = st;
            label = s;
        }

        public String toString() {
            return label;
        }
    }
}
