package com.telrovik.talent.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A cut marker that the user drags along the waveform. It moves nothing itself: the listener gets
 * the marker's new left edge in its parent and lays it out.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        public void markerTouchStart(MarkerView marker, float pos);

        public void markerTouchMove(MarkerView marker, float pos);

        public void markerTouchEnd(MarkerView marker);

        public void markerFocus(MarkerView marker);

        public void markerLeft(MarkerView marker, int velocity);

        public void markerRight(MarkerView marker, int velocity);

        public void markerEnter(MarkerView marker);

        public void markerKeyUp();

        public void markerDraw();
    }

    private MarkerListener mListener;
    private float mTouchStartX;
    private int mTouchStartLeft;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, because the view itself moves under the finger.
                mTouchStartX = event.getRawX();
                mTouchStartLeft = getLeft();
                // A listener must be set before the first touch.
                mListener.markerTouchStart(this, mTouchStartX);
                break;
            case MotionEvent.ACTION_MOVE:
                // The new left edge is the left edge at the press plus the finger's travel. For
                // example, left 100, pressed at 300, now at 340 gives 140.
                mListener.markerTouchMove(this, mTouchStartLeft + event.getRawX() - mTouchStartX);
                break;
            case MotionEvent.ACTION_UP:
                mListener.markerTouchEnd(this);
                break;
        }
        // Returning true claims the gesture, so move and up events keep coming here.
        return true;
    }
}
