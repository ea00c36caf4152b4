/*
 * Routes each message to a share activity method by event type, covering transfer reports,
 * downloads, reloads and uploads; any other type is ignored.
 */
package com.nortenix.nortenix.chat;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class ShareHandler extends Handler {
    final SessionShareActivity activity;

    ShareHandler(SessionShareActivity fileManagerActivity) {
        activity = fileManagerActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an ordinal of GlobalConfig.EventType; a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        GlobalConfig.EventType eventType = GlobalConfig.EventType.values()[msg.what];
        if (eventType == GlobalConfig.EventType.MSG_TRANS_REPORT) {
            activity.handleProgressMessage(msg);
        } else if (eventType == GlobalConfig.EventType.DOWNLOAD) {
            activity.handleDownloadMessage(msg);
        } else if (eventType == GlobalConfig.EventType.RELOAD) {
            activity.handleFileListMessage(msg);
        } else if (eventType == GlobalConfig.EventType.UPLOAD) {
            activity.handleUploadMessage(msg);
        }
    }
}
