/*
 * Holds login, server and preference settings and keeps them in a JSON text file read and written
 * through Fun. loadFromFile sets fileMissing when the path does not exist and sets loaded from the
 * parse result, so isLoginReady returns false until a load has succeeded. saveToFile serializes
 * through buildJson, which may change autoLogin and saveEmail before writing and leaves out the
 * email and password when their save flags are off.
 */
package app.data;

import com.nortenix.globalData.Fun;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class AppSettings {
    public boolean fileMissing = false;
    public Locale locale = Locale.US;
    public String language = AppConfig.systemUser;
    public String languageCode = "";

    public String email = null;
    public String password = null;
    public int userType = 1;
    public String loginJson = null;
    public boolean loginJsonChecked = false;
    public String serverIp = "";
    public int serverPort = 5058;
    public String serverIpBackup = "";
    public int serverPortBackup = 5058;
    public boolean saveEmail = true;
    public boolean savePassword = false;
    public boolean autoLogin = false;

    public boolean wifiOnly = false;
    public boolean downloadWifiOnly = false;
    public boolean showNotifications = false;
    public boolean noSound = false;
    public boolean systemSound = true;
    public boolean alarmVibrator = true;
    public boolean internal = true;
    public boolean debug = false;
    /**
     * Set only by loadFromFile, to the result of parseJson; a missing or unreadable file leaves it
     * unchanged.
     */
    private boolean loaded = false;

    public boolean hasPassword() {
        if (password != null && password.length() > 0) {
            return true;
        }
        return false;
    }

    public boolean isLoginReady() {
        if (fileMissing) {
            return false;
        }

        if (!loaded) {
            return false;
        }

        // Automatic login needs all three flags on; turning off either save flag blocks it even
        // when autoLogin is true.
        if (!autoLogin || !savePassword || !saveEmail) {
            return false;
        }
        if (email == null || email.length() <= 0) {
            return false;
        }
        if (password == null || password.length() <= 0) {
            return false;
        }

        // One server address is enough: the check fails only when both the primary and the backup
        // IP are empty.
        if (serverIp.length() <= 0 && serverIpBackup.length() <= 0) {
            return false;
        }
        return true;
    }

    public boolean loadFromFile(String fieldsPath) {
        File f = new File(fieldsPath);
        if (!f.exists()) {
            fileMissing = true;
            return false;
        }
        String json = Fun.readTextFile(fieldsPath);
        if (json == null) {
            return false;
        }
        // parseJson assigns fields one by one, so if it fails part way, the fields set before the
        // error keep their new values while loaded becomes false.
        loaded = parseJson(json);
        return loaded;
    }

    public boolean saveToFile(String path) {
        String json = buildJson();
        if (json == null) {
            return false;
        }
        boolean res = Fun.writeTextFile(path, json);
        if (!res) {
            AppLog.logDebug(AppConfig.appName, "SettingApp::Save failed:" + path);
            return false;
        }
        return true;
    }

    protected boolean parseJson(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // optString gives an empty string for an absent key, so a file saved without email or
            // password yields empty strings, not null, and hasPassword then returns false.
            email = jo.optString("user");
            password = jo.optString("pwd");
            // Unlike the opt calls, getInt throws when "us" is missing or not numeric, so this key
            // is required; absent ports become 0 and absent booleans false, not the field
            // defaults.
            userType = jo.getInt("us");
            loginJson = jo.optString("login_json");
            loginJsonChecked = jo.optBoolean("login_json_chk");

            serverIp = jo.optString("server_ip");
            serverPort = jo.optInt("server_port");
            serverIpBackup = jo.optString("server_ip2");
            serverPortBackup = jo.optInt("server_port2");

            saveEmail = jo.optBoolean("save_email");
            savePassword = jo.optBoolean("save_pwd");
            autoLogin = jo.optBoolean("auto_login");
            noSound = jo.optBoolean("no_sound");
            systemSound = jo.optBoolean("system_sound");
            alarmVibrator = jo.optBoolean("alarm_vibrator");

            wifiOnly = jo.optBoolean("wifi_only");
            downloadWifiOnly = jo.optBoolean("dl_wifi_only");
            internal = jo.optBoolean("internal");
            language = jo.optString("lan");
            languageCode = jo.optString("lan_c");
            return true;
        } catch (Exception ex) {
            AppLog.logDebug(AppConfig.appName, "SettingApp::_Parse failed:" + ex.toString());
        }
        return false;
    }

    protected String buildJson() {
        String json = null;
        // These lines change the object's own fields, not just the output: autoLogin true forces
        // saveEmail on, so the email is written whenever auto login is saved.
        if (autoLogin) {
            saveEmail = true;
        }
        if (!saveEmail) {
            autoLogin = false;
        }
        JSONObject jo = new JSONObject();
        try {
            if (saveEmail) {
                jo.put("user", email);
            }
            if (savePassword) {
                jo.put("pwd", password);
            }
            jo.put("login_json_chk", loginJsonChecked);
            // login_json is written only when non-empty; reading it back with optString then gives
            // an empty string.
            if (loginJson != null && loginJson.length() > 0) {
                jo.put("login_json", loginJson);
            }
            jo.put("us", userType);
            jo.put("server_ip", serverIp);
            jo.put("server_port", serverPort);
            jo.put("server_ip2", serverIpBackup);
            jo.put("server_port2", serverPortBackup);

            jo.put("save_email", saveEmail);
            jo.put("save_pwd", savePassword);
            jo.put("auto_login", autoLogin);
            jo.put("no_sound", noSound);
            jo.put("system_sound", systemSound);
            jo.put("alarm_vibrator", alarmVibrator);

            jo.put("wifi_only", wifiOnly);
            jo.put("dl_wifi_only", downloadWifiOnly);
            jo.put("internal", internal);
            jo.put("lan", language);
            jo.put("lan_c", languageCode);
        } catch (Exception ex) {
            AppLog.logDebug(AppConfig.appName,
                    "LoginActivity::_BuildLoginReq failed:" + ex.toString());
            return null;
        }
        json = jo.toString();
        return json;
    }
}
