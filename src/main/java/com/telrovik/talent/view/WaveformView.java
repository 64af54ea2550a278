/*
 * Draws a 12-band grid with amplitude bars that are colored by a selection highlight, a playback
 * position and an optional cut range with two bitmap markers. The constructor starts the
 * processing thread, and this view passes it recorder, state, pause/resume and cut commands. A
 * render thread exists only between surfaceCreated and surfaceDestroyed. Both generateBuffer and
 * onDraw lock the view, so a frame never sees a half-updated buffer or highlight. Saved state
 * keeps the measured size and whether RecorderService still holds samples, which decides on
 * restore between restoring the processing thread and clearing the buffer.
 */
package com.telrovik.talent.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telrovik.talent.R;
import com.telrovik.talent.record.Recorder;
import com.telrovik.talent.record.RecorderService;

import java.util.ArrayList;

/**
 * Scrolling waveform drawn on a SurfaceView by a separate render thread. BufferProcessThread feeds
 * amplitude columns in through generateBuffer.
 */
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Sample value that scales to the full view height in onDraw, before the fixed 30-pixel
     * minimum is added.
     */
    private static int MAX_AMPLITUDE = 10000;// 最大音量
    /**
     * Cut range as fractions of the buffer length, from 0 to 1; goCutMode resets it to the whole
     * buffer, and generateBuffer turns it into indices.
     */
    private float mStartCutPer = 0.0f;
    private float mEndCutPer = 1.0f;

    private BufferProcessThread mBufferProcessThread;
    private WaveformViewThread mWaveformViewThread;
    /**
     * A snapshot replaced whole by generateBuffer and read by onDraw, with both holding the view's
     * monitor.
     */
    private ArrayList<Integer> mDrawBuffer = new ArrayList<Integer>();
    private int mHeight;
    private int mWidth;// 实际宽度
    /**
     * Highlight bounds and the play point are buffer indices, not pixel columns; a play point of 0
     * turns playback coloring off.
     */
    private int mStartHighlight = 0;
    private int mEndHighlight = 0;
    private int mPlayPoint = 0;

    private Paint mCommonPaint;
    private Paint mPlayedPaint;
    private Paint mDisabledPaint;
    private Paint mLineBorderPaint;
    private Paint mLinePaint;
    private Paint mMarkerPaint;
    private RectF mCutMarkerRectF;

    private boolean isInCutMode;
    Bitmap mCutMarkerBitmap;
    private Rect mCutMarkerRect;
    /**
     * Marker offsets in pixels: the left one from the left edge, the right one inward from the
     * right edge. The width comes from the rect given to goCutMode.
     */
    private int mCutMarkerLeft;
    private int mCutMarkerRight;
    private int mCutMarkerWidth;
    
    private static final String KEY_VIEW_HEIGHT = "KEY_VIEW_HEIGHT";
    private static final String KEY_VIEW_WIDTH = "KEY_VIEW_WIDTH";
    private static final String KEY_NEED_RESTORE = "KEY_NEED_RESTORE";

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCutMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_wave_line);
        mCutMarkerRect = new Rect(0, 0, mCutMarkerBitmap.getWidth(), mCutMarkerBitmap.getHeight());
        getHolder().addCallback(this);
        // The processing thread lives as long as the view, independent of the surface, unlike the
        // render thread.
        mBufferProcessThread = new BufferProcessThread(this);
        mBufferProcessThread.start();
        mCommonPaint = new Paint();
        mCommonPaint.setColor(0xffd45522);
        mCommonPaint.setStrokeWidth(1.0f);

        mPlayedPaint = new Paint();
        mPlayedPaint.setColor(0xffd45522);
        mPlayedPaint.setStrokeWidth(1.0f);

        mDisabledPaint = new Paint();
        mDisabledPaint.setColor(0xff303030);
        mDisabledPaint.setStrokeWidth(1.0f);

        mLineBorderPaint = new Paint();
        mLineBorderPaint.setColor(0xff4d4d4d);
        mLineBorderPaint.setStrokeWidth(1.0f);

        mLinePaint = new Paint();
        mLinePaint.setColor(0xff2c2c2c);
        mLinePaint.setStrokeWidth(1.0f);

        mMarkerPaint = new Paint();
        mMarkerPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        mMarkerPaint.setFilterBitmap(true);
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt(KEY_VIEW_WIDTH, mWidth);
        bundle.putInt(KEY_VIEW_HEIGHT, mHeight);
        // Only whether collected samples exist is saved; the samples themselves stay in
        // RecorderService.
        bundle.putBoolean(KEY_NEED_RESTORE, RecorderService.getCollectBuffer().size() > 0);
        return bundle;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle){
            Bundle bundle = (Bundle)state;
            mWidth = bundle.getInt(KEY_VIEW_WIDTH);
            mHeight = bundle.getInt(KEY_VIEW_HEIGHT);
            // With samples present the processing thread is asked to restore; otherwise the
            // service buffer is cleared, so nothing stale is drawn.
            if(bundle.getBoolean(KEY_NEED_RESTORE)){
                mBufferProcessThread.restore();
            }
            else{
                RecorderService.clearBuf();
            }
            // The superclass state is unwrapped from the bundle, matching how onSaveInstanceState
            // wrapped it.
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        }
        else{
            super.onRestoreInstanceState(state);
        }
    }


    /**
     * Falls back to the laid-out width when no size is recorded yet; before layout this is still
     * 0.
     */
    public int getRealWidth() {
        if (mWidth == 0) {
            mWidth = getWidth();
        }
        return mWidth;
    }

    public void onStateChanged(int state) {
        mBufferProcessThread.onStateChanged(state);
    }

    public void setRecorder(Recorder recorder) {
        mBufferProcessThread.setRecorder(recorder);
    }

    public void updateCutStartPer(float per, int left) {
        mCutMarkerLeft = left;
        mStartCutPer = per;
    }

    public void updateCutEndPer(float per, int right) {
        mCutMarkerRight = right;
        mEndCutPer = per;
    }

    public void goCutMode(RectF rectF) {
        Log.e("TTTT", rectF.toString());
        mCutMarkerRectF = rectF;
        // The width is taken from rectF.right, which equals the width only when the rect's left is
        // 0; the rect's top and bottom become the markers' vertical bounds.
        mCutMarkerWidth = (int)rectF.right;
        mStartCutPer = 0.0f;
        mEndCutPer = 1.0f;
        // Any applied cut is dropped and the range reset, so the markers open on the whole
        // recording.
        exitApplyCut();
        isInCutMode = true;
    }

    public void exitCutMode() {
        isInCutMode = false;
    }

    public void onPause() {
        mBufferProcessThread.onPause();
    }
    public void onResume() {
        mBufferProcessThread.onResume();
    }

    public void applyCut() {
        mBufferProcessThread.applyCut(mStartCutPer, mEndCutPer);
    }

    public void exitApplyCut() {
        mBufferProcessThread.exitApplyCut();
    }

    public void generateBuffer(ArrayList<Integer> buffer, int startHighlight, int endHighlight,
        int playPoint) {
        synchronized (this) {
            // The buffer is cloned so the producer can keep appending while onDraw reads. onDraw
            // holds the same lock.
            mDrawBuffer = (ArrayList) buffer.clone();
            mStartHighlight = startHighlight;
            mEndHighlight = endHighlight;
            mPlayPoint = playPoint;
            if (isInCutMode) {
                // In cut mode the cut fractions override the passed highlight, rounded to the
                // nearest index: with 300 samples and fractions 0.25 and 0.8 the highlight spans
                // indices 75 to 240.
                mStartHighlight = (int)(mDrawBuffer.size() * mStartCutPer + 0.5);
                mEndHighlight = (int)(mDrawBuffer.size() * mEndCutPer + 0.5);
            }
        }

    }

    /**
     * Called by WaveformViewThread with the locked surface canvas, and synchronized so it reads
     * one consistent snapshot from generateBuffer.
     */
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeight == 0 || mWidth == 0) {
            mHeight = getHeight();
            mWidth = getWidth();
        }
        canvas.drawColor(0xff202020);
        // 画线
        float singleHeight = mHeight / 12.0f;
        // Thirteen lines split the height into 12 bands. Every line after the first is drawn one
        // pixel up, so the bottom one sits at mHeight - 1 inside the view, and the top and bottom
        // lines use the border paint.
        for (int i = 0; i < 13; i++) {
            canvas.drawLine(0, singleHeight * i > 0 ? singleHeight * i - 1 : singleHeight * i,
                mWidth, singleHeight * i > 0 ? singleHeight * i - 1 : singleHeight * i,
                i ==0 || i == 12 ? mLineBorderPaint : mLinePaint);
        }
        // 画图
        for (int i = 0; i < mWidth && i < mDrawBuffer.size(); i++) {
            int x = i;
            int bufferIndex = i;
            // With more samples than columns, only the newest mWidth samples show, so the wave
            // scrolls: with 500 samples and a width of 400, column 0 shows index 100.
            if (mDrawBuffer.size() > mWidth) {
                bufferIndex = mDrawBuffer.size() - mWidth + i;
            }
            // Bar height scales the sample against MAX_AMPLITUDE and adds 30 pixels, so silence
            // still draws a centered bar: at height 300, a sample of 5000 gives 150 + 30 = 180,
            // drawn from y 60 to 240.
            int averageHeight = mDrawBuffer.get(bufferIndex) * mHeight / MAX_AMPLITUDE;
            averageHeight += 30;
            int yFrom = (mHeight - averageHeight) / 2;
            int yTo = yFrom + averageHeight;
            // Keeps a 2-pixel bar at the center whenever the computed height is 1 or less.
            if (yTo - yFrom <= 1) {
                yFrom = mHeight / 2 - 1;
                yTo = mHeight / 2 + 1;
            }
            // Later rules win: disabled by default, then the selection highlight, then playback
            // coloring whenever the play point is positive, and finally cut mode greys everything
            // outside the cut range.
            Paint paint = mDisabledPaint;

            if (mStartHighlight != mEndHighlight && bufferIndex >= mStartHighlight
                && bufferIndex <= mEndHighlight) {
                // 是选中区间
                paint = mCommonPaint;
            }
            if (mPlayPoint > 0) {
                // 正在播放
                if (bufferIndex <= mPlayPoint) {
                    paint = mPlayedPaint;
                }
                else {
                    paint = mDisabledPaint;
                }
            }

            if (isInCutMode && (bufferIndex < mStartHighlight || bufferIndex > mEndHighlight)) {
                // 在裁切时，原先的Marker
                paint = mDisabledPaint;
            }
            canvas.drawLine(x, yFrom, x, yTo, paint);
        }
        // marker
        if (isInCutMode) {
            // Both markers reuse the one rect from goCutMode and move only its left and right
            // edges: the left marker starts at mCutMarkerLeft, and the right marker ends
            // mCutMarkerRight pixels from the right edge.
            synchronized (mMarkerPaint) {
                mCutMarkerRectF.left = mCutMarkerLeft;
                mCutMarkerRectF.right = mCutMarkerLeft + mCutMarkerWidth;
                canvas.drawBitmap(mCutMarkerBitmap, null, mCutMarkerRectF, mMarkerPaint);
                mCutMarkerRectF.left = (mWidth - mCutMarkerRight - mCutMarkerWidth);
                mCutMarkerRectF.right = mWidth - mCutMarkerRight;
                canvas.drawBitmap(mCutMarkerBitmap, null, mCutMarkerRectF, mMarkerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Records the size if it is not known yet, then starts a new render thread, since a finished
     * Thread cannot be started again.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("TTTT", "surfaceCreated");
        if (mHeight == 0 || mWidth == 0) {
            mHeight = getHeight();
            mWidth = getWidth();
        }
        mWaveformViewThread = new WaveformViewThread(this);
        mWaveformViewThread.start();
    }

    /**
     * The surface's reported size replaces any saved or earlier size.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("TTTT", "surfaceChanged");
        mWidth = width;
        mHeight = height;
    }

    /**
     * Cancels and joins the render thread before returning, so it stops locking the canvas of a
     * destroyed surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("TTTT", "surfaceDestroyed");
        mWaveformViewThread.cancel();
        try {
            mWaveformViewThread.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        mWaveformViewThread = null;
    }
}
