package com.nortenix.nortenix;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

/**
 * Routes each Message to IMService by treating msg.what as an EventType ordinal. Senders must use
 * ordinals of this same enum, so reordering or inserting EventType constants changes which branch
 * a value reaches. Types without a branch are dropped silently.
 */
class ServiceHandler extends Handler {
    final IMService service;
    /**
     * The no-argument Handler constructor binds to the calling thread's Looper. This must be built
     * on a thread that has one, and every branch runs on that thread.
     */
    ServiceHandler(IMService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // A what outside 0..values().length-1 throws ArrayIndexOutOfBoundsException here.
        GlobalConfig.EventType type = GlobalConfig.EventType.values()[msg.what];
        // Each branch returns, so exactly one handler runs per message.
        if (type == GlobalConfig.EventType.TIMER) {
            service.handleTimerTick(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_TRANS_REPORT) {
            service.handleRecvK(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_TRANS_FINISHED) {
            service.handleRecvMsgItem(msg);
            return;
        }
        if (type == GlobalConfig.EventType.USCHG_RECV) {
            service.handleRecvChat(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV) {
            service.handleMsgSend(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_SENDED) {
            service.handleAlarmAction(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_USER) {
            service.handleOfflineResult(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_USER_PRE) {
            service.handleSyncResult(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_SESSION) {
            service.dispatchMessageB(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_SESSION_PRE) {
            service.dispatchMessageA(msg);
            return;
        }
        if (type == GlobalConfig.EventType.REQ_REPLY) {
            service.forwardByHandler(msg);
            return;
        }
        if (type == GlobalConfig.EventType.INFORM_RECV) {
            service.handleCommand(msg);
            return;
        }
        if (type == GlobalConfig.EventType.RECV_SESSION) {
            service.handleRecvCheck(msg);
            return;
        }
        if (type == GlobalConfig.EventType.OFFLINE_ITEM_RECV) {
            service.handleOfflineItem(msg);
            return;
        }
        if (type == GlobalConfig.EventType.WEBMSG_RECV) {
            service.handleRecvQ(msg);
            return;
        }
        if (type == GlobalConfig.EventType.HTTP_DOWNLOAD) {
            service.handleHttpDownload(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_CONTENT_MODIFY) {
            service.handleNoop(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_STRUCT_MODIFY) {
            service.handleRecvStatus(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_UINFO_CHG) {
            service.handleRecvU(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_SESSION) {
            service.handleRecvD(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_SESSION_LOAD) {
            service.handleRecvO(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_SESSION_LOAD_SYNC) {
            service.handleRecvF(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_DB_WEBSESSION_LOAD) {
            service.handleRecvSessionLoad(msg);
            return;
        }
        if (type == GlobalConfig.EventType.WEBMSG_SENDED) {
            service.handleRecvWebSent(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_CENTER_ADD) {
            service.handleCenterAdd(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_UPLOAD_BOOKMARK) {
            service.flushPending(msg);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_QUERY_MOOD) {
            service.handleUserTag(msg);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_RET) {
            service.handleLoginReply(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_INIT) {
            service.handleRecvLoad(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_SYNC_LOAD) {
            service.handleSyncTime(msg);
            return;
        }
        // Only the event matters here; the message is not passed on.
        if (type == GlobalConfig.EventType.ACTIVITY_MAIN_CREATED) {
            service.requestOnline();
            return;
        }
        if (type == GlobalConfig.EventType.RECV_USERONLINE) {
            service.handleCommonList(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_USER) {
            service.handleUserData(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_DETAIL) {
            service.handleDetailTag(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_DEPT) {
            service.handleDeptTag(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_STAFF) {
            service.handleStaffTag(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_COMURL) {
            service.handleComUrl(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_ACCOUNT_CFG) {
            service.handleCheckUser(msg);
            return;
        }
        // The _LOGIN variants reach the same methods with true and the plain ones with false. Keep
        // each pair in step when adding a variant.
        if (type == GlobalConfig.EventType.MSG_RECV_GROUP_ADMIN) {
            service.handleContentLogin(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_GROUP_ADMIN_LOGIN) {
            service.handleContentLogin(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_BOOKMARK) {
            service.handleContentSync(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_BOOKMARK_LOGIN) {
            service.handleContentSync(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTET_CHK_LOGIN) {
            service.handleLoginFailed(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTET_CHK) {
            service.handleLoginFailed(msg, false);
            return;
        }
        // Starts a content query with false; msg is not read.
        if (type == GlobalConfig.EventType.USER_CONTET_CHK_BEGIN) {
            service.queryContent(false);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTENT_LOAD_LOGIN) {
            service.handleUserContent(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTENT_LOAD) {
            service.handleUserContent(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.DB_CHK_LIST) {
            service.handleRecvUnused(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_SYSMSG) {
            service.handleRecvSysMsg(msg);
            return;
        }
        if (type == GlobalConfig.EventType.CONNECTION_LOST) {
            service.onConnectionLost();
            return;
        }
        // CONNECTING goes to the one-argument handleLoginFailed overload, not the two-argument one
        // used for the content checks above.
        if (type == GlobalConfig.EventType.CONNECTING) {
            service.handleLoginFailed(msg);
            return;
        }
        // The flag is true for LOGIN_SERVER_JSON and false for the _SERVICE variant.
        if (type == GlobalConfig.EventType.LOGIN_SERVER_JSON) {
            service.handleLoginServerJson(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_SERVER_JSON_SERVICE) {
            service.handleLoginServerJson(msg, false);
            return;
        }
        // Stops the ringtone through the application's ringPlayer directly rather than through an
        // IMService method.
        if (type == GlobalConfig.EventType.MSG_STOP_RING) {
            service.app.ringPlayer.stopRingtone();
        } else if (type == GlobalConfig.EventType.QUIT) {
            service.handleLogout(msg);
        } else if (type == GlobalConfig.EventType.MSG_QUERY_UINFO) {
            service.handleQueryUinfo(msg);
        }
    }
}
