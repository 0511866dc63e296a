/*
 * Produces blend settings that step linearly from a start to an end value over a fixed number of
 * steps. The constructor copies both inputs and adjusts their angles so the rotation takes the
 * shorter way round. Each getNextBlendInfo call then returns the next frame, and returns null once
 * the frames run out.
 */
package com.jalvorix.misc;

import com.jalvorix.gpuutil.iRBlendInfo;

public class iRBlendInfoAnimator {

    iRBlendInfo mStartBlendInfo;
    iRBlendInfo mEndBlendInfo;
    int mNumSteps;
    int mCurrentStep;

    public iRBlendInfoAnimator(iRBlendInfo startBlendInfo, iRBlendInfo endBlendInfo, int num_steps) {

        mStartBlendInfo = new iRBlendInfo();
        mStartBlendInfo.CopyFrom(startBlendInfo);
        mEndBlendInfo = new iRBlendInfo();
        mEndBlendInfo.CopyFrom(endBlendInfo);
        double kMaxAngle = 2.0 * Math.PI;

        if (mStartBlendInfo._angle > kMaxAngle)
            mStartBlendInfo._angle -= kMaxAngle;
        if (mStartBlendInfo._angle < -kMaxAngle)
            mStartBlendInfo._angle += kMaxAngle;
        if (mEndBlendInfo._angle > kMaxAngle)
            mEndBlendInfo._angle -= kMaxAngle;
        if (mEndBlendInfo._angle < -kMaxAngle)
            mEndBlendInfo._angle += kMaxAngle;

        // When the angles are more than half a turn apart, the smaller one gains 2π; e.g. start
        // 0.2 and end 6.0 becomes start about 6.48, so the frames turn by about 0.48 instead of
        // 5.8.
        if (Math.abs(mEndBlendInfo._angle - mStartBlendInfo._angle) > Math.PI) {

            if (mEndBlendInfo._angle < mStartBlendInfo._angle)
                mEndBlendInfo._angle += kMaxAngle;
            else
                mStartBlendInfo._angle += kMaxAngle;
        }

        mNumSteps = num_steps;
        mCurrentStep = 0;
    }

    public iRBlendInfo getNextBlendInfo() {
        iRBlendInfo blendInfo = null;

        // Steps 0 through mNumSteps give mNumSteps + 1 frames: the first equals the start and the
        // last equals the end.
        if (mCurrentStep <= mNumSteps && mCurrentStep >= 0) {
            blendInfo = new iRBlendInfo();
            // Copying the start first keeps the blend mode, and any field not interpolated below,
            // at the start's value.
            blendInfo.CopyFrom(mStartBlendInfo);

            // Weighted mean of end and start; with 4 steps and alpha going from 0 to 1, the frames
            // give 0, 0.25, 0.5, 0.75 and 1.
            blendInfo._alpha = (mCurrentStep * mEndBlendInfo._alpha + (mNumSteps - mCurrentStep) * mStartBlendInfo._alpha) / mNumSteps;
            blendInfo._angle = (mCurrentStep * mEndBlendInfo._angle + (mNumSteps - mCurrentStep) * mStartBlendInfo._angle) / mNumSteps;
            blendInfo._offset.x = (mCurrentStep * mEndBlendInfo._offset.x + (mNumSteps - mCurrentStep) * mStartBlendInfo._offset.x) / mNumSteps;
            blendInfo._offset.y = (mCurrentStep * mEndBlendInfo._offset.y + (mNumSteps - mCurrentStep) * mStartBlendInfo._offset.y) / mNumSteps;
            blendInfo._scale.x = (mCurrentStep * mEndBlendInfo._scale.x + (mNumSteps - mCurrentStep) * mStartBlendInfo._scale.x) / mNumSteps;
            blendInfo._scale.y = (mCurrentStep * mEndBlendInfo._scale.y + (mNumSteps - mCurrentStep) * mStartBlendInfo._scale.y) / mNumSteps;

            mCurrentStep++;
        }

        return blendInfo;
    }
}
