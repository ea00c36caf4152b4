/*
 * Keeps native handles for the play and record engines in static fields, where zero means no
 * engine. ensureEngine creates the play engine lazily and reports whether a handle now exists; the
 * destroy methods free a handle and reset it to zero, so a later ensureEngine creates a fresh one.
 */
package app.data;

import android.content.Context;
import android.media.AudioManager;

import com.nortenix.globalData.Fun;

/**
 * Static handles of the native audio play and record engines.
 */
public abstract class AudioEngine {
    private static long playEngineHandle;
    private static long recordEngineHandle;

    public static boolean ensureEngine(Context context) {
        if (playEngineHandle == 0) {
            // Runs before creation on every attempt while the handle is zero, so a failed creation
            // re-reads and re-applies the device defaults next time.
            configureDefaults(context);
            playEngineHandle = Fun.NativeAudioPlayCreateEngine();
        }
        return playEngineHandle != 0;
    }

    public static void destroyPlayEngine() {
        if (playEngineHandle != 0) {
            Fun.NativeAudioPlayDeleteEngine(playEngineHandle);
        }
        playEngineHandle = 0;
    }

    public static void startPlayEngine() {
        if (playEngineHandle != 0) {
            Fun.NativeAudioPlayStartEngine(playEngineHandle);
        }
    }

    public static void destroyRecordEngine() {
        if (recordEngineHandle != 0) {
            Fun.NativeAudioRecordDeleteEngine(recordEngineHandle);
        }
        recordEngineHandle = 0;
    }

    private static void configureDefaults(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Integer.parseInt throws NumberFormatException if the property is null or not numeric,
        // and that escapes ensureEngine.
        int native_Play_samplerate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        int native_Play_buffsize = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));

        Fun.NativeAudioPlaySetDefaultSampleRate(native_Play_samplerate);
        Fun.NativeAudioPlaySetDefaultFramesPerBurst(native_Play_buffsize);
    }
}
