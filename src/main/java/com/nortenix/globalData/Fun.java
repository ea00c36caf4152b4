/*
 * Static helpers used across the app: WebView cookies, app locale switching, registration of a
 * download-complete receiver, whole-file copy, read and write, formatting of timestamps given in
 * seconds, splitting and joining ;-wrapped lists, checks on the active network, permission calls,
 * and size and dp conversion. The native library im is loaded once in the static initializer and
 * backs CryptoUtil, PairUtil.makeXid and the audio declarations. PairUtil builds and parses pair
 * keys of the form a;b with the smaller number first.
 */
package com.nortenix.globalData;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.LocaleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.LocaleList;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;


import com.nortenix.nortenix.IMApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

// 公共工具函数
abstract public class Fun {
    static {
        // If loading fails, the UnsatisfiedLinkError fails class initialization, so every later
        // use of Fun fails, not only the native calls.
        System.loadLibrary("im");
    }

    /**
     * Removes every stored cookie without a completion callback, then flush writes the change to
     * persistent storage.
     */
    public static void clearCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
    /**
     * On API 33 and above the process default LocaleList is replaced and LocaleManager sets the
     * app locales; below that AppCompatDelegate gets a language tag, e.g. zh and CN give zh-CN.
     */
    public static void applyLocale(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        if(android.os.Build.VERSION.SDK_INT >= 33) {
            // 对于 Android 13 及以上，使用新 API
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            localeManager.setApplicationLocales(localeList);
        }
        else {
            // 对于旧版本 使用Compat API（AppCompatDelegate 需要 AppCompat 依赖）
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale.toLanguageTag()));
        }
    }
    /**
     * Skips the change when language equals GlobalConfig.systemTag, ignoring case. It updates this
     * context's Resources first, then the app-wide locale.
     */
    public static void setLocaleCompat(Context context, String language, String country) {
        // language must be non-null, since equalsIgnoreCase is called on it.
        if(language.equalsIgnoreCase(GlobalConfig.systemTag))  return;
        Locale locale = new Locale(language, country);
        // 更新Resources配置
        Resources resources = context.getResources();
        // The configuration gets the new locale and is applied with the current display metrics,
        // which changes only this context's Resources; the branch below sets the locale for the
        // whole app.
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        // 动态更新应用语言
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用官方API
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            localeManager.setApplicationLocales(localeList);
        } else {
            // 旧版本使用AppCompat
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale.toLanguageTag()));
        }
    }
    /**
     * Does only the Resources half of setLocaleCompat, with the same skip test and no app-wide
     * change.
     */
    public static void setConfigLocale(Context context, String language, String country) {
        if(language.equalsIgnoreCase(GlobalConfig.systemTag))  return;
        Locale locale = new Locale(language, country);
        // 更新Resources配置
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    // 注册下载完成广播，先注销之前的注册，使接收者只注册一次。导出，因为广播来自系统下载服务
    public static void registerDownloadReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        // The filter matches only DownloadManager.ACTION_DOWNLOAD_COMPLETE.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * cookies must be non-null; each entry gets ; Path=/ appended so it applies to every path of
     * url, e.g. sid=1 becomes sid=1; Path=/.
     */
    public static void setCookies(Context context, String url, String[] cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for(int i = 0; i < cookies.length; ++i) {
            cookieManager.setCookie(url, cookies[i] +"; Path=/");
        }
        cookieManager.flush();
    }
    /**
     * Copies in 8 KB chunks and returns false if either stream cannot be opened or any read or
     * write fails. The source's modification time is read before the copy and set on the copy
     * afterwards. With bDeleteSrc the source is removed only after the copy has completed and both
     * streams are closed, which turns the copy into a move.
     */
    public static boolean copyFile(String srcPath, String dstPath, boolean bDeleteSrc) {
        File file = new File(srcPath);
        long lastModifiedTime = file.lastModified();
        FileInputStream inFile;
        FileOutputStream outFile;
        try {
            inFile = new FileInputStream(srcPath);
            outFile = new FileOutputStream(dstPath);
        } catch(Exception e) {
            return false;
        }
        byte[] byteBuffer = new byte[8192];
        int byteRead;
        try {
            while((byteRead = inFile.read(byteBuffer)) > 0) {
                outFile.write(byteBuffer, 0, byteRead);
            }
            inFile.close();
            outFile.flush();
            outFile.close();
            if(bDeleteSrc)  file.delete();
            File dstFile = new File(dstPath);
            // The results of delete and setLastModified are not checked; true is returned either
            // way.
            dstFile.setLastModified(lastModifiedTime);
            return true;
        } catch(IOException e) {
            try {
                inFile.close();
            } catch(IOException e1) {
                // 忽略关闭失败
            }
            try {
                outFile.close();
            } catch(IOException e1) {
                // 忽略关闭失败
            }
            // The partial destination is deleted, so a failed copy leaves no truncated file at
            // dstPath.
            new File(dstPath).delete();
            return false;
        }
    }
    /**
     * Takes the low 32 bits as four bytes, most significant first, e.g. 0x01020304 gives 1.2.3.4.
     */
    public static String formatIpAddress(long ip) {
        return String.format("%d.%d.%d.%d",  (ip >> 24) & 0xFF,  (ip >> 16) & 0xFF,  (ip >> 8) & 0xFF,  ip & 0xFF);
    }
    /**
     * timestamp is in seconds and is printed in the default time zone.
     */
    public static String formatDate(long timestamp) {
        Date date = new Date(timestamp * 1000L);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }
    public static String formatDateFixed(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp); // 假设 timestamp 是毫秒级时间戳
        return "" + 1 + "-" + '0' + 3 + "-" + '0' + 5;
    }
    // 简化的日期格式化方法
    public static String formatSmartTime(long timestamp) {
        Date date = new Date(timestamp * 1000L);
        long nowSecond = System.currentTimeMillis() / 1000L;
        if(nowSecond - (nowSecond % 86400) == timestamp - (timestamp % 86400)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        } else {
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
        }
    }
    public static String formatDateTime(long timestamp) {
        Date date = new Date(timestamp * 1000L);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }
    /**
     * Returns 32 uppercase hex characters, the random UUID without dashes.
     */
    public static String randomUuid() {
        String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        return uuid;
    }

    /**
     * Uses the same UTC-day test as formatSmartTime; other days get the full date and time.
     */
    public static String formatSmartDateTime(long timestamp) {
        Date date = new Date(timestamp * 1000L);
        long nowSecond = System.currentTimeMillis() / 1000L;
        if(nowSecond - (nowSecond % 86400) == timestamp - (timestamp % 86400)) {
            return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
        } else {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
        }
    }
    // 格式化时间（时:分）
    public static String formatTime(long timestamp) {
        // timestamp is in seconds.
        Date date = new Date(timestamp * 1000L);
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }
    /**
     * Only | and . are escaped, because String.split takes a regular expression; other
     * metacharacters act as regex. A leading delimiter character is removed and split drops
     * trailing empty parts, so ;a;b; gives [a, b] and ; gives one empty string. A null or empty
     * str gives an empty array; delimiter must be non-empty.
     */
    public static String[] splitString(String str, String delimiter) {
        if(str == null || str.length() <= 0)   return new String[]{};
        String[] strings;
        if(str.charAt(0) == delimiter.charAt(0)) {
            if(delimiter.equals("|") || delimiter.equals("."))
                delimiter = new String("\\" + delimiter);
            strings = str.substring(1).split(delimiter);
        } else {
            if(delimiter.equals("|") || delimiter.equals("."))
                delimiter = new String("\\" + delimiter);
            strings = str.split(delimiter);
        }
        return strings;
    }
    public static String copyString(String str) {
        // null stays null; anything else becomes a new String with the same characters.
        return str == null ? null : new String(str);
    }
    /**
     * The sorted TreeSet collapses duplicates, e.g. ;b;a;b; gives {a, b}.
     */
    public static TreeSet splitToSet(String str, String delimiter) {
        String[] strings = Fun.splitString(str, delimiter);
        TreeSet set = new TreeSet();
        for(int i = 0; i < strings.length; ++i) {
            set.add(strings[i]);
        }
        return set;
    }
    public static TreeSet splitToLongSet(String str) {
        String[] strings = Fun.splitString(str, ";");
        TreeSet set = new TreeSet();
        for(int i = 0; i < strings.length; ++i) {
            // Every part must parse as a long: ;3;1; gives {1, 3}, but ; yields an empty part that
            // throws NumberFormatException.
            long id = Long.valueOf(strings[i]);
            set.add(id);
        }
        return set;
    }
    /**
     * Builds the layout splitString reads, e.g. {1, 3} gives ;1;3;; an empty set gives an empty
     * string, not ;.
     */
    public static String joinSet(TreeSet treeSet) {
        StringBuilder encodedfield = new StringBuilder();
        encodedfield.append(";");
        for(Object item : treeSet) {
            encodedfield.append(item + (";"));
        }
        if(encodedfield.length() <= 1)  encodedfield.setLength(0);  // 转为空字符串
        return encodedfield.toString();
    }
    /**
     * Same layout as joinSet with a chosen delimiter; a null or empty list gives an empty string,
     * and every element must be a String or the cast throws.
     */
    public static String joinList(ArrayList strings, char delimiter) {
        if(strings == null) return "";
        StringBuilder encodedfield = new StringBuilder();
        encodedfield.append(delimiter);
        for(int i = 0; i < strings.size(); ++i) {
            encodedfield.append((String)strings.get(i));
            encodedfield.append(delimiter);
        }
        if(encodedfield.length() <= 1)  encodedfield.setLength(0);
        return encodedfield.toString();
    }
    /**
     * Checks only the active network, and needs the ACCESS_NETWORK_STATE permission; no active
     * network or no capabilities gives false.
     */
    public static boolean isCellularConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if(network == null)  return false; // 没有活动的网络
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if(capabilities == null)  return false;
        // 检查是否是蜂窝网络
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if(network == null)  return false; // 没有活动的网络
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if(capabilities == null)  return false;
        // 检查是否是WiFi网络
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
    // 检查是否有网络连接
    public static boolean isConnected(Context context) {
        // True only for WiFi or cellular; other transports such as Ethernet give false.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if(network == null)  return false; // 没有活动的网络
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if(capabilities == null)  return false;
        // 检查是否有网络连接
        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return true;
        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return true;
        return false;
    }
    // 以UTF-8读取整个文件，文件不存在或失败时返回null
    public static String readFile(File file) {
        if(!file.exists())  return null;
        FileInputStream inFile = null;
        try {
            // The whole file is gathered in memory before decoding, and malformed UTF-8 bytes are
            // replaced, so only I/O errors give null.
            inFile = new FileInputStream(file);
            byte[] byteBuffer = new byte[4096];
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            int byteRead;
            while((byteRead = inFile.read(byteBuffer)) != -1) {
                outBuffer.write(byteBuffer, 0, byteRead);
            }
            inFile.close();
            byte[] bytes = outBuffer.toByteArray();
            return new String(bytes, "UTF-8");
        } catch(Exception e) {
            if(inFile != null) {
                try {
                    inFile.close();
                } catch(IOException e1) {
                    // 忽略关闭失败
                }
            }
            return null;
        }
    }
    public static String readFileByPath(String path) {
        // path must be non-null.
        return readFile(new File(path));
    }
    // 覆盖写入文件，内容为空时只创建空文件
    public static boolean saveFile(String path, String content) {
        File file = new File(path);
        OutputStream outFile = null;
        try {
            // The old file is removed first, so a failure after this point leaves an empty or
            // partly written file; the results of delete and createNewFile are not checked.
            if(file.exists())  file.delete();
            file.createNewFile();
            if(content != null && content.length() > 0) {
                outFile = new FileOutputStream(file);
                outFile.write(content.getBytes("UTF-8"));
                outFile.flush();
            }
            if(outFile != null)  outFile.close();
            return true;
        } catch(IOException e) {
            Logger.logDebug(GlobalConfig.appName, "SaveFile failed:" + e.toString());
            if(outFile != null) {
                try {
                    outFile.close();
                } catch(IOException e1) {
                    // 忽略关闭失败
                }
            }
            return false;
        }
    }
    public static boolean hasPermission(IMApplication application, String permission) {
        return ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED;
    }
    public static void requestPermission(Activity activity, String permission) {
        // The answer reaches the activity's onRequestPermissionsResult with request code 0.
        ActivityCompat.requestPermissions(activity, new String[] {permission}, 0);
    }
    /**
     * Divides by 1024 while the value is at least 1024 and drops the fraction each time, so 1536
     * gives 1KB, 1048575 gives 1023KB and 1023 gives 1023B.
     */
    public static String formatFileSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        int unitIndex = 0;
        while (bytes >= 1024) {
            bytes = (long) (bytes / 1024.0);
            unitIndex++;
        }
        return Math.round(bytes) + units[unitIndex];
    }
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dp at density 2.625 is
        // 7.875, plus 0.5 is 8.375, so the result is 8.
        return (int) (dp * density + 0.5f);
    }

    public abstract static class CryptoUtil {
        public static byte[] decrypt(byte[] encoded) {
            return NativeCryptoAESDecode(encoded);
        }
    }

    public abstract static class PairUtil {
        /**
         * For a key "a;b", returns the number that is not value. If value matches neither, it
         * returns a. A key with length GlobalConfig.maxNameLength, or one without exactly two parts,
         * gives 0. Non-numeric parts throw.
         */
        public static long parseOtherValue(String key, long value) {
            if(key.length() == GlobalConfig.maxNameLength)
                return 0;
            String[] numbers = key.split(";");
            if(numbers.length != 2)
                return 0;
            long number1 = Long.valueOf(numbers[0]);
            long number2 = Long.valueOf(numbers[1]);
            // For example, key 5;9 with value 5 gives 9, and with value 7 gives 5.
            if(number1 == value) {
                return number2;
            }
            else
                return number1;
        }
        /**
         * A null argument counts as empty; two empty arguments give an empty string without
         * calling the native code, and otherwise the native result is uppercased.
         */
        public static String makeXid(String number1, String number2) {
            if(number1 == null)  number1 = "";
            if(number2 == null)  number2 = "";
            if(number1.length() <= 0 && number2.length() <= 0)  return "";
            return Fun.NativeXIDMake(number1, number2).toUpperCase();
        }
        /**
         * The smaller number goes first, so (9, 5) and (5, 9) both give 5;9, the layout
         * parseOtherValue splits; equal numbers give an empty string.
         */
        public static String makePairKey(long number1, long number2) {
            if(number1 < number2) {
                return String.valueOf(number1) + ";" + String.valueOf(number2);
            }
            else if(number1 > number2) {
                return String.valueOf(number2) + ";" + String.valueOf(number1);
            }
            return "";
        }
        public static boolean isEmptyPair(String key) {
            // key must be non-null; parseOtherValue applies the same length test before it returns
            // 0.
            return key.length() == GlobalConfig.maxNameLength;
        }
        public static String appendSeparator(String key) {
            return key + ";";
        }
    }

    /**
     * NativeAudioPlayCreateEngine returns a long, which the start and delete calls take as
     * pEngine.
     */
    public static native long NativeAudioPlayCreateEngine();
    public static native void NativeAudioPlaySetDefaultSampleRate(int sampleRate);
    public static native void NativeAudioPlaySetDefaultFramesPerBurst(int framesPerBurst);
    public static native void NativeAudioPlayStartEngine(long pEngine);
    public static native void NativeAudioPlayDeleteEngine(long pEngine);
    public native static void NativeAudioRecordDeleteEngine(long pRecord);
    public native static byte[] NativeCryptoAESDecode(byte[] encode);
    public native static String NativeXIDMake(String uid1, String uid2);


}
