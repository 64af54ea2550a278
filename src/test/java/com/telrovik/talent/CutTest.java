/*
 * These Robolectric tests check the record screen's cut mode, after Host has started the services
 * and the fake microphone. recordRising() records a take with a level that rises every 0.1 s, so
 * every MP3 frame differs, and drag() moves a marker with a down, move and up touch. The tests
 * check four things: saving a cut keeps the exact byte tail of the file from the left marker;
 * saving with untouched markers changes nothing; an empty cut followed by play and continue throws
 * on no thread; and a recreated screen draws its waveform without error after cut mode. At 16
 * kbit/s and 16000 Hz, each MPEG-2 Layer III frame is 72 bytes and 36 ms, which is why byte counts
 * are divided by 72.
 */
package com.telrovik.talent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telrovik.talent.record.RecorderService;
import com.telrovik.talent.view.MarkerView;
import com.telrovik.talent.view.WaveformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CutTest {

    /**
     * Kept so that one test can recreate the activity.
     */
    private ActivityController<RecordActivity> mController;
    private RecordActivity mActivity;

    /**
     * Host.setUp must run before the activity is built, so that storage, microphone and player
     * shadows are in place; pumping then starts the services the activity requested.
     */
    @Before
    public void setUp() {
        Host.setUp();
        mController = Robolectric.buildActivity(RecordActivity.class).setup();
        mActivity = mController.get();
        Host.pump();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    /** Records about 4 s whose level rises every 0.1 s, so that no two frames are alike. */
    private File recordRising() {
        view(R.id.recording_btn).performClick();
        Host.pump();
        // 40 steps of 100 ms give levels from 500 to 8300 in steps of 200.
        for (int i = 0; i < 40; i++) {
            Host.level = (short) (500 + i * 200);
            Host.waitMillis(100);
        }
        view(R.id.recording_btn).performClick();
        Host.pump();
        // The take is saved under the default dated name, with no suffix.
        return RecordingTest.takeFile("");
    }

    /**
     * Uses one time stamp for all three events. The down event is at the marker's centre, and the
     * move and up events are shifted by dx; y is fixed at 10.
     */
    private void drag(MarkerView marker, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = marker.getWidth() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? x : x + dx, 10, 0);
            marker.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void cutSaveKeepsTheFramesFromTheLeftMarkerOn() throws Exception {
        File take = recordRising();
        byte[] old = Files.readAllBytes(take.toPath());
        // A take of about 4 s is about 111 frames.
        int oldFrames = old.length / 72;
        view(R.id.btn_cut).performClick();
        // Advances the main looper's clock so that cut mode's delayed UI work runs before the
        // markers are measured.
        Host.idleFor(500);
        MarkerView left = (MarkerView) view(R.id.left_marker);
        int width = view(R.id.waveformview).getWidth();
        assertTrue(width > 0);
        // Shifts the touch by a quarter of the waveform's width less half the marker's width, so
        // the left marker should land about a quarter of the way in.
        drag(left, width / 4f - left.getWidth() / 2f);
        Host.pump();
        view(R.id.btn_cut_save).performClick();
        // Saving runs off the main thread; the save button being hidden marks its end.
        Host.waitFor(() -> view(R.id.btn_cut_save).getVisibility() == View.GONE);

        // The cut replaces the take: the old file is gone, and the result gets the "(2)" name.
        assertFalse(take.exists());
        File cut = RecordingTest.takeFile("(2)");
        byte[] kept = Files.readAllBytes(cut.toPath());
        // The dropped frames are counted from the end. For example, 111 old frames and 83 kept
        // frames give start 28, within 1.5 of the expected 27.75.
        int start = oldFrames - kept.length / 72;
        assertEquals(oldFrames / 4.0, start, 1.5);
        // The kept bytes must equal the old bytes from a frame boundary onward, so the cut copies
        // frames without encoding them again.
        assertArrayEquals(Arrays.copyOfRange(old, start * 72, old.length), kept);
        // After the cut, the timer shows the new file's length in whole seconds.
        assertEquals(String.format("00:00:%02d", (long) Host.lengthOf(cut)),
                ((TextView) view(R.id.text_recording_time)).getText().toString());
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_cut).getVisibility());
    }

    @Test
    public void cutSaveWithUntouchedMarkersLeavesTheFile() throws Exception {
        File take = recordRising();
        byte[] old = Files.readAllBytes(take.toPath());
        view(R.id.btn_cut).performClick();
        Host.idleFor(500);
        view(R.id.btn_cut_save).performClick();
        Host.pump();
        // With both markers at their ends, the file stays byte for byte the same.
        assertArrayEquals(old, Files.readAllBytes(take.toPath()));
        assertFalse(RecordingTest.takeFile("(2)").exists());
        assertEquals(View.GONE, view(R.id.left_marker).getVisibility());
    }

    @Test
    public void anEmptyCutThenPlayAndContinueKeepTheWaveformThreadAlive() {
        // A Vector, because the default handler may add to it from the waveform's own thread.
        final List<Throwable> crashes = new Vector<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler so that any thread's uncaught exception is collected
        // instead of being lost; the finally block restores the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            RecordingTest.record(mActivity, 1000);
            WaveformView waveform = (WaveformView) view(R.id.waveformview);
            // both markers at the middle: the cut keeps no column
            waveform.updateCutStartPer(0.5f, 0);
            // Start and end at the same fraction leave an empty range.
            waveform.updateCutEndPer(0.5f, 0);
            waveform.applyCut();
            Host.waitMillis(300);
            // An empty cut leaves the collect buffer with no columns.
            assertEquals(0, RecorderService.getCollectBuffer().size());
            // play, then the cut button stops the player: the take is stopped with no column
            view(R.id.recording_btn).performClick();
            Host.pump();
            view(R.id.btn_cut).performClick();
            Host.waitMillis(500);
            // continuing the take leaves edit mode before the first new column comes
            view(R.id.btn_cut_revert).performClick();
            view(R.id.btn_continue_record).performClick();
            Host.waitMillis(500);
            // Passes only if no thread threw during the empty cut, play, cut, revert and continue
            // steps.
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /**
     * The test has no assertion: it passes when drawing the recreated waveform throws nothing.
     */
    @Test
    public void aNewScreenAfterCutModeDrawsWithoutMarkers() {
        RecordingTest.record(mActivity, 1000);
        view(R.id.btn_cut).performClick();
        Host.idleFor(500);
        // Recreating the activity while cut mode is on gives the new screen a fresh waveform view.
        mActivity = mController.recreate().get();
        Host.pump();
        WaveformView waveform = (WaveformView) view(R.id.waveformview);
        waveform.draw(new Canvas(Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
