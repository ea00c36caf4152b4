package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.LoginActivity;
import com.nortenix.nortenix.mainView.MainActivity;

import imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    ImServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendText() throws Exception {
        LoginActivity login = TestHost.login(server, "alice", "alice123");
        MainActivity main = TestHost.started(login, MainActivity.class);
        String xid = Fun.PairUtil.makePairKey(10001, 10002);
        android.content.Intent i = new android.content.Intent(main, ChatActivity.class).putExtra("xid", xid);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        TestHost.waitFor("session", () -> chat.session != null && chat.findViewById(R.id.fun_txt_send).isEnabled());
        System.out.println(TestHost.screenText(chat.getWindow().getDecorView()));
        ((EditText) chat.findViewById(R.id.fun_txt_msg)).setText("hello bob");
        chat.findViewById(R.id.fun_txt_send).performClick();
        TestHost.waitFor("ack", () -> TestHost.screenText(chat.getWindow().getDecorView()).contains("hello bob"));
        Thread.sleep(1000);
        TestHost.waitFor("x", () -> true);
        System.out.println(TestHost.screenText(chat.getWindow().getDecorView()));
    }
}
