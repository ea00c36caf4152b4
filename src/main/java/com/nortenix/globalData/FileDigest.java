package com.nortenix.globalData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The digest the client sends for a password and uses as the key of a file path: the MD5 of the
 * text's UTF-8 bytes as 32 hex digits, upper case when upperCase is set.
 */
abstract public class FileDigest {

    public static String computeDigest(String text, boolean upperCase) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.logDebug(GlobalConfig.appName, "FileDigest::computeDigest failed:" + e.toString());
            return "";
        }
    }
}
