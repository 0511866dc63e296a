/*
 * Lets the user place a straight-band gradient mask by touch and renders it with OpenGL into the
 * shared mask render target. The touch handlers edit two end points, their midpoint, a rotation
 * angle and inner and outer radii, then post a single pending task under mTaskLock. runOpenGLTask
 * then builds the shader program once, redraws the mask when a render is pending, or hands it to
 * commitMaskAction when a double tap or applyIfAvailable posts a commit. Mask alpha grows with
 * distance from a line through the center, measured after rotating by the gradient angle. draw
 * paints matching guide lines and handles on a Canvas.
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

/**
 * Points and the center are kept in units that the target width and height scale to mask pixels,
 * and the mask itself is rebuilt only inside runOpenGLTask.
 */
public class iRMaskBiLinear extends iRMaskTool {

    /**
     * Shader attribute and uniform handles, looked up in initTools only after a successful link.
     */
    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int centerLocation;
    private int outerRadiusLocation;
    private int innerRadiusLocation;
    private int aspectLocation;
    private int rotationAngleLocation;

    /**
     * Grab radius for handles, compared in getActionType with distances scaled by mScale and the
     * target size, the same scale draw uses for the handles.
     */
    private float kThresholdDistance = 40.0f;

    /**
     * Single pending task slot guarded by mTaskLock; a new request replaces any task not yet run,
     * and runOpenGLTask resets it to kTaskNone.
     */
    private OpenGLTaskLGradient mCurrentTask;
    private iRGradientActionType mActionType;
    /**
     * The two drag handles; touchesMoved edits them in place, so each slot must hold its own
     * PointF object.
     */
    private PointF[] mEndPoints = new PointF[2];
    private PointF mCenterPoint;
    /**
     * Touch position of the previous event; touchesMoved applies only the change from it.
     */
    private PointF mLastTouchPoint;
    /**
     * Angle from the straight-up direction at the center to end point 0, as computed in
     * touchesMoved; 0 when end point 0 lies directly above the center (smaller y).
     */
    private float mRotationAngle;
    /**
     * Fingers currently down; only the first one drags, and any extra makes touchesBegan and
     * touchesMoved return early.
     */
    private int mNumberOfTouches;
    /**
     * Time of the last finger lift while a gradient existed; two lifts under 300 ms apart count as
     * a double tap.
     */
    private long mLastTouchUpTime;
    /**
     * True once an edge has been dragged; gates rendering, the overlay and committing.
     */
    private boolean mGradientCreated;
    /**
     * True while end points have been seeded; false makes the next touch seed new points at the
     * touch.
     */
    private boolean mPointsAdded;
    private final Object mTaskLock = new Object();
    private Paint mWhitePaint;
    private Paint mBlackPaint;
    private Paint mBluePaint;
    /**
     * Outer radius in point units once an edge drag has set it (at least 0.01); renderMask and
     * draw use mInnerRadius only as a ratio to it, starting at 0.2 / 0.3.
     */
    private float mOuterRadius;
    private float mInnerRadius;

    private iRGLProgram mProgram;
    private iRGLRenderTarget mRenderTarget;
    /**
     * Direct native-order buffers for the full-screen quad; GL reads them at draw time, so they
     * are kept as fields.
     */
    private FloatBuffer mTextureCoordinates;
    private FloatBuffer mImageVertices;

    /**
     * Passes the clip-space quad through and hands the texture coordinate to the fragment stage
     * unchanged.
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
     * Stretches y by the aspect uniform, rotates the point about center by rotationAngle, and
     * turns its y distance from the center into alpha: 0 below innerRadius, 1 above outerRadius,
     * linear between. With inner 0.1 and outer 0.15 a distance of 0.125 gives 0.5. Its
     * angleOfVertex uses the constant pi/2 where the Java version gets that value from a far point
     * to the right.
     */
    public static final String kFragmentShaderString =
            " varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform highp vec2 imageSize;\n" +
            " uniform highp vec2 textureSize;\n" +
            " \n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float outerRadius;\n" +
            " uniform highp float innerRadius;\n" +
            " uniform highp float aspect;\n" +
            " uniform highp float rotationAngle;\n" +
            " \n" +
            " highp float angleOfVertex(highp vec2 p1, highp vec2 p2, highp vec2 p3)\n" +
            " {\n" +
            "     //http://stackoverflow.com/questions/7066792/angle-between-3-points-signed-bad-results\n" +
            "     \n" +
            "     return atan(p2.x - p1.x, p2.y - p1.y) - 0.5 * 3.14159;//atan(p3.x - p1.x, p3.y - p1.y);\n" +
            " }\n" +
            " \n" +
            " highp vec2 rotatePoint(highp vec2 point, highp vec2 midPoint, highp float angle)\n" +
            " {\n" +
            "     // Convert to polar coordinates\n" +
            "     highp float r = distance(point, midPoint);\n" +
            "     highp vec2 rightMidPoint = vec2(1.0, midPoint.y);\n" +
            "     highp float theta = angleOfVertex(midPoint, point, rightMidPoint);\n" +
            "     // Now rotate in polar coordinate\n" +
            "     theta -= angle;\n" +
            "     // Back to cartesian coordinate\n" +
            "     highp float x = r * cos(theta);\n" +
            "     highp float y = r * sin(theta);\n" +
            "     \n" +
            "     //     return vec2(point.x, (point.y - midPoint.y));\n" +
            "     return vec2(midPoint.x + x, midPoint.y - y);\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     highp vec2 point = vec2(textureCoordinate.x, 0.5 + (textureCoordinate.y - 0.5) * aspect);\n" +
            "     highp vec2 rotatedPoint = rotatePoint(point, center, rotationAngle);\n" +
            "     \n" +
            "     highp float weight = abs(rotatedPoint.y - center.y);\n" +
            "     if (weight < innerRadius) {\n" +
            "         weight = 0.0;\n" +
            "     } else if (weight > outerRadius) {\n" +
            "         weight = 1.0;\n" +
            "     } else {\n" +
            "         weight = (weight - innerRadius)/(outerRadius - innerRadius);\n" +
            "     }\n" +
            "     \n" +
            "     gl_FragColor = vec4(1.0, 1.0, 1.0, weight);\n" +
            " }";


    /**
     * Sets the overlay paints (translucent wide black stroke under a thin white stroke, solid blue
     * fill), the default radii and the quad, then posts kTaskInit so GL setup happens inside
     * runOpenGLTask.
     */
    public iRMaskBiLinear(){
        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.argb(200, 255, 255, 255));
        mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setStyle(Paint.Style.STROKE);

        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.argb(70, 0, 0, 0));
        mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2.0f));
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
     * The lock pairs with the one runOpenGLTask holds while it reads and clears the slot.
     */
    private void changeOpenGLTask(OpenGLTaskLGradient task) {
        synchronized (mTaskLock) {
            mCurrentTask = task;
        }
    }

    /**
     * Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right, each
     * clip corner paired with the texture corner in the same position. allocateDirect takes bytes,
     * hence 4 per float, and position(0) rewinds so GL reads from the first vertex.
     */
    private void initVertices() {
        float[] textureCoordinatesInverted = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
        };

        float[] imageVertices = {
            -1.0f, -1.0f,
             1.0f, -1.0f,
            -1.0f,  1.0f,
             1.0f,  1.0f,
        };

        mTextureCoordinates = ByteBuffer.allocateDirect(textureCoordinatesInverted.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureCoordinates.put(textureCoordinatesInverted).position(0);

        mImageVertices = ByteBuffer.allocateDirect(imageVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mImageVertices.put(imageVertices).position(0);
    }

    /**
     * Runs the pending task with the lock held, so touch edits wait until the frame is drawn.
     * kTaskInit is cleared before initTools, the others after their work; kTaskNone and
     * kTaskCancelTouch only leave the slot at kTaskNone.
     */
    @Override
    public void runOpenGLTask() {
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
                default:
                    break;
            }
        }
    }

    /**
     * Runs once per instance, keyed on mRenderTarget, which is assigned before the program is
     * built; the target starts filled with the color 1, 1, 1, 1.
     */
    private void initTools(){
        if (mRenderTarget == null) {
            mRenderTarget = iRAppData.getAppData().maskTarget;
            mRenderTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);

            mProgram = new iRGLProgram(kVertexShaderString, kFragmentShaderString);
            mProgram.addAttribute("position");
            mProgram.addAttribute("inputTextureCoordinate");

            // Link the program
            if (!mProgram.link()) {
                // On a link failure the user is notified and the program, vertex and fragment logs
                // go to the error log.
                iRUtility.notifyLinkFailed("BiLinear");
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

                // Both attribute arrays stay enabled from here on; renderMask only re-points them
                // each frame.
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * Does nothing until a gradient exists. Converts center and end point 0 to mask pixels to get
     * the outer radius in width units: on a 2000x1000 mask, center (0.5, 0.5) and end (0.5, 0.2)
     * are 300 pixels apart, giving 0.15, and the starting 0.2 / 0.3 ratio gives an inner radius of
     * 0.1.
     */
    private void renderMask(){
        if(mGradientCreated) {
            int[] currentFBO = new int[1];
            // The caller's framebuffer binding is saved here and restored at the end, so drawing
            // into the mask target does not disturb it.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);
            mProgram.use();

            // width/height of the mask. The shader receives 1/aspect and remaps both the pixel y
            // (in its main) and the center y (below) the same way, so y is measured in width
            // units. For a 2000x1000 mask the uniform is 0.5, and a center y of 0.7 becomes 0.5 +
            // 0.2 / 2 = 0.6, which matches the shader mapping of a pixel at y 0.7.
            float aspect = mRenderTarget.getTargetImage().getSize().width / mRenderTarget.getTargetImage().getSize().height;
            PointF centerPoint = new PointF(mCenterPoint.x, mCenterPoint.y);
            centerPoint.x *= mRenderTarget.getTargetImage().getSize().width;
            centerPoint.y *= mRenderTarget.getTargetImage().getSize().height;
            PointF point0 = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            point0.x *= mRenderTarget.getTargetImage().getSize().width;
            point0.y *= mRenderTarget.getTargetImage().getSize().height;

            float outerRadius = distanceBetweenPoints(centerPoint, point0) / mRenderTarget.getTargetImage().getSize().width;
            float innerRadius = mInnerRadius * outerRadius / mOuterRadius;

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRenderTarget.getFBO());
            GLES20.glViewport(0, 0, (int)mRenderTarget.getTargetImage().getSize().width, (int)mRenderTarget.getTargetImage().getSize().height);

            // Only y is remapped; the shader leaves x alone, so centerX goes in as it is.
            float centerX = mCenterPoint.x;
            float centerY = mCenterPoint.y;
            centerY = 0.5f + (centerY - 0.5f) / aspect;
            GLES20.glUniform2f(centerLocation, centerX, centerY);
            GLES20.glUniform1f(aspectLocation, 1.0f / aspect);

            GLES20.glUniform1f(rotationAngleLocation, -mRotationAngle);
            GLES20.glUniform1f(outerRadiusLocation, outerRadius);
            GLES20.glUniform1f(innerRadiusLocation, innerRadius);

            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mImageVertices);
            GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinates);
            // Blending is off so the quad replaces the target's pixels, alpha included, instead of
            // mixing with the old mask.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
        }
    }

    /**
     * A second finger only raises the count. The first touch after a reset seeds the gradient as
     * Edge2, so the first drag pulls end point 1 while end point 0 mirrors it about the touch;
     * later touches pick the handle with getActionType.
     */
    @Override
    public void touchesBegan(PointF touchPoint) {
        mNumberOfTouches++;
        if (mNumberOfTouches > 1) return;

        if (!mPointsAdded) {
            // On the first touch the end points and the center all start at the touch point. The
            // end points are copies, since touchesMoved edits them in place.
            mEndPoints[0] = new PointF(touchPoint.x, touchPoint.y);
            mEndPoints[1] = new PointF(touchPoint.x, touchPoint.y);
            // mCenterPoint and mLastTouchPoint share this object; touchesMoved replaces both
            // instead of editing them in place.
            mCenterPoint = touchPoint;
            mActionType = iRGradientActionType.kActionTypeEdge2;
        } else {
            mActionType = getActionType(touchPoint);
        }

        mLastTouchPoint = touchPoint;
        mPointsAdded = true;
    }

    @Override
    public void touchesMoved(PointF touchPoint) {
        int index;

        // Nothing happens without a grabbed handle or with more than one finger down.
        if (mNumberOfTouches > 1 || mActionType == iRGradientActionType.kActionTypeNone) return;

        // The points and radii are changed under the task lock that renderMask holds on the GL
        // thread, so a frame never draws a half-updated gradient.
        synchronized (mTaskLock) {
            if (mActionType == iRGradientActionType.kActionTypeEdge1 || mActionType == iRGradientActionType.kActionTypeEdge2) {
                index = (mActionType == iRGradientActionType.kActionTypeEdge1) ? 0 : 1;
                mEndPoints[index].x += touchPoint.x - mLastTouchPoint.x;
                mEndPoints[index].y += touchPoint.y - mLastTouchPoint.y;
                // The opposite end is the dragged end rotated by pi about the current center, which
                // mirrors it. The midpoint below then gives the same center again, so an edge
                // drag changes length and angle but not position.
                mEndPoints[1 - index] = rotatePoint(mEndPoints[index], mCenterPoint, (float) Math.PI);
                // Only an edge drag sets this; points seeded without one are dropped at touch end.
                mGradientCreated = true;
            } else if (mActionType == iRGradientActionType.kActionTypeCenter) {
                // A center drag shifts both ends by the same amount, so the midpoint below moves
                // with them and length and angle stay.
                mEndPoints[0].x += touchPoint.x - mLastTouchPoint.x;
                mEndPoints[0].y += touchPoint.y - mLastTouchPoint.y;
                mEndPoints[1].x += touchPoint.x - mLastTouchPoint.x;
                mEndPoints[1].y += touchPoint.y - mLastTouchPoint.y;
            } else if (mActionType == iRGradientActionType.kActionTypeInner1) {
                // Inner1 is the stretch between center and end point 0. The change in distance
                // from the far end point 1 to the finger is scaled from outerDist into
                // mOuterRadius units and clamped to [0, mOuterRadius]: with outerDist 0.2,
                // mOuterRadius 0.2 and the finger moving 0.02 away from end point 1, the inner
                // radius grows by 0.02.
                float outerDist = distanceBetweenPoints(mCenterPoint, mEndPoints[0]);
                float distOld = distanceBetweenPoints(mEndPoints[1], mLastTouchPoint);
                float distNew = distanceBetweenPoints(mEndPoints[1], touchPoint);
                mInnerRadius += mOuterRadius * (distNew - distOld) / outerDist;
                mInnerRadius = Math.max(Math.min(mInnerRadius, mOuterRadius), 0.0f);
            } else if (mActionType == iRGradientActionType.kActionTypeInner2) {
                // Mirror of the Inner1 case: the stretch between center and end point 1, measured
                // from end point 0.
                float outerDist = distanceBetweenPoints(mCenterPoint, mEndPoints[1]);
                float distOld = distanceBetweenPoints(mEndPoints[0], mLastTouchPoint);
                float distNew = distanceBetweenPoints(mEndPoints[0], touchPoint);
                mInnerRadius += mOuterRadius * (distNew - distOld) / outerDist;
                mInnerRadius = Math.max(Math.min(mInnerRadius, mOuterRadius), 0.0f);
            }

            mCenterPoint = new PointF((mEndPoints[0].x + mEndPoints[1].x) * 0.5f, (mEndPoints[0].y + mEndPoints[1].y) * 0.5f);
            // A far point straight up (very negative y) is the reference, so the angle is 0 with
            // end point 0 directly above the center and pi/2 with it directly to the right.
            mRotationAngle = angleOfVertex(mCenterPoint, new PointF(mCenterPoint.x, -Integer.MAX_VALUE), mEndPoints[0]);

            if (mActionType == iRGradientActionType.kActionTypeEdge1 || mActionType == iRGradientActionType.kActionTypeEdge2) {
                // After an edge drag the outer radius becomes the center-to-end distance, floored
                // at 0.01 which keeps divisions by it away from zero, and the inner radius is
                // scaled to keep its ratio: outer 0.3 and inner 0.2 becoming outer 0.15 gives
                // inner 0.1.
                float oldOuterRadius = mOuterRadius;
                mOuterRadius = distanceBetweenPoints(mCenterPoint, mEndPoints[0]);
                mOuterRadius = Math.max(mOuterRadius, 0.01f);
                mInnerRadius = mInnerRadius * mOuterRadius / oldOuterRadius;
            }

            mLastTouchPoint = touchPoint;
            // The lock already held here is re-entrant, so the nested lock in changeOpenGLTask
            // does not block.
            changeOpenGLTask(OpenGLTaskLGradient.kTaskRenderMask);
        }
    }

    /**
     * While a gradient exists each lift is timed, and a lift under 300 ms after the previous one
     * posts a commit and clears both flags so the next touch starts a new gradient. Without a
     * gradient the grabbed action and the seeded points are dropped. Either way the apply button
     * follows mGradientCreated.
     */
    @Override
    public void touchesEnded(PointF touchPoint) {
        mNumberOfTouches--;
        if (mNumberOfTouches == 0) {
        }

        if (mGradientCreated) {
            Calendar c = Calendar.getInstance();
            long milisecons = c.getTimeInMillis();
            // A lift at 1000 ms after one at 800 ms is a double tap; the first lift after a long
            // pause only records its time.
            boolean isDoubleTap = ((milisecons - mLastTouchUpTime < 300));
            mLastTouchUpTime = milisecons;

            if (isDoubleTap) {
                changeOpenGLTask(OpenGLTaskLGradient.kTaskCommitMask);
                mGradientCreated = false;
                mPointsAdded = false;
            }
            MainActivity.getActivity().enableApplyButton(mGradientCreated);
            return;
        } else {
            mActionType = iRGradientActionType.kActionTypeNone;
        }
        // Reached only without a gradient, so the seed points are dropped and the next touch seeds
        // anew.
        if (!mGradientCreated) {
            mPointsAdded = false;
        }
        MainActivity.getActivity().enableApplyButton(mGradientCreated);
    }

    /**
     * A cancel drops all fingers at once and releases the handle; a created gradient survives,
     * while seed points without one are dropped.
     */
    @Override
    public void touchesCancelled(PointF touchPoint) {
        mNumberOfTouches = 0;
        mActionType = iRGradientActionType.kActionTypeNone;
        if (!mGradientCreated) {
            mPointsAdded = false;
        }
        MainActivity.getActivity().enableApplyButton(mGradientCreated);
    }

    /**
     * Commits the same way a double tap does, and only when a gradient exists; with none it does
     * nothing.
     */
    @Override
    public void applyIfAvailable() {
        if (mGradientCreated) {
            changeOpenGLTask(OpenGLTaskLGradient.kTaskCommitMask);
            mGradientCreated = false;
            mPointsAdded = false;
        }
    }

    /**
     * Scales the touch and end points by mScale and the target size, the units kThresholdDistance
     * is measured in. End point 1 is tested first, so where both ends are within reach Edge2 wins;
     * then the center; then the touch is rotated with the ends so the end-point axis is vertical,
     * and its position along that axis alone picks Inner1 or Inner2, or None past either end.
     */
    private iRGradientActionType getActionType(PointF touchPoint) {
        iRGradientActionType actionType;
        float mx = mScale.x * mRenderTarget.getTargetImage().getSize().width;
        float my = mScale.y * mRenderTarget.getTargetImage().getSize().height;
        PointF tpNew = new PointF(touchPoint.x * mx, touchPoint.y * my);
        PointF point1 = new PointF(mEndPoints[0].x * mx, mEndPoints[0].y * my);
        PointF point2 = new PointF(mEndPoints[1].x * mx, mEndPoints[1].y * my);

        float distance1 = distanceBetweenPoints(tpNew, point1);
        float distance2 = distanceBetweenPoints(tpNew, point2);

        if (distance2 < kThresholdDistance) {
            actionType = iRGradientActionType.kActionTypeEdge2;
        } else if (distance1 < kThresholdDistance) {
            actionType = iRGradientActionType.kActionTypeEdge1;
        } else {
            PointF centerPoint = new PointF(mCenterPoint.x, mCenterPoint.y);
            centerPoint.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            centerPoint.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;
            PointF p0= new PointF(mEndPoints[0].x, mEndPoints[0].y);
            PointF p1 = new PointF(mEndPoints[1].x, mEndPoints[1].y);
            PointF p = new PointF(touchPoint.x, touchPoint.y);
            p0.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            p0.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;
            p1.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            p1.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;
            p.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            p.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            // Rotating by -mRotationAngle brings end point 0 straight above the center and end
            // point 1 below: with end point 0 right of the center the angle is pi/2 and this turns
            // it upward.
            p0 = rotatePoint(p0, centerPoint, -mRotationAngle);
            p1 = rotatePoint(p1, centerPoint, -mRotationAngle);
            p = rotatePoint(p, centerPoint, -mRotationAngle);

            // Uses the unrotated touch; rotation about the center does not change this distance.
            float centerDist = distanceBetweenPoints(tpNew, centerPoint);

            if (centerDist < kThresholdDistance) {
                actionType = iRGradientActionType.kActionTypeCenter;
            }
            else if(p.y > centerPoint.y && p.y < p1.y) {
                actionType = iRGradientActionType.kActionTypeInner2;
            } else if (p.y < centerPoint.y && p.y > p0.y) {
                actionType = iRGradientActionType.kActionTypeInner1;
            } else {
                actionType = iRGradientActionType.kActionTypeNone;
            }
        }

        return actionType;
    }

    private float distanceBetweenPoints(PointF p1, PointF p2) {
        return (float)Math.sqrt((p1.x - p2.x)*(p1.x - p2.x) + (p1.y - p2.y)*(p1.y - p2.y));
    }

    /**
     * Difference of the two rays' atan2 angles with x passed first, so each is measured from the
     * +y direction; the result is not wrapped and can lie anywhere in (-2pi, 2pi).
     */
    private float angleOfVertex(PointF p1, PointF p2, PointF p3) {
        //http://stackoverflow.com/questions/7066792/angle-between-3-points-signed-bad-results
        return (float)(Math.atan2(p2.x - p1.x, p2.y - p1.y) - Math.atan2(p3.x - p1.x, p3.y - p1.y));
    }

    /**
     * Turns point about midPoint in screen coordinates with y down, where a positive angle turns
     * clockwise: (mx + r, my) rotated by pi/2 becomes (mx, my + r), and by pi becomes (mx - r,
     * my). The far-right reference makes theta the angle from the +x direction toward the top of
     * the screen, and y is subtracted on the way back for the downward y.
     */
    private PointF rotatePoint(PointF point, PointF midPoint, float angle) {
        // Convert to polar coordinates
        float r = distanceBetweenPoints(point, midPoint);
        PointF rightMidPoint = new PointF(Integer.MAX_VALUE, midPoint.y);
        float theta = angleOfVertex(midPoint, point, rightMidPoint);
        // Now rotate in polar coordinate
        theta -= angle;
        // Back to cartesian coordinate
        float x = (float)(r * Math.cos(theta));
        float y = (float)(r * Math.sin(theta));

        // return new point
        return new PointF(midPoint.x + x, midPoint.y - y);
    }

    /**
     * Draws nothing until a gradient exists. The inner radius keeps the mInnerRadius /
     * mOuterRadius share of the outer one, and radii are passed as fractions of the canvas width
     * because drawLinesOnCanvas multiplies by that width again. Each handle is a translucent black
     * ring, a thin white ring, then a blue disk one unit smaller on top.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mGradientCreated) {
            PointF centerPoint = new PointF(mCenterPoint.x, mCenterPoint.y);
            centerPoint.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            centerPoint.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            PointF point0 = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            point0.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            point0.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            PointF point1 = new PointF(mEndPoints[1].x, mEndPoints[1].y);
            point1.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            point1.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            float outerRadius = distanceBetweenPoints(point0, centerPoint);
            float innerRadius = mInnerRadius * outerRadius / mOuterRadius;

            float outerRadiusRatio = outerRadius / canvas.getWidth();
            float innerRadiusRatio = innerRadius / canvas.getWidth();
            drawLinesOnCanvas(canvas, centerPoint, innerRadiusRatio);
            drawLinesOnCanvas(canvas, centerPoint, outerRadiusRatio);

            canvas.drawCircle(centerPoint.x, centerPoint.y, iRAppData.getDevicePixels(8.0f), mBlackPaint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, iRAppData.getDevicePixels(8.0f), mWhitePaint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, iRAppData.getDevicePixels(7.0f), mBluePaint);

            canvas.drawCircle(point0.x, point0.y, iRAppData.getDevicePixels(8.0f), mBlackPaint);
            canvas.drawCircle(point0.x, point0.y, iRAppData.getDevicePixels(8.0f), mWhitePaint);
            canvas.drawCircle(point0.x, point0.y, iRAppData.getDevicePixels(7.0f), mBluePaint);

            canvas.drawCircle(point1.x, point1.y, iRAppData.getDevicePixels(8.0f), mBlackPaint);
            canvas.drawCircle(point1.x, point1.y, iRAppData.getDevicePixels(8.0f), mWhitePaint);
            canvas.drawCircle(point1.x, point1.y, iRAppData.getDevicePixels(7.0f), mBluePaint);
        }
    }

    /**
     * Builds two horizontal segments at center.y minus and plus width times radius, each reaching
     * the larger canvas side out from the center on both sides, then turns all four ends about the
     * center by mRotationAngle; at angle 0 end point 0 lies straight above, so the lines run
     * across the end-point axis. Each is stroked black, then white.
     */
    private void drawLinesOnCanvas(Canvas canvas, PointF center, float radius) {
        PointF line1Left = new PointF(center.x, center.y);
        line1Left.x -= Math.max(canvas.getWidth(), canvas.getHeight());
        line1Left.y -= canvas.getWidth() * radius;

        PointF line1Right = new PointF(center.x, center.y);
        line1Right.x += Math.max(canvas.getWidth(), canvas.getHeight());
        line1Right.y -= canvas.getWidth() * radius;

        PointF line2Left = new PointF(line1Left.x, line1Left.y);
        line2Left.y += canvas.getWidth() * 2 * radius;

        PointF line2Right = new PointF(line1Right.x, line1Right.y);
        line2Right.y = line2Left.y;

        line1Left = rotatePoint(line1Left, center, mRotationAngle);
        line1Right = rotatePoint(line1Right, center, mRotationAngle);

        line2Left = rotatePoint(line2Left, center, mRotationAngle);
        line2Right = rotatePoint(line2Right, center, mRotationAngle);

        canvas.drawLine(line1Left.x, line1Left.y, line1Right.x, line1Right.y, mBlackPaint);
        canvas.drawLine(line1Left.x, line1Left.y, line1Right.x, line1Right.y, mWhitePaint);

        canvas.drawLine(line2Left.x, line2Left.y, line2Right.x, line2Right.y, mBlackPaint);
        canvas.drawLine(line2Left.x, line2Left.y, line2Right.x, line2Right.y, mWhitePaint);
    }




    /**
     * Work posted for runOpenGLTask; only one is pending at a time.
     */
    private enum OpenGLTaskLGradient {
        kTaskNone,
        kTaskInit,
        kTaskRenderMask,
        kTaskCancelTouch,
        kTaskCommitMask
    }

    /**
     * Which part a drag edits: Edge1 and Inner1 belong to end point 0, Edge2 and Inner2 to end
     * point 1, Center moves both, and None ignores the drag.
     */
    private enum iRGradientActionType {
        kActionTypeNone,
        kActionTypeEdge1,
        kActionTypeEdge2,
        kActionTypeInner1,
        kActionTypeInner2,
        kActionTypeCenter
    }

}
