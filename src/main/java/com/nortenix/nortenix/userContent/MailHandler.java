/*
 * Routes MailActivity messages on the Looper thread it was created on: list loads go to
 * onMailListLoaded, UPDATE events go to onRefresh, and any other EventType is ignored.
 */
package com.nortenix.nortenix.userContent;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class MailHandler extends Handler
{

    final MailActivity activity;

    MailHandler(MailActivity mailactivity)
    {
        super();
        activity = mailactivity;
    }

    public void handleMessage(Message message)
    {
        // what must be a valid EventType ordinal, or indexing values() throws.
        GlobalConfig.EventType eventtype = GlobalConfig.EventType.values()[message.what];
        if (eventtype == GlobalConfig.EventType.DB_CHK_LIST)
        {
            activity.onMailListLoaded(message);
        } else
        {
            if (eventtype == GlobalConfig.EventType.UPDATE)
            {
                activity.onRefresh(message);
                return;
            }
        }
    }
}
