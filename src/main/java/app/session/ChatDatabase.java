/*
 * Stores one account's chat data in an SQLite database: sessions, per-session messages split
 * across sixteen tables, a notification center, checklist items ("chk"), file transfers, web
 * sessions and their messages, system messages, search history, and a packed sync cursor. onCreate
 * builds every table. onUpgrade either adds one column or drops and recreates all tables. Message
 * rows go to table "msg" plus the last character of the session xid. Each saveMessage also copies
 * the message's msgid and sync onto the matching session row. searchMessages runs a multi-table
 * search on the calling thread and streams results to a UI Handler in batches, finishing with an
 * empty batch.
 */
package app.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.data.AppConfig;
import app.data.AppLog;
import app.data.ContentInfo;
import app.data.FileEntry;
import app.data.FileMeta2;
import app.data.FileRecord;
import app.data.Settings;
import app.data.Snapshot;
import app.data.TransferState2;
import app.protocol.ChatItem;
import app.protocol.MsgProtocol;

import com.nortenix.globalData.Fun;

import java.util.ArrayList;

public class ChatDatabase extends SQLiteOpenHelper {
	/**
	 * Account identifier passed to the constructor as sid.
	 */
	protected long accountId;
	/**
	 * The sixteen characters that name the message tables msg0 through msgF; onCreate,
	 * dropAllTables and searchMessages all loop over this string, so the table set depends on it.
	 */
	protected String hexDigits = "0123456789ABCDEF";

	public ChatDatabase(long sid, Context cx, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(cx, name, factory, version);
		this.accountId = sid;
	}

	/**
	 * Sets the session row's msgid and sync to the values of the message just stored, so the
	 * session's latest-message position follows saveMessage. The match on xid is exact, and no row
	 * changes if the session was never saved.
	 */
	private void updateSessionSync(String xid, long msgid, long sync) {
		ContentValues cv = new ContentValues();
		cv.put("msgid", msgid);
		cv.put("sync", sync);
		SQLiteDatabase db = getReadableDatabase();
		db.update("session", cv, "xid=?", new String[] { xid });
		cv.clear();
	}

	// ////////////////////////////////////////////////////////////////////////
	// SEARCH SECTION..
	// ////////////////////////////////////////////////////////////////////////
	public void searchMessages(Handler uiHandler, int msg, String key) {
		// Results go out in batches: up to 5 sessions by title, then up to 5 checklist items by
		// title, then up to 2 content matches from each of the 16 message tables. Every non-empty
		// batch is sent as its own Message with what=msg. The list is replaced after each send, so
		// the final send always carries an empty list and marks the end of the search.
		ArrayList list = new ArrayList();
		String limit, where;
		String[] fields;

		limit = String.valueOf(5);
		where = "title like ?";
		// The key is wrapped as %key% and bound as a parameter, so a LIKE wildcard typed by the
		// user still acts as a wildcard. Quotes in the key cannot break the SQL.
		fields = new String[] { "%" + key + "%" };
		String[] columns = new String[] { "title", "xid" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "session", columns, where, fields, null,
				null, " msgid desc", limit);

		if (cr.moveToFirst()) {
			while (cr.isAfterLast() == false) {
				ContentInfo c = new ContentInfo();
				// itemType 3 marks a session hit. Checklist hits use 5–8 and message hits use 4.
				c.itemType = 3;
				c.keyword = Fun.copyString(key);
				c.title = cr.getString(0);
				c.targetId = cr.getString(1);

				list.add(c);
				cr.moveToNext();
			}
		}

		cr.close();

		if (list.size() > 0)
		{
			Message response = uiHandler.obtainMessage(msg, 0, 0, list);
			uiHandler.sendMessage(response);
			list = new ArrayList();
		}

		columns = new String[] { "rid", "guid", "type", "title", "sender",
				"sendt" };
		cr = db.query(false, "chk", columns, where, fields, null, null,
				" chkid desc", limit);

		if (cr.moveToFirst()) {
			while (cr.isAfterLast() == false) {
				ContentInfo c = new ContentInfo();
				c.keyword = Fun.copyString(key);
				c.itemId = cr.getInt(0);
				c.targetId = cr.getString(1);

				// Maps stored chk types to display item types: 8→5, 6→6, 19→7, 16→8. Any other
				// type leaves itemType unassigned.
				int type = cr.getInt(2);
				if (type == 8)
					c.itemType = 5;
				else if (type == 6)
					c.itemType = 6;
				else if (type == 19)
					c.itemType = 7;
				else if (type == 16)
					c.itemType = 8;

				c.title = cr.getString(3);

				c.sender = cr.getLong(4);
				c.time = cr.getLong(5);

				list.add(c);
				cr.moveToNext();
			}

		}

		cr.close();

		if (list.size() > 0)
		{
			Message response = uiHandler.obtainMessage(msg, 0, 0, list);
			uiHandler.sendMessage(response);
			list = new ArrayList();
		}

		// From here each message table is capped at 2 hits, so a full search returns at most 32
		// message results.
		limit = String.valueOf(2);
		for (int i = 0; i < hexDigits.length(); i++) {
			where = "content like ?";

			String table2 = "msg" + hexDigits.charAt(i);

			fields = new String[] { "%" + key + "%" };
			String[] columns2 = new String[] { "xid", "msgid", "sender",
					"title", "content" };
			Cursor c2 = db.query(false, table2, columns2, where, fields, null,
					null, " rowid desc", limit);
			if (c2.moveToFirst()) {
				while (c2.isAfterLast() == false) {
					ContentInfo c = new ContentInfo();
					c.itemType = 4;
					c.keyword = Fun.copyString(key);
					c.targetId = c2.getString(0);

					c.itemId = c2.getLong(1);
					// The upper 32 bits of msgid carry the time. For example, msgid
					// 0x0000000500000003 gives time 5.
					c.time = c.itemId >> 32;
					c.sender = c2.getLong(2);
					c.title = c2.getString(3);
					c.content = c2.getString(4);

					c2.moveToNext();
					list.add(c);
				}
			}
			c2.close();

			if (list.size() > 0)
			{
				Message response = uiHandler.obtainMessage(msg, 0, 0, list);
				uiHandler.sendMessage(response);
				list = new ArrayList();
			}
		}

		Message response = uiHandler.obtainMessage(msg, 0, 0, list);
		uiHandler.sendMessage(response);
		list = new ArrayList();
	}

	/**
	 * Appends up to count of the newest search entries to arr. It then trims the table: when arr
	 * reaches count, every row older than the smallest sid read is deleted. Example: count 10
	 * returning sids 30..21 deletes all rows with sid<21, so the table never grows past what is
	 * shown.
	 */
	public void loadSearchHistory(int count, ArrayList arr) {
		String limit;

		limit = String.valueOf(count);

		String where = null;
		String[] columns = new String[] { "sid", "title" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "search", columns, where, null, null, null,
				" sid desc ", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return;
		}

		// Starts at the largest unsigned 32-bit value so that the first sid read always becomes
		// the minimum.
		long msgmax = AppConfig.maxUnsignedInt;

		while (cr.isAfterLast() == false) {
			FileEntry entry = new FileEntry();

			entry.id = cr.getInt(0);
			entry.title = cr.getString(1);
			cr.moveToNext();

			arr.add(entry);

			if (entry.id < msgmax)
				msgmax = entry.id;
		}

		cr.close();

		// arr.size() also counts any entries the caller put in arr beforehand.
		if (arr.size() >= count)
			db.delete("search", "sid<" + msgmax, null);
	}

	/**
	 * Deletes any earlier row with the same text before inserting. A repeated search therefore
	 * moves to the newest sid instead of appearing twice. Null or empty input is ignored.
	 */
	public void saveSearch(String search) {
		if (search == null || search.length() <= 0)
			return;

		String where = "title=?";
		String[] args = new String[] { search };
		SQLiteDatabase db = getWritableDatabase();
		db.delete("search", where, args);

		ContentValues cv = new ContentValues();
		cv.put("title", search);
		db.insert("search", null, cv);
	}

	// ////////////////////////////////////////////////////////////////////////
	// SESSION SECTION..
	// ////////////////////////////////////////////////////////////////////////
	public ArrayList listSessions(String key, int start, int count) {
		String where = "title like ?";
		String[] args = new String[] { "%" + key + "%" };

		String limit = String.valueOf(count);
		if (start > 0)
			limit += " offset " + String.valueOf(start);

		ArrayList list = new ArrayList();
		String[] columns = new String[] { "xid", "title" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "session", columns, where, args, null,
				null, " msgid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return list;
		}

		while (cr.isAfterLast() == false) {
			ContentInfo c = new ContentInfo();
			c.itemType = 3;

			c.targetId = cr.getString(0);
			c.title = cr.getString(1);

			cr.moveToNext();
			list.add(c);
		}
		cr.close();

		return list;
	}

	/**
	 * Loads one session by xid, or returns null when the xid is longer than AppConfig.bufferSize
	 * or no row matches. The lookup uses the upper-cased xid, matching how saveSession stores
	 * keys.
	 */
	public ChatSession getSession(String xid) {
		if (xid.length() > AppConfig.bufferSize)
			return null;

		String where = "xid=?";
		String[] columns = new String[] { "creator", "a1", "a2", "status",
				"title", "dept", "staff", "allow", "disallow", "setting",
				"objread", "readed", "msgid", "sync" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "session", columns, where,
				new String[] { xid.toUpperCase() }, null, null, null, null);
		if (cr.moveToFirst() == false || cr.isAfterLast() == true) {
			cr.close();
			return null;
		}

		ChatSession s = new ChatSession(xid);

		s.creator = cr.getLong(0);
		s.a1 = cr.getLong(1);
		s.a2 = cr.getLong(2);

		s.status = cr.getInt(3);
		s.title = cr.getString(4);
		s.dept = cr.getString(5);
		s.staff = cr.getString(6);
		s.allow = cr.getString(7);
		s.disallow = cr.getString(8);

		s.setting = cr.getInt(9);
		s.objRead = cr.getLong(10);
		s.readId = cr.getLong(11);
		s.msgId = cr.getLong(12);
		s.sync = cr.getLong(13);

		// The upper 32 bits of msgid hold the message time, so msgTime is derived rather than
		// stored.
		s.msgTime = (s.msgId >> 32);
		cr.close();

		// The returned session keeps the caller's xid unless its length equals bufferSize, in
		// which case the upper-cased form is used.
		if (xid.length() == AppConfig.bufferSize)
			s.xid = xid.toUpperCase();

		return s;
	}

	/**
	 * Writes the whole session row under the upper-cased xid. It returns false for an empty xid,
	 * or when both dept and staff are empty.
	 */
	public boolean saveSession(ChatSession s) {
		if (s.xid == null || s.xid.length() == 0)
			return false;

		if ((s.dept == null || s.dept.length() == 0)
				&& (s.staff == null || s.staff.length() == 0))
			return false;

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("xid", s.xid.toUpperCase());

		cv.put("creator", s.creator);
		cv.put("a1", s.a1);
		cv.put("a2", s.a2);

		cv.put("status", s.status);
		cv.put("title", s.title);

		cv.put("staff", s.staff);
		cv.put("dept", s.dept);

		cv.put("allow", s.allow);
		cv.put("disallow", s.disallow);

		cv.put("setting", s.setting);
		cv.put("readed", s.readId);
		cv.put("objread", s.objRead);

		cv.put("msgid", s.msgId);
		cv.put("sync", s.sync);

		// CONFLICT_REPLACE deletes any existing row with this xid and inserts the new one, so
		// every column is overwritten. The update below runs only when the insert reports -1.
		long id = db.insertWithOnConflict("session", null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (id == -1) {
			int filter = db.update("session", cv, "xid=?", new String[] { s.xid });
			return (filter > 0);
		}

		return true;
	}

	/**
	 * Stores the local read position (readed) and the peer's read position (objread) for one
	 * session.
	 */
	protected void updateReadState(String xid, long readid, long objid) {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("readed", readid);
		cv.put("objread", objid);
		db.update("session", cv, "xid=?", new String[] { xid });
		cv.clear();
	}

	/**
	 * Each of these single-column updaters matches xid exactly, with no upper-casing, and does
	 * nothing when no row matches.
	 */
	protected void updateSetting(String xid, int setting) {
		ContentValues cv = new ContentValues();
		cv.put("setting", setting);
		SQLiteDatabase db = getReadableDatabase();
		db.update("session", cv, "xid=?", new String[] { xid });
		cv.clear();
	}

	protected void updateStatus(String xid, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		SQLiteDatabase db = getReadableDatabase();
		db.update("session", cv, "xid=?", new String[] { xid });
		cv.clear();
	}

	/**
	 * Skips the update when either xid or title is null or empty, so a session title is never
	 * blanked through this path.
	 */
	protected void updateTitle(String xid, String title) {
		if (xid == null || xid.length() <= 0)
			return;
		if (title == null || title.length() <= 0)
			return;

		ContentValues cv = new ContentValues();
		cv.put("title", title);
		SQLiteDatabase db = getReadableDatabase();
		db.update("session", cv, "xid=?", new String[] { xid });
		cv.clear();
	}

	// ////////////////////////////////////////////////////////////////////////
	// SYSMSG SECTION..
	// ////////////////////////////////////////////////////////////////////////
	public void loadSysMessages(int msgid, int count, ArrayList list) {
		String limit, where;

		limit = String.valueOf(count);
		where = "sid<'" + msgid + "'";

		String[] columns = new String[] { "sid", "guid", "type", "sendt",
				"title", "content" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "sysmsg", columns, where, null, null, null,
				" sid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return;
		}

		while (cr.isAfterLast() == false) {
			TransferState2 sysMsg = new TransferState2();

			sysMsg.id = cr.getInt(0);
			sysMsg.guid = cr.getString(1);
			sysMsg.type = cr.getInt(2);
			sysMsg.sendTime = cr.getLong(3);
			sysMsg.title = cr.getString(4);
			sysMsg.content = cr.getString(5);

			cr.moveToNext();
			list.add(sysMsg);
		}

		cr.close();
	}

	/**
	 * Inserts one system message. guid is UNIQUE in sysmsg, so a repeated guid is not stored a
	 * second time, yet the method still returns true.
	 */
	public boolean saveSysMessage(TransferState2 sysMsg) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("guid", sysMsg.guid);
		cv.put("type", sysMsg.type);
		cv.put("sendt", sysMsg.sendTime);
		cv.put("title", sysMsg.title);
		cv.put("content", sysMsg.content);

		db.insert("sysmsg", null, cv);
		cv.clear();

		return true;
	}

	/**
	 * Saves each element in order through saveSysMessage and always returns true.
	 */
	public boolean saveSysMessages(ArrayList arr) {
		for (int i = 0; i < arr.size(); i++) {
			TransferState2 sysMsg = (TransferState2) arr.get(i);
			saveSysMessage(sysMsg);
		}

		return true;
	}

	// ////////////////////////////////////////////////////////////////////////
	// SMART-TRANS SECTION..
	// ////////////////////////////////////////////////////////////////////////
	public void clearTrans() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("trans", null, null);
	}

	public void deleteTrans(int tid) {
		String[] args = new String[] { String.valueOf(tid) };
		SQLiteDatabase db = getWritableDatabase();
		db.delete("trans", "tid=?", args);
	}

	/**
	 * Appends up to count transfer records with tid below the given tid, newest first. success 1
	 * is read as not failed; any other value as failed.
	 */
	public void loadTrans(int tid, int count, ArrayList arr) {
		String limit, where;

		limit = String.valueOf(count);
		where = "tid<'" + tid + "'";

		String[] columns = new String[] { "tid", "name", "path", "size",
				"last_update", "sender", "success" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "trans", columns, where, null, null, null,
				" tid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return;
		}

		while (cr.isAfterLast() == false) {
			FileRecord rec = new FileRecord();

			rec.id = cr.getInt(0);
			rec.name = cr.getString(1);
			rec.path = cr.getString(2);

			rec.size = cr.getLong(3);
			rec.lastUpdate = cr.getLong(4);
			// lastProgress starts equal to the stored last_update because only one timestamp is
			// persisted.
			rec.lastProgress = cr.getLong(4);

			rec.sender = cr.getLong(5);
			rec.failed = (cr.getInt(6) != 1);

			cr.moveToNext();
			arr.add(rec);
		}

		cr.close();
	}

	public boolean saveTrans(FileRecord rec) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("path", rec.path);
		cv.put("name", rec.name);
		cv.put("size", rec.size);
		cv.put("last_update", rec.lastUpdate);
		cv.put("sender", rec.sender);
		// Stores the inverse of failed, matching the read side where only 1 means success.
		cv.put("success", rec.failed ? 0 : 1);

		db.insert("trans", null, cv);
		cv.clear();
		return true;
	}

	/**
	 * Finds transfer records whose name contains filter, newest first. The mid argument is used as
	 * the row limit.
	 */
	public void loadWebMessages(String filter, int mid, ArrayList arr) {
		String limit, where;

		limit = String.valueOf(mid);
		where = "name like ?";

		String[] args = new String[] { "%" + filter + "%" };
		String[] columns = new String[] { "tid", "name", "path", "size",
				"last_update", "sender", "success" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "trans", columns, where, args, null, null,
				" tid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return;
		}

		while (cr.isAfterLast() == false) {
			FileRecord rec = new FileRecord();

			rec.id = cr.getInt(0);
			rec.name = cr.getString(1);
			rec.path = cr.getString(2);

			rec.size = cr.getLong(3);
			rec.lastUpdate = cr.getLong(4);
			rec.lastProgress = cr.getLong(4);

			rec.sender = cr.getLong(5);
			rec.failed = (cr.getInt(6) != 1);

			cr.moveToNext();
			arr.add(rec);
		}

		cr.close();
	}

	/**
	 * Reads one page of web messages for xid, newest mid first. LIMIT is "count offset start" when
	 * start is positive.
	 */
	public ArrayList saveWebMessageList(String xid, int count, int start) {
		ArrayList arr = new ArrayList();
		String limit;

		limit = String.valueOf(count);
		if (start > 0)
			limit += " offset " + String.valueOf(start);

		String where = "wxid=?";
		String[] columns = new String[] { "mid", "time", "ip", "type", "sender",
				"title", "content" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "webmsg", columns, where,
				new String[] { String.valueOf(xid) }, null, null, " mid desc",
				limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return arr;
		}

		while (cr.isAfterLast() == false) {
			FileMeta2 msg = new FileMeta2();
			msg.wxid = xid;

			msg.mid = cr.getLong(0);
			msg.time = cr.getLong(1);
			msg.ip = cr.getString(2);

			msg.type = cr.getInt(3);
			msg.sender = cr.getInt(4);

			msg.title = cr.getString(5);
			msg.content = cr.getString(6);

			arr.add(msg);
			cr.moveToNext();
		}

		cr.close();
		return arr;
	}

	/**
	 * Rejects a message with an empty wxid, empty content or null title. An empty title is still
	 * accepted.
	 */
	public boolean saveWebMessage(FileMeta2 msg) {
		if (msg.wxid == null || msg.wxid.length() <= 0)
			return false;
		if (msg.content == null || msg.content.length() <= 0)
			return false;
		if (msg.title == null)
			return false;

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("wxid", msg.wxid);
		cv.put("time", msg.time);
		cv.put("ip", msg.ip);
		cv.put("type", msg.type);
		cv.put("sender", msg.sender);
		cv.put("title", msg.title);
		cv.put("content", msg.content);

		db.insert("webmsg", null, cv);
		cv.clear();
		return true;
	}

	/**
	 * Returns the web_session row for wxid, or null when none exists.
	 */
	public WebMsgQueue getWebSession(String wxid) {
		String where;

		where = "wxid=?";
		String[] columns = new String[] { "title", "ip", "readed", "mid",
				"lasttime" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "web_session", columns, where,
				new String[] { String.valueOf(wxid) }, null, null, null, null);
		if (cr.moveToFirst() == false || cr.isAfterLast() == true) {
			cr.close();
			return null;
		}

		WebMsgQueue s = new WebMsgQueue();
		s.wxid = wxid;
		s.title = cr.getString(0);
		s.ip = cr.getString(1);
		s.readId = cr.getInt(2);
		s.mid = cr.getInt(3);
		s.lastTime = cr.getLong(4);
		cr.moveToNext();
		cr.close();

		return s;
	}

	// 保存会话: ID+TITLE+IP+MID!!!
	public boolean saveWebSession(WebMsgQueue m) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[] { String.valueOf(m.wxid) };
		db.delete("webmsg", "wxid=?", args);

		ContentValues cv = new ContentValues();
		cv.put("wxid", m.wxid);
		cv.put("ip", m.ip);
		cv.put("title", m.title);

		cv.put("readed", 0);
		cv.put("mid", 0);
		cv.put("lasttime", 0);

		long vid = db.insert("web_session", null, cv);
		return (vid != -1);
	}

	/**
	 * Records the highest web message id read for the session.
	 */
	public void updateWebMid(String wxid, long mid) {
		ContentValues cv = new ContentValues();
		cv.put("mid", mid);
		SQLiteDatabase db = getReadableDatabase();
		db.update("web_session", cv, "wxid=?", new String[] { wxid });
		cv.clear();
	}

	// ////////////////////////////////////////////////////////////////////////
	// NOTIFY SECTION..
	// ////////////////////////////////////////////////////////////////////////
	public long saveCenter(Settings s) {
		if (s.guid == null || s.guid.length() <= 0)
			return 0;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("type", s.type);
		cv.put("last", s.lastTime);
		cv.put("unread", s.unread);
		cv.put("mask", s.mask);
		cv.put("guid", s.guid);
		cv.put("title", s.title);
		cv.put("content", s.content);

		s.id = db.replace("center", null, cv);
		cv.clear();
		return s.id;
	}

	public void deleteCenter(Long id) {
		String[] args = new String[] { String.valueOf(id) };
		SQLiteDatabase db = getWritableDatabase();
		db.delete("center", "id=?", args);
	}

	/**
	 * Returns center entries. On the first page (start 0) it lists up to 100 pinned entries (mask
	 * 1), then up to top unpinned ones (mask 0), each group newest first. Later pages skip the
	 * pinned group and use SQLite's "offset,count" LIMIT form; for example, start 20 and top 10
	 * gives "20,10".
	 */
	public ArrayList loadCenter(int top, int start) {
		ArrayList arr = new ArrayList();
		String where;
		String limit = String.valueOf(100);

		if (start == 0) {
			where = "mask='1'";
			String[] columns = new String[] { "id", "type", "last", "unread",
					"mask", "guid", "title", "content" };
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(false, "center", columns, where, null, null,
					null, " last desc ", limit);
			if (cr.moveToFirst()) {
				while (!cr.isAfterLast()) {
					Settings s = new Settings();

					s.id = cr.getInt(0);
					s.type = cr.getInt(1);
					s.lastTime = cr.getLong(2);
					s.unread = cr.getInt(3);

					s.mask = cr.getInt(4);
					s.guid = cr.getString(5);
					s.title = cr.getString(6);
					s.content = cr.getString(7);

					cr.moveToNext();
					arr.add(s);
				}
			}
			cr.close();
		}

		limit = String.valueOf(top);
		if (start > 0)
			limit = String.valueOf(start) + "," + String.valueOf(top);

		where = "mask='0'";
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = new String[] { "id", "type", "last", "unread",
				"mask", "guid", "title", "content" };
		Cursor cr = db.query(false, "center", columns, where, null, null, null,
				" last desc ", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return arr;
		}

		while (!cr.isAfterLast()) {
			Settings s = new Settings();

			s.id = cr.getInt(0);
			s.type = cr.getInt(1);
			s.lastTime = cr.getLong(2);
			s.unread = cr.getInt(3);

			s.mask = cr.getInt(4);
			s.guid = cr.getString(5);
			s.title = cr.getString(6);
			s.content = cr.getString(7);

			cr.moveToNext();
			arr.add(s);
		}

		cr.close();
		return arr;
	}

	/**
	 * Same two-group layout as loadCenter, limited to type 20: up to 100 pinned entries, then
	 * howmuch unpinned ones. type is set to 20 directly since the query already fixes it.
	 */
	public ArrayList loadRecentCenter(int howmuch) {
		ArrayList arr = new ArrayList();
		String where;
		String limit = String.valueOf(100);

		where = "mask='1' and type='20'";
		String[] columns = new String[] { "id", "last", "unread", "mask",
				"guid", "title", "content" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "center", columns, where, null, null, null,
				" last desc ", limit);
		if (cr.moveToFirst()) {
			while (!cr.isAfterLast()) {
				Settings s = new Settings();

				s.id = cr.getInt(0);
				s.type = 20;
				s.lastTime = cr.getLong(1);
				s.unread = cr.getInt(2);

				s.mask = cr.getInt(3);
				s.guid = cr.getString(4);
				s.title = cr.getString(5);
				s.content = cr.getString(6);

				cr.moveToNext();
				arr.add(s);
			}
		}
		cr.close();

		limit = String.valueOf(howmuch);
		where = "mask='0' and type='20'";
		columns = new String[] { "id", "last", "unread", "mask", "guid",
				"title", "content" };
		db = getReadableDatabase();
		cr = db.query(false, "center", columns, where, null, null, null,
				" last desc ", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return arr;
		}

		while (!cr.isAfterLast()) {
			Settings s = new Settings();

			s.id = cr.getInt(0);
			s.type = 20;
			s.lastTime = cr.getLong(1);
			s.unread = cr.getInt(2);

			s.mask = cr.getInt(3);
			s.guid = cr.getString(4);
			s.title = cr.getString(5);
			s.content = cr.getString(6);

			cr.moveToNext();
			arr.add(s);
		}

		cr.close();
		return arr;
	}

	/**
	 * Writes only the fields flagged in changeFlags: 0x01 title, 0x02 last, 0x04 content, 0x08
	 * unread, 0x10 mask. For example, flags 0x0A update last and unread. With no flags set nothing
	 * is written.
	 */
	public void updateCenter(Settings s) {
		ContentValues cv = new ContentValues();

		if ((s.changeFlags & 0x01) != 0)
			cv.put("title", s.title);

		if ((s.changeFlags & 0x02) != 0)
			cv.put("last", s.lastTime);

		if ((s.changeFlags & 0x04) != 0)
			cv.put("content", s.content);

		if ((s.changeFlags & 0x08) != 0)
			cv.put("unread", s.unread);

		if ((s.changeFlags & 0x10) != 0)
			cv.put("mask", s.mask);

		if (cv.size() <= 0)
			return;

		SQLiteDatabase db = getReadableDatabase();
		// id -1 means the caller does not know the row id, so the row is found by its unique
		// (type,guid) pair instead.
		if (s.id == -1)
			db.update("center", cv, "type=? and guid=?", new String[] {
					String.valueOf(s.type), s.guid });
		else
			db.update("center", cv, "id=?", new String[] { String.valueOf(s.id) });
		cv.clear();
	}

	// ////////////////////////////////////////////////////////////////////////
	// SMART-CHK SECTION..
	// ////////////////////////////////////////////////////////////////////////
	public void saveChk(Snapshot chk) {
		if (chk.rid <= 0 || chk.chkId <= 0)
			return;
		if (chk.guid.length() <= 0)
			return;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("chkid", chk.chkId);
		cv.put("rid", chk.rid);
		cv.put("type", chk.type);

		cv.put("guid", chk.guid);
		cv.put("sender", chk.sender);
		cv.put("sendt", chk.sendTime);

		cv.put("folder", chk.folder);
		cv.put("tag", chk.tag);
		cv.put("bt", chk.beginTime);
		cv.put("et", chk.endTime);
		cv.put("at", chk.alarmTime);
		cv.put("rt", chk.repeatTime);

		cv.put("title", chk.title);

		db.insert("chk", null, cv);
	}

	/**
	 * chkid is a long concatenated as a number, so it cannot carry SQL text.
	 */
	public void deleteChk(long chkid) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from chk where chkid=" + chkid);
	}

	public void deleteChkByGuid(String guid) {
		String[] args = new String[] { String.valueOf(guid) };
		SQLiteDatabase db = getWritableDatabase();
		db.delete("chk", "guid=?", args);
	}

	/**
	 * The tag column is a bit set. These helpers change one bit in SQL without reading the row
	 * first.
	 */
	public void addChkTagBit4(long chkid) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update chk set tag=tag|4 where chkid=" + chkid);
	}

	public void clearChkTagBit4(long chkid) {
		SQLiteDatabase db = getWritableDatabase();
		// -5 is all ones except bit value 4 in two's complement, so the AND clears only that bit.
		// For example, tag 7 becomes 3.
		db.execSQL("update chk set tag=tag&-5 where chkid=" + chkid);
	}

	/**
	 * Returns the highest chkid stored, or 0 when the table is empty.
	 */
	public int getLastChkId() {
		String limit;

		limit = String.valueOf(1);
		String[] columns = new String[] { "chkid" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "chk", columns, null, null, null, null,
				" chkid desc", limit);
		if (cr.moveToFirst() == false || cr.isAfterLast() == true) {
			cr.close();
			return 0;
		}

		int chkid = cr.getInt(0);
		cr.moveToNext();
		cr.close();

		return chkid;
	}

	/**
	 * Returns up to max items of one type with chkid strictly between cp and mv, newest first.
	 * Type 16 is also filtered by folder. Numbers are concatenated into the SQL; they are all
	 * numeric parameters.
	 */
	public ArrayList loadChks(int type, int folder, long cp, long mv, int max) {
		ArrayList list = new ArrayList();
		String limit = String.valueOf(max);
		String where = "";

		if (type == 16)
			where = "type='" + type + "' and folder='" + folder + "' and chkid>"
					+ cp + " and chkid<" + mv;
		else
			where = "type='" + type + "' and chkid>" + cp + " and chkid<" + mv;

		String[] columns = new String[] { "chkid", "rid", "guid", "sender",
				"sendt", "folder", "tag", "bt", "et", "at", "rt", "title" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "chk", columns, where, null, null, null,
				" chkid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return list;
		}

		while (cr.isAfterLast() == false) {
			Snapshot chk = new Snapshot();
			chk.type = (byte) type;

			chk.chkId = cr.getInt(0);
			chk.rid = cr.getInt(1);
			chk.guid = cr.getString(2);

			chk.sender = cr.getLong(3);
			chk.sendTime = cr.getLong(4);

			chk.folder = cr.getShort(5);
			chk.tag = cr.getShort(6);
			chk.beginTime = cr.getLong(7);
			chk.endTime = cr.getLong(8);
			chk.alarmTime = cr.getLong(9);
			chk.repeatTime = cr.getLong(10);

			chk.title = cr.getString(11);
			list.add(chk);
			cr.moveToNext();
		}

		cr.close();
		return list;
	}

	/**
	 * guid is UNIQUE in chk, so at most one row matches. Returns null when none does.
	 */
	public Snapshot getChkByGuid(String guid) {
		String where;

		where = "guid=?";
		String[] columns = new String[] { "chkid", "rid", "type", "sender",
				"sendt", "folder", "tag", "bt", "et", "at", "rt", "title" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "chk", columns, where,
				new String[] { String.valueOf(guid) }, null, null, null, null);
		if (cr.moveToFirst() == false || cr.isAfterLast() == true) {
			cr.close();
			return null;
		}

		Snapshot chk = new Snapshot();

		chk.chkId = cr.getInt(0);
		chk.rid = cr.getInt(1);
		chk.type = (byte) cr.getShort(2);

		chk.sender = cr.getLong(3);
		chk.sendTime = cr.getLong(4);
		chk.folder = cr.getShort(5);
		chk.tag = cr.getShort(6);

		chk.beginTime = cr.getLong(7);
		chk.endTime = cr.getLong(8);
		chk.alarmTime = cr.getLong(9);
		chk.repeatTime = cr.getLong(10);

		chk.title = cr.getString(11);

		cr.moveToNext();
		cr.close();

		return chk;
	}

	/**
	 * Sets bit value 1 of tag; addChkTagBit8 below sets bit value 8. Neither affects other bits.
	 */
	public void addChkTagBit1(long chkid) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update chk set tag=tag|1 where chkid=" + chkid);
	}

	public void addChkTagBit8(long chkid) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("update chk set tag=tag|8 where chkid=" + chkid);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Session rows are keyed by xid. The readed and objread columns track local and peer read
		// positions, and msgid and sync hold the latest message position copied by
		// updateSessionSync.
		db.execSQL("create table IF NOT EXISTS session("
				+ "xid text NOT NULL PRIMARY KEY,"
				+ "creator integer default 0,"
				+ "a1 integer default 0,"
				+ "a2 integer default 0,"
				+ "status integer default 0,"
				+ "title text not null default'',"
				+ "dept text not null default '',"
				+ // 员工部门
				"staff text not null default '',"
				+ // 额外的员工列表..
				"allow text default '',"
				+ // 允许发言人
				"disallow text default '',"
				+ "setting integer default 0,"
				+ // 额外属性...
				"readed integer default 0,"
				+ // 本地已读位标
				"objread integer default 0," + // 对方已读位标
				"msgid integer default 0,"
				+ // 最新收到的MSGID
				"sync integer default 0);");
		// Lets session listings sort by msgid without a full scan.
		db.execSQL("create index IF NOT EXISTS idx_session_msgid on session(msgid);");

		// 按 xid 的最后一个字符分为16个消息表
		for (int i = 0; i < hexDigits.length(); i++) // 0 => 15..
		{
			// Each message table has the same layout, and (xid,msgid) as its key makes a message
			// unique within a session. Messages must always be written and read through the table
			// chosen by the xid's last character.
			String table = "msg" + hexDigits.charAt(i);
			String sql = "create table IF NOT EXISTS " + table + "("
					+ "xid text not null default '',"
					+ // 会话XID,索引列
					"msgid integer not null default 0,"
					+ // 消息全局序号
					"sync integer not null default 0,"
					+ // 消息同步序次
					"type integer not null default 0,"
					+ // 消息类型:文本|图片|文件...
					"tag integer not null default 0,"
					+ // 消息属性标志
					"sender text not null default '',"
					+ // 发送人昵称
					"time text not null default '',"
					+ // 发送时间戳
					"guid text not null default '',"
					+ // 唯一标识: 发言|任务|提醒 3选1!
					"title text not null default '',"
					+ // 简报
					"content text not null default '',"
					+ // 文本消息或图片文件地址,供全文检索
					"json text not null default '',"
					+ // 消息协议包
					"primary key(xid,msgid));"; // 消息总键
			db.execSQL(sql);
		}

		// UNIQUE(type,guid) is what lets saveCenter replace and updateCenter match by type and
		// guid.
		db.execSQL("create table IF NOT EXISTS center("
				+ "id integer not null PRIMARY KEY AUTOINCREMENT,"
				+ // 通知中心项目编号分配...1,2,3.4
				"type int not null default 0,"
				+ "last long not null default 0,"
				+ "unread int not null default 0,"
				+ "mask int not null default 0,"
				+ "guid text not null default '',"
				+ "title text not null default '',"
				+ "content text not null default '',"
				+ "UNIQUE (type,guid));");
		// Matches loadCenter's pattern: filter by mask, then order by last.
		db.execSQL("create index IF NOT EXISTS idx_last on center(mask,last);");

		db.execSQL("create table IF NOT EXISTS chk("
				+ "chkid integer not null PRIMARY KEY,"
				+ "rid integer not null default 0,"
				+ "type integer not null default 0,"
				+ // 类型
				"guid text NOT NULL DEFAULT '',"
				+ // FOR UNIQUE...
				"sender integer not null default 0,"
				+ // 发送人编号
				"sendt integer not null default 0,"
				+ // 发送时间序列
				"folder integer not null default 0,"
				+ // 状态
				"tag integer not null default 0,"
				+ // 标记

				"bt integer not null default 0,"
				+ // 开始时间
				"et integer not null default 0,"
				+ // 截止时间
				"at integer not null default 0,"
				+ // 提醒时间
				"rt integer not null default 0,"
				+ // 重复时间
				"title text NOT NULL DEFAULT '',"
				+ "unique(guid) );");
		// Supports loadChks, which filters by type and ranges over chkid.
		db.execSQL("create index IF NOT EXISTS idx_chk on chk(type,chkid);");

		db.execSQL("create table IF NOT EXISTS trans("
				+ "tid integer not null PRIMARY KEY AUTOINCREMENT,"
				+ "name text not null default '',"
				+ "path text not null default '',"
				+ "size long not null default 0,"
				+ "last_update long not null default 0,"
				+ "sender integer not null default 0," + // 过滤来源
				"success integer not null default 0" + // 传输标志
				");");

		db.execSQL("create table IF NOT EXISTS web_session("
				+ "wxid text NOT NULL PRIMARY KEY,"
				+ "title text not null default'',"
				+ "ip text not null default'',"
				+ "lastmsg text not null default'',"
				+ "readed integer not null default 0,"
				+ "mid integer not null default 0," + // 最高读取位标
				"lasttime integer not null default 0);");// 最后读取时间

		db.execSQL("CREATE TABLE IF NOT EXISTS webmsg ("
				+ "mid integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "wxid text NOT NULL DEFAULT '0',"
				+ "time text NOT NULL DEFAULT '0',"
				+ "ip text NOT NULL DEFAULT '0'," + // IP字串
				"type integer NOT NULL DEFAULT '0',"
				+ // 自定义的消息类型
				"sender integer NOT NULL DEFAULT '0',"
				+ "title text NOT NULL DEFAULT '',"
				+ "content text not null default '');");

		db.execSQL("CREATE TABLE IF NOT EXISTS sysmsg ("
				+ "sid integer not null PRIMARY KEY AUTOINCREMENT,"
				+ "guid text not null default '',"
				+ "type integer not null default 0,"
				+ "sendt integer not null default 0,"
				+ "title text not null default '',"
				+ "content text not null default '',UNIQUE(guid));");

		db.execSQL("CREATE TABLE IF NOT EXISTS search ("
				+ "sid integer not null PRIMARY KEY AUTOINCREMENT,"
				+ "title text not null default '');");
		
		// 保存 msgid+sync 的十六进制串
		db.execSQL("CREATE TABLE IF NOT EXISTS misc (" + // id=1
				"id integer not null default 1 PRIMARY KEY,"
				+ "v text not null default '');");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions below 15 lose all data through a full rebuild. Version 15 only gains the
		// objread column. Any exception during the upgrade falls back to dropping everything and
		// recreating it.
		try {
			if (oldVersion < 15)
				rebuildTables(db);

			else if (oldVersion < 16)
				db.execSQL("alter table session add objread integer default 0");
		} catch (Exception e) { // 无法升级就重建数据表
			dropAllTables(db);
			AppLog.logDebug(AppConfig.appName, "DBHelper::onUpgade failed:"
					+ e.toString());
			onCreate(db);
		}
	}

	/**
	 * Drops the tables but does not recreate them; rebuildDatabase does both.
	 */
	public void resetDatabase() {
		SQLiteDatabase db = getReadableDatabase();
		dropAllTables(db);
	}

	/**
	 * Also drops announce, remind and task, which onCreate does not create. misc is not in the
	 * list, so the stored sync state survives a rebuild.
	 */
	public void dropAllTables(SQLiteDatabase db) {
		String sql = "drop table if exists session";

		db.execSQL(sql);
		for (int i = 0; i < hexDigits.length(); i++) {
			sql = "drop table if exists msg" + hexDigits.charAt(i);
			db.execSQL(sql);
		}

		sql = "drop table if exists center";
		db.execSQL(sql);
		sql = "drop table if exists chk";
		db.execSQL(sql);
		sql = "drop table if exists announce";
		db.execSQL(sql);
		sql = "drop table if exists remind";
		db.execSQL(sql);
		sql = "drop table if exists task";
		db.execSQL(sql);
		sql = "drop table if exists trans";
		db.execSQL(sql);
		sql = "drop table if exists web_session";
		db.execSQL(sql);
		sql = "drop table if exists webmsg";
		db.execSQL(sql);
		sql = "drop table if exists sysmsg";
		db.execSQL(sql);
		sql = "drop table if exists search";
		db.execSQL(sql);
	}

	/**
	 * Splits the 32-character hex string into two 16-digit halves, giving msgid and then sync.
	 * Returns null when no state has been saved.
	 */
	public Bundle getSyncState() {
		String limit;

		limit = String.valueOf(1);
		String[] columns = new String[] { "v" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, "misc", columns, "id=1", null, null, null,
				null, limit);
		if (cr.moveToFirst() == false || cr.isAfterLast() == true) {
			cr.close();
			return null;
		}

		String s = cr.getString(0);
		cr.moveToNext();
		cr.close();

		String msg = s.substring(0, 16);
		String sync = s.substring(16);
		
		Bundle b = new Bundle();
		b.putLong("msgid", Long.valueOf(msg,16));
		b.putLong("sync", Long.valueOf(sync,16));
		
		return b;
	}

	public void saveSyncState(long msgid, long sync) {
		// Each value becomes exactly 16 upper-case hex digits. For example, msgid 1 and sync 2
		// become "0000000000000001" followed by "0000000000000002". The fixed width is what lets
		// getSyncState split at index 16.
		String s = String.format("%016X", msgid)
				+ String.format("%016X", sync);

		// The string holds only hex digits, so putting it inside the quoted SQL literal is well
		// formed. replace keeps misc at one row.
		s = String.format("replace into misc(id,v) values(1,'%s');", s);
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL(s);
	}

	// ////////////////////////////////////////////////////////////////////////
	// SESSION+CHAT SECTION
	// ////////////////////////////////////////////////////////////////////////
	public void deleteMessage(String xid) {
		if (xid == null || xid.length() <= 0)
			return;

		String table, where;
		String[] args;

		table = "msg" + xid.charAt(xid.length() - 1);
		where = "xid=?";
		args = new String[] { xid };
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, where, args);
	}

	/**
	 * Deletes one message, identified by xid and msgid, from the routed table.
	 */
	public void deleteMessageById(String xid, long msgid) {
		if (xid == null || xid.length() <= 0)
			return;

		String table, where;
		table = "msg" + xid.charAt(xid.length() - 1);
		where = "xid=? and msgid='" + String.valueOf(msgid) + "'";

		SQLiteDatabase db = getReadableDatabase();
		db.delete(table, where, new String[] { xid });
	}

	/**
	 * Pages backwards through one session: up to size messages with msgid below mv, newest first.
	 * Each row's json is decoded by MsgProtocol.unpackMsg, and rows that decode to null are
	 * skipped, so fewer than size items may come back.
	 */
	public ArrayList loadMessages(String xid, long mv, int size) {
		ArrayList arr = new ArrayList();
		String table, where, limit;

		if (xid == null || xid.length() <= 0)
			return arr;

		limit = String.valueOf(size);
		table = "msg" + xid.charAt(xid.length() - 1);
		where = "xid=?";
		where += " and msgid<'" + String.valueOf(mv) + "'";

		String[] columns = new String[] { "json" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, table, columns, where,
				new String[] { xid }, null, null, " msgid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return arr;
		}

		while (cr.isAfterLast() == false) {
			ChatItem m = MsgProtocol.unpackMsg(cr.getString(0));
			cr.moveToNext();

			if (m != null)
				arr.add(m);
		}

		cr.close();
		return arr;
	}

	/**
	 * Sets the session's msgId and sync from its newest stored message; if the session has no
	 * messages, both fields are left as they were.
	 */
	public void loadSessionSyncState(ChatSession s)
	{
		String table, limit;
		int index;
		
		limit = String.valueOf(1);
		table = "msg" + s.xid.charAt(s.xid.length() - 1);

		String where = "xid=?";
		String[] columns = new String[] { "msgid", "sync" };
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.query(false, table, columns, where,
				new String[] { s.xid }, null, null, " msgid desc", limit);
		if (cr.moveToFirst() == false) {
			cr.close();
			return;
		}

		// LIMIT 1 means the loop runs at most once, so index only ever reads columns 0 and 1.
		index = 0;
		while (cr.isAfterLast() == false) {
			s.msgId = cr.getLong(index++);
			s.sync = cr.getLong(index++);
			cr.moveToNext();
		}

		cr.close();
	}
	
	/**
	 * Stores a message in the table chosen by the xid's last character. CONFLICT_IGNORE leaves an
	 * existing row with the same (xid,msgid) unchanged. The session's msgid and sync are updated
	 * afterwards, even when the insert was ignored.
	 */
	public boolean saveMessage(ChatItem m) {
		if (m.xid == null || m.xid.length() <= 0)
			return false;

		String xid = m.xid;
		String table = "msg" + xid.charAt(xid.length() - 1);
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("xid", m.xid);
		cv.put("msgid", m.msgId);
		cv.put("sync", m.sync);

		cv.put("type", m.type);
		cv.put("sender", m.sender);
		cv.put("time", m.time);

		cv.put("guid", m.guid);
		cv.put("title", m.title);
		cv.put("content", m.content);
		cv.put("json", m.json);

		m.rowId = db.insertWithOnConflict(table, null, cv,
				SQLiteDatabase.CONFLICT_IGNORE);
		cv.clear();

		updateSessionSync(m.xid, m.msgId, m.sync);
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// COLD UPGRADE AND REBUILD TABLES SECTION..
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void rebuildDatabase() {
		SQLiteDatabase db = getReadableDatabase();
		dropAllTables(db);
		onCreate(db);
	}

	/**
	 * Same as rebuildDatabase but works on the database handed in by onUpgrade, since the helper
	 * must not open itself again during an upgrade.
	 */
	public void rebuildTables(SQLiteDatabase db) {
		dropAllTables(db);
		onCreate(db);
	}
}
