package com.telrovik.talent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telrovik.talent.view.MarkerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CutTest {

    private RecordActivity mActivity;

    @Before
    public void setUp() {
        Host.setUp();
        mActivity = Robolectric.buildActivity(RecordActivity.class).setup().get();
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
        for (int i = 0; i < 40; i++) {
            Host.level = (short) (500 + i * 200);
            Host.waitMillis(100);
        }
        view(R.id.recording_btn).performClick();
        Host.pump();
        return RecordingTest.takeFile("");
    }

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
        int oldFrames = old.length / 72;
        view(R.id.btn_cut).performClick();
        Host.idleFor(500);
        MarkerView left = (MarkerView) view(R.id.left_marker);
        int width = view(R.id.waveformview).getWidth();
        assertTrue(width > 0);
        drag(left, width / 4f - left.getWidth() / 2f);
        Host.pump();
        view(R.id.btn_cut_save).performClick();
        Host.waitFor(() -> view(R.id.btn_cut_save).getVisibility() == View.GONE);

        assertFalse(take.exists());
        File cut = RecordingTest.takeFile("(2)");
        byte[] kept = Files.readAllBytes(cut.toPath());
        int start = oldFrames - kept.length / 72;
        assertEquals(oldFrames / 4.0, start, 1.5);
        assertArrayEquals(Arrays.copyOfRange(old, start * 72, old.length), kept);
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
        assertArrayEquals(old, Files.readAllBytes(take.toPath()));
        assertFalse(RecordingTest.takeFile("(2)").exists());
        assertEquals(View.GONE, view(R.id.left_marker).getVisibility());
    }
}
