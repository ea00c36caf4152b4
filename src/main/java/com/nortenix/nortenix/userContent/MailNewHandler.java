/*
 * Turns msg.what into an EventType by ordinal and passes the Message to the matching
 * MailNewActivity callback for progress, add reply, upload and attachment upload. Other events are
 * ignored. msg.what must be a valid ordinal, or the values() lookup throws.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class MailNewHandler extends Handler {
    final MailNewActivity activity;

    MailNewHandler(MailNewActivity ma) {
        activity = ma;
    }

    @Override
    public void handleMessage(Message msg) {
        EventType et = EventType.values()[msg.what];
        if (et == EventType.MSG_TRANS_REPORT) {
            activity.onUploadProgress(msg);
        } else if (et == EventType.UCC_ADD) {
            activity.onContentModified(msg);
        } else if (et == EventType.UPLOAD) {
            activity.onUploadDone(msg);
        } else if (et == EventType.UPLOAD_ATTACH) {
            activity.onAttachUploaded(msg);
        }
    }
}
