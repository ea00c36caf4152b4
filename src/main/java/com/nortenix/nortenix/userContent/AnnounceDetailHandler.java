/*
 * Receives messages for AnnounceDetailActivity on the Looper thread that was current when the
 * handler was built. It turns message.what into an EventType and hands each of five recognised
 * types to one activity callback: download done, detail load, transfer progress, attachment result
 * or unread list. Any other type is ignored.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class AnnounceDetailHandler extends Handler
{

    final AnnounceDetailActivity activity;

    AnnounceDetailHandler(AnnounceDetailActivity announcedetailactivity)
    {
        // The no-argument Handler constructor binds to the current thread's Looper, so the handler
        // must be created on a thread that has one.
        super();
        activity = announcedetailactivity;
    }

    public void handleMessage(Message message)
    {
        // message.what is used as an EventType ordinal; a value outside values() throws
        // ArrayIndexOutOfBoundsException.
        GlobalConfig.EventType eventtype = GlobalConfig.EventType.values()[message.what];
        if (eventtype == GlobalConfig.EventType.UCJ_DOWNLOADED)
        {
            activity.handleDownloadDone(message);
        } else
        {
            if (eventtype == GlobalConfig.EventType.DB_CHK_LOAD)
            {
                activity.processMailDetail(message);
                return;
            }
            if (eventtype == GlobalConfig.EventType.MSG_TRANS_REPORT)
            {
                activity.handleDownloadProgress(message);
                return;
            }
            if (eventtype == GlobalConfig.EventType.ATTACH_DOWNLOAED)
            {
                activity.handleAttachDownloaded(message);
                return;
            }
            if (eventtype == GlobalConfig.EventType.UCC_UNREAD)
            {
                activity.handleUnreadLoaded(message);
                return;
            }
        }
    }
}
