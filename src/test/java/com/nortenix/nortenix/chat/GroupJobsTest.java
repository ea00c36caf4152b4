package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import app.protocol.Message2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The group jobs: create from the new-chat chooser, chat in the group, the members see it. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends ServerJobTest {
    /** Hands the started activity's result back to the one that started it. */
    static void giveResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(new Intent(to, from.getClass()),
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** A group made in UserGrpAddActivity through the new-chat chooser exists at the server; its creator chats in it. */
    @Test
    public void createGroupAndChatInIt() {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        main.findViewById(R.id.session).performClick();
        ActivityOpenChat chooser = TestHost.started(main, ActivityOpenChat.class);
        chooser.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.create));
        UserGrpAddActivity add = TestHost.started(chooser, UserGrpAddActivity.class);
        ((EditText) add.findViewById(R.id.title)).setText("Launch team");
        add.findViewById(R.id.member_sel).performClick();
        Intent pick = shadowOf(add).peekNextStartedActivityForResult().intent;
        assertEquals(MemberSelectActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("dept", "").putExtra("staff", ";10002;10001;"));
        assertTrue(((TextView) add.findViewById(R.id.member)).getText().toString().contains("Bob Li"));
        add.findViewById(R.id.ok).performClick();
        TestHost.waitFor("the group created", add::isFinishing);
        giveResult(chooser, add);
        assertTrue(chooser.isFinishing());
        String xid = shadowOf(chooser).getResultIntent().getStringExtra("xid");
        assertEquals(64, xid.length());
        giveResult(main, chooser);
        ChatActivity chat = TestHost.started(main, ChatActivity.class);
        TestHost.waitFor("the group session synced", () -> chat.session != null && chat.session.syncState >= 3);
        assertEquals("Launch team", ((TextView) chat.findViewById(R.id.name)).getText().toString());
        TestHost.type(chat, "welcome to the team");
        ListView log = chat.findViewById(R.id.msglogs);
        // the server acknowledges only a member's message to a group it holds
        TestHost.waitFor("the server's ack", () -> ((Message2) log.getAdapter().getItem(0)).duration > 0);
    }
}
