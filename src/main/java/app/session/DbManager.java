/*
 * Runs database work on one background thread. openDatabase builds the DbHelper, starts the thread
 * and registers its Handler with the application under ComponentType.DB; other components then
 * post EventType messages to that handler. handleMessage picks a method by the event ordinal in
 * msg.what. Each method reads its input from msg.obj, arg1/arg2 or the data Bundle and calls
 * DbHelper. Most queries post the result back, on the same event, to the component whose
 * ComponentType ordinal came in arg1. The dbHelper field is touched both on the caller's thread
 * (openDatabase, shutdown) and on the DB thread, and openDatabase must run before any message is
 * sent.
 */
package app.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.protocol.ConfigData;
import app.protocol.Message2;
import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.FileItem;
import com.nortenix.globalData.Fun.PairUtil;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SearchHistory;
import com.nortenix.globalData.SearchResult;
import com.nortenix.nortenix.IMApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the Handler.Callback of its own Looper, so every handler method runs on this thread, one
 * message at a time in posting order.
 */
public class DbManager extends HandlerThread implements android.os.Handler.Callback
{
	/**
	 * Source of the component handlers used for replies and of loginStamp for the DbHelper.
	 */
	private IMApplication app = null;

	/**
	 * Created in openDatabase and set back to null by quitThread, shutdown or a reset; the handler
	 * methods assume it is non-null.
	 */
	public DbHelper dbHelper = null;
	/**
	 * The database version passed to every DbHelper created in openDatabase.
	 */
	private static int dbVersion = 16;

	public DbManager(IMApplication a)
	{
		super("DbManager");
		app = a;
	}

	/**
	 * Set by openDatabase before start(); read once on the new thread by onLooperPrepared, then
	 * cleared.
	 */
	private boolean resetOnStart = false;
	@Override
	protected void onLooperPrepared()
	{
		super.onLooperPrepared();
		// This runs on the DB thread before the loop starts, so the reset finishes before any
		// queued message is handled, including the DB_INIT that openDatabase posts.
		if (resetOnStart)
		{
			resetOnStart = false;
			dbHelper.resetDb();
		}
    }

	/**
	 * Bound to this thread's Looper with this object as callback; it stays null until the thread
	 * starts, and shutdown uses that to tell whether a thread is running.
	 */
	public Handler handler = null;

	@Override
	public boolean handleMessage(Message msg)
	{
		// msg.what must be an EventType ordinal; a value outside the enum throws
		// ArrayIndexOutOfBoundsException on the DB thread.
		EventType evtype = EventType.values()[msg.what];
		if (evtype == EventType.DB_CENTER_LIST)
		{
			handleCenterList(msg);
		}
		else if (evtype == EventType.DB_CENTER_UPDATE)
		{
			handleCenterUpdate(msg);
		}
		else if (evtype == EventType.DB_CENTER_ADD)
		{
			handleCenterAdd(msg);
		}
		else if (evtype == EventType.DB_CENTER_DEL)
		{
			handleCenterDel(msg);
		}

		// The four center events handled above also pass through this second chain, match nothing
		// in it and reach the final else, so the callback returns false for them and Handler then
		// calls its own handleMessage, which a plain Handler leaves empty.
		if (evtype == EventType.DB_CENTER_LIST_SESSION)
		{
			handleCenterListSession(msg);
		}
		else if (evtype == EventType.DB_CHK_LIST)
		{
			handleChkList(msg);
		}
		else if (evtype == EventType.DB_CHK_LOAD)
		{
			handleChkLoad(msg);
		}
		else if (evtype == EventType.DB_CHK_READED)
		{
			handleChkReaded(msg);
		}
		else if (evtype == EventType.DB_CHK_SIGNED)
		{
			handleChkSigned(msg);
		}
		else if (evtype == EventType.DB_CHK_ADD)
		{
			handleChkAdd(msg);
		}
		else if (evtype == EventType.DB_CHK_ENABLE)
		{
			handleChkEnable(msg);
		}
		else if (evtype == EventType.DB_CHK_DISABLE)
		{
			handleChkDisable(msg);
		}
		else if (evtype == EventType.DB_CHK_DELETE)
		{
			handleChkDelete(msg);
		}
		else if (evtype == EventType.DB_CHK_DELETE_GUID)
		{
			handleChkDeleteGuid(msg);
		}

		else if (evtype == EventType.MSGLOG_LOAD)
		{
			handleMsgLogLoad(msg);
		}
		else if (evtype == EventType.MSGLOG_SAVE)
		{
			handleMsgLogSave(msg);
		}
		else if (evtype == EventType.MSGLOG_READED)
		{
			handleMsgLogReaded(msg);
		}
		else if (evtype == EventType.MSGLOG_WITHDRAW)
			handleMsgLogWithdraw(msg);
		else if (evtype == EventType.MSGLOG_DELETE)
		{
			handleMsgLogDelete(msg);
		}

		else if (evtype == EventType.DB_SESSION_LOAD)
		{
			handleSessionLoad(msg);
		}
		else if (evtype == EventType.DB_SESSION_LOAD_SYNC)
		{
			handleSessionLoadSync(msg);
		}
		else if (evtype == EventType.DB_SESSION_SAVE)
		{
			handleSessionSave(msg);
		}
		else if (evtype == EventType.DB_SESSION_SETTING)
		{
			handleSessionSetting(msg);
		}
		else if (evtype == EventType.DB_SESSION_STATUS)
		{
			handleSessionStatus(msg);
		}
		else if (evtype == EventType.DB_SESSION_CLEARLOG)
		{
			handleClearLog(msg);
		}
		else if (evtype == EventType.DB_SESSION_TITLE)
		{
			handleSessionTitle(msg);
		}
		else if (evtype == EventType.DB_SESSION_LIST)
		{
			handleSessionList(msg);
		}

		else if (evtype == EventType.MSG_DB_TRANS_SAVE)
		{
			handleTransSave(msg);
		}
		else if (evtype == EventType.MSG_DB_TRANS_LIST)
		{
			handleTransList(msg);
		}
		else if (evtype == EventType.MSG_DB_TRANS_SEARCH)
		{
			handleTransSearch(msg);
		}
		else if (evtype == EventType.MSG_DB_TRANS_DEL)
		{
			handleTransDelete(msg);
		}
		else if (evtype == EventType.MSG_DB_TRANS_CLEAR)
		{
			handleTransClear(msg);
		}

		else if (evtype == EventType.DB_SEARCH)
		{
			handleSearch(msg);
		}
		else if (evtype == EventType.DB_SEARCH_HISTORY)
		{
			handleSearchHistory(msg);
		}
		else if (evtype == EventType.DB_SEARCH_SAVE)
		{
			handleSearchSave(msg);
		}
		else if (evtype == EventType.DB_INIT)
		{
			handleInit(msg);
		}
		else if (evtype == EventType.DB_SYNC_LOAD)
		{
			handleSyncLoad(msg);
		}

		else if (evtype == EventType.DB_SYSMSG_LIST)
		{
			handleSysMsgList(msg);
		}
		else if (evtype == EventType.PUSH_SYSMSG)
		{
			handlePushSysMsg(msg);
		}

		else if (evtype == EventType.MSG_DB_WEBMSG_LOAD)
		{
			handleWebMsgLoad(msg);
		}
		else if (evtype == EventType.MSG_DB_WEBSESSION_INIT)
		{
			handleWebSessionInit(msg);
		}
		else if (evtype == EventType.MSG_DB_WEBSESSION_LOAD)
		{
			handleWebSessionLoad(msg);
		}
		else if (evtype == EventType.WEBMSG_RECV)
		{
			handleWebMsgRecv(msg);
		}
		else if (evtype == EventType.WEBMSG_RECV_ARRAY)
		{
			handleWebMsgRecvArray(msg);
		}

		else if (evtype == EventType.QUIT)
		{
			quitThread();
		}
		else return false;
		return true;
	}

	/**
	 * The database file name comes from cfg.startTime. For example, startTime 5 gives
	 * "5_nortenix.db".
	 */
	public void openDatabase(ConfigData cfg, boolean renew)
	{
		// Stored before start() so onLooperPrepared on the new thread sees it; a call with renew
		// false also clears a flag left from an earlier call.
		resetOnStart = renew;
		String dbn = cfg.startTime+"_nortenix.db";
		if (resetOnStart)	//重置数据库
		{
			// Reset path: the running thread is stopped and the old helper's tables dropped and
			// closed before the file is deleted and a new helper is built below.
			if (isAlive()) quit();
			if (dbHelper != null)
			{
				dbHelper.dropAll();
				dbHelper.close();
				dbHelper = null;
			}
			File dbf = new File(dbn);
			dbf.delete();
			try {Thread.sleep(100);} catch (InterruptedException e) {Logger.logDebug(GlobalConfig.appName, "Delete_old_database");}
		}
		// A helper left from an earlier call without renew is reused as it is.
		if (dbHelper == null) dbHelper = new DbHelper(app.loginStamp, app, dbn, null, dbVersion);
		// getLooper blocks until the new thread has a Looper, so the Handler can be built right
		// after start(); a thread that is already alive keeps its existing handler and
		// registration.
		if (!isAlive()) {start(); handler = new Handler(getLooper(), this);
				app.setHandler(ComponentType.DB, handler);}
		// DB_INIT carries the ConfigData to handleInit, which therefore runs after any reset done
		// in onLooperPrepared.
		Message msg = handler.obtainMessage(EventType.DB_INIT.ordinal(), 0, 0, cfg);
		handler.sendMessage(msg);
	}


	/**
	 * The handler is unregistered first, so senders using app.getHandler stop queuing work for
	 * this thread. A started thread closes the helper itself: QUIT goes ahead of the queued
	 * messages, runs once the message in hand is done, and its quit() discards the rest.
	 */
	public void shutdown()
	{
		app.setHandler(ComponentType.DB, null);
		if (handler != null)
		{
			handler.sendMessageAtFrontOfQueue(handler.obtainMessage(EventType.QUIT.ordinal()));
			return;
		}
		if (dbHelper != null)
		{
			dbHelper.close();
			dbHelper = null;
		}
		quit();
	}

	/**
	 * Runs on the DB thread for QUIT, so closing the helper cannot overlap a handler that is using
	 * it; quit() then ends the loop and drops the messages still queued.
	 */
	protected void quitThread()
	{
		if (dbHelper != null)
		{
			dbHelper.close();
			dbHelper = null;
		}
		quit();
	}


	/**
	 * Answers the SERVICE component rather than arg1, with the last check id in arg1 and the same
	 * ConfigData in obj; with no SERVICE handler the id is read and dropped.
	 */
	protected void handleInit(Message msg)
	{
		ConfigData cfgData = (ConfigData)msg.obj;
		int seqChkId = dbHelper.getLastChkId();
		Handler handler = app.getHandler(ComponentType.SERVICE);
		if (handler == null) return;
		Message dmsg = handler.obtainMessage(EventType.DB_INIT.ordinal(), seqChkId, 0, cfgData);
		handler.sendMessage(dmsg);
	}

	/**
	 * The stored sync state goes to SERVICE as the data Bundle of a DB_SYNC_LOAD message.
	 */
	protected void handleSyncLoad(Message msg)
	{
		Bundle bundle = dbHelper.loadSyncState();
		Handler handler = app.getHandler(ComponentType.SERVICE);
		if (handler == null) return;
		Message wmsg = handler.obtainMessage(EventType.DB_SYNC_LOAD.ordinal());
		wmsg.setData(bundle);
		handler.sendMessage(wmsg);
	}

	protected void handleWebMsgRecv(Message msg)
	{
		FileInfo file = (FileInfo)msg.obj;
		dbHelper.saveWebMsg(file);
		dbHelper.updateWebMid(file.localName, file.fileSize);
	}

	/**
	 * Saves every FileInfo in the list but calls updateWebMid once, with the last element: for a
	 * list of three files, the third one's localName and fileSize. An empty list saves nothing and
	 * returns at the null check.
	 */
	protected void handleWebMsgRecvArray(Message msg)
	{
		FileInfo file = null;
		ArrayList<FileInfo> list = (ArrayList<FileInfo>)msg.obj;
		for (FileInfo nfile : list)
		{
			file = nfile;
			dbHelper.saveWebMsg(file);
		}
		if (file == null) return;
		dbHelper.updateWebMid(file.localName, file.fileSize);
	}

	/**
	 * Reads offset, max and wxid, and replies to the arg1 component on the same event with the
	 * files in obj and the request Bundle attached again, so the requester gets its paging values
	 * back.
	 */
	protected void handleWebMsgLoad(Message msg)
	{
		Bundle bundle = msg.getData();
		int offset = bundle.getInt("offset");
		int mid = bundle.getInt("max");
		String wxid = bundle.getString("wxid");
		ArrayList<FileInfo> files = dbHelper.getWebMsgs(wxid, mid, offset);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message wmsg = handler.obtainMessage(msg.what, files);
		wmsg.setData(bundle);
		handler.sendMessage(wmsg);
	}

	/**
	 * Finds the session by the file's localName or creates and stores one from the file, so a
	 * reply always carries a session when the target handler exists.
	 */
	protected void handleWebSessionInit(Message msg)
	{
		FileInfo file = (FileInfo)msg.obj;
		WebMsgQueue websess = dbHelper.getWebSession(file.localName);
		if (websess == null)
		{
			websess = new WebMsgQueue(file);
			dbHelper.saveWebSession(websess);
		}
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		// The reply goes out as the event the caller gave in arg2 (MSG_DB_WEBSESSION_LOAD).
		Message nmsg = handler.obtainMessage(msg.arg2, websess);
		handler.sendMessage(nmsg);
	}

	/**
	 * Unlike handleWebSessionInit, a title with no stored session sends no reply at all.
	 */
	protected void handleWebSessionLoad(Message msg)
	{
		WebMsgQueue websess = null;
		String title = (String)msg.obj;
		websess = dbHelper.getWebSession(title);
		if (websess == null) return;
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, websess);
		handler.sendMessage(nmsg);
	}

	/**
	 * cnt is the limit; the Bundle is moved from the request to the reply so the requester
	 * receives its cnt and offset with the items.
	 */
	protected void handleCenterList(Message msg)
	{
		Bundle bundle = msg.getData();
		int limit = bundle.getInt("cnt");
		int offset = bundle.getInt("offset");
		msg.setData(null);
		ArrayList<ChatItem> items = dbHelper.getCenterItems(limit, offset);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, items);
		nmsg.setData(bundle);
		handler.sendMessage(nmsg);
	}

	/**
	 * arg2 is passed to getPinnedCenterItems and returned in the reply's arg2.
	 */
	protected void handleCenterListSession(Message msg)
	{
		ArrayList<ChatItem> items = dbHelper.getPinnedCenterItems(msg.arg2);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, msg.arg2, items);
		handler.sendMessage(nmsg);
	}

	/**
	 * Updates without replying; the ChatItem in obj carries the flags value set by its sender.
	 */
	protected void handleCenterUpdate(Message msg)
	{
		ChatItem item = (ChatItem)msg.obj;
		dbHelper.updateCenter(item);
	}

	/**
	 * Saves the item, then sends the same object back on the same event to the arg1 component;
	 * MessageCenter.addCenterItem names SERVICE there.
	 */
	protected void handleCenterAdd(Message msg)
	{
		ChatItem item = (ChatItem)msg.obj;
		dbHelper.saveCenter(item);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, item);
		handler.sendMessage(nmsg);
	}

	/**
	 * obj must be a Long id; no reply is sent.
	 */
	protected void handleCenterDel(Message msg)
	{
		Long cid = (Long)msg.obj;
		dbHelper.deleteCenter(cid);
	}

	/**
	 * The value under "sid" is passed as the first argument of loadSysMsgs and "cnt" as the limit;
	 * loadSysMsgs fills the list that goes to the arg1 component.
	 */
	protected void handleSysMsgList(Message msg)
	{
		Bundle bundle = msg.getData();
		int ntime = bundle.getInt("sid");
		int limit = bundle.getInt("cnt");
		ArrayList<Progress> list = new ArrayList<Progress>();
		dbHelper.loadSysMsgs(ntime, limit, list);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, list);
		handler.sendMessage(nmsg);
	}

	/**
	 * arg1 picks the payload: 0 ignores the message, 1 means obj is one Progress, and any other
	 * value means obj is an ArrayList of Progress.
	 */
	protected void handlePushSysMsg(Message msg)
	{
		if (msg.arg1 == 0) return;
		if (msg.arg1 == 1)
		{
			Progress prog = (Progress)msg.obj;
			dbHelper.saveSysMsg(prog);
		}
		else
		{
			ArrayList<Progress> prog = (ArrayList<Progress>)msg.obj;
			dbHelper.saveSysMsgs(prog);
		}
	}

	/**
	 * Reads type, folder and cnt as ints and max and min as longs (passed as guid1 and guid2),
	 * then replies with the records and the echoed Bundle.
	 */
	protected void handleChkList(Message msg)
	{
		Bundle bundle = msg.getData();
		int ntype = bundle.getInt("type");
		long guid1 = bundle.getLong("max");
		long guid2 = bundle.getLong("min");
		int limit = bundle.getInt("cnt");
		int month = bundle.getInt("folder");
		ArrayList<RecordData> items = dbHelper.getChkList(ntype, month, guid1, guid2, limit);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, items);
		nmsg.setData(bundle);
		handler.sendMessage(nmsg);
	}

	/**
	 * obj is the guid String; the record found is sent to the arg1 component even when it is null.
	 */
	protected void handleChkLoad(Message msg)
	{
		String guid = (String)msg.obj;
		RecordData rd = dbHelper.getChk(guid);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, rd);
		handler.sendMessage(nmsg);
	}

	/**
	 * Takes a Long id in obj and calls setChkBit1 without replying, as the other flag handlers
	 * below do.
	 */
	protected void handleChkReaded(Message msg)
	{
		Long sid = (Long)msg.obj;
		dbHelper.setChkBit1(sid);
	}

	protected void handleChkSigned(Message msg)
	{
		Long sid = (Long)msg.obj;
		dbHelper.setChkBit8(sid);
	}

	protected void handleChkAdd(Message msg)
	{
		RecordData data = (RecordData)msg.obj;
		dbHelper.saveChk(data);
	}

	/**
	 * Enable and disable are inverse calls on one flag: clearChkBit4 here, setChkBit4 in
	 * handleChkDisable.
	 */
	protected void handleChkEnable(Message msg)
	{
		Long sid = (Long)msg.obj;
		dbHelper.clearChkBit4(sid);
	}

	protected void handleChkDisable(Message msg)
	{
		Long sid = (Long)msg.obj;
		dbHelper.setChkBit4(sid);
	}

	protected void handleChkDelete(Message msg)
	{
		Long sid = (Long)msg.obj;
		dbHelper.deleteChk(sid);
	}

	/**
	 * Same deletion as handleChkDelete, but keyed by the guid String instead of a Long id.
	 */
	protected void handleChkDeleteGuid(Message msg)
	{
		String guid = (String)msg.obj;
		dbHelper.deleteChkByGuid(guid);
	}

	protected void handleClearLog(Message msg)
	{
		String title = (String)msg.obj;
		dbHelper.deleteMsg(title);
	}

	/**
	 * Reads maxmid as a long, pagecnt as the limit and xid as the title; replies with the messages
	 * and the echoed Bundle.
	 */
	protected void handleMsgLogLoad(Message msg)
	{
		Bundle bundle = msg.getData();
		long mid = bundle.getLong("maxmid");
		int limit = bundle.getInt("pagecnt");
		String title = bundle.getString("xid");
		ArrayList<Message2> items = dbHelper.getMessages(title, mid, limit);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, items);
		nmsg.setData(bundle);
		handler.sendMessage(nmsg);
	}

	/**
	 * The sync state is saved from the message's duration and fileSize only when chatId is not an
	 * empty pair; a message with an empty chatId is stored without touching it.
	 */
	protected void handleMsgLogSave(Message msg)
	{
		Message2 m = (Message2)msg.obj;
		dbHelper.saveMessage(m);
		if (!PairUtil.isEmptyPair(m.chatId))
			dbHelper.saveSyncState(m.duration, m.fileSize);
	}

	protected void handleMsgLogReaded(Message msg)
	{
		Bundle prop = (Bundle)msg.obj;
		String title = prop.getString("xid");
		long my = prop.getLong("my");
		long obj = prop.getLong("obj");
		dbHelper.updateReadState(title, my, obj);
	}

	protected void handleMsgLogWithdraw(Message msg)
	{
		Message2 m = (Message2)msg.obj;
		// The recalled message is found through recallInfo.recallTime, and the withdraw message itself
		// is not deleted.
		dbHelper.deleteMessage(m.chatId, m.recallInfo.recallTime);
		if (!PairUtil.isEmptyPair(m.chatId))
			dbHelper.saveSyncState(m.duration, m.fileSize);
	}

	/**
	 * Deletion is keyed on chatId and duration, whereas withdraw uses recallInfo.recallTime.
	 */
	protected void handleMsgLogDelete(Message msg)
	{
		Message2 m = (Message2)msg.obj;
		dbHelper.deleteMessage(m.chatId, m.duration);
	}

	/**
	 * The session is looked up by xid and its message ids loaded into it; a missing session is
	 * still answered, with null in obj and the request Bundle attached.
	 */
	protected void handleSessionLoad(Message msg)
	{
		Bundle bundle = msg.getData();
		msg.setData(null);
		Long next = new Long(0);
		Long max = new Long(0);
		String xid = bundle.getString("xid");
		Session sess = dbHelper.getSession(xid);
		if (sess != null) dbHelper.loadMsgIds(sess);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, sess);
		nmsg.setData(bundle);
		handler.sendMessage(nmsg);
	}

	/**
	 * The caller's Session in obj is filled by loadMsgIds and the same object sent back to the
	 * arg1 component.
	 */
	protected void handleSessionLoadSync(Message msg)
	{
		Session sess = (Session)msg.obj;
		dbHelper.loadMsgIds(sess);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, sess);
		handler.sendMessage(nmsg);
	}

	protected void handleSessionSave(Message msg)
	{
		Session sess = (Session)msg.obj;
		dbHelper.saveSession(sess);
	}

	/**
	 * A missing "setting" key stores 0.
	 */
	protected void handleSessionSetting(Message msg)
	{
		Bundle bundle = msg.getData();
		String title = bundle.getString("xid");
		int setting = bundle.getInt("setting", 0);
		dbHelper.updateSetting(title, setting);
	}

	/**
	 * A missing "status" key stores 0.
	 */
	protected void handleSessionStatus(Message msg)
	{
		Bundle bundle = msg.getData();
		String title = bundle.getString("xid");
		int status = bundle.getInt("status", 0);
		dbHelper.updateStatus(title, status);
	}

	protected void handleSessionTitle(Message msg)
	{
		Bundle bundle = msg.getData();
		String title = bundle.getString("xid");
		String newtitle = bundle.getString("title");
		dbHelper.updateTitle(title, newtitle);
	}

	/**
	 * Searches with arguments 0 and 100 and stamps the search word on the first result only; an
	 * empty result list is still sent back.
	 */
	protected void handleSessionList(Message msg)
	{
		String title = (String)msg.obj;
		ArrayList<SearchResult> rets = dbHelper.searchSessions(title, 0, 100);
		if (rets.size() > 0) rets.get(0).keyword = title;
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, 0, 0, rets);
		handler.sendMessage(nmsg);
	}

	protected void handleTransSave(Message msg)
	{
		FileItem item = (FileItem)msg.obj;
		dbHelper.saveTransfer(item);
	}

	protected void handleTransList(Message msg)
	{
		Bundle bundle = msg.getData();
		int tid = bundle.getInt("tid");
		int count = bundle.getInt("cnt");
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		dbHelper.loadTransfers(tid, count, items);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, items);
		handler.sendMessage(nmsg);
	}

	protected void handleTransSearch(Message msg)
	{
		Bundle bundle = msg.getData();
		String key = bundle.getString("key");
		int count = bundle.getInt("cnt");
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		dbHelper.searchTransfers(key, count, items);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, items);
		handler.sendMessage(nmsg);
	}

	/**
	 * Here arg1 is the transfer key, not a component ordinal, and nothing is replied.
	 */
	protected void handleTransDelete(Message msg)
	{
		int key = msg.arg1;
		dbHelper.deleteTrans(key);
	}

	/**
	 * arg1 equal to 1 also deletes the files on disk: up to 100000 records are loaded from
	 * Integer.MAX_VALUE and each filePath removed before clearTrans runs; File.delete returns
	 * false on failure and that result is ignored.
	 */
	protected void handleTransClear(Message msg)
	{
		if (msg.arg1 == 1)
		{
			ArrayList<FileItem> items = new ArrayList<FileItem>();
			dbHelper.loadTransfers(Integer.MAX_VALUE, 100000, items);
			for (FileItem item : items)
			{
				File f = new File(item.filePath);
				f.delete(); // 删除文件
			}
		}
		dbHelper.clearTrans();
	}

	/**
	 * The requester's handler and event are handed to searchAll, which posts the results itself;
	 * with no handler for arg1 the search does not run.
	 */
	protected void handleSearch(Message msg)
	{
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		String word = (String)msg.obj;
		dbHelper.searchAll(handler, msg.what, word);
	}

	/**
	 * Loads search history with a limit of 20 and sends the list to the arg1 component.
	 */
	protected void handleSearchHistory(Message msg)
	{
		ArrayList<SearchHistory> histories = new ArrayList<SearchHistory>();
		dbHelper.loadSearchHistory(20, histories);
		Handler handler = app.getHandler(ComponentType.values()[msg.arg1]);
		if (handler == null) return;
		Message nmsg = handler.obtainMessage(msg.what, histories);
		handler.sendMessage(nmsg);
	}

	protected void handleSearchSave(Message msg)
	{
		String key = (String)msg.obj;
		dbHelper.saveSearch(key);
	}
}
