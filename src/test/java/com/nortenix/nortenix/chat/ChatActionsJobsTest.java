package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortenix.nortenix.TestHost.row;
import static com.nortenix.nortenix.TestHost.rows;
import static com.nortenix.nortenix.TestHost.tapDialog;
import static com.nortenix.nortenix.TestHost.type;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.Common.MemberViewActivity;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.ActivityUseInfo;
import com.nortenix.nortenix.mainView.ContactTreeAdapter;
import com.nortenix.nortenix.mainView.LoginActivity;
import com.nortenix.nortenix.mainView.MainActivity;

import app.net.TcpClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The chat actions: shake, withdraw, delete, copy; the chat menu; the new-chat chooser and the member picker. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsJobsTest extends ServerJobTest {
    /** A long press on row i, then the button of the message menu. */
    private static void longPress(ChatActivity chat, int i, int button) {
        ListView list = chat.findViewById(R.id.msglogs);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        tapDialog(button);
    }

    /**
     * A shake and a withdrawn message reach the other account (the withdrawn one doesn't show there); a
     * message is copied as its readable text and deleted only here.
     */
    @Test
    public void shakeWithdrawDeleteAndCopy() {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);
        chat.inputText.performClick();
        chat.btnFace.performClick();
        chat.gridFaces.performItemClick(null, 0, 0);
        chat.inputText.getText().insert(0, "see you ");
        chat.btnSend.performClick();
        chat.btnShake.performClick();
        type(chat, "oops, wrong chat");
        for (int i = 0; i < 3; i++) {
            int n = i;
            TestHost.waitFor("the server's ack " + n, () -> row(chat, n).duration > 0);
        }
        assertEquals(2, row(chat, 1).msgType);

        longPress(chat, 2, AlertDialog.BUTTON_NEUTRAL);
        TestHost.waitFor("the withdrawal", () -> TestHost.screen(chat)
                .contains(chat.getString(R.string.comm_withdrawn)) && !chat.session.hasPending());
        longPress(chat, 0, AlertDialog.BUTTON_NEGATIVE);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row(chat, 0).plainText, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(row(chat, 0).plainText.contains("<"));
        longPress(chat, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(chat.getString(R.string.comm_deleted), row(chat, 0).displayText);
        ChatJobsTest.close(chat);

        ChatActivity again = TestHost.openChat(main, 10002);
        TestHost.waitFor("the history", () -> rows(again) == 1 && row(again, 0).msgType == 2);

        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the history", () -> rows(bob) == 2);
        assertTrue(row(bob, 0).textInfo.plainText.startsWith("see you "));
        assertEquals(2, row(bob, 1).msgType);
    }

    /** Taps the chat's menu button and the menu item; returns the menu as it was shown. */
    private static Menu menu(ChatActivity chat, int item) {
        chat.findViewById(R.id.fun_setting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (item != 0)
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return popup.getMenu();
    }

    /**
     * The chat menu opens the peer's info; bookmark and mute are kept over a new login, a muted peer's message
     * raises no notification; clearing the history empties the chat.
     */
    @Test
    public void chatMenuUserInfoBookmarkMuteAndClear() {
        TcpClient bobElsewhere = TestHost.otherClient(server, "bob", "bob123");
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);
        type(chat, "hello");
        TestHost.waitFor("the server's ack", () -> row(chat, 0).duration > 0);

        menu(chat, R.id.uinfo);
        ActivityUseInfo info = TestHost.started(chat, ActivityUseInfo.class);
        TestHost.waitFor("the user info", () -> TestHost.screen(info).contains("Bob Li"));
        menu(chat, R.id.bookmark);
        menu(chat, R.id.mute);
        Menu shown = menu(chat, 0);
        assertTrue(shown.findItem(R.id.bookmark).isChecked());
        assertTrue(shown.findItem(R.id.mute).isChecked());
        menu(chat, R.id.clearall);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows(chat));
        ChatJobsTest.close(chat);

        TestHost.sendText(bobElsewhere, 10002, 10001, "are you there?");
        TestHost.waitFor("the recent list", () -> TestHost.screen(main).contains("are you there?"));
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains("are you there?")));
        bobElsewhere.stopRunning();

        // log out and, once the server has seen the old link close, in again as the same account
        Handler handler = TestHost.app().getHandler(GlobalConfig.ComponentType.MAIN);
        handler.sendMessage(handler.obtainMessage(GlobalConfig.EventType.QUIT.ordinal(), 0, 0));
        TestHost.waitFor("the logout", main::isFinishing);
        LoginActivity login = TestHost.started(main, LoginActivity.class);
        Map<?, ?> online = ReflectionHelpers.getField(server, "online");
        TestHost.waitFor("the old link closed", () -> !online.containsKey(10001L));
        TestHost.typeLogin(login, "alice", "alice123");
        TestHost.waitFor("the login", login::isFinishing);
        ChatActivity again = TestHost.openChat(TestHost.started(login, MainActivity.class), 10002);
        TestHost.waitFor("the history", () -> rows(again) == 1);
        assertEquals("are you there?", row(again, 0).textInfo.plainText);
        shown = menu(again, 0);
        assertTrue("bookmark kept", shown.findItem(R.id.bookmark).isChecked());
        assertTrue("mute kept", shown.findItem(R.id.mute).isChecked());
    }

    /** The texts of all the list's rows, as its adapter makes them. */
    private static String listed(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(TestHost.screenText(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /** Taps the row of the list whose text is label. */
    private static void tap(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (TestHost.screenText(list.getAdapter().getView(i, null, list)).contains(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(label + " not listed");
    }

    /** Taps the check box of the row whose text is label. */
    private static void check(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestHost.screenText(row).contains(label)) {
                row.findViewById(R.id.chk).performClick();
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Whether every row of the member picker's tree is checked (or none, with false). */
    private static boolean allChecked(ListView tree, boolean checked) {
        for (int i = 0; i < tree.getAdapter().getCount(); i++)
            if (((ContactTreeAdapter.TreeItem) tree.getAdapter().getItem(i)).checked != checked) return false;
        return true;
    }

    /**
     * The new-chat chooser lists the bookmarks and the groups; a group picked there opens, its members show in
     * MemberViewActivity (for a member who doesn't own it); a chat starts with a member found in MemberSelectActivity.
     */
    @Test
    public void newChatChooserAndMemberPicker() {
        MainActivity main = TestHost.openMain(server, "bob", "bob123");
        ChatActivity chat = TestHost.openChat(main, 10001);
        menu(chat, R.id.bookmark);
        ChatJobsTest.close(chat);

        main.findViewById(R.id.session).performClick();
        ActivityOpenChat chooser = TestHost.started(main, ActivityOpenChat.class);
        ListView sections = chooser.findViewById(R.id.bookmark);
        assertTrue(listed(sections).contains("Alice Chen"));
        tap(sections, "Groups I manage");
        assertFalse(listed(sections).contains("All staff"));
        tap(sections, "Groups I manage");
        tap(sections, "All staff");
        GroupJobsTest.giveResult(main, chooser);
        ChatActivity group = TestHost.started(main, ChatActivity.class);
        TestHost.waitFor("the group", () -> group.session != null && group.session.syncState >= 3);
        assertEquals("All staff", ((TextView) group.findViewById(R.id.name)).getText().toString());
        menu(group, R.id.setting);
        UserGrpModifyActivity settings = TestHost.started(group, UserGrpModifyActivity.class);
        settings.findViewById(R.id.member_sel).performClick();
        MemberViewActivity members = TestHost.started(settings, MemberViewActivity.class);
        assertEquals("Nortenix Demo Ltd\n", listed(members.findViewById(R.id.list)).replaceAll("\\w+: ", ""));
        ChatJobsTest.close(group);

        main.findViewById(R.id.session).performClick();
        ActivityOpenChat again = TestHost.started(main, ActivityOpenChat.class);
        again.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.open));
        MemberSelectActivity picker = TestHost.started(again, MemberSelectActivity.class);
        ListView tree = picker.findViewById(R.id.list);
        tap(tree, "Nortenix Demo Ltd");
        tap(tree, "Management");
        check(tree, "Alice Chen");
        picker.findViewById(R.id.SelectAll).performClick();
        assertTrue(allChecked(tree, true));
        picker.findViewById(R.id.ClearAll).performClick();
        assertTrue(allChecked(tree, false));
        ((EditText) picker.findViewById(R.id.search)).setText("e"); // three staff and four departments
        tree.performItemClick(null, 6, 6); // a tap beside the check box
        ((EditText) picker.findViewById(R.id.search)).setText("carol");
        check(tree, "Carol Wang");
        ((EditText) picker.findViewById(R.id.search)).setText("");
        assertTrue("the tree as it was", listed(tree).contains("Alice Chen"));
        picker.findViewById(R.id.ok).performClick();
        assertEquals(";10002;10003;", shadowOf(picker).getResultIntent().getStringExtra("staff"));
        GroupJobsTest.giveResult(again, picker);
        GroupJobsTest.giveResult(main, again);
        ChatActivity carol = TestHost.started(main, ChatActivity.class);
        TestHost.waitFor("the chat", () -> carol.findViewById(R.id.fun_txt_send).isEnabled());
        assertEquals("Carol Wang", ((TextView) carol.findViewById(R.id.name)).getText().toString());
    }
}
