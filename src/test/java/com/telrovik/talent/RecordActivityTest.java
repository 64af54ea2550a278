/*
 * A single test launches the activity and checks that it opens on the record screen with the
 * record button shown. Opening the drawer and picking its second item then switches to the list
 * screen, which shows its empty message when there are no recordings.
 */
package com.telrovik.talent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    @Before
    public void setUp() {
        // Host.setUp sets up the mounted storage, the microphone and the player before the
        // activity is built.
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void startsOnRecordScreenAndDrawerSwitchesToList() throws Exception {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Host.pump();
        assertEquals("快速录音", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_btn).getVisibility());

        activity.findViewById(R.id.menu_item_control).performClick();
        // Advances the main looper's clock so that the drawer's delayed opening work runs.
        Host.idleFor(1000);
        assertTrue(activity.mMenuDrawer.isMenuVisible());

        // Item 1 is the list screen, which is empty because setUp leaves no saved records.
        shadowOf((ListView) activity.mMenuDrawer.getMenuView()).performItemClick(1);
        Host.idleFor(1000);
        TextView empty = (TextView) activity.findViewById(R.id.empty_textview);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("还没有录音文件", empty.getText().toString());
    }
}
