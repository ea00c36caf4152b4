/*
 * Keeps the in-memory sessions (keyed by guid), the web message queues and the bookmark lists, and
 * routes chat and web messages into them. A lookup that misses posts a load request to the DB
 * handler or the server and returns null. Messages arriving meanwhile are parked in tempMessages
 * or tempWebMessages and drained later by flushPendingMessages or addWebSession. A session's
 * syncState moves to 2 when syncSession sends a weekly sync-file request and to 3 once markReady
 * runs; until then routeMessage buffers its messages. Bookmark lists are replaced by
 * updateFromServer and written and pushed by uploadBookmarks.
 */
package app.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.protocol.BookmarkCodec;
import app.protocol.GroupEntry;
import app.protocol.GroupProtocol;
import app.protocol.Message2;
import app.protocol.MessageProtocol;
import app.protocol.SessionProtocol;
import app.protocol.SyncProtocol;
import app.protocol.TransferMessage;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.FileTransferTask;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.Pair;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.globalData.SyncList;
import com.nortenix.nortenix.IMApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SessionManager
{

    private IMApplication app = null;
    /**
     * Sessions keyed by guid. Entries are added by updateSessions, updateFromServer,
     * upsertSession, onSyncEvent and restoreSession, and dropped only by reset.
     */
    private TreeMap<String, Session> sessions;
    /**
     * Web message queues keyed by WebMsgQueue.sessionId; filled by addWebSession.
     */
    public TreeMap<String, WebMsgQueue> webSessions;
    /**
     * Messages whose session is not in memory or has syncState below 3; flushPendingMessages
     * drains them by chatId.
     */
    private ArrayList<Message2> tempMessages;
    /**
     * Web messages that arrived before their queue existed; addWebSession drains them by
     * localName.
     */
    private ArrayList<FileInfo> tempWebMessages;
    /**
     * Pairs of guid and name; markReady adds active "other" sessions here, and syncSession and
     * updateSessionUnread remove entries, all without uploading.
     */
    private ArrayList<Pair> groupBookmarks;
    private ArrayList<Pair> bookmarks;
    /**
     * Bookmarked guids, newest first; with clear set, uploadBookmarks rebuilds the file's items
     * from this order.
     */
    private ArrayList<String> bookmarkKeys;
    /**
     * Guid and title pairs of active sessions, rebuilt by each updateSessions call.
     */
    private ArrayList<Pair> sessionList;
    /**
     * Largest message duration seen so far; routeMessage rings only for messages newer than this.
     */
    public long latestTime;

    public Session getSession(String sid)
    {
        return sessions.get(sid);
    }

    public ArrayList<Pair> getBookmarks()
    {
        return bookmarks;
    }

    public ArrayList<Pair> getGroupBookmarks()
    {
        return groupBookmarks;
    }

    public ArrayList<String> getBookmarkKeys()
    {
        return bookmarkKeys;
    }

    public ArrayList<Pair> getSessionList()
    {
        return sessionList;
    }

    /**
     * Walks every session: a guid for which isEmptyPair is false only flushes pending sends; an
     * unread, non-self session is requested from the server when syncState is 0 or it has pending
     * items; read or self sessions go to syncSession, which skips any already at syncState 2 or
     * above.
     */
    public void refreshSessions()
    {
        for (Map.Entry<String, Session> entry : sessions.entrySet())
        {
            Session session = entry.getValue();
            if (!Fun.PairUtil.isEmptyPair(session.guid))
            {
                session.sendPending(app);
                continue;
            }
            if (!session.read && !session.self)
            {
                if (session.syncState == 0 || session.hasPending())
                {
                    requestSession(session.guid);
                    continue;
                }
            } else
            {
                syncSession(session);
            }
        }

    }

    /**
     * content is a file path. Before parsing, every read session is reset to syncState 0 with
     * status bit 1 set, so a later syncSession call starts it again. A missing file or parse
     * failure leaves sessionList empty.
     */
    public void updateSessions(String content)
    {
        sessionList.clear();
        for (Map.Entry<String, Session> entry : sessions.entrySet())
        {
            Session session = entry.getValue();
            if (session.read)
            {
                session.syncState = 0;
                session.status |= 1;
            }
        }

        String plain = Fun.readFileByPath(content);
        if (plain == null) return;
        ArrayList<Session> entries = GroupProtocol.parseGroups(plain);
        if (entries == null) return;

        for (Session entry : entries)
        {
            Session session = sessions.get(entry.guid);
            if (session != null)
            {
                // flags forced to maxInt so mergeFrom takes every part of the parsed entry.
                entry.flags = GlobalConfig.maxInt;
                session.mergeFrom((GroupEntry) entry);
                session.read = true;
                session.initSession(app);
                if (session.active) sessionList.add(new Pair(session.guid, session.title));
                continue;
            }
            // Parsed sessions not yet known and inactive are dropped; active ones are stored,
            // listed, and a DB load of their stored state is posted.
            entry.read = true;
            entry.initSession(app);
            if (!entry.active) continue;
            loadSession(entry.guid);
            sessions.put(entry.guid, entry);
            sessionList.add(new Pair(entry.guid, entry.title));
        }
    }

    /**
     * Sends a level-3 session request, and only when isEmptyPair(xid) returns true; the reply is
     * routed back as RECV_SESSION to the service.
     */
    public void requestSession(String xid)
    {
        if (!Fun.PairUtil.isEmptyPair(xid)) return;
        GroupEntry entry = new GroupEntry();
        entry.level = 3;
        entry.guid = xid;
        String plain = SessionProtocol.buildSessionJson(entry);
        if (plain != null)
        {
            SendMessageTask task = new SendMessageTask(false, "Session", plain, EventType.RECV_SESSION, ComponentType.SERVICE);
            app.serviceBinder.sendRequest(false, task);
        }
    }

    /**
     * content is a file path. The three bookmark lists are emptied and self sessions get status
     * bit 1 before parsing, so a missing or unparsable file leaves all lists empty.
     */
    public void updateFromServer(String content)
    {
        bookmarkKeys.clear();
        bookmarks.clear();
        groupBookmarks.clear();

        for (Map.Entry<String, Session> entry : sessions.entrySet())
        {
            Session session = entry.getValue();
            if (session.self) session.status |= 1;
        }

        String plain = Fun.readFileByPath(content);
        if (plain == null) return;

        SyncList list = BookmarkCodec.parseBookmarks(plain);
        if (list == null) return;
        // The fields now refer to the parsed lists, not to the ones cleared above.
        bookmarks = list.added;
        groupBookmarks = list.removed;
        for (GroupEntry bookmark : list.items)
        {
            // Each bookmarked entry is merged in full and its limit set to app.loginStamp.
            bookmark.flags = GlobalConfig.maxInt;
            bookmark.limit = app.loginStamp;
            bookmarkKeys.add(bookmark.guid);
            Session session = sessions.get(bookmark.guid);
            if (session != null)
            {
                session.mergeFrom(bookmark);
                session.self = true;
                // A session already past syncState 0 only refreshes its key and is saved; one
                // still at 0 is initialised instead.
                if (session.syncState >= 1)
                {
                    session.refreshKey(app);
                    session.saveSession(app);
                } else
                {
                    session.initSession(app);
                }
                continue;
            }
            session = new Session(bookmark);
            session.mergeFrom(bookmark);
            session.self = true;
            session.initSession(app);
            loadSession(session.guid);
            sessions.put(session.guid, session);
        }

    }

    /**
     * Reads the current bookmark file (an empty or missing file starts a fresh SyncList), sets
     * added and removed from the bookmarks and groupBookmarks fields, saves it, and queues a push
     * of the file with c and e as the completion target. Returns false when the file cannot be
     * parsed or saved.
     */
    public boolean uploadBookmarks(boolean clear, ComponentType c, EventType e)
    {
        SyncList bookmarkList;
        String path = app.getFilePath(16);
        String content = Fun.readFileByPath(path);
        if (content == null || content.length() <= 0)
        {
            bookmarkList = new SyncList();
        }
        else
        {
            bookmarkList = BookmarkCodec.parseBookmarks(content);
            if (bookmarkList == null)
                return false;
        }

        // With clear, items are rebuilt from bookmarkKeys in order, skipping keys whose session is
        // not loaded; otherwise the items read from the file stay. Example: keys [a, b, c] with
        // only a and c loaded give items [a, c].
        if (clear)
        {
            ArrayList<GroupEntry> bookmarks = new ArrayList();
            for (int i = 0; i < bookmarkKeys.size(); i++)
            {
                Session session = getSession(bookmarkKeys.get(i));
                if (session == null) continue;
                bookmarks.add(session);
            }
            bookmarkList.items = bookmarks;
        }
        // This and the next line use the fields; the local list above only lives inside the if
        // block.
        bookmarkList.added = bookmarks;
        bookmarkList.removed = groupBookmarks;
        String plain = BookmarkCodec.buildJson(bookmarkList);
        if (!Fun.saveFile(path, plain)) return false;
        DownloadTask task = app.pushManager.addMessage(25, "26B878E5A2B9F561386ED4A27767448D", "26B878E5A2B9F561386ED4A27767448D", path, c, e, false, false);
        app.serviceBinder.sendRequest(false, task);
        return true;
    }

    // MSG_UPLOAD_BOOKMARK: the bookmark file is already written and uploaded by uploadBookmarks,
    // so nothing is left to hand on here.
    public void flushAll()
    {
    }

    public void init()
    {
        InformSender.sendRegistration(app);
    }

    /**
     * Does nothing for a key already present; otherwise the key goes to the front, and with send
     * set the file is rewritten with items rebuilt from the keys.
     */
    public void addBookmarkKey(String xid, boolean send)
    {
        for (int i = 0; i < bookmarkKeys.size(); i++)
        {
            if (xid.equals(bookmarkKeys.get(i))) return;
        }
        bookmarkKeys.add(0, xid);
        if (send) uploadBookmarks(true, ComponentType.SERVICE, EventType.MSG_UPLOAD_BOOKMARK);
    }

    /**
     * Removes the first matching key only; an unknown key changes nothing and uploads nothing.
     */
    public void removeBookmarkKey(String xid, boolean send)
    {
        for (int i = 0; i < bookmarkKeys.size(); i++)
        {
            if (!xid.equals(bookmarkKeys.get(i))) continue;
            bookmarkKeys.remove(i);
            if (send) uploadBookmarks(true, ComponentType.SERVICE, EventType.MSG_UPLOAD_BOOKMARK);
            return;
        }
    }

    /**
     * With add, a known xid only has its name replaced and nothing is uploaded; a new one is put
     * at the front. Without add, the first match is removed. Uploads keep the file's items (clear
     * is false).
     */
    public void updateBookmark(String xid, String name, boolean add, boolean send)
    {
        if (add)
        {
            for (int i = 0; i < bookmarks.size(); i++)
            {
                if (xid.equals(bookmarks.get(i).first))
                {
                    bookmarks.get(i).second = name;
                    return;
                }
            }
            Pair pair = new Pair(xid, name);
            bookmarks.add(0, pair);
            if (send) uploadBookmarks(false, ComponentType.SERVICE, EventType.MSG_UPLOAD_BOOKMARK);
            return;
        }
        for (int i = 0; i < bookmarks.size(); i++)
        {
            if (!xid.equals(bookmarks.get(i).first)) continue;
            bookmarks.remove(i);
            if (send) uploadBookmarks(false, ComponentType.SERVICE, EventType.MSG_UPLOAD_BOOKMARK);
            return;
        }
    }

    /**
     * Same rules as updateBookmark, applied to groupBookmarks.
     */
    public void updateGroupBookmark(String xid, String name, boolean add, boolean send)
    {
        if (add)
        {
            for (int i = 0; i < groupBookmarks.size(); i++)
            {
                if (xid.equals(groupBookmarks.get(i).first))
                {
                    groupBookmarks.get(i).second = name;
                    return;
                }
            }
            Pair pair = new Pair(xid, name);
            groupBookmarks.add(0, pair);
            if (send) uploadBookmarks(false, ComponentType.SERVICE, EventType.MSG_UPLOAD_BOOKMARK);
            return;
        }

        for (int i = 0; i < groupBookmarks.size(); i++)
        {
            if (!xid.equals(groupBookmarks.get(i).first)) continue;
            groupBookmarks.remove(i);
            if (send) uploadBookmarks(false, ComponentType.SERVICE, EventType.MSG_UPLOAD_BOOKMARK);
            return;
        }
    }

    /**
     * Checks only the bookmarks pairs, not bookmarkKeys.
     */
    public boolean isBookmarked(String xid)
    {
        for (int i = 0; i < bookmarks.size(); i++)
        {
            if (!bookmarks.get(i).first.equals(xid)) continue;
            return true;
        }
        return false;
    }

    /**
     * Posts a fresh Session carrying only the guid to the DB handler as DB_SESSION_LOAD_SYNC, with
     * SERVICE as the reply target in arg1.
     */
    public void loadSession(String xid)
    {
        Session session = new Session(xid);
        Handler h = app.getHandler(ComponentType.DB);
        Message el = h.obtainMessage(EventType.DB_SESSION_LOAD_SYNC.ordinal(), ComponentType.SERVICE.ordinal(), 0, session);
        h.sendMessage(el);
    }

    /**
     * A new guid is stored as a ready session (syncState 3). A known one is fully merged and
     * re-initialised; syncState is 0 while initSession runs and 3 afterwards.
     */
    public void upsertSession(GroupEntry session)
    {
        Session old = sessions.get(session.guid);
        if (old == null)
        {
            Session news = new Session(session);
            news.initSession(app);
            news.syncState = 3;
            sessions.put(news.guid, news);
            return;
        }
        session.flags = GlobalConfig.maxInt;
        old.mergeFrom(session);
        old.syncState = 0;
        old.initSession(app);
        old.syncState = 3;
    }

    /**
     * Ignored for unknown guids; otherwise the entry is merged into the stored session and then
     * forwarded to the chat component, if it has a handler.
     */
    public void applyPushedSession(GroupEntry session)
    {
        Session oldSession = sessions.get(session.guid);
        if (oldSession == null) return;
        oldSession.merge(session, true);
        Handler h = app.getHandler(ComponentType.CHAT);
        if (h == null) return;
        Message el = h.obtainMessage(EventType.PUSH_SESSION.ordinal(), 0, 0, session);
        h.sendMessage(el);
    }

    public void clearLog(String sid)
    {
        Handler h = app.getHandler(ComponentType.DB);
        if (h == null) return;
        Message el = h.obtainMessage(EventType.DB_SESSION_CLEARLOG.ordinal(), 0, 0, new String(sid));
        h.sendMessage(el);
    }

    /**
     * Marks the session ready, sends its queued items, then routes the messages buffered for it.
     * Active "other" sessions are added to groupBookmarks locally without upload.
     */
    protected void markReady(Session session)
    {
        session.syncState = 3;
        session.sendPending(app);
        flushPendingMessages(session);
        if (session.other && session.active)
        {
            updateGroupBookmark(session.guid, session.title, true, false);
        }
    }

    /**
     * Bit 0 of lastSeq holds the setting; set turns it on, otherwise AND with -2 clears only that
     * bit, e.g. 7 becomes 6. The new value is posted to the DB with the guid.
     */
    public void updateSetting(String sid, boolean set)
    {
        Session session = getSession(sid);
        if (session == null) return;
        if (set)
        {
            session.lastSeq |= 1;
        } else
        {
            session.lastSeq &= -2;
        }
        Handler h = app.getHandler(ComponentType.DB);
        if (h == null) return;
        Bundle data = new Bundle();
        data.putInt("setting", session.lastSeq);
        data.putString("xid", new String(session.guid));
        Message el = h.obtainMessage(EventType.DB_SESSION_SETTING.ordinal(), ComponentType.NONE.ordinal(), EventType.UNKNOWN.ordinal());
        el.setData(data);
        h.sendMessage(el);
    }

    /**
     * The sid is first removed from groupBookmarks without upload. Status bits 1 and 2 are set and
     * the session saved only when unread equals GlobalConfig.maxRetryCount or the session's limit.
     */
    public void updateSessionUnread(String sid, long unread)
    {
        updateGroupBookmark(sid, null, false, false);
        Session session = sessions.get(sid);
        if (session == null) return;
        boolean hit = unread == GlobalConfig.maxRetryCount || unread == session.limit;
        if (!hit) return;
        session.status |= 1;
        session.status |= 2;
        session.saveSession(app);
    }

    /**
     * Sets status bits 1 and 2 on a known session and forwards the entry to the chat component;
     * unknown guids are ignored.
     */
    public void markSessionDirty(GroupEntry entry)
    {
        Session session = sessions.get(entry.guid);
        if (session == null) return;
        session.status |= 2;
        session.status |= 1;
        Handler h = app.getHandler(ComponentType.CHAT);
        if (h == null) return;
        Message el = h.obtainMessage(EventType.PUSH_SESSION.ordinal(), 0, 0, entry);
        h.sendMessage(el);
    }

    /**
     * level 1 adds or merges a session, 0 marks it dirty, 2 merges a pushed change; any other
     * level is ignored.
     */
    public void dispatchSession(GroupEntry entry)
    {
        if (entry.level == 1)
        {
            upsertSession(entry);
        } else if (entry.level == 0)
        {
            markSessionDirty(entry);
        } else if (entry.level == 2)
        {
            applyPushedSession(entry);
        }
    }

    public void onConnectionEvent(SyncData.Group item)
    {

    }

    /**
     * Like requestSession but level 1 and carrying dept and staff.
     */
    public void requestNewSession(String xid, String dept, String staff)
    {
        if (!Fun.PairUtil.isEmptyPair(xid)) return;
        GroupEntry entry = new GroupEntry();
        entry.level = 1;
        entry.guid = xid;
        entry.department = dept;
        entry.staff = staff;

        String plain = SessionProtocol.buildSessionJson(entry);
        if (plain != null)
        {
            SendMessageTask task = new SendMessageTask(false, "Session", plain, EventType.RECV_SESSION, ComponentType.SERVICE);
            app.serviceBinder.sendRequest(false, task);
        }
    }

    /**
     * Drains tempWebMessages entries whose localName matches the new queue, numbering each with
     * ++endTime. Example: endTime 5 and two buffered messages give fileSize 6 and 7, leaving
     * endTime 7. The DB gets copies; the web chat component gets the originals; timer and ring are
     * told about the last match only.
     */
    public void addWebSession(WebMsgQueue session)
    {
        webSessions.put(session.sessionId, session);
        ArrayList<FileInfo> uploadInfos = new ArrayList();
        ArrayList<FileInfo> msgInfos = new ArrayList();
        FileInfo fileInfo = null;
        Iterator<FileInfo> i = tempWebMessages.iterator();
        while (i.hasNext())
        {
            FileInfo next = i.next();
            if (!next.localName.equals(session.sessionId)) continue;
            fileInfo = next;
            fileInfo.fileSize = ++session.endTime;
            uploadInfos.add(fileInfo);
            msgInfos.add(new FileInfo(fileInfo));
        }
        // Nothing buffered for this queue: only the registration above takes effect.
        if (uploadInfos.size() <= 0) return;
        tempWebMessages.removeAll(uploadInfos);

        Handler h = app.getHandler(ComponentType.DB);
        if (h != null)
        {
            Message el = h.obtainMessage(EventType.WEBMSG_RECV_ARRAY.ordinal(), msgInfos);
            h.sendMessage(el);
        }
        app.timerManager.notifyWebMessage(fileInfo);

        h = app.getHandler(ComponentType.WEBCHAT);
        if (h != null)
        {
            Message el = h.obtainMessage(EventType.WEBMSG_RECV_ARRAY.ordinal(), uploadInfos);
            h.sendMessage(el);
        }
        app.ringPlayer.onWebChatMessage(fileInfo);
    }

    /**
     * Returns the loaded queue, or null after posting a DB load request with the sid; the caller
     * has to try again later.
     */
    public WebMsgQueue getWebSession(String sid)
    {
        WebMsgQueue session = webSessions.get(sid);
        if (session != null) return session;

        Handler h = app.getHandler(ComponentType.DB);
        if (h != null)
        {
            Message el = h.obtainMessage(EventType.MSG_DB_WEBSESSION_LOAD.ordinal(), ComponentType.SERVICE.ordinal(), EventType.MSG_DB_WEBSESSION_LOAD.ordinal());
            el.obj = new String(sid);
            h.sendMessage(el);
        }
        return null;
    }

    /**
     * A task with negative retryCount is ignored; otherwise payload is the sid whose queue is
     * dispatched and then sends its next item.
     */
    public void onWebRead(Message msg)
    {
        SendMessageTask task = (SendMessageTask) msg.obj;
        if (task.retryCount < 0) return;

        String sid = (String) task.payload;
        WebMsgQueue session = webSessions.get(sid);
        if (session == null) return;
        session.dispatch(app);
        session.sendNext(app);

    }

    /**
     * Like getWebSession, but posts MSG_DB_WEBSESSION_INIT with a copy of fileInfo;
     * receiveWebMessage buffers the message while this returns null.
     */
    public WebMsgQueue getOrInitWebSession(FileInfo fileInfo)
    {
        WebMsgQueue session = webSessions.get(fileInfo.localName);
        if (session != null) return session;

        Handler h = app.getHandler(ComponentType.DB);
        if (h != null)
        {
            Message el = h.obtainMessage(EventType.MSG_DB_WEBSESSION_INIT.ordinal(), ComponentType.SERVICE.ordinal(), EventType.MSG_DB_WEBSESSION_LOAD.ordinal());
            el.obj = new FileInfo(fileInfo);
            h.sendMessage(el);
        }
        return null;
    }

    /**
     * change.count is the event type: 1 or 2 requests the session, 0 updates its unread state
     * using snapshot.count, any other value is ignored.
     */
    public void onSessionEvent(SyncData snapshot, SyncData.Tag change)
    {
        int type = change.count;
        if (type != 2 && type != 1)
        {
            if (type == 0)
            {
                updateSessionUnread(change.name, snapshot.count);
            }
        } else
        {
            requestSession(change.name);
        }
    }

    public void onAttachmentEvent(SyncData.Attachment attachment)
    {

    }

    /**
     * Only proceeds when isEmptyPair(guid) returns true. Either way the session ends up stored,
     * initialised and passed to syncSession.
     */
    public void onSyncEvent(GroupEntry session)
    {
        if (!Fun.PairUtil.isEmptyPair(session.guid)) return;

        Session session2 = sessions.get(session.guid);
        if (session2 == null)
        {
            session2 = new Session(session);
            session2.initSession(app);
            sessions.put(session2.guid, session2);
            syncSession(session2);

        } else
        {
            // flags is forced to maxInt so every part is merged into the known session.
            session.flags = GlobalConfig.maxInt;
            session2.mergeFrom(session);
            session2.initSession(app);
            syncSession(session2);
        }
    }

    /**
     * Copies the latest sequence and time into the stored session; a session still at syncState 0
     * is not synced.
     */
    public void mergeSession(Session session)
    {
        Session session2 = sessions.get(session.guid);
        if (session2 == null) return;
        session2.maxSeq = session.maxSeq;
        session2.maxTime = session.maxTime;
        if (session2.syncState < 1) return;
        syncSession(session2);

    }

    /**
     * Runs at most once per cycle: syncState 2 or more returns at once, and only markReady,
     * upsertSession, restoreSession or a reset brings it back. Inactive "other" sessions lose
     * their group bookmark.
     */
    protected void syncSession(Session session)
    {

        if (session.syncState >= 2) return;
        session.syncState = 2;
        if (session.other && !session.active)
        {
            updateGroupBookmark(session.guid, null, false, false);
        }
        long cur = session.maxSeq;
        // the upper 32 bits hold the time in seconds
        long last = session.maxTime >> 32;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(last * 1000);
        int year = calendar.get(Calendar.YEAR);
        // Week number is 1 + day-of-year / 7, so day 20 gives week 3 and day 365 gives week 53.
        int weak = (1 + calendar.get(Calendar.DAY_OF_YEAR) / 7);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentWeak = (1 + calendar.get(Calendar.DAY_OF_YEAR) / 7);

        if (currentYear == year && weak == currentWeak)
        {
            sendSyncRequest(session.guid, cur, currentYear, currentWeak, EventType.SYNC_SESSION);
            return;
        }

        // The previous week: week 53 of the year before for week 1. The read position is kept
        // only when the latest message falls in that week.
        if (currentWeak <= 1)
        {
            currentYear--;
            currentWeak = 53;
        } else
        {
            currentWeak--;
        }
        if (currentYear != year || weak != currentWeak)
        {
            cur = 0;
        }
        sendSyncRequest(session.guid, cur, currentYear, currentWeak, EventType.SYNC_SESSION_PRE);
    }

    /**
     * Reads one chunk of the sync file into the session. While the reader reports unfinished, the
     * same message is re-posted to the service handler so reading continues in a later handler
     * turn. When finished, the current week is requested again from position 0.
     */
    public void onSessionSynced(Message msg)
    {
        FileTransferTask task = (FileTransferTask) msg.obj;
        if (task == null) return;
        // Clearing obj keeps the task from also being held by the consumed message.
        msg.obj = null;

        Session session = getSession(task.fileUrl);
        if (session == null) return;

        ArrayList<Message2> messages = new ArrayList();
        boolean done = MessageFileReader.readMessagesFromFile(messages, task);
        assignMessages(messages, session);
        if (!done)
        {
            Handler h = app.getHandler(ComponentType.SERVICE);
            if (h == null) return;
            Message el = h.obtainMessage(msg.what, msg.arg1, msg.arg2, task);
            h.sendMessage(el);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentWeak = (1 + calendar.get(Calendar.DAY_OF_YEAR) / 7);
        sendSyncRequest(session.guid, 0, currentYear, currentWeak, EventType.SYNC_SESSION);
    }

    /**
     * Asks the server for the week file named syn_<year><two-digit week> in the session's chat
     * folder. Example: cur with high half 5 and low half 3 gives a start of 8; a low half of all
     * ones counts as -1.
     */
    private void sendSyncRequest(String sid, long cur, int year, int weak, EventType e)
    {
        // sum of the high half and the sign-extended low half
        long last = (cur >>> 32) + ((cur << 32) >> 32);
        StringBuilder name = new StringBuilder();
        name.append("syn_");
        name.append(year);
        // Weeks below 10 get a leading zero, so week 3 gives the suffix "03" after the year.
        if (weak < 10) name.append(0);
        name.append(weak);

        String fileName = name.toString();
        String filePath = app.getChatFilePath(fileName, sid);

        FileTransferTask task = new FileTransferTask(filePath, fileName, new String(sid), last);
        task.setState(ComponentType.SERVICE, e);
        // Range runs from app.loginStamp with GlobalConfig.maxConnections.
        task.setRange(app.loginStamp, GlobalConfig.maxConnections);
        SyncProtocol.buildSyncRequest(task);
        app.serviceBinder.sendRequest(false, task);
    }

    /**
     * Only moves forward; an older stamp is ignored.
     */
    public void setLatestTime(long stamp)
    {
        if (stamp > latestTime) latestTime = stamp;
    }

    /**
     * Returns 0 for an unknown session, otherwise the session's checkSendable result for lastSeq.
     */
    public int getUnreadCount(String xid, long lastSeq)
    {
        Session session = getSession(xid);
        if (session == null) return 0;
        return session.checkSendable(app, lastSeq);
    }

    /**
     * Each message gets status bit 2 and is routed without ring. The returned session becomes the
     * source for the next message; a null return makes the next message resolve its session by
     * chatId.
     */
    public void assignMessages(ArrayList<Message2> messages, Session source)
    {
        for (Message2 message : messages)
        {
            message.status |= 2;
            source = routeMessage(message, source, false);
        }
    }

    /**
     * With no source, the session is looked up by chatId; messages are buffered when it is not
     * loaded (then only if isEmptyPair(chatId) returns true) or not at syncState 3, and null is
     * returned.
     */
    public Session routeMessage(Message2 message, Session source, boolean ring)
    {
        if (source == null)
        {
            source = getOrLoadSession(message.chatId, null, null);
            if (source == null)
            {
                if (!Fun.PairUtil.isEmptyPair(message.chatId))
                    tempMessages.add(message);
                return null;
            } else if (source.syncState < 3)
            {
                tempMessages.add(message);
                return null;
            }
            // Bit 0 of lastSeq silences the ring for sessions found here.
            if ((source.lastSeq & 1) != 0) ring = false;
        }

        // Types 15 and 12 never ring.
        if (message.msgType == 15 ||
                message.msgType == 12) ring = false;

        // Example: latestTime 100 and duration 90 gives no ring and leaves latestTime at 100;
        // duration 120 may ring and raises it to 120.
        if (ring) ring = !(message.duration <= latestTime);
        if (message.duration > latestTime) latestTime = message.duration;

        source.onMessage(app, message);
        if (ring) app.ringPlayer.onChatMessage(message, !message.visible);
        return source;
    }

    /**
     * Splits the buffer by guid and keeps only the unmatched messages. Matched ones are routed
     * without ring, then one ring is played for the last message not of type 15 or 12, flagged as
     * incoming when any such message has a sender other than app.loginStamp.
     */
    private void flushPendingMessages(Session session)
    {
        ArrayList<Message2> remaining = new ArrayList<>();
        ArrayList<Message2> toRoute = new ArrayList<>();
        for (Message2 m : tempMessages)
        {
            if (m.chatId.equals(session.guid))
                toRoute.add(m);
            else
                remaining.add(m);
        }
        tempMessages = remaining;

        Message2 lastMessage = null;
        boolean anyIncoming = false;
        for (Message2 m : toRoute)
        {
            if (m.msgType != 15 && m.msgType != 12)
            {
                if (m.senderId != app.loginStamp) anyIncoming = true;
                lastMessage = m;
            }
            routeMessage(m, session, false);
        }
        if (lastMessage != null)
        {
            app.ringPlayer.onChatMessage(lastMessage, anyIncoming);
        }
    }

    /**
     * Applies a message acknowledgement to its session and returns that session; returns null for
     * a negative retryCount, an unparsable remark or an unknown session.
     */
    public Session parseSession(Message msg)
    {
        SendMessageTask task = (SendMessageTask) msg.obj;
        if (task.retryCount < 0) return null;

        TransferMessage message = MessageProtocol.parseMessageAck(task.remark);
        if (message == null) return null;
        Session session = getSession(message.transferName);
        if (session == null) return null;

        session.onAck(app, message);
        return session;
    }

    public void setWebSessionTime(String sid, long endTime)
    {
        WebMsgQueue session = webSessions.get(sid);
        if (session == null) return;
        session.endTime = endTime;
    }

    /**
     * Moving startTime up to endTime marks every numbered message read, and the DB is told to mark
     * the whole web session read.
     */
    public void markWebSessionRead(String sid)
    {
        WebMsgQueue session = webSessions.get(sid);
        if (session == null) return;
        session.startTime = session.endTime;
        Handler h = app.getHandler(ComponentType.DB);
        if (h == null) return;
        Message el = h.obtainMessage(EventType.MSG_DB_WEBSESSION_ALLREAD.ordinal(), new String(sid));
        h.sendMessage(el);
    }

    /**
     * Numbers the message with ++endTime and records modifyTime as the unread stamp; the DB gets a
     * copy, the web chat component the original.
     */
    public void receiveWebMessage(FileInfo msg)
    {
        WebMsgQueue session = getOrInitWebSession(msg);
        if (session == null)
        {
            tempWebMessages.add(msg);
            return;
        }
        session.unread = msg.modifyTime;
        msg.fileSize = (++session.endTime);
        Handler h = app.getHandler(ComponentType.DB);
        if (h != null)
        {
            Message el = h.obtainMessage(EventType.WEBMSG_RECV.ordinal(), new FileInfo(msg));
            h.sendMessage(el);
        }
        app.timerManager.notifyWebMessage(msg);

        h = app.getHandler(ComponentType.WEBCHAT);
        if (h != null)
        {
            Message el = h.obtainMessage(EventType.WEBMSG_RECV.ordinal(), msg);
            h.sendMessage(el);
        }
        app.ringPlayer.onWebChatMessage(msg);
    }

    /**
     * All collections start empty; the manager holds application for its handlers, binder and
     * players.
     */
    public SessionManager(IMApplication application)
    {
        app = null;
        latestTime = 0;
        sessions = new TreeMap<String, Session>();
        webSessions = new TreeMap<String, WebMsgQueue>();
        sessionList = new ArrayList();
        bookmarkKeys = new ArrayList();
        bookmarks = new ArrayList();
        groupBookmarks = new ArrayList();
        tempMessages = new ArrayList();
        tempWebMessages = new ArrayList();
        app = application;
    }

    /**
     * Queues an outgoing message on its session; one for an unknown chatId is dropped.
     */
    public void addMessage(Message2 message)
    {
        Session session = getSession(message.chatId);
        if (session == null) return;
        session.enqueue(app, message);
    }

    /**
     * Same chunked reading as onSessionSynced, but messages go through app.networkManager and the
     * finished session is marked ready instead of being synced again.
     */
    public void onMessageLoaded(Message msg)
    {
        FileTransferTask task = (FileTransferTask) msg.obj;
        if (task == null) return;
        msg.obj = null;

        Session session = getSession(task.fileUrl);
        if (session == null) return;

        ArrayList<Message2> messages = new ArrayList();
        boolean done = MessageFileReader.readMessagesFromFile(messages, task);
        app.networkManager.assignMessages(messages, session);
        if (!done)
        {
            Handler h = app.getHandler(ComponentType.SERVICE);
            if (h == null) return;
            Message el = h.obtainMessage(msg.what, msg.arg1, msg.arg2, task);
            h.sendMessage(el);
            return;
        }

        markReady(session);
    }

    /**
     * Handles a session load result whose bundle uses the keys written by getOrLoadSession; a guid
     * already in memory is ignored.
     */
    public void restoreSession(Session session, Bundle data)
    {

        String sid = data.getString("xid");
        String dept = data.getString("dept");
        String staff = data.getString("staff");

        if (sessions.get(sid) != null) return;

        // When isEmptyPair(sid) returns true, the session (a bare one if none was loaded) is
        // stored as ready and its buffered messages are routed.
        if (!Fun.PairUtil.isEmptyPair(sid))
        {
            if (session == null) session = new Session(sid);
            session.initSession(app);
            session.syncState = 3;
            sessions.put(session.guid, session);
            flushPendingMessages(session);
            return;
        }

        // A loaded session is stored and refreshed from the server.
        if (session != null)
        {
            sessions.put(session.guid, session);
            requestSession(sid);
            return;
        }

        // Nothing loaded: a sid equal to the key made from dept and staff asks the server to
        // create the session; any other sid is only requested.
        String key = Fun.PairUtil.makeXid(dept, staff);
        if (key.compareTo(sid) == 0)
        {
            requestNewSession(sid, dept, staff);
            return;
        }
        requestSession(sid);

    }

    /**
     * Returns the stored session, or null after posting a DB load carrying sid and any non-null
     * dept and staff.
     */
    public Session getOrLoadSession(String sid, String dept, String staff)
    {
        Session session = sessions.get(sid);
        if (session != null) return session;

        Handler h = app.getHandler(ComponentType.DB);
        if (h == null) return null;

        Bundle data = new Bundle();
        data.putString("xid", new String(sid));
        if (dept != null) data.putString("dept", new String(dept));
        if (staff != null) data.putString("staff", new String(staff));

        Message el = h.obtainMessage(EventType.DB_SESSION_LOAD.ordinal(), ComponentType.SERVICE.ordinal(), 0);
        el.setData(data);
        h.sendMessage(el);
        return null;
    }

    /**
     * Empties every map and list and zeroes latestTime.
     */
    public void reset()
    {
        latestTime = 0;
        sessions.clear();
        webSessions.clear();
        bookmarks.clear();
        sessionList.clear();
        groupBookmarks.clear();
        bookmarkKeys.clear();
        tempMessages.clear();
        tempWebMessages.clear();
    }

    /**
     * Zeroes latestTime and sends every session for which isEmptyPair(guid) returns true and
     * syncState is above 0 back to 0, so those sessions are treated as unsynced again.
     */
    public void resetUnread()
    {
        latestTime = 0;
        for (Map.Entry<String, Session> entry : sessions.entrySet())
        {
            Session session = entry.getValue();
            if (!Fun.PairUtil.isEmptyPair(session.guid)) continue;
            if (session.syncState <= 0) continue;
            session.syncState = 0;
        }
    }

}
