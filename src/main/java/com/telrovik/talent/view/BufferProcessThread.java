/*
 * Background loop that builds, about every 20 ms, the list of samples the waveform view draws from
 * RecorderService's fake and collected buffers. Each pass snapshots both buffers and picks either
 * their concatenation or an edit copy resampled to the view width. It then applies any pending cut
 * back into the service and passes the result, the start of the collected part and the play
 * position to WaveformView.generateBuffer. onStateChanged, restore, applyCut and the pause methods
 * only set fields that the loop reads. The zoom and restore flags make the loop play a 10-frame
 * animation, drawn directly, before its normal frame.
 */
package com.telrovik.talent.view;

import android.util.Log;

import com.telrovik.talent.record.Recorder;
import com.telrovik.talent.record.RecorderService;

import java.util.ArrayList;
import java.util.List;

public class BufferProcessThread extends Thread {

    WaveformView mWaveformView;
    Recorder mRecorder;
    boolean isPause;
    /**
     * Read and changed under this thread's own lock.
     */
    Boolean isInPlayMode = false;
    /**
     * Set by onStateChanged and cleared by run once the matching animation has played.
     */
    boolean needDoZoomAnimation;
    boolean needDoRestoreAnimation;
    boolean isEditMode;
    /**
     * Collected samples resampled to the view width and drawn in edit mode; empty means the copy
     * still has to be built.
     */
    ArrayList<Integer> mEditBuffer = new ArrayList<Integer>();
    /**
     * Samples of the last cut resampled to the view width, drawn only on the pass that applies the
     * cut.
     */
    ArrayList<Integer> mCutedBuffer = new ArrayList<Integer>();

    /**
     * Cut bounds as fractions of the collected buffer, from 0 to 1; exitApplyCut resets them to
     * the whole buffer.
     */
    private float mStartCutPer = 0;
    private float mEndCutPer = 1;
    private boolean isApplyCut;

    public BufferProcessThread(WaveformView v) {
        mWaveformView = v;
    }

    /**
     * The run loop idles until a recorder is set.
     */
    public void setRecorder(Recorder recorder){
        mRecorder = recorder;
    }

    public void onPause() {
        isPause = true;
    }

    public void onResume() {
        isPause = false;
    }

    /**
     * Skipped while the recorder reports state 1. Otherwise it rebuilds the edit buffer from a
     * snapshot of the collected samples and switches on edit mode, so the next pass draws that
     * buffer.
     */
    public void restore() {
        if (mRecorder.state() == 1) {
            return;
        }

        mEditBuffer.clear();

        ArrayList<Integer> relBuffer = (ArrayList<Integer>) RecorderService.getCollectBuffer().clone();

        for (int i = 0; i < mWaveformView.getRealWidth(); i++){
            // Nearest-sample resampling to the view width: with width 4 and 10 samples, i = 0..3
            // picks indices 0, 3, 5 and 8. With no samples the index is -1 and nothing is added,
            // which leaves the buffer empty.
            int index = (int) Math.ceil((float)i*relBuffer.size() / mWaveformView.getRealWidth());
            if (index >= relBuffer.size()) {
                index = relBuffer.size() - 1;
            }
            if (index >= 0) {
                mEditBuffer.add(relBuffer.get(index));
            }
        }

        isEditMode = true;
    }

    public void exitApplyCut () {
        isApplyCut = false;
        mStartCutPer = 0;
        mEndCutPer = 1;
    }

    /**
     * The cut is taken once, by the next pass of run, which then clears isApplyCut.
     */
    public void applyCut (float start, float end) {
        isApplyCut = true;
        mStartCutPer = start;
        mEndCutPer = end;

        Log.e("TTTT", "applyCut " + isApplyCut);
    }

    public void onStateChanged(int state) {
        Log.e("TTTT", "State " + state);

        // State 2 enters play mode; 5 enters edit mode and asks for the zoom animation; 4 leaves
        // edit mode and drops any cut; 1 does the same and also asks for the restore animation if
        // edit mode was on; 0 only leaves play mode. Other values change nothing.
        switch (state) {
            case 2:
                isInPlayMode = true;
                break;
            case 5:
                isEditMode = true;
                needDoZoomAnimation = true;
                break;
            case 4:
                isEditMode = false;
                synchronized (this) {
                    isInPlayMode = false;
                }
                exitApplyCut();
                break;
            case 1:
                synchronized (this) {
                    isInPlayMode = false;
                }
                // isEditMode is read before it is cleared, because the restore animation is wanted
                // only when leaving edit mode.
                if (isEditMode) {
                    needDoRestoreAnimation = true;
                }
                isEditMode = false;
                exitApplyCut();
                break;
            case 0:
                synchronized (this) {
                    isInPlayMode = false;
                }
                break;
        }
    }

    /**
     * Loops until an interrupt arrives during one of its sleeps, which ends the thread.
     */
    public void run() {
        super.run();

        Log.e("TTTT", "BufferProcessThread Id " + this.getId());

        while (true) {
            // Polls every 300 ms while paused or before a recorder is set.
            if (mRecorder == null || isPause) {
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }

            // Works on copies so the service's lists can change during the pass; allBuffer holds
            // the fake samples followed by the collected ones.
            ArrayList<Integer> fakeBuffer = (ArrayList<Integer>) RecorderService.getFakeBuffer().clone();
            ArrayList<Integer> relBuffer = (ArrayList<Integer>) RecorderService.getCollectBuffer().clone();
            ArrayList<Integer> allBuffer = (ArrayList<Integer>) fakeBuffer.clone();
            allBuffer.addAll(relBuffer);

            // Index in allBuffer where the collected samples begin.
            int endFakePoint = fakeBuffer.size();

            // The animation runs first and draws its own frames, and equal sizes skip it.
            // Afterwards the edit buffer is built at the view width so that this pass can draw it.
            if (needDoZoomAnimation) {

                mEditBuffer.clear();
                if (relBuffer.size() > mWaveformView.getRealWidth()) {
                    doNarrowAnimation(relBuffer);
                } else if (relBuffer.size() < mWaveformView.getRealWidth()) {
                    doExpandAnimation(fakeBuffer, relBuffer);
                }

                for (int i = 0; i < mWaveformView.getRealWidth(); i++){
                    int index = (int) Math.ceil((float)i * relBuffer.size() / mWaveformView.getRealWidth());
                    if (index >= relBuffer.size()) {
                        index = relBuffer.size() - 1;
                    }
                    if (index >= 0) {
                        mEditBuffer.add(relBuffer.get(index));
                    }
                }

                needDoZoomAnimation = false;
            }

            // Builds the edit buffer when edit mode is on without one, as after a cut has cleared
            // it.
            if (isEditMode && mEditBuffer.size() == 0){
                for (int i = 0; i < mWaveformView.getRealWidth(); i++){
                    int index = (int) Math.ceil((float)i * relBuffer.size() / mWaveformView.getRealWidth());
                    if (index >= relBuffer.size()) {
                        index = relBuffer.size() - 1;
                    }
                    if (index >= 0) {
                        mEditBuffer.add(relBuffer.get(index));
                    }
                }
            }

            // Mirrors the zoom. With more collected samples than the view width, the frame expands
            // from the width back to the full count; with fewer, the collected part shrinks while
            // the fake part returns.
            if (needDoRestoreAnimation) {

                if (relBuffer.size() > mWaveformView.getRealWidth()) {
                    doExpandRestoreAnimation(relBuffer);
                } else if (relBuffer.size() < mWaveformView.getRealWidth()) {
                    doNarrowRestoreAnimation(fakeBuffer, relBuffer);
                }
                needDoRestoreAnimation = false;
            }

            boolean useEditBuffer = isEditMode && mEditBuffer.size() > 0;

            ArrayList<Integer> drawBuffer;
            if (useEditBuffer) {
                drawBuffer = mEditBuffer;
            } else {
                drawBuffer = allBuffer;
            }

            // Bounds are the fractions times the collected size, truncated, so 0.25 and 0.75 of
            // 200 samples take indices 50 to 149. The cut replaces the service's buffer and
            // empties its fake buffer, and this frame draws the cut resampled to the view width.
            if (isApplyCut) {
                int startIndex = (int) (mStartCutPer * relBuffer.size());
                int endIndex = (int) (mEndCutPer * relBuffer.size());
                List<Integer> cutBuffer = relBuffer.subList(startIndex, endIndex);
                RecorderService.clearFakeBuf();
                RecorderService.setRecorderBuf(cutBuffer);

                // Clearing the edit buffer makes a later edit-mode pass rebuild it from the new,
                // cut buffer.
                mEditBuffer.clear();
                mCutedBuffer.clear();

                for (int i = 0; i < mWaveformView.getRealWidth(); i++){
                    int index = (int) Math.ceil((float)i * cutBuffer.size() / mWaveformView.getRealWidth());
                    if (index >= cutBuffer.size()) {
                        index = cutBuffer.size() - 1;
                    }
                    if (index >= 0) {
                        mCutedBuffer.add(cutBuffer.get(index));
                    }
                }

                drawBuffer = mCutedBuffer;

                // Reset so that each applyCut call applies the cut once.
                isApplyCut = false;
            }

            int playPoint = 0;
            synchronized (this) {
                if (isInPlayMode) {
                    // Play position in drawn samples, rounded: progress 0.5 over 300 samples gives
                    // 150.
                    playPoint = (int) (drawBuffer.size() * mRecorder.playProgress() + 0.5);
                }

                // The edit buffer has no fake part, so its start offset is 0; otherwise the offset
                // is one past the fake/real boundary.
                mWaveformView.generateBuffer(drawBuffer, useEditBuffer ? 0 : endFakePoint + 1,
                        drawBuffer.size(), playPoint);
            }

            // Gives about one frame per 20 ms plus the processing time.
            try {
                sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Restore animation over 10 frames of 20 ms each. The fake part grows from 0 to leftFakeWidth
     * while the real part shrinks from the view width back to its own size.
     */
    private void doNarrowRestoreAnimation(ArrayList<Integer> fakeBuffer, ArrayList<Integer> relBuffer) {
        int allBufferSize = fakeBuffer.size() + relBuffer.size();
        boolean shouldKeepFakeAsDraw = true;
        List<Integer> leftDisplayedFakeBuffer;
        int leftFakeWidth;
        int endFakePoint = fakeBuffer.size();

        if (allBufferSize >= mWaveformView.getRealWidth()) {
            // When fake and real samples together fill the view, only the tail of the fake buffer
            // that fits beside the real samples is used. leftFakeWidth scales that tail by width /
            // real size, so 40 fake samples with width 300 and 200 real samples become 60.
            int left = mWaveformView.getRealWidth() - relBuffer.size();
            int start = endFakePoint - left;
            ArrayList<Integer> temp = (ArrayList<Integer>) fakeBuffer.clone();
            leftDisplayedFakeBuffer = temp.subList(start, endFakePoint);
            leftFakeWidth = (int) ((float)mWaveformView.getRealWidth() / relBuffer.size() * leftDisplayedFakeBuffer.size() + 0.5);
        } else {
            leftDisplayedFakeBuffer = (ArrayList<Integer>) fakeBuffer.clone();
            leftFakeWidth = leftDisplayedFakeBuffer.size();
        }

        // On frame s of 10 the fake part takes s/10 of leftFakeWidth, so with leftFakeWidth 60,
        // frame 3 is 18 samples wide.
        for (int s = 1; s <= 10; s++) {
            int fakeBufferWidth;

            if (shouldKeepFakeAsDraw) {
                fakeBufferWidth = (int) ((float)s / 10 * leftFakeWidth + 0.5);
            } else {
                int midVal = (leftFakeWidth - leftDisplayedFakeBuffer.size());
                int zoomDelta = (int) ((float)(10 - s) / 10 * midVal + 0.5);
                fakeBufferWidth = leftDisplayedFakeBuffer.size() + zoomDelta;
            }

            ArrayList<Integer> zoomFakeBuffer = new ArrayList<Integer>();
            for (int i = 0; i < fakeBufferWidth; i++){
                int index = (int) Math.ceil((float)i * leftDisplayedFakeBuffer.size() / fakeBufferWidth);
                if (index >= leftDisplayedFakeBuffer.size()) {
                    index = leftDisplayedFakeBuffer.size() - 1;
                }
                zoomFakeBuffer.add(leftDisplayedFakeBuffer.get(index));
            }

            // The collected part starts 9/10 of the way from its own size to the view width and
            // reaches its own size on frame 10: width 300 and 200 samples give 290 on frame 1.
            int relBufferWidth = relBuffer.size() + (int) ((float)(10 - s) / 10 * (mWaveformView.getRealWidth() - relBuffer.size()) + 0.5);
            ArrayList<Integer> zoomRelBuffer = new ArrayList<Integer>();
            for (int i = 0; i < relBufferWidth; i++){
                int index = (int) Math.ceil((float)i * relBuffer.size() / relBufferWidth);
                if (index >= relBuffer.size()) {
                    index = relBuffer.size() - 1;
                }
                if (index >= 0) {
                    zoomRelBuffer.add(relBuffer.get(index));
                }
            }

            // Boundary of this frame's fake part, passed as one past it, as in run.
            endFakePoint = zoomFakeBuffer.size();
            zoomFakeBuffer.addAll(zoomRelBuffer);

            mWaveformView.generateBuffer(zoomFakeBuffer, endFakePoint+1, zoomFakeBuffer.size(), 0);

            try {
                sleep(20);
            } catch (InterruptedException e) {
                // interrupt() sets the flag again, so later sleeps throw at once and run's next
                // sleep ends the thread after the animation.
                interrupt();
            }
        }
    }

    /**
     * Used when there are more collected samples than the view width. The frame width grows from
     * the view width to the full count, so width 300 and 500 samples give 320 on frame 1 and 500
     * on frame 10. Only collected samples are drawn, with offset 0.
     */
    private void doExpandRestoreAnimation(ArrayList<Integer> relBuffer) {

        for (int s = 1; s <= 10; s++) {

            int scale = mWaveformView.getRealWidth() + (int) ((float)s / 10 * (relBuffer.size() - mWaveformView.getRealWidth()) + 0.5);
            ArrayList<Integer> zoomRelBuffer = new ArrayList<Integer>();
            for (int i = 0; i < scale; i++){
                int index = (int) Math.ceil((float)i*relBuffer.size() / scale);
                if (index >= relBuffer.size()) {
                    index = relBuffer.size() - 1;
                }
                zoomRelBuffer.add(relBuffer.get(index));
            }

            mWaveformView.generateBuffer(zoomRelBuffer, 0, zoomRelBuffer.size(), 0);

            try {
                sleep(20);
            } catch (InterruptedException e) {
                interrupt();
            }
        }
    }

    /**
     * Reverse of doExpandRestoreAnimation: width 300 and 500 samples give 480 on frame 1, falling
     * to 300 on frame 10. It ends at the view width, which the edit buffer then fills.
     */
    private void doNarrowAnimation(ArrayList<Integer> relBuffer) {
        for (int s = 1; s <= 10; s++) {

            int scale = mWaveformView.getRealWidth() + (int) ((float)(10 - s) / 10 * (relBuffer.size() - mWaveformView.getRealWidth()) + 0.5);
            ArrayList<Integer> zoomRelBuffer = new ArrayList<Integer>();
            for (int i = 0; i < scale; i++){
                int index = (int) Math.ceil((float)i*relBuffer.size() / scale);
                if (index >= relBuffer.size()) {
                    index = relBuffer.size() - 1;
                }
                zoomRelBuffer.add(relBuffer.get(index));
            }

            mWaveformView.generateBuffer(zoomRelBuffer, 0, zoomRelBuffer.size(), 0);

            try {
                sleep(20);
            } catch (InterruptedException e) {
                interrupt();
            }
        }
    }

    /**
     * Reverse of doNarrowRestoreAnimation: the fake part shrinks from leftFakeWidth to nothing
     * while the collected part widens from its own size to the view width. Width 300 and 200
     * samples give 210 on frame 1 and 300 on frame 10.
     */
    private void doExpandAnimation(ArrayList<Integer> fakeBuffer, ArrayList<Integer> relBuffer) {

        int allBufferSize = fakeBuffer.size() + relBuffer.size();
        boolean shouldKeepFakeAsDraw = true;
        List<Integer> leftDisplayedFakeBuffer;
        int leftFakeWidth;
        int endFakePoint = fakeBuffer.size();

        if (allBufferSize >= mWaveformView.getRealWidth()) {
            int left = mWaveformView.getRealWidth() - relBuffer.size();
            int start = endFakePoint - left;
            ArrayList<Integer> temp = (ArrayList<Integer>) fakeBuffer.clone();
            leftDisplayedFakeBuffer = temp.subList(start, endFakePoint);
            // The fake tail is stretched by the view width over the collected size, the same
            // factor the collected samples get when they fill the view.
            leftFakeWidth = (int) ((float)mWaveformView.getRealWidth() / relBuffer.size() * leftDisplayedFakeBuffer.size() + 0.5);
        } else {
            leftDisplayedFakeBuffer = (ArrayList<Integer>) fakeBuffer.clone();
            leftFakeWidth = leftDisplayedFakeBuffer.size();
        }

        for (int s = 1; s <= 10; s++) {
            int fakeBufferWidth;

            if (shouldKeepFakeAsDraw) {
                fakeBufferWidth = (int) ((float)(10 - s) / 10 * leftFakeWidth + 0.5);
            } else {
                fakeBufferWidth = leftDisplayedFakeBuffer.size() + (int) ((float)s / 10 * (leftFakeWidth - leftDisplayedFakeBuffer.size()) + 0.5);
            }

            ArrayList<Integer> zoomFakeBuffer = new ArrayList<Integer>();
            for (int i = 0; i < fakeBufferWidth; i++){
                // Same nearest-sample picking as in run; fakeBufferWidth is 0 on frame 10, so no
                // fake samples are added then.
                int index = (int) Math.ceil((float)i * leftDisplayedFakeBuffer.size() / fakeBufferWidth);
                if (index >= leftDisplayedFakeBuffer.size()) {
                    index = leftDisplayedFakeBuffer.size() - 1;
                }
                zoomFakeBuffer.add(leftDisplayedFakeBuffer.get(index));
            }

            int relBufferWidth = relBuffer.size() + (int) ((float)s / 10 * (mWaveformView.getRealWidth() - relBuffer.size()) + 0.5);
            ArrayList<Integer> zoomRelBuffer = new ArrayList<Integer>();
            for (int i = 0; i < relBufferWidth; i++){
                int index = (int) Math.ceil((float)i*relBuffer.size() / relBufferWidth);
                if (index >= relBuffer.size()) {
                    index = relBuffer.size() - 1;
                }
                if (index >= 0) {
                    zoomRelBuffer.add(relBuffer.get(index));
                }
            }

            endFakePoint = zoomFakeBuffer.size();
            zoomFakeBuffer.addAll(zoomRelBuffer);

            mWaveformView.generateBuffer(zoomFakeBuffer, endFakePoint+1, zoomFakeBuffer.size(), 0);

            try {
                sleep(20);
            } catch (InterruptedException e) {
                interrupt();
            }
        }
    }
}
