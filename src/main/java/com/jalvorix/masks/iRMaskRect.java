/*
 * Lets the user drag a rectangle or ellipse over the foreground image and writes a feathered alpha
 * mask from that shape into the shared mask target. Touch handlers edit two normalized corner
 * points under a write lock. runOpenGLTask, driven by mCurrentTask, first builds the shader and
 * copies the foreground into sourceImage, then redraws the mask on each call under the read lock.
 * draw overlays the shape outline and eight grips on a Canvas. A double tap or applyIfAvailable
 * switches the task to commit, which refreshes sourceImage and calls commitMaskAction before
 * returning to live rendering.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRInfoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class iRMaskRect extends iRMaskTool {

    /**
     * Chooses which fragment shader initShapeProgram compiles; it is read only in the init task,
     * so changing it after the first runOpenGLTask does not change the built program.
     */
    public boolean mIsEllipse;

    /**
     * Passes clip-space positions through and hands the texture coordinate to the fragment stage,
     * where it doubles as the normalized image position compared against rectOrigin and rectSize.
     */
    static String kShapeVertexShader = " attribute vec4 position;\n" +
            " attribute vec4 inputTextureCoordinate;\n \n" +
            " varying vec2 textureCoordinate;\n \n" +
            " void main()\n" +
            " {\n" +
                    "     gl_Position = position;\n" +
                    "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                    " }";

    /**
     * Alpha is 1 outside the rectangle; inside, it ramps from 1 at the nearest edge down to 0 at
     * range = min(width, height) * feather * 0.2. For a 0.5 by 0.4 rect and feather 0.5, range is
     * 0.04, so a point 0.01 from the left edge gets (0.04 - 0.01) / 0.04 = 0.75. With feather 0,
     * range is 0 and every interior point gets 0.
     */
    static String kRectFragmentShader = " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputTexture;\n" +
            "\n uniform highp vec2 rectOrigin;\n" +
            " uniform highp vec2 rectSize;\n" +
            " uniform highp float feather;\n \n" +
            " highp float getRectAlpha(in highp vec2 point)\n" +
            " {\n" +
                    "     highp float alpha = 1.0;\n" +
                    "     \n" +
                    "     if (point.x > rectOrigin.x &&\n" +
                    "         point.x < (rectOrigin.x + rectSize.x) &&\n" +
                    "         point.y > rectOrigin.y &&\n" +
                    "         point.y < (rectOrigin.y + rectSize.y))\n" +
                    "     {\n" +
                    "         highp float distL = abs(point.x - rectOrigin.x);\n" +
                    "         highp float distR = abs(point.x - rectOrigin.x - rectSize.x);\n" +
                    "         highp float distT = abs(point.y - rectOrigin.y);\n" +
                    "         highp float distB = abs(point.y - rectOrigin.y - rectSize.y);\n" +
                    "         \n" +
                    "         highp float minDist = min(min(distL, distR), min(distT, distB));\n" +
                    "         \n" +
                    "         highp float range = min(rectSize.y, rectSize.x) * feather * 0.2;\n" +
                    "         \n" +
                    "         if (minDist >= range) {\n" +
                    "             alpha = 0.0;\n" +
                    "         } else {\n" +
                    "             alpha = (range - minDist)/range;\n" +
                    "         }\n" +
                    "     }\n" +
                    "     \n" +
                    "     return alpha;\n" +
                    " }\n" +
                    " \n void main()\n" +
                    " {\n" +
                    "     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n" +
                    "     highp float alpha = getRectAlpha(textureCoordinate.xy);\n" +
                    "     highp vec4 finalPixel = vec4(imagePixel.rgb, alpha);\n" +
                    "     gl_FragColor = finalPixel;\n" +
                    " }";

    /**
     * Scaling dx by height/width and using outerRadius = (height/2)^2 makes dist < outerRadius the
     * same test as ((x-xc)/(w/2))^2 + ((y-yc)/(h/2))^2 < 1, the ellipse inscribed in the rect.
     * Inside innerRadius = outerRadius * (1 - feather) alpha is 0, and it rises linearly in
     * squared distance to 1 at the edge; outside it stays 1. With feather 0.5, a point at squared
     * distance 0.75 * outerRadius gets 0.5.
     */
    static String kEllipseFragmentShader = " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputTexture;\n" +
            "\n uniform highp vec2 rectOrigin;\n" +
            " uniform highp vec2 rectSize;\n" +
            " uniform highp float feather;\n" +
            " \n" +
            "highp float getEllipseAlpha(highp vec2 point)\n" +
                    " {\n" +
                    "     highp float aspect = rectSize.y / rectSize.x;\n" +
                    "     \n" +
                    "     highp float xc = rectOrigin.x + rectSize.x/2.0;\n" +
                    "     highp float yc = rectOrigin.y + rectSize.y/2.0;\n" +
                    "     \n" +
                    "     highp float dx = (point.x - xc) * aspect;\n" +
                    "     highp float dy = (point.y - yc);\n" +
                    "     \n" +
                    "     highp float dist = dx*dx + dy*dy;\n" +
                    "     highp float outerRadius = rectSize.x * rectSize.y * 0.25 * aspect;\n" +
                    "     highp float innerRadius = outerRadius * (1.0 - feather);\n" +
                    "     \n" +
                    "     highp float alpha = 1.0;\n" +
                    "     \n" +
                    "     if (dist < outerRadius) {\n" +
                    "         if (dist < innerRadius) {\n" +
                    "             alpha =  0.0;\n" +
                    "         } else {\n" +
                    "             alpha = (dist - innerRadius) / (outerRadius - innerRadius);\n" +
                    "         }\n" +
                    "     }\n" +
                    "     \n" +
                    "     return alpha;\n" +
                    " }\n" +
                    " \n void main()\n" +
                    " {\n" +
                    "     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n" +
                    "     highp float alpha = getEllipseAlpha(textureCoordinate.xy);\n" +
                    "     highp vec4 finalPixel = vec4(imagePixel.rgb, alpha);\n" +
                    "     gl_FragColor = finalPixel;\n" +
                    " }";

    /**
     * States of runOpenGLTask: init builds GL objects once, the run state re-renders the mask, and
     * commit applies it and then returns to the run state. kTaskNone is never assigned in this
     * class.
     */
    private enum OpenGLTask {
        kTaskNone,
        kTaskInit,
        kTaskRunRectTool,
        kTaskCommitAction
    }

    /**
     * Which part of the shape a drag edits: one edge, one corner, the whole shape, or nothing.
     */
    private enum RectTouchType {
        kRectTouchTypeNone,
        kRectTouchTypeTop,
        kRectTouchTypeLeft,
        kRectTouchTypeBottom,
        kRectTouchTypeRight,
        kRectTouchTypeTopLeft,
        kRectTouchTypeTopRight,
        kRectTouchTypeBottomLeft,
        kRectTouchTypeBottomRight,
        kRectTouchTypeMove
    }

    private iRGLProgram shapeProgram;

    /**
     * Direct native-order buffers for a full-screen quad, handed to glVertexAttribPointer on every
     * render.
     */
    private FloatBuffer mTextureCoordinatesInverted;
    private FloatBuffer mImageVertices;

    /**
     * Copy of the foreground taken at init, at each commit and at each outside change. Its texture
     * is what the shader samples, and its size converts normalized coordinates to image pixels.
     */
    private iRGLImage sourceImage;

    //Rect
    private boolean rectExists;
    /**
     * True while a finger is down; together with rectExists it decides whether renderTarget and
     * draw do anything.
     */
    private boolean isDrawing;
    RectTouchType currentTouchType;

    /**
     * Grip hit radius in image pixels at zoom 1; arePointsNear divides it by mZoomScale.
     */
    private float kThresholdDistance = 40.0f;

    /**
     * touchesBegan and touchesMoved take the write lock and renderTarget takes the read lock, so
     * the uniforms never mix corner values from before and after one touch update.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;

    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int inputTextureLocation;

    private int rectOriginLocation;
    private int rectSizeLocation;
    private int featherLocation;

    /**
     * Corners of the shape in normalized image coordinates, 0 to 1 across the image. touchesMoved
     * keeps bottomRightPoint at least two image pixels right of and below topLeftPoint.
     */
    private PointF topLeftPoint = new PointF();
    private PointF bottomRightPoint = new PointF();
    /**
     * Position of the previous touch event; each move adds the delta from it to the dragged corner
     * or edge.
     */
    private PointF lastTouchPoint = new PointF();

    private Paint mWhitePaint = new Paint();
    private Paint mBluePaint;
    private Paint mBlackPaint;

    private RectF paintRect;

    /**
     * Time of the last touch-up on an existing shape, in milliseconds. It starts at 0, so the
     * first tap never counts as a double tap.
     */
    private long mLastTouchUpTime;

    @Override
    public void runOpenGLTask() {
        // Init must run before any render, since renderTarget uses the shapeProgram, attribute
        // locations and sourceImage created here.
        if (mCurrentTask == OpenGLTask.kTaskInit) {
            initShapeProgram();
            initTarget();

            mCurrentTask = OpenGLTask.kTaskRunRectTool;
        } else if (mCurrentTask == OpenGLTask.kTaskRunRectTool) {
            renderTarget();
        } else if (mCurrentTask == OpenGLTask.kTaskCommitAction) {
            // The foreground is copied again before committing so the mask is applied to the
            // current image.
            sourceImage.copyImage(iRAppData.getAppData().getForeground());
            commitMaskAction();
            iRInfoView.showInfo("Mask accepted");
            mCurrentTask = OpenGLTask.kTaskRunRectTool;
        }
    }

    /**
     * Sets up three paints for the overlay: a translucent black wide stroke under a thin white
     * stroke for outlines, and a solid blue fill for grip centres. Widths are in device pixels.
     */
    public iRMaskRect() {
        super();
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

        paintRect = new RectF();

        initVertices();
    }

    private void initVertices() {
        // Texture coordinates pair with imageVertices vertex by vertex, in triangle-strip order,
        // so the quad samples the whole texture.
        float textureCoordinatesInverted[] = {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        };

        float imageVertices[] = {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f
        };

        // Four bytes per float; the buffer is direct and in native order for GL to read it, and
        // position(0) rewinds after put so GL reads from the first vertex.
        mTextureCoordinatesInverted = ByteBuffer.allocateDirect(textureCoordinatesInverted.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTextureCoordinatesInverted.put(textureCoordinatesInverted).position(0);

        mImageVertices = ByteBuffer.allocateDirect(imageVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mImageVertices.put(imageVertices).position(0);
    }

    public void initTarget() {
        iRGLImage image = iRAppData.getAppData().getForeground();

        // Resets the whole mask target to 1,1,1,1 before any shape is drawn into it.
        iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);

        sourceImage = new iRGLImage(image.getSize());
        sourceImage.copyImage(image);
    }

    private void initShapeProgram() {
        // The shader is picked once from mIsEllipse; the rest of the setup is shared, since both
        // fragment shaders declare the same uniforms.
        if (mIsEllipse) {
            shapeProgram = new iRGLProgram(kShapeVertexShader, kEllipseFragmentShader);
        } else {
            shapeProgram = new iRGLProgram(kShapeVertexShader, kRectFragmentShader);
        }

        // Attributes are added before link so the program can bind them.
        shapeProgram.addAttribute("position");
        shapeProgram.addAttribute("inputTextureCoordinate");

        // On a failed link the program, vertex and fragment logs are written and no locations are
        // looked up.
        if (!shapeProgram.link()) {

            iRUtility.notifyLinkFailed("Rect");
            String progLog = shapeProgram.programLog();
            Log.e("RectMask", progLog);

            String vertLog = shapeProgram.vertexShaderLog();
            Log.e("RectMask", vertLog);

            String fragLog = shapeProgram.fragmentShaderLog();
            Log.e("RectMask", fragLog);

        } else {
            positionLocation = shapeProgram.attributeIndex("position");
            inputTextureCoordinateLocation = shapeProgram.attributeIndex("inputTextureCoordinate");

            inputTextureLocation = shapeProgram.uniformIndex("inputTexture");

            rectOriginLocation = shapeProgram.uniformIndex("rectOrigin");
            rectSizeLocation = shapeProgram.uniformIndex("rectSize");

            featherLocation = shapeProgram.uniformIndex("feather");

            // Attribute arrays are enabled once here; renderTarget only sets their pointers each
            // frame.
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
        }
    }

    @Override
    public void touchesBegan(PointF point) {
        writeLock.lock();

        isDrawing = true;

        // A first touch with no shape starts a new one two image pixels wide and high at the touch
        // point and drags its bottom-right corner, so the shape grows from where the finger
        // landed.
        if (!rectExists) {
            topLeftPoint.x = point.x;
            topLeftPoint.y = point.y;
            bottomRightPoint.x = point.x + 2.0f / sourceImage.getSize().width;
            bottomRightPoint.y = point.y + 2.0f / sourceImage.getSize().height;

            currentTouchType = RectTouchType.kRectTouchTypeBottomRight;
        } else {
            currentTouchType = getTouchType(point);
        }

        lastTouchPoint.x = point.x;
        lastTouchPoint.y = point.y;

        writeLock.unlock();
    }

    @Override
    public void touchesMoved(PointF point) {
        writeLock.lock();

        // A touch that began outside every grip and outside the shape ignores all moves until the
        // next touch begins.
        if (currentTouchType == RectTouchType.kRectTouchTypeNone) {
            writeLock.unlock();
            return;
        }

        float deltaMoveX = point.x - lastTouchPoint.x;
        float deltaMoveY = point.y - lastTouchPoint.y;

        isDrawing = true;

        // Each case moves only the coordinates its grip controls; the top-right and bottom-left
        // corners each map to one coordinate of each stored point.
        switch(currentTouchType) {
            case  kRectTouchTypeTopLeft:
                topLeftPoint.x += deltaMoveX;
                topLeftPoint.y += deltaMoveY;
                break;
            case kRectTouchTypeTopRight:
                bottomRightPoint.x += deltaMoveX;
                topLeftPoint.y += deltaMoveY;
                break;
            case kRectTouchTypeBottomLeft:
                topLeftPoint.x += deltaMoveX;
                bottomRightPoint.y += deltaMoveY;
                break;
            case kRectTouchTypeBottomRight:
                bottomRightPoint.x += deltaMoveX;
                bottomRightPoint.y += deltaMoveY;
                break;
            case kRectTouchTypeTop:
                topLeftPoint.y += deltaMoveY;
                break;
            case kRectTouchTypeLeft:
                topLeftPoint.x += deltaMoveX;
                break;
            case kRectTouchTypeBottom:
                bottomRightPoint.y += deltaMoveY;
                break;
            case kRectTouchTypeRight:
                bottomRightPoint.x += deltaMoveX;
                break;
            case kRectTouchTypeMove:
                topLeftPoint.x += deltaMoveX;
                topLeftPoint.y += deltaMoveY;
                bottomRightPoint.x += deltaMoveX;
                bottomRightPoint.y += deltaMoveY;
                break;
            default:
                break;
        }

        lastTouchPoint.x = point.x;
        lastTouchPoint.y = point.y;

        // Only bottomRightPoint is pushed, so dragging the top-left corner past the bottom-right
        // one carries that corner along and keeps the size at least two pixels. For a
        // 1000-pixel-wide image the minimum width is 0.002.
        bottomRightPoint.x = Math.max(topLeftPoint.x + 2.0f /sourceImage.getSize().width, bottomRightPoint.x);
        bottomRightPoint.y = Math.max(topLeftPoint.y + 2.0f /sourceImage.getSize().height, bottomRightPoint.y);

        writeLock.unlock();
    }

    @Override
    public void touchesEnded(PointF point) {
        writeLock.lock();

        isDrawing = false;

        // With a shape in place, a touch-up counts toward a double tap. Two ups at 1000 ms and
        // 1250 ms differ by 250, below 300, so the second one sets the commit task and clears
        // rectExists.
        if (rectExists) {
            Calendar calendar = Calendar.getInstance();
            long milisecons = calendar.getTimeInMillis();

            // a second tap within 300 ms commits the mask
            boolean isDoubleTap = false;
            if (milisecons - mLastTouchUpTime < 300) {
                isDoubleTap = true;
            }
            mLastTouchUpTime = milisecons;

            if (isDoubleTap) {
                mCurrentTask = OpenGLTask.kTaskCommitAction;
                rectExists = false;
            }

            // The lock is released before calling into the activity, which then receives the
            // updated rectExists.
            writeLock.unlock();

            MainActivity.getActivity().enableApplyButton(rectExists);
        } else {
            // A newly drawn shape is kept only if both sides exceed 10 image pixels; a 0.005 by
            // 0.02 shape on a 1000 by 1000 image is 5 by 20 pixels and is dropped.
            if (!rectExists) {
                float deltaX = (bottomRightPoint.x - topLeftPoint.x) * sourceImage.getSize().width;
                float deltaY = (bottomRightPoint.y - topLeftPoint.y) * sourceImage.getSize().height;

                if (deltaX > 10.0f && deltaY > 10) {
                    rectExists = true;
                }

                MainActivity.getActivity().enableApplyButton(rectExists);
            }

            writeLock.unlock();
        }
    }

    @Override
    public void touchesCancelled(PointF point) {
        isDrawing = false;
    }

    @Override
    public void applyIfAvailable() {
        // Does nothing when no shape exists; otherwise the next runOpenGLTask commits the mask.
        if (rectExists) {
            rectExists = false;
            isDrawing = false;

            mCurrentTask = OpenGLTask.kTaskCommitAction;
        }
    }

    /**
     * Tests grips in a fixed order, corners before edge midpoints, with bottom-right first. When
     * the shape is small enough for grips to overlap, bottom-right wins and the shape can still be
     * enlarged. A point strictly inside the shape but near no grip moves the whole shape.
     */
    private RectTouchType getTouchType(PointF point) {
        PointF bottomLeftCorner = new PointF(topLeftPoint.x, bottomRightPoint.y);
        PointF topRightCorner = new PointF(bottomRightPoint.x, topLeftPoint.y);

        PointF top = new PointF((topLeftPoint.x + topRightCorner.x)/2, topLeftPoint.y);
        PointF left = new PointF(topLeftPoint.x, (topLeftPoint.y + bottomLeftCorner.y)/2);
        PointF bottom = new PointF((bottomLeftCorner.x + bottomRightPoint.x)/2, bottomLeftCorner.y);
        PointF right = new PointF(topRightCorner.x, (topRightCorner.y + bottomRightPoint.y)/2);

        RectTouchType touchType;

        if (arePointsNear(point, bottomRightPoint)) {
            touchType = RectTouchType.kRectTouchTypeBottomRight;
        } else if (arePointsNear(point, topLeftPoint)) {
            touchType = RectTouchType.kRectTouchTypeTopLeft;
        } else if (arePointsNear(point, topRightCorner)) {
            touchType = RectTouchType.kRectTouchTypeTopRight;
        } else if (arePointsNear(point, bottomLeftCorner)) {
            touchType = RectTouchType.kRectTouchTypeBottomLeft;
        } else if (arePointsNear(point, top)) {
            touchType = RectTouchType.kRectTouchTypeTop;
        } else if (arePointsNear(point, left)) {
            touchType = RectTouchType.kRectTouchTypeLeft;
        } else if (arePointsNear(point, bottom)) {
            touchType = RectTouchType.kRectTouchTypeBottom;
        } else if (arePointsNear(point, right)) {
            touchType = RectTouchType.kRectTouchTypeRight;
        } else if (point.x > topLeftPoint.x &&
                point.x < bottomRightPoint.x &&
                point.y > topLeftPoint.y &&
                point.y < bottomRightPoint.y) {

            touchType = RectTouchType.kRectTouchTypeMove;
        } else {

            // A touch outside the shape still sets isDrawing, so rendering and the overlay
            // continue while the finger is down.
            isDrawing = true;
            touchType = RectTouchType.kRectTouchTypeNone;
        }

        return touchType;
    }

    private boolean arePointsNear(PointF point1, PointF point2) {
        // Differences are scaled to image pixels per axis, so the test is a circle in image pixels
        // even on non-square images. At zoom 2 the limit is 20 pixels; a point 0.01 and 0.01 away
        // on a 1000 by 1000 image is about 14.1 pixels and counts as near.
        float sx = sourceImage.getSize().width, sy = sourceImage.getSize().height;

        float distance = (float)Math.sqrt((point1.x - point2.x) * (point1.x - point2.x) * sx * sx
                + (point1.y - point2.y) * (point1.y - point2.y) * sy * sy);

        return distance <= kThresholdDistance / mZoomScale;
    }

    private void renderTarget() {
        // Holds the read lock for the whole draw so the corner points cannot change between the
        // origin and size uniforms.
        if (rectExists || isDrawing) {
            readLock.lock();

            // The bound framebuffer is saved and rebound at the end so the caller's render state
            // is left as found.
            int[] currentFBO = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);

            // mShapeFeather is treated as a percentage; 50 becomes 0.5.
            float feather = iRAppData.getAppData().mShapeFeather / 100.0f;

            shapeProgram.use();

            iRGLRenderTarget finalTarget = iRAppData.getAppData().maskTarget;

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, finalTarget.getFBO());
            GLES20.glViewport(0, 0, (int)finalTarget.getTargetImage().getSize().width, (int)finalTarget.getTargetImage().getSize().height);

            // Unit 2 holds the source texture and is matched by the sampler uniform value 2; the
            // unit is unbound again afterwards.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceImage.getTextureID());

            GLES20.glUniform1i(inputTextureLocation, 2);

            GLES20.glUniform2f(rectOriginLocation, topLeftPoint.x, topLeftPoint.y);
            GLES20.glUniform2f(rectSizeLocation, bottomRightPoint.x - topLeftPoint.x, bottomRightPoint.y - topLeftPoint.y);

            GLES20.glUniform1f(featherLocation, feather);

            // Blending is off so the shader's alpha replaces the target's alpha instead of mixing
            // with it.
            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mImageVertices);
            GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinatesInverted);

            // only the alpha channel of the mask is written
            GLES20.glColorMask(false, false, false, true);

            // The quad covers the whole target, so every mask pixel is rewritten each frame from
            // the current shape.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Color writes are restored so later drawing in the same context writes all channels.
            GLES20.glColorMask(true, true, true, true);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);

            readLock.unlock();
        }
    }

    @Override
    public void maskChangedOutside() {
        // Keeps the sampled image in step when the foreground changes outside this tool.
        iRGLImage image = iRAppData.getAppData().getForeground();
        sourceImage.copyImage(image);
    }

    @Override
    public void draw(Canvas canvas) {
        if (rectExists || isDrawing) {

            // mx and my map normalized coordinates to view pixels: image size times the view
            // scale.
            float mx = mScale.x * sourceImage.getSize().width;
            float my = mScale.y * sourceImage.getSize().height;
            paintRect.left = topLeftPoint.x * mx;
            paintRect.top = topLeftPoint.y * my;
            paintRect.right = bottomRightPoint.x * mScale.x * sourceImage.getSize().width;
            paintRect.bottom = bottomRightPoint.y * mScale.y * sourceImage.getSize().height;

            // The wide translucent black stroke goes first and the thin white one over it, so the
            // outline shows on light and dark images. paintRect is reused by drawGrip, so the
            // outline must be drawn before the grips.
            canvas.drawRect(paintRect, mBlackPaint);
            canvas.drawRect(paintRect, mWhitePaint);

            float cornerWidth = iRAppData.getDevicePixels(15.0f);
            float cornerHeight = iRAppData.getDevicePixels(15.0f);

            // Edge grips are 21 by 15 device pixels. Width and height are swapped for the top and
            // bottom grips so each grip lies along its edge.
            float midWidth = iRAppData.getDevicePixels(15.0f);
            float midHeight = iRAppData.getDevicePixels(21.0f);

            drawGrip(canvas, topLeftPoint.x * mx, topLeftPoint.y * my, cornerWidth, cornerHeight);
            drawGrip(canvas, bottomRightPoint.x * mx, bottomRightPoint.y * my, cornerWidth, cornerHeight);

            drawGrip(canvas, bottomRightPoint.x * mx, topLeftPoint.y * my, cornerWidth, cornerHeight);
            drawGrip(canvas, topLeftPoint.x * mx, bottomRightPoint.y * my, cornerWidth, cornerHeight);

            drawGrip(canvas, (topLeftPoint.x + bottomRightPoint.x) * mx * 0.5f, topLeftPoint.y * my, midHeight, midWidth);
            drawGrip(canvas, (topLeftPoint.x + bottomRightPoint.x) * mx * 0.5f, bottomRightPoint.y * my, midHeight, midWidth);

            drawGrip(canvas, topLeftPoint.x * mx, (topLeftPoint.y + bottomRightPoint.y) * my * 0.5f, midWidth, midHeight);
            drawGrip(canvas, bottomRightPoint.x * mx, (topLeftPoint.y + bottomRightPoint.y) * my * 0.5f, midWidth, midHeight);
        }
    }

    /**
     * Draws an outlined box centred on the point, then fills it in blue inset by half a device
     * pixel so the white stroke stays visible.
     */
    private void drawGrip(Canvas canvas, float cx, float cy, float width, float height) {
        paintRect.left = cx - width / 2.0f;
        paintRect.top = cy - height / 2.0f;
        paintRect.right = width / 2.0f + cx;
        paintRect.bottom = height / 2.0f + cy;

        canvas.drawRect(paintRect, mBlackPaint);
        canvas.drawRect(paintRect, mWhitePaint);

        paintRect.inset(iRAppData.getDevicePixels(0.5f), iRAppData.getDevicePixels(0.5f));

        canvas.drawRect(paintRect, mBluePaint);
    }

    @Override
    public void willDestroy() {
        if (rectExists) {
        }
    }
}
