/*
 * Holds process-wide instant-messaging state: login values, per-user settings, UI adapters, the
 * open session list and one instance of each helper manager. onCreate loads the global settings,
 * creates the shared storage folders and builds the managers. applyLogin then fills the account
 * fields from a ConfigData and loads the per-user files, while logout zeroes the same fields and
 * resets every manager. File and folder paths are worked out on each call, under external app
 * storage when it is mounted and appConfig.internal is false, otherwise under internal storage,
 * with per-user paths keyed by userSettings.startTime. A private lock guards the component handler
 * table and accountInfo.
 */
package com.nortenix.nortenix;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;

import app.protocol.ConfigData;
import app.session.IdSelection;
import app.session.MessageCenter;
import app.session.MessageListManager;
import app.session.UserContentManager;
import app.session.NotificationHelper;
import app.session.SessionManager;

import com.nortenix.globalData.AppSettings;
import com.nortenix.globalData.ChatSession;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.SessionInfo;
import com.nortenix.globalData.SyncSettings;
import com.nortenix.globalData.TaskInfo;
import com.nortenix.nortenix.chat.ChatLogAdapter;
import com.nortenix.nortenix.chat.GroupListAdapter;
import com.nortenix.nortenix.externView.ExtendAdapter;
import com.nortenix.nortenix.mainView.ContactTreeAdapter;
import com.nortenix.other.MessageStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class IMApplication extends Application {

    /**
     * Login values copied from ConfigData by applyLogin and zeroed again by logout.
     */
    public long loginStamp = 0;
    public long serverStamp = 0;
    public int imUid = 0;
    public int accountFlags = 0;
    public byte loginMode = 0;
    /**
     * Set by markPendingSave and tested by saveMessages; logout and resetSession clear it.
     */
    public boolean dirty = false;
    private String sessionToken = null;
    private int sessionSeq = 0;
    public TaskInfo accountInfo = new TaskInfo();
    public SessionInfo userSettings = new SessionInfo();
    public AppSettings appConfig = new AppSettings();
    public SyncSettings messageStore = new SyncSettings();
    public ContactTreeAdapter mainView = null;
    public ExtendAdapter externView = null;
    public GroupListAdapter chatView = null;
    public ChatLogAdapter chatPanel = null;
    public ArrayList<ChatSession> sessionList = new ArrayList<>();
    public IdSelection databaseHelper = null;
    public MessageStore fileTransfer = null;
    public SessionManager networkManager = null;
    public UserContentManager syncManager = null;
    public MessageListManager pushManager = null;
    public NotificationHelper ringPlayer = null;
    public MessageCenter timerManager = null;
    /**
     * Zero-length array used only as a monitor; every shown access to handlers and accountInfo
     * synchronizes on it.
     */
    private final byte[] lock = new byte[0];
    /**
     * One slot per ComponentType constant ordered before NONE, which serves as the count; for
     * example, if NONE has ordinal 4, slots 0 to 3 exist and NONE itself has none.
     */
    private Handler[] handlers = new Handler[GlobalConfig.ComponentType.NONE.ordinal()];
    /**
     * Assigned and cleared by IMServiceConnection as the bound service connects and disconnects,
     * so it is null until binding completes; callers here check it before use.
     */
    public IMService.ServiceBinder serviceBinder = null;
    private ServiceConnection serviceConnection = new IMServiceConnection(this);

    /**
     * Returns null for NONE or any constant after it, since those have no slot, instead of
     * indexing past the array.
     */
    public Handler getHandler(GlobalConfig.ComponentType type) {
        if (type.ordinal() >= GlobalConfig.ComponentType.NONE.ordinal()) {
            return null;
        }
        synchronized (this.lock) {
            return this.handlers[type.ordinal()];
        }
    }

    /**
     * Returns the app to its logged-out state. The helper managers are dereferenced without
     * checks, so onCreate must have built them first. output is handed to ringPlayer.setActive and
     * also picks how the bound service is treated: true stops and closes it, false only resets its
     * state. messageStore is replaced by a fresh SyncSettings rather than cleared.
     */
    public void logout(boolean output) {
        Logger.logVerbose(GlobalConfig.appName, "UserLogout");
        this.loginStamp = 0L;
        this.serverStamp = 0L;
        this.imUid = 0;
        this.accountFlags = 0;
        this.loginMode = (byte) 0;
        this.dirty = false;
        synchronized (this.lock) {
            this.accountInfo.clear();
        }
        this.userSettings.clear();
        this.messageStore = new SyncSettings();
        this.sessionList.clear();
        this.mainView = null;
        this.externView = null;
        this.chatView = null;
        this.chatPanel = null;
        this.databaseHelper.clearSelection();
        this.fileTransfer.reset();
        this.networkManager.reset();
        this.syncManager.reset();
        this.pushManager.clearMessages();
        this.ringPlayer.setActive(output);
        this.timerManager.release();
        if (this.serviceBinder != null) {
            if (output) {
                this.serviceBinder.stopAndClose();
            } else {
                this.serviceBinder.resetServiceState();
            }
        }
    }

    /**
     * Builds "<startTime> - <status name>" from the user_status string array. A state outside 0 to
     * 5 is written back as 0 before indexing, so a state of 6 set by resetSession, for example, is
     * shown and stored as entry 0.
     */
    public String getUserStatusText() {
        if (this.userSettings.state < 0 || this.userSettings.state > 5) {
            this.userSettings.state = 0;
        }
        String[] resStatus = getResources().getStringArray(R.array.user_status);
        return String.valueOf(this.userSettings.startTime) + " - " + resStatus[this.userSettings.state];
    }

    /**
     * True while the bit with value 4 in accountFlags is clear; for example flags 5 gives false
     * and flags 3 gives true.
     */
    public boolean isNotHidden() {
        return (this.accountFlags & 4) == 0;
    }

    /**
     * Raises the app-level dirty flag that saveMessages checks, and clears messageStore's own
     * dirty field.
     */
    public void markPendingSave() {
        this.dirty = true;
        this.messageStore.dirty = false;
    }

    /**
     * Writes messageStore to the per-user index path (type 10) only when dirty is set; dirty stays
     * set afterwards.
     */
    public void saveMessages() {
        if (this.dirty) {
            this.messageStore.matchesRemote(getFilePath(10));
        }
    }

    /**
     * Passes the global settings path (type 1) to appConfig.save.
     */
    public void loadSettings() {
        String appSetting = getFilePath(1);
        this.appConfig.save(appSetting);
    }

    /**
     * Creates the per-user folder (type 10) and the per-user com folder (type 2). Both paths embed
     * userSettings fields, so applyLogin calls this after userSettings is filled.
     */
    protected void createDataDirs() {
        File dir = new File(getDirPath(10));
        dir.mkdirs();
        File misc = new File(getDirPath(2));
        misc.mkdirs();
    }

    /**
     * When external storage is chosen, the external files and cache directories are created first;
     * then the download, pic, file, upic and com folders are created under whichever base is in
     * use.
     */
    protected void createStorageDirs() {
        if (!this.appConfig.internal && Environment.getExternalStorageState().equals("mounted")) {
            String path = getExternalFilesDir(null).getAbsolutePath();
            File dir2 = new File(path);
            dir2.mkdirs();
            String cache = getExternalCacheDir().getAbsolutePath();
            File dir3 = new File(cache);
            dir3.mkdirs();
        }
        File dir4 = new File(getDirPath(3));
        dir4.mkdirs();
        File dir5 = new File(getDirPath(4));
        dir5.mkdirs();
        File dir6 = new File(getDirPath(5));
        dir6.mkdirs();
        File dir7 = new File(getDirPath(6));
        dir7.mkdirs();
        File dir8 = new File(getDirPath(7));
        dir8.mkdirs();
        File dir9 = new File(getDirPath(1));
        dir9.mkdirs();
    }

    /**
     * Seeds appConfig.locale from the system locale's language and country, then loads the global
     * settings file. onCreate runs this before createStorageDirs, so the loaded settings are in
     * place when the storage base is chosen.
     */
    protected void initLocale() {
        Locale locale = getResources().getConfiguration().locale;
        this.appConfig.locale = new Locale(locale.getLanguage(), locale.getCountry());
        String appSetting = getFilePath(1);
        this.appConfig.load(appSetting);
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        Logger.logVerbose(GlobalConfig.appName, "IMApplication::onCreate");
        // Bit value 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE, so debuggable builds turn
        // GlobalConfig.enabled on and use a list page size of 15.
        GlobalConfig.enabled = (getApplicationInfo().flags & 2) != 0;
        if (GlobalConfig.enabled) {
            GlobalConfig.listPageSize = 15;
        }
        // Order matters: settings load before folders are created and before the language from
        // appConfig is applied, and the managers are built last, each receiving this application.
        initLocale();
        createStorageDirs();
        Fun.setLocaleCompat(this, this.appConfig.language, this.appConfig.languageCountry);
        this.databaseHelper = new IdSelection(this);
        this.fileTransfer = new MessageStore(this);
        this.networkManager = new SessionManager(this);
        this.syncManager = new UserContentManager(this);
        this.pushManager = new MessageListManager(this);
        this.ringPlayer = new NotificationHelper(this);
        this.timerManager = new MessageCenter(this);
    }

    @Override // android.app.Application
    public void onTerminate() {
        super.onTerminate();
        Logger.logVerbose(GlobalConfig.appName, "onTerminate");
        // Stops the bound service if one is connected and drops the reference.
        if (this.serviceBinder != null) {
            this.serviceBinder.stopAndClose();
        }
        this.serviceBinder = null;
    }

    /**
     * Ignores NONE and later constants, matching getHandler; passing a null handler simply clears
     * the slot.
     */
    public void setHandler(GlobalConfig.ComponentType type, Handler handler) {
        if (type.ordinal() >= GlobalConfig.ComponentType.NONE.ordinal()) {
            return;
        }
        synchronized (this.lock) {
            this.handlers[type.ordinal()] = handler;
        }
    }

    /**
     * With create true, used on boot, the last user from appConfig is copied into
     * userSettings.lastMessage and the service is only bound; flag 1 is BIND_AUTO_CREATE, so
     * binding creates it. With create false it is also started, so it keeps running after the
     * binding goes away. serviceBinder is set later, asynchronously, by IMServiceConnection.
     */
    public void startService2(boolean create) {
        if (create) {
            Logger.logVerbose(GlobalConfig.appName, "Start Service from boot");
            this.userSettings.lastMessage = this.appConfig.user;
            bindService(new Intent(this, (Class<?>) IMService.class), this.serviceConnection, 1);
        } else {
            Intent i = new Intent(this, (Class<?>) IMService.class);
            startService(i);
            bindService(i, this.serviceConnection, 1);
            Logger.logVerbose(GlobalConfig.appName, "Start Service");
        }
    }

    /**
     * Clears dirty and marks any non-zero state as 6; a state of 0 is kept.
     */
    public void resetSession() {
        this.dirty = false;
        if (this.userSettings.state != 0) {
            this.userSettings.state = 6;
        }
    }

    /**
     * Applies a login result and loads the user's cached files, returning true when those caches
     * were judged stale and deleted. A null cfg means failure: it logs out unless restart is set,
     * and returns false.
     */
    public boolean applyLogin(ConfigData cfg, boolean restart) {
        boolean fileErrors = false;
        if (cfg == null) {
            if (!restart) {
                logout(false);
            }
            return false;
        }
        this.loginStamp = cfg.startTime;
        this.serverStamp = cfg.lastUpdate;
        this.imUid = cfg.state;
        this.accountFlags = cfg.version;
        this.loginMode = cfg.level;
        this.sessionToken = cfg.remark;
        this.sessionSeq = cfg.count;
        this.userSettings.copyFrom(cfg);
        createDataDirs();
        // Filled under the lock because getOaLoginParams and getUidQuery take their snapshots
        // under the same lock.
        synchronized (this.lock) {
            this.accountInfo.fill(this.userSettings, this.appConfig.password);
        }
        String indexPath = getFilePath(10);
        // The stored index is read before dbHash is overwritten, so isHashChanged sees the on-disk
        // state together with cfg.host; if the file does not load, the caches are kept.
        if (this.messageStore.loadFromFile(indexPath)) {
            fileErrors = this.messageStore.isHashChanged(cfg.host);
        }
        this.messageStore.dbHash = cfg.host;
        // The new hash is written back to the index file whether or not it changed.
        this.messageStore.matchesRemote(indexPath);
        String logPath = getFilePath(11);
        String userInfoPath = getFilePath(12);
        String userIconPath = getFilePath(13);
        String userSessionPath = getFilePath(14);
        // Stale caches are removed before loadAll, so it does not read files kept under the
        // previous hash.
        if (fileErrors) {
            new File(logPath).delete();
            new File(userInfoPath).delete();
            new File(userIconPath).delete();
            new File(userSessionPath).delete();
        }
        this.fileTransfer.loadAll(logPath, userInfoPath, userIconPath, userSessionPath);
        this.ringPlayer.loadSounds();
        return fileErrors;
    }

    /**
     * Maps a file type to a path, or to null for an unlisted type. Types 1 and 19 sit directly
     * under the base, types 10 to 18 under a folder named by userSettings.startTime, and type 2 is
     * a relative emoticon path chosen by locale. For example, with startTime 1001, type 11 gives
     * <base>/1001/user.json.
     */
    public String getFilePath(int type) {
        String dbPath = getFilesDir().getAbsolutePath();
        // "mounted" is Environment.MEDIA_MOUNTED. The same test appears in every path method here,
        // so all of them agree on the base.
        if (!this.appConfig.internal && Environment.getExternalStorageState().equals("mounted")) {
            dbPath = getExternalFilesDir(null).getPath();
        }
        String filePath = null;
        if (type == 1) {
            filePath = String.valueOf(dbPath) + File.separator + "setting.json";
        } else if (type == 10) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "setting.json";
        } else if (type == 11) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "user.json";
        } else if (type == 12) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "detail.json";
        } else if (type == 13) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "dept.json";
        } else if (type == 14) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "staff.json";
        } else if (type == 15) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "0AAA934A2A664328A91CD1DF0442B523";
        } else if (type == 16) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "2653AE02BD1044968E21ABAAA81863B4";
        } else if (type == 17) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "F92AA722E4394F14860E647B422B81B0";
        } else if (type == 2) {
            Locale locale = getResources().getConfiguration().locale;
            // Only the exact locale string zh_CN picks emo_cn.json; zh_TW or plain zh fall back to
            // emo.json.
            filePath = locale.toString().equals("zh_CN") ? "emo/emo_cn.json" : "emo/emo.json";
        } else if (type == 18) {
            filePath = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "comurl.xml";
        } else if (type == 19) {
            filePath = String.valueOf(dbPath) + File.separator + "login_server.json";
        }
        return filePath;
    }

    /**
     * Takes a snapshot of accountInfo under the lock and formats its totalBytes and doneBytes
     * fields as the oa_uid and key query parameters.
     */
    public String getOaLoginParams() {
        TaskInfo info;
        synchronized (this.lock) {
            info = new TaskInfo(this.accountInfo);
        }
        return "oa_uid=" + info.totalBytes + "&key=" + info.doneBytes;
    }

    /**
     * Like getFilePath, but returns folder paths ending in a separator, or null for unlisted
     * types. Type 2 nests endTime under com, type 10 is the per-user folder, and type 8 is the
     * shared public Download directory, which ignores the storage choice. When the external base
     * is selected, it is created on each call.
     */
    public String getDirPath(int type) {
        String dbPath = getFilesDir().getAbsolutePath();
        if (!this.appConfig.internal && Environment.getExternalStorageState().equals("mounted")) {
            dbPath = getExternalFilesDir(null).getAbsolutePath();
            File dir = new File(dbPath);
            dir.mkdirs();
        }
        String temp = null;
        if (type == 3) {
            temp = String.valueOf(dbPath) + File.separator + "download" + File.separator;
        } else if (type == 4) {
            temp = String.valueOf(dbPath) + File.separator + "pic" + File.separator;
        } else if (type == 5) {
            temp = String.valueOf(dbPath) + File.separator + "file" + File.separator;
        } else if (type == 6) {
            temp = String.valueOf(dbPath) + File.separator + "pic" + File.separator;
        } else if (type == 7) {
            temp = String.valueOf(dbPath) + File.separator + "upic" + File.separator;
        } else if (type == 1) {
            temp = String.valueOf(dbPath) + File.separator + "com" + File.separator;
        } else if (type == 2) {
            temp = String.valueOf(dbPath) + File.separator + "com" + File.separator + this.userSettings.endTime + File.separator;
        } else if (type == 10) {
            temp = String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator;
        } else if (type == 8) {
            temp = String.valueOf(Environment.getExternalStoragePublicDirectory("Download")) + File.separator;
        }
        return temp;
    }

    /**
     * Builds a per-chat file path in the user's folder: a null sessionId gives User_<taskid>,
     * otherwise Grp_<taskid>_<sessionId>; for example, taskid 42 with session 7 gives Grp_42_7.
     */
    public String getChatFilePath(String taskid, String sessionId) {
        String dbPath = getFilesDir().getAbsolutePath();
        if (!this.appConfig.internal && Environment.getExternalStorageState().equals("mounted")) {
            dbPath = getExternalFilesDir(null).getAbsolutePath();
            File dir = new File(dbPath);
            dir.mkdirs();
        }
        if (sessionId == null) {
            return String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "User_" + taskid;
        }
        return String.valueOf(dbPath) + File.separator + this.userSettings.startTime + File.separator + "Grp_" + taskid + "_" + sessionId;
    }

    /**
     * Formats a semicolon-separated string from a locked snapshot of accountInfo. needUname adds
     * the email and pwd fields; force true writes type=0 and false writes type=1.
     */
    public String getUidQuery(boolean needUname, boolean force) {
        TaskInfo info;
        synchronized (this.lock) {
            info = new TaskInfo(this.accountInfo);
        }
        if (needUname) {
            return "im_uid=" + info.endTime + "; oa_uid=" + info.totalBytes + "; email=" + info.title + "; pwd=" + info.path + "; type=" + (!force ? 1 : 0);
        }
        return "im_uid=" + info.endTime + "; oa_uid=" + info.totalBytes + "; type=" + (!force ? 1 : 0);
    }
}
