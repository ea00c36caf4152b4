/*
 * Holds the app's login and preference settings and persists them as a JSON text file. load reads
 * the file through Fun.readFileByPath and hands the text to parseJson, which fills the fields.
 * save does the reverse: toJson serializes the fields and Fun.saveFile writes them. The flags that
 * load sets (loaded, loadedOk) are what isLoginReady checks before an automatic login can run, so
 * load must be called first.
 */
package com.nortenix.globalData;

import java.io.File;

import org.json.JSONObject;

public class AppSettings {
    /**
     * Set to true only by load, and only when the settings file is missing; isLoginReady then
     * returns false.
     */
    public boolean loaded = false;
    /**
     * Neither toJson nor parseJson touches locale, so it always starts as US on each run.
     */
    public java.util.Locale locale = java.util.Locale.US;
    /**
     * parseJson replaces this default with "lan", which becomes "" if the key is absent.
     */
    public String language = GlobalConfig.systemTag;
    public String languageCountry = "";
    public String user = null;
    public String password = null;
    public int userType = 1;
    public String loginJson = null;
    public boolean loginJsonChecked = false;
    public String serverIp = "";
    public int serverPort = 5058;
    public String serverIp2 = "";
    public int serverPort2 = 5058;
    public boolean saveEmail = true;
    public boolean savePassword = false;
    public boolean autoLogin = false;
    public boolean wifiOnly = false;
    public boolean downloadWifiOnly = false;
    public boolean allowRoaming = false;
    public boolean noSound = false;
    public boolean systemSound = true;
    public boolean alarmVibrator = true;
    public boolean internal = true;
    /**
     * testMode and allowRoaming are never written by toJson() or read by parseJson(), so they reset on
     * every run.
     */
    public boolean testMode = false;
    /**
     * Records whether the last parseJson succeeded. It stays false when the file is missing or
     * unreadable, because load returns early in those cases.
     */
    private boolean loadedOk = false;

    public boolean hasPassword() {
        return password != null && password.length() > 0;
    }

    /**
     * Requires a successful load and all of autoLogin, savePassword and saveEmail. It also needs a
     * non-empty user and password and at least one server address; for example, serverIp "" with
     * serverIp2 set still returns true.
     */
    public boolean isLoginReady() {
        if (loaded) return false;
        if (!loadedOk) return false;
        if (!autoLogin || !savePassword || !saveEmail) return false;
        if (user == null || user.length() <= 0) return false;
        if (password == null || password.length() <= 0) return false;
        return serverIp.length() > 0 || serverIp2.length() > 0;
    }

    /**
     * Missing keys do not keep the field defaults: optString gives "", optBoolean false and optInt
     * 0. So a file without server_port loads port 0 rather than 5058, and one without system_sound
     * turns it off. Only "us" uses getInt, which throws when that key is absent or not numeric;
     * the method then returns false, but fields assigned before that line keep their new values.
     */
    protected boolean parseJson(String jsonStr) {
        try {
            JSONObject root = new JSONObject(jsonStr);
            user = root.optString("user");
            password = root.optString("pwd");
            userType = root.getInt("us");
            loginJson = root.optString("login_json");
            loginJsonChecked = root.optBoolean("login_json_chk");
            serverIp = root.optString("server_ip");
            serverPort = root.optInt("server_port");
            serverIp2 = root.optString("server_ip2");
            serverPort2 = root.optInt("server_port2");
            saveEmail = root.optBoolean("save_email");
            savePassword = root.optBoolean("save_pwd");
            autoLogin = root.optBoolean("auto_login");
            noSound = root.optBoolean("no_sound");
            systemSound = root.optBoolean("system_sound");
            alarmVibrator = root.optBoolean("alarm_vibrator");
            wifiOnly = root.optBoolean("wifi_only");
            downloadWifiOnly = root.optBoolean("dl_wifi_only");
            internal = root.optBoolean("internal");
            language = root.optString("lan");
            languageCountry = root.optString("lan_c");
            return true;
        } catch (Exception ex) {
            Logger.logDebug(GlobalConfig.appName,
                    "SettingApp::_Parse failed:" + ex.toString());
            return false;
        }
    }

    /**
     * When the file is missing or its text cannot be read, the method returns false without
     * changing loadedOk.
     */
    public boolean load(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            loaded = true;
            return false;
        }
        String jsonStr = Fun.readFileByPath(filePath);
        if (jsonStr == null) return false;
        loadedOk = parseJson(jsonStr);
        return loadedOk;
    }

    /**
     * Returns false if serialization fails or the file write fails; only the write failure is
     * logged.
     */
    public boolean save(String filePath) {
        String jsonStr = toJson();
        if (jsonStr == null) return false;
        if (!Fun.saveFile(filePath, jsonStr)) {
            Logger.logDebug(GlobalConfig.appName,
                    "SettingApp::Save failed:" + filePath);
            return false;
        }
        return true;
    }

    /**
     * The two adjustments run in this order so that autoLogin forces saveEmail on. The second line
     * then finds saveEmail already true, so it only applies when autoLogin is off. Both
     * adjustments change the live fields, not just the written output.
     */
    protected String toJson() {
        if (autoLogin) saveEmail = true;
        if (!saveEmail) autoLogin = false;

        JSONObject root = new JSONObject();
        try {
            // user is written only when saveEmail is set, and password only when savePassword is
            // set. A file saved with savePassword false therefore reloads password as "", which
            // makes isLoginReady fail.
            if (saveEmail) {
                root.put("user", user);
            }
            if (savePassword) {
                root.put("pwd", password);
            }
            root.put("login_json_chk", loginJsonChecked);
            // login_json is skipped when it is null or empty, and parseJson then reads it back as
            // "".
            if (loginJson != null && loginJson.length() > 0) {
                root.put("login_json", loginJson);
            }
            root.put("us", userType);
            root.put("server_ip", serverIp);
            root.put("server_port", serverPort);
            root.put("server_ip2", serverIp2);
            root.put("server_port2", serverPort2);
            root.put("save_email", saveEmail);
            root.put("save_pwd", savePassword);
            root.put("auto_login", autoLogin);
            root.put("no_sound", noSound);
            root.put("system_sound", systemSound);
            root.put("alarm_vibrator", alarmVibrator);
            root.put("wifi_only", wifiOnly);
            root.put("dl_wifi_only", downloadWifiOnly);
            root.put("internal", internal);
            root.put("lan", language);
            root.put("lan_c", languageCountry);
        } catch (Exception ex) {
            Logger.logDebug(GlobalConfig.appName,
                    "LoginActivity::_BuildLoginReq failed:" + ex.toString());
            return null;
        }
        return root.toString();
    }
}
