package com.nortenix.nortenix.externView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared files: own folders and files, upload into the current folder, delete from the menu, up with "..", download and open, the other owners' folders. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileJobTest extends ServerJobTest {
    /** Alice's shared files, opened from the apps tab, in her folder reports/. */
    private ShareFileActivity openReports() {
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ShareFileActivity share = TestHost.openExtend(main, R.string.extend_share, ShareFileActivity.class);
        tap(share.selfList, "reports/");
        TestHost.waitFor("the folder reports", () -> shown(share, "q1.txt"));
        return share;
    }

    /** Taps upload and hands back a new file with this name as the picker's result. */
    private static void upload(ShareFileActivity share, String name) throws Exception {
        File picked = new File(TestHost.app().getCacheDir(), name);
        Files.write(picked.toPath(), ("The file " + name).getBytes());
        shadowOf(TestHost.app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        TestHost.waitFor("the upload button", () -> share.uploadButton.isEnabled());
        share.uploadButton.performClick();
        Intent picker = shadowOf(share).getNextStartedActivity();
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void browseUploadDownloadAndOpen() throws Exception {
        ShareFileActivity share = openReports();
        upload(share, "minutes.txt");
        TestHost.waitFor("the upload listed in reports", () -> shown(share, "minutes.txt") && shown(share, "q1.txt"));

        share.tabHost.setCurrentTab(1);
        tap(share.otherList, "Bob Li");
        tap(share.otherList, "docs/");
        tap(share.otherList, "old/");
        tap(share.otherList, "..");
        tap(share.otherList, "plan.txt");
        TestHost.waitFor("the download", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        File got = new File(TestHost.app().getDirPath(3), "plan.txt");
        assertEquals("The project plan.", new String(Files.readAllBytes(got.toPath())));

        TestHost.installViewer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the viewer", () -> shadowOf(share).peekNextStartedActivity() != null);
        Intent view = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("plan.txt"));
    }

    @Test
    public void deleteOwnFileAndGoUp() throws Exception {
        ShareFileActivity share = openReports();
        tap(share.selfList, "2024/");
        TestHost.waitFor("the folder reports/2024/", () -> shown(share, "q4.txt"));
        upload(share, "a.txt");
        upload(share, "b.txt");
        TestHost.waitFor("both uploads in reports/2024/", () -> shown(share, "a.txt") && shown(share, "b.txt"));

        TransJobTest.contextMenu(share.selfList, row(share.selfList, "a.txt"), 0); // Delete
        TestHost.waitFor("a.txt deleted", () -> !shown(share, "a.txt") && shown(share, "b.txt"));
        tap(share.selfList, "..");
        TestHost.waitFor("up to reports/", () -> shown(share, "q1.txt") && shown(share, "2024/"));
        tap(share.selfList, "..");
        TestHost.waitFor("up to the root", () -> shown(share, "reports/") && !shown(share, "q1.txt"));
        tap(share.selfList, "reports/");
        tap(share.selfList, "2024/");
        TestHost.waitFor("reports/2024/ reloaded", () -> shown(share, "b.txt") && shown(share, "q4.txt") && !shown(share, "a.txt"));
    }

    static boolean shown(Activity screen, String text) {
        return TestHost.screen(screen).contains(": " + text + "\n");
    }

    /** Waits for the list to hold the named entry and taps it. */
    static void tap(ListView list, String name) {
        int i = row(list, name);
        list.performItemClick(null, i, i);
    }

    /** Waits for the list to hold the named entry and gives its row. */
    static int row(ListView list, String name) {
        ShareFileListAdapter adapter = (ShareFileListAdapter) list.getAdapter();
        TestHost.waitFor(name, () -> adapter.items.stream().anyMatch(entry -> entry.name.equals(name)));
        int i = 0;
        while (!adapter.items.get(i).name.equals(name)) i++;
        return i;
    }
}
