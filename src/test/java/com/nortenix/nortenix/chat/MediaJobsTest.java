package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortenix.nortenix.TestHost.row;
import static com.nortenix.nortenix.TestHost.rows;
import static com.nortenix.nortenix.TestHost.tapDialog;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.SendMessageTask;
import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;
import com.nortenix.other.ImgViewEx;

import app.net.TcpClient;
import app.protocol.Message2;
import app.protocol.MessageProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pictures, photos and files sent in a one-to-one chat and opened by the receiver. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends ServerJobTest {
    @Before
    public void grantPermissions() {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void tapRow(ChatActivity chat, int i) {
        ((ListView) chat.findViewById(R.id.msglogs)).performItemClick(null, i, i);
    }

    /** Taps a tool of the chat's extension panel; returns the picker Intent it starts for a result. */
    private static Intent tool(ChatActivity chat, int id) {
        chat.findViewById(R.id.fun_txt_ext).performClick();
        chat.findViewById(id).performClick();
        shadowOf(chat).getNextStartedActivityForResult();
        return shadowOf(chat).getNextStartedActivity();
    }

    private static void writePicture(OutputStream out, int color) throws Exception {
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static MotionEvent touch(long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers move apart on the view. */
    private static void pinchOut(ImgViewEx view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 300, 400));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400, 400, 400));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 250, 400, 450, 400));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 400, 450, 400));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 250, 400));
    }

    /**
     * A gallery picture and a camera photo reach the other account; tapped there, each is downloaded and
     * opened full screen, where it zooms, is saved to Downloads and is shared.
     */
    @Test
    public void pictureAndPhotoAreDownloadedAndOpenedFullScreen() throws Exception {
        TestHost.installViewer();
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);

        Intent pick = tool(chat, R.id.fun_pic_img);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(TestHost.app().getExternalFilesDir(null), "DCIM/holiday.jpg");
        picked.getParentFile().mkdirs();
        writePicture(new FileOutputStream(picked), Color.BLUE);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent camera = tool(chat, R.id.fun_shot_img);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.nortenix.nortenix.fileprovider", output.getAuthority()); // the camera writes where it points
        String[] root = output.getPath().split("/", 3); // file_paths.xml: files-path "files", external-files-path "external_files"
        File dir = root[1].equals("files") ? TestHost.app().getFilesDir() : TestHost.app().getExternalFilesDir(null);
        writePicture(new FileOutputStream(new File(dir, root[2])), Color.GREEN);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        TestHost.waitFor("both pictures sent", 30, () -> rows(chat) == 2 && row(chat, 0).duration > 0 && row(chat, 1).duration > 0);

        for (File f : new File(TestHost.app().getDirPath(4)).listFiles())
            f.delete(); // bob's phone holds none of alice's pictures
        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the history", () -> rows(bob) == 2);
        for (int i = 0; i < 2; i++) {
            tapRow(bob, i);
            TestHost.waitFor("the picture downloaded", () -> shadowOf(bob).peekNextStartedActivity() != null);
            ImgViewActivity viewer = TestHost.started(bob, ImgViewActivity.class);
            ImgViewEx image = viewer.findViewById(R.id.bmp);
            int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(200, 150);
            assertTrue("the picture sent", i == 0 ? Color.blue(pixel) > 200 : Color.green(pixel) > 200);
            float[] before = new float[9], after = new float[9];
            image.getImageMatrix().getValues(before);
            pinchOut(image);
            image.getImageMatrix().getValues(after);
            assertTrue("zoomed in", after[0] > before[0] * 1.5f);

            viewer.findViewById(R.id.download).performClick();
            File saved = new File(TestHost.app().getDirPath(8), new File(viewer.getIntent().getStringExtra("path")).getName());
            assertTrue(saved + " saved", saved.length() > 0);
            viewer.findViewById(R.id.share).performClick();
            Intent share = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("image/*", share.getType());
        }
    }

    /** A picture whose file the server does not hold (never uploaded, or deleted by its sender): tapped, it fails and no empty viewer opens. */
    @Test
    public void pictureMissingAtTheServerFailsWithoutOpeningTheViewer() {
        TcpClient bobElsewhere = TestHost.otherClient(server, "bob", "bob123");
        ChatActivity chat = TestHost.openChat(TestHost.openMain(server, "alice", "alice123"), 10002);
        Message2 m = new Message2();
        m.msgType = 4;
        m.status = 1;
        m.senderId = 10002;
        m.chatId = Fun.PairUtil.makePairKey(10002, 10001);
        m.receiverName = "10001";
        m.senderName = Fun.randomUuid();
        m.picInfo = new Message2.PicInfo();
        m.picInfo.url = "lost.jpg";
        m.picInfo.picSize = 1000;
        bobElsewhere.addRequest(new SendMessageTask(true, "Msg", MessageProtocol.buildMessageJson(m),
                GlobalConfig.EventType.MSG_SENDED, GlobalConfig.ComponentType.NONE));
        TestHost.waitFor("the picture message", () -> rows(chat) == 1);

        tapRow(chat, 0);
        TestHost.waitFor("the failed download", () -> row(chat, 0).deliverTime == Long.MAX_VALUE);
        assertNull(shadowOf(chat).peekNextStartedActivity());
        bobElsewhere.stopRunning();
    }

    /** A file picked in a file picker reaches the other account, who downloads it, then opens and shares it. */
    @Test
    public void fileIsDownloadedOpenedAndShared() throws Exception {
        TestHost.installViewer();
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = TestHost.openChat(main, 10002);

        Intent pick = tool(chat, R.id.fun_file_img);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(TestHost.app().getExternalFilesDir(null), "Documents/minutes.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "minutes of the weekly meeting".getBytes(StandardCharsets.UTF_8));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestHost.waitFor("the file sent", 30, () -> rows(chat) == 1 && row(chat, 0).duration > 0);

        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the history", () -> rows(bob) == 1);
        tapRow(bob, 0);
        tapDialog(DialogInterface.BUTTON_POSITIVE); // download
        File local = new File(TestHost.app().getDirPath(3), "minutes.txt");
        TestHost.waitFor("the download", () -> local.length() == picked.length());
        assertEquals("minutes of the weekly meeting", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        TestHost.waitFor("the finished dialog", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.filepath) != null);
        tapDialog(DialogInterface.BUTTON_POSITIVE); // open
        Intent open = shadowOf(bob).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        tapRow(bob, 0); // now held locally: share, open or download again
        tapDialog(DialogInterface.BUTTON_NEGATIVE); // share
        Intent share = shadowOf(bob).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("minutes.txt", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
