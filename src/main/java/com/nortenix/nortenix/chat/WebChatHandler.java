/*
 * Routes messages to the web chat activity. msg.what is used as an index into
 * GlobalConfig.EventType values: RELOAD refreshes the header, MSG_DB_WEBMSG_LOAD delivers history,
 * WEBMSG_RECV appends one message and WEBMSG_RECV_ARRAY appends several. Senders must set what to
 * a valid ordinal or the array lookup throws; other types are ignored.
 */
package com.nortenix.nortenix.chat;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig;

class WebChatHandler extends Handler {

    final ActivityWebChat activity;
    WebChatHandler(ActivityWebChat activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        GlobalConfig.EventType which = GlobalConfig.EventType.values()[msg.what];
        if(which == GlobalConfig.EventType.RELOAD) {
            activity.refreshHeader(false);
        }

        else if(which == GlobalConfig.EventType.MSG_DB_WEBMSG_LOAD) {
            activity.handleHistory(msg);
        }

        else if(which == GlobalConfig.EventType.WEBMSG_RECV) {
            activity.appendMessage(msg);
        }

        else if(which == GlobalConfig.EventType.WEBMSG_RECV_ARRAY) {
            activity.appendMessages(msg);
        }
    }
}
