/*
 * Thin wrappers over android.util.Log. Each method logs only while GlobalConfig.enabled is true.
 */
package com.nortenix.globalData;

public class Logger {
    public static final void logDebug(String tag, String msg) {
        if (GlobalConfig.enabled) android.util.Log.d(tag, msg);
    }

    public static final void logError(String tag, String msg) {
        if (GlobalConfig.enabled) android.util.Log.e(tag, msg);
    }

    /**
     * Uses Log.d, so verbose messages appear at debug priority.
     */
    public static final void logVerbose(String tag, String msg) {
        if (GlobalConfig.enabled) android.util.Log.d(tag, msg);
    }
}
