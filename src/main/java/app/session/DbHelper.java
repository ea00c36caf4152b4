/*
 * Stores a chat client's local data in one SQLite database: sessions, messages split across
 * sixteen tables chosen by the last character of the session id, a message center list, check
 * records, file transfers, web chat sessions and messages, system messages, search history and a
 * single-row sync state. Most methods open the database through the helper, run one query or
 * write, and copy cursor columns into or out of model objects, often under field names that differ
 * from the column names. List reads page backwards with a "less than id" bound and descending
 * order, so a caller passes the smallest id it holds to get the next older page. The rule that a
 * session id's last character names its message table (msg0 to msgF) is shared by the create,
 * drop, save, load, delete and search paths.
 */
package app.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;

import app.protocol.Message2;
import app.protocol.MessageProtocol;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.FileInfo;
import com.nortenix.globalData.FileItem;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.Progress;
import com.nortenix.globalData.RecordData;
import com.nortenix.globalData.SearchHistory;
import com.nortenix.globalData.SearchResult;

import java.util.ArrayList;

/**
 * The framework calls onCreate when the database file is first created and onUpgrade when the
 * version passed to the constructor is higher than the stored one.
 */
public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * Sixteen characters naming the message tables; onCreate, dropTables and searchAll loop over
	 * this string, while the save, load and delete paths build the table name from a session id's
	 * last character directly.
	 */
	protected String hexDigits = "0123456789ABCDEF";
	protected long ownerId = 0;
	/**
	 * Only passes name, factory and version to SQLiteOpenHelper; the database is not opened until
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	public DbHelper(long id, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		ownerId = id;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
        // One row per session keyed by xid; the msgid and sync columns hold the latest message
        // values written by saveSession and updateMsgIds.
        db.execSQL(
                "create table IF NOT EXISTS session(" +
                    "xid text NOT NULL PRIMARY KEY," +
                    "creator integer default 0," +
                    "a1 integer default 0," +
                    "a2 integer default 0," +
                    "status integer default 0," +
                    "title text not null default''," +
                    "dept text not null default ''," +
                    "staff text not null default ''," +
                    "allow text default ''," +
                    "disallow text default ''," +
                    "setting integer default 0," +
                    "readed integer default 0," +
                    "objread integer default 0," +
                    "msgid integer default 0," +
                    "sync integer default 0" +
                    ");"
        );
        // Serves the "msgid desc" ordering used by searchAll and searchSessions.
        db.execSQL("create index IF NOT EXISTS idx_session_msgid on session(msgid);");
        // one message table per last hex digit of the session id
        for (int i = 0; i < hexDigits.length(); i ++) {
            // Each message table is keyed by (xid,msgid), so saveMessage's CONFLICT_IGNORE keeps
            // the first copy of a repeated message; for example a session id ending in '7' uses
            // msg7.
            db.execSQL("create table IF NOT EXISTS msg" + hexDigits.charAt(i) + "(" +
                    "xid text not null default ''," +
                    "msgid integer not null default 0," +
                    "sync integer not null default 0," +
                    "type integer not null default 0," +
                    "tag integer not null default 0," +
                    "sender text not null default ''," +
                    "time text not null default ''," +
                    "guid text not null default ''," +
                    "title text not null default ''," +
                    "content text not null default ''," +
                    "json text not null default ''," +
                    "primary key(xid,msgid)" +
                    ");"
            );
        }

        // UNIQUE(type,guid) is what lets saveCenter's replace remove the previous row for a pair;
        // getCenterItems lists mask 1 rows ahead of mask 0 rows.
        db.execSQL(
                "create table IF NOT EXISTS center(" +
                    "id integer not null PRIMARY KEY AUTOINCREMENT," +
                    "type int not null default 0," +
                    "last long not null default 0," +
                    "unread int not null default 0," +
                    "mask int not null default 0," +
                    "guid text not null default ''," +
                    "title text not null default ''," +
                    "content text not null default ''," +
                    "UNIQUE (type,guid)" +
                    ");"
        );
        // Matches the center queries, which filter on mask and order by last descending.
        db.execSQL("create index IF NOT EXISTS idx_last on center(mask,last);");

        // chkid is a plain primary key filled by saveChk from the caller's record, not generated,
        // and guid is unique, so a second insert with either value already present does not add a
        // row.
        db.execSQL(
                "create table IF NOT EXISTS chk(" +
                    "chkid integer not null PRIMARY KEY," +
                    "rid integer not null default 0," +
                    "type integer not null default 0," +
                    "guid text NOT NULL DEFAULT ''," +
                    "sender integer not null default 0," +
                    "sendt integer not null default 0," +
                    "folder integer not null default 0," +
                    "tag integer not null default 0," +
                    "bt integer not null default 0," +
                    "et integer not null default 0," +
                    "at integer not null default 0," +
                    "rt integer not null default 0," +
                    "title text NOT NULL DEFAULT ''," +
                    "unique(guid) " +
                    ");"
        );
        // Supports getChkList, which filters on type and a chkid range and orders by chkid.
        db.execSQL("create index IF NOT EXISTS idx_chk on chk(type,chkid);");

        // tid comes from AUTOINCREMENT and is the paging key loadTransfers walks downward.
        db.execSQL(
                "create table IF NOT EXISTS trans(" +
                    "tid integer not null PRIMARY KEY AUTOINCREMENT," +
                    "name text not null default ''," +
                    "path text not null default ''," +
                    "size long not null default 0," +
                    "last_update long not null default 0," +
                    "sender integer not null default 0," +
                    "success integer not null default 0);"
        );

        db.execSQL("create table IF NOT EXISTS web_session("+
                        "wxid text NOT NULL PRIMARY KEY,"+
                        "title text not null default'',"+
                        "ip text not null default'',"+
                        "lastmsg text not null default'',"+
                        "readed integer not null default 0,"+
                        "mid integer not null default 0,"+
                        "lasttime integer not null default 0"+
                        ");"
        );

        // mid comes from AUTOINCREMENT, giving getWebMsgs its newest-first order.
        db.execSQL("CREATE TABLE IF NOT EXISTS webmsg ("+
                        "mid integer NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                        "wxid text NOT NULL DEFAULT '0',"+
                        "time text NOT NULL DEFAULT '0',"+
                        "ip text NOT NULL DEFAULT '0',"+
                        "type integer NOT NULL DEFAULT '0',"+
                        "sender integer NOT NULL DEFAULT '0',"+
                        "title text NOT NULL DEFAULT ''," +
                        "content text not null default ''"+
                        ");"
        );

        // guid is unique, so saveSysMsg's plain insert does not add a second row for a guid
        // already stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS sysmsg (" +
                "sid integer not null PRIMARY KEY AUTOINCREMENT," +
                "guid text not null default ''," +
                "type integer not null default 0," +
                "sendt integer not null default 0," +
                "title text not null default ''," +
                "content text not null default ''," +
                "UNIQUE(guid)" +
                ");");

        // Search history in insertion order; saveSearch and loadSearchHistory rely on sid growing
        // with each insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS search (" +
                "sid integer not null PRIMARY KEY AUTOINCREMENT," +
                "title text not null default ''" +
                ");");

        // Holds at most one row, id 1, whose v column carries the 32 hex characters written by
        // saveSyncState.
        db.execSQL("CREATE TABLE IF NOT EXISTS misc (" +
                "id integer not null default 1 PRIMARY KEY," +
                "v text not null default ''" +
                ");");
	}

	/**
	 * Drops without recreating, so queries against these tables throw until onCreate runs again
	 * through rebuild, resetDb or a new database.
	 */
	public void dropAll() {
		SQLiteDatabase db = getReadableDatabase();
		dropTables(db);
	}

    /**
     * Also drops announce, remind and task, which onCreate does not create; "if exists" makes
     * those statements no-ops when absent. misc is not in the list, so the sync state row survives
     * rebuild and resetDb.
     */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists session");
        for (int i = 0; i < hexDigits.length(); i ++) {
            db.execSQL("drop table if exists msg" + hexDigits.charAt(i));
        }
        db.execSQL("drop table if exists center");
        db.execSQL("drop table if exists chk");
        db.execSQL("drop table if exists announce");
        db.execSQL("drop table if exists remind");
        db.execSQL("drop table if exists task");
        db.execSQL("drop table if exists trans");
        db.execSQL("drop table if exists web_session");
        db.execSQL("drop table if exists webmsg");
        db.execSQL("drop table if exists sysmsg");
        db.execSQL("drop table if exists search");
    }

    /**
     * Drop followed by create leaves every listed table empty with the current schema.
     */
    public void rebuild(SQLiteDatabase db) {
        dropTables(db);
        onCreate(db);
    }

	/**
	 * Empty override; the framework calls it on every open, after any create or upgrade.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	/**
	 * Versions below 15 lose all data through rebuild, which creates session with objread. Version
	 * 15 gets the objread column added to session.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // An oldVer of 16 or more matches neither branch and changes nothing.
        try {
            if (oldVer < 15) {
                rebuild(db);
            }
            else if (oldVer < 16) {
                db.execSQL("alter table session add objread integer default 0");
            }
        } catch(Exception e) {
            dropTables(db);
            Logger.logDebug(GlobalConfig.appName, "DBHelper::onUpgade failed:"+e.toString());
            onCreate(db);
        }
	}
	/**
	 * Appends to the caller's list, newest first, up to limit rows whose tid is below the given
	 * tid; passing a value above every stored tid returns the newest page. Columns map as tid to
	 * state, last_update to both startTime and lastTime, sender to id, and success to an inverted
	 * paused flag.
	 */
	public void loadTransfers(int tid, int limit, ArrayList<FileItem> list) {
		String sLimit = String.valueOf(limit);
		String sql = "";
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		// The tid bound is quoted, but SQLite applies the integer column's numeric affinity to the
		// text before comparing, so "tid<'50'" selects tids 1 to 49.
		sql = "tid<'" + tid + "'";
		c = db.query(false, "trans",
				new String[] { "tid","name","path","size","last_update","sender","success" }, sql,
				null, null, null, " tid desc", sLimit);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		while (!c.isAfterLast()) {
			FileItem ti = new FileItem();
			int i=0;
			ti.state = c.getInt(i++);
			ti.fileName = c.getString(i++);
			ti.filePath = c.getString(i++);
			ti.size = c.getLong(i++);
			ti.startTime = c.getLong(i++);
			ti.lastTime = ti.startTime;
			ti.id = c.getLong(i++);
			// success 1 gives paused false and any other value paused true, the inverse of what
			// saveTransfer writes.
			ti.paused = c.getInt(i++) != 1;
			c.moveToNext();
			list.add(ti);
		}
		c.close();
	}

	/**
	 * Same column mapping as loadTransfers, filtered by a LIKE match on name with the key between
	 * '%' signs; % or _ inside the key act as wildcards, and there is no offset, only the newest
	 * limit matches.
	 */
	public void searchTransfers(String key, int limit, ArrayList<FileItem> list) {
		String sLimit = String.valueOf(limit);
        String[] keys = {"%" + key + "%"};
		String sql = "";
		sql = "name like ?";
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		c = db.query(false, "trans",
				new String[] { "tid","name","path","size","last_update","sender","success" }, sql,
				keys, null, null, " tid desc", sLimit);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		while (!c.isAfterLast()) {
			FileItem ti = new FileItem();
			int i=0;
			ti.state = c.getInt(i++);
			ti.fileName = c.getString(i++);
			ti.filePath = c.getString(i++);
			ti.size = c.getLong(i++);
			ti.startTime = c.getLong(i++);
			ti.lastTime = ti.startTime;
			ti.id = c.getLong(i++);
			ti.paused = c.getInt(i++) != 1;
			c.moveToNext();
			list.add(ti);
		}
		c.close();
	}

    /**
     * Deleting any earlier row with the same title before inserting moves a repeated keyword to
     * the newest sid instead of storing it twice; null or empty keys are ignored.
     */
    public void saveSearch(String key) {
        if (key != null && key.length() > 0) {
            String sql = "title=?";
            String[] vv = {key};
            SQLiteDatabase db = getWritableDatabase();
            db.delete("search", sql, vv);
            ContentValues value = new ContentValues();
            value.put("title", key);
            db.insert("search", null, value);
        }
    }

    /**
     * Runs every query on the calling thread and sends results to the handler in batches, each as
     * message what with arg1 and arg2 zero and the list as obj: up to 5 session title hits, up to
     * 5 chk title hits, then up to 2 content hits from each of the sixteen message tables. A new
     * list is made after each send because the receiver keeps the one it got.
     */
    public void searchAll(Handler handler, int what, String key) {
        ArrayList<Object> list = new ArrayList<Object>();
		String[] vv;

		String limit = String.valueOf(5);
        vv = new String[]{"%" + key + "%"};
        String sql = "title like ?";
        SQLiteDatabase db = getReadableDatabase();
        // Sessions with the most recent msgid come first; hits get type 3, the same as in
        // searchSessions.
        Cursor c = db.query(false, "session", new String[] {"title", "xid"}, sql, vv, null, null, " msgid desc", limit);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                SearchResult sr = new SearchResult();
                sr.keyword = Fun.copyString(key);
                sr.type = 3;
                sr.title = c.getString(0);
                sr.targetId = c.getString(1);
                list.add(sr);
                c.moveToNext();
            }
        }
        c.close();
        if (list.size() > 0) {
            handler.sendMessage(handler.obtainMessage(what, 0, 0, list));
            list = new ArrayList<Object>();
        }

        // chk type codes map to result types 8 to 5, 6 to 6, 19 to 7 and 16 to 8; any other chk
        // type leaves sr.type at its default. The column order here differs from getChk, so the
        // indices follow this projection.
        c = db.query(false, "chk", new String[] {"rid","guid","type","title","sender","sendt"}, sql, vv, null, null, " chkid desc", limit);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int i = 0;
                SearchResult sr = new SearchResult();
                sr.keyword = Fun.copyString(key);
                sr.itemId = c.getInt(i++);
                sr.targetId = c.getString(i++);
                int type = c.getInt(i++);
                if (type == 8) {
                    sr.type = 5;
                } else if (type == 6) {
                    sr.type = 6;
                } else if (type == 19) {
                    sr.type = 7;
                } else if (type == 16) {
                    sr.type = 8;
                }
                sr.title = c.getString(i++);
                sr.sender = c.getLong(i++);
                sr.time = c.getLong(i++);
                list.add(sr);
                c.moveToNext();
            }
        }
        c.close();
        if (list.size() > 0) {
            handler.sendMessage(handler.obtainMessage(what, 0, 0, list));
            list = new ArrayList<Object>();
        }

        // Two hits per message table caps message results at 32.
        limit = String.valueOf(2);
        for (int i = 0; i < hexDigits.length(); i ++) {
            String table = "msg" + hexDigits.charAt(i);

            vv = new String[] {"%" + key + "%"};
            sql = "content like ?";
            // rowid desc returns the most recently inserted rows of each table first, whatever
            // their msgid.
            c = db.query(false, table, new String[]{"xid", "msgid", "sender", "title", "content"}, sql, vv, null, null, " rowid desc", limit);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int j = 0;
                    SearchResult sr = new SearchResult();
                    sr.type = 4;
                    sr.keyword = Fun.copyString(key);
                    sr.targetId = c.getString(j++);
                    sr.itemId = c.getLong(j++);
                    // time is the upper 32 bits of msgid; for example msgid 0x0000000500000003
                    // gives time 5.
                    sr.time = sr.itemId >> 32;
                    sr.sender = c.getLong(j++);
                    sr.title = c.getString(j++);
                    sr.content = c.getString(j++);
                    c.moveToNext();
                    list.add(sr);
                }
            }
            c.close();
            if (list.size() > 0) {
                handler.sendMessage(handler.obtainMessage(what, 0, 0, list));
                list = new ArrayList<Object>();
            }
        }
        // Batches are only sent when non-empty, so this last send, usually with an empty list, is
        // the only one that can carry no results and lets the receiver detect the end of the
        // search.
        handler.sendMessage(handler.obtainMessage(what, 0, 0, list));
        list = new ArrayList<Object>();
    }

    /**
     * Removes the session's stored webmsg rows, then inserts a web_session row with readed, mid
     * and lasttime set to zero and lastMessage written into the ip column. Because wxid is the
     * primary key and this is a plain insert, an existing row for the id makes insert return -1
     * and the method return false.
     */
    public boolean saveWebSession(WebMsgQueue q) {
        boolean rv = true;
        String sql;
        SQLiteDatabase db = getWritableDatabase();

        sql = "wxid=?";
        Integer zero = Integer.valueOf(0);
        String[] vv = {String.valueOf(q.sessionId)};
        db.delete("webmsg", sql, vv);
        ContentValues values = new ContentValues();
        values.put("wxid", q.sessionId);
        values.put("ip", q.lastMessage);
        values.put("title", q.name);
        values.put("readed", zero);
        values.put("mid", zero);
        values.put("lasttime", zero);
        long r = db.insert("web_session", null, values);
        if (r == -1) {
            rv = false;
        }
        return rv;
    }

    /**
     * Returns null when no row has this wxid; otherwise readed goes to startTime, mid to endTime
     * and lasttime to unread, and the sessionId is the argument as given.
     */
    public WebMsgQueue getWebSession(String wid) {
        WebMsgQueue rv = null;
        String sql = "wxid=?";
        String[] vv = new String[] { String.valueOf(wid) };
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "web_session",
                new String[] { "title","ip","readed","mid","lasttime" }, sql,
                vv, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        if (c.isAfterLast()) {
            return null;
        }
        int i = 0;
        rv = new WebMsgQueue();
        rv.sessionId = wid;
        rv.name = c.getString(i++);
        rv.lastMessage = c.getString(i++);
        rv.startTime = c.getInt(i++);
        rv.endTime = c.getInt(i++);
        rv.unread = c.getLong(i++);
        c.moveToNext();
        c.close();
        return rv;
    }

    /**
     * Writes through getReadableDatabase, which returns the same writable handle unless the
     * database cannot be opened for writing; several update methods below do the same.
     */
    public void updateWebMid(String sid, long mid) {
        String sql;
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("mid", Long.valueOf(mid));
        sql = "wxid=?";
        String[] vv = new String[] {sid};
        db.update("web_session", values, sql, vv);
        values.clear();
    }

    /**
     * Needs a non-empty localName (the wxid) and extra (the content), and a non-null mimeType (the
     * title); otherwise it returns false without writing. modifyTime goes to time, remoteName to
     * ip, priority to type and createTime to sender.
     */
    public boolean saveWebMsg(FileInfo f) {
        if (f.localName != null && f.localName.length() > 0 && f.extra != null && f.extra.length() > 0) {
            if (f.mimeType == null) {
                return false;
            }
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("wxid", f.localName);
            values.put("time", Long.valueOf(f.modifyTime));
            values.put("ip", f.remoteName);
            values.put("type", Integer.valueOf(f.priority));
            values.put("sender", Long.valueOf(f.createTime));
            values.put("title", f.mimeType);
            values.put("content", f.extra);
            db.insert("webmsg", null, values);
            values.clear();
            return true;
        }
        return false;
    }

    /**
     * Returns at most limit messages of one web session, newest mid first, skipping the newest
     * begin rows; mid comes back in fileSize. For example limit 20 and begin 40 give the 41st to
     * 60th newest messages, and no rows give an empty list.
     */
    public ArrayList<FileInfo> getWebMsgs(String xid, int limit, int begin) {
        String sLimit = String.valueOf(limit);
        String sql = "";
        Cursor c = null;
        if (begin > 0) {
            String offset = String.valueOf(begin);
            // The limit string is placed after LIMIT in the generated SQL, so "20 offset 40"
            // becomes LIMIT 20 OFFSET 40.
            sLimit += " offset " + offset;
        }
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        sql = "wxid=?";
        String[] vv = new String[] { String.valueOf(xid) };
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "webmsg",
                new String[] { "mid","time","ip","type","sender","title", "content" }, sql,
                vv, null, null, " mid desc", sLimit);
        if (!c.moveToFirst()) {
            c.close();
            return list;
        }
        while (!c.isAfterLast()) {
            int i=0;
            FileInfo ti = new FileInfo();
            ti.localName = xid;
            ti.fileSize = c.getLong(i++);
            ti.modifyTime = c.getLong(i++);
            ti.remoteName = c.getString(i++);
            ti.priority = c.getInt(i++);
            ti.createTime = c.getInt(i++);
            ti.mimeType = c.getString(i++);
            ti.extra = c.getString(i++);
            list.add(ti);
            c.moveToNext();
        }
        c.close();
        return list;
    }

    /**
     * Appends up to limit rows with sid below the given value, newest first, reading sid into
     * count, guid into name, type into percent, sendt into bytes, title into path and content into
     * error.
     */
    public void loadSysMsgs(int sid, int limit, ArrayList<Progress> list) {
        String sql = "sid<'"+String.valueOf(sid)+"'";
        String sLimit = String.valueOf(limit);

        Cursor c;
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "sysmsg", new String[]{"sid", "guid", "type", "sendt", "title", "content"}, sql, null, null, null, " sid desc", sLimit);
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        while (!c.isAfterLast()) {
            int i = 0;
            Progress progress = new Progress();
            progress.count = c.getInt(i++);
            progress.name = c.getString(i++);
            progress.percent = c.getInt(i++);
            progress.bytes = c.getLong(i++);
            progress.path = c.getString(i++);
            progress.error = c.getString(i++);
            c.moveToNext();
            list.add(progress);
        }
        c.close();
    }

    /**
     * Uses the same field mapping as loadSysMsgs without sid, which AUTOINCREMENT assigns; returns
     * true in every case.
     */
    public boolean saveSysMsg(Progress p) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("guid", p.name);
        values.put("type", p.percent);
        values.put("sendt", p.bytes);
        values.put("title", p.path);
        values.put("content", p.error);
        db.insert("sysmsg", null, values);
        values.clear();
        return true;
    }

    /**
     * Each record goes through its own insert with no enclosing transaction, so each one is
     * written on its own.
     */
    public boolean saveSysMsgs(ArrayList<Progress> plist) {
        for (Progress p : plist) {
            saveSysMsg(p);
        }
        return true;
    }

    // stores both values as 16 hex digits each in a single row
    public void saveSyncState(long msgid, long sync) {
        // Both values are padded to exactly 16 hex digits so loadSyncState can split the stored
        // string at index 16; for example msgid 255 and sync 1 store
        // "00000000000000FF0000000000000001".
        String msgid_s = String.format("%016X",msgid);
        String sync_s = String.format("%016X",sync);
        SQLiteDatabase db = getReadableDatabase();
        // "replace into" with id 1 overwrites the single row rather than adding rows; the
        // formatted values contain only hex digits.
        db.execSQL(String.format("replace into misc(id,v) values(1,'%s%s');", msgid_s, sync_s));
    }
	/**
	 * Returns null when the misc row is absent; otherwise returns a Bundle with longs under the
	 * keys "msgid" and "sync" parsed from the two halves of v.
	 */
	public Bundle loadSyncState() {
		String sLimit = String.valueOf(1);
		String sql = "id=1";
		Cursor c = null;
		SQLiteDatabase db = getReadableDatabase();
		c = db.query(false, "misc",
                new String[] { "v" }, sql,
				null, null, null, null, sLimit);

		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		if (c.isAfterLast()) {
			return null;
		}
		int i=0;
		String msgid = c.getString(i++);
		c.moveToNext();
		c.close();
		// Expects v to hold at least 16 characters, as every row written by saveSyncState does.
		String msgid_s = msgid.substring(0,16);
		String sync_s = msgid.substring(16);

		long msgid_l = Long.valueOf(msgid_s,16);
		long sync_l = Long.valueOf(sync_s,16);
		Bundle b = new Bundle();
		b.putLong("msgid",msgid_l);
		b.putLong("sync",sync_l);
		return b;
	}

	/**
	 * Returns 0 without writing when title, which is stored as guid, is null or empty. Fields map
	 * as maxCount to type, updateTime to last, pinned to unread, unread to mask, subtitle to title
	 * and avatarUrl to content; the returned row id is also stored in ci.lastSync.
	 */
	public long saveCenter(ChatItem ci) {
		if (ci.title == null) {
			return 0;
		}
		if (ci.title.length() <= 0) {
			return 0;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", ci.maxCount);
		values.put("last", ci.updateTime);
		values.put("unread", ci.pinned);
		values.put("mask", ci.unread);
		values.put("guid", ci.title);
		values.put("title", ci.subtitle);
		values.put("content", ci.avatarUrl);
		// Looks up the existing row for this (type,guid) so its id can be written back into the
		// replaced row.
		Cursor c = db.query("center", new String[] { "id" }, "type=? and guid=?",
				new String[] { String.valueOf(ci.maxCount), ci.title }, null, null, null);
		if (c.moveToFirst()) {
			values.put("id", c.getLong(0));
		}
		c.close();
        // db.replace deletes any row with the same type and guid and inserts a new one under that
        // row's id, so an id held from an earlier save or load still matches. The return is -1 if
        // the write fails.
        ci.lastSync = db.replace("center",null,values);
		values.clear();
		return ci.lastSync;
	}


    /**
     * Removes one center row by its id; no matching row changes nothing.
     */
    public void deleteCenter(Long l) {
        String sql = "id=?";
        String[] vv = new String[] {String.valueOf(l)};
        SQLiteDatabase db = getWritableDatabase();
        db.delete("center", sql, vv);
    }

	/**
	 * When begin is 0, first adds up to 100 mask 1 rows, then adds mask 0 rows under a limit of
	 * top, or "begin,top" when begin is positive, so mask 1 rows appear only on the first page and
	 * do not count toward top. For example begin 0 and top 30 give the mask 1 rows plus 30 mask 0
	 * rows, and begin 30 gives mask 0 rows 31 to 60. Columns map back as in saveCenter, with id
	 * going into lastSync.
	 */
	public ArrayList<ChatItem> getCenterItems(int top, int begin) {
        ArrayList<ChatItem> list = new ArrayList<ChatItem>();
		Cursor c = null;
		int ier = 100;
		String sLimit = String.valueOf(ier);
		String sql = "";
		if (begin == 0) {
			sql = "mask='1'";
			SQLiteDatabase db = getReadableDatabase();
			c = db.query(false, "center", new String[] { "id", "type", "last", "mask", "unread", "guid", "title", "content" }, sql,
					null, null, null, " last desc ", sLimit);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					int i = 0;
					ChatItem ci = new ChatItem();
					ci.lastSync = c.getInt(i++);
					ci.maxCount = c.getInt(i++);
					ci.updateTime = c.getLong(i++);
					ci.unread = c.getInt(i++);
					ci.pinned = c.getInt(i++);
					ci.title = c.getString(i++);
					ci.subtitle = c.getString(i++);
                    ci.avatarUrl = c.getString(i++);
					c.moveToNext();
					list.add(ci);
				}
			}
			c.close();
		}
		sLimit = String.valueOf(top);
		if (begin > 0) {
			// SQLite reads "LIMIT a,b" as offset a then count b.
			sLimit = String.valueOf(begin) + "," + String.valueOf(top);
		}
		sql = "mask='0'";
		SQLiteDatabase db = getReadableDatabase();
		c = db.query(false, "center", new String[] { "id", "type", "last", "mask", "unread", "guid", "title", "content" }, sql,
				null, null, null, " last desc ", sLimit);
		if (!c.moveToFirst()) {
			c.close();
			return list;
		}
		while (!c.isAfterLast()) {
			int i=0;
			ChatItem ci = new ChatItem();
			ci.lastSync = c.getInt(i++);
			ci.maxCount = c.getInt(i++);
			ci.updateTime = c.getLong(i++);
			ci.unread = c.getInt(i++);
			ci.pinned = c.getInt(i++);
			ci.title = c.getString(i++);
			ci.subtitle = c.getString(i++);
            ci.avatarUrl = c.getString(i++);
			c.moveToNext();
			list.add(ci);
		}
		c.close();

		return list;
	}
	/**
	 * Like the first page of getCenterItems but only for type 20, with no offset; maxCount is set
	 * to 20 directly because type is not among the selected columns.
	 */
	public ArrayList<ChatItem> getPinnedCenterItems(int top) {
		SQLiteDatabase db;
		Cursor c = null;
		String sLimit = String.valueOf(100);
		String sql = "";

		ArrayList<ChatItem> list = new ArrayList<ChatItem>();

		sql = "mask='1' and type='20'";
		db = getReadableDatabase();
		c = db.query(false, "center", new String[] { "id", "last",
				"mask", "unread", "guid", "title", "content" }, sql,
				null, null, null, " last desc ", sLimit);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				int i = 0;
				ChatItem ci = new ChatItem();
				ci.lastSync = c.getInt(i++);
				ci.maxCount = 20;
				ci.updateTime = c.getLong(i++);
				ci.unread = c.getInt(i++);
				ci.pinned = c.getInt(i++);
				ci.title = c.getString(i++);
				ci.subtitle = c.getString(i++);
                ci.avatarUrl = c.getString(i++);
				c.moveToNext();
				list.add(ci);
			}
		}
        c.close();

		sLimit = String.valueOf(top);

		sql = "mask='0' and type='20'";
		db = getReadableDatabase();
		c = db.query(false, "center", new String[] { "id", "last",
				"mask", "unread", "guid", "title", "content" }, sql,
				null, null, null, " last desc ", sLimit);
		if (!c.moveToFirst()) {
			c.close();
			return list;
		}
		while (!c.isAfterLast()) {
			int i=0;
			ChatItem ci = new ChatItem();
			ci.lastSync = c.getInt(i++);
			ci.maxCount = 20;
			ci.updateTime = c.getLong(i++);
			ci.unread = c.getInt(i++);
			ci.pinned = c.getInt(i++);
			ci.title = c.getString(i++);
			ci.subtitle = c.getString(i++);
            ci.avatarUrl = c.getString(i++);
			c.moveToNext();
			list.add(ci);
		}
		c.close();

		return list;
	}
	// only the columns flagged in changeFlags are written
	public void updateCenter(ChatItem ci) {
		ContentValues values = new ContentValues();
		if ((ci.flags & 1) != 0) {
			values.put("title", ci.subtitle);
		}
		if ((ci.flags & 2) != 0) {
			values.put("last", ci.updateTime);
		}
		if ((ci.flags & 4) != 0) {
			values.put("content", ci.avatarUrl);
		}
		if ((ci.flags & 8) != 0) {
			values.put("unread", ci.pinned);
		}
		if ((ci.flags & 16) != 0) {
			values.put("mask", ci.unread);
		}
		if (values.size() <= 0) {
			return;
		}
		SQLiteDatabase db = getReadableDatabase();
		// A lastSync of -1 means no row id is known, so the row is found by the same (type,guid)
		// pair saveCenter keys on.
		if (ci.lastSync != -1) {
			String sql = "id=?";
			String[] vv = { String.valueOf(ci.lastSync)};
			db.update("center", values, sql, vv);
		} else {
			String sql = "type=? and guid=?";
			String[] vv = { String.valueOf(ci.maxCount), ci.title };
			db.update("center", values, sql, vv);
		}
		values.clear();
	} 

	/**
	 * Removes every message of one session from its table; null or empty ids are ignored, and the
	 * session row itself is kept.
	 */
	public void deleteMsg(String sliceid) {
		if (sliceid == null || sliceid.length() <= 0) {
			return;
		}
		// For example an id "AB12C" selects table msgC.
		String table = "msg" + sliceid.charAt(sliceid.length() - 1);
		String sql = "xid=?";
		String[] vv = new String[] { String.valueOf(sliceid)};
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, sql, vv);
	}
	/**
	 * Removes a single message by session id and msgid from the table picked by the id's last
	 * character; null or empty ids are ignored.
	 */
	public void deleteMessage(String sliceid, long msgid) {
		if (sliceid == null || sliceid.length() <= 0) {
			return;
		}
		String table = "msg" + sliceid.charAt(sliceid.length() - 1);
		String sql = "xid=? and msgid='" + String.valueOf(msgid) + "'";
		String[] vv = new String[] { String.valueOf(sliceid)};
		SQLiteDatabase db = getReadableDatabase();

		db.delete(table, sql, vv);
	}

	/**
	 * Matches xid exactly as passed; no row with that xid means no change.
	 */
	protected void updateStatus(String sliceid, int status) {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		String sql = "xid=?";
		String[] vv = new String[] { sliceid };
		db.update("session", values, sql, vv);
		values.clear();
	}
	protected void updateSetting(String sliceid, int setting) {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("setting", setting);
		String sql = "xid=?";
		String[] vv = new String[] { sliceid };
		db.update("session", values, sql, vv);
		values.clear();
	}
	/**
	 * Ignores null or empty ids and titles, and matches xid as given, without the uppercasing
	 * saveSession applies.
	 */
	protected void updateTitle(String sliceId, String title) {
		if (sliceId == null || sliceId.length() <= 0) {
			return;
		}
		if (title == null || title.length() <= 0) {
			return;
		}
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", title);
		String sql = "xid=?";
		String[] vv = new String[] { String.valueOf(sliceId)};
		db.update("session", values, sql, vv);
		values.clear();
	}
	/**
	 * Returns false for a null or empty chatId. duration is stored as msgid, fileSize as sync,
	 * receiverId as time, senderName as guid, displayName as title, plainText as content and
	 * rawText as json. updateMsgIds runs after every insert attempt, so the session row takes this
	 * message's msgid and sync whether or not the message row was new.
	 */
	public boolean saveMessage(Message2 msg) {
		if (msg.chatId == null || msg.chatId.length() <= 0) {
			return false;
		}
		String table = "msg" + msg.chatId.charAt(msg.chatId.length() - 1);

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("xid", msg.chatId);
		values.put("msgid", msg.duration);
		values.put("sync", msg.fileSize);
		values.put("type", msg.msgType);
		values.put("sender", msg.senderId);
		values.put("time", msg.receiverId);
		values.put("guid", msg.senderName);
		values.put("title", msg.displayName);
		values.put("content", msg.plainText);
		values.put("json", msg.rawText);
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		values.clear();
		updateMsgIds(msg.chatId, msg.duration, msg.fileSize);
		return true;
	}
	/**
	 * Returns up to nbmsg messages of one session with msgid below the given value, newest first,
	 * each rebuilt from its json column by MessageProtocol.unpackMessage. Rows that unpack to null
	 * are skipped, so the list can be shorter than nbmsg while older rows still exist.
	 */
	public ArrayList<Message2> getMessages(String sliceid, long msgid, int nbmsg) {
        ArrayList<Message2> list = new ArrayList<Message2>();
		if (sliceid == null || sliceid.length() <= 0) {
			return list;
		}
		String sLimit = String.valueOf(nbmsg);
		String table = "";
		String sql = "";
		Cursor c = null;
		table = "msg" + sliceid.charAt(sliceid.length() - 1);
		sql = "xid=? and msgid<'" + String.valueOf(msgid) + "'";
		String[] vv = new String[] { sliceid };
		SQLiteDatabase db = getReadableDatabase();
		c = db.query(false, table,
            new String[] { "json" }, sql,
            vv, null, null, " msgid desc", sLimit);

		if (!c.moveToFirst()) {
			c.close();
			return list;
		}
		while (!c.isAfterLast()) {
			String json = c.getString(0);
			Message2 msg = MessageProtocol.unpackMessage(json);
			c.moveToNext();
			if (msg != null) {
				list.add(msg);
			}
		}
		c.close();
		return list;
	}

    /**
     * Copies msgid and sync of the session's highest-msgid message into maxTime and maxSeq,
     * leaving both unchanged when the session has no messages; o.guid must be non-null and
     * non-empty because its last character picks the table.
     */
    public void loadMsgIds(Session o) {
        String table = "";
        String sql = "";
        Cursor c = null;
        String limit = String.valueOf(1);
        table = "msg" + o.guid.charAt(o.guid.length() - 1);
        sql = "xid=?";
        String[] vv = new String[] { o.guid };
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, table,
                new String[] {"msgid", "sync"}, sql,
                vv, null, null, " msgid desc", limit);
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        while (!c.isAfterLast()) {
            int i = 0;
            o.maxTime = c.getLong(i++);
            o.maxSeq = c.getLong(i++);
            c.moveToNext();
        }
        c.close();
    }
	/**
	 * Returns null for an xid longer than maxNameLength, or when there is no row. The xid is
	 * looked up uppercased, as saveSession stores it.
	 */
	public Session getSession(String xid) {
        // Columns map as creator to limit, a1 to quota, a2 to maxMembers, setting to lastSeq,
        // objread to peerReadPos, readed to myReadPos, msgid to maxTime and sync to maxSeq. guid
        // is overwritten with the uppercased xid only when the xid is exactly maxNameLength long.
        if (xid.length() > GlobalConfig.maxNameLength) {
            return null;
        }
        Cursor c = null;
        String sql = "xid=?";
        String[] vv = new String[] { xid.toUpperCase() };
        String[] columns = {
                "creator",
                "a1",
                "a2",
                "status",
                "title",
                "dept",
                "staff",
                "allow",
                "disallow",
                "setting",
                "objread",
                "readed",
                "msgid",
                "sync"
        };
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "session",
                columns, sql, vv, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        if (c.isAfterLast()) {
            return null;
        }
        int i = 0;
        Session o = new Session(xid);
        o.limit = c.getLong(i++);
        o.quota = c.getLong(i++);
        o.maxMembers = c.getLong(i++);
        o.status = c.getInt(i++);
        o.title = c.getString(i++);
        o.department = c.getString(i++);
        o.staff = c.getString(i++);
        o.allowList = c.getString(i++);
        o.disallowList = c.getString(i++);
        o.lastSeq = c.getInt(i++);
        o.peerReadPos = c.getLong(i++);
        o.myReadPos = c.getLong(i++);
        o.maxTime = c.getLong(i++);
        o.maxSeq = c.getLong(i++);
        // lastTime is the upper 32 bits of maxTime, the same split searchAll uses for message ids.
        o.lastTime = o.maxTime >> 32;
        c.close();
        if (xid.length() == GlobalConfig.maxNameLength) {
            o.guid = xid.toUpperCase();
        }
        return o;
    }

	/**
	 * Needs a non-empty guid and a non-empty department or staff, returning false otherwise.
	 * CONFLICT_REPLACE on the xid key replaces an existing session row whole, so every column is
	 * rewritten from the object and its fields must already hold current values.
	 */
	public boolean saveSession(Session s) {
        if (s.guid == null || s.guid.length() == 0) {
            return false;
        }
        if ((s.department == null || s.department.length() == 0)
                && (s.staff == null || s.staff.length() == 0)) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("xid", s.guid.toUpperCase());
        values.put("creator", s.limit);
        values.put("a1", s.quota);
        values.put("a2", s.maxMembers);
        values.put("status", s.status);
        values.put("title", s.title);
        values.put("staff", s.staff);
        values.put("dept", s.department);
        values.put("allow", s.allowList);
        values.put("disallow", s.disallowList);
        values.put("setting", s.lastSeq);
        values.put("readed", s.myReadPos);
        values.put("objread", s.peerReadPos);
        values.put("msgid", s.maxTime);
        values.put("sync", s.maxSeq);

        long rv = db.insertWithOnConflict("session", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rv == -1) {
            // The fallback update matches s.guid as given, not the uppercased form written above.
            String sql = "xid=?";

            String[] vv = new String[] { s.guid };
            rv = db.update("session", values, sql, vv);
            if (rv > 0) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
	
	/**
	 * Called from saveMessage; when no session row has this id the update changes nothing, so the
	 * session must be saved first for its msgid and sync to follow its messages.
	 */
	private void updateMsgIds(String sessionid, long msgid, long sync) {
		SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("msgid", msgid);
        values.put("sync", sync);
		String sql = "xid=?";
		String[] vv = { sessionid };
		db.update("session", values, sql, vv);
		values.clear();
	}
	/**
	 * readed and objread are the columns getSession reads back into myReadPos and peerReadPos.
	 */
	protected void updateReadState(String sliceid, long readed,long objread) {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("readed", readed);
        values.put("objread", objread);
		String sql = "xid=?";
		String[] vv = { sliceid };
		db.update("session", values, sql, vv);
		values.clear();
	}

    /**
     * Inverse of the loadTransfers mapping: id goes to sender, startTime to last_update and paused
     * to success 0; tid comes from AUTOINCREMENT and f.state is not stored. Returns true in every
     * case.
     */
    public boolean saveTransfer(FileItem f) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", f.filePath);
        values.put("name", f.fileName);
        values.put("size", f.size);
        values.put("last_update", f.startTime);
        values.put("sender", f.id);
        values.put("success", !f.paused ? 1 : 0);
        db.insert("trans", null, values);
        values.clear();
        return true;
    }
    /**
     * Removes one transfer by tid; an unknown tid changes nothing.
     */
    public void deleteTrans(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "tid=?";
        String[] vv = {String.valueOf(id)};
        db.delete("trans", sql, vv);
    }
    public void clearTrans() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("trans", null, null);
    }
    // loads the newest entries and trims older ones once the list is full
    public void loadSearchHistory(int count, ArrayList<SearchHistory> v) {
        String limit = String.valueOf(count);
        Cursor c;
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "search", new String[]{"sid", "title"}, null, null, null, null, " sid desc ", limit);
        if (c.moveToFirst()) {
            long min = GlobalConfig.maxUnsignedInt;
            while (!c.isAfterLast()) {
                int i = 0;
                SearchHistory e = new SearchHistory();
                e.id = c.getInt(i++);
                e.title = c.getString(i++);
                c.moveToNext();
                v.add(e);
                if (e.id < min) {
                    min = e.id;
                }
            }
            if (v.size() >= count) {
                db.delete("search", "sid<" + min, null);
            }
        }
        c.close();
    }
	/**
	 * Pages title matches with top rows after skipping begin, ordered by most recent msgid, giving
	 * each hit type 3 as searchAll does.
	 */
	public ArrayList<SearchResult> searchSessions(String content, int begin, int top) {
		Cursor c = null;
        ArrayList<SearchResult> v = new ArrayList<SearchResult>();
		String[] vv = {"%"+content+"%"};
        String sql = "title like ?";
		String sLimit = String.valueOf(top);
        if (begin > 0) {
            String offset = String.valueOf(begin);
            sLimit += " offset " + offset;
        }
		SQLiteDatabase db = getReadableDatabase();
		c = db.query(false, "session", new String[] {"xid", "title"}, sql, vv, null, null, " msgid desc", sLimit);
		if (!c.moveToFirst()) {
			c.close();
			return v;
		}
		while (!c.isAfterLast()) {
			int i = 0;
            SearchResult sr = new SearchResult();
            sr.type = 3;
            sr.targetId = c.getString(i++);
            sr.title = c.getString(i++);
			c.moveToNext();
			v.add(sr);
		}
		c.close();
		return v;
	}

	/**
	 * Sets bit 4 of tag with a bitwise OR, keeping the other bits; the next two methods do the
	 * same for bits 8 and 1.
	 */
	public void setChkBit4(long checkid) {
		String sql;
		SQLiteDatabase db = getWritableDatabase();
		sql = "update chk set tag=tag|4 where chkid="+checkid;
		db.execSQL(sql);
	}
	public void setChkBit8(long checkid) {
		String sql;
		SQLiteDatabase db = getWritableDatabase();
		sql = "update chk set tag=tag|8 where chkid="+checkid;
		db.execSQL(sql);
	}
	public void setChkBit1(long checkid) {
		String sql;
		SQLiteDatabase db = getWritableDatabase();
		sql = "update chk set tag=tag|1 where chkid="+checkid;
		db.execSQL(sql);
	}
	public void clearChkBit4(long checkid) {
		String sql;
		SQLiteDatabase db = getWritableDatabase();
		// -5 in two's complement has every bit set except the bit for 4, so the AND clears only
		// that bit.
		sql = "update chk set tag=tag&-5 where chkid="+checkid;
		db.execSQL(sql);
	}

    /**
     * Removes the record with this chkid; no match changes nothing.
     */
    public void deleteChk(long checkid) {
        String sql;
        SQLiteDatabase db = getWritableDatabase();
        sql = "delete from chk where chkid="+checkid;
        db.execSQL(sql);
    }

    public void deleteChkByGuid(String guid) {
        String sql = "guid=?";
        String[] vv = new String[] {String.valueOf(guid)};
        SQLiteDatabase db = getWritableDatabase();
        db.delete("chk", sql, vv);
    }

    /**
     * Same drop-and-create as rebuild, on the handle this helper opens.
     */
    public void resetDb() {
		SQLiteDatabase db = getReadableDatabase();
		dropTables(db);
		onCreate(db);
	}

    /**
     * Returns the highest chkid, narrowed to int, or 0 when chk is empty.
     */
    public int getLastChkId() {
        Cursor c;
        String sql = null;
        String sLimit = String.valueOf(1);
        SQLiteDatabase db = getReadableDatabase();

        c = db.query(false, "chk",
                new String[] { "chkid" }, sql,
                null, null, null, " chkid desc", sLimit);

        if (!c.moveToFirst()) {
            c.close();
            return 0;
        }
        if (c.isAfterLast()) {
            return 0;
        }
        int i = 0;
        int id = c.getInt(i++);
        c.moveToNext();
        c.close();
        return id;
    }

    /**
     * Skips records whose index or total is not positive or whose label is empty; label must be
     * non-null. total becomes the chkid primary key, index goes to rid and label to guid, so a
     * repeated chkid or guid is not inserted.
     */
    public void saveChk(RecordData r) {
        if (r.index <= 0) {
            return;
        }
        if (r.total <= 0) {
            return;
        }
        if (r.label.length() <= 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chkid", r.total);
        values.put("rid", r.index);
        values.put("type", r.typeCode);
        values.put("guid", r.label);
        values.put("sender", r.createdAt);
        values.put("sendt", r.modifiedAt);
        values.put("folder", r.level);
        values.put("tag", r.flags);
        values.put("bt", r.startAt);
        values.put("et", r.deadline);
        values.put("at", r.warnWindow);
        values.put("rt", r.repeatPeriod);
        values.put("title", r.note);

        db.insert("chk", null, values);
    }
    /**
     * Returns null when no record has this guid; label is left unset because guid is not among the
     * selected columns, and type is narrowed to a byte.
     */
    public RecordData getChk(String guid) {
        RecordData r = null;
        String sql = "guid=?";
        String[] vv = new String[] { String.valueOf(guid) };
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "chk",
                new String[] { "chkid","rid","type","sender","sendt","folder","tag","bt","et","at","rt", "title" }, sql,
                vv, null, null, null, null);

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        if (c.isAfterLast()) {
            return null;
        }
        int i = 0;
        r = new RecordData();
        r.total = c.getInt(i++);
        r.index = c.getInt(i++);
        r.typeCode = (byte)c.getShort(i++);
        r.createdAt = c.getLong(i++);
        r.modifiedAt = c.getLong(i++);
        r.level = c.getShort(i++);
        r.flags = c.getShort(i++);
        r.startAt = c.getLong(i++);
        r.deadline = c.getLong(i++);
        r.warnWindow = c.getLong(i++);
        r.repeatPeriod = c.getLong(i++);
        r.note = c.getString(i++);
        c.moveToNext();
        c.close();
        return r;
    }

    /**
     * Returns up to top records of one type with chkid strictly between begin and upperboundary,
     * highest first; only type 16 also filters on folder. For example type 8, begin 0,
     * upperboundary 1000 and top 20 give the 20 highest chkids below 1000, and typeCode is taken
     * from the argument rather than the row.
     */
    public ArrayList<RecordData> getChkList(int type, int folderType, long upperboundary, long begin, int top) {
        ArrayList<RecordData> list = new ArrayList<RecordData>();
        String sLimit = String.valueOf(top);
        String sql = "";
        Cursor c = null;
        String[] columns = {"chkid", "rid", "guid", "sender", "sendt", "folder", "tag", "bt", "et", "at", "rt","title"};
        if (type == 16) {
            sql = "type='" + type + "' and folder='" + folderType + "' and chkid>" + begin + " and chkid<" + upperboundary;
        } else {
            sql = "type='" + type + "' and chkid>" + begin + " and chkid<" + upperboundary;
        }
        SQLiteDatabase db = getReadableDatabase();
        c = db.query(false, "chk",
                columns, sql, null, null, null, " chkid desc", sLimit);
        if (!c.moveToFirst()) {
            c.close();
            return list;
        }
        while (!c.isAfterLast()) {
            int i = 0;
            RecordData r = new RecordData();
            r.typeCode = (byte) type;
            r.total = c.getInt(i++);
            r.index = c.getInt(i++);
            r.label = c.getString(i++);
            r.createdAt = c.getLong(i++);
            r.modifiedAt = c.getLong(i++);
            r.level = c.getShort(i++);
            r.flags = c.getShort(i++);
            r.startAt = c.getLong(i++);
            r.deadline = c.getLong(i++);
            r.warnWindow = c.getLong(i++);
            r.repeatPeriod = c.getLong(i++);
            r.note = c.getString(i++);

            list.add(r);
            c.moveToNext();
        }
        c.close();
        return list;
    }
}
