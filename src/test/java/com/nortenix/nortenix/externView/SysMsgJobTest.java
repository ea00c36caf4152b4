package com.nortenix.nortenix.externView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.ActivityPanel;
import com.nortenix.nortenix.mainView.CenterListView;
import com.nortenix.nortenix.mainView.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** System messages: an administrator's messages arrive, are listed and paged, and open as text or as a panel. */
@RunWith(RobolectricTestRunner.class)
public class SysMsgJobTest extends ServerJobTest {
    @Test
    public void arriveListPageAndOpen() throws Exception {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        String panelUrl = "http://127.0.0.1:" + server.getHttpPort() + "/panel/news.html";
        TestHost.post(server, "/sysmsg", "type=2&title=Portal&content=" + panelUrl);
        int n = GlobalConfig.listPageSize;
        for (int i = 1; i <= n; i++)
            TestHost.post(server, "/sysmsg", "type=0&title=Notice+" + i + "&content=Text+" + i);
        CenterListView center = main.getWindow().getDecorView().findViewWithTag("vCenter");
        TestHost.waitFor("the center item", () -> TestHost.screenText(center).contains("Notice " + n));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString().contains("Text " + n));

        center.listView.performItemClick(null, 0, 0);
        TestHost.waitFor("the list opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivitySysMsg sysMsg = TestHost.started(main, ActivitySysMsg.class);
        ListView list = sysMsg.findViewById(R.id.list);
        TestHost.waitFor("the first page", () -> list.getAdapter().getCount() == n);
        drag(list);
        TestHost.waitFor("the older page", () -> list.getAdapter().getCount() == n + 1);

        list.performItemClick(null, 0, 0);
        ActivityText text = TestHost.started(sysMsg, ActivityText.class);
        String shown = TestHost.screen(text);
        assertTrue(shown, shown.contains("Notice " + n) && shown.contains("Text " + n));

        list.performItemClick(null, n, n);
        Intent panel = shadowOf(sysMsg).getNextStartedActivity();
        assertEquals(ActivityPanel.class.getName(), panel.getComponent().getClassName());
        assertEquals(panelUrl, panel.getStringExtra("url"));
        assertEquals("Portal", panel.getStringExtra("title"));
        assertNotNull(panel.getStringExtra("cookie"));
    }

    /** The user's finger drags the list up to its end. */
    static void drag(ListView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 100; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, x, y - 10000, 0));
    }
}
