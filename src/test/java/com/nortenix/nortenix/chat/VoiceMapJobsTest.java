package com.nortenix.nortenix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.nortenix.nortenix.TestHost.row;
import static com.nortenix.nortenix.TestHost.rows;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortenix.nortenix.R;
import com.nortenix.nortenix.ServerJobTest;
import com.nortenix.nortenix.TestHost;
import com.nortenix.nortenix.mainView.MainActivity;

import app.protocol.Message2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Voice messages, a location from the map page, and the audio call screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMapJobsTest extends ServerJobTest {
    /** The microphone's part: what it records goes into the file the recorder was given; returns that file. */
    private static File speak(ChatActivity chat) throws Exception {
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "recorder");
        File clip = new File(shadowOf(recorder).getOutputPath());
        Files.write(clip.toPath(), new byte[3000]);
        return clip;
    }

    /** Time passes on the main looper, one second at a time (each countdown tick posts the next). */
    private static void seconds(int n) {
        for (int i = 0; i < n; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ChatActivity chatWithBob(MainActivity main) {
        ChatActivity chat = TestHost.openChat(main, 10002);
        return chat;
    }

    /** A recording counts down from 30 s (a tap on it adds 30 s), is cancelled, then sent when the time runs out; the receiver plays it. */
    @Test
    public void recordCancelSendAndPlayVoice() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = chatWithBob(main);
        TestHost.quietClock();
        chat.btnSound.performClick();
        File cancelled = speak(chat);
        seconds(3);
        assertEquals("27", chat.btnSoundTime.getText().toString());
        chat.btnSoundCancel.performClick();
        assertFalse(cancelled.exists());
        assertEquals(View.GONE, chat.findViewById(R.id.fun_sound).getVisibility());
        assertEquals("30", chat.btnSoundTime.getText().toString());
        assertEquals(0, rows(chat));

        chat.btnSound.performClick();
        File clip = speak(chat);
        chat.btnSoundTime.performClick(); // 30 s more
        seconds(30);
        assertEquals("30", chat.btnSoundTime.getText().toString());
        assertEquals(0, rows(chat));
        seconds(30);
        assertEquals(View.GONE, chat.findViewById(R.id.fun_sound).getVisibility());
        assertEquals(11, row(chat, 0).msgType);
        TestHost.waitFor("the server's ack", () -> row(chat, 0).duration > 0);
        ChatJobsTest.close(chat);

        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the voice message", () -> rows(bob) == 1);
        assertTrue(clip.delete()); // bob's own device has no copy yet
        ListView list = bob.findViewById(R.id.msglogs);
        TestHost.waitFor("the row drawn", () -> list.getChildCount() == 1);
        assertEquals("\uFFFC4" + bob.getString(R.string.comm_second), // the voice icon, then the length
                ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
        TestHost.quietClock(); // the clip plays for 4 s of that clock
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestHost.waitFor("the download and playback", () -> clip.length() == 3000
                && list.getChildAt(0).findViewById(R.id.play_l).getVisibility() == View.VISIBLE);
    }

    /** The map page's capture goes out as a picture; the receiver downloads and opens it. */
    @Test
    public void sendLocationFromMapPage() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestHost.openMain(server, "alice", "alice123");
        ChatActivity chat = chatWithBob(main);
        chat.btnExt.performClick();
        chat.btnMap.performClick();
        ActivityMapSel map = TestHost.started(chat, ActivityMapSel.class);
        WebView page = map.findViewById(R.id.webview);
        page.setRight(page.getLeft() + 320); // the page as a browser engine sizes it (Robolectric's WebView stays 0x0)
        page.setBottom(page.getTop() + 400);
        assertEquals("https://www.mapsel.example/map_android.php", shadowOf(page).getLastLoadedUrl());
        map.sendButton.performClick();
        assertTrue(map.isFinishing());
        GroupJobsTest.giveResult(chat, map);
        TestHost.waitFor("the location message", () -> rows(chat) == 1);
        TestHost.waitFor("the server's ack", () -> row(chat, 0).duration > 0);
        File capture = new File(row(chat, 0).picInfo.localPath);
        assertEquals(320, row(chat, 0).picInfo.height); // the width (Message2's shifted picInfo names)
        ChatJobsTest.close(chat);

        ChatActivity bob = TestHost.openChat(TestHost.relogin(main, "bob", "bob123"), 10001);
        TestHost.waitFor("the location message", () -> rows(bob) == 1);
        long size = capture.length();
        assertTrue(capture.delete()); // bob's own device has no copy yet
        ((ListView) bob.findViewById(R.id.msglogs)).performItemClick(null, 0, 0);
        TestHost.waitFor("the download", () -> shadowOf(bob).peekNextStartedActivity() != null);
        ImgViewActivity view = TestHost.started(bob, ImgViewActivity.class);
        assertEquals(capture.getPath(), view.getIntent().getStringExtra("path"));
        assertEquals(size, capture.length());
    }

    /** The device's audio output as AudioManager reports it (Robolectric's answers null). */
    @Implements(AudioManager.class)
    public static class ShadowAudioOutput extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : "192";
        }
    }

    /** The audio call screen's accept and deny buttons start and end the audio engine (the native stand-in). */
    @Test
    @Config(shadows = ShadowAudioOutput.class)
    public void audioCallAcceptAndDeny() {
        TestHost.openLogin(); // the program started, its service bound
        TestHost.waitFor("the service bound", () -> TestHost.app().serviceBinder != null);
        ChatAudio call = Robolectric.buildActivity(ChatAudio.class,
                new Intent(TestHost.app(), ChatAudio.class).putExtra("uid", 10002L)).setup().get();
        call.findViewById(R.id.accept).performClick();
        assertTrue(ReflectionHelpers.<Long>getStaticField(app.data.AudioEngine.class, "playEngineHandle") != 0);
        call.findViewById(R.id.deny).performClick();
        assertEquals(0L, (long) ReflectionHelpers.<Long>getStaticField(app.data.AudioEngine.class, "playEngineHandle"));
    }
}
