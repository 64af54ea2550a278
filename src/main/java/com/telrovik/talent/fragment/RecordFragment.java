/*
 * Runs the quick-record screen, acting as the listener for a Recorder whose state numbers decide
 * the record button's icon, its tag and which controls are shown. The button's tag keeps the
 * drawable id last set by updateUI, and its click handler picks play, pause, stop or start from
 * that tag. After a stop, mRecord holds the take's name, path and length. Dragging the cut markers
 * sets mStartCutPer and mEndCutPer as fractions of the waveform width; these bound playback, and
 * applyCut turns them into frames on a worker thread. Saving goes through RenameDialog and then
 * DbHelper; RecorderService broadcasts update the Recorder's state, and a 500 ms handler loop
 * refreshes the timer.
 */
package com.telrovik.talent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovik.talent.R;
import com.telrovik.talent.RecordActivity;
import com.telrovik.talent.database.DbHelper;
import com.telrovik.talent.model.Record;
import com.telrovik.talent.record.Recorder;
import com.telrovik.talent.record.RecorderService;
import com.telrovik.talent.record.RemainingTimeCalculator;
import com.telrovik.talent.soundfile.CheapSoundFile;
import com.telrovik.talent.utils.FileUtils;
import com.telrovik.talent.view.MarkerView;
import com.telrovik.talent.view.RenameDialog;
import com.telrovik.talent.view.WaveformView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class RecordFragment extends Fragment
        implements Recorder.OnStateChangedListener {
	public static final int BITRATE_3GPP = 160 * 1024;
	/**
	 * Given to RemainingTimeCalculator in onCreate, so remaining-time estimates assume this rate
	 * for the .mp3 files that startRecord creates.
	 */
	public static final int BITRATE_MP3 = 16 * 1024;
    public static final String FILE_EXTENSION_MP3 = ".mp3";
	
    /**
     * Set in onPause and cleared in onResume; mUpdateTimer checks it, so a tick that was queued
     * before the pause ends the 500 ms loop instead of updating views.
     */
    private boolean mStopUiUpdate = false;
    private WaveformView mWaveformView;
    private MarkerView mLeftMarkerView;
    private MarkerView mRightMarkerView;
    private TextView mTitleView;
    private TextView mRecordingTimeText;
    private TextView mCutEndTimeTextView;
    private TextView mCutStartTimeTextView;
    /**
     * -1 means no limit: startRecord only calls setFileSizeLimit when the value differs from -1.
     */
    private long mMaxFileSize = -1;          // can be specified in the intent
    private RecorderReceiver mReceiver;
    private ImageButton mRecordButton;
    private ImageButton mDeleteButton;
    private ImageButton mCutSaveButton;
    private ImageButton mSaveButton;
    private ImageButton mCutButton;
    private ImageButton mCutRevertButton;
    private ImageButton mContinueRecordButton;
    private Recorder mRecorder;
    private RemainingTimeCalculator mRemainingTimeCalculator;
    /**
     * The cut start and end are fractions of the waveform width in 0..1, and 0 and 1 mean the
     * whole take. They bound playback in playRecord and updateTimerView. Cut, save, revert and
     * fake start all reset them to 0 and 1, and applyCut treats any other pair as a pending cut.
     */
    private float mStartCutPer = 0;
    private float mEndCutPer = 1;
    private Record mRecord;
    /**
     * True from stopRecord until save or delete. While it is set, states 0, 4 and 5 show the play
     * button instead of record, and onResume does not clear the service buffer, so the stopped
     * take can still be played.
     */
    private boolean mPreparePlay;
    private Context mContext;
    private AlphaAnimation mFadeIn;
    private AlphaAnimation mFadeOut;
    /**
     * Set when the activity was started with the RECORD_SOUND action. It hides the menu control
     * and locks the drawer, stops a live recording when the view is destroyed, and makes afterSave
     * return the file name and path as the activity result.
     */
    public boolean isFromRecordAction;
    /**
     * Created on the thread running onCreate, so the mUpdateTimer runnables it posts run there and
     * can touch views.
     */
    private final Handler mHandler = new Handler();
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mFadeIn = (AlphaAnimation) AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		mFadeOut = (AlphaAnimation) AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		String action = getActivity().getIntent().getAction();
		// The null check comes first because an activity launched without an action returns null
		// here.
		if (action !=null && action.equals("com.telrovik.talent.RECORD_SOUND")) {
			isFromRecordAction = true;
			MobclickAgent.onEvent(mContext, "from_clock");
		}
		// The Recorder must exist before onCreateView, which hands it to the waveform view;
		// registering this fragment routes every state change into onStateChanged.
		mRecorder = new Recorder(mContext);
		mRecorder.setOnStateChangedListener(this);
		mReceiver = new RecorderReceiver();
		mRemainingTimeCalculator = new RemainingTimeCalculator();
		mRemainingTimeCalculator.setBitRate(RecordFragment.BITRATE_MP3);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_record, container, false);
        mTitleView = (TextView) v.findViewById(R.id.title);
        mWaveformView = (WaveformView) v.findViewById(R.id.waveformview);
		mWaveformView.setRecorder(mRecorder);
		// setZOrderOnTop and a translucent holder format put the waveform surface above the
		// window, so the layout behind shows through where nothing is drawn.
		mWaveformView.setZOrderOnTop(true);
		mWaveformView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mLeftMarkerView = (MarkerView) v.findViewById(R.id.left_marker);
		mLeftMarkerView.setListener(mMarkerListener);
		mRightMarkerView = (MarkerView) v.findViewById(R.id.right_marker);
		mRightMarkerView.setListener(mMarkerListener);

        mRecordingTimeText = (TextView) v.findViewById(R.id.text_recording_time);
        
        mCutButton = (ImageButton)v.findViewById(R.id.btn_cut);
        mCutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // updateCutModeUI(true) reads mRecord.time, so this path relies on mRecord having
                // been filled by stopRecord.
                updateCutModeUI(true);
				startCut();
			}
		});
        
        mCutRevertButton = (ImageButton)v.findViewById(R.id.btn_cut_revert);
        mCutRevertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reverting drops the marker positions back to the whole take and leaves cut mode
				// without writing any file.
				updateCutModeUI(false);
				mEndCutPer = 1;
				mStartCutPer = 0;
				mWaveformView.exitCutMode();
			}
		});
        
        // The click listener for this button is attached further down, once the save button has
        // been set up.
        mCutSaveButton = (ImageButton)v.findViewById(R.id.btn_cut_save);
        
        mContinueRecordButton = (ImageButton)v.findViewById(R.id.btn_continue_record);
        mContinueRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRecorder.resumeRecording();
			}
		});
        
        mCutStartTimeTextView = (TextView)v.findViewById(R.id.cut_start_text);
        mCutEndTimeTextView = (TextView)v.findViewById(R.id.cut_end_text);
        
        mDeleteButton = (ImageButton)v.findViewById(R.id.btn_delete);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "click_delete_btn");
				delete();
			}
		});
        
        mSaveButton = (ImageButton) v.findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "click_save_btn");
				doSave();
			}
		});
        
        mCutSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyCut();
			}
		});
        
        mRecordButton = (ImageButton)v.findViewById(R.id.recording_btn);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the drawable id that updateUI last stored, so it names the action the
				// button currently offers. Any other tag, which is btn_record, starts a new
				// recording.
				Integer tag = (Integer) mRecordButton.getTag();
				if(tag == R.drawable.btn_play){
                    MobclickAgent.onEvent(mContext, "click_play_btn");
					playRecord();
				}else if(tag == R.drawable.btn_pause){
                    MobclickAgent.onEvent(mContext, "click_stop_play_btn");
					pausePlayRecord();
				}else if(tag == R.drawable.btn_stop){
                    MobclickAgent.onEvent(mContext, "click_stop_record_btn");
					stopRecord();
				}else{
                    MobclickAgent.onEvent(mContext, "click_record_btn");
					startRecord();
				}
			}
		});
        
        // Only refreshes the remaining-time check; the button icon and tag are first set by
        // updateUI in onResume.
        restoreUI();
        
        // Launched for a record action, the screen hides its menu control and locks the drawer;
        // onDestroyView unlocks the drawer again.
        if(isFromRecordAction){
        	v.findViewById(R.id.menu_item_control).setVisibility(View.GONE);
        	((RecordActivity)getActivity()).disableDrawer();
        }
        
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mWaveformView.onResume();
        mStopUiUpdate = false;
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.soundrecorder.broadcast");
        // Paired with the unregisterReceiver in onPause, so the fragment only hears service
        // broadcasts while it is resumed.
        mContext.registerReceiver(mReceiver, filter);
        
        // If the Recorder cannot be brought in line with the service's state, it is reset.
        if(!mRecorder.syncStateWithService()) {
			mRecorder.reset();
		}
        // A recording still running in the service is moved back to the foreground mode, undoing
        // the background request sent from onPause.
        if(RecorderService.isRecording()){
			Intent i = new Intent(mContext, RecorderService.class);
			i.putExtra("action_type", RecorderService.ACTION_ENTER_FOREGROUND);
			mContext.startService(i);
		}
        int state = mRecorder.state();
        // Any nonzero state starts a timer refresh; updateTimerView keeps reposting itself only in
        // states 1 and 2.
        if(state != 0) {
        	updateTimerView();
        }
		// In state 0 with no stopped take waiting to be played, the service buffer is cleared.
		if(state == 0 && !mPreparePlay){
			RecorderService.clearBuf();
		}
        updateUI(true);
        // When the service holds no buffered data, a fake recording is started, as also happens
        // after a save or a delete.
        if(RecorderService.getCollectBuffer().size() == 0){
        	startFakeRecording();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        mStopUiUpdate = true;
		mWaveformView.onPause();
        // mReceiver is always assigned in onCreate, so the unregister here pairs with the register
        // in onResume.
        if(mReceiver != null){
        	mContext.unregisterReceiver(mReceiver);
        }
        
		// A real (not fake) recording goes on in the service while the screen is hidden, and the
		// service is told to run in the background.
		if(RecorderService.isRecording() && !RecorderService.isFakeRecording()){
			Intent i = new Intent(mContext, RecorderService.class);
			i.putExtra("action_type", RecorderService.ACTION_ENTER_BACKGROUND);
			mContext.startService(i);
		}
		// State 4 is what the receiver sets for a "fake_recording" broadcast. It is released and
		// its buffer cleared on pause, so onResume finds the buffer empty and starts a new one.
		if(mRecorder.state() == 4){
			mRecorder.release();
			RecorderService.clearBuf();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Playback (state 2) is paused when the view goes away. A live recording (state 1) is
		// stopped only for a record-action launch, so a normal launch keeps recording in the
		// service.
		if(mRecorder != null && mRecorder.state() == 2){
			pausePlayRecord();
		}
		if(isFromRecordAction && mRecorder != null && mRecorder.state() == 1){
			stopRecord();
		}
		mEndCutPer = 1;
		mStartCutPer = 0;
		mWaveformView.exitApplyCut();
		((RecordActivity)getActivity()).enableDrawer();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The buffer is kept for states 1 and 4 and cleared in every other state.
		if(mRecorder != null && mRecorder.state() != 1 && mRecorder.state() != 4){
			RecorderService.clearBuf();//释放内存
		}
	}
	
	/**
	 * Shows the Recorder's progress as hours, minutes and seconds through the timer_format string.
	 * For example, progress 3725 gives hour 1; 125 is left, which prints as 2 minutes and 5
	 * seconds. It also stops playback at the cut end and reposts itself every 500 ms while
	 * recording or playing.
	 */
	private void updateTimerView() {
        int state = mRecorder.state();
        boolean ongoing = state == 1 || state == 2;//是否正在录制或播放
        long time = mRecorder.progress();
        long hour = time / 3600;
        time -= hour * 3600;
		String timeStr = String.format(mContext.getString(R.string.timer_format), hour, time / 60, time % 60);
        mRecordingTimeText.setText(timeStr);
        float playProgress = mRecorder.playProgress();
        // Playback is paused once it reaches the right cut marker, so a trimmed preview never
        // plays past mEndCutPer.
        if(playProgress >= mEndCutPer){
        	mRecorder.pausePlayback();
        }
        if(state == 1){
            updateTimeRemaining();
        }
        
        if (ongoing) {
            mHandler.postDelayed(mUpdateTimer, 500);//0.5秒后重新调用这个函数
        }
    }
    
    private void updateTimeRemaining() {
        // A result of zero or less means either the length limit or the disk was hit; the
        // recording is stopped, with a toast chosen from currentLowerLimit.
        long t = mRemainingTimeCalculator.timeRemaining();

        if (t <= 0) {
            int limit = mRemainingTimeCalculator.currentLowerLimit();
            switch (limit) {
            	case 1:
            		Toast.makeText(mContext, "已达到长度上限", Toast.LENGTH_SHORT).show();
            		break;
            	case 2:
            		Toast.makeText(mContext, "存储空间已满", Toast.LENGTH_SHORT).show();
            		break;
            	default:
            		Toast.makeText(mContext, "存储空间已满", Toast.LENGTH_SHORT).show();
            		break;
            }
            mRecorder.stop();//停止录音
        }
    }
	
	/**
	 * Maps the Recorder state onto the record button. State 2 shows pause, state 1 shows stop,
	 * states 0, 4 and 5 show play or record depending on mPreparePlay, and state 3 shows play. The
	 * tag set in each branch is what the click handler dispatches on.
	 */
	private void updateUI(boolean isFromResume) {
        int state = mRecorder.state();
        switch(state){
        case 2:
        	mRecordButton.setBackgroundResource(R.drawable.btn_recording_selector);
            mRecordButton.setImageResource(R.drawable.btn_record_selector);
            mRecordButton.setImageResource(R.drawable.btn_pause);		
            // The button's tag is set to the id it now shows.
            mRecordButton.setTag(R.drawable.btn_pause);//放入ImageButton的tag
            updateControlBtnUI(true);
        	mTitleView.setText("快速录音");
        	break;
        case 1:
        	updateControlBtnUI(false);
        	mRecordButton.setBackgroundResource(R.drawable.btn_recording_selector);
            mRecordButton.setImageResource(R.drawable.btn_stop);
            mRecordButton.setTag(R.drawable.btn_stop);
        	mTitleView.setText("录音中...");
        	break;
        case 0:
        case 4:
        case 5:
            // A stopped take that has not yet been saved or deleted offers play and shows its
            // controls. Otherwise the button offers a new recording, the controls are hidden and
            // the remaining space is checked.
            if (mPreparePlay) {
                mRecordButton.setBackgroundResource(R.drawable.btn_record_selector);
                mRecordButton.setImageResource(R.drawable.btn_play);
                mRecordButton.setTag(R.drawable.btn_play);
                updateControlBtnUI(true);
            } else {
                mRecordButton.setBackgroundResource(R.drawable.btn_record_selector);
                mRecordButton.setImageResource(R.drawable.btn_record);
                mRecordButton.setTag(R.drawable.btn_record);
                updateControlBtnUI(false);
                updateTimeRemaining();
            }
        	mTitleView.setText("快速录音");
            break;
        case 3:
            mRecordButton.setBackgroundResource(R.drawable.btn_record_selector);
            mRecordButton.setImageResource(R.drawable.btn_record_selector);
            mRecordButton.setImageResource(R.drawable.btn_play);		
            mRecordButton.setTag(R.drawable.btn_play);
            updateControlBtnUI(true);
        	mTitleView.setText("快速录音");
            break;
        }
    }
    
	private void restoreUI() {
        updateTimeRemaining();
    }

	private void startRecord(){
		// Recording starts only with mounted external storage and free space; either failure shows
		// a toast and leaves the Recorder untouched.
		mRemainingTimeCalculator.reset();
	    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        Toast.makeText(mContext, "需要SD卡才可使用", Toast.LENGTH_SHORT).show();
	    }
	    else if(!mRemainingTimeCalculator.diskSpaceAvailable()) {
	        Toast.makeText(mContext, "存储空间已满", Toast.LENGTH_SHORT).show();
	    }
	    else{
	    	mRecorder.reset();
	    	DateFormat df = new java.text.SimpleDateFormat("yyyy年MM月dd日"); 
			String dstr = df.format(new Date());
			// The base name is today's date plus a fixed suffix; FileUtils.getProperFileName is
			// given the record directory so that it can pick a name in that folder.
			String fileName = FileUtils.getProperFileName(mRecorder.getRecordDir(), dstr + "录音", RecordFragment.FILE_EXTENSION_MP3);
	    	mRecorder.startRecording(4, fileName, RecordFragment.FILE_EXTENSION_MP3);
	    	if(mMaxFileSize != -1){
		        mRemainingTimeCalculator.setFileSizeLimit(mRecorder.sampleFile(), mMaxFileSize);
	    	}
	    }
	}
	    
    private void stopRecord(){
    	// An existing mRecord keeps its name, so stopping again after continuing a recording only
    	// refreshes its path, times and length.
    	if (mRecord == null) {
			mRecord = new Record();
			mRecord.name = mRecorder.sampleFile().getName().replace(RecordFragment.FILE_EXTENSION_MP3, "");
		}
		mRecord.path = mRecorder.sampleFile().getPath();
    	mRecord.createTime = new Date();
		mRecord.updateTime = new Date();
		mRecord.time = mRecorder.progress();
		// Set before stop so that updateUI, when it next runs, offers play for this take instead
		// of record.
		mPreparePlay = true;
    	mRecorder.stop();
    }
    
	private void playRecord(){
		// Playback resumes from the current position when it lies inside the cut range; otherwise
		// it restarts at the left marker.
		if(mRecorder.playProgress() >= mStartCutPer && mRecorder.playProgress() < mEndCutPer){
			mRecorder.startPlayback(mRecorder.playProgress());
		}else{
			mRecorder.startPlayback(mStartCutPer);
		}
	}
    
	private void pausePlayRecord(){
        mRecorder.pausePlayback();
	}
    
    private void delete() {
    	showDeleteConfirmDialog();
    }

    /**
     * Saving waits on RenameDialog, built from mRecord; only a confirmed rename (isOk) goes on to
     * save.
     */
    private void doSave() {
    	FragmentManager fm = getFragmentManager();
    	RenameDialog newFragment = RenameDialog.newInstance(mRecord);
    	newFragment.setOnRenameEndListener(new RenameDialog.OnRenameEndListener() {
			@Override
			public void onEnd(boolean isOk) {
				if (isOk) {
					save();
				}
			}
		});
    	newFragment.show(fm, "dialog");
    }
    
	/**
	 * Clearing mPreparePlay first means later UI updates offer record again rather than play.
	 */
	private void save(){
    	mPreparePlay = false;
    	afterSave();
	}
	
	  //应用剪切
    private void applyCut() {//剪切
    	// Only a moved marker means a cut; with 0 and 1 the else branch just leaves cut mode.
    	if (mStartCutPer > 0 || mEndCutPer < 1) {
    		final ProgressDialog dialog = new ProgressDialog(mContext);
	        dialog.setMessage("剪切中...");
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
	        dialog.show();
	        new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						CheapSoundFile cheapSoundFile = CheapSoundFile.create(mRecorder.sampleFile().getAbsolutePath(),
								new CheapSoundFile.ProgressListener() {
									@Override
									public boolean reportProgress(double fractionComplete) {
										return true;
									}
								});
						if(cheapSoundFile != null){
							int sampleRate = cheapSoundFile.getSampleRate();
							int samplesPerFrame = cheapSoundFile.getSamplesPerFrame();
							// Frames are found by scaling each fraction by the real length, sample
							// rate and samples per frame, then rounding. With 40 s, 44100 Hz and
							// 1152 samples per frame, a start of 0.25 gives 382.81+0.5, so frame
							// 383. An end of 0.75 gives 1148.44+0.5, so frame 1148, and 765 frames
							// are written.
							double realLength = mRecorder.realSampleLength();
							int startFrame = (int)(mStartCutPer*realLength*sampleRate/samplesPerFrame + 0.5);
							int endFrame = (int)(mEndCutPer*realLength*sampleRate/samplesPerFrame + 0.5);
					        File outFile = mRecorder.sampleCutFile();
					        cheapSoundFile.WriteFile(outFile, startFrame, endFrame - startFrame);
					        // The new file replaces the original: mRecord points to it, the old
					        // sample is deleted, and the length returned by setSampleFile
					        // overwrites the estimate just computed.
					        mRecord.path = outFile.getAbsolutePath();
					        mRecord.time = (long)((mEndCutPer-mStartCutPer)*realLength);
					        mRecorder.sampleFile().delete();
					        mRecord.time = mRecorder.setSampleFile(outFile);
					        
					        long time = mRecord.time;
				        	final long hour = time / 3600;
				        	time -= hour * 3600;
		        			final String timeStr = String.format(mContext.getString(R.string.timer_format), hour, time / 60, time % 60);
							// Views may only be touched on the UI thread, so the result is posted
							// through the waveform view. There playback stops, the new length is
							// shown, the waveform applies the cut, and the fractions return to the
							// whole take.
							mWaveformView.post(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
			                        mRecorder.stopPlayback();
			                        mRecordingTimeText.setText(timeStr);
			                        mWaveformView.applyCut();
	                                updateCutModeUI(false);
	                                mWaveformView.exitCutMode();
	                                mEndCutPer = 1;
	                                mStartCutPer = 0;
								}
							});
						}
					} catch (final FileNotFoundException e) {
			        	e.printStackTrace();
			        	showErrorOnUiThread(1);
					} catch (final IOException e) {
			        	showErrorOnUiThread(1);
						e.printStackTrace();
					} finally {
						dialog.dismiss();
					}
				}
			}).start();
    	} else {
            updateCutModeUI(false);
            mWaveformView.exitCutMode();
    	}
    }

    // the error dialog has to be built on the UI thread
    private void showErrorOnUiThread(final int error) {
        // Posting through the waveform view queues onError on the main thread.
        mWaveformView.post(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
    }
    
    /**
     * Stores mRecord through DbHelper, leaves cut mode and resets the Recorder. A record-action
     * launch then returns the name and path as RESULT_OK and finishes the activity; otherwise a
     * new fake recording starts. mRecord is cleared last, after the result has read it.
     */
    private void afterSave(){
    	new DbHelper<Record>().createOrUpdate(mRecord);
    	updateCutModeUI(false);
    	
    	mEndCutPer = 1;
    	mStartCutPer = 0;
    	mWaveformView.exitApplyCut();
    	mWaveformView.exitCutMode();
    	mRecorder.reset();
    	if(mRecord != null & isFromRecordAction){
	    	Log.e("RecordFragment", "onDestroy with data");
			Intent data = new Intent();
			data.putExtra("name", mRecord.name);
			data.putExtra("path", mRecord.path);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
    	}else{
    		startFakeRecording();
    	}
    	mRecord = null;
    }
	
	private void startCut(){
        mRecorder.stopPlayback();
		// Playback is stopped before cut mode starts; the rectangle passed to the waveform is the
		// size of the left marker.
		RectF rect = new RectF(0, 0, mLeftMarkerView.getWidth(), mLeftMarkerView.getHeight());
		mWaveformView.goCutMode(rect);
	}
	
	/**
	 * Resets the cut fractions and starts a fake recording with the same date-based file name and
	 * arguments that startRecord uses.
	 */
	private void startFakeRecording(){
    	mEndCutPer = 1;
    	mStartCutPer = 0;
	    DateFormat df = new java.text.SimpleDateFormat("yyyy年MM月dd日"); 
		String dstr = df.format(new Date());
		String fileName = FileUtils.getProperFileName(mRecorder.getRecordDir(), dstr + "录音", RecordFragment.FILE_EXTENSION_MP3);
		mRecorder.startFakeRecording(4, fileName, RecordFragment.FILE_EXTENSION_MP3);
	}
    
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder dialogBuilder =
        	new AlertDialog.Builder(mContext);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.delete_dialog_title);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        mWaveformView.exitApplyCut();
		        mPreparePlay = false;
				mRecorder.delete();
				mRecord = null;
				RecorderService.clearBuf();
				startFakeRecording();
			}
		});
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        dialogBuilder.show();
    }
	
    private void updateControlBtnUI(boolean show){
    	// The control buttons are left alone while cut mode is showing (revert visible), or when
    	// the delete button already shows the requested state, so the fade animation does not
    	// replay on every state change.
    	if((mCutRevertButton.getVisibility() == View.VISIBLE) || (show && mDeleteButton.getVisibility() == View.VISIBLE) || !show && mDeleteButton.getVisibility() == View.GONE){//剪切的时候不更新，save或者stop的时候再更新，main的时候不更新，record的时候global则show为true
    		return ;
    	}
    	mSaveButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mDeleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mCutButton.setVisibility(show ? View.VISIBLE : View.GONE);
    	mContinueRecordButton.setVisibility(show ? View.VISIBLE : View.GONE);
    	
    	mSaveButton.startAnimation(show ? mFadeIn : mFadeOut);
        mDeleteButton.startAnimation(show ? mFadeIn : mFadeOut);
        mCutButton.startAnimation(show ? mFadeIn : mFadeOut);
    	mContinueRecordButton.startAnimation(show ? mFadeIn : mFadeOut);
    }
	
	/**
	 * Switches between cut and normal controls. Entering cut mode locks the drawer, puts both
	 * markers and time labels back at the edges and labels them 00:00 and the take length. Both
	 * directions fade the two button sets in and out and push the current fractions to the
	 * waveform.
	 */
	private void updateCutModeUI(boolean cutMode){
		if(cutMode){//删除按钮  ，左标志、右标志、'结束时间'、'开始时间'、'退出视图'、'完成按钮'
			((RecordActivity)getActivity()).disableDrawer();
			RelativeLayout.LayoutParams cutStartLp = (RelativeLayout.LayoutParams)mCutStartTimeTextView.getLayoutParams();
			cutStartLp.leftMargin = 0;
			mCutStartTimeTextView.setLayoutParams(cutStartLp);
			RelativeLayout.LayoutParams cutEndLp = (RelativeLayout.LayoutParams)mCutEndTimeTextView.getLayoutParams();
			cutEndLp.rightMargin = 0;
			mCutEndTimeTextView.setLayoutParams(cutEndLp);
	        
			RelativeLayout.LayoutParams leftLp = (RelativeLayout.LayoutParams)mLeftMarkerView.getLayoutParams();
			leftLp.leftMargin = 0;
			mLeftMarkerView.setLayoutParams(leftLp);
			RelativeLayout.LayoutParams rightLp = (RelativeLayout.LayoutParams)mRightMarkerView.getLayoutParams();
			rightLp.rightMargin = 0;
			mRightMarkerView.setLayoutParams(rightLp);
			
			mCutStartTimeTextView.setText("00:00");
			long time = mRecord.time;
			// Minutes and seconds are zero-padded only below 10; a length of 125 shows as "02:05".
			int min = (int)(time / 60);
			int sec = (int)(time % 60);
			mCutEndTimeTextView.setText((min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec));
		}else{
			((RecordActivity)getActivity()).enableDrawer();
		}
        mCutEndTimeTextView.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        mCutStartTimeTextView.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        
        mCutRevertButton.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        mCutSaveButton.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        mLeftMarkerView.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        mRightMarkerView.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        
        mContinueRecordButton.setVisibility(cutMode ? View.GONE : View.VISIBLE);
        mCutButton.setVisibility(cutMode ? View.GONE : View.VISIBLE);
        mDeleteButton.setVisibility(cutMode ? View.GONE : View.VISIBLE);
        mSaveButton.setVisibility(cutMode ? View.GONE : View.VISIBLE);
        
        mCutRevertButton.startAnimation(cutMode ? mFadeIn : mFadeOut);
        mCutEndTimeTextView.startAnimation(cutMode ? mFadeIn : mFadeOut);
        mCutStartTimeTextView.startAnimation(cutMode ? mFadeIn : mFadeOut);
        mCutSaveButton.startAnimation(cutMode ? mFadeIn : mFadeOut);
        mLeftMarkerView.startAnimation(cutMode ? mFadeIn : mFadeOut);
        mRightMarkerView.startAnimation(cutMode ? mFadeIn : mFadeOut);
        
    	mContinueRecordButton.startAnimation(!cutMode ? mFadeIn : mFadeOut);
    	mCutButton.startAnimation(!cutMode ? mFadeIn : mFadeOut);
    	mDeleteButton.startAnimation(!cutMode ? mFadeIn : mFadeOut);
        mSaveButton.startAnimation(!cutMode ? mFadeIn : mFadeOut);
        
        mWaveformView.updateCutStartPer(mStartCutPer, 0);
        mWaveformView.updateCutEndPer(mEndCutPer, 0);
	}
    
    /**
     * Each tick refreshes the timer unless the fragment has paused since it was posted.
     */
    private Runnable mUpdateTimer = new Runnable() {
        public void run() { if (!mStopUiUpdate) updateTimerView(); }
    };
    
    /**
     * Only markerTouchMove acts; every other marker callback is empty.
     */
    private MarkerView.MarkerListener mMarkerListener = new MarkerView.MarkerListener(){

		@Override
		public void markerLeft(MarkerView markerView, int velocity) {
		}

		@Override
		public void markerRight(MarkerView markerView, int velocity) {
		}

		@Override
		public void markerEnter(MarkerView markerView) {
		}

		@Override
		public void markerKeyUp() {
		}

		@Override
		public void markerFocus(MarkerView markerView) {
		}

		@Override
		public void markerTouchStart(MarkerView markerView, float x) {
			
		}

		@Override
		public void markerTouchMove(MarkerView markerView, float offsetX) {
			// For the left marker, offsetX becomes its left margin. With a 1000 px waveform and a
			// 40 px marker, a move to 230 gives a start fraction of (230+20)/1000 = 0.25. Moves
			// that put the marker's middle past the left edge, or too close to the right marker,
			// are ignored.
			int leftMove = (int)offsetX;
		    if(markerView == mLeftMarkerView){
		    	
		    	if(leftMove<(-markerView.getWidth()/2) || leftMove > (mRightMarkerView.getLeft() - mRightMarkerView.getWidth())){
		    		return;
		    	}
	    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)markerView.getLayoutParams();
	    		lp.leftMargin = leftMove;
	    		markerView.setLayoutParams(lp);
	    		mStartCutPer = (float)(leftMove + markerView.getWidth()/2)/mWaveformView.getWidth();
	    		mWaveformView.updateCutStartPer(mStartCutPer, leftMove);
	    		
	    		// The start label follows the marker only while it stays on screen and clear of
	    		// the end label; otherwise it keeps its last position.
	    		if( leftMove < 0 || leftMove > (mCutEndTimeTextView.getLeft() - mCutEndTimeTextView.getWidth())  ){//如果和右边的时间标签发生冲突就不更改显示的位置
	    			
	    		}else{
	    			RelativeLayout.LayoutParams timeLp = (RelativeLayout.LayoutParams)mCutStartTimeTextView.getLayoutParams();
	    			timeLp.leftMargin = leftMove;
		    		mCutStartTimeTextView.setLayoutParams(timeLp);
	    		}
	    		
	    		// The label shows the start time as sampleLength times the fraction. If playback
	    		// is running (state 2), it restarts from the new start.
	    		long time = (long)(mRecorder.sampleLength()*mStartCutPer);
	    		int min = (int)(time / 60);
				int sec = (int)(time % 60);
	    		mCutStartTimeTextView.setText((min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec));
	    		if(mRecorder.state() == 2){
	    			mRecorder.startPlayback(mStartCutPer);
	    		}
	    	}else{
	    		// The right marker works from its right margin: offsetX 700 on a 1000 px waveform
	    		// with a 40 px marker gives 1000-700-40 = 260. Moves past the right edge or over
	    		// the left marker are ignored.
	    		final int rightMove = mWaveformView.getWidth() - leftMove - markerView.getWidth();
	    		if(rightMove<(-markerView.getWidth()/2) || rightMove > (mWaveformView.getWidth() - mLeftMarkerView.getLeft() - mLeftMarkerView.getWidth() - markerView.getWidth())){
		    		return;
		    	}
	    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)markerView.getLayoutParams();
	    		lp.rightMargin = rightMove;
	    		markerView.setLayoutParams(lp);
	    		
	    		if( rightMove < 0 || rightMove > (mWaveformView.getWidth() - mCutStartTimeTextView.getLeft() - mCutStartTimeTextView.getWidth() - mCutEndTimeTextView.getWidth())  ){//如果和左边的时间标签发生冲突就不更改显示的位置
	    			
	    		}else{
	    			RelativeLayout.LayoutParams timeLp = (RelativeLayout.LayoutParams)mCutEndTimeTextView.getLayoutParams();
	    			timeLp.rightMargin = rightMove;
		    		mCutEndTimeTextView.setLayoutParams(timeLp);
	    		}
	    		
	    		// The end fraction is taken from the marker's middle: (1000-260-20)/1000 = 0.72 in
	    		// the example above.
	    		mEndCutPer = (float)(mWaveformView.getWidth() - rightMove - markerView.getWidth()/2)/mWaveformView.getWidth();
	    		
	    		long time = (long)(mRecorder.sampleLength()*mEndCutPer);
	    		int min = (int)(time / 60);
				int sec = (int)(time % 60);
	    		mCutEndTimeTextView.setText((min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec));

	    		mWaveformView.updateCutEndPer(mEndCutPer, rightMove);
	    	}
		}

		@Override
		public void markerTouchEnd(MarkerView markerView) {
		}

		@Override
		public void markerDraw() {
			
		}
    	
    };
    
    /**
     * Turns service broadcasts into Recorder state: "fake_recording" sets 4, "recording" sets 1
     * and any other state string sets 5. An error_code extra is passed to setError instead.
     */
    private class RecorderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("recording_state")){
				String state = intent.getStringExtra("recording_state");
				if(state.equals("fake_recording")){
					mRecorder.setState(4);
				}else if(state.equals("recording")){
					mRecorder.setState(1);
				}else{
					mRecorder.setState(5);
				}
			}else if(intent.hasExtra("error_code")){
				int error = intent.getIntExtra("error_code", 0);
				mRecorder.setError(error);
			}
		}
    	
    }
    
	/**
	 * Called by the Recorder on every state change; it refreshes the timer, which restarts the 500
	 * ms loop in states 1 and 2, then the buttons and the waveform.
	 */
	@Override
	public void onStateChanged(int state) {
		updateTimerView();
		updateUI(false);
		mWaveformView.onStateChanged(state);
	}

	@Override
	public void onError(int error) {
        // Error 1 maps to error_sdcard_access, 2 and 3 map to error_app_internal, and any other
        // code keeps the default message; the dialog cannot be cancelled and must be dismissed
        // with OK.
        Resources res = getResources();
        String message = "录音启动失败";
        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
            case 3:
                message = res.getString(R.string.error_app_internal);
                break;
        }
        if (message != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null)
                    .setCancelable(false)
                    .show();
        }
	}
}
