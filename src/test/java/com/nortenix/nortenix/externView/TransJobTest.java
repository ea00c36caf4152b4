package com.nortenix.nortenix.externView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Transfers: the history of uploads and downloads, paged and searchable, and what can be done with a record. */
@RunWith(RobolectricTestRunner.class)
public class TransJobTest extends ServerJobTest {
    MainActivity main;
    ShareFileActivity share;
    int pageSize = GlobalConfig.listPageSize;

    @Before
    public void transfer() throws Exception {
        main = TestHost.openMain(server, "alice", "alice123");
        share = TestHost.openExtend(main, R.string.extend_share, ShareFileActivity.class);
        shadowOf(TestHost.app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        for (String name : new String[] { "a.txt", "b.txt", "c.txt", "d.txt", "e.txt" })
            upload(name);
        TestHost.waitFor("the uploads listed", () -> share.selfAdapter.getCount() == 6);
        ShareFileJobTest.tap(share.selfList, "reports/");
        ShareFileJobTest.tap(share.selfList, "q1.txt");
        TestHost.waitFor("the download", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @After
    public void stop() {
        GlobalConfig.listPageSize = pageSize;
    }

    @Test
    public void historyPagedSearchedOpenedShared() throws Exception {
        GlobalConfig.listPageSize = 5; // lowered, as a debuggable build does, so that six records take two pages
        TransActivity trans = TestHost.openExtend(main, R.string.extend_trans, TransActivity.class);
        ListView list = trans.findViewById(R.id.download_list);
        TestHost.waitFor("the newest page", () -> list.getCount() == 5);
        assertEquals("q1.txt\ne.txt\nd.txt\nc.txt\nb.txt\n", titles(trans));
        SysMsgJobTest.drag(list);
        TestHost.waitFor("the older page", () -> list.getCount() == 6);
        assertTrue(titles(trans), titles(trans).endsWith("b.txt\na.txt\n"));

        ((EditText) trans.findViewById(R.id.search)).setText("q1");
        TestHost.waitFor("the search", () -> list.getCount() == 1);
        assertEquals("q1.txt\n", titles(trans));

        TestHost.installViewer();
        list.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(trans).getNextStartedActivity().getAction());
        contextMenu(list, 0, 1);
        assertEquals(Intent.ACTION_SEND, shadowOf(trans).getNextStartedActivity().getAction());
    }

    @Test
    public void recordsRemovedDeletedCleared() throws Exception {
        TransActivity trans = TestHost.openExtend(main, R.string.extend_trans, TransActivity.class);
        ListView list = trans.findViewById(R.id.download_list);
        TestHost.waitFor("the history", () -> list.getCount() == 6);
        File q1 = new File(TestHost.app().getDirPath(3), "q1.txt");
        File e = new File(TestHost.app().getCacheDir(), "e.txt");
        contextMenu(list, 0, 2);
        contextMenu(list, 0, 3);
        assertTrue("remove keeps the file", q1.exists());
        assertFalse("delete takes the file", e.exists());
        String kept = "d.txt\nc.txt\nb.txt\na.txt\n";
        assertEquals(kept, titles(trans));

        trans.finish();
        TransActivity again = TestHost.openExtend(main, R.string.extend_trans, TransActivity.class);
        TestHost.waitFor("the kept records", () -> titles(again).equals(kept));
        overflow(again, R.id.clear_all);
        again.finish();
        TransActivity cleared = TestHost.openExtend(main, R.string.extend_trans, TransActivity.class);
        TestHost.waitFor("the empty history", () -> cleared.findViewById(R.id.search).isEnabled());
        assertEquals("", titles(cleared));
        assertTrue("clear keeps the files", new File(TestHost.app().getCacheDir(), "a.txt").exists());

        pick("f.txt", new byte[300000]);
        Thread.sleep(1000); // the upload runs on the client's thread; its reports wait on the main looper, drawn one by one
        ListView rows = cleared.findViewById(R.id.download_list);
        int progress = 0;
        while (progress == 0 && TestHost.app().pushManager.getMessageCount() > 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            ProgressBar bar = rows.getAdapter().getView(0, null, rows).findViewById(R.id.progress);
            if (bar.getVisibility() == View.VISIBLE) progress = bar.getProgress();
        }
        assertTrue("the upload shown in progress", progress > 0);
        TestHost.waitFor("the new record", () -> titles(cleared).equals("f.txt\n") && share.uploadButton.isEnabled());
        overflow(cleared, R.id.delete_all);
        TestHost.waitFor("the file deleted", () -> !new File(TestHost.app().getCacheDir(), "f.txt").exists());
        assertEquals("", titles(cleared));
    }

    void upload(String name) throws Exception {
        pick(name, ("Text of " + name).getBytes());
        TestHost.waitFor("the upload of " + name, () -> share.uploadButton.isEnabled());
    }

    /** Taps Upload on the shared files screen and picks a new file in the picker. */
    void pick(String name, byte[] content) throws Exception {
        File picked = new File(TestHost.app().getCacheDir(), name);
        Files.write(picked.toPath(), content);
        share.uploadButton.performClick();
        Intent picker = shadowOf(share).getNextStartedActivity();
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** The titles of the list's rows, one a line. */
    static String titles(TransActivity trans) {
        ListView list = trans.findViewById(R.id.download_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText()).append('\n');
        return out.toString();
    }

    /** Long-presses a row and picks an item of the context menu. */
    static void contextMenu(ListView list, int row, int item) {
        list.getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestHost.waitFor("the menu item", () -> true);
    }

    static void overflow(TransActivity trans, int item) {
        trans.menuView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestHost.waitFor("the menu item", () -> true);
    }
}
