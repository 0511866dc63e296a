/*
 * Builds a linear gradient mask from touch input and renders it with OpenGL ES 2.0. One-finger
 * drags set two end points that stay mirrored about their midpoint; the midpoint, the end-point
 * distance and the tilt of their axis define a band across which the mask fades from opaque to
 * clear. Touch handlers edit this shared state and post a task into a single lock-guarded slot.
 * runOpenGLTask then sets up the shader program, draws a full-screen quad into the mask render
 * target, or commits the mask. draw overlays the band edges and the three handles on a Canvas, and
 * a double tap or applyIfAvailable commits.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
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

import static android.opengl.GLES20.*;

/**
 * Extends iRMaskTool, which supplies mScale, commitMaskAction and the touch, draw and GL-task
 * hooks overridden here.
 */
public class iRMaskLinear extends iRMaskTool {

    /**
     * Passes clip-space positions through unchanged and forwards the texture coordinate's xy to
     * the fragment shader.
     */
    private static final String kVertexShaderString = "" +
            " attribute vec4 position;\n" +
            " attribute vec4 inputTextureCoordinate;\n" +
            " varying vec2 textureCoordinate;\n" +
            " void main()\n" +
            " {\n" +
            "     gl_Position = position;\n" +
            "     textureCoordinate = inputTextureCoordinate.xy;\n" +
            " }";

    /**
     * Shared mask target taken from app data in initTools; it is null until then, and draw and
     * getActionType read its size.
     */
    private iRGLRenderTarget mRenderTarget;
    private iRGLProgram mProgram;
    /**
     * Direct native-order buffers for the full-screen quad, filled once by initVertices.
     */
    private FloatBuffer mImageVertices, mTextureCoordinates;

    /**
     * For each pixel, y is scaled about 0.5 by aspect so one unit covers the same pixel count on
     * both axes. The point is then rotated about center by rotationAngle with the same polar
     * method as the Java rotatePoint: its angleOfVertex measures from the +y axis and subtracts a
     * quarter turn. Alpha is 1 below center.y - outerRadius, 0 above center.y + outerRadius, and a
     * linear ramp between, so a pixel at center.y gets outerRadius / (2 * outerRadius) = 0.5.
     * Output is white with that alpha.
     */
    static public final String kFragmentShaderString = "" +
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
            "     return vec2(midPoint.x + x, midPoint.y - y);\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     highp vec2 point = vec2(textureCoordinate.x, 0.5 + (textureCoordinate.y - 0.5) * aspect);\n" +
            "     highp vec2 rotatedPoint = rotatePoint(point, center, rotationAngle);\n" +
            "     \n" +
            "     highp float alpha = 0.0;\n" +
            "     if (rotatedPoint.y < (center.y - outerRadius)){\n" +
            "           alpha = 1.0;\n" +
            "     } else if (rotatedPoint.y > (center.y + outerRadius)) {" +
            "           alpha = 0.0;\n" +
            "     } else {\n" +
            "           alpha = ((center.y + outerRadius) - rotatedPoint.y) / (2.0 * outerRadius);\n" +
            "     }\n" +
            "     gl_FragColor = vec4(1.0, 1.0, 1.0, alpha);\n" +
            " }";

    /**
     * Attribute and uniform locations, looked up in initTools only after a successful link;
     * otherwise they keep their default of 0.
     */
    private int positionLocation, inputTextureCoordinateLocation, centerLocation, outerRadiusLocation, innerRadiusLocation, aspectLocation, rotationAngleLocation;


    /**
     * GL work the touch side can request; runOpenGLTask performs the one stored in mCurrentTask
     * and then resets it to kTaskNone.
     */
    private static enum OpenGLTaskLGradient {
        kTaskNone,                                           // 0
        kTaskInit,                                           // 1
        kTaskRenderMask,                                     // 2
        kTaskCancelTouch,                                     // 3
        kTaskCommitMask                                      // 4
    }

    /**
     * Guards mCurrentTask, and also serializes touchesMoved's edits with runOpenGLTask, which
     * holds this lock while rendering.
     */
    private final Object mTaskLock = new Object();
    /**
     * A single pending slot: a later changeOpenGLTask replaces a task that runOpenGLTask has not
     * run yet.
     */
    private OpenGLTaskLGradient mCurrentTask;

    /**
     * Hit radius for handles, compared against distances in the canvas-pixel coordinates built in
     * getActionType.
     */
    private float kThresholdDistance = 40;
    /**
     * Center and end points are kept in units of the target image size. Multiplying x by its width
     * and y by its height gives target pixels, and also scaling by mScale gives canvas pixels.
     */
    private PointF mCenterPoint;
    private PointF mEndPoints[] = new PointF[2];
    /**
     * Distance from the center to end point 0 in those same units, kept at least 0.01.
     * mInnerRadius is rescaled with it, so their ratio (initially 0.2 : 0.3) is kept.
     */
    private float mOuterRadius;
    private float mInnerRadius;
    /**
     * Radians: 0 when end point 0 lies straight above the center, π/2 when it lies to the right
     * (see touchesMoved).
     */
    private float mRotationAngle;
    private int mNumberOfTouches;
    /**
     * Set by the first edge drag; gates renderMask, draw, the Apply button and committing.
     */
    private boolean mGradientCreated;
    private PointF mLastTouchPoint;
    /**
     * Time of the previous lift in milliseconds, used for double-tap detection. It starts at 0, so
     * the first lift is never a double tap.
     */
    private long mLastTouchUpTime;
    /**
     * What the current drag moves. It is chosen in touchesBegan and reset to kActionTypeNone on
     * cancel and on a lift without a gradient.
     */
    private iRGradientActionType mActionType;

    private Paint mWhitePaint = new Paint();
    private Paint mBlackPaint;
    private Paint mBluePaint;
    /**
     * True once end points exist for the current gesture series; cleared when a gesture ends
     * without a gradient, and after a commit.
     */
    private boolean mPointsAdded;

    /**
     * Edge1 drags end point 0, Edge2 drags end point 1, and Center translates both.
     */
    private enum iRGradientActionType {
        kActionTypeNone,
        kActionTypeEdge1,
        kActionTypeEdge2,
        kActionTypeInner1,
        kActionTypeInner2,
        kActionTypeCenter
    }

    /**
     * Sets up overlay paints: a translucent dark wide stroke is drawn under a thin light stroke,
     * so lines and rings show against any background, and a blue fill marks the handle centers.
     * Shader setup is only queued here as kTaskInit, because GL calls are made from runOpenGLTask.
     */
    public iRMaskLinear(){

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

    private void changeOpenGLTask(OpenGLTaskLGradient task) {
        synchronized (mTaskLock) {
            mCurrentTask = task;
        }
    }

    /**
     * Builds a full-screen quad. The four clip-space corners in triangle-strip order (bottom-left,
     * bottom-right, top-left, top-right) form two triangles that cover the viewport. Texture
     * coordinates run 0..1, with y = 0 at the bottom edge.
     */
    private void initVertices(){
        float textureCoordinatesInverted[] = {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
        };
        float imageVerticesData[] = {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f,  1.0f,
                1.0f,  1.0f,
        };
        // Four bytes per float. glVertexAttribPointer reads client data from direct, native-order
        // storage, and position(0) rewinds after put so drawing starts at the first vertex.
        mTextureCoordinates = ByteBuffer.allocateDirect(textureCoordinatesInverted.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureCoordinates.put(textureCoordinatesInverted).position(0);
        mImageVertices = ByteBuffer.allocateDirect(imageVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mImageVertices.put(imageVerticesData).position(0);
    }

    /**
     * Runs the pending task with the lock held, so touch edits wait until a render finishes. It
     * must be called where a GL context is current, since the tasks issue GL calls.
     */
    @Override
    public void runOpenGLTask() {
        synchronized (mTaskLock) {
            switch (mCurrentTask) {
                case kTaskNone: {
                    break;
                }
                case kTaskInit: {
                    // The slot is cleared first; initTools also returns early once mRenderTarget
                    // is set, so setup happens only once.
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    initTools();
                    break;
                }
                case kTaskRenderMask: {
                    renderMask();
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    break;
                }
                case kTaskCommitMask: {
                    commitMaskAction();
                    iRInfoView.showInfo("Mask accepted");
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    break;
                }
                case kTaskCancelTouch: {
                    mCurrentTask = OpenGLTaskLGradient.kTaskNone;
                    break;
                }
            }
        }
    }

    /**
     * One-time setup, guarded by mRenderTarget being null: it takes the shared mask target, fills
     * its image, and compiles and links the gradient shaders. On a link failure the program,
     * vertex and fragment logs go to the error log and the locations stay unset. On success the
     * locations are looked up and both vertex arrays are enabled once, rather than every frame.
     */
    private void initTools() {
        if(mRenderTarget == null) {
            mRenderTarget = iRAppData.getAppData().maskTarget;
            mRenderTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);

            mProgram = new iRGLProgram(kVertexShaderString, kFragmentShaderString);

            // Attribute names are given to the program before linking and match those in the
            // vertex shader.
            mProgram.addAttribute("position");
            mProgram.addAttribute("inputTextureCoordinate");

            if (!mProgram.link()) {
                iRUtility.notifyLinkFailed("Linear");
                String progLog = mProgram.programLog();
                Log.e("Program", progLog);
                String vertLog = mProgram.vertexShaderLog();
                Log.e("Program", vertLog);
                String fragLog = mProgram.fragmentShaderLog();
                Log.e("Program", fragLog);
            }
            else{
                positionLocation = mProgram.attributeIndex("position");
                inputTextureCoordinateLocation = mProgram.attributeIndex("inputTextureCoordinate");

                centerLocation = mProgram.uniformIndex("center");
                outerRadiusLocation = mProgram.uniformIndex("outerRadius");
                innerRadiusLocation = mProgram.uniformIndex("innerRadius");
                aspectLocation = mProgram.uniformIndex("aspect");
                rotationAngleLocation = mProgram.uniformIndex("rotationAngle");

                glEnableVertexAttribArray(positionLocation);
                glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * Draws only once a gradient exists. The center and end point 0 are converted to target pixels
     * to get the outer radius as a fraction of target width; the shader uses that unit on both
     * axes after its aspect scaling. Example: on a 1000×500 target, center (0.5,0.6) and end point
     * (0.5,0.7) become (500,300) and (500,350), a distance of 50, so outerRadius is 0.05.
     */
    private void renderMask(){
        if (mGradientCreated){
            // Saving proper openGL states
            int currentFBO[] = new int[1];
            // Saves the current framebuffer so it can be rebound after drawing into the mask
            // target.
            glGetIntegerv(GL_FRAMEBUFFER_BINDING, currentFBO, 0);

            // Start using program
            mProgram.use();


            float aspect = mRenderTarget.getTargetImage().getSize().width / mRenderTarget.getTargetImage().getSize().height;
            float outerRadius, innerRadius;
            PointF centerPointScaled = new PointF(mCenterPoint.x, mCenterPoint.y);
            centerPointScaled.x *= mRenderTarget.getTargetImage().getSize().width;
            centerPointScaled.y *= mRenderTarget.getTargetImage().getSize().height;

            PointF pointScaled = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            pointScaled.x *= mRenderTarget.getTargetImage().getSize().width;
            pointScaled.y *= mRenderTarget.getTargetImage().getSize().height;


            outerRadius = distanceBetweenPoints(centerPointScaled, pointScaled) / mRenderTarget.getTargetImage().getSize().width;
            // The floor keeps the shader's 2 * outerRadius divisor nonzero when the end points
            // meet the center.
            outerRadius = Math.max(0.0001f, outerRadius);
            // Keeps the mInnerRadius / mOuterRadius ratio at the new scale.
            innerRadius = mInnerRadius * outerRadius / mOuterRadius;

            // Rendering mask
            glBindFramebuffer(GL_FRAMEBUFFER, mRenderTarget.getFBO());
            glViewport(0, 0, (int) mRenderTarget.getTargetImage().getSize().width, (int) mRenderTarget.getTargetImage().getSize().height);

            float centerPointX = mCenterPoint.x;
            float centerPointY = mCenterPoint.y;

            // Applies the same y transform the shader applies to pixels, so center and pixels
            // share one space. Continuing the example with aspect 2: center y 0.6 becomes 0.5 +
            // 0.1 / 2 = 0.55. A pixel at texture y 0.7 becomes 0.5 + 0.2 × 0.5 = 0.6 in the
            // shader, exactly outerRadius 0.05 from the center.
            centerPointY = 0.5f + (centerPointY - 0.5f) / aspect;
            glUniform2f(centerLocation, centerPointX, centerPointY);
            // The shader multiplies pixel y offsets by this value, which equals height divided by
            // width.
            glUniform1f(aspectLocation, 1.0f / aspect);
            glUniform1f(rotationAngleLocation, -mRotationAngle);
            glUniform1f(outerRadiusLocation, outerRadius);
            glUniform1f(innerRadiusLocation, innerRadius);

            glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, mImageVertices);
            glVertexAttribPointer(inputTextureCoordinateLocation, 2, GL_FLOAT, false, 0, mTextureCoordinates);

            // Blending is off, so the shader's alpha replaces the target's contents instead of
            // mixing with them.
            glDisable(GL_BLEND);

            // Four vertices as a strip draw the two triangles of the full-viewport quad.
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            glBindFramebuffer(GL_FRAMEBUFFER, currentFBO[0]);
        }
    }

    /**
     * Counts fingers, and only a one-finger gesture acts. With no points yet, all three points
     * start at the touch and the drag is treated as an Edge2 drag, so pulling away stretches the
     * gradient symmetrically about where the finger landed. Otherwise the touch is hit-tested
     * against the handles.
     */
    @Override
    public void touchesBegan( PointF point ){

        mNumberOfTouches ++;

        if (mNumberOfTouches <= 1)
        {
            if (!mPointsAdded)
            {
                // All three start at the touch point. The end points are copies, since
                // touchesMoved edits them in place.
                mEndPoints[0] = new PointF(point.x, point.y);
                mEndPoints[1] = new PointF(point.x, point.y);
                mCenterPoint = point;
                // touchesMoved moves end point 1 and mirrors end point 0 through the center. The
                // center stays at the first touch, because the midpoint of two mirrored points is
                // the center.
                mActionType = iRGradientActionType.kActionTypeEdge2;
            }
            else
            {
                mActionType = getActionType(point);
            }

            // Finger deltas in touchesMoved are measured from here.
            mLastTouchPoint = point;
            mPointsAdded = true;
        }
    }

    @Override
    public void touchesMoved( PointF point )
    {
        // Ignores multi-finger moves and drags that hit no handle.
        if (mNumberOfTouches <= 1 && mActionType != iRGradientActionType.kActionTypeNone)
        {
            // The points and radii are changed under the task lock that renderMask holds on the GL
            // thread, so a frame never draws a half-updated gradient.
            synchronized (mTaskLock)
            {
                if (mActionType == iRGradientActionType.kActionTypeEdge1 ||
                        mActionType == iRGradientActionType.kActionTypeEdge2)
                {
                    // i is the dragged end point; the other becomes its mirror through the current
                    // center (a π rotation). With center (0.5,0.5) and the dragged point at
                    // (0.6,0.5), the other goes to (0.4,0.5).
                    int i = (mActionType == iRGradientActionType.kActionTypeEdge1) ? 0 : 1;

                    mEndPoints[i].x += point.x - mLastTouchPoint.x;
                    mEndPoints[i].y += point.y - mLastTouchPoint.y;
                    mEndPoints[1-i] = rotatePoint(mEndPoints[i], mCenterPoint, (float)Math.PI);
                    mGradientCreated = true;
                }
                else if (mActionType == iRGradientActionType.kActionTypeCenter)
                {
                    // Both end points move by the finger delta, and the recomputed midpoint
                    // follows them.
                    mEndPoints[0].x += point.x - mLastTouchPoint.x;
                    mEndPoints[0].y += point.y - mLastTouchPoint.y;
                    mEndPoints[1].x += point.x - mLastTouchPoint.x;
                    mEndPoints[1].y += point.y - mLastTouchPoint.y;
                }
                else if (mActionType == iRGradientActionType.kActionTypeInner1)
                {
                    // Just to ignore touch
                }
                else if (mActionType == iRGradientActionType.kActionTypeInner2)
                {
                    // Ignore touch
                }

                // After an edge drag this equals the previous center; after a center drag it moves
                // with the points.
                mCenterPoint = new PointF((mEndPoints[0].x + mEndPoints[1].x) * 0.5f,
                        (mEndPoints[0].y + mEndPoints[1].y) * 0.5f);

                // Angle of end point 0 around the center, measured from straight up. The far-above
                // helper gives atan2(0, negative) = π, and end point 0 at offset (dx, dy)
                // subtracts atan2(dx, dy). Straight above gives π − π = 0; to the right gives π −
                // π/2 = π/2.
                mRotationAngle = angleOfVertex(mCenterPoint, new PointF(mCenterPoint.x, Integer.MIN_VALUE), mEndPoints[0]);
                float distance = distanceBetweenPoints(mEndPoints[0], mEndPoints[1]);
                // When the end points coincide their direction is undefined, so the angle falls
                // back to 0.
                if (distance < 0.001)
                {
                    mRotationAngle = 0.0f;
                }

                if (mActionType == iRGradientActionType.kActionTypeEdge1 ||
                        mActionType == iRGradientActionType.kActionTypeEdge2)
                {
                    // Only edge drags change the radius. The inner radius scales by the same
                    // factor: outer 0.3 → 0.15 turns inner 0.2 into 0.1. The 0.01 floor keeps
                    // oldOuterRadius nonzero as a divisor on the next drag.
                    float oldOuterRadius = mOuterRadius;
                    mOuterRadius = distanceBetweenPoints(mCenterPoint, mEndPoints[0]);
                    mOuterRadius = Math.max(mOuterRadius, 0.01f);
                    mInnerRadius = mInnerRadius * mOuterRadius / oldOuterRadius;
                }

                mLastTouchPoint = point;
                changeOpenGLTask(OpenGLTaskLGradient.kTaskRenderMask);
            }
        }

    }

    /**
     * With a gradient, two lifts less than 300 ms apart commit it and clear the flags, so the next
     * touch starts a new gradient. For example, lifts at 1000 ms and 1250 ms differ by 250 and
     * commit. Without a gradient, a lift discards the points, so a tap with no drag leaves nothing
     * behind. The Apply button is updated to match in both cases.
     */
    @Override
    public void touchesEnded( PointF point )
    {
        mNumberOfTouches --;
        if (mNumberOfTouches==0){
        }

        if (mGradientCreated)
        {
            long doubleTapThreshold = 300;
            Calendar c = Calendar.getInstance();
            long milisecons = c.getTimeInMillis();
            boolean doPerformDoubleTapAction = milisecons - mLastTouchUpTime < doubleTapThreshold;

            mLastTouchUpTime = milisecons;

            if (doPerformDoubleTapAction)
            {
                changeOpenGLTask(OpenGLTaskLGradient.kTaskCommitMask);
                mGradientCreated = false;
                mPointsAdded = false;
            }
            MainActivity.getActivity().enableApplyButton(mGradientCreated);
        }
        else
        {
            mActionType = iRGradientActionType.kActionTypeNone;
            if (!mGradientCreated)
            {
                mPointsAdded = false;
            }
            MainActivity.getActivity().enableApplyButton(mGradientCreated);
        }
    }

    /**
     * Resets the finger count and the current action; points survive only if a gradient exists.
     */
    @Override
    public void touchesCancelled( PointF point )
    {
        mNumberOfTouches = 0;
        mActionType = iRGradientActionType.kActionTypeNone;
        if (!mGradientCreated)
        {
            mPointsAdded = false;
        }
        MainActivity.getActivity().enableApplyButton(mGradientCreated);
    }

    /**
     * Commit path for the Apply button. The commit itself runs later in runOpenGLTask, and the
     * flags are cleared now so the next touch starts a fresh gradient.
     */
    @Override
    public void applyIfAvailable()
    {
        if (mGradientCreated)
        {
            changeOpenGLTask(OpenGLTaskLGradient.kTaskCommitMask);
            mGradientCreated = false;
            mPointsAdded = false;
        }
    }

    /**
     * Hit-tests a touch against the handles in canvas pixels, scaling points by mScale and the
     * target size before comparing with kThresholdDistance. End point 1 is checked first, so it
     * wins when both end points are in reach; then end point 0, then the center. Anything else
     * gives kActionTypeNone, so that drag is ignored. Relies on initTools having set
     * mRenderTarget.
     */
    private iRGradientActionType getActionType(PointF point)
    {
        float mx = mScale.x * mRenderTarget.getTargetImage().getSize().width;
        float my = mScale.y * mRenderTarget.getTargetImage().getSize().height;

        PointF pointScaled = new PointF(point.x * mx, point.y * my);
        PointF ep0 = new PointF(mEndPoints[0].x * mx, mEndPoints[0].y * my);
        PointF ep1 = new PointF(mEndPoints[1].x * mx, mEndPoints[1].y * my);

        float di0 = distanceBetweenPoints(pointScaled, ep0);
        float di1 = distanceBetweenPoints(pointScaled, ep1);

        iRGradientActionType action;
        if (di1 < kThresholdDistance)
        {
            action = iRGradientActionType.kActionTypeEdge2;
        }
        else if (di0 < kThresholdDistance)
        {
            action = iRGradientActionType.kActionTypeEdge1;
        }
        else
        {
            PointF centerPointScaled = new PointF(mCenterPoint.x, mCenterPoint.y);
            centerPointScaled.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            centerPointScaled.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            PointF ep0Prim = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            PointF ep1Prim = new PointF(mEndPoints[1].x, mEndPoints[1].y);
            PointF pointPrim = new PointF(point.x, point.y);

            ep0Prim.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            ep0Prim.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;
            ep1Prim.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            ep1Prim.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;
            pointPrim.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            pointPrim.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            ep0Prim = rotatePoint(ep0Prim, centerPointScaled, -mRotationAngle);
            ep1Prim = rotatePoint(ep1Prim, centerPointScaled, -mRotationAngle);
            pointPrim = rotatePoint(pointPrim, centerPointScaled, -mRotationAngle);

            if(distanceBetweenPoints(pointScaled, centerPointScaled) < kThresholdDistance)
            {
                action = iRGradientActionType.kActionTypeCenter;
            }
            else
            {
                action = iRGradientActionType.kActionTypeNone;
            }
        }

        return action;
    }

    private float distanceBetweenPoints( PointF point1, PointF point2 )
    {
        return (float)Math.sqrt((point1.x - point2.x)*(point1.x - point2.x) + (point1.y - point2.y)*(point1.y - point2.y));
    }

    /**
     * Difference of two directions from p1, each taken from atan2 with x passed first, so each is
     * measured from the +y axis toward +x. A p2 directly right of p1 gives π/2; one directly below
     * (larger y) gives 0.
     */
    private float angleOfVertex(PointF p1, PointF p2, PointF p3)
    {
        return (float)(Math.atan2(p2.x - p1.x, p2.y - p1.y) - Math.atan2(p3.x - p1.x, p3.y - p1.y));
    }

    /**
     * Rotates point about midPoint in screen coordinates, where y points down. The far-right
     * helper makes theta the polar angle with y up: a point right of midPoint gets 0, one below
     * gets −π/2. Subtracting y at the end flips back to screen y. Subtracting angle turns
     * clockwise on screen: rotating a point right of midPoint by π/2 puts it below, and by π
     * mirrors it through midPoint.
     */
    private PointF rotatePoint( PointF point, PointF midPoint, float angle)
    {
        // Convert to polar coordinates
        float r = distanceBetweenPoints(point, midPoint);
        PointF rightMidPoint = new PointF(Integer.MAX_VALUE, midPoint.y);
        float theta = angleOfVertex(midPoint, point, rightMidPoint);
        // Now rotate in polar coordinate
        theta -= angle;
        // Back to cartesian coordinate
        float x = (float)(r * Math.cos(theta));
        float y = (float)(r * Math.sin(theta));

        return new PointF(midPoint.x + x, midPoint.y - y);
    }

    /**
     * Draws the overlay only when a gradient exists. Points are converted to canvas pixels, and
     * the outer radius is the pixel distance from the center to end point 0. Each handle is a dark
     * wide ring, then a thin light ring, then a blue 7dp disc, drawn in that order so the fill
     * sits on top.
     */
    @Override
    public void draw(Canvas canvas){
        if (mGradientCreated)
        {
            PointF centerPointScaled = new PointF(mCenterPoint.x, mCenterPoint.y);
            centerPointScaled.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            centerPointScaled.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;

            PointF ep0Prim = new PointF(mEndPoints[0].x, mEndPoints[0].y);
            ep0Prim.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            ep0Prim.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;
            PointF ep1Prim = new PointF(mEndPoints[1].x, mEndPoints[1].y);
            ep1Prim.x *= mScale.x * mRenderTarget.getTargetImage().getSize().width;
            ep1Prim.y *= mScale.y * mRenderTarget.getTargetImage().getSize().height;


            float outerRadiusScaled = distanceBetweenPoints(ep0Prim, centerPointScaled);
            float innerRadiusScaled = mInnerRadius * outerRadiusScaled / mOuterRadius;

            // Expresses the radius as a fraction of canvas width, which drawLinesOnCanvas
            // multiplies back out. 120 px on a 1080-px-wide canvas gives about 0.111, and then 120
            // px again.
            float mOuterRadiusL = outerRadiusScaled / canvas.getWidth();
            float mInnerRadiusL = innerRadiusScaled / canvas.getWidth();

            drawLinesOnCanvas(canvas, centerPointScaled, mOuterRadiusL);

            canvas.drawCircle(centerPointScaled.x, centerPointScaled.y, iRAppData.getDevicePixels(8.0f), mBlackPaint);
            canvas.drawCircle(centerPointScaled.x, centerPointScaled.y, iRAppData.getDevicePixels(8.0f), mWhitePaint);
            canvas.drawCircle(centerPointScaled.x, centerPointScaled.y, iRAppData.getDevicePixels(7.0f), mBluePaint);

            canvas.drawCircle(ep0Prim.x, ep0Prim.y, iRAppData.getDevicePixels(8.0f), mBlackPaint);
            canvas.drawCircle(ep0Prim.x, ep0Prim.y, iRAppData.getDevicePixels(8.0f), mWhitePaint);
            canvas.drawCircle(ep0Prim.x, ep0Prim.y, iRAppData.getDevicePixels(7.0f), mBluePaint);

            canvas.drawCircle(ep1Prim.x, ep1Prim.y, iRAppData.getDevicePixels(8.0f), mBlackPaint);
            canvas.drawCircle(ep1Prim.x, ep1Prim.y, iRAppData.getDevicePixels(8.0f), mWhitePaint);
            canvas.drawCircle(ep1Prim.x, ep1Prim.y, iRAppData.getDevicePixels(7.0f), mBluePaint);
        }
    }

    private void drawLinesOnCanvas(Canvas canvas, PointF center, float radius){
        PointF line1left = new PointF(center.x, center.y);
        line1left.x -= Math.max(canvas.getWidth(), canvas.getHeight());
        line1left.y -= canvas.getWidth() * radius;
        PointF line1right = new PointF(center.x, center.y);
        line1right.x += Math.max(canvas.getWidth(), canvas.getHeight());
        line1right.y -= canvas.getWidth() * radius;

        PointF line2left = new PointF(line1left.x, line1left.y);
        line2left.y += canvas.getWidth() * 2 * radius;
        PointF line2right = new PointF(line1right.x, line1right.y);
        line2right.y = line2left.y;

        line1left = rotatePoint(line1left, center, mRotationAngle);
        line1right = rotatePoint(line1right, center, mRotationAngle);
        line2left = rotatePoint(line2left, center, mRotationAngle);
        line2right = rotatePoint(line2right, center, mRotationAngle);

        canvas.drawLine(line1left.x, line1left.y, line1right.x, line1right.y, mBlackPaint);
        canvas.drawLine(line1left.x, line1left.y, line1right.x, line1right.y, mWhitePaint);

        canvas.drawLine(line2left.x, line2left.y, line2right.x, line2right.y, mBlackPaint);
        canvas.drawLine(line2left.x, line2left.y, line2right.x, line2right.y, mWhitePaint);
    }
}
