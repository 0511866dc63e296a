package com.jalvorix.generic;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Reports how the line through the first two pointers turns between touch events. The gesture
 * starts when a second pointer lands away from the screen edges and ends when a pointer lifts;
 * when onRotate returns true the current event becomes the reference, so deltas are incremental.
 */
public class RotateGestureDetector {

    /**
     * onRotateBegin decides whether the gesture starts; onRotate decides whether the current event
     * becomes the reference.
     */
    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
        boolean onRotateBegin(RotateGestureDetector detector);
        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final Context mContext;
    private final OnRotateGestureListener mListener;
    private final float mEdgeSlop;
    private MotionEvent mPrevEvent;
    /**
     * Pointer ids are kept rather than indices, because indices shift as other pointers land and
     * lift.
     */
    private int mPointerId0, mPointerId1;
    private boolean mGestureInProgress;
    private float mRotationDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mContext = context;
        mListener = listener;
        // ViewConfiguration scales the edge slop to the display density.
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Only the first pointer-down with two or more pointers sets the reference; a third
            // finger does not restart it.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mPrevEvent == null && event.getPointerCount() >= 2) {
                    mPrevEvent = MotionEvent.obtain(event);
                    mPointerId0 = event.getPointerId(0);
                    mPointerId1 = event.getPointerId(1);
                    tryBegin(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPrevEvent == null || event.getPointerCount() < 2)
                    break;
                // A gesture that started sloppy (or was refused) is tried again on each move.
                if (!mGestureInProgress && !tryBegin(event))
                    break;
                // The order is previous minus current, which fixes the sign described at
                // getRotationDegreesDelta.
                mRotationDelta = normalize(angleOf(mPrevEvent) - angleOf(event));
                if (mListener.onRotate(this)) {
                    mPrevEvent.recycle();
                    mPrevEvent = MotionEvent.obtain(event);
                }
                break;
            // Any pointer lifting ends the gesture, even a third one, and the next pointer-down
            // with two pointers starts a new one.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGestureInProgress)
                    mListener.onRotateEnd(this);
                reset();
                break;
        }
        return true;
    }

    // (atan2 of the previous pointer line - atan2 of the current one) in degrees: turning the
    // fingers clockwise on screen (y down) gives a negative value.
    public float getRotationDegreesDelta() {
        return mRotationDelta;
    }

    private boolean tryBegin(MotionEvent event) {
        if (isSloppy(event))
            return false;
        // Zeroed before onRotateBegin, so the listener never reads a delta left over from an
        // earlier attempt.
        mRotationDelta = 0;
        mGestureInProgress = mListener.onRotateBegin(this);
        if (mGestureInProgress) {
            // The reference moves to the accepted event, so the first delta counts only the
            // turning done after the begin.
            mPrevEvent.recycle();
            mPrevEvent = MotionEvent.obtain(event);
        }
        return mGestureInProgress;
    }

    private float angleOf(MotionEvent event) {
        // Both ids are present here, because any pointer lifting resets the gesture first.
        int i0 = event.findPointerIndex(mPointerId0), i1 = event.findPointerIndex(mPointerId1);
        return (float) Math.atan2(event.getY(i1) - event.getY(i0), event.getX(i1) - event.getX(i0));
    }

    // Keeps the delta in (-180, 180] so the atan2 wrap-around does not turn the frame by 360.
    private static float normalize(float radians) {
        // Example: the previous line at 170 degrees and the current at -170 give 340, which
        // becomes -20: a 20 degree turn, not 340.
        float degrees = (float) (radians * 180 / Math.PI);
        while (degrees > 180)
            degrees -= 360;
        while (degrees <= -180)
            degrees += 360;
        return degrees;
    }

    // True when one of the two pointers lies within the edge slop of the screen border.
    private boolean isSloppy(MotionEvent event) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float right = metrics.widthPixels - mEdgeSlop, bottom = metrics.heightPixels - mEdgeSlop;
        // Only pointer 0 has raw coordinates, so its view-to-screen offset is applied to both
        // pointers.
        float offsetX = event.getRawX() - event.getX(), offsetY = event.getRawY() - event.getY();
        // Checks the pointers at indices 0 and 1 only.
        for (int i = 0; i < 2; i++) {
            float x = event.getX(i) + offsetX, y = event.getY(i) + offsetY;
            if (x < mEdgeSlop || y < mEdgeSlop || x > right || y > bottom)
                return true;
        }
        return false;
    }

    private void reset() {
        if (mPrevEvent != null) {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        mGestureInProgress = false;
        mRotationDelta = 0;
    }
}
