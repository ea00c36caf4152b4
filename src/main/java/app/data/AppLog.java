/*
 * Wraps android.util.Log so messages are written only while AppConfig.debugEnabled is true;
 * logVerbose writes at debug level, the same as logDebug.
 */
package app.data;

import android.util.Log;

public abstract class AppLog {
    public static final void logDebug(String tag, String message) {
        if (AppConfig.debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static final void logError(String tag, String message) {
        if (AppConfig.debugEnabled) {
            Log.e(tag, message);
        }
    }

    public static final void logVerbose(String tag, String message) {
        if (AppConfig.debugEnabled) {
            Log.d(tag, message);
        }
    }
}
