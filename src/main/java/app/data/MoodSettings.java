/*
 * Keeps a database hash and the date of the last daily update in a small JSON file read and
 * written through parseJson and buildJson. needsDailyUpdate compares today's date string,
 * formatted by Fun.formatDateFixed, with the stored one; markUpdated stores today's string in
 * memory only, so saveToFile must follow for it to persist.
 */
package app.data;

import com.nortenix.globalData.Fun;

import java.io.File;

import org.json.JSONObject;

public class MoodSettings {
    public boolean missing = false;
    public String dbHash = "";
    public String lastUpdateDate = "";

    public boolean isDifferent(String x) {
        // An empty stored hash never counts as different, so the first hash seen after a missing
        // file is not reported as a change.
        if (dbHash.length() > 0 && x.compareTo(dbHash) != 0) {
            return true;
        }
        return false;
    }

    public boolean loadFromFile(String fieldsPath) {
        File f = new File(fieldsPath);
        if (!f.exists()) {
            missing = true;
            return false;
        }
        // A null or empty read makes parseJson return false.
        String json = Fun.readFileText(f);
        return parseJson(json);
    }

    public boolean saveToFile(String path) {
        String json = buildJson();
        if (json == null || json.length() <= 0) {
            return false;
        }
        return Fun.writeTextFile(path, json);
    }

    public boolean needsDailyUpdate() {
        if (lastUpdateDate == null || lastUpdateDate.length() <= 0) {
            return true;
        }
        long curTime = System.currentTimeMillis();
        String curDate = Fun.formatDateFixed(curTime);
        // Any difference in the formatted string triggers an update, including a clock moved
        // backwards.
        if (curDate.compareTo(lastUpdateDate) != 0) {
            return true;
        }
        return false;
    }

    public void markUpdated() {
        lastUpdateDate = Fun.formatDateFixed(System.currentTimeMillis());
    }

    protected boolean parseJson(String json) {
        if (json == null || json.length() <= 0) {
            return false;
        }
        try {
            JSONObject jo = new JSONObject(json);
            // getString throws when either key is absent, so both are required; if only the second
            // is missing, dbHash has already been replaced though false is returned.
            dbHash = jo.getString("dbhash");
            lastUpdateDate = jo.getString("user_mood_update");
            return true;
        } catch (Exception ex) {
            AppLog.logDebug(AppConfig.appName, "SettingApp::_Parse failed:" + ex.toString());
        }
        return false;
    }

    protected String buildJson() {
        String jsonString = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dbhash", dbHash);
            jsonObject.put("user_mood_update", lastUpdateDate);
        } catch (Exception ex) {
            AppLog.logDebug(AppConfig.appName,
                    "LoginActivity::_BuildLoginReq failed:" + ex.toString());
            return null;
        }
        jsonString = jsonObject.toString();
        return jsonString;
    }
}
