package com.telrovik.talent.record;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.telrovik.talent.soundfile.CheapSoundFile;
import com.telrovik.talent.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The UI side of recording and playback. States: 0 idle, 1 recording, 2 playing, 3 playback
 * paused, 4 fake recording (live waveform only), 5 take stopped. Recording runs in RecorderService,
 * whose broadcast sets states 1, 4 and 5 here; playback runs on a MediaPlayer over the sample file.
 */
public class Recorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface OnStateChangedListener {
        public void onStateChanged(int state);

        public void onError(int error);
    }

    private Context mContext;
    private OnStateChangedListener mOnStateChangedListener;
    private int mState = 0;
    private File mSampleFile;
    // seconds
    private double mSampleLength;
    private MediaPlayer mPlayer;

    public Recorder(Context context) {
        mContext = context;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public int state() {
        return mState;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    public double sampleLength() {
        return mSampleLength;
    }

    public String getRecordDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Recorder");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Seconds: the recorded length while recording, the play position while playing or paused,
     * the take's length once it is stopped.
     */
    public long progress() {
        switch (mState) {
            case 1:
                // Each collect buffer entry is one chunk of CHUNK_SAMPLES samples. For example, 50
                // entries × 1600 / 16000 = 5 s. Integer division drops any part second.
                return RecorderService.getCollectBuffer().size() * (long) RecorderService.CHUNK_SAMPLES
                        / RecorderService.SAMPLE_RATE;
            case 2:
            case 3:
                // The player reports milliseconds.
                return mPlayer.getCurrentPosition() / 1000;
            case 5:
                return (long) mSampleLength;
            default:
                return 0;
        }
    }

    public float playProgress() {
        if (mPlayer == null) {
            return 0;
        }
        // This is a fraction from 0 to 1 of the file played.
        return (float) mPlayer.getCurrentPosition() / mPlayer.getDuration();
    }

    /**
     * Takes over a take that goes on in the service (the record screen was left while recording).
     * Returns false when this side thinks it records but the service does not.
     */
    public boolean syncStateWithService() {
        String path = RecorderService.getRecordingPath();
        if (path != null) {
            mSampleFile = new File(path);
            mState = 1;
            return true;
        }
        // Every other case gives true, including idle and playback states.
        return !((mState == 1 || mState == 4) && !RecorderService.isRecording());
    }

    public void startFakeRecording(int outputFileFormat, String name, String extension) {
        mSampleFile = new File(getRecordDir(), name + extension);
        // A fake capture sends no path, so nothing is written to this file.
        sendToService(RecorderService.ACTION_START_FAKE_RECORDING, null);
    }

    public void startRecording(int outputFileFormat, String name, String extension) {
        stopPlayback();
        mSampleFile = new File(getRecordDir(), name + extension);
        mSampleLength = 0;
        // The length is zeroed before the service starts, so a stale length is never shown for the
        // new take.
        sendToService(RecorderService.ACTION_START_RECORDING, mSampleFile.getPath());
    }

    /**
     * Records on at the end of the same file.
     */
    public void resumeRecording() {
        // The same path goes back to the service, which opens the file in append mode, so the new
        // MP3 frames follow the old ones.
        stopPlayback();
        sendToService(RecorderService.ACTION_START_RECORDING, mSampleFile.getPath());
    }

    public void stop() {
        sendToService(RecorderService.ACTION_STOP_RECORDING, null);
    }

    /**
     * Ends the fake recording and the player.
     */
    public void release() {
        stopPlayback();
        sendToService(RecorderService.ACTION_STOP_RECORDING, null);
    }

    public void reset() {
        stopPlayback();
        mSampleFile = null;
        mSampleLength = 0;
        setState(0);
    }

    public void delete() {
        stopPlayback();
        // The file is deleted before reset clears the reference to it.
        if (mSampleFile != null) {
            mSampleFile.delete();
        }
        reset();
    }

    private void sendToService(int action, String path) {
        Intent intent = new Intent(mContext, RecorderService.class);
        // These keys must match the ones RecorderService reads.
        intent.putExtra("action_type", action);
        intent.putExtra("path", path);
        mContext.startService(intent);
    }

    public void startPlayback(float percentage) {
        // One player is kept across pause, so resuming only seeks and starts.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mSampleFile.getAbsolutePath());
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.prepare();
            } catch (IOException e) {
                Log.e("Recorder", "startPlayback", e);
                // The failed player is dropped, so the next call tries a fresh one. Error 1 goes
                // to the listener.
                mPlayer.release();
                mPlayer = null;
                setError(1);
                return;
            }
        }
        // percentage is taken over the duration. For example, 0.5 of a 60000 ms file seeks to
        // 30000 ms.
        mPlayer.seekTo((int) (mPlayer.getDuration() * percentage));
        mPlayer.start();
        setState(2);
    }

    public void pausePlayback() {
        if (mState == 2) {
            mPlayer.pause();
            setState(3);
        }
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            // Only a playback state becomes 5. Stopping the player during capture leaves the state
            // alone.
            if (mState == 2 || mState == 3) {
                setState(5);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        setError(2);
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    public void setState(int state) {
        // An unchanged state does not reach the listener.
        if (state == mState) {
            return;
        }
        if (mState == 1 && state == 5) {
            // The take has ended: its length comes from the file.
            mSampleLength = realSampleLength();
        }
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    public void setError(int error) {
        // The service has ended its capture.
        if (mState == 1 || mState == 4) {
            reset();
        }
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }

    /**
     * The exact length in seconds of the sample file: its frames times the samples per frame over
     * the sample rate.
     */
    public double realSampleLength() {
        try {
            CheapSoundFile soundFile = CheapSoundFile.create(mSampleFile.getAbsolutePath(), null);
            if (soundFile != null) {
                // For example, 500 frames × 576 / 16000 = 18 s.
                return (double) soundFile.getNumFrames() * soundFile.getSamplesPerFrame()
                        / soundFile.getSampleRate();
            }
        } catch (IOException e) {
            Log.e("Recorder", "realSampleLength", e);
        }
        // The result is 0 when the file can't be read or holds no frame.
        return 0;
    }

    /**
     * A new free file beside the sample file, for the cut.
     */
    public File sampleCutFile() {
        String dir = mSampleFile.getParent();
        String name = mSampleFile.getName();
        // The name must contain a '.', since everything from the last one on is kept as the
        // extension.
        String extension = name.substring(name.lastIndexOf('.'));
        name = name.substring(0, name.length() - extension.length());
        return new File(dir, FileUtils.getProperFileName(dir, name, extension) + extension);
    }

    /**
     * Makes file the sample file and returns its length in seconds.
     */
    public long setSampleFile(File file) {
        mSampleFile = file;
        mSampleLength = realSampleLength();
        return (long) mSampleLength;
    }
}
