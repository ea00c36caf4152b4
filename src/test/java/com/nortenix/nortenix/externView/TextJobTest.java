package com.nortenix.nortenix.externView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.chat.ChatActivity;
import com.nortenix.nortenix.mainView.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ActivityText: a chat's long text opens as HTML, its line breaks kept and its emoticons drawn. */
@RunWith(RobolectricTestRunner.class)
public class TextJobTest extends ServerJobTest {
    @Test
    public void chatTextOpensAsHtmlWithImages() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        Intent open = new Intent(main, ChatActivity.class).putExtra("xid", Fun.PairUtil.makePairKey(10001, 10002));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        TestHost.waitFor("the chat", () -> chat.findViewById(R.id.fun_txt_send).isEnabled());
        ((EditText) chat.findViewById(R.id.fun_txt_msg)).setText("First line\nsecond line ");
        chat.findViewById(R.id.fun_txt_face).performClick();
        GridView faces = chat.findViewById(R.id.faces);
        faces.performItemClick(null, 0, 0);
        chat.findViewById(R.id.fun_txt_send).performClick();
        ListView log = chat.findViewById(R.id.msglogs);
        TestHost.waitFor("the message", () -> log.getCount() > 0);
        log.performItemClick(null, log.getCount() - 1, log.getCount() - 1);

        ActivityText text = TestHost.started(chat, ActivityText.class);
        Spanned shown = (Spanned) ((TextView) text.findViewById(R.id.content)).getText();
        assertTrue(shown.toString(), shown.toString().startsWith("First line\nsecond line"));
        ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertTrue(images[0].getDrawable() instanceof BitmapDrawable);
    }
}
