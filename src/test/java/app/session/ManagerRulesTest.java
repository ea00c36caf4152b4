package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.protocol.Message2;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.nortenix.globalData.ChatItem;
import com.nortenix.globalData.ContactInfo;
import com.nortenix.globalData.Relation;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.globalData.GlobalConfig.ComponentType;
import com.nortenix.globalData.RecordData;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.mainView.CenterListAdapter;
import com.nortenix.other.MessageStore;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules of the managers that the jobs rest on: the organisation store's selections and names, who may
 * write in a group, the recent row of lines that arrive together, and DbHelper's rows in its real
 * SQLite. No server, no login, no service: the application object only carries the fields these
 * rules read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManagerRulesTest {
    private IMApplication app;
    private MessageStore store;

    private void label(String key, String name) {
        ContactInfo c = new ContactInfo();
        c.key = key;
        c.name = name;
        store.labels.put(key, c);
    }

    private void member(long id, String name, String path) {
        MessageInfo m = new MessageInfo();
        m.sendTime = id;
        m.nickname = name;
        store.messages.put(id, m);
        if (path == null) return;
        Relation r = new Relation();
        r.time = id;
        r.title = path;
        store.relations.add(r);
    }

    /** Own account 1 in Sales East; Sales (a) holds East (a:1), Dev (b) holds Web (b:2). */
    @Before
    public void setUp() {
        app = new IMApplication();
        app.loginStamp = 1;
        store = new MessageStore(app);
        app.fileTransfer = store;
        label("a", "Sales");
        label("a:1", "Sales East");
        label("b", "Dev");
        label("b:2", "Dev Web");
        member(1, "Me", "a:1");
        member(5, "Eve", "a:1");
        member(6, "Sam", "a");
        member(7, "Wu", "b:2");
        member(9, "Ann", null);
    }

    /** The member picker's paths and ids, the names shown for them and the ids a message goes to. */
    @Test
    public void selectionsNamesAndRecipients() {
        StringBuffer paths = new StringBuffer("b:2;a:1;a;b");
        StringBuffer ids = new StringBuffer("5;7;9;0;9");
        store.normalizeSelection(paths, ids);
        assertEquals(";a;b;", paths.toString());
        assertEquals(";9;", ids.toString());

        assertTrue(store.containsId(5, ";a;", ""));
        assertTrue(store.containsId(9, ";b;", ";9;"));
        assertFalse(store.containsId(7, ";a;", ";9;"));
        assertTrue(store.hasPath(5, "a:1:x"));
        assertTrue(store.hasPath(6, "a:1"));
        assertFalse(store.hasPath(5, "a"));
        assertFalse(store.hasPath(7, "a:1"));

        assertEquals("Sales;Eve;Ann", store.buildNames(";a;", ";1;5;42;9;"));
        assertEquals(";5;6;9;", store.buildIdsExcluding(";a;", ";9;", 1));
        assertEquals("Sales;Dev Web;Eve", store.joinNames(";a;b:2;", ";5;"));
    }

    private Session group() {
        Session s = new Session(Fun.PairUtil.makeXid(";a;", ""));
        s.department = ";a;";
        s.staff = "";
        s.syncState = 3;
        return s;
    }

    /** checkSendable: 1 may write, 0 not yet known, -1 may not. */
    @Test
    public void whoMayWriteInAGroup() {
        assertEquals(1, new Session("1;5").checkSendable(app, 1));

        Session s = group();
        s.syncState = 1;
        assertEquals(0, s.checkSendable(app, 1));
        s.status = 2;
        assertEquals(-1, s.checkSendable(app, 1));
        s = group();
        s.status = 4;
        s.limit = 5;
        assertEquals(-1, s.checkSendable(app, 7));
        assertEquals(1, s.checkSendable(app, 5));

        s = group();
        s.allowList = ";5;1;";
        s.disallowList = ";1;";
        assertEquals(1, s.checkSendable(app, 1));
        s.allowList = ";5;11;";
        assertEquals(-1, s.checkSendable(app, 1));
        s.allowList = "";
        assertEquals(-1, s.checkSendable(app, 1));
        s.disallowList = ";11;";
        assertEquals(1, s.checkSendable(app, 1));

        app.imUid = 0x100;
        assertEquals(-1, group().checkSendable(app, 1));
        app.imUid = 0x200;
        assertEquals(1, group().checkSendable(app, 1));
        Session other = group();
        other.department = ";b;";
        assertEquals(-1, other.checkSendable(app, 1));
    }

    private static RecordData chk(int id, int type, int folder, String guid) {
        RecordData r = new RecordData();
        r.total = id;
        r.index = id;
        r.typeCode = (byte) type;
        r.level = folder;
        r.label = guid;
        r.note = "title " + id;
        return r;
    }

    /** A database older than version 15 is rebuilt when the login opens it, and sessions are saved in it. */
    @Test
    public void oldDatabaseIsRebuiltWhenOpened() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("old.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.setVersion(14);
        old.close();
        DbHelper db = new DbHelper(1, RuntimeEnvironment.getApplication(), "old.db", null, 16);
        assertTrue(db.saveSession(group()));
    }

    /** Sessions, their messages and the content records (chk) as stored and read back. */
    @Test
    public void databaseRowsRoundTrip() {
        DbHelper db = new DbHelper(1, RuntimeEnvironment.getApplication(), "rules.db", null, 1);

        Session s = group();
        s.title = "Launch team";
        s.limit = 5;
        s.allowList = ";5;";
        s.myReadPos = 40;
        s.peerReadPos = 30;
        assertTrue(db.saveSession(s));
        Message2 m = new Message2();
        m.chatId = s.guid;
        m.duration = (7L << 32) | 3;
        m.fileSize = 12;
        m.senderName = "G1";
        m.displayName = "Me";
        m.plainText = "hello";
        m.rawText = "{}";
        assertTrue(db.saveMessage(m));
        db.updateReadState(s.guid, 50, 45);
        Session back = db.getSession(s.guid);
        assertEquals("Launch team", back.title);
        assertEquals(";a;", back.department);
        assertEquals(";5;", back.allowList);
        assertEquals(5, back.limit);
        assertEquals(50, back.myReadPos);
        assertEquals(45, back.peerReadPos);
        assertEquals(m.duration, back.maxTime);
        assertEquals(12, back.maxSeq);
        assertEquals(7, back.lastTime);
        Session empty = new Session("1;5");
        assertFalse(db.saveSession(empty));
        assertNull(db.getSession("1;5"));

        assertEquals(0, db.getLastChkId());
        db.saveChk(chk(1, 6, 0, "R1"));
        db.saveChk(chk(2, 16, 1, "M2"));
        db.saveChk(chk(3, 6, 0, "R3"));
        db.saveChk(chk(4, 16, 2, "M4"));
        db.saveChk(chk(5, 6, 0, "R5"));
        db.saveChk(chk(5, 6, 0, "again"));
        assertEquals(5, db.getLastChkId());
        ArrayList<RecordData> page = db.getChkList(6, 0, 5, 0, 10);
        assertEquals(2, page.size());
        assertEquals("R3", page.get(0).label);
        assertEquals("R1", page.get(1).label);
        assertEquals("M4", db.getChkList(16, 2, 100, 0, 10).get(0).label);
        assertEquals(1, db.getChkList(16, 1, 100, 0, 10).size());
        assertEquals("title 5", db.getChk("R5").note);
        assertNull(db.getChk("again"));

        RecordData r = chk(9, 6, 0, "R9");
        r.flags = 1;
        r.deadline = 1700000000;
        r.warnWindow = 600;
        r.repeatPeriod = 604800;
        db.saveChk(r);
        db.setChkBit4(9);
        assertEquals(5, db.getChk("R9").flags);
        db.clearChkBit4(9);
        RecordData r9 = db.getChk("R9");
        assertEquals(1, r9.flags);
        assertEquals(1700000000, r9.deadline);
        assertEquals(600, r9.warnWindow);
        assertEquals(604800, r9.repeatPeriod);
        db.close();
    }

    /** Lines of one chat that arrive before the DB thread answers the first: the row ends on the newest. */
    @Test
    public void recentRowKeepsTheNewestLineOfABurst() {
        DbManager dbm = new DbManager(app);
        dbm.dbHelper = new DbHelper(1, RuntimeEnvironment.getApplication(), "center.db", null, 1);
        MessageCenter center = new MessageCenter(app);
        center.setView(new CenterListAdapter(app, RuntimeEnvironment.getApplication(), null));
        app.setHandler(ComponentType.DB, new Handler(Looper.getMainLooper(), dbm));
        app.setHandler(ComponentType.SERVICE, new Handler(Looper.getMainLooper(), m -> { center.onCenterAdded(m); return true; }));
        center.addCenterItem(20, "1;5", "Eve:line 1", "", 1, false);
        center.addCenterItem(20, "1;5", "Eve:line 2", "", 2, false);
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        center.addCenterItem(20, "1;5", "Eve:line 3", "", 3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, center.view.items.size());
        assertEquals("Eve:line 3", center.view.items.get(0).subtitle);
        assertEquals(3, center.view.items.get(0).pinned);
        ChatItem row = dbm.dbHelper.getCenterItems(10, 0).get(0);
        assertEquals("Eve:line 3", row.subtitle);
        assertEquals(3, row.pinned);
        dbm.dbHelper.close();
    }
}
