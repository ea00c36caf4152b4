package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.globalData.SyncData;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import app.net.TcpClient;
import app.protocol.GroupEntry;
import app.protocol.Message2;
import app.protocol.MessageProtocol;
import app.protocol.SessionProtocol;
import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs of the members, group settings and the group's shared files. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersFilesJobsTest extends ServerJobTest {
    /** The other party's request on its own connection, answered before this returns. */
    static SendMessageTask request(TcpClient client, String cmd, String json) {
        SendMessageTask task = new SendMessageTask(true, cmd, json, GlobalConfig.EventType.REQ_REPLY, GlobalConfig.ComponentType.SERVICE);
        client.addRequest(task);
        TestHost.waitFor("the reply to " + cmd, () -> task.remark != null);
        return task;
    }

    /** Alice, on another device, makes a group of alice and bob and writes in it, as UserGrpAddActivity and Session do. */
    static String groupMadeElsewhere(ImServer server, String title, String text) {
        TcpClient alice = TestHost.otherClient(server, "alice", "alice123");
        GroupEntry form = new GroupEntry();
        String guid = Fun.randomUuid();
        form.guid = guid + guid;
        form.title = title;
        form.department = "";
        form.staff = ";10002;10001;";
        request(alice, "Session", SessionProtocol.buildSessionCreate(form, 10001));
        request(alice, "Msg", MessageProtocol.buildMessageJson(TestHost.textMessage(10001, form.guid, ";10002;", text)));
        alice.stopRunning();
        return form.guid;
    }

    /** Member side: bob, offline while alice made the group, finds it after login (recent list, chooser) and chats in it. */
    @Test
    public void memberOfflineAtCreationFindsTheGroupAndChats() {
        String xid = groupMadeElsewhere(server, "Launch team", "welcome to the team");
        MainActivity main = TestHost.openMain(server, "bob", "bob123");
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        TestHost.waitFor("the group in the recent list", () -> TestHost.screen(main).contains("welcome to the team"));
        main.findViewById(R.id.session).performClick();
        ActivityOpenChat chooser = TestHost.started(main, ActivityOpenChat.class);
        ListView list = chooser.findViewById(R.id.bookmark);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BookmarkAdapter.BookmarkRow) list.getAdapter().getItem(i)).key.equals(xid))
                row = i;
        assertTrue("the group among bob's groups", row >= 0);
        list.performItemClick(null, row, row);
        GroupJobsTest.giveResult(main, chooser);
        ChatActivity chat = TestHost.started(main, ChatActivity.class);
        TestHost.waitFor("the group session synced", () -> chat.session != null && chat.session.syncState >= 3);
        assertEquals("Launch team", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        ListView log = chat.findViewById(R.id.msglogs);
        TestHost.waitFor("alice's message", () -> log.getAdapter().getCount() == 1);
        assertEquals("welcome to the team", ((Message2) log.getAdapter().getItem(0)).textInfo.plainText);
        TestHost.type(chat, "glad to be here");
        TestHost.waitFor("the server's ack", () -> ((Message2) log.getAdapter().getItem(1)).duration > 0);
        // a member who is neither creator nor admin may not change or delete the group
        settings(chat).findViewById(R.id.menu).performClick();
        assertNull(menuItem(R.id.modify));
        assertNull(menuItem(R.id.delete));
    }

    /** The item with this id of the popup menu the screen showed last; null if the screen left it out. */
    static android.view.MenuItem menuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu.getMenu().findItem(id);
    }

    static void tap(int id) {
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menuItem(id));
    }

    /** Alice makes a group in UserGrpAddActivity from the new-chat chooser and gets its chat. */
    static ChatActivity groupMadeHere(MainActivity main, String title, String staff) {
        main.findViewById(R.id.session).performClick();
        ActivityOpenChat chooser = TestHost.started(main, ActivityOpenChat.class);
        chooser.findViewById(R.id.menu).performClick();
        tap(R.id.create);
        UserGrpAddActivity add = TestHost.started(chooser, UserGrpAddActivity.class);
        ((EditText) add.findViewById(R.id.title)).setText(title);
        add.findViewById(R.id.member_sel).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("dept", "").putExtra("staff", staff));
        add.findViewById(R.id.ok).performClick();
        TestHost.waitFor("the group created", add::isFinishing);
        GroupJobsTest.giveResult(chooser, add);
        GroupJobsTest.giveResult(main, chooser);
        ChatActivity chat = TestHost.started(main, ChatActivity.class);
        TestHost.waitFor("the group session synced", () -> chat.session != null && chat.session.syncState >= 3);
        return chat;
    }

    /** The chat menu's group settings. */
    static UserGrpModifyActivity settings(ChatActivity chat) {
        chat.findViewById(R.id.fun_setting).performClick();
        tap(R.id.setting);
        return TestHost.started(chat, UserGrpModifyActivity.class);
    }

    /**
     * The creator retitles the group and adds a member in UserGrpModifyActivity; the members (bob on another
     * device) get the change and the notice; then the creator deletes it, and the members are told so.
     */
    @Test
    public void creatorModifiesAndDeletesGroupMembersInformed() {
        List<Object> bob = new ArrayList<>();
        TcpClient bobElsewhere = TestHost.otherClient(server, "bob", "bob123", bob);
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        ChatActivity chat = groupMadeHere(main, "Launch team", ";10002;10001;");
        String xid = chat.session.guid;

        UserGrpModifyActivity modify = settings(chat);
        ((EditText) modify.findViewById(R.id.title)).setText("Launch crew");
        modify.findViewById(R.id.member_sel).performClick();
        shadowOf(modify).receiveResult(shadowOf(modify).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("dept", "").putExtra("staff", ";10002;10001;10003;"));
        modify.findViewById(R.id.menu).performClick();
        tap(R.id.modify);
        TestHost.waitFor("the group changed", modify::isFinishing);
        GroupJobsTest.giveResult(chat, modify);
        assertEquals("Launch crew", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        TestHost.waitFor("bob told of the change", () -> bob.stream().anyMatch(p -> p instanceof SyncData
                && ((SyncData) p).flagShort == 19 && ((SyncData) p).tag.count == 2 && ((SyncData) p).tag.name.equals(xid)));
        assertTrue(bob.stream().anyMatch(p -> p instanceof GroupEntry && ((GroupEntry) p).level == 2
                && ((GroupEntry) p).title.equals("Launch crew") && ((GroupEntry) p).staff.contains(";10003;")));

        UserGrpModifyActivity delete = settings(chat);
        delete.findViewById(R.id.menu).performClick();
        tap(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the group deleted", delete::isFinishing);
        assertTrue("closed here", chat.session.checkSendable(TestHost.app(), TestHost.app().loginStamp) < 0);
        TestHost.waitFor("bob told of the deletion", () -> bob.stream().anyMatch(p -> p instanceof SyncData
                && ((SyncData) p).flagShort == 19 && ((SyncData) p).tag.count == 0 && ((SyncData) p).tag.name.equals(xid)));
        bobElsewhere.stopRunning();
    }

    /**
     * A member taken out of the group (by the creator on another device, with the notice UserGrpModifyActivity sends)
     * has the group refreshed from the server's answer to its "Session" query and can no longer write in it.
     */
    @Test
    public void memberTakenOutCanNoLongerWrite() {
        String xid = groupMadeElsewhere(server, "Launch team", "welcome to the team");
        TestHost.openMain(server, "bob", "bob123");
        TestHost.waitFor("the group synced", 60, () -> TestHost.app().networkManager.getSession(xid) != null
                && TestHost.app().networkManager.getSession(xid).syncState >= 3);
        assertEquals(1, TestHost.app().networkManager.getUnreadCount(xid, TestHost.app().loginStamp));

        TcpClient alice = TestHost.otherClient(server, "alice", "alice123");
        GroupEntry change = new GroupEntry();
        change.level = 2;
        change.flags = 0x10;
        change.guid = xid;
        change.limit = 10001;
        change.title = "Launch team";
        change.department = "";
        change.staff = ";10001;10003;";
        request(alice, "Session", SessionProtocol.buildSessionJson(change));
        java.util.TreeSet<Long> told = new java.util.TreeSet<>(java.util.Arrays.asList(10001L, 10002L));
        SyncData notice = new SyncData();
        notice.flagShort = 19;
        notice.tag = new SyncData.Tag();
        notice.tag.name = xid;
        notice.tag.count = 2;
        notice.ids = told;
        request(alice, "Inform", app.protocol.InformProtocol.buildInform(notice));
        TestHost.waitFor("bob out of the group", () -> TestHost.app().networkManager.getUnreadCount(xid, TestHost.app().loginStamp) < 0);
        alice.stopRunning();
    }

    /** A row's context menu item of the shared-files screen. */
    static void contextItem(SessionShareActivity share, int id, int row) {
        share.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
    }

    /** The group's shared files: upload (with the notice in the chat), list, download, open, delete. */
    @Test
    public void groupSharedFilesUploadDownloadOpenDelete() throws Exception {
        TestHost.installViewer();
        shadowOf(TestHost.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        ChatActivity chat = groupMadeHere(main, "Launch team", ";10002;10001;");
        chat.findViewById(R.id.fun_setting).performClick();
        tap(R.id.share);
        SessionShareActivity share = TestHost.started(chat, SessionShareActivity.class);
        ListView files = share.findViewById(R.id.list);

        java.io.File picked = new java.io.File(TestHost.app().getFilesDir(), "plan.txt");
        java.nio.file.Files.write(picked.toPath(), "launch on monday".getBytes("UTF-8"));
        share.findViewById(R.id.add).performClick();
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        TestHost.waitFor("the file listed", () -> files.getAdapter().getCount() == 1);
        ListView log = chat.findViewById(R.id.msglogs);
        TestHost.waitFor("the notice in the chat", () -> log.getAdapter().getCount() == 1
                && ((Message2) log.getAdapter().getItem(0)).textInfo.plainText.endsWith(": plan.txt"));

        files.performItemClick(null, 0, 0);
        java.io.File copy = new java.io.File(TestHost.app().getDirPath(3) + "plan.txt");
        TestHost.waitFor("the download", () -> ShadowAlertDialog.getLatestAlertDialog() != null && copy.exists());
        assertEquals("launch on monday", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
        contextItem(share, SessionShareActivity.menuCopyPath, 0);
        Intent open = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());

        contextItem(share, SessionShareActivity.menuDelete, 0);
        TestHost.waitFor("the file gone", () -> files.getAdapter().getCount() == 0);
        TestHost.waitFor("the notice in the chat", () -> log.getAdapter().getCount() == 2);
    }
}
