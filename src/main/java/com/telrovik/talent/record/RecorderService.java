/*
 * Runs at most one capture thread at a time, held in a static field that the UI side polls without
 * binding to the service. Intents carrying an action_type start the thread, retarget it, or stop
 * it, and move the service in or out of the foreground. Stopping clears the static field first,
 * then ends the loop and waits for the thread, which flushes the encoder and closes the file
 * before the stopped state is broadcast. A capture error clears the field and broadcasts an error
 * code instead.
 */
package com.telrovik.talent.record;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import com.telrovik.talent.R;
import com.telrovik.talent.RecordActivity;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures the microphone on a thread of its own. Each read chunk becomes one amplitude column
 * (the mean absolute sample value): in fake recording it goes to the fake buffer only, in a real
 * take to the collect buffer while the PCM is encoded to MP3 and appended to the take's file.
 * The state goes out by the "com.android.soundrecorder.broadcast" broadcast.
 */
public class RecorderService extends Service {

    // action_type of the intents that start the service
    public static final int ACTION_START_RECORDING = 1;
    public static final int ACTION_START_FAKE_RECORDING = 2;
    public static final int ACTION_ENTER_BACKGROUND = 3;
    public static final int ACTION_ENTER_FOREGROUND = 4;
    public static final int ACTION_STOP_RECORDING = 5;

    /**
     * 16000 Hz mono 16-bit is both the AudioRecord format and the encoder's input rate.
     */
    public static final int SAMPLE_RATE = 16000;
    // 0.1 s of samples a read, so one amplitude column stands for 0.1 s
    public static final int CHUNK_SAMPLES = 1600;
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and volatile so that readers on other threads see each new list the capture thread
     * publishes, without needing a service instance.
     */
    private static volatile ArrayList<Integer> sFakeBuffer = new ArrayList<Integer>();
    private static volatile ArrayList<Integer> sCollectBuffer = new ArrayList<Integer>();
    /**
     * Non-null while a capture is meant to run; a stop clears it before the thread finishes, and
     * the thread clears it itself on error.
     */
    private static volatile RecordThread sRecordThread;

    public static boolean isRecording() {
        return sRecordThread != null;
    }

    public static boolean isFakeRecording() {
        // A running thread with no path is capturing only for the live waveform.
        return isRecording() && getRecordingPath() == null;
    }

    /**
     * The file of the take being recorded, or null.
     */
    public static String getRecordingPath() {
        // Read into a local once so that a concurrent stop cannot null the field between the check
        // and the dereference.
        RecordThread thread = sRecordThread;
        return thread == null ? null : thread.mPath;
    }

    public static ArrayList<Integer> getFakeBuffer() {
        return sFakeBuffer;
    }

    public static ArrayList<Integer> getCollectBuffer() {
        return sCollectBuffer;
    }

    // The buffers are replaced, never changed, so a reader's clone always sees a whole list.
    public static void clearBuf() {
        sFakeBuffer = new ArrayList<Integer>();
        sCollectBuffer = new ArrayList<Integer>();
    }

    public static void clearFakeBuf() {
        sFakeBuffer = new ArrayList<Integer>();
    }

    public static void setRecorderBuf(List<Integer> buffer) {
        sCollectBuffer = new ArrayList<Integer>(buffer);
    }

    /**
     * Copy-on-append builds a fresh list one element longer and leaves the old one untouched for
     * any reader. For example, a 10-value buffer becomes a new 11-value list, so each append costs
     * time in proportion to the take's length.
     */
    private static ArrayList<Integer> append(ArrayList<Integer> buffer, int value) {
        ArrayList<Integer> result = new ArrayList<Integer>(buffer.size() + 1);
        result.addAll(buffer);
        result.add(value);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing action_type gives 0, which matches no case, so such an intent only returns
        // START_NOT_STICKY.
        switch (intent.getIntExtra("action_type", 0)) {
            case ACTION_START_FAKE_RECORDING:
                if (sRecordThread == null) {
                    // A new fake capture starts with an empty collect buffer; if a thread is
                    // already running, both buffers are left alone.
                    sCollectBuffer = new ArrayList<Integer>();
                    startThread(null);
                }
                sendState("fake_recording");
                break;
            case ACTION_START_RECORDING:
                // A running fake capture turns into the take without stopping the microphone.
                if (sRecordThread == null) {
                    startThread(intent.getStringExtra("path"));
                } else {
                    // Only the path changes, and mPath is read once per chunk, so the next chunk
                    // is encoded instead of going to the fake buffer.
                    sRecordThread.mPath = intent.getStringExtra("path");
                }
                sendState("recording");
                break;
            case ACTION_STOP_RECORDING:
                RecordThread thread = sRecordThread;
                if (thread != null) {
                    // Cleared before joining, so isRecording reports false at once and the exiting
                    // thread's error path sees it is no longer current.
                    sRecordThread = null;
                    thread.mRunning = false;
                    try {
                        // Waits for the last read, the encoder flush and the file close, so the
                        // file is complete when "stopped" is sent.
                        thread.join();
                    } catch (InterruptedException e) {
                        Log.e("RecorderService", "stop", e);
                    }
                    // A fake capture ends with no broadcast; only a real take reports "stopped".
                    if (thread.mPath != null) {
                        sendState("stopped");
                    }
                }
                // Drops any foreground notification and ends the service even when no thread was
                // running.
                stopForeground(true);
                stopSelf();
                break;
            case ACTION_ENTER_BACKGROUND:
                PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, RecordActivity.class), 0);
                Notification notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.stat_sys_call_record)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("正在录音...")
                        .setOngoing(true)
                        .setContentIntent(pi)
                        .build();
                // Raises the service to the foreground with an ongoing notification that opens
                // RecordActivity.
                startForeground(NOTIFICATION_ID, notification);
                break;
            case ACTION_ENTER_FOREGROUND:
                stopForeground(true);
                break;
        }
        return START_NOT_STICKY;
    }

    private void startThread(String path) {
        // Published before start, so getRecordingPath returns the path as soon as this intent has
        // been handled.
        sRecordThread = new RecordThread();
        sRecordThread.mPath = path;
        sRecordThread.start();
    }

    private void sendState(String state) {
        Intent intent = new Intent("com.android.soundrecorder.broadcast");
        intent.putExtra("recording_state", state);
        sendBroadcast(intent);
    }

    private void sendError(int error) {
        Intent intent = new Intent("com.android.soundrecorder.broadcast");
        intent.putExtra("error_code", error);
        sendBroadcast(intent);
    }

    private class RecordThread extends Thread {
        /**
         * Checked once per chunk, so a stop takes effect after at most one more read.
         */
        volatile boolean mRunning = true;
        // null while fake recording
        volatile String mPath;
        /**
         * The encoder and output stream are created lazily by the first encode call, so a fake
         * capture never opens a file.
         */
        private Lame mLame;
        private LameGlobalFlags mFlags;
        private FileOutputStream mOut;

        @Override
        public void run() {
            // At least one chunk of 16-bit samples (1600 × 2 = 3200 bytes), or the device minimum
            // if that is larger.
            int bufferSize = Math.max(CHUNK_SAMPLES * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Error codes sent: 1 for a write or close failure, 2 when the microphone did not
            // initialize, 3 when a read returns nothing.
            int error = 0;
            try {
                // Returning inside try still runs finally, which releases the recorder and sends
                // error 2.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    error = 2;
                    return;
                }
                audioRecord.startRecording();
                short[] pcm = new short[CHUNK_SAMPLES];
                while (mRunning) {
                    int n = audioRecord.read(pcm, 0, CHUNK_SAMPLES);
                    // A read returning zero or a negative error code ends the capture with error
                    // 3.
                    if (n <= 0) {
                        error = 3;
                        break;
                    }
                    long sum = 0;
                    for (int i = 0; i < n; i++) {
                        sum += Math.abs(pcm[i]);
                    }
                    // Mean absolute sample value of the chunk; for example, samples 100, -300 and
                    // 200 give 600 / 3 = 200.
                    int amplitude = (int) (sum / n);
                    if (mPath == null) {
                        sFakeBuffer = append(sFakeBuffer, amplitude);
                    } else {
                        // Encoded before the amplitude is published, so each column in the collect
                        // buffer has already had its audio passed to the encoder.
                        encode(pcm, n);
                        sCollectBuffer = append(sCollectBuffer, amplitude);
                    }
                }
                // Only a take that encoded at least one chunk has a stream, and the flush writes
                // out the encoder's remaining buffered output before the file closes.
                if (mOut != null) {
                    byte[] mp3 = new byte[7200];
                    mOut.write(mp3, 0, mLame.lame_encode_flush(mFlags, mp3, 0, mp3.length));
                    mLame.lame_close(mFlags);
                }
            } catch (IOException e) {
                Log.e("RecorderService", "write " + mPath, e);
                error = 1;
            } finally {
                try {
                    if (mOut != null) {
                        mOut.close();
                    }
                } catch (IOException e) {
                    error = 1;
                }
                // Released on every exit path, including when the microphone did not initialize.
                audioRecord.release();
                if (error != 0) {
                    // Clears the static field only if no stop or new start has replaced it, so a
                    // newer thread is never dropped.
                    if (sRecordThread == this) {
                        sRecordThread = null;
                    }
                    sendError(error);
                }
            }
        }

        /**
         * Encodes to MPEG-2 Layer III, 16000 Hz mono at 16 kbit/s, and appends to the take's file.
         */
        private void encode(short[] pcm, int n) throws IOException {
            // The first call opens the take's file in append mode, so a resumed take adds frames
            // after the earlier ones.
            if (mOut == null) {
                mOut = new FileOutputStream(mPath, true);
                mLame = new Lame();
                BitStream bs = new BitStream();
                Presets presets = new Presets();
                QuantizePVT qupvt = new QuantizePVT();
                Quantize qu = new Quantize();
                VBRTag vbr = new VBRTag();
                Version ver = new Version();
                Reservoir rv = new Reservoir();
                Takehiro tak = new Takehiro();
                mLame.setModules(null, bs, presets, qupvt, qu, vbr, ver, null, null);
                bs.setModules(null, null, ver, vbr);
                presets.setModules(mLame);
                qu.setModules(bs, rv, qupvt, tak);
                qupvt.setModules(tak, rv, mLame.enc.psy);
                rv.setModules(bs);
                tak.setModules(qupvt);
                vbr.setModules(mLame, bs, ver);
                mFlags = mLame.lame_init();
                mFlags.num_channels = 1;
                mFlags.in_samplerate = SAMPLE_RATE;
                mFlags.mode = MPEGMode.MONO;
                mFlags.brate = 16;
                // Neither a VBR tag nor an automatic ID3 tag is written, so a resumed session
                // appends only audio frames.
                mFlags.bWriteVbrTag = false;
                mFlags.write_id3tag_automatic = false;
                mLame.lame_init_params(mFlags);
            }
            int[] samples = new int[n];
            for (int i = 0; i < n; i++) {
                // Shifted into the top 16 bits because lame_encode_buffer_int takes full-range
                // 32-bit samples; for example, 1000 becomes 65,536,000.
                samples[i] = pcm[i] << 16;
            }
            // Output room grows with the chunk: 1600 samples give 2000 + 7200 = 9200 bytes.
            byte[] mp3 = new byte[n * 5 / 4 + 7200];
            // Only the byte count returned by the encoder is written, and that count can be 0
            // while the encoder is still buffering input.
            mOut.write(mp3, 0, mLame.lame_encode_buffer_int(mFlags, samples, samples, n, mp3, 0, mp3.length));
        }
    }
}
