/*
 * Runs all chat-database work on one background looper thread. Callers queue Messages whose what
 * is an EventType ordinal; handleMessage passes each one to an on* method, which calls the shared
 * ChatDatabase in dbHelper. Most query handlers send their result back to the page Handler that
 * app.getHandler returns for PageType.values()[msg.arg1]. The reply has the same what, the result
 * in obj and often the request Bundle, and is dropped if no page is registered. init must run
 * before any message is sent, since it starts the thread, creates handler and queues DB_INIT.
 * release, or a QUIT message, closes the database and stops the looper.
 */
package app.session;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.data.AppConfig;
import app.data.AppConfig.EventType;
import app.data.AppConfig.PageType;
import app.data.AppLog;
import app.data.ContentInfo;
import app.data.FileMeta2;
import app.data.FileRecord;
import app.data.Settings;
import app.data.Snapshot;
import app.data.TransferState2;
import app.protocol.ChatItem;
import app.protocol.TextMessage;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;

import java.io.File;
import java.util.ArrayList;

public class DbManagerThread extends HandlerThread implements Handler.Callback
{

    /**
     * Bound to this thread's looper by init and registered as the DB page there; null until init
     * has started the thread.
     */
    public  Handler		handler		= null;

	/**
	 * Set by init from isNewStart and read again in onLooperPrepared on the new thread, where a
	 * true value triggers one rebuildDatabase before it is cleared.
	 */
	private boolean   resetOnStart = false;
	/**
	 * Schema version passed to the ChatDatabase constructor in init.
	 */
	private final static int dbVersion = 16;


	/**
	 * Only names the thread and keeps the application; no database is opened and no looper runs
	 * until init.
	 */
	public DbManagerThread(IMApplication application)
	{
	    super("DbManager");
	    app = application;
	}


	/**
	 * With isNewStart true, it first quits a running looper, clears and closes any open database
	 * and deletes the file, then pauses 100 ms; an interrupt during the pause is only logged. An
	 * open dbHelper is reused when not resetting, and the thread and handler are created only if
	 * the thread is not yet alive, so a repeated call just queues another DB_INIT.
	 */
	public void init(TextMessage msg, boolean isNewStart)
	{
		resetOnStart = isNewStart;

		// The database file name is derived from the init message, e.g. sendTime 42 gives
		// "42_nortenix.db", so each distinct sendTime opens its own file.
		String dbFile = msg.sendTime + "_nortenix.db";
		if (resetOnStart) {
			if(isAlive())
				quit();
			if (dbHelper != null) {
				dbHelper.clearDatabase();
				dbHelper.close();
				dbHelper =null;
			}
			File dbf = new File(dbFile);
			dbf.delete();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				AppLog.logDebug(AppConfig.appName,"Delete_old_database");
			}
		}

		// Created only when none is open, so a new file name takes effect only after a reset or a
		// close; e.g. init with sendTime 42 and then 43, without reset, keeps using
		// 42_nortenix.db.
		if (dbHelper == null) {
			dbHelper = new ChatDatabase(app.lastSyncTime,app, dbFile, null, dbVersion);
		}

		if (!isAlive()) {
			start();
			
			// getLooper blocks until the new thread has made its looper, so the handler can be
			// built right after start(); onLooperPrepared still runs before the first queued
			// message is handled.
			handler = new Handler(getLooper(), this);
			app.setHandler(PageType.DB, handler);
		}

		// arg1 and arg2 are unused here; onDbInit answers the service page rather than a page
		// index.
		Message m = handler.obtainMessage(EventType.DB_INIT.ordinal(), 0, 0, msg);
		handler.sendMessage(m);
	
		
	}
	

	/**
	 * Unlike closeAndQuit, this first unregisters the DB handler so pages stop finding it. A
	 * started thread runs closeAndQuit itself, once the message in hand is done; quit() discards
	 * any messages still queued.
	 */
	public void release()
	{
	    app.setHandler(PageType.DB, null);
	    if (handler != null) {
	        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(EventType.QUIT.ordinal()));
	        return;
	    }

		// Reached only when init never created a handler, so the database is closed on the calling
		// thread instead of by a QUIT message.
		if(dbHelper!=null)
		{
	        dbHelper.close();
		    dbHelper = null;
		}
        
	    quit();
	}
	//-----------------------消息处理函数开始-------------------------------

    private IMApplication app;

    /**
     * Shared with the caller's thread: init and release may create or close it there, while the
     * on* handlers use it on this thread.
     */
    public ChatDatabase dbHelper = null;

	protected void onCenterAdd(Message msg)
	{
		Settings s = (Settings) msg.obj;
		dbHelper.saveCenter(s);
	}

	protected void onCenterDel(Message msg)
	{
		Long oid = (Long) msg.obj;
		dbHelper.deleteCenter(oid);
	}

	protected void onCenterList(Message msg)
	{
		Bundle data = msg.getData();
		int cnt = data.getInt("cnt");
		int offset = data.getInt("offset");
		// Moves the request bundle onto the reply below, so the page gets back its own cnt and
		// offset along with the rows.
		msg.setData(null);

		ArrayList<Settings> centerTable = dbHelper.loadCenter( cnt, offset);
		
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		
		Message m = targetPage.obtainMessage(msg.what, 0, 0, centerTable);
		m.setData(data);
		// 把更新消息发送到前台页面
		targetPage.sendMessage(m);

	}

	protected void onCenterListSession(Message msg)
	{
		// arg2 serves as the argument to loadRecentCenter and is echoed in the reply's arg2.
		ArrayList<Settings> centerTable = dbHelper.loadRecentCenter(msg.arg2);
		
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;

		targetPage.sendMessage(targetPage.obtainMessage(msg.what, 0, msg.arg2, centerTable));

	}
	protected void onCenterUpdate(Message msg)
	{
		Settings s = (Settings) msg.obj;
	    dbHelper.updateCenter(s);
	}

	//检查记录CHK
	//-----------------------
	protected void onChkAdd(Message msg)
	{
		Snapshot chk = (Snapshot)msg.obj;
		dbHelper.saveChk(chk);
	}

	protected void onChkDelete(Message msg)
	{
		Long id = (Long) msg.obj;
		dbHelper.deleteChk(id);
	}

	protected void onChkDeleteGuid(Message msg)
	{
		String guid = (String) msg.obj;
		dbHelper.deleteChkByGuid(guid);
	}

	protected void onChkDisable(Message msg)
	{
		Long id = (Long) msg.obj; 
		// The only check handler that calls a clear method rather than an add method for a tag
		// bit.
		dbHelper.clearChkTagBit4(id);
	}

	protected void onChkEnable(Message msg)
	{
		Long id = (Long) msg.obj;
		dbHelper.addChkTagBit4(id);
	}

	protected void onChkLoad(Message msg)
	{
		String guid = (String)msg.obj;
		Snapshot chk = dbHelper.getChkByGuid(guid);
		// 把加载的会话信息发送到前台页面
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		targetPage.sendMessage(targetPage.obtainMessage(msg.what, 0, 0,chk));

	}

	protected void onChkList(Message msg)
	{
		Bundle d = msg.getData();
		int type = d.getInt("type");
		long maxId = d.getLong("max");
		long minId = d.getLong("min");
		int cnt = d.getInt("cnt");
		// The "folder" key becomes the tag argument; Bundle getters return 0 for missing keys, so
		// an unset max and min both pass 0.
		int tag = d.getInt("folder");
		
		ArrayList<Snapshot> snapshotList = dbHelper.loadChks(type, tag, maxId, minId, cnt);
		
		
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		
		
		Message m = targetPage.obtainMessage(msg.what, snapshotList);
		// Unlike onCenterList, the bundle stays on the request too, so request and reply share one
		// Bundle object.
		m.setData(d);
		// 把更新消息发送到前台页面
		targetPage.sendMessage(m);
	
	}

	protected void onChkReaded(Message msg)
	{
		Long id = (Long) msg.obj;
		dbHelper.addChkTagBit1(id);
	}

	@Override
	protected void onLooperPrepared()
	{
		super.onLooperPrepared();
		// Runs on the new thread before its first message, so DB_INIT and all later handlers only
		// see the database after the rebuild.
		if (resetOnStart) {
				resetOnStart = false;
				dbHelper.rebuildDatabase();
		}
	}

	protected void onChkSigned(Message msg)
	{
		Long id = (Long) msg.obj;
		dbHelper.addChkTagBit8(id);
	}

	
	protected void onDbInit(Message msg)
	{

		TextMessage m = (TextMessage) msg.obj;
		// The reply carries this value in arg1 and the original TextMessage in obj, so the service
		// page gets both from one message.
		int lastId  = dbHelper.getLastChkId();

		// 把更新消息发送到前台页面
		Handler targetPage = app.getHandler(PageType.SERVICE);
		if(targetPage==null) return;
		
		Message msg2 =  targetPage.obtainMessage(EventType.DB_INIT.ordinal(), lastId, 0, m);
		targetPage.sendMessage(msg2);
	}

	protected void onSyncLoad(Message msg)
	{
		Bundle data = dbHelper.getSyncState();


		// 把更新消息发送到前台页面
		Handler targetPage = app.getHandler(PageType.SERVICE);
		if(targetPage==null) return;
		// Uses a fixed DB_SYNC_LOAD type for the service page instead of echoing msg.what, and
		// ignores the request's arg1.
		Message m = targetPage.obtainMessage(EventType.DB_SYNC_LOAD.ordinal());
		m.setData(data);
		targetPage.sendMessage(m);
	}

	//消息记录 相关处理
	//----------------------
	protected void onMsglogDelete(Message msg)
	{
			ChatItem item = (ChatItem) msg.obj;
			// Keyed by url and modifyTime, whereas persistMessage deletes a withdrawn item by
			// withdrawBody.messageId.
			dbHelper.deleteMessageById(item.url, item.modifyTime);
	}

	protected void onMsglogLoad(Message msg)
	{
			Bundle data = msg.getData();
			long maxmid = data.getLong("maxmid");
			int pagecnt = data.getInt("pagecnt");
			String guid = data.getString("xid");
			ArrayList<ChatItem> logList = dbHelper.loadMessages(guid, maxmid, pagecnt );

			Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
			if(targetPage==null) return;			
			Message m = targetPage.obtainMessage(msg.what,0,0,logList);
			m.setData(data);
			// 把更新消息发送到前台页面
			targetPage.sendMessage(m);
	}

	protected void onMsglogReaded(Message msg)
	{
			// This request carries its Bundle in obj, not in getData(); keys "my" and "obj" become
			// the max and min ids.
			Bundle b = (Bundle) msg.obj;
			String guid = b.getString("xid");
			long maxmid = b.getLong("my");
			long minmid = b.getLong("obj");
			dbHelper.updateReadState(guid, maxmid, minmid);
	}

	/**
	 * MSGLOG_RECV calls this with postToPage true and MSGLOG_SAVE with false; either way the item
	 * is persisted first, and only the RECV path sends the same item back to the page.
	 */
	protected void onMsglogSave(Message msg, boolean postToPage)
	{
			ChatItem item = (ChatItem) msg.obj;

			persistMessage(item);

			if (!postToPage)
				return;


			Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
			if(targetPage==null) return;

		
			Message m = targetPage.obtainMessage(msg.what,item);
		
			// 把更新消息发送到前台页面
			targetPage.sendMessage(m);
	}

	protected void persistMessage(ChatItem item)
	{
		// state 12 removes a stored message, state 15 is not saved
		if (item.state == 12) {
			dbHelper.deleteMessageById(item.url, item.withdrawBody.messageId);
		} else if (item.state != 15) {
			dbHelper.saveMessage(item);
		}

		// Runs for every state, including 12 and 15, so a deleted or unsaved item still updates
		// the sync state whenever its url is not an empty pair.
		if (!Fun.PairUtil.isEmptyPair(item.url)) {
			dbHelper.saveSyncState(item.modifyTime, item.finishTime);
		}

	}

	protected void onMsglogSync(Message msg)
	{
		ArrayList<ChatItem> list = (ArrayList<ChatItem>) msg.obj;
		// Items are persisted in list order, so saveSyncState last sees the final item with a
		// non-empty url; the reply carries the same list object.
		for (int i=0; i<list.size(); i++) {
			ChatItem item = list.get(i);
			persistMessage(item);
		}
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;		
		targetPage.sendMessage(targetPage.obtainMessage(msg.what,list));
	}

	protected void onPushSysmsg(Message msg)
	{
	    // arg1 selects the payload: 0 drops the message, 1 means obj is one TransferState2, any
	    // other value means obj is a list of them.
	    int type = msg.arg1;
	    if (type == 0) return;
		else if (type == 1) {
			TransferState2 message = (TransferState2) msg.obj;
			dbHelper.saveSysMessage(message);
		} else {
			ArrayList<TransferState2> ml = (ArrayList<TransferState2>) msg.obj;
			dbHelper.saveSysMessages(ml);
		}
	}

	//系统短信记录相关
	//-----------------
	protected void onSysmsgList(Message msg)
	{
		Bundle data = msg.getData();

		int maxId = data.getInt("sid");
		int count = data.getInt("cnt");
		// Filled in place by loadSysMessages and sent even when it stays empty.
		ArrayList<TransferState2> sysmsgList = new  ArrayList<TransferState2>();

		dbHelper.loadSysMessages(maxId, count,sysmsgList );



		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		// 把更新消息发送到前台页面
		Message m = targetPage.obtainMessage(msg.what,sysmsgList);

		targetPage.sendMessage(m);
	}

	

	// 文件传输表维护
	//--------------
	protected void onTransClear(Message msg)
	{

		// arg1 == 1 also deletes the transferred files
		if (msg.arg1 == 1) {
			ArrayList<FileRecord> tl = new ArrayList<FileRecord>();
			// Uses Integer.MAX_VALUE and 100000 in the places where onTransList passes "tid" and
			// "cnt".
			dbHelper.loadTrans(Integer.MAX_VALUE, 100000, tl);
			for(int i=0; i<tl.size(); i++) {
				FileRecord ft = tl.get(i);
				File f = new File(ft.path);
				// The delete result is ignored, so a file that cannot be removed stops neither the
				// loop nor the table clear.
				f.delete();
			}
		}

		// Runs for any arg1, so arg1 other than 1 empties the table but leaves the files on disk.
		dbHelper.clearTrans();
	
	}

    protected void onTransDelete(Message msg)
    {
            // Here arg1 is the record id, not a page index, and no reply is sent.
            int id = msg.arg1;
            dbHelper.deleteTrans(id);
    }
	
	protected void onTransList(Message msg)
	{
		Bundle data = msg.getData();

		int maxId = data.getInt("tid");
		int cnt = data.getInt("cnt");
		
		ArrayList<FileRecord> transList = new ArrayList<FileRecord>();
		dbHelper.loadTrans(maxId, cnt, transList );
		
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		// 把更新消息发送到前台页面
		Message m = targetPage.obtainMessage(msg.what,transList);

		targetPage.sendMessage(m);
	}

	protected void onTransSave(Message msg)
	{
		FileRecord ft = (FileRecord) msg.obj;
		dbHelper.saveTrans(ft);
	}
	
	protected void onTransSearch(Message msg)
	{
		Bundle data = msg.getData();
		String key = data.getString("key");
		// The "cnt" value goes in as the second searchTrans argument.
		int maxId = data.getInt("cnt");
		ArrayList<FileRecord> transList = new ArrayList<FileRecord>();
		dbHelper.searchTrans(key, maxId, transList );
		
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		// 把更新消息发送到前台页面
		Message m = targetPage.obtainMessage(msg.what,transList);
		targetPage.sendMessage(m);
	}
    //chat session dealing

    //-------------------------


	protected void onSessionClearLog(Message msg)
	{
			String xid = (String) msg.obj;
			dbHelper.deleteMessage(xid);
	}

	protected void onSessionList(Message msg)
	{
		
		String keyword = (String)msg.obj;
		// Called with fixed arguments 0 and 100 after the keyword.
		ArrayList<ContentInfo> es = dbHelper.listSessions(keyword, 0, 100);
		if(es.size()>0)
		{
			ContentInfo e = es.get(0);
			// Only the first entry's title is replaced by the keyword; the rest keep what
			// listSessions returned.
			e.title = keyword;
		}

		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		// 把更新消息发送到前台页面
		Message m = targetPage.obtainMessage(msg.what,0,0,es);
		targetPage.sendMessage(m);
	}

	protected void onSessionLoad(Message msg)
	{
			Bundle data = msg.getData();
			msg.setData(null);
			Long maxmid = new Long(0);
			Long minmid = new Long(0);
			String guid = data.getString("xid");
			ChatSession s = dbHelper.getSession(guid);
			// Sync state is loaded only for a found session; a missing one is still answered, with
			// null in obj.
			if(s!=null)
				dbHelper.loadSessionSyncState(s);

			Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
			if(targetPage==null) return;
			
			Message m = targetPage.obtainMessage(msg.what,0,0,s);
			m.setData(data);
			// 把更新消息发送到前台页面
			targetPage.sendMessage(m);
	}


    protected void onSessionLoadSync(Message msg)
    {
        // The caller's own ChatSession is filled by loadSessionSyncState and sent back, so the
        // page receives the instance it sent.
        ChatSession s = (ChatSession) msg.obj;
        dbHelper.loadSessionSyncState(s);
    
        // 把加载的会话信息发送到前台页面
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		
		targetPage.sendMessage(targetPage.obtainMessage(msg.what, 0, 0,s));
		
    }

	protected void onSessionSave(Message msg)
	{
			ChatSession session = (ChatSession) msg.obj;
			dbHelper.saveSession(session);
	}

	protected void onSessionSetting(Message msg)
	{
			BaseBundle b = msg.getData();
			String xid = b.getString("xid");
			// A missing "setting" key writes 0.
			int setting = b.getInt("setting", 0);
			dbHelper.updateSetting(xid, setting);
	}

	protected void onSessionStatus(Message msg)
	{
			BaseBundle b = msg.getData();
			String xid = b.getString("xid");
			// A missing "status" key writes 0.
			int status = b.getInt("status", 0);
			dbHelper.updateStatus(xid, status);
	}

	protected void onSessionTitle(Message msg)
	{
			BaseBundle data = msg.getData();
			String xid = data.getString("xid");
			String title = data.getString("title");
			dbHelper.updateTitle(xid, title);
	}

	protected void onSearchSave(Message msg)
	{
			String keyword = (String) msg.obj;
			dbHelper.saveSearch(keyword);
	}


	protected void onSearchHistory(Message msg)
	{
		ArrayList<String> list = new ArrayList<String>();
		dbHelper.loadSearchHistory(20, list);

		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		if(targetPage==null) return;
		// 把更新消息发送到前台页面
		targetPage.sendMessage(targetPage.obtainMessage(msg.what, list));
	}


	protected void onSearch(Message msg)
	{

		// Looked up first because searchMessages is given this page handler and msg.what and
		// delivers results itself; with no page registered nothing is searched.
		Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
		
		if(targetPage==null)
		{
			return;
		}
	
		String keyword = (String) msg.obj;
	
		dbHelper.searchMessages(targetPage,msg.what,keyword);

	}


    protected void onWebsessionInit(Message msg)
    {
        FileMeta2 fds = (FileMeta2) msg.obj;
        // token is the lookup key; a queue built from fds is saved only when none exists, and the
        // page receives whichever queue results.
        WebMsgQueue queue = dbHelper.getWebSession(fds.token);
        if (queue == null) {
            queue = new WebMsgQueue(fds);
            dbHelper.saveWebSession(queue);
        }

        Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
        if(targetPage==null) return;
        targetPage.sendMessage(targetPage.obtainMessage(msg.what, queue));
    }

    protected void onWebsessionLoad(Message msg)
    {
        String market = (String)msg.obj;
        WebMsgQueue q = dbHelper.getWebSession(market);
        // Unlike onWebsessionInit, a missing queue ends here with no reply and nothing created.
        if (q == null) return;
        
        Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
        if(targetPage==null) return;
        targetPage.sendMessage(targetPage.obtainMessage(msg.what, q));
    }

    protected void onWebmsgRecv(Message msg)
    {
            FileMeta2 fds = (FileMeta2) msg.obj;
            dbHelper.saveWebMessage(fds);
            // Runs after the message is saved, using this message's token and expires.
            dbHelper.updateWebMid(fds.token, fds.expires);
    }

    protected void onWebmsgRecvArray(Message msg)
    {
            ArrayList<FileMeta2> list = (ArrayList<FileMeta2>) msg.obj;
            FileMeta2 dim = null;
            for (FileMeta2 fds : list) {
                dbHelper.saveWebMessage(fds);
                dim = fds;
            }
            // Only the last element's token and expires reach updateWebMid; e.g. for three items
            // the third one's values are used, and an empty list saves nothing.
            if(dim == null) return;
            dbHelper.updateWebMid(dim.token, dim.expires);
    }

    protected void onWebmsgLoad(Message msg)
    {
        Bundle data = msg.getData();
        // "offset" becomes the last argument, "max" the middle one and "wxid" the first.
        int maxmid = data.getInt("offset");
        int maxcnt = data.getInt("max");
        String market = data.getString("wxid");
        ArrayList<FileMeta2> webMsgList = dbHelper.loadWebMessages(market, maxcnt, maxmid );

        Handler targetPage = app.getHandler(PageType.values()[msg.arg1]);
        if(targetPage==null) return;
        Message m = targetPage.obtainMessage(msg.what,webMsgList);
        m.setData(data);
        
        targetPage.sendMessage(m);
    }

//--------- the message dispatch of db thread
//-----------------------------------
	protected void closeAndQuit()
	{
	    // Nulling dbHelper lets a later init open a fresh ChatDatabase, possibly on a new file
	    // name.
	    if (dbHelper != null) {
	        dbHelper.close();
	    
	        dbHelper = null;
	    }
	    quit();
	}
	@Override
	public boolean handleMessage(Message msg)
	{
	    // msg.what must be a valid EventType ordinal; an out-of-range value throws here before any
	    // dispatch.
	    EventType type = EventType.values()[msg.what];
	    if (type == EventType.DB_CENTER_LIST)
	        onCenterList(msg);
	    else if (type == EventType.DB_CENTER_UPDATE)
	        onCenterUpdate(msg);
	    else if (type == EventType.DB_CENTER_ADD)
	        onCenterAdd(msg);
	    else if (type == EventType.DB_CENTER_DEL)
	        onCenterDel(msg);
	    if (type == EventType.DB_CENTER_LIST_SESSION)
	        onCenterListSession(msg);
	    else if (type == EventType.DB_CHK_LIST)
	        onChkList(msg);
	    else if (type == EventType.DB_CHK_LOAD)
	        onChkLoad(msg);
        else if (type == EventType.DB_CHK_READED)
            onChkReaded(msg);
	    else if (type == EventType.DB_CHK_SIGNED)
	        onChkSigned(msg);
	    else if (type == EventType.DB_CHK_ADD)
	        onChkAdd(msg);
	    else if (type == EventType.DB_CHK_ENABLE)
	        onChkEnable(msg);
	    else if (type == EventType.DB_CHK_DISABLE)
	        onChkDisable(msg);
	    else if (type == EventType.DB_CHK_DELETE)
	        onChkDelete(msg);
	    else if (type == EventType.DB_CHK_DELETE_GUID)
	        onChkDeleteGuid(msg);
	    else if (type == EventType.MSGLOG_LOAD)
            onMsglogLoad(msg);
        else if (type == EventType.MSGLOG_READED)
            onMsglogReaded(msg);
	    else if (type == EventType.MSGLOG_RECV)
	        onMsglogSave(msg, true);

        else if (type == EventType.MSGLOG_SAVE)
            onMsglogSave(msg, false);
        else if (type == EventType.MSGLOG_SYNC)
            onMsglogSync(msg);
        else if (type == EventType.MSGLOG_DELETE)
            onMsglogDelete(msg);
        
        else if (type == EventType.DB_SESSION_LOAD)
            onSessionLoad(msg);
        else if (type == EventType.DB_SESSION_LOAD_SYNC)
            onSessionLoadSync(msg);
        else if (type == EventType.DB_SESSION_SAVE)
            onSessionSave(msg);
        else if (type == EventType.DB_SESSION_SETTING)
            onSessionSetting(msg);
        else if (type == EventType.DB_SESSION_STATUS)
            onSessionStatus(msg);
        else if (type == EventType.DB_SESSION_CLEARLOG)
            onSessionClearLog(msg);
        else if (type == EventType.DB_SESSION_TITLE)
            onSessionTitle(msg);
        else if (type == EventType.DB_SESSION_LIST)
            onSessionList(msg);
	    else if (type == EventType.MSG_DB_TRANS_SAVE)
		    onTransSave(msg);
		else if (type == EventType.MSG_DB_TRANS_LIST)
		    onTransList(msg);
		else if (type == EventType.MSG_DB_TRANS_SEARCH)
		    onTransSearch(msg);
		else if (type == EventType.MSG_DB_TRANS_DEL)
            onTransDelete(msg);
		else if (type == EventType.MSG_DB_TRANS_CLEAR)
		    onTransClear(msg);
		else if (type == EventType.DB_SEARCH)
		    onSearch(msg);
		else if (type == EventType.DB_SEARCH_HISTORY)
		    onSearchHistory(msg);
		else if (type == EventType.DB_SEARCH_SAVE)
		    onSearchSave(msg);
		else if (type == EventType.DB_INIT)
			onDbInit(msg);
			
		else if (type == EventType.DB_SYNC_LOAD)
			onSyncLoad(msg);
		else if (type == EventType.DB_SYSMSG_LIST)
			onSysmsgList(msg);
        else if (type == EventType.PUSH_SYSMSG)
            onPushSysmsg(msg);

		
		else if (type == EventType.MSG_DB_WEBMSG_LOAD)
		    onWebmsgLoad(msg);
        else if (type == EventType.MSG_DB_WEBSESSION_INIT)
            onWebsessionInit(msg);
        else if (type == EventType.MSG_DB_WEBSESSION_LOAD)
            onWebsessionLoad(msg);
		else if (type == EventType.WEBMSG_RECV)
		    onWebmsgRecv(msg);
        else if (type == EventType.WEBMSG_RECV_ARRAY)
            onWebmsgRecvArray(msg);
        else if (type == EventType.QUIT)
            closeAndQuit();
		else
            return false;
		// true tells Handler the message was consumed; the final else returns false, which lets
		// the Handler's own handleMessage run instead.
		return true;
	}


}
