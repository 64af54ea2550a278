/*
 * Runs a portrait activity with no title bar whose volume keys set media volume. It syncs user
 * feedback once on creation and reports session resume, pause and menu-open events to analytics.
 * Callers can turn swipe opening of the inherited mMenuDrawer off or on.
 */
package com.telrovik.talent;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class RecordActivity extends FragmentSample {

    @Override
    protected void onCreate(Bundle inState) {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(inState);
        // While this activity is in front, the volume keys adjust the music stream that recordings
        // play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        /*********************************
         * Feedback 相关开始
         *********************************/
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();
    }

    public void onMenuItemClick(View v) {
        mMenuDrawer.openMenu();
        MobclickAgent.onEvent(this, "menu_switch");
    }

    public void disableDrawer() {
        // touch mode: none
        mMenuDrawer.setTouchMode(0);
    }

    public void enableDrawer() {
        // touch mode: bezel
        mMenuDrawer.setTouchMode(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so analytics can time each visible session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
