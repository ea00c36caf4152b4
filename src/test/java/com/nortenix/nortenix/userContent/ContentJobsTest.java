package com.nortenix.nortenix.userContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortenix.nortenix.TestHost.confirm;
import static com.nortenix.nortenix.TestHost.screen;
import static com.nortenix.nortenix.TestHost.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortenix.nortenix.Common.MemberSelectActivity;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/** The jobs of mail, announcements, reminders and sign-off messages, one account publishing and its recipients reading. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends ServerJobTest {
    /** Picks the members or departments that each search text finds first in MemberSelectActivity, opened by the button. */
    private static void pick(Activity from, int button, String... searches) {
        from.findViewById(button).performClick();
        Intent open = shadowOf(from).peekNextStartedActivityForResult().intent;
        MemberSelectActivity sel = TestHost.started(from, MemberSelectActivity.class);
        ListView list = sel.findViewById(R.id.list);
        for (String search : searches) {
            ((EditText) sel.findViewById(R.id.search)).setText(search);
            list.getAdapter().getView(0, null, list).findViewById(R.id.chk).performClick();
        }
        sel.findViewById(R.id.ok).performClick();
        shadowOf(from).receiveResult(open, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
    }

    /** Picks a new file with the given name and text as the attachment, through the file picker the compose screen starts. */
    private static void attach(Activity compose, String name, String text) throws Exception {
        File file = new File(TestHost.app().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        compose.findViewById(R.id.attach_sel).performClick();
        Intent picker = shadowOf(compose).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Logs in and waits for the end of the login chain (the app is then "connected"). */
    private MainActivity openMain(String account, String password) {
        MainActivity main = TestHost.openMain(server, account, password);
        TestHost.waitFor("the end of the login chain", () -> TestHost.app().dirty);
        return main;
    }

    /**
     * Logs out and in as another account, as on another device: a moment later (the requests the
     * screens sent without waiting for a reply go out), and without this device's content files.
     */
    private static MainActivity otherDevice(MainActivity main, String account, String password) throws Exception {
        Thread.sleep(1000);
        MainActivity next = TestHost.relogin(main, account, password);
        for (File f : new File(TestHost.app().getDirPath(5)).listFiles()) f.delete();
        return next;
    }

    /** Mail with To/Cc/Bcc and an attachment; the recipient reads it, downloads the attachment, replies. */
    @Test
    public void mailIsSentReadAndAnswered() throws Exception {
        MainActivity main = openMain("alice", "alice123");
        MailActivity mail = TestHost.openExtend(main, R.string.extend_immail, MailActivity.class);
        mail.findViewById(R.id.add).performClick();
        MailNewActivity compose = TestHost.started(mail, MailNewActivity.class);
        compose.findViewById(R.id.send).performClick();
        assertEquals(compose.getString(R.string.err_title_empty), text(compose, R.id.error));
        ((EditText) compose.findViewById(R.id.title)).setText("Quarterly figures");
        ((EditText) compose.findViewById(R.id.content)).setText("Please see the attached sheet.");
        compose.findViewById(R.id.send).performClick();
        assertEquals(compose.getString(R.string.err_recver_empty), text(compose, R.id.error));
        pick(compose, R.id.to_sel, "bob");
        pick(compose, R.id.cc_sel, "Sales");
        pick(compose, R.id.bcc_sel, "carol");
        attach(compose, "figures.csv", "q1,100\nq2,120\n");
        compose.findViewById(R.id.send).performClick();
        TestHost.waitFor("mail sent", compose::isFinishing);
        mail.sentTab.performClick();
        TestHost.waitFor("the sent folder", () -> mail.mailAdapter.getCount() == 1);
        mail.deletedTab.performClick();
        TestHost.waitFor("the deleted folder", () -> mail.folder == 0);
        assertEquals(0, mail.mailAdapter.getCount());

        MainActivity bobMain = otherDevice(main, "bob", "bob123");
        MailActivity inbox = TestHost.openExtend(bobMain, R.string.extend_immail, MailActivity.class);
        TestHost.waitFor("bob's inbox", () -> inbox.mailAdapter.getCount() == 1);
        ((ListView) inbox.findViewById(R.id.list)).performItemClick(null, 0, 0);
        MailDetailActivity read = TestHost.started(inbox, MailDetailActivity.class);
        TestHost.waitFor("the mail's content", () -> text(read, R.id.content).equals("Please see the attached sheet."));
        assertTrue(text(read, R.id.cc).startsWith("Sales"));
        assertEquals(View.GONE, read.findViewById(R.id.bcc_ll).getVisibility());
        read.attachDownloadButton.performClick();
        TestHost.waitFor("the attachment", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        File got = new File(TestHost.app().getDirPath(3) + "figures.csv");
        assertEquals("q1,100\nq2,120\n", new String(Files.readAllBytes(got.toPath())));
        TestHost.installViewer();
        confirm();
        Intent view = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        read.sendButton.performClick();
        MailNewActivity reply = TestHost.started(read, MailNewActivity.class);
        assertEquals("Alice Chen", text(reply, R.id.to));
        assertTrue(text(reply, R.id.title).endsWith(":Quarterly figures"));

        MainActivity aliceMain = otherDevice(bobMain, "alice", "alice123");
        MailActivity sent = TestHost.openExtend(aliceMain, R.string.extend_immail, MailActivity.class);
        sent.sentTab.performClick();
        TestHost.waitFor("alice's sent folder", () -> sent.mailAdapter.getCount() == 1);
        ((ListView) sent.findViewById(R.id.list)).performItemClick(null, 0, 0);
        MailDetailActivity own = TestHost.started(sent, MailDetailActivity.class);
        TestHost.waitFor("the unread list", () -> text(own, R.id.unread_v).length() > 0);
        assertEquals("Carol Wang", text(own, R.id.unread_v));
        assertEquals("Carol Wang", text(own, R.id.bcc));
    }

    /** Alice publishes an announcement to a department and a member; bob reads it, alice sees who has not. */
    @Test
    public void announcementIsPublishedAndRead() throws Exception {
        MainActivity main = openMain("alice", "alice123");
        AnnounceActivity list = TestHost.openExtend(main, R.string.extend_announce, AnnounceActivity.class);
        list.findViewById(R.id.add).performClick();
        AnnounceNewActivity compose = TestHost.started(list, AnnounceNewActivity.class);
        ((EditText) compose.findViewById(R.id.title)).setText("Office move");
        ((EditText) compose.findViewById(R.id.content)).setText("We move to the third floor on Monday.");
        pick(compose, R.id.member_sel, "Sales", "carol");
        assertEquals("Sales;Alice Chen;Carol Wang", text(compose, R.id.member));
        compose.findViewById(R.id.send).performClick();
        TestHost.waitFor("the announcement published", compose::isFinishing);
        TestHost.waitFor("alice's list", () -> list.adapter.getCount() == 1);

        MainActivity bobMain = otherDevice(main, "bob", "bob123");
        AnnounceActivity bobList = TestHost.openExtend(bobMain, R.string.extend_announce, AnnounceActivity.class);
        assertEquals(View.GONE, bobList.findViewById(R.id.add).getVisibility());
        TestHost.waitFor("bob's list", () -> bobList.adapter.getCount() == 1);
        ((ListView) bobList.findViewById(R.id.list)).performItemClick(null, 0, 0);
        AnnounceDetailActivity read = TestHost.started(bobList, AnnounceDetailActivity.class);
        TestHost.waitFor("the content", () -> text(read, R.id.content).equals("We move to the third floor on Monday."));
        assertEquals(View.GONE, read.deleteButton.getVisibility());

        MainActivity aliceMain = otherDevice(bobMain, "alice", "alice123");
        AnnounceActivity own = TestHost.openExtend(aliceMain, R.string.extend_announce, AnnounceActivity.class);
        TestHost.waitFor("alice's list", () -> own.adapter.getCount() == 1);
        ((ListView) own.findViewById(R.id.list)).performItemClick(null, 0, 0);
        AnnounceDetailActivity mine = TestHost.started(own, AnnounceDetailActivity.class);
        TestHost.waitFor("the unread list", () -> text(mine, R.id.unread_v).length() > 0);
        assertEquals("Carol Wang", text(mine, R.id.unread_v));
    }

    /** Sets the date and time pickers of the dialog the view opens to the given time (s) and confirms. */
    private static void pickTime(View field, long seconds) {
        field.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(seconds * 1000);
        ((android.widget.DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = dialog.findViewById(R.id.time_picker);
        time.setCurrentHour(cal.get(java.util.Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(cal.get(java.util.Calendar.MINUTE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reminder with begin, end, repeat and members; detail, disable/enable, the alarm and its buttons, delete. */
    @Test
    public void reminderRingsAndIsDeleted() throws Exception {
        // The device's alarm sound, at a ring volume above 0; it notes the player that plays it.
        MediaPlayer[] ringing = new MediaPlayer[1];
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(10000, 0);
        sound.scheduleEventAtOffset(1, (player, shadow) -> ringing[0] = player);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), sound);
        ((AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        MainActivity main = openMain("alice", "alice123");
        RemindActivity list = TestHost.openExtend(main, R.string.extend_remind, RemindActivity.class);
        list.findViewById(R.id.add).performClick();
        RemindNewActivity compose = TestHost.started(list, RemindNewActivity.class);
        ((EditText) compose.findViewById(R.id.title)).setText("Send the report");
        ((EditText) compose.findViewById(R.id.content)).setText("The monthly report is due.");
        long at = (System.currentTimeMillis() / 1000 + 15) / 60 * 60 + 60; // the next whole minute, at least 15 s away
        pickTime(compose.beginText, at - 3600);
        pickTime(compose.endText, at);
        assertEquals(at, compose.endTime);
        assertEquals(0, ((android.widget.Spinner) compose.findViewById(R.id.repeat)).getSelectedItemPosition());
        pick(compose, R.id.member_sel, "bob");
        compose.findViewById(R.id.send).performClick();
        TestHost.waitFor("the reminder sent", compose::isFinishing);
        TestHost.waitFor("alice's list", () -> list.adapter.getCount() == 1);
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        RemindDetailActivity detail = TestHost.started(list, RemindDetailActivity.class);
        TestHost.waitFor("the detail", () -> text(detail, R.id.content).equals("The monthly report is due."));
        assertEquals("None", text(detail, R.id.repeat));
        assertEquals("Alice Chen;Bob Li", text(detail, R.id.member));
        menu(detail, R.id.disable);
        TestHost.waitFor("the list's title gray", () -> titleColor(list) == list.getColor(R.color.UserTitleGray));
        menu(detail, R.id.enable);
        TestHost.waitFor("the list's title black", () -> titleColor(list) == list.getColor(R.color.black));

        // The end time falls due: the timer tick shows the alarm screen and rings.
        TestHost.quietClock();
        long end = System.currentTimeMillis() + 90000;
        while (shadowOf(main).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the service's timer runs on the main looper
            Thread.sleep(200);
        }
        Intent due = shadowOf(main).peekNextStartedActivity();
        ActivityAlarm alarm = TestHost.started(main, ActivityAlarm.class);
        assertEquals("Send the report", text(alarm, R.id.content));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // the sound's first millisecond
        assertTrue(ringing[0] != null);
        alarm.onBackPressed(); // the back action closes the screen and silences the alarm
        assertTrue(alarm.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing[0]).getState());
        ActivityAlarm okAlarm = Robolectric.buildActivity(ActivityAlarm.class, due).setup().get();
        okAlarm.findViewById(R.id.ok).performClick();
        assertTrue(okAlarm.isFinishing());
        assertFalse(TestHost.app().syncManager.entries.get(0).wasDisabled);
        ActivityAlarm again = Robolectric.buildActivity(ActivityAlarm.class, due).setup().get();
        again.findViewById(R.id.nomore).performClick();
        assertTrue(again.isFinishing() && TestHost.app().syncManager.entries.get(0).wasDisabled);
        ActivityAlarm third = Robolectric.buildActivity(ActivityAlarm.class, due).setup().get();
        third.findViewById(R.id.open).performClick();
        RemindDetailActivity opened = TestHost.started(third, RemindDetailActivity.class);
        TestHost.waitFor("the detail from the alarm", () -> text(opened, R.id.title).equals("Send the report"));

        MainActivity bobMain = otherDevice(main, "bob", "bob123");
        RemindActivity bobList = TestHost.openExtend(bobMain, R.string.extend_remind, RemindActivity.class);
        TestHost.waitFor("bob's list", () -> bobList.adapter.getCount() == 1);
        ((ListView) bobList.findViewById(R.id.list)).performItemClick(null, 0, 0);
        RemindDetailActivity bobDetail = TestHost.started(bobList, RemindDetailActivity.class);
        TestHost.waitFor("bob's detail", () -> text(bobDetail, R.id.content).equals("The monthly report is due."));
        assertEquals(View.GONE, bobDetail.menuButton.getVisibility());

        MainActivity aliceMain = otherDevice(bobMain, "alice", "alice123");
        RemindActivity own = TestHost.openExtend(aliceMain, R.string.extend_remind, RemindActivity.class);
        TestHost.waitFor("alice's list", () -> own.adapter.getCount() == 1);
        ((ListView) own.findViewById(R.id.list)).performItemClick(null, 0, 0);
        RemindDetailActivity mine = TestHost.started(own, RemindDetailActivity.class);
        TestHost.waitFor("alice's detail", () -> text(mine, R.id.content).length() > 0);
        menu(mine, R.id.delete);
        confirm();
        assertTrue(mine.isFinishing());
        TestHost.waitFor("alice's list emptied", () -> own.adapter.getCount() == 0);

        MainActivity last = otherDevice(aliceMain, "bob", "bob123");
        RemindActivity gone = TestHost.openExtend(last, R.string.extend_remind, RemindActivity.class);
        TestHost.waitFor("bob's list loaded", () -> gone.findViewById(R.id.btm).getVisibility() == View.GONE);
        assertEquals(0, gone.adapter.getCount());
    }

    /** Alice sends a sign-off message with an attachment; bob downloads it and signs; alice sees who has not, deletes it. */
    @Test
    public void signOffMessageIsSignedAndDeleted() throws Exception {
        MainActivity main = openMain("alice", "alice123");
        MsgSignActivity list = TestHost.openExtend(main, R.string.extend_msgsign, MsgSignActivity.class);
        list.findViewById(R.id.add).performClick();
        MsgSignNewActivity compose = TestHost.started(list, MsgSignNewActivity.class);
        ((EditText) compose.findViewById(R.id.title)).setText("Travel policy");
        ((EditText) compose.findViewById(R.id.content)).setText("Please read and sign the new travel policy.");
        pick(compose, R.id.member_sel, "bob", "carol");
        attach(compose, "policy.txt", "Economy class only.");
        compose.findViewById(R.id.send).performClick();
        TestHost.waitFor("the message sent", compose::isFinishing);
        TestHost.waitFor("alice's list", () -> list.adapter.getCount() == 1);

        MainActivity bobMain = otherDevice(main, "bob", "bob123");
        MsgSignActivity bobList = TestHost.openExtend(bobMain, R.string.extend_msgsign, MsgSignActivity.class);
        assertEquals(View.GONE, bobList.findViewById(R.id.add).getVisibility());
        TestHost.waitFor("bob's list", () -> bobList.adapter.getCount() == 1);
        ((ListView) bobList.findViewById(R.id.list)).performItemClick(null, 0, 0);
        MsgSignDetailActivity sign = TestHost.started(bobList, MsgSignDetailActivity.class);
        TestHost.waitFor("the content", () -> text(sign, R.id.content).equals("Please read and sign the new travel policy."));
        sign.attachDownloadButton.performClick();
        TestHost.waitFor("the attachment", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Economy class only.", new String(Files.readAllBytes(new File(TestHost.app().getDirPath(3) + "policy.txt").toPath())));
        ShadowDialog.getLatestDialog().dismiss();
        sign.confirmButton.performClick();
        assertTrue(sign.isFinishing());
        ((ListView) bobList.findViewById(R.id.list)).performItemClick(null, 0, 0);
        MsgSignDetailActivity signed = TestHost.started(bobList, MsgSignDetailActivity.class);
        TestHost.waitFor("the signed mark", () -> !signed.confirmButton.isEnabled());
        assertEquals(signed.getString(R.string.comm_signed), signed.confirmButton.getText().toString());

        MainActivity aliceMain = otherDevice(bobMain, "alice", "alice123");
        MsgSignActivity own = TestHost.openExtend(aliceMain, R.string.extend_msgsign, MsgSignActivity.class);
        TestHost.waitFor("alice's list", () -> own.adapter.getCount() == 1);
        ((ListView) own.findViewById(R.id.list)).performItemClick(null, 0, 0);
        MsgSignDetailActivity mine = TestHost.started(own, MsgSignDetailActivity.class);
        TestHost.waitFor("the unsigned list", () -> text(mine, R.id.unsigned_v).length() > 0);
        assertEquals("Carol Wang", text(mine, R.id.unsigned_v));
        mine.deleteButton.performClick();
        confirm();
        assertTrue(mine.isFinishing());
        TestHost.waitFor("alice's list emptied", () -> own.adapter.getCount() == 0);
    }

    /** Taps the detail's menu button and the item in the menu it shows. */
    private static void menu(RemindDetailActivity detail, int item) {
        detail.menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text colour of the list's first title. */
    private static int titleColor(RemindActivity list) {
        ListView rows = list.findViewById(R.id.list);
        if (rows.getAdapter().getCount() == 0) return 0; // between the list's clear and its reload
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.title)).getCurrentTextColor();
    }
}
