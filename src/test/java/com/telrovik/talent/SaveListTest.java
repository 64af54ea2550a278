/*
 * These Robolectric tests cover saving and renaming takes through the rename dialog, and the list
 * screen with its playback seek bar. They also cover ThreadDispatcher runs and
 * FileUtils.getRecordList on a plain file, plus edit mode's rename and delete. Further tests cover
 * the more menu's ringtone and alarm actions, and a launch by the RECORD_SOUND action that returns
 * the take. Helpers chain together: start builds the activity, recordAndSave records and passes
 * the name through rename(), and showList switches screens. openMore and pickMore drive the more
 * dialog. MediaStoreProvider stands in for the media store's content provider so that ringtone
 * inserts can be inspected.
 */
package com.telrovik.talent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrovik.talent.model.Record;
import com.telrovik.talent.utils.FileUtils;
import com.telrovik.talent.utils.ThreadDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveListTest {

    /**
     * Set by start(), so each test calls start before using it.
     */
    private RecordActivity mActivity;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * A null intent gives the plain launch; an action intent selects the request mode.
     */
    private void start(Intent intent) {
        mActivity = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        Host.pump();
    }

    /**
     * Pumps first so that pending fragment transactions commit before the lookup by tag.
     */
    private DialogFragment dialog(String tag) {
        Host.pump();
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types the name into the open rename dialog and presses OK. */
    private void rename(String name) {
        // The rename dialog is added under the tag "dialog", both after save and from edit mode.
        DialogFragment rename = dialog("dialog");
        ((EditText) rename.getDialog().findViewById(R.id.editText1)).setText(name);
        rename.getDialog().findViewById(R.id.btn_ok).performClick();
        Host.pump();
    }

    /**
     * Save opens the rename dialog, so saving a take always goes through a rename.
     */
    private void recordAndSave(String name) {
        RecordingTest.record(mActivity, 1000);
        mActivity.findViewById(R.id.btn_save).performClick();
        rename(name);
    }

    /**
     * The rows load off the main thread, so the helper waits until the expected number of rows is
     * laid out.
     */
    private ListView showList(final int rows) throws Exception {
        mActivity.findViewById(R.id.menu_item_control).performClick();
        shadowOf((ListView) mActivity.mMenuDrawer.getMenuView()).performItemClick(1);
        Host.pump();
        final ListView list = (ListView) mActivity.findViewById(R.id.listview);
        Host.waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /**
     * Clicks the row's own checkbox, which is how edit mode selects rows.
     */
    private void check(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.checkbox).performClick();
    }

    @Test
    public void saveStoresTheRecordAndATakenNameGetsTwo() {
        start(null);
        recordAndSave("会议");
        List<Record> records = Record.getAll();
        assertEquals(1, records.size());
        File meeting = new File(Host.recordDir(), "会议.mp3");
        assertEquals("会议", records.get(0).name);
        assertEquals(meeting.getPath(), records.get(0).path);
        // the stored length is in whole seconds
        assertEquals(Host.lengthOf(meeting), records.get(0).time, 1.1);
        // Saving moves the dated take file to the chosen name.
        assertFalse(RecordingTest.takeFile("").exists());

        RecordingTest.record(mActivity, 1000);
        mActivity.findViewById(R.id.btn_save).performClick();
        // A name of only spaces is refused, and the dialog stays open for a second try.
        rename("  ");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("dialog").getDialog().isShowing());
        rename("会议");
        records = Record.getAll();
        assertEquals(2, records.size());
        // Records come back newest first; the taken name becomes "会议(2)", while the first file is
        // kept.
        assertEquals("会议(2)", records.get(0).name);
        assertTrue(new File(Host.recordDir(), "会议(2).mp3").exists());
        assertTrue(meeting.exists());
    }

    @Test
    public void listShowsTheRowsAndPlaysWithTheSeekBar() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every player created from now on is captured so the test can reach the row's player.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        start(null);
        recordAndSave("早会");
        recordAndSave("晚会");
        ListView list = showList(2);
        View row = list.getChildAt(0);
        assertEquals("晚会", ((TextView) row.findViewById(R.id.title)).getText().toString());
        Record newest = Record.getAll().get(0);
        assertEquals(String.format("00:00:%02d", newest.time), ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.datetime)).getText().toString().contains("年"));

        // Cleared so that the first player captured is the one created by the play click.
        players.clear();
        row.findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_layout).getVisibility());
        ShadowMediaPlayer player = players.get(0);
        assertTrue(player.isReallyPlaying());
        SeekBar bar = (SeekBar) row.findViewById(R.id.ctrl_skbProgress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The test expects progress 5000 to seek to half the duration.
        bar.setProgress(5000);
        listener.onStopTrackingTouch(bar);
        Host.pump();
        assertEquals(player.getDurationRaw() / 2, player.getCurrentPositionRaw(), 50);
        assertTrue(player.isReallyPlaying());

        // the playing row's view is recycled for the other row, then playback ends
        list.getAdapter().getView(1, row, list);
        // Advancing the clock by the whole duration lets playback finish.
        Host.idleFor(player.getDurationRaw());
        // Reusing the view creates no second player.
        assertEquals(1, players.size());
        // When playback ends, the player area of the reused view is hidden again.
        assertEquals(View.GONE, row.findViewById(R.id.play_layout).getVisibility());
    }

    @Test
    public void aSecondRunOfOneDispatcherKeepsEachRunsWork() throws Exception {
        final List<String> done = new ArrayList<String>();
        ThreadDispatcher dispatcher = new ThreadDispatcher();
        // Two runs on the same dispatcher must both complete, in the order they were started.
        dispatcher.run(null, () -> done.add("first"));
        dispatcher.run(null, () -> done.add("second"));
        Host.waitFor(() -> done.size() == 2);
        assertEquals(Arrays.asList("first", "second"), done);
    }

    @Test
    public void aPlainFileListsNoRecords() throws Exception {
        File plain = File.createTempFile("plain", ".mp3");
        // A path that is a file, not a directory, gives an empty list.
        assertTrue(FileUtils.getRecordList(plain.getPath()).isEmpty());
    }

    @Test
    public void editModeRenamesOneAndDeletesTwo() throws Exception {
        start(null);
        recordAndSave("甲");
        recordAndSave("乙");
        ListView list = showList(2);
        mActivity.findViewById(R.id.edit_mode_control).performClick();
        Host.pump();
        // Row 0 is the newest record, "乙".
        check(list, 0);
        mActivity.findViewById(R.id.btn_rename).performClick();
        rename("丙");
        // The renamed record keeps first place, so get(0) is the one just renamed.
        assertEquals("丙", Record.getAll().get(0).name);
        assertTrue(new File(Host.recordDir(), "丙.mp3").exists());
        mActivity.findViewById(R.id.btn_rename).performClick();
        // Renaming a record to its own name keeps its file and adds no "(2)".
        rename("丙");
        assertTrue(new File(Host.recordDir(), "丙.mp3").exists());
        assertFalse(new File(Host.recordDir(), "丙(2).mp3").exists());

        check(list, 1);
        // With two rows checked, rename and more apply to one record only, so both buttons are
        // disabled.
        assertFalse(mActivity.findViewById(R.id.btn_rename).isEnabled());
        assertFalse(mActivity.findViewById(R.id.btn_more).isEnabled());
        mActivity.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the thread removes each row before its file
        Host.waitFor(() -> Record.getAll().isEmpty() && Host.recordDir().list().length == 0);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_textview).getVisibility());
    }

    /** The device's media store: keeps the inserted rows, one a file, and calls them audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read the inserts; onCreate clears them when the provider is set
         * up.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();
        static Uri lastUri;

        public boolean onCreate() {
            rows.clear();
            return true;
        }

        /**
         * An insert with a DATA path already stored is refused with null; otherwise the new row's
         * id is the row count, so the first insert gets id 1.
         */
        public Uri insert(Uri uri, ContentValues values) {
            for (ContentValues row : rows) {
                if (row.get(MediaStore.MediaColumns.DATA).equals(values.get(MediaStore.MediaColumns.DATA))) {
                    return null;
                }
            }
            rows.add(values);
            lastUri = ContentUris.withAppendedId(uri, rows.size());
            return lastUri;
        }

        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private void openMore(int item) throws Exception {
        ListView list = showList(1);
        mActivity.findViewById(R.id.edit_mode_control).performClick();
        Host.pump();
        check(list, 0);
        pickMore(item);
    }

    private void pickMore(int item) {
        mActivity.findViewById(R.id.btn_more).performClick();
        ListView items = (ListView) dialog("more_dialog").getDialog().findViewById(R.id.listView1);
        shadowOf(items).performItemClick(item);
        Host.pump();
    }

    @Test
    public void moreSetsTheRingtoneAndSendsTheAlarmAction() throws Exception {
        // Registers the provider under the "media" authority before the activity starts.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        start(null);
        recordAndSave("铃声");
        Record record = Record.getAll().get(0);
        // Item 1 of the more dialog sets the ringtone.
        openMore(1);
        assertEquals(record.path, MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaStoreProvider.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(MediaStoreProvider.lastUri.toString(),
                Settings.System.getString(mActivity.getContentResolver(), Settings.System.RINGTONE));
        // the store refuses a second entry: the ringtone stays and the failure is told
        pickMore(1);
        assertEquals("设置来电铃声失败", ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStoreProvider.lastUri.toString(),
                Settings.System.getString(mActivity.getContentResolver(), Settings.System.RINGTONE));

        // Item 0 sends the alarm action with the record's name and path.
        pickMore(0);
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertTrue(sent.getAction().endsWith("ADD_CLOCK_FROM_SOUND_RECORDING"));
        assertEquals(record.name, sent.getStringExtra("name"));
        assertEquals(record.path, sent.getStringExtra("path"));
    }

    @Test
    public void moreWithoutAClockAppShowsTheInstallPrompt() throws Exception {
        start(null);
        recordAndSave("闹钟");
        // With activity checking on, starting an intent that no activity handles fails, as it does
        // when no clock app is installed.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        openMore(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("应用商店下载"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        // No store app resolves either, so accepting the prompt ends in a toast.
        assertEquals("没有找到应用商店", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordOnRequestReturnsTheTake() {
        // A launch by this action hides the drawer button, turns off drawer touches and finishes
        // with the saved take as the result.
        start(new Intent("com.telrovik.talent.RECORD_SOUND"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.menu_item_control).getVisibility());
        assertEquals(0, mActivity.mMenuDrawer.getTouchMode());
        recordAndSave("起床");
        // Saving in request mode finishes the activity.
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Intent data = shadowOf(mActivity).getResultIntent();
        assertEquals("起床", data.getStringExtra("name"));
        assertEquals(new File(Host.recordDir(), "起床.mp3").getPath(), data.getStringExtra("path"));
        assertNotNull(Record.getAll().get(0));
    }
}
