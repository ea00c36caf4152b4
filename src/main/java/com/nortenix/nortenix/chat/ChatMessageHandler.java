/*
 * Sends each message posted to the chat screen's handler to one ChatActivity method, chosen from
 * the event type encoded in msg.what. It runs on the thread whose Looper the Handler was built on.
 * Events outside the listed types are dropped without any effect.
 */
package com.nortenix.nortenix.chat;

import android.os.Handler;
import android.os.Message;

import com.nortenix.globalData.GlobalConfig.EventType;

class ChatMessageHandler extends Handler
{
    final ChatActivity activity;
    
    ChatMessageHandler(ChatActivity act) {
        activity = act;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an EventType ordinal; a value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException before any branch runs.
        EventType event = EventType.values()[msg.what];
        // The branches exclude each other, so one message triggers at most one activity call.
        if(event == EventType.MSG_SENDED)
            activity.onMsgUpdated(msg);
        else if(event == EventType.DOWNLOAD)
            activity.onUploadDone(msg);
        else if(event == EventType.UPLOAD)
            activity.onIgnored(msg);
        else if(event == EventType.USCHG_RECV)
            activity.onUserInfoUpdated(msg);
        else if(event == EventType.MSGLOG_LOAD)
            activity.onLoadLogs(msg);
        else if(event == EventType.TIMER)
            activity.onRecordTimer(msg);
        else if(event == EventType.PUSH_SESSION) {
            activity.onSessionUpdated(msg);
        }
        else if(event == EventType.MSG_SEND_MSG)
            activity.sendTextFromMessage(msg);
        else if(event == EventType.RELOAD)
            activity.loadSession(false);
        else if(event == EventType.SYNC_SESSION)
            activity.syncOrShowSession();
        else if(event == EventType.FINISH)
            activity.finishActivity();
    }

}
