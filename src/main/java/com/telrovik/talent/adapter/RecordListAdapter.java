/*
 * Binds Record items to list rows that show the name, creation date and length, and in edit mode a
 * checkbox that adds the record to a shared selection and reports the count to a listener. Only
 * one row is expanded for playback at a time. Its index, views and Record sit in fields, each
 * playback gets its own MediaPlayer, created in startPlayback and released in stopPlayback, and a
 * Handler posts a 200 ms timer that maps the player position onto a 0–10000 seek bar. Dragging a
 * bar pauses and then seeks, or restarts playback if the player is gone.
 */
package com.telrovik.talent.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovik.talent.R;
import com.telrovik.talent.model.Record;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends ArrayAdapter<Record> implements
        OnCompletionListener, OnErrorListener, OnSeekBarChangeListener {
    
    public interface OnListSelectionChangeListener {
        public void onChange(int count);
    }
    
    private Context mContext;
    
    /**
     * Null whenever nothing is loaded. Most player calls below check for null first.
     */
    private MediaPlayer mPlayer = null;
    
    private boolean isEditMode = false;
    /**
     * Lives across getView calls. contains and remove match by Record equality, and reset empties
     * it.
     */
    private ArrayList<Record> mSelectedItems = new ArrayList<Record>();
    /**
     * Index of the expanded row, or -1 when no row is expanded. Compared against the position tag
     * stored on each play button.
     */
    private int mPlayedPosition = -1;
    /**
     * These four refer to the expanded row's views. getView reassigns them whenever it binds that
     * position, because recycled rows get new views.
     */
    private View mPlayView;
    private ImageButton mPlayButton;
    private SeekBar mSeekBar;
    private TextView mDurTimeView;
    private OnListSelectionChangeListener mOnListSelectionChangeListener;
    private Record mPlayedRecord;
    
    /**
     * Progress equals the played fraction times this value. For example, 0.25 gives 2500.
     */
    private static final int SEEK_BAR_MAX = 10000;

    public RecordListAdapter(Context context, int textViewResourceId,
            List<Record> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
    }
    
    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }
    
    /**
     * Stops any playback as a side effect. It returns the internal list itself, so a caller that
     * keeps it sees later changes and reset clears it.
     */
    public ArrayList<Record> getSelectedItems() {
        stopPlayback();
        return mSelectedItems;
    }
    
    public boolean isEditMode() {
        return isEditMode;
    }
    
    public void setOnListSelectionChangeListener(OnListSelectionChangeListener l) {
        mOnListSelectionChangeListener = l;
    }
    
    public void reset() {
        mSelectedItems.clear();
    }
    
    public void onPause() {
    }
    
    public void onDestroy() {
        // If the player is still playing it is paused first, and stopPlayback then stops and
        // releases it.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        stopPlayback();
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = li.inflate(R.layout.fragment_list_record_item, parent, false);
        }
        final Record item = getItem(position);

        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
        // Visibility and checked state are set again on every bind because a recycled row may keep
        // another record's state.
        checkbox.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        if (isEditMode()) {
            checkbox.setChecked(mSelectedItems.contains(item));
            // The listener is replaced on every bind so that it captures this row's item and not
            // the item the view showed before.
            checkbox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (checkbox.isChecked()) {
                        mSelectedItems.add(item);
                    } else {
                        mSelectedItems.remove(item);
                    }
                    if (mOnListSelectionChangeListener != null) {
                        mOnListSelectionChangeListener.onChange(mSelectedItems.size());
                    }
                }
            });
        }
        
        TextView name = (TextView) row.findViewById(R.id.title);
        TextView datetime = (TextView) row.findViewById(R.id.datetime);
        TextView timeView = (TextView) row.findViewById(R.id.time);

        name.setText(item.name);

        DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String dateStr = dateFormat.format(item.createTime);
        datetime.setText(dateStr);

        // item.time is split as seconds. For example, 3725 gives hour 1, a remainder of 125, then
        // 2 minutes and 5 seconds.
        long time = item.time;
        long hour = time / 3600;
        time -= hour * 3600;
        String timeStr = String.format(mContext.getString(R.string.timer_format),
                hour, time / 60, time % 60);
        timeView.setText(timeStr);
        
        final TextView durTextView = (TextView) row.findViewById(R.id.paly_time);
        final ImageButton playButton = (ImageButton) row.findViewById(R.id.play);      
        final RelativeLayout playLayout = (RelativeLayout) row.findViewById(R.id.play_layout);
        final SeekBar seekBar = (SeekBar) row.findViewById(R.id.ctrl_skbProgress);
        // Every row's bar is reset to 0 and reports to this adapter. That setProgress call also
        // fires onProgressChanged, which updates the expanded row's time text.
        seekBar.setMax(SEEK_BAR_MAX);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);
        
        
        // When the expanded row is bound again, its new views are captured and the bar is set from
        // the player. For example, 30000 of 120000 ms gives 2500.
        if (mPlayedPosition == position) {
            mPlayView = playLayout;
            mPlayButton = playButton;
            mSeekBar = seekBar;
            mDurTimeView = durTextView;
            if (mPlayer != null && mPlayer.isPlaying()) {
                int per = (int)(((float)mPlayer.getCurrentPosition()/mPlayer.getDuration())*SEEK_BAR_MAX);
                mSeekBar.setProgress(per);
            }
            playButton.setImageResource(R.drawable.btn_list_stop_selector);
            playLayout.setVisibility(View.VISIBLE);
        } else {
            playButton.setImageResource(R.drawable.btn_list_play_selector);
            playLayout.setVisibility(View.GONE);
        }
        
        // The position tag lets both this click handler and onCompletion tell whether this button
        // belongs to the expanded row.
        playButton.setTag(position);
        playButton.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View v) {
                // A click on the expanded row collapses it and stops playback. A click on any
                // other row first collapses the previous row through its saved views and then
                // expands this one.
                if (mPlayedPosition == (Integer) v.getTag()) {
                    playLayout.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.btn_list_play_selector);
                    mPlayView = null;
                    mPlayedPosition = -1;
                    mPlayButton = null;
                    mSeekBar = null;
                    mDurTimeView = null;
                    stopPlayback();
                } else {
                    if (mPlayView != null) {
                        mPlayView.setVisibility(View.GONE);
                        mPlayButton.setImageResource(R.drawable.btn_list_play_selector);
                    }
                    playLayout.setVisibility(View.VISIBLE);
                    
                    mPlayView = playLayout;
                    mPlayedPosition = (Integer)v.getTag();
                    mPlayButton = playButton;
                    mSeekBar = seekBar;
                    mDurTimeView = durTextView;
                    playButton.setImageResource(R.drawable.btn_list_stop_selector);
                    // Playback starts from the beginning, and updateSeekBar then starts the timer.
                    startPlayback(0, item);
                    updateSeekBar();
                }
            }  
        });

        return row;
    }
    
    /**
     * mPlayedRecord is set before the old player is released so that a later drag can restart this
     * record. prepare blocks until the file is ready, and the start point is duration ×
     * percentage, so 0.5 of 60000 ms seeks to 30000.
     */
    public void startPlayback(float percentage, Record item) {
    	mPlayedRecord = item;
        stopPlayback();
        
          mPlayer = new MediaPlayer();
          try {
              mPlayer.setDataSource(item.path);
              mPlayer.setOnCompletionListener(this);
              mPlayer.setOnErrorListener(this);
              mPlayer.prepare();
              mPlayer.seekTo((int)(mPlayer.getDuration()*percentage));
              mPlayer.start();         
          } catch (IllegalArgumentException e) {
              // On either failure the player is released, leaving mPlayer null.
              Toast.makeText(mContext, "无法访问录音文件", Toast.LENGTH_SHORT).show();
              mPlayer.release();
              mPlayer = null;
          } catch (IOException e) {
              Toast.makeText(mContext, "无法访问录音文件", Toast.LENGTH_SHORT).show();
              mPlayer.release();
              mPlayer = null;
          }
    }
    
    /**
     * Requires a live mPlayer. The caller in onStopTrackingTouch checks this before calling.
     */
    public void seekPlayback(float percentage) {
        mPlayer.seekTo((int)(mPlayer.getDuration()*percentage));
        mPlayer.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(mContext, "内部应用程序错误", Toast.LENGTH_SHORT).show();
        // The toast is shown and the player is stopped and released.
        stopPlayback();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clicking the playing row's button collapses it and clears the play state as a manual
        // stop would. A button whose view was recycled for another row is not clicked.
        stopPlayback();
        if (mPlayButton != null && mPlayedPosition == (Integer) mPlayButton.getTag()) {
        	mPlayButton.performClick();
        } else {
        	// When the expanded row's button is not available to click, only the index is cleared,
        	// so the next bind draws that row collapsed.
        	mPlayedPosition = -1;
        }
    }

    /**
     * Does nothing when no player exists, so it can be called more than once.
     */
    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
    
    /**
     * Created with the adapter, so it posts to that thread's looper.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateTimer = new Runnable() {

        @Override
        public void run() {
            // When the player is null, updateSeekBar is not called, nothing posts again, and the
            // timer ends.
            if (mPlayer != null) {
                updateSeekBar();
            }
        }
        
    };
    
    public void updateSeekBar() {
        // The bar moves only while audio is playing. The timer still posts again while paused, for
        // example during a drag.
        if (mSeekBar != null && mPlayer != null && mPlayer.isPlaying()) {
            int per = (int)(((float)mPlayer.getCurrentPosition()/mPlayer.getDuration())*SEEK_BAR_MAX);
            mSeekBar.setProgress(per);
        }
    	// Posts again every 200 ms and keeps the loop going while a player exists.
    	mHandler.postDelayed(mUpdateTimer, 200);
    }
    
    public void updateDurTextView(float per) {
    	if (mDurTimeView != null) {
    	    // mPlayedRecord has been set whenever mDurTimeView is non-null, because both are set
    	    // by a play click. For example, 0.5 of a 130 s record gives 65 s, shown as 0:01:05.
    	    long time = (long)(mPlayedRecord.time * per);
    	    long hour = time / 3600;
    	    time -= hour * 3600;
    	    String timeStr = String.format(mContext.getString(R.string.timer_format),
    	            hour, time / 60, time % 60);
    	    mDurTimeView.setText(timeStr);
    	}
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Fires for any row's bar, whether the change came from the user or from setProgress.
        updateDurTextView((float)progress / (float)SEEK_BAR_MAX);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mPlayer != null) {
            // Pausing keeps the timer from moving the bar while the user is dragging it.
            mPlayer.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // If the player still exists, it seeks and resumes. After a completion or error has
        // released it, playback restarts from the dragged fraction.
        if (mPlayer != null) {
            seekPlayback((float)seekBar.getProgress() / (float)SEEK_BAR_MAX);
        } else {
            startPlayback((float)seekBar.getProgress() / (float)SEEK_BAR_MAX, mPlayedRecord);
        }
    }
}
