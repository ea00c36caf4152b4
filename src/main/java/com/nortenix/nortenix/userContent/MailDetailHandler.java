/*
 * Passes messages for MailDetailActivity, delivered on the Looper thread current when the handler
 * was built, to one callback per recognised EventType. The callbacks cover attachment ready, mail
 * loaded, download progress, attachment result and unread list. Unrecognised types are ignored.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class MailDetailHandler extends Handler
{

    final MailDetailActivity activity;

    MailDetailHandler(MailDetailActivity maildetailactivity)
    {
        super();
        activity = maildetailactivity;
    }

    public void handleMessage(Message message)
    {
        // message.what is read as an EventType ordinal, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        GlobalConfig.EventType eventtype = GlobalConfig.EventType.values()[message.what];
        if(eventtype == GlobalConfig.EventType.UCJ_DOWNLOADED)
        {
            activity.onAttachmentReady(message);
            return;
        }
        if(eventtype == GlobalConfig.EventType.DB_CHK_LOAD)
        {
            activity.onMailLoaded(message);
            return;
        }
        if(eventtype == GlobalConfig.EventType.MSG_TRANS_REPORT)
        {
            activity.onDownloadProgress(message);
            return;
        }
        if(eventtype == GlobalConfig.EventType.ATTACH_DOWNLOAED)
        {
            activity.onAttachmentResult(message);
            return;
        }
        if(eventtype == GlobalConfig.EventType.UCC_UNREAD)
            activity.onUnreadLoaded(message);
    }
}
