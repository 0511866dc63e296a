/*
 * Interpolates zoom scale and content offset linearly between start and end values, one frame for
 * each getNextZoomInfo call.
 */
package com.jalvorix.misc;

import android.graphics.PointF;

public class iRZoomAnimator {
    float mStartZoomScale;
    PointF mStartOffset;
    float mEndZoomScale;
    PointF mEndOffset;
    int mNumSteps;
    int mCurrentStep;

    public iRZoomAnimator(float startZoomScale, PointF startOffset, float endZoomScale, PointF endOffset, int num_steps) {

        mStartZoomScale = startZoomScale;
        // The offsets are copied, so later changes to the caller's points don't affect the
        // animation.
        mStartOffset = new PointF(startOffset.x, startOffset.y);
        mEndZoomScale = endZoomScale;
        mEndOffset = new PointF(endOffset.x, endOffset.y);

        mNumSteps = num_steps;
        mCurrentStep = 0;
    }

    public iRZoomInfo getNextZoomInfo() {
        iRZoomInfo zoomInfo = null;

        // Yields mNumSteps + 1 frames, exactly the start at step 0 and exactly the end at the last
        // step, then null; e.g. 2 steps from scale 1 to 3 give 1, 2 and 3.
        if (mCurrentStep <= mNumSteps && mCurrentStep >= 0) {
            zoomInfo = new iRZoomInfo();

            zoomInfo.zoomScale = (mCurrentStep * mEndZoomScale + (mNumSteps - mCurrentStep) * mStartZoomScale) / mNumSteps;
            zoomInfo.contentOffset = new PointF((mCurrentStep * mEndOffset.x + (mNumSteps - mCurrentStep) * mStartOffset.x) / mNumSteps,
                    (mCurrentStep * mEndOffset.y + (mNumSteps - mCurrentStep) * mStartOffset.y) / mNumSteps);


            mCurrentStep++;
        }

        return zoomInfo;
    }

    public class iRZoomInfo {
        public float zoomScale;
        public PointF contentOffset;
    }
}
