/*
 * These Robolectric tests cover the record screen's capture cycle through Host's fake microphone
 * and service pumping. They check the live preview waveform, that a take writes an MP3 of the
 * length fed, appending on continue, the play timer, deleting a take, the ongoing notification
 * while the screen is away, recording across the list screen, refusal without storage, and the
 * service error dialog. Each collected column stands for 0.1 s of audio, so the column count gives
 * the expected length. takeFile() and record() are shared with the cut and save tests.
 */
package com.telrovik.talent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.talent.record.RecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Kept so that tests can pause and resume the activity.
     */
    private ActivityController<RecordActivity> mController;
    private RecordActivity mActivity;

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

    /**
     * The record button's tag holds the drawable it shows, which the tests use as the screen's
     * state.
     */
    private Object recordButtonTag() {
        return view(R.id.recording_btn).getTag();
    }

    /**
     * The default take name is today's date in the given pattern, a fixed word and the suffix, for
     * example "(2)" for a second take.
     */
    static File takeFile(String suffix) {
        return new File(Host.recordDir(), new SimpleDateFormat("yyyy年MM月dd日").format(new Date()) + "录音" + suffix + ".mp3");
    }

    /**
     * Press the button to start, pump so the service begins, let real time pass for the capture
     * thread, then press again to stop and pump so the file is written.
     */
    static void record(RecordActivity activity, long millis) {
        activity.findViewById(R.id.recording_btn).performClick();
        Host.pump();
        Host.waitMillis(millis);
        activity.findViewById(R.id.recording_btn).performClick();
        Host.pump();
    }

    @Test
    public void liveWaveformFillsFakeBufferLouderIsTaller() {
        // The preview capture is already running before any button is pressed.
        assertTrue(RecorderService.isFakeRecording());
        Host.level = 1000;
        Host.waitMillis(500);
        int quiet = RecorderService.getFakeBuffer().size();
        Host.level = 8000;
        Host.waitMillis(500);
        List<Integer> all = RecorderService.getFakeBuffer();
        // Requiring more than one new column makes sure the last column was read entirely at the
        // new level.
        assertTrue(quiet > 0 && all.size() > quiet + 1);
        // a column is the mean absolute sample value of its chunk
        assertEquals(1000, (int) all.get(quiet - 1));
        assertEquals(8000, (int) all.get(all.size() - 1));
        // The preview fills only the fake buffer: nothing is collected and no file is written.
        assertEquals(0, RecorderService.getCollectBuffer().size());
        assertFalse(Host.recordDir().exists() && Host.recordDir().list().length > 0);
        // Pausing the screen stops the preview capture.
        mController.pause();
        Host.pump();
        assertFalse(RecorderService.isRecording());
    }

    @Test
    public void recordAndStopWriteMp3OfTheFedLength() throws Exception {
        record(mActivity, 2000);
        File file = takeFile("");
        assertTrue(file.exists());
        byte[] head = new byte[4];
        new FileInputStream(file).read(head);
        // MPEG-2 Layer III, 16 kbit/s, 16000 Hz
        assertEquals(0xff, head[0] & 0xff);
        assertEquals(0xf2, head[1] & 0xfe);
        assertEquals(0x28, head[2] & 0xfc);
        // 0.1 s per column; requiring at least 1.5 s makes sure most of the 2 s was actually fed.
        double fed = RecorderService.getCollectBuffer().size() * 0.1;
        assertTrue(fed >= 1.5);
        // Allows a mismatch of 3 frames of 36 ms.
        assertEquals(fed, Host.lengthOf(file), 3 * 0.036);
        assertEquals(R.drawable.btn_play, recordButtonTag());
        // After a stop, all four take actions are offered.
        for (int id : new int[]{R.id.btn_save, R.id.btn_delete, R.id.btn_cut, R.id.btn_continue_record}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // The timer shows the file length truncated to whole seconds.
        assertEquals(String.format("00:00:%02d", (int) Host.lengthOf(file)),
                ((TextView) view(R.id.text_recording_time)).getText().toString());
    }

    @Test
    public void continueAppendsToTheSameFile() {
        record(mActivity, 1200);
        File file = takeFile("");
        double first = Host.lengthOf(file);
        int firstColumns = RecorderService.getCollectBuffer().size();
        view(R.id.btn_continue_record).performClick();
        Host.pump();
        Host.waitMillis(1200);
        view(R.id.recording_btn).performClick();
        Host.pump();
        // Only the columns added since the first stop count toward the second part.
        double second = (RecorderService.getCollectBuffer().size() - firstColumns) * 0.1;
        assertTrue(second >= 0.8);
        // Two separately encoded parts double the tolerance to 6 frames.
        assertEquals(first + second, Host.lengthOf(file), 6 * 0.036);
        // Continuing writes to the same file rather than to a new "(2)" take.
        assertFalse(takeFile("(2)").exists());
    }

    @Test
    public void playMovesTheTimerAndPauseHoldsIt() {
        record(mActivity, 2500);
        TextView timer = (TextView) view(R.id.text_recording_time);
        view(R.id.recording_btn).performClick();
        Host.pump();
        assertEquals(R.drawable.btn_pause, recordButtonTag());
        // 1.6 s of player clock shows as "00:00:01".
        Host.idleFor(1600);
        assertEquals("00:00:01", timer.getText().toString());
        view(R.id.recording_btn).performClick();
        Host.pump();
        assertEquals(R.drawable.btn_play, recordButtonTag());
        // While paused, 2 more seconds of clock leave the timer unchanged.
        Host.idleFor(2000);
        assertEquals("00:00:01", timer.getText().toString());
    }

    @Test
    public void deleteAfterOkRemovesTheTakeAndBringsBackTheLiveWaveform() {
        record(mActivity, 1000);
        assertTrue(takeFile("").exists());
        view(R.id.btn_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertFalse(takeFile("").exists());
        assertEquals(R.drawable.btn_record, recordButtonTag());
        assertEquals(View.GONE, view(R.id.btn_save).getVisibility());
        // After deleting, the screen is back to the preview capture.
        assertTrue(RecorderService.isFakeRecording());
    }

    @Test
    public void leavingDuringATakePostsTheNotificationAndComingBackRemovesIt() {
        view(R.id.recording_btn).performClick();
        // The take starts, and real time passes for the capture thread.
        Host.waitMillis(300);
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mController.pause();
        Host.pump();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification is ongoing, so the user cannot swipe it away while the take runs in the
        // background.
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The real take keeps going while the screen is paused.
        assertTrue(RecorderService.isRecording() && !RecorderService.isFakeRecording());
        mController.resume();
        Host.pump();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aTakeGoesOnWhileTheListIsShown() {
        view(R.id.recording_btn).performClick();
        Host.waitMillis(500);
        ListView menu = (ListView) mActivity.mMenuDrawer.getMenuView();
        // Item 1 shows the list and item 0 returns to the record screen, with time passing on
        // each.
        shadowOf(menu).performItemClick(1);
        Host.waitMillis(500);
        shadowOf(menu).performItemClick(0);
        Host.waitMillis(500);
        // The stop icon shows that the take survived the switch.
        assertEquals(R.drawable.btn_stop, recordButtonTag());
        view(R.id.recording_btn).performClick();
        Host.pump();
        // The file's length matches every column collected, including those collected while the
        // list was shown.
        assertEquals(RecorderService.getCollectBuffer().size() * 0.1, Host.lengthOf(takeFile("")), 3 * 0.036);
        assertEquals(R.drawable.btn_play, recordButtonTag());
    }

    @Test
    public void noCardOrFullDiskIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        view(R.id.recording_btn).performClick();
        Host.pump();
        assertEquals("需要SD卡才可使用", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Zero free and available blocks make the disk full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        // Clearing the toasts makes sure the next check sees only the second refusal.
        ShadowToast.reset();
        view(R.id.recording_btn).performClick();
        Host.pump();
        assertEquals("存储空间已满", ShadowToast.getTextOfLatestToast());
        assertFalse(takeFile("").exists());
        // Neither refusal creates a file or leaves the record state.
        assertEquals(R.drawable.btn_record, recordButtonTag());
    }

    @Test
    public void aServiceErrorShowsItsDialog() {
        // Every microphone read now fails.
        Host.broken = true;
        view(R.id.recording_btn).performClick();
        Host.waitMillis(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.error_app_internal), shadowOf(dialog).getMessage().toString());
        // The failed capture leaves the service stopped and the button back on record.
        assertFalse(RecorderService.isRecording());
        assertEquals(R.drawable.btn_record, recordButtonTag());
    }
}
