/*
 * Maps msg.what, read as an EventType ordinal, to MsgSignDetailActivity's handlers for downloads,
 * loads, progress, attachment downloads and unread results. Unlisted events are ignored.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class MsgSignDetailHandler extends Handler {
    final MsgSignDetailActivity activity;

    MsgSignDetailHandler(MsgSignDetailActivity a) {
        activity = a;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be a valid EventType ordinal, or indexing values() throws.
        EventType et = EventType.values()[msg.what];
        if (et == EventType.UCJ_DOWNLOADED) {
            activity.handleDownloadResult(msg);
        } else if (et == EventType.DB_CHK_LOAD) {
            activity.handleLoadResult(msg);
        } else if (et == EventType.MSG_TRANS_REPORT) {
            activity.handleProgress(msg);
        } else if (et == EventType.ATTACH_DOWNLOAED) {
            activity.handleAttachDownloaded(msg);
        } else if (et == EventType.UCC_UNREAD) {
            activity.handleUnreadResult(msg);
        }
    }
}
