/*
 * Routes each Message posted to this Handler to one IMService method chosen by its event type.
 * msg.what is read as an ordinal of GlobalConfig.EventType and tested against the known constants
 * one at a time; the first match calls its handler and returns. Most handlers receive the Message
 * itself, while a few take no argument or an extra boolean that separates a login-time variant
 * from the later one. Event types with no branch are ignored.
 */
package com.nortenix.nortenix;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class ServiceHandler extends Handler {
    final IMService service;
    /**
     * Uses the no-argument Handler constructor, which binds to the Looper of the creating thread,
     * so it must be built on a thread that has one.
     */
    ServiceHandler(IMService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must lie between 0 and EventType.values().length - 1; any other value throws
        // ArrayIndexOutOfBoundsException before any branch runs.
        GlobalConfig.EventType type = GlobalConfig.EventType.values()[msg.what];
        if (type == GlobalConfig.EventType.TIMER) {
            // Each branch tests a different constant, so their order changes nothing and at most
            // one handler runs per message.
            service._TimerTick(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_TRANS_REPORT) {
            service._RecvK(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_TRANS_FINISHED) {
            service._RecvMsgItem(msg);
            return;
        }
        if (type == GlobalConfig.EventType.USCHG_RECV) {
            service._RecvChat(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV) {
            service._RecvSendMsg(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_SENDED) {
            service._RecvAf(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_USER) {
            service._RecvSyncUser(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_USER_PRE) {
            service._RecvSyncUserPre(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_SESSION) {
            service._HandleNetReply(msg);
            return;
        }
        if (type == GlobalConfig.EventType.SYNC_SESSION_PRE) {
            service._HandleNetMessage(msg);
            return;
        }
        if (type == GlobalConfig.EventType.REQ_REPLY) {
            service._ForwardByHandler(msg);
            return;
        }
        if (type == GlobalConfig.EventType.INFORM_RECV) {
            service._RecvServerCommand(msg);
            return;
        }
        if (type == GlobalConfig.EventType.RECV_SESSION) {
            service._RecvCheck(msg);
            return;
        }
        if (type == GlobalConfig.EventType.OFFLINE_ITEM_RECV) {
            service._RecvOfflineItem(msg);
            return;
        }
        if (type == GlobalConfig.EventType.WEBMSG_RECV) {
            service._RecvQ(msg);
            return;
        }
        if (type == GlobalConfig.EventType.HTTP_DOWNLOAD) {
            service._ForwardTransfer(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_CONTENT_MODIFY) {
            service._RecvIgnored(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_STRUCT_MODIFY) {
            service._RecvStatus(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_UINFO_CHG) {
            service._RecvU(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_SESSION) {
            service._DispatchFailure(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_SESSION_LOAD) {
            service._DispatchRecvMessage(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_SESSION_LOAD_SYNC) {
            service._DispatchSendResult(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_DB_WEBSESSION_LOAD) {
            service._RecvF(msg);
            return;
        }
        if (type == GlobalConfig.EventType.WEBMSG_SENDED) {
            service._RecvD(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_CENTER_ADD) {
            service._RecvTimer(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_UPLOAD_BOOKMARK) {
            service._FlushPending(msg);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_QUERY_MOOD) {
            service._OnCheckUser(msg);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_RET) {
            service._RecvLoginReply(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_INIT) {
            service._OnLoginOk(msg);
            return;
        }
        if (type == GlobalConfig.EventType.DB_SYNC_LOAD) {
            service._RecvSyncTime(msg);
            return;
        }
        if (type == GlobalConfig.EventType.ACTIVITY_MAIN_CREATED) {
            // ACTIVITY_MAIN_CREATED carries no data for the service: _QueryOnline is called
            // without the message.
            service._QueryOnline();
            return;
        }
        if (type == GlobalConfig.EventType.RECV_USERONLINE) {
            service._RecvCommonList(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_USER) {
            service._RecvLoginUser(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_DETAIL) {
            service._RecvLoginCommand(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_DEPT) {
            service._RecvLoginLoad(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_STAFF) {
            service._RecvLoginStaff(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_COMURL) {
            service._RecvComUrl(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_ACCOUNT_CFG) {
            service._RecvAccountConfig(msg);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_GROUP_ADMIN) {
            // The paired GROUP_ADMIN, BOOKMARK, USER_CONTET_CHK and USER_CONTENT_LOAD events each
            // share one handler; true is passed for the _LOGIN variant and false for the other.
            service._RecvGroupAdminResult(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_GROUP_ADMIN_LOGIN) {
            service._RecvGroupAdminResult(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_BOOKMARK) {
            service._RecvBookmarkResult(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.MSG_RECV_BOOKMARK_LOGIN) {
            service._RecvBookmarkResult(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTET_CHK_LOGIN) {
            service.handleContentLogin(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTET_CHK) {
            service.handleContentLogin(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTET_CHK_BEGIN) {
            // USER_CONTET_CHK_BEGIN ignores the message and starts a content query with false.
            service.queryContent(false);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTENT_LOAD_LOGIN) {
            service._RecvUserContent(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.USER_CONTENT_LOAD) {
            service._RecvUserContent(msg, false);
            return;
        }
        if (type == GlobalConfig.EventType.DB_CHK_LIST) {
            service._RecvSyncData(msg);
            return;
        }
        if (type == GlobalConfig.EventType.PUSH_SYSMSG) {
            service._RecvNotice(msg);
            return;
        }
        if (type == GlobalConfig.EventType.CONNECTION_LOST) {
            // CONNECTION_LOST reaches _OnConnectionLost without the message, while CONNECTING is
            // handed to _RecvLoginError with it.
            service._OnConnectionLost();
            return;
        }
        if (type == GlobalConfig.EventType.CONNECTING) {
            service._RecvLoginError(msg);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_SERVER_JSON) {
            // LOGIN_SERVER_JSON passes true and LOGIN_SERVER_JSON_SERVICE passes false to the same
            // method.
            service._RecvSetLoginInfo(msg, true);
            return;
        }
        if (type == GlobalConfig.EventType.LOGIN_SERVER_JSON_SERVICE) {
            service._RecvSetLoginInfo(msg, false);
            return;
        }
        // The last three cases form an else-if chain instead of early returns; the effect is the
        // same, and a type that matches nothing falls out without action.
        if (type == GlobalConfig.EventType.MSG_STOP_RING) {
            // The ringtone is stopped directly through service.app's ringPlayer rather than
            // through an IMService method.
            service.app.ringPlayer.stopRingtone();
        } else if (type == GlobalConfig.EventType.QUIT) {
            service._RecvLogout(msg);
        } else if (type == GlobalConfig.EventType.MSG_QUERY_UINFO) {
            service._RecvO(msg);
        }
    }
}
