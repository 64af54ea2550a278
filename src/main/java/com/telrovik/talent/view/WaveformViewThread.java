/*
 * Renders WaveformView in a loop: lock the surface canvas, call the view's onDraw, post the
 * canvas, then sleep 20 ms, until cancel is called. cancel only sets a flag, so the loop ends
 * after its current pass, and surfaceDestroyed joins the thread.
 */
package com.telrovik.talent.view;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

public class WaveformViewThread extends Thread{
    SurfaceHolder mSurfaceHolder;
    WaveformView mWaveformView;
    /**
     * Set by cancel from the UI thread and checked once per pass of the loop.
     */
    boolean isCanceled;
    
    public WaveformViewThread (WaveformView surfaceView) {
        mWaveformView = surfaceView;
        mSurfaceHolder = mWaveformView.getHolder();
    }
    public void cancel() {
        isCanceled = true;
    }
    
    @SuppressLint("WrongCall")
    @Override
    public void run() {
        super.run();
        Log.e("TTTT", "Thread Id " + this.getId());
        Canvas canvas = null;
        while (!isCanceled) {
            try {
                canvas = mSurfaceHolder.lockCanvas(null);
                synchronized (mSurfaceHolder) {
                    if(canvas != null){
                        mWaveformView.onDraw(canvas);
                    }
                }
            }
            finally {
                try {
                    if(mSurfaceHolder != null){
                        // Posting happens in finally so that a locked canvas is released even if
                        // onDraw throws.
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                sleep(20);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
