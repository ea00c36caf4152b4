/*
 * Keeps the per-conversation state for one chat (read positions, highest server time and sequence,
 * a derived key, a sync state and a queue of outgoing messages) on top of the fields inherited
 * from GroupEntry. A guid for which isEmptyPair is true is handled as a group; any other guid is a
 * one-to-one pair. Incoming messages go through onMessage, which calls prepareMessage and then
 * hands them to the chat panel, the timer manager and the DB handler. Outgoing messages are built
 * by newMessage, queued by enqueue, sent one at a time by sendPending and matched to their acks in
 * onAck. All persistence is posted as messages to the DB component's Handler, and nothing is
 * written when that handler is null.
 */
package app.session;

import android.os.Bundle;
import android.os.Handler;

import app.protocol.GroupEntry;
import app.protocol.Message2;
import app.protocol.MessageProtocol;
import app.protocol.TransferMessage;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;

public class Session extends GroupEntry {

    public int lastSeq = 0;
    /**
     * Set from each incoming message's receiverId, which is epoch seconds when prepareMessage had
     * to fill it in.
     */
    public long lastTime = 0;
    /**
     * Read positions are compared with a message's duration and only ever move forward.
     */
    public long myReadPos = 0;
    public long peerReadPos = 0;
    /**
     * Highest duration seen so far, with maxSeq holding the fileSize of that same message.
     */
    public long maxTime = 0;
    public long maxSeq = 0;
    /**
     * Derived in initSession or refreshKey, copied into receiverName of every new message, and
     * null for a group that fails its membership check.
     */
    public String key = null;
    /**
     * -1 means unusable and 1 means initialised; checkSendable answers 0 for groups until this
     * reaches 3.
     */
    public int syncState = 0;
    /**
     * FIFO of outgoing messages; only its head is ever handed to the service.
     */
    private ArrayList<Message2> pending = new ArrayList<>();
    /**
     * Cached label-prefix result: 0 not checked yet, 1 allowed, -1 denied.
     */
    private int sendCheck = 0;
    public boolean active = true;
    /**
     * At most one of these four flags is set, and initSession sets it only once.
     */
    public boolean handled = false;
    public boolean read = false;
    public boolean self = false;
    public boolean other = false;

    public Session() {
    }

    public Session(GroupEntry e) {
        this.merge(e, false);
    }

    public Session(String c) {
        guid = c;
    }

    /**
     * Used by saveSession to post a snapshot; the pending queue is not copied, so the copy starts
     * with an empty queue.
     */
    public Session(Session s) {
        this.merge(s, false);
        lastSeq = s.lastSeq;
        lastTime = s.lastTime;
        myReadPos = s.myReadPos;
        peerReadPos = s.peerReadPos;
        maxTime = s.maxTime;
        maxSeq = s.maxSeq;
        key = Fun.copyString(s.key);
        syncState = s.syncState;
        sendCheck = s.sendCheck;
        active = s.active;
        handled = s.handled;
        read = s.read;
        self = s.self;
        other = s.other;
    }

    public boolean isGroup() {
        return Fun.PairUtil.isEmptyPair(guid);
    }

    public void refreshKey(IMApplication app) {
        key = app.fileTransfer.buildIdsExcluding(department, staff, app.userSettings.startTime);
        saveSession(app);
    }

    /**
     * Runs once: any syncState of 1 or more returns at once, so later calls do not recompute the
     * title or key.
     */
    public void initSession(IMApplication app) {
        if (syncState >= 1) {
            return;
        }
        boolean iG = Fun.PairUtil.isEmptyPair(guid);
        // && binds tighter than ||, so this fails for an empty guid, or for a group whose
        // department and staff are both empty.
        if (guid.length() <= 0 || iG && department.length() <= 0 && staff.length() <= 0) {
            syncState = -1;
            return;
        }
        syncState = 1;
        // For a pair, staff is derived from the guid and the key is the other party's value parsed
        // from the guid against loginStamp.
        if (!iG) {
            staff = Fun.PairUtil.appendSeparator(guid);
            if (title.length() <= 0) {
                title = app.fileTransfer.buildNames(department, staff);
            }
            key = String.valueOf(Fun.PairUtil.parseOtherValue(guid, app.loginStamp));
            saveSession(app);
            return;
        }
        // Classify the group session once
        if (!handled && !read && !self && !other) {
            // Checks run in order: guid equal to the xid of department and staff gives handled;
            // limit in [0, requestTimeoutMs) gives read; limit equal to loginStamp gives self;
            // anything else gives other.
            if (Fun.PairUtil.makeXid(department, staff).equals(guid)) {
                handled = true;
            } else if (limit >= 0 && limit < GlobalConfig.requestTimeoutMs) {
                read = true;
            } else if (limit == app.loginStamp) {
                self = true;
            } else {
                other = true;
            }
        }
        if (self) {
            active = true;
        } else {
            // A non-member session gets status bit 1, which checkSendable turns into a denial.
            active = app.fileTransfer.containsId(app.loginStamp, department, staff);
            if (!active) {
                syncState = -1;
                status |= 1;
            }
        }
        if (title.length() <= 0) {
            title = app.fileTransfer.buildNames(department, staff);
        }
        // A key is built only when the membership check left syncState at 1.
        if (syncState == 1) {
            key = app.fileTransfer.buildIdsExcluding(department, staff, app.userSettings.startTime);
        } else {
            key = null;
        }
        saveSession(app);
    }

    public void saveSession(IMApplication app) {
        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        // The DB component receives a copy, not this live object, which keeps changing on the
        // caller's side.
        Session s = new Session(this);
        h.sendMessage(h.obtainMessage(
                GlobalConfig.EventType.DB_SESSION_SAVE.ordinal(),
                GlobalConfig.ComponentType.NONE.ordinal(),
                GlobalConfig.EventType.UNKNOWN.ordinal(),
                s));
    }

    // Copies only the fields whose bits are set in e.flags
    public void mergeFrom(GroupEntry e) {
        if ((e.flags & 1) != 0) {
            limit = e.limit;
        }
        if ((e.flags & 2) != 0) {
            quota = e.quota;
        }
        if ((e.flags & 4) != 0) {
            maxMembers = e.maxMembers;
        }
        if ((e.flags & 16) != 0) {
            department = Fun.copyString(e.department);
            staff = Fun.copyString(e.staff);
        }
        if ((e.flags & 32) != 0) {
            allowList = Fun.copyString(e.allowList);
            disallowList = Fun.copyString(e.disallowList);
        }
        if ((e.flags & 8) != 0) {
            title = Fun.copyString(e.title);
        }
        if ((e.flags & 64) != 0) {
            status = e.status;
        }
    }

    /**
     * A zero id never matches; otherwise the id must equal limit, quota or maxMembers.
     */
    public boolean isMember(long s) {
        if (s == 0) {
            return false;
        }
        if (limit == s) {
            return true;
        }
        if (quota == s || maxMembers == s) {
            return true;
        }
        return false;
    }

    /**
     * Types 12 and 15 are never prepared, and m.deleted is tested and then set, so each message is
     * prepared at most once.
     */
    public void prepareMessage(IMApplication app, Message2 m) {
        if (m.msgType == 12 || m.msgType == 15) {
            return;
        }
        if (m.deleted) {
            return;
        }
        m.deleted = true;
        m.prepareDisplay(app);
        if (m.receiverId <= 0) {
            m.receiverId = System.currentTimeMillis() / 1000;
        }
        // Own messages are visible up to peerReadPos, others up to myReadPos; with peerReadPos
        // 100, an own message with duration 95 is visible and one with 120 is not.
        m.visible = false;
        if (m.senderId == app.loginStamp) {
            if (m.duration <= peerReadPos) {
                m.visible = true;
            }
        } else if (m.duration <= myReadPos) {
            m.visible = true;
        }
    }

    public void onMessage(IMApplication app, Message2 m) {
        lastTime = m.receiverId;
        if (m.duration > maxTime) {
            maxTime = m.duration;
            maxSeq = m.fileSize;
        }
        // Pair or group is decided from the message's chatId here, not from this session's guid.
        boolean iG = Fun.PairUtil.isEmptyPair(m.chatId);
        prepareMessage(app, m);
        if (app.chatPanel != null) {
            app.chatPanel.addMessage(m);
        }
        // Withdrawals skip the read receipt and the log save; they only notify and post a withdraw
        // to the DB.
        if (m.msgType == 12) {
            app.timerManager.notifyWithdrawn(this, m);
            withdrawMsg(app, m);
            return;
        }
        if (m.msgType == 15) {
            // Receipts move read positions only in pairs; a receipt sent by this user moves
            // myReadPos, anyone else's moves peerReadPos.
            if (!iG) {
                Message2.AudioInfo ai = m.audioInfo;
                updateReadPos(app, m.senderId == app.loginStamp, ai.durationMs);
            }
            if (m.senderId == app.loginStamp) {
                app.timerManager.notifyCenterUpdate(m.chatId);
            }
            return;
        }
        if (app.chatPanel != null && m.senderId != app.loginStamp) {
            // Only runs while a chat panel exists; sendReadReceipt itself ignores groups and
            // positions that do not advance.
            sendReadReceipt(app, m.duration);
        }
        saveMsgLog(app, m);
        if (!iG && !m.visible) {
            app.databaseHelper.setSelected(m.senderId, true);
        }
        app.timerManager.notifyMessage(this, m);
    }

    // Returns 1 if sending is allowed, 0 if not yet known, -1 if denied
    public int checkSendable(IMApplication app, long userId) {
        boolean iG = Fun.PairUtil.isEmptyPair(guid);
        // Pairs are always sendable; the remaining checks apply to groups.
        if (!iG) {
            return 1;
        }
        if ((status & 2) != 0) {
            return -1;
        }
        if ((status & 1) != 0) {
            return -1;
        }
        if (syncState < 3) {
            return 0;
        }
        if ((status & 4) != 0 && !isMember(userId)) {
            return -1;
        }
        if (allowList != null && allowList.length() > 0) {
            // Both lists hold ids wrapped in ';', so ";42;7;" with loginStamp 7 matches ";7;"; a
            // non-empty allowList decides alone, and disallowList is not consulted.
            return allowList.indexOf(";" + String.valueOf(app.loginStamp) + ";") != -1 ? 1 : -1;
        }
        if (disallowList != null && disallowList.length() > 0) {
            return disallowList.indexOf(";" + String.valueOf(app.loginStamp) + ";") == -1 ? 1 : -1;
        }
        if ((app.imUid & 0x100) != 0) {
            return -1;
        }
        if ((app.imUid & 0x200) == 0) {
            return 1;
        }
        // hasLabelPrefix is called at most once per object, and its result is kept in sendCheck.
        if (sendCheck == 0) {
            sendCheck = 1;
            if (!app.fileTransfer.hasLabelPrefix(app.loginStamp, department)) {
                sendCheck = -1;
            }
        }
        if (sendCheck == 1) {
            return 1;
        }
        return -1;
    }

    /**
     * Same field copy as the copy constructor, but into an existing object, leaving its pending
     * queue as it is.
     */
    public void copyFrom(Session s) {
        merge(s, false);
        lastSeq = s.lastSeq;
        lastTime = s.lastTime;
        myReadPos = s.myReadPos;
        peerReadPos = s.peerReadPos;
        maxTime = s.maxTime;
        maxSeq = s.maxSeq;
        key = Fun.copyString(s.key);
        syncState = s.syncState;
        sendCheck = s.sendCheck;
        active = s.active;
        handled = s.handled;
        read = s.read;
        self = s.self;
        other = s.other;
    }

    protected void saveMsgLog(IMApplication app, Message2 m) {
        // Messages with a non-positive duration are never logged.
        if (m.duration <= 0) {
            return;
        }
        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        Message2 mm = m.copy(true, false, true, false);
        // The raw text moves to the logged copy and is cleared on the original, so only the copy
        // sent to the DB keeps it.
        mm.rawText = m.rawText;
        m.rawText = null;
        h.sendMessage(h.obtainMessage(GlobalConfig.EventType.MSGLOG_SAVE.ordinal(), mm));
    }

    public void withdrawMsg(IMApplication app, Message2 m) {
        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        h.sendMessage(h.obtainMessage(GlobalConfig.EventType.MSGLOG_WITHDRAW.ordinal(), m));
    }

    private void saveReaded(IMApplication app) {
        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("xid", new String(guid));
        b.putLong("my", myReadPos);
        b.putLong("obj", peerReadPos);
        h.sendMessage(h.obtainMessage(GlobalConfig.EventType.MSGLOG_READED.ordinal(), b));
    }

    /**
     * A receipt is an ordinary type 15 message carrying the position in audioInfo.durationMs,
     * queued behind any sends still pending; it does not call saveReaded.
     */
    public void sendReadReceipt(IMApplication app, long pos) {
        if (Fun.PairUtil.isEmptyPair(guid)) {
            return;
        }
        if (pos <= myReadPos) {
            return;
        }
        myReadPos = pos;
        Message2 m = newMessage(app, 15);
        m.audioInfo = new Message2.AudioInfo();
        m.audioInfo.durationMs = myReadPos;
        enqueue(app, m);
    }

    /**
     * Persists through saveReaded only when the chosen position really advances.
     */
    public void updateReadPos(IMApplication app, boolean iOwn, long pos) {
        if (iOwn) {
            if (pos > myReadPos) {
                myReadPos = pos;
                saveReaded(app);
            }
        } else {
            if (pos > peerReadPos) {
                peerReadPos = pos;
                saveReaded(app);
            }
        }
    }

    public Message2 newMessage(IMApplication app, int type) {
        Message2 m = new Message2();
        m.msgType = type;
        m.status = 1;
        m.chatId = guid;
        m.senderId = app.loginStamp;
        // The random UUID in senderName is what onAck compares with the ack's transferPath.
        m.receiverName = key;
        m.receiverId = System.currentTimeMillis() / 1000;
        m.senderName = Fun.randomUuid();
        m.displayName = app.fileTransfer.getCurrentTitle();
        m.visible = false;
        m.isSelf = true;
        m.clientTime = m.receiverId;
        return m;
    }

    public boolean hasPending() {
        return pending.size() > 0;
    }

    public void enqueue(IMApplication app, Message2 m) {
        pending.add(m);
        // A non-empty queue means the head is already in flight, so the new message just waits.
        if (pending.size() > 1) {
            return;
        }
        sendPending(app);
    }

    // Sends only the head of the queue; the rest follows after its ack
    public void sendPending(IMApplication app) {
        for (Message2 m : pending) {
            m.senderId = app.loginStamp;
            String json = MessageProtocol.buildMessageJson(m);
            SendMessageTask t = new SendMessageTask(true, "Msg", json,
                    GlobalConfig.EventType.MSG_SENDED, GlobalConfig.ComponentType.SERVICE);
            app.serviceBinder.sendRequest(true, t);
            return;
        }
    }

    public void onAck(IMApplication app, TransferMessage t) {
        for (Message2 m : pending) {
            // An ack of another message (a resend of one already acknowledged) leaves the head waiting.
            if (!t.transferPath.equals(m.senderName)) {
                return;
            }
            // Every branch returns right after this removal, so the loop never continues over the
            // changed list.
            pending.remove(m);
            // Server-assigned values replace the local ones: transferredSize becomes fileSize and
            // totalSize becomes duration, and maxTime follows as in onMessage.
            m.fileSize = t.transferredSize;
            m.duration = t.totalSize;
            if (m.duration > maxTime) {
                maxTime = m.duration;
                maxSeq = m.fileSize;
            }
            if (m.msgType == 15) {
                return;
            }
            if (m.msgType == 12) {
                app.timerManager.notifyWithdrawn(this, m);
                if (app.chatPanel != null) {
                    app.chatPanel.applyRecall(m.chatId, m.recallInfo);
                }
                withdrawMsg(app, m);
                return;
            }
            Fun.PairUtil.isEmptyPair(m.chatId);
            m.prepareDisplay(app);
            app.timerManager.notifyMessage(this, m);
            if (app.chatPanel != null) {
                app.chatPanel.updateSendTime(m.chatId, m.senderName, m.duration);
            }
            // Text is cleared before the log save, so saveMsgLog moves a null rawText into the
            // logged copy.
            m.rawText = null;
            MessageProtocol.buildMessageJson(m);
            saveMsgLog(app, m);
            return;
        }
    }

    /**
     * Unlike saveSession, the live message is posted to the DB, not a copy.
     */
    public void deleteMsg(IMApplication app, Message2 m) {
        Handler h = app.getHandler(GlobalConfig.ComponentType.DB);
        if (h == null) {
            return;
        }
        h.sendMessage(h.obtainMessage(GlobalConfig.EventType.MSGLOG_DELETE.ordinal(), m));
    }
}
