/*
 * Tracks one touch gesture and turns each ACTION_MOVE into the change of the pointers' mean
 * position since a stored reference event. onTouchEvent keeps a copy of that reference in
 * mPrevEvent, plus a gesture flag. The listener's onMoveBegin decides whether moves are reported,
 * and its onMove result decides whether the reference advances. reset releases the copy and clears
 * the state on down, up and cancel.
 */
package com.jalvorix.generic;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how the focal point (the mean of all pointers) moves between touch events. The gesture
 * runs from ACTION_DOWN to ACTION_UP/CANCEL; when onMove returns true the current event becomes
 * the reference, so deltas are incremental.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
        boolean onMoveBegin(MoveGestureDetector detector);
        void onMoveEnd(MoveGestureDetector detector);
    }

    /**
     * Accepts every gesture but never advances the reference, so each delta is the total movement
     * since ACTION_DOWN.
     */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener mListener;
    private MotionEvent mPrevEvent;
    private boolean mGestureInProgress;
    private final PointF mFocusDelta = new PointF();

    /**
     * The context is neither stored nor read.
     */
    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Releases any copy left by a gesture that ended without an up or cancel.
                reset();
                mPrevEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive before a down, or after an up or cancel, are ignored.
                if (mPrevEvent == null)
                    break;
                if (!mGestureInProgress) {
                    mFocusDelta.set(0, 0);
                    // If onMoveBegin refuses, it is asked again on the next move.
                    mGestureInProgress = mListener.onMoveBegin(this);
                }
                if (mGestureInProgress) {
                    // A finger landing or lifting moves the mean of the pointers: no delta then.
                    if (event.getPointerCount() != mPrevEvent.getPointerCount()) {
                        mFocusDelta.set(0, 0);
                    } else {
                        PointF prev = focusOf(mPrevEvent), curr = focusOf(event);
                        mFocusDelta.set(curr.x - prev.x, curr.y - prev.y);
                    }
                    if (mListener.onMove(this)) {
                        // The old copy is recycled before it is replaced, so only one copy is held
                        // at a time.
                        mPrevEvent.recycle();
                        mPrevEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGestureInProgress)
                    mListener.onMoveEnd(this);
                reset();
                break;
        }
        // Every event is reported as consumed, even the ones ignored above.
        return true;
    }

    /**
     * Returns the live PointF, which the next move overwrites, so callers must copy it to keep the
     * value.
     */
    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    private static PointF focusOf(MotionEvent event) {
        int count = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        // For example, pointers at (0,0) and (10,20) give (5,10).
        return new PointF(x / count, y / count);
    }

    private void reset() {
        if (mPrevEvent != null) {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        mGestureInProgress = false;
        mFocusDelta.set(0, 0);
    }
}
