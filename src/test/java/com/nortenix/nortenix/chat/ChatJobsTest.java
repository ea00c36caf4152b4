package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortenix.nortenix.TestHost.row;
import static com.nortenix.nortenix.TestHost.rows;
import static com.nortenix.nortenix.TestHost.screen;
import static com.nortenix.nortenix.TestHost.type;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import app.net.TcpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The one-to-one chat jobs, from the main screen's contact tree, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ServerJobTest {
    @After
    public void resetPageSize() {
        GlobalConfig.listPageSize = 50;
    }

    /** Back: the chat finishes and is destroyed, as the system does after finish(). */
    static void close(ChatActivity chat) {
        chat.onBackPressed();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(chat);
        host.callActivityOnStop(chat);
        host.callActivityOnDestroy(chat);
    }

    /** A finger drags the message list down, towards its top. */
    private static void dragDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 100; y <= 1500; y += 100)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 100, 1500, 0));
    }

    /** The chat shows the peer's name, signature and presence, the newest page, and older pages at the top. */
    @Test
    public void openChatShowsHeaderAndPagesOfHistory() {
        GlobalConfig.listPageSize = 15; // as a debuggable build sets it (IMApplication.onCreate); 50 otherwise
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);
        for (int i = 0; i < 16; i++)
            type(chat, "m" + i);
        for (int i = 0; i < 16; i++) {
            int n = i;
            TestHost.waitFor("the server's ack " + n, () -> row(chat, n).duration > 0);
        }
        chat.finish();

        main = TestHost.relogin(main, "bob", "bob123");
        TestHost.waitFor("the moods queried after login", () -> TestHost.app().fileTransfer.getMessage(10001).group != null);
        ChatActivity bob = TestHost.openChat(main, 10001);
        TestHost.waitFor("the newest page", () -> rows(bob) == 15);
        assertEquals("Alice Chen", ((TextView) bob.findViewById(R.id.name)).getText().toString());
        assertEquals("In the office today", ((TextView) bob.findViewById(R.id.sign)).getText().toString());
        assertEquals("m1", row(bob, 0).textInfo.plainText);
        assertEquals("m15", row(bob, 14).textInfo.plainText);

        ListView list = bob.findViewById(R.id.msglogs);
        list.setSelection(0);
        dragDown(list);
        TestHost.waitFor("the older page", () -> rows(bob) == 16);
        assertEquals("m0", row(bob, 0).textInfo.plainText);
    }

    /**
     * Text with an emoticon reaches the other account; a message pushed while the chat is open shows in it and
     * is signed as read; one while it is closed goes to the recent list and a notification.
     */
    @Test
    public void textWithEmoticonReachesTheOtherAndReadReceiptsComeBack() {
        TcpClient bobElsewhere = TestHost.otherClient(server, "bob", "bob123");
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);
        chat.inputText.performClick();
        chat.btnFace.performClick();
        chat.gridFaces.performItemClick(null, 0, 0);
        chat.inputText.getText().insert(0, "hi ");
        chat.btnSend.performClick();
        assertEquals("hi <face id=\"e01\">", row(chat, 0).textInfo.plainText);
        TestHost.waitFor("the ack", () -> row(chat, 0).duration > 0);

        TestHost.sendText(bobElsewhere, 10002, 10001, "while open");
        TestHost.waitFor("the pushed message", () -> rows(chat) == 2);
        assertTrue(screen(chat), screen(chat).contains("while open"));
        close(chat);
        TestHost.sendText(bobElsewhere, 10002, 10001, "while closed");
        NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor("the notification", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains("while closed")));
        TestHost.waitFor("the recent list", () -> screen(main).contains("while closed"));
        bobElsewhere.stopRunning();

        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the history", () -> rows(bob) == 3);
        assertEquals("hi <face id=\"e01\">", row(bob, 0).textInfo.plainText);
        assertTrue("read by alice", row(bob, 1).visible);
        assertFalse("not read yet", row(bob, 2).visible);
    }

    /**
     * Lines acknowledged while another chat, a department picked by search, is still opening (its session
     * comes from the server after those acks) are saved acknowledged.
     */
    @Test
    public void linesAckedWhileAnotherChatOpensAreSaved() {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);
        for (int i = 0; i < 3; i++)
            type(chat, "m" + i);
        close(chat);
        main.findViewById(R.id.search).performClick();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("type", 2).putExtra("guid", "1:2"));
        ChatActivity sales = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.waitFor("the department's session", () -> sales.findViewById(R.id.fun_txt_send).isEnabled());
        close(sales);
        TestHost.waitFor("the acks", () -> !TestHost.app().networkManager.getSession(chat.xid).hasPending());

        ChatActivity again = TestHost.openChat(main, 10002);
        TestHost.waitFor("the saved lines", () -> rows(again) == 3);
        for (int i = 0; i < 3; i++)
            assertTrue("acknowledged " + i, row(again, i).duration > 0);
    }
}
