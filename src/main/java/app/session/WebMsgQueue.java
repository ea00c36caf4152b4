/*
 * Sends outgoing web messages one at a time in arrival order. enqueue appends a message and sends
 * straight away only when the list was empty. sendNext builds the head's message and sends it
 * while leaving the head in the list. dispatch removes the head and posts it to the DB component
 * as WEBMSG_RECV. The FileInfo constructor instead maps a stored record onto the SessionInfo
 * display fields.
 */
package app.session;

import android.os.Handler;
import android.os.Message;

import app.protocol.MessageProtocol;
import app.protocol.SessionInfo;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;
import java.util.Iterator;

// 技术方案
// 队列没有消息则直接发送，有消息则加入队列

public class WebMsgQueue extends SessionInfo {

    private ArrayList<FileInfo> pendingMessages = new ArrayList<>();

    public WebMsgQueue() {
    }

    public void enqueue(IMApplication app, FileInfo file) {
        file.enabled = true;
        pendingMessages.add(file);
        // A size above 1 means an earlier message is still at the head waiting for dispatch, so
        // the new one stays queued.
        if (pendingMessages.size() > 1) return;
        sendNext(app);
    }

    // 取出队首消息并交给数据库处理
    public void dispatch(IMApplication app) {
        Iterator<FileInfo> iter = pendingMessages.iterator();
        if (!iter.hasNext()) return;
        FileInfo file = iter.next();
        // The head is removed before the handler is checked, so with no DB handler it is dropped.
        iter.remove();
        Handler handler = app.getHandler(GlobalConfig.ComponentType.DB);
        if (handler != null) {
            Message message = handler.obtainMessage(GlobalConfig.EventType.WEBMSG_RECV.ordinal(), file);
            handler.sendMessage(message);
        }
    }

    public  WebMsgQueue(FileInfo file) {
        sessionId = file.localName;
        // Example: sessionId "4294967297" is 2^32 + 1, so the shift gives id 1 and name becomes
        // "<mimeType> - 1".
        long id = Long.valueOf(sessionId) >> 32; // 只显示高32位
        name = file.mimeType + " - " + id;
        lastMessage = file.remoteName;
        lastPreview = file.extra;
        unread = file.modifyTime;
        startTime = 0;
        endTime = 1;
    }

    protected void sendNext(IMApplication app) {
        Iterator<FileInfo> iter = pendingMessages.iterator();
        if (!iter.hasNext()) return;
        FileInfo file = iter.next();

        MessageProtocol protocol = new MessageProtocol();
        String message = protocol.buildWebMessage(file);
        SendMessageTask task = new SendMessageTask(true, "WebMsg", message,
                GlobalConfig.EventType.WEBMSG_SENDED, GlobalConfig.ComponentType.SERVICE);
        // The task carries the head's localName as payload, while the head itself stays queued
        // until dispatch.
        task.payload = new String(file.localName);
        app.serviceBinder.sendRequest(true, task);
    }

}
