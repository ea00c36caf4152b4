package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonParser;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.CenterListView;
import com.nortenix.nortenix.mainView.MainActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A website visitor's message, through the replacement server's loopback entry, to the recent list and the web chat; the reply back. */
@RunWith(RobolectricTestRunner.class)
public class WebChatJobsTest extends ServerJobTest {
    private String replies(String wxid) throws Exception {
        return new String(new URL("http://127.0.0.1:" + server.getHttpPort() + "/webmsg?wxid=" + wxid).openStream()
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void visitorMessageShowsInWebChatAndTheReplyReachesTheServer() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        TestHost.waitFor("the end of the login chain", 60, () -> TestHost.app().dirty);
        String sent = TestHost.post(server, "/webmsg", "title=Visitor&content=Do+you+ship+abroad%3F");
        String wxid = JsonParser.parseString(sent).getAsJsonObject().get("wxid").getAsString();

        CenterListView center = TestHost.find(main.getWindow().getDecorView(), CenterListView.class);
        TestHost.waitFor("the recent list", () -> TestHost.screenText(center).contains("Do you ship abroad?"));
        for (int i = 0; i < center.listView.getCount(); i++)
            if (center.getItem(i).maxCount == 30) center.listView.performItemClick(null, i, i);
        TestHost.waitFor("the web chat", () -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        ActivityWebChat chat = TestHost.started(main, ActivityWebChat.class);
        TestHost.waitFor("the visitor's message", () -> TestHost.screen(chat)
                .contains("Do you ship abroad?"));

        ((EditText) chat.findViewById(R.id.msg)).setText("Yes, worldwide.");
        chat.findViewById(R.id.send).performClick();
        TestHost.waitFor("the reply at the server", () -> {
            try {
                return replies(wxid).contains("Yes, worldwide.");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(TestHost.screen(chat).contains("Yes, worldwide."));
    }
}
