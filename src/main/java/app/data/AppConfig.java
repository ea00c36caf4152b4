/*
 * Holds the app's global settings as public static fields that are not final, along with two enums
 * and a cache-key helper used by the data classes. RecordBase takes its default event and page
 * from EventType and PageType. ContactInfo copies chunkSize as its default sizeLimit. AppLog reads
 * debugEnabled on every call. Any code can change these values at runtime.
 */
package app.data;

import com.nortenix.nortenix.R;

public abstract class AppConfig {

    /**
     * Each AppLog method checks this before writing, and while it is false AppLog writes nothing.
     */
    public static boolean debugEnabled = false;

    public static String systemUser = "system";

    public static String keyName = "IMMECKey";



    /**
     * This is 20 MiB: 1024 * 1024 = 1,048,576 bytes, times 20, gives 20,971,520.
     */
    public static int maxFileSize = (1024 * 1024) * 20;
    public static String versionName = "1.6";
    public static String platformName = "Android";

    public static String appName = "ChatApp";
    /**
     * This is an Android string resource id, resolved through a Context when the text is needed;
     * appName is a separate literal.
     */
    public static int appNameRes = R.string.app_name;
    public static String helpUrlCn = "http://help.example/android_cn.html";
    public static String helpUrlEn = "http://help.example/android_en.html";
    public static String indexUrlCn = "file:///android_asset/impanel/index_cn.html";
    public static String indexUrlEn = "file:///android_asset/impanel/index_en.html";

    /**
     * This is 2^32 - 1, the largest 32-bit unsigned value, and it needs a long because it exceeds
     * the int range.
     */
    public static long maxUnsignedInt = 4294967295L;
    /**
     * This equals Integer.MAX_VALUE, 2^31 - 1.
     */
    public static int maxIntValue = 2147483647;

    public static int pageSize = 50;

    public static int maxRecords = 10000;

    public static int retryCount = 4;
    public static int maxThreads = 6;

    public static int connectTimeout = 30000;
    public static int readTimeout = 40000;
    public static int uploadTimeout = 60000;

    public static int pollInterval = 5000;

    public static int socketTimeout = 30000;

    public static int heartbeatInterval = 30000;

    /**
     * Every new ContactInfo copies this as its initial sizeLimit.
     */
    public static int chunkSize = 1000000;

    public static int maxRowsPerPage = 300;

    public static int bufferSize = 64;

    public static int maxQueueSize = 1000;

// ========== 枚举定义 ==========

    public enum EventType {
        /**
         * RecordBase starts each record with this event until setState or a subclass constructor
         * replaces it.
         */
        UNKNOWN,
        RELAY,
        RETRY,
        SUCCESS,
        FAILED,
        FINISH,
        REQ_REPLY,
        SHUTDOWN,
        INIT_DATA,
        UPDATE,
        TIMER,
        ALARM,
        QUIT,
        RESTART,
        ADD,
        DEL,
        MODIFY,
        RELOAD,
        DOWNLOAD,
        UPLOAD,
        UPLOAD_ATTACH,
        FILE_CREATED,
        SETTING,
        SCAN,
        OPEN,
        LANGUAGE,

        CONNECTING,
        CONNECTION_LOST,
        LOGIN_SERVER_JSON,
        LOGIN_SERVER_JSON_SERVICE,
        LOGIN_RET,
        LOGIN_NETFAILED,
        LOGIN_PWDERR,
        LOGIN_FINISHED,
        LOGIN_QUERY_MOOD,
        SYNC_USER,
        SYNC_USER_PRE,
        SYNC_SESSION,
        SYNC_SESSION_PRE,
        MSG_CHK_IMMAIL,
        MSG_KEEPLIVE,
        MSG_RECV_USER,
        MSG_RECV_DETAIL,
        MSG_RECV_DEPT,
        MSG_RECV_STAFF,
        MSG_RECV_ACCOUNT_CFG,
        MSG_RECV_GROUP_ADMIN_LOGIN,
        MSG_RECV_GROUP_ADMIN,
        MSG_RECV_BOOKMARK_LOGIN,
        MSG_RECV_BOOKMARK,
        MSG_TRANS_REPORT,
        MSG_TRANS_FINISHED,
        MSG_UPLOAD_BOOKMARK,
        CENTER_LOAD_NEW,
        CENTER_LOAD_OLD,
        CENTER_UNREAD_NOTIFY,
        OFFLINE_ITEM_RECV,
        OFFLINE_FINISHED,

        ACTIVITY_MAIN_CREATED,
        MSG_OPEN_ACTIVITY,
        MSG_OPEN_SESSION_MEMBER,
        MSG_OPEN_SESSION_XID,
        MSG_OPEN_WEBCHAT,
        MSG_OPEN_COMPANEL,
        MSG_OPEN_UCC,
        MSG_OPEN_SYSMSG,
        MSG_SEND_MSG,
        MSG_SENDED,
        WEBMSG_SENDED,
        MSG_RECV,
        USCHG_RECV,
        INFORM_RECV,
        MSG_RECV_COMMODIFY,
        RECV_SESSION,
        RECV_USERONLINE,
        PUSH_STRUCT_MODIFY,
        MSG_RECV_IMMAIL_FILE,
        PUSH_UINFO_CHG,
        MSG_RECV_COMURL,
        WEBMSG_RECV,
        WEBMSG_RECV_ARRAY,
        SYSMSG_RECV,
        PUSH_SYSMSG,
        PUSH_UCC_CHK,
        PUSH_CONTENT_MODIFY,
        PUSH_SESSION,
        MSG_QUERY_UINFO,
        UCJ_DOWNLOADED,
        UCJ_LOADED,
        UCC_ADD,
        UCC_READED,
        UCC_UNREAD,
        UCC_DELETE,
        UCK_ADD,
        UCJ_ADD,
        USER_CONTET_CHK_BEGIN,
        USER_CONTET_CHK_LOGIN,
        USER_CONTET_CHK,
        USER_CONTENT_LOAD_LOGIN,
        USER_CONTENT_LOAD,
        NOTIFY_UCC_RECVED,
        NOTIFY_MSG_RECVED,
        NOTIFY_WEBMSG_RECVED,
        NOTIFY_SYSMSG_RECVED,
        NOTIFY_UPDATE,
        SHAREFILE_INIT,
        SHAREUSER_LIST,
        SHAREFILE_LIST,
        SHAREFILE_LIST_SELF,
        ATTACH_DOWNLOAED,
        HTTP_DOWNLOAD,
        MSG_SHOW_VIEW,
        MSG_STOP_RING,

        DB_INIT,
        DB_SYNC_LOAD,
        DB_CENTER_LIST,
        DB_CENTER_LIST_SESSION,
        DB_CENTER_UPDATE,
        DB_CENTER_ADD,
        DB_CENTER_DEL,
        DB_SESSION_LOAD,
        DB_SESSION_LOAD_SYNC,
        DB_SESSION_CLEARLOG,
        DB_SESSION_SAVE,
        DB_SESSION_SETTING,
        DB_SESSION_STATUS,
        DB_SESSION_TITLE,
        DB_SESSION_LIST,
        MSGLOG_SYNC,
        MSGLOG_RECV,
        MSGLOG_LOAD,
        MSGLOG_SAVE,
        MSGLOG_DELETE,
        MSGLOG_READED,
        MSG_DB_WEBSESSION_LOAD,
        MSG_DB_WEBSESSION_INIT,
        MSG_DB_WEBSESSION_ALLREAD,
        MSG_DB_WEBMSG_LOAD,
        MSG_DB_TRANS_LIST,
        MSG_DB_TRANS_SEARCH,
        MSG_DB_TRANS_SAVE,
        MSG_DB_TRANS_CLEAR,
        MSG_DB_TRANS_DEL,

        DB_CHK_LIST,
        DB_CHK_ADD,
        DB_CHK_LOAD,
        DB_CHK_READED,
        DB_CHK_SIGNED,
        DB_CHK_ENABLE,
        DB_CHK_DISABLE,
        DB_CHK_DELETE,
        DB_CHK_DELETE_GUID,
        DB_SYSMSG_LIST,
        DB_SEARCH_HISTORY,
        DB_SEARCH,
        DB_SEARCH_SAVE,
        DB_SEARCH_DELETE,
        DB_SEARCH_CLEAR,
        MSG_ACTIVITYMAIN_UPDATE_TITLE,

    }

    /**
     * RecordBase uses these values as a record's page, defaulting to NONE, and TypedRecord takes
     * one in its constructor.
     */
    public enum PageType {
        SERVICE,
        DB,
        LOGIN,

        MAIN,
        MAIN_CENTER,
        EXTEND,
        CHAT,
        WEBCHAT,

        SEARCH_LIST,
        INTENT_SEND,
        SESSIONFILE_LIST,
        SHAREFILE_LIST,
        MAIL_LIST,
        ANNOUNCE_LIST,
        REMIND_LIST,
        MSGSIGN_LIST,
        SYSMSG_LIST,

        ANNOUNCE_NEW,
        ANNOUNCE_DETAIL,
        REMIND_NEW,
        REMIND_DETAIL,
        MSGSIGN_NEW,
        MSGSIGN_DETAIL,
        MAIL_DETAIL,
        MAIL_NEW,

        TRANS,
        USERGRP_ADD,
        USERGRP_MODIFY,
        USER_INFO,
        CHG_PWD,
        NONE
    }

    /**
     * Each method appends the decimal id to a fixed prefix, so one id gives a distinct key per
     * kind. For example, id 42 gives cs_dept_42 and cs_user_42, and a negative id keeps its sign,
     * as in cs_user_-3.
     */
    public abstract static class CacheKeys {
        /**
         * concat gives the same string as the + form used by the other three methods.
         */
        public static final String deptCacheKey(long id) {
            return "cs_dept_".concat(String.valueOf(id));
        }

        public static final String userCacheKey(long id) {
            return "cs_user_" + String.valueOf(id);
        }

        public static final String staffCacheKey(long id) {
            return "cs_staff_" + String.valueOf(id);
        }

        public static final String detailCacheKey(long id) {
            return "cs_detail_" + String.valueOf(id);
        }
    }

}
