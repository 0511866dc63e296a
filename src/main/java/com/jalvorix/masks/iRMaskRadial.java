/*
 * Implements a radial mask tool: touches place a center and two mirrored end points, and the GPU
 * then writes a white layer into the shared mask target whose alpha is 0 inside an inner circle,
 * ramps linearly across a band, and is 1 outside the outer circle. The touch handlers change the
 * geometry under mTaskLock and queue a task with changeOpenGLTask. runOpenGLTask later runs that
 * task with GLES20 calls, so it needs a current GL context: init compiles the shader and binds the
 * target, render draws the mask, and commit hands it to commitMaskAction. draw overlays the
 * circles and handles on a Canvas.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRInfoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

public class iRMaskRadial extends iRMaskTool {
    /**
     * Hit radius for getActionType, in its scaled units (point coordinates times mScale times the
     * target size).
     */
    private float kThresholdDistance = 40;
    /**
     * Only one task is pending at a time, and each changeOpenGLTask call overwrites the one before
     * it.
     */
    private enum OpenGLTaskLGradient {
        kTaskNone,
        kTaskInit,
        kTaskRenderMask, kTaskCancelTouch, kTaskCommitMask
    }

    /**
     * Selects which part of the gradient a single-finger drag edits.
     */
    private enum iRGradientActionType {
        kActionTypeNone, kActionTypeEdge1, kActionTypeEdge2, kActionTypeInner, kActionTypeCenter
    }

    private OpenGLTaskLGradient mCurrentTask;
    private int mNumberOfTouches;
    /**
     * Both end points lie on the outer circle, mirrored through mCenterPoint. Coordinates are
     * fractions of the target image, which is why renderMask and draw multiply them by its width
     * and height.
     */
    private PointF[] mEndPoints = new PointF[2];
    /**
     * mPointsAdded means points have been placed, and mGradientCreated means a drag has shaped
     * them; only the latter lets render and draw run.
     */
    private boolean mPointsAdded;
    private boolean mGradientCreated;
    private iRGradientActionType mActionType;
    private PointF mLastTouchPoint,mCenterPoint;
    /**
     * Wall-clock time of the last touch-up while a gradient existed, used to detect a double tap.
     */
    private long mLastTouchUpTime;

    /**
     * Both radii are in point units and renderMask and draw use only their ratio, so the starting
     * 0.2 and 0.3 give an inner circle at two thirds of the outer one.
     */
    private float mInnerRadius;
    private float mOuterRadius;
    private float mRotationAngle;
    /**
     * Guards mCurrentTask and, inside touchesMoved and runOpenGLTask, the gradient geometry.
     */
    private final Object mTaskLock = new Object();

    private Paint mWhitePaint;
    private Paint mBlackPaint;
    private Paint mBluePaint;

    private iRGLProgram mProgram;
    private iRGLRenderTarget mRenderTarget;
    /**
     * Passes the quad through unchanged and forwards the texture coordinate.
     */
    private static final String kVertexShaderString =
            " attribute vec4 position;\n" +
            " attribute vec4 inputTextureCoordinate;\n" +
            " varying vec2 textureCoordinate;\n" +
            " void main()\n" +
            " {\n" +
            "     gl_Position = position;\n" +
            "     textureCoordinate = inputTextureCoordinate.xy;\n" +
            " }";

    /**
     * dx is multiplied by aspect so that distances are measured in units of target height and the
     * shape is round in pixels. The weight is 0 inside innerRadius, 1 at or beyond outerRadius,
     * and linear in between. For example, with inner 0.2 and outer 0.3, dist 0.25 gives 0.5.
     */
    private static final String kFragmentShaderString =
            " varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform highp vec2 imageSize;\n" +
            " uniform highp vec2 textureSize;\n" +
            " \n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float outerRadius;\n" +
            " uniform highp float innerRadius;\n" +
            " uniform highp float aspect;\n" +
            " uniform lowp int outputAsGrayscale;\n" +
            " \n" +
            " highp float getEllipseWeight(highp vec2 point)\n" +
            " {\n" +
            "     highp float dx = (point.x - center.x) * aspect;\n" +
            "     highp float dy = (point.y - center.y);\n" +
            "     \n" +
            "     highp float dist = sqrt(dx*dx + dy*dy);\n" +
            "     \n" +
            "     highp float weight = 1.0;\n" +
            "     \n" +
            "     if (dist < outerRadius) {\n" +
            "         if (dist < innerRadius) {\n" +
            "             weight =  0.0;\n" +
            "         } else {\n" +
            "             weight = (dist - innerRadius) / (outerRadius - innerRadius);\n" +
            "         }\n" +
            "     }\n" +
            "     \n" +
            "     return weight;\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     highp float weight = getEllipseWeight(textureCoordinate.xy);\n" +
            "     \n" +
            "     gl_FragColor = vec4(1.0, 1.0, 1.0, weight);\n" +
            " }";

    /**
     * Direct, native-order buffers, because glVertexAttribPointer reads client memory directly.
     */
    private FloatBuffer mTextureCoordinates;
    private FloatBuffer mImageVertices;

    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int centerLocation;
    private int outerRadiusLocation;
    private int innerRadiusLocation;
    private int aspectLocation;
    private int rotationAngleLocation;

    /**
     * GL work cannot run here, so initialisation is only queued and runs on the next
     * runOpenGLTask.
     */
    public iRMaskRadial() {
        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.argb(200, 255, 255, 255));
        mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setStyle(Paint.Style.STROKE);

        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.argb(70, 0, 0, 0));
        mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2));
        mBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBlackPaint.setStyle(Paint.Style.STROKE);

        mBluePaint = new Paint();
        mBluePaint.setColor(Color.argb(255, 0, 150, 255));
        mBluePaint.setStyle(Paint.Style.FILL);
        mBluePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        mBluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mInnerRadius = 0.2f;
        mOuterRadius = 0.3f;

        initVertices();
        changeOpenGLTask(OpenGLTaskLGradient.kTaskInit);

    }

    /**
     * If a task is queued twice before the GL side runs, it executes only once.
     */
    private void changeOpenGLTask(OpenGLTaskLGradient task) {
        synchronized (mTaskLock) {
            mCurrentTask = task;
        }
    }

    /**
     * A full-viewport quad in triangle-strip order, where clip corner (-1,-1) maps to texture
     * (0,0).
     */
    private void initVertices() {
        float noRotationTextureCoordinates[] = {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
        };

        float imageVertices[] = {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
        };

        // Each float takes 4 bytes. position(0) rewinds after put so that GL reads from the first
        // vertex.
        mTextureCoordinates = ByteBuffer.allocateDirect(noRotationTextureCoordinates.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTextureCoordinates.put(noRotationTextureCoordinates).position(0);

        mImageVertices = ByteBuffer.allocateDirect(imageVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mImageVertices.put(imageVertices).position(0);
    }

    @Override
    public void runOpenGLTask() {
        // The lock is held for the whole GL task, so touchesMoved cannot change points while a
        // frame is drawn.
        synchronized (mTaskLock) {
            switch (mCurrentTask) {
                case kTaskInit:
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    initTools();
                    break;
                case kTaskRenderMask:
                    renderMask();
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    break;
                case kTaskCommitMask:
                    commitMaskAction();
                    iRInfoView.showInfo("Mask accepted");
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    break;
                case kTaskCancelTouch:
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    break;
            }
        }
    }

    /**
     * Runs its body only while mRenderTarget is null. It fetches the shared mask target and fills
     * it with (1,1,1,1) before any gradient is drawn.
     */
    private void initTools() {
        if (mRenderTarget == null) {
            mRenderTarget = iRAppData.getAppData().maskTarget;

            mRenderTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);

            // Both attributes are registered before link, and their indices are read back after
            // it.
            mProgram = new iRGLProgram(kVertexShaderString, kFragmentShaderString);
            mProgram.addAttribute("position");
            mProgram.addAttribute("inputTextureCoordinate");

            if (! mProgram.link()) {
                iRUtility.notifyLinkFailed("Radial");
                String progLog = mProgram.programLog();
                Log.e("Program", progLog);
                String vertLog = mProgram.vertexShaderLog();
                Log.e("Program", vertLog);
                String fragLog = mProgram.fragmentShaderLog();
                Log.e("Program", fragLog);
            } else {
                positionLocation = mProgram.attributeIndex("position");
                inputTextureCoordinateLocation = mProgram.attributeIndex("inputTextureCoordinate");

                centerLocation = mProgram.uniformIndex("center");
                outerRadiusLocation = mProgram.uniformIndex("outerRadius");
                innerRadiusLocation = mProgram.uniformIndex("innerRadius");
                aspectLocation = mProgram.uniformIndex("aspect");
                rotationAngleLocation = mProgram.uniformIndex("rotationAngle");

                // The arrays are enabled once here, and renderMask depends on them still being
                // enabled when it sets the pointers.
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * Draws nothing until a drag has set mGradientCreated. It saves the framebuffer binding and
     * restores it at the end, so the caller's target is left as it found it.
     */
    private void renderMask() {
        if (mGradientCreated) {

            int [] currentFbo = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFbo, 0);

            mProgram.use();
            // Width over height, which the shader uses to turn x distances into height units.
            float aspect = mRenderTarget.getTargetImage().getSize().width / mRenderTarget.getTargetImage().getSize().height;

            PointF mCenterPointScaled = new PointF(mCenterPoint.x, mCenterPoint.y);
            mCenterPointScaled.x *= mRenderTarget.getTargetImage().getSize().width;
            mCenterPointScaled.y *= mRenderTarget.getTargetImage().getSize().height;

            PointF mEndPointScaled = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            mEndPointScaled.x *= mRenderTarget.getTargetImage().getSize().width;
            mEndPointScaled.y *= mRenderTarget.getTargetImage().getSize().height;

            // Pixel distance from the center to end point 0, divided by width. For a 2000x1000
            // target with center (0.5,0.5) and end (0.6,0.5), this is 200/2000 = 0.1.
            float mOuterRadiusScaled = distanceBetweenPoints(mCenterPointScaled, mEndPointScaled);
            mOuterRadiusScaled /= mRenderTarget.getTargetImage().getSize().width;

            // Keeps the inner-to-outer ratio from the touch state and applies it to the
            // pixel-based outer radius.
            float mInnerRadiusScaled = mInnerRadius * mOuterRadiusScaled / mOuterRadius;

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRenderTarget.getFBO());
            GLES20.glViewport(0, 0, (int) mRenderTarget.getTargetImage().getSize().width, (int) mRenderTarget.getTargetImage().getSize().height);

            GLES20.glUniform2f(centerLocation, mCenterPoint.x, mCenterPoint.y);

            GLES20.glUniform1f(aspectLocation, aspect);
            GLES20.glUniform1f(rotationAngleLocation,-mRotationAngle);


            // Multiplying by aspect converts to height units: 0.1 * 2 = 0.2 = 200/1000. A fragment
            // at texture x 0.6 gets dx = 0.1 * 2 = 0.2, which lands exactly on the outer edge.
            GLES20.glUniform1f( outerRadiusLocation, aspect * mOuterRadiusScaled);
            GLES20.glUniform1f(innerRadiusLocation, aspect * mInnerRadiusScaled);


            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mImageVertices);
            GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinates);


            // With blending off, the computed alpha replaces the target contents instead of mixing
            // with them.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFbo[0]);
        }
    }

    @Override
    public void touchesBegan(PointF point) {
        // Counts fingers down; a second finger is ignored for both placing and moving.
        mNumberOfTouches ++ ;
        if (mNumberOfTouches > 1) { }
        else {
            if (!mPointsAdded) {
                // On the first touch the center and both end points start at the touch point. The
                // gradient only counts as created once a move happens. The end points are copies,
                // since touchesMoved edits them in place.
                mEndPoints[0] = new PointF(point.x, point.y);
                mEndPoints[1] = new PointF(point.x, point.y);
                // The caller's object can be kept here because touchesMoved replaces mCenterPoint
                // rather than editing it.
                mCenterPoint = point;
                mActionType = iRGradientActionType.kActionTypeEdge2;
            } else {
                // Once points exist, a new touch hit-tests the existing handles to choose what the
                // drag changes.
                mActionType = getActionType(point);
            }
            mLastTouchPoint = point;
            mPointsAdded =true;
        }
    }

    @Override
    public void touchesMoved(PointF point) {
        if (mNumberOfTouches > 1) { }
        else {
            // kActionTypeNone is set by touch-up or cancel, so moves after those do nothing.
            if (mActionType == iRGradientActionType.kActionTypeNone) {
                return;
            }


            // The points and radii are changed under the task lock that renderMask holds on the GL
            // thread, so a frame never draws a half-updated gradient.
            synchronized (mTaskLock) {
                // Moves the dragged end by the finger delta, then rotates it by pi around the old
                // center to place the other end. Rotating (0.6,0.5) around (0.5,0.5) gives
                // (0.4,0.5), so the center stays where it was.
                if (mActionType == iRGradientActionType.kActionTypeEdge1 || mActionType == iRGradientActionType.kActionTypeEdge2) {
                    int index = (mActionType == iRGradientActionType.kActionTypeEdge1 ? 0 :  1);

                    mEndPoints[index].x += (point.x - mLastTouchPoint.x);
                    mEndPoints[index].y += (point.y - mLastTouchPoint.y);
                    mEndPoints[1 - index] = rotatePoint(mEndPoints[index], mCenterPoint, (float)Math.PI);
                    mGradientCreated = true;
                } else if (mActionType == iRGradientActionType.kActionTypeCenter) {
                    mEndPoints[0].x += point.x - mLastTouchPoint.x;
                    mEndPoints[0].y += point.y - mLastTouchPoint.y;
                    mEndPoints[1].x += point.x - mLastTouchPoint.x;
                    mEndPoints[1].y += point.y - mLastTouchPoint.y;
                } else if (mActionType == iRGradientActionType.kActionTypeInner) {
                    float outerDist = distanceBetweenPoints(mCenterPoint, mEndPoints[0]);
                    float distOld = distanceBetweenPoints(mCenterPoint, mLastTouchPoint);
                    float distNew = distanceBetweenPoints(mCenterPoint, point);

                    mInnerRadius += (mOuterRadius * (distNew - distOld) / outerDist);

                    mInnerRadius = Math.max(Math.min(mInnerRadius, mOuterRadius), 0);
                }

                // The center is always rebuilt as the midpoint of the two ends.
                float cx = 0.5f * (mEndPoints[0].x + mEndPoints[1].x);
                float cy = 0.5f * (mEndPoints[0].y + mEndPoints[1].y);

                mCenterPoint = new PointF(cx, cy);
                // A reference point far above the center gives the angle of end point 0 measured
                // from vertical.
                mRotationAngle = angleOfVertex(mCenterPoint,new PointF(mCenterPoint.x, -Integer.MAX_VALUE), mEndPoints[0]);

                if (mActionType == iRGradientActionType.kActionTypeEdge1 || mActionType == iRGradientActionType.kActionTypeEdge2) {

                    // After an edge drag, the outer radius is set to the new center-to-end
                    // distance with a floor of 0.01, which keeps it usable as a divisor. Inner is
                    // rescaled to keep its ratio: inner 0.2, outer 0.3, new outer 0.15 gives inner
                    // 0.1.
                    float mPrevOuterRadius = mOuterRadius;
                    mOuterRadius = distanceBetweenPoints(mCenterPoint, mEndPoints[0]);

                    mOuterRadius = Math.max(mOuterRadius, 0.01f);
                    mInnerRadius = mInnerRadius * mOuterRadius / mPrevOuterRadius;

                }

                mLastTouchPoint = point;
                // Queues a render so the mask follows every move.
                changeOpenGLTask(OpenGLTaskLGradient.kTaskRenderMask);
            }
        }
    }

    @Override
    public void touchesEnded(PointF point) {
        mNumberOfTouches --;
        if (mNumberOfTouches == 0) {
        }
        // Two touch-ups less than 300 ms apart while a gradient exists count as a double tap,
        // which commits the mask and clears both flags so the next touch starts a new gradient.
        if (mGradientCreated) {
            Calendar c = Calendar.getInstance();
            long milisecons = c.getTimeInMillis();
            boolean isDoubleTap = false;
            if (milisecons - mLastTouchUpTime < 300) {
                isDoubleTap = true;
            }
            mLastTouchUpTime = milisecons;
            if (isDoubleTap) {
                changeOpenGLTask(OpenGLTaskLGradient.kTaskCommitMask);
                mGradientCreated = false;
                mPointsAdded = false;
            }
            // The apply button is enabled exactly while an uncommitted gradient exists.
            MainActivity.getActivity().enableApplyButton(mGradientCreated);
        } else {
            // A touch released without any drag discards its points, so the next touch places new
            // ones.
            mActionType = iRGradientActionType.kActionTypeNone;
            if (!mGradientCreated) {
                mPointsAdded= false;
            }
            MainActivity.getActivity().enableApplyButton(mGradientCreated);
        }
    }

    @Override
    public void touchesCancelled(PointF point) {
        // Resets the finger count to zero regardless of how many fingers were down.
        mNumberOfTouches = 0;
        mActionType = iRGradientActionType.kActionTypeNone;
        if (!mGradientCreated) {
            mPointsAdded= false;
        }
        MainActivity.getActivity().enableApplyButton(mGradientCreated);

    }

    /**
     * Commits the mask the same way a double tap does, and does nothing when no gradient exists.
     */
    @Override
    public void applyIfAvailable() {
        if (mGradientCreated) {
            changeOpenGLTask(OpenGLTaskLGradient.kTaskCommitMask);
            mGradientCreated = false;
            mPointsAdded= false;
        }
    }

    /**
     * Hit test in scaled units, checked in this order: end point 1, then the center, then inside
     * the outer circle (inner radius), and otherwise end point 1 again. With the threshold at 40,
     * a touch 30 units from the visible handle drags that edge.
     */
    private iRGradientActionType getActionType(PointF point) {
        float mx = mScale.x * mRenderTarget.getTargetImage().getSize().width;
        float my = mScale.y * mRenderTarget.getTargetImage().getSize().height;
        PointF scaledPoint = new PointF(point.x * mx, point.y * my);

        PointF mEndPoints0Scaled = new PointF(mEndPoints[0].x * mx, mEndPoints[0].y * my);
        PointF mEndPoints1Scaled = new PointF(mEndPoints[1].x * mx, mEndPoints[1].y * my);

        iRGradientActionType actionType;
        if (distanceBetweenPoints(scaledPoint, mEndPoints1Scaled) < kThresholdDistance) {
            actionType = iRGradientActionType.kActionTypeEdge2;
        } else {
            PointF mCenterPointScaled = new PointF(mCenterPoint.x, mCenterPoint.y);
            mCenterPointScaled.x *= mx;
            mCenterPointScaled.y *= my;

            if (distanceBetweenPoints(scaledPoint, mCenterPointScaled ) < kThresholdDistance) {
                actionType = iRGradientActionType.kActionTypeCenter;
            } else {
                float distanceBetweenScaled = distanceBetweenPoints(mEndPoints0Scaled, mCenterPointScaled);
                if (distanceBetweenPoints(scaledPoint, mCenterPointScaled) < distanceBetweenScaled) {
                    actionType = iRGradientActionType.kActionTypeInner;
                } else {
                    actionType = iRGradientActionType.kActionTypeEdge2;
                }
            }
        }
        return actionType;
    }

    private float distanceBetweenPoints(PointF point1, PointF point2) {
        return (float) Math.sqrt((point1.x - point2.x)*(point1.x - point2.x) + (point1.y - point2.y)*(point1.y - point2.y));
    }

    /**
     * Each atan2 takes (x, y), which measures an angle from the +y axis. The result is the
     * difference of the two angles and is not wrapped, so it can lie outside (-pi, pi].
     */
    private float angleOfVertex( PointF p1,  PointF p2,  PointF p3) {
        return   (float)(Math.atan2(p2.x - p1.x, p2.y - p1.y) - Math.atan2(p3.x - p1.x, p3.y - p1.y));
    }

    /**
     * Reads the point's angle against a far point on the horizontal through midPoint, subtracts
     * angle, and rebuilds the point with y negated for downward screen y. For (0.6,0.5) around
     * (0.5,0.5) with pi: oldAngle is 0 and distAngle is -pi, which gives (0.4,0.5).
     */
    private  PointF rotatePoint(PointF point, PointF midPoint, float angle) {
        float radius = distanceBetweenPoints(point, midPoint);
        PointF horizontalPoint = new PointF((float)Integer.MAX_VALUE, midPoint.y);
        float oldAngle = angleOfVertex(midPoint, point, horizontalPoint );
        float distAngle  = oldAngle - angle;
        float xx = (float)(radius * Math.cos(distAngle));
        float yy = (float)(radius * Math.sin(distAngle));
        PointF rotatedPoint = new PointF(midPoint.x + xx, midPoint.y - yy);
        return rotatedPoint;
    }

    /**
     * Each circle is stroked with the wider translucent black paint first and the thin white paint
     * on top, giving an outline visible on both light and dark images. Filled blue handles mark
     * the center and end point 1, which are the spots getActionType tests.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mGradientCreated) {
            PointF mCenterPointScaled = new PointF(mCenterPoint.x, mCenterPoint.y);
            mCenterPointScaled.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            mCenterPointScaled.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            PointF mEndPointScaled = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            mEndPointScaled.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            mEndPointScaled.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            PointF mEndPoint2Scaled = new PointF(mEndPoints[1].x, mEndPoints[1].y);
            mEndPoint2Scaled.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            mEndPoint2Scaled.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;


            float mOuterRadiusScaled = distanceBetweenPoints(mEndPointScaled, mCenterPointScaled);
            // The same ratio as in renderMask, so the drawn inner circle matches the masked one.
            float mInnerRadiusScaled = mInnerRadius * mOuterRadiusScaled / mOuterRadius;

            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, mOuterRadiusScaled, this.mBlackPaint);
            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, mInnerRadiusScaled, this.mBlackPaint);
            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, mOuterRadiusScaled, this.mWhitePaint);
            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, mInnerRadiusScaled, this.mWhitePaint);

            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, iRAppData.getDevicePixels(8), this.mBlackPaint);
            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, iRAppData.getDevicePixels(8), this.mWhitePaint);
            canvas.drawCircle(mCenterPointScaled.x,mCenterPointScaled.y, iRAppData.getDevicePixels(7), this.mBluePaint);

            canvas.drawCircle(mEndPoint2Scaled.x,mEndPoint2Scaled.y, iRAppData.getDevicePixels(8), this.mBlackPaint);
            canvas.drawCircle(mEndPoint2Scaled.x,mEndPoint2Scaled.y, iRAppData.getDevicePixels(8), this.mWhitePaint);
            canvas.drawCircle(mEndPoint2Scaled.x,mEndPoint2Scaled.y, iRAppData.getDevicePixels(7), this.mBluePaint);
        }
    }
}
