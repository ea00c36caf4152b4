/*
 * Turns each message into a call on the main activity, choosing the method by the EventType whose
 * ordinal is in msg.what. Both open-session events lead to openChatFromMessage; OPEN,
 * NOTIFY_UPDATE and MSG_ACTIVITYMAIN_UPDATE_TITLE call methods that take no message, and every
 * other listed event passes the message on. An event type not listed here is dropped without
 * effect.
 */
package com.nortenix.nortenix.mainView;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

/* package */ class MainMessageHandler extends Handler {

    final MainActivity activity;

    MainMessageHandler(MainActivity activity){
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // handleMessage runs on that thread; building it on a thread without a Looper throws.
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg){
        // msg.what has to be an EventType ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException here.
        EventType evt = EventType.values()[msg.what];
        if (evt == EventType.NOTIFY_MSG_RECVED) {
            activity.onIncomingMessage(msg);
        } else if (evt == EventType.MSG_OPEN_SESSION_XID) {
            activity.openChatFromMessage(msg);
        } else if (evt == EventType.MSG_OPEN_SESSION_MEMBER) {
            activity.openChatFromMessage(msg);
        } else if (evt == EventType.MSG_OPEN_COMPANEL) {
            activity.openPanel(msg);
        } else if (evt == EventType.MSG_OPEN_ACTIVITY) {
            activity.openUri(msg);
        } else if (evt == EventType.MSG_OPEN_UCC) {
            activity.openUserContent(msg);
        } else if (evt == EventType.MSG_OPEN_WEBCHAT) {
            activity.openWebChat(msg);
        } else if (evt == EventType.MSG_OPEN_SYSMSG) {
            activity.openSysMsgFromMessage(msg);
        } else if (evt == EventType.OPEN) {
            activity.handleLaunchIntent();
        } else if (evt == EventType.NOTIFY_SYSMSG_RECVED) {
            activity.onMsgRefresh(msg);
        } else if (evt == EventType.NOTIFY_WEBMSG_RECVED) {
            activity.onNewMsgBadge(msg);
        } else if (evt == EventType.NOTIFY_UCC_RECVED) {
            activity.onExtendCountChanged(msg);
        } else if (evt == EventType.NOTIFY_UPDATE) {
            activity.showMessageList();
        } else if (evt == EventType.CENTER_UNREAD_NOTIFY) {
            activity.refreshCenterBadge(msg);
        } else if (evt == EventType.MSG_RECV_COMURL) {
            activity.onExtendRefresh(msg);
        } else if (evt == EventType.DB_CENTER_LIST) {
            activity.dispatchCenterMessage(msg);
        } else if (evt == EventType.LOGIN_RET) {
            activity.onStatusChanged(msg);
        } else if (evt == EventType.DOWNLOAD) {
            activity.onTaskResult(msg);
        } else if (evt == EventType.CONNECTION_LOST) {
            activity.onProfileChanged(msg);
        } else if (evt == EventType.MSG_ACTIVITYMAIN_UPDATE_TITLE) {
            activity.refreshProfile();
        } else if (evt == EventType.LOGIN_FINISHED) {
            activity.onIgnored(msg);
        } else if (evt == EventType.QUIT) {
            activity.onLoginStateChanged(msg);
        } else if (evt == EventType.RESTART) {
            activity.onForcedRelogin(msg);
        }
    }
}
