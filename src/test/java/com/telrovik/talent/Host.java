package com.telrovik.talent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import com.telrovik.talent.record.RecorderService;
import com.telrovik.talent.record.Recorder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves to the test: started services, the microphone, the
 * player's media lengths and the storage.
 */
public class Host {

    /** Level of the square wave the microphone gives: its mean absolute sample value. */
    public static volatile short level = 3000;
    /** A broken microphone fails every read. */
    public static volatile boolean broken;
    /**
     * Built lazily by the first command and dropped in setUp, so each test gets a fresh service.
     */
    private static ServiceController<RecorderService> sService;
    /**
     * Start ids only rise and are never reset between tests.
     */
    private static int sStartId;

    private static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            if (broken) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            try {
                // Sleeps as long as the samples would take to arrive, so capture runs in real
                // time. For example, 1600 samples at 16000 Hz take 100 ms.
                Thread.sleep(size * 1000L / RecorderService.SAMPLE_RATE);
            } catch (InterruptedException e) {
                // An interrupted read delivers no samples.
                return 0;
            }
            for (int i = 0; i < size; i++) {
                // The samples alternate +level and −level, so each chunk's mean absolute value is
                // exactly level.
                data[offset + i] = (short) (i % 2 == 0 ? level : -level);
            }
            return size;
        }
    };

    /** A mounted card with room, a microphone and a player that knows each file's length. */
    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With 50000 free and available blocks, the free-space check passes. RecordingTest sets
        // them to 0 for a full disk.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowAudioRecord.setSourceProvider(record -> MIC);
        // Reports each file's length in ms by measuring it. Sources outside the record directory
        // get null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : recordDir().listFiles()) {
                if (DataSource.toDataSource(f.getAbsolutePath()).equals(source)) {
                    return new ShadowMediaPlayer.MediaInfo((int) (lengthOf(f) * 1000), 0);
                }
            }
            return null;
        });
        // These are static, so every test starts from the default level and a working microphone.
        sService = null;
        level = 3000;
        broken = false;
    }

    /** Stops the capture, whose thread and buffers outlive the test. */
    public static void tearDown() {
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), RecorderService.class);
        stop.putExtra("action_type", RecorderService.ACTION_STOP_RECORDING);
        // Sent straight to the service, so the stop also runs when the activity never started one.
        startCommand(stop);
        // Clears the static buffers so the next test's columns start from none.
        RecorderService.clearBuf();
    }

    public static File recordDir() {
        return new File(new Recorder(RuntimeEnvironment.getApplication()).getRecordDir());
    }

    public static double lengthOf(File file) {
        Recorder recorder = new Recorder(RuntimeEnvironment.getApplication());
        recorder.setSampleFile(file);
        return recorder.realSampleLength();
    }

    private static void startCommand(Intent intent) {
        if (sService == null) {
            sService = Robolectric.buildService(RecorderService.class, intent).create();
        }
        sService.withIntent(intent).startCommand(0, ++sStartId);
    }

    /** Runs the started services and the main looper until neither has work left. */
    public static void pump() {
        Intent intent;
        do {
            // Running a started command can post to the main looper, and the looper can start
            // services, so both are run until neither adds work.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                startCommand(intent);
            }
        } while (intent != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass for the capture thread, pumping as it goes. */
    public static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Real time, not the looper's clock, since the capture thread sleeps for real.
        while (System.currentTimeMillis() < end) {
            sleep(20);
            pump();
        }
    }

    /** Waits, pumping, until the condition holds (background threads and tasks). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries of about 20 ms give roughly 10 s before failing.
        for (int i = 0; i < 500; i++) {
            pump();
            if (condition.call()) {
                return;
            }
            sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Moves the main looper's clock, as playback time does. */
    public static void idleFor(long millis) {
        // Only the shadow clock moves. The capture thread gets no real time from this.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        pump();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting the wait short.
            throw new AssertionError(e);
        }
    }
}
