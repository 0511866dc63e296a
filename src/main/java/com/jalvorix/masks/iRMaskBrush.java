package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.iRAppData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Brush and eraser mask tool, and the base of iRMaskSmartBrush. Touches are queued on the UI thread
 * and stamped on the GL thread as dabs of a 64x64 brush texture along each stroke segment into the
 * mask target, whose alpha they only multiply down; the stroke is committed when the touch ends.
 * The eraser is this same brush: iRMaskView inverts isNegativeMask for it, and iRMaskMerger then
 * restores instead of removing, so the brush itself never reads isNegativeMask.
 */
public class iRMaskBrush extends iRMaskTool {
    /**
     * kTaskInit is the starting state, so the first GL call sets everything up.
     */
    protected enum OpenGLTask {kTaskNone,kTaskInit,kTaskRunBrush,kTaskUpdateBrush,kTaskCommitAction}

    public iRMaskBrush() {
        super();
        // Translucent red for the outline circle drawn while a stroke is in progress.
        redPaint.setColor(Color.argb(100,255,0,0));
        redPaint.setStyle(Paint.Style.FILL);
    }

    protected float mPointSize;
    private float mBrushSizeForDraw;


    private iRGLImage brushImage;

    private PointF drawAtPoint;
    protected boolean isDrawing;

    public boolean mIsEraser = false;

    iRSize actualSize;

    iRGLRenderTarget mRenderTarget;
    protected  int positionLocation;
    protected  int textureCoordinateLocation;
    protected  int inputTextureLocation;

    private iRGLProgram mBrushProgram;
    // Distance along the current segment at which the next dab goes; what is left of the spacing
    // at the end of one segment carries over to the next, so the dabs stay evenly spaced.
    private float mDabOffset;
    /**
     * One quad of 4 x,y vertices, refilled for every dab.
     */
    private FloatBuffer mDabVertices;
    // Set by updateParams on the UI thread; runOpenGLTask turns it into kTaskUpdateBrush.
    private volatile boolean mBrushNeedsUpdate;

    private FloatBuffer txTextureCoordinatesInverted,txPOTTextureCoordinatesInverted, txImageVertices;

    private void initVertices() {

        // Vertices of full Texture Space

        // Texture coordinates for 2D texture (inverted)
        float textureCoordinatesInverted[] = { 0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f };

        // Texture coordinates for 2D texture - Power Of Two (inverted)
        float POTTextureCoordinatesInverted[] = { 0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f };

        // Vertices of full image bounds
        float imageVertices[] = {-1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f };

        txTextureCoordinatesInverted = ByteBuffer.allocateDirect(textureCoordinatesInverted.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        txTextureCoordinatesInverted.put(textureCoordinatesInverted).position(0);

        txPOTTextureCoordinatesInverted = ByteBuffer.allocateDirect(POTTextureCoordinatesInverted.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        txPOTTextureCoordinatesInverted.put(POTTextureCoordinatesInverted).position(0);


        txImageVertices = ByteBuffer.allocateDirect(imageVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        txImageVertices.put(imageVertices).position(0);

    }

    /**
     * The mask target is filled with full alpha in red before first use, so brush dabs, which only
     * multiply alpha down, start from an unmasked image.
     */
    public  void initTarget() {

        iRGLImage fullImage = iRAppData.getAppData().getForeground();
        iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1,1,1,1);
        actualSize = fullImage.getSize();

        mRenderTarget = iRAppData.getAppData().maskTarget;
    }
    static String brushVertexShader =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "   gl_Position = position;\n" +
                    "   textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";



    /**
     * Draws the brush texture as it is; the blending in drawBrushFrom multiplies its alpha into the
     * mask.
     */
    static String brushTextureFragmentShader =
            " varying highp vec2 textureCoordinate;\n" +
                    " uniform sampler2D inputTexture;\n" +
                    " \n" +
                    " void main()\n" +
                    " {\n" +
                    "     gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
                    " }\n";

    /**
     * Builds the textured-quad program for the dabs. iRMaskSmartBrush replaces it with its
     * colour-distance program.
     */
    protected void initBrushProgram()
    {
        mBrushProgram = new iRGLProgram(brushVertexShader, brushTextureFragmentShader);
        mBrushProgram.addAttribute("position");
        mBrushProgram.addAttribute("inputTextureCoordinate");

        if (!mBrushProgram.link())
        {
            iRUtility.notifyLinkFailed("Brush");
            Log.e("BrushMask", mBrushProgram.programLog());
            Log.e("BrushMask", mBrushProgram.vertexShaderLog());
            Log.e("BrushMask", mBrushProgram.fragmentShaderLog());
        }
        else
        {
            positionLocation = mBrushProgram.attributeIndex("position");
            textureCoordinateLocation = mBrushProgram.attributeIndex("inputTextureCoordinate");
            inputTextureLocation = mBrushProgram.uniformIndex("inputTexture");

            // Enabled once here. drawBrushFrom only sets the pointers for each draw.
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        }
        // 8 floats of 4 bytes each, one quad. It is allocated even when linking failed.
        mDabVertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Called from the touch handlers. It turns a touch normalised to 0..1 into foreground pixels
     * and hands it to the GL thread through a concurrent queue. Example: 0.5 on a 3000-wide
     * foreground becomes x = 1500.
     */
    private void enqueueWithTouchType(PointF inTouchPoint,iRTouchEventQueueNode.TouchType aTouchType)
    {
        iRTouchEventQueueNode atouchNode = new iRTouchEventQueueNode();
        iRGLImage fullImage = iRAppData.getAppData().getForeground();
        // The cast truncates to whole pixels; a touch of exactly 1.0 maps to width, one past the
        // last pixel.
        Point atouchPoint = new Point((int)(inTouchPoint.x*fullImage.getSize().width),(int)(inTouchPoint.y*fullImage.getSize().height));

        atouchNode.point = atouchPoint;
        atouchNode.touchType = aTouchType;
        mTouchQueue.offer(atouchNode);
    }

    /**
     * Filled on the UI thread and drained on the GL thread; this queue carries every touch between
     * them.
     */
    Queue<iRTouchEventQueueNode> mTouchQueue = new ConcurrentLinkedQueue<iRTouchEventQueueNode>();

    private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;


    @Override
    public void touchesBegan(PointF inTouchPoint)
    {
        // drawAtPoint stays normalised 0..1; draw scales it itself.
        this.drawAtPoint = inTouchPoint;
        isDrawing = true;
        showMagnifier(true);
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeBegan);
    }

    @Override
    public void touchesMoved(PointF inTouchPoint)
    {
        this.drawAtPoint = inTouchPoint;
        showMagnifier(true);
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeMoved);
    }

    @Override
    public void touchesEnded(PointF inTouchPoint)
    {
        // isDrawing is cleared here on the UI thread so the outline disappears at once, before the
        // GL thread processes the event.
        isDrawing = false;
        showMagnifier(false);
        this.drawAtPoint = inTouchPoint;
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeEnded);
    }

    @Override
    public void touchesCancelled(PointF inTouchPoint)
    {
        isDrawing = false;
        showMagnifier(false);
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeCancelled);
    }

    private Point lastTouchPoint = new Point();
    private Point currentTouchPoint = new Point();
    private Point pointA = new Point();
    private Point pointB = new Point();
    private PointF pointTmp = new PointF();

    private int numberOfMoves;
    /**
     * Runs on the GL thread and performs one step per call: setup, the queued touch events up to
     * the end of a stroke, a commit, or a brush rebuild. Commit and rebuild return to
     * kTaskRunBrush, so touches still queued wait for a later call.
     */
    @Override
    protected  void runOpenGLTask()
    {
        // updateParams only raises a flag; the task is switched here on the GL thread, so a
        // pending init or commit is never overwritten from the UI thread.
        if(mBrushNeedsUpdate && mCurrentTask == OpenGLTask.kTaskRunBrush) {
            mBrushNeedsUpdate = false;
            mCurrentTask = OpenGLTask.kTaskUpdateBrush;
        }
        // Program, target and vertices must exist before createBrush and before any touch is
        // processed. Touches that arrive earlier stay in the queue.
        if(mCurrentTask == OpenGLTask.kTaskInit) {
            initBrushProgram();
            initTarget();
            initVertices();

            // The point size uses the zoom at this moment; a later zoom change takes effect only
            // after updateParams asks for a rebuild.
            createBrush(iRAppData.getAppData().mZoomScale);
            mCurrentTask =  OpenGLTask.kTaskRunBrush;
        }
        else if(mCurrentTask== OpenGLTask.kTaskRunBrush) {
            iRTouchEventQueueNode aTouchEvent;
            // The task is re-checked before each poll. An end or cancel switches to
            // kTaskCommitAction, and the rest of the queue waits, so the commit runs before the
            // next stroke's events.
            while(mCurrentTask == OpenGLTask.kTaskRunBrush && (aTouchEvent = mTouchQueue.poll()) != null) {
                switch (aTouchEvent.touchType) {
                    case kTouchTypeBegan:
                        processTouchesBegan(aTouchEvent.point);
                        break;
                    case kTouchTypeMoved:
                        processTouchesMoved(aTouchEvent.point);
                        break;
                    case kTouchTypeEnded:
                        processTouchesEnded(aTouchEvent.point);
                        break;
                    case kTouchTypeCancelled:
                        processTouchesCancelled(aTouchEvent.point);
                        break;
                }
            }
        }
        else if(mCurrentTask== OpenGLTask.kTaskCommitAction) {
            commitMaskAction();
            mCurrentTask = OpenGLTask.kTaskRunBrush;
        }
        else if(mCurrentTask== OpenGLTask.kTaskUpdateBrush) {
            createBrush(iRAppData.getAppData().mZoomScale);
            mCurrentTask = OpenGLTask.kTaskRunBrush;
        }

    }

    protected void processTouchesBegan(Point aTouchPoint) {


        currentTouchPoint.x = aTouchPoint.x;
        currentTouchPoint.y = aTouchPoint.y;

        lastTouchPoint.x = currentTouchPoint.x;
        lastTouchPoint.y = currentTouchPoint.y;

        // The first dab of a stroke goes on its first point.
        mDabOffset = 0;
        // Counts segments for the short-stroke check in processTouchesCancelled.
        numberOfMoves = 0;
    }

    protected void processTouchesMoved(Point aTouchPoint) {


        currentTouchPoint.x = aTouchPoint.x;
        currentTouchPoint.y = aTouchPoint.y;

        // With mDabOffset 0, the first move also puts a dab on the Began point.
        drawBrushFrom(lastTouchPoint, currentTouchPoint);

        lastTouchPoint.x = currentTouchPoint.x;
        lastTouchPoint.y = currentTouchPoint.y;
        numberOfMoves++;
    }

    private void processTouchesEnded(Point aTouchPoint) {


        currentTouchPoint.x = aTouchPoint.x;
        currentTouchPoint.y = aTouchPoint.y;

        // The last segment is drawn first; the commit then runs on the next GL call.
        drawBrushFrom(lastTouchPoint, currentTouchPoint);
        mCurrentTask = OpenGLTask.kTaskCommitAction;


    }

    private void processTouchesCancelled(Point aTouchPoint) {
        isDrawing = false;

        currentTouchPoint.x = aTouchPoint.x;
        currentTouchPoint.y = aTouchPoint.y;

        // With very few moves, reset the mask instead of committing the stroke.
        if(numberOfMoves < 20)
        {
            // The whole target goes back to full alpha, which discards the dabs of this stroke,
            // and the task stays kTaskRunBrush.
            iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1,1,1,1);
            return;
        }

        // Longer strokes keep their last segment and are committed like an ended one.
        drawBrushFrom(lastTouchPoint, currentTouchPoint);

        mCurrentTask = OpenGLTask.kTaskCommitAction;
    }

    private Paint redPaint = new Paint();

    /**
     * Stamps dabs of the brush texture along the segment fromPoint-toPoint (foreground pixels), one
     * every getDabSpacing(mPointSize) pixels, starting mDabOffset pixels along it, so fast strokes
     * leave no gaps. Each dab is a mPointSize square multiplied into the alpha of the mask target.
     * The previous framebuffer binding is restored before returning.
     */
    protected void drawBrushFrom(Point fromPoint, Point toPoint) {
        float spacing = getDabSpacing(mPointSize);
        float[] centres = getDabCentres(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y, mDabOffset, spacing);
        // Must be the same length getDabCentres measures, or the carried offset drifts.
        float segmentLength = (float)Math.hypot(toPoint.x - fromPoint.x, toPoint.y - fromPoint.y);
        // Position of the next dab along the following segment. Example: offset 0, spacing 2.5 and
        // length 10 place 5 dabs and leave 12.5 - 10 = 2.5. With no dab, the offset only shrinks
        // by the length, so several short moves add up. This is why it runs before the early
        // return.
        mDabOffset += (centres.length / 2) * spacing - segmentLength;
        if (centres.length == 0) {
            return;
        }

        iRSize targetSize = mRenderTarget.getTargetImage().getSize();

        int[] currentFBO = new int[1];
        // Saved so the caller's framebuffer is bound again at the end.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);

        mBrushProgram.use();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRenderTarget.getFBO());
        // The viewport is the whole target, matching the normalised dab rects.
        GLES20.glViewport(0, 0, (int) targetSize.width, (int) targetSize.height);

        // Texture unit 2 is unbound again at the end.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, brushImage.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);

        // The whole brush texture on every dab.
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, txTextureCoordinatesInverted);

        // Alpha only, and new mask alpha = old mask alpha times brush alpha, as in the smart brush:
        // dabs only ever lower the mask alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE,
                GLES20.GL_SRC_COLOR, GLES20.GL_ZERO,
                GLES20.GL_SRC_COLOR);
        // The target's RGB is left as it is; only alpha is written.
        GLES20.glColorMask(false, false, false, true);

        float vertexCoords[] = new float[8];
        for (int i = 0; i < centres.length; i += 2) {
            // The dab rect in full image coordinates, normalised to 0..1 of the target.
            RectF brushRect = new RectF((centres[i] - mPointSize / 2) / targetSize.width,
                    (centres[i + 1] - mPointSize / 2) / targetSize.height,
                    (centres[i] + mPointSize / 2) / targetSize.width,
                    (centres[i + 1] + mPointSize / 2) / targetSize.height);
            convertImageVertices(vertexCoords, brushRect, targetSize);
            mDabVertices.put(vertexCoords).position(0);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mDabVertices);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        // Restores the full write mask and turns blending off for later drawing.
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
    }

    /**
     * Distance between dab centres: a quarter of the dab size, at least one pixel.
     */
    static float getDabSpacing(float pointSize) {
        // Example: 40 gives 10. Any size below 4 gives 1, so the spacing is never zero and
        // getDabCount never divides by zero.
        return Math.max(1, pointSize / 4);
    }

    /**
     * Number of dabs on a segment of the given length when the first one lies startOffset along it
     * and the rest follow every spacing up to and including its end. Example: length 10, offset
     * 0, spacing 2.5 gives 5 (at 0, 2.5, 5, 7.5 and 10).
     */
    static int getDabCount(float segmentLength, float startOffset, float spacing) {
        // The first dab lies beyond this segment, so there is none here; drawBrushFrom carries the
        // rest of the offset on.
        if (segmentLength < startOffset) {
            return 0;
        }
        // The +1 counts the dab at startOffset itself. The cast floors, so no dab lands past the
        // end.
        return (int)((segmentLength - startOffset) / spacing) + 1;
    }

    /**
     * Centres of the dabs on the segment (fromX, fromY)-(toX, toY) as x,y pairs, counted by
     * getDabCount. A segment of length 0 gets one dab at its point when startOffset is 0.
     */
    static float[] getDabCentres(float fromX, float fromY, float toX, float toY, float startOffset, float spacing) {
        float dx = toX - fromX;
        float dy = toY - fromY;
        float segmentLength = (float)Math.hypot(dx, dy);
        int count = getDabCount(segmentLength, startOffset, spacing);

        float[] centres = new float[count * 2];
        for (int i = 0; i < count; i++) {
            // t is the fraction of the segment. A zero length puts the dab on the start point and
            // avoids dividing by zero.
            float t = segmentLength > 0 ? (startOffset + i * spacing) / segmentLength : 0;
            centres[2 * i] = fromX + dx * t;
            centres[2 * i + 1] = fromY + dy * t;
        }
        return centres;
    }

    protected void convertImageVertices(float[] vertices, RectF rect, com.jalvorix.generic.iRSize size) {
        float width = size.width;
        float height = size.height;

        float maxSize = 1;

        // Maps 0..1 to clip space -1..1: left 0.25 becomes -0.5.
        vertices[0] = (rect.left / maxSize) * 2 - 1;
        vertices[1] = (rect.top / maxSize) * 2 - 1;

        vertices[2] = (rect.right / maxSize) * 2 - 1;
        vertices[3] = (rect.top / maxSize) * 2 - 1;

        vertices[4] = (rect.left / maxSize) * 2 - 1;
        vertices[5] = (rect.bottom / maxSize) * 2 - 1;

        vertices[6] = (rect.right / maxSize) * 2 - 1;
        vertices[7] = (rect.bottom / maxSize) * 2 - 1;
    }

    /**
     * Same corner order as convertImageVertices, but the coordinates stay in 0..1 texture space.
     */
    protected void convertTextureVertices(float[] vertices, RectF rect,com.jalvorix.generic.iRSize size) {
        float width = size.width;
        float height = size.height;

        float maxSize = 1;

        vertices[0] = (rect.left / maxSize);
        vertices[1] = (rect.top / maxSize);

        vertices[2] = (rect.right / maxSize);
        vertices[3] = (rect.top / maxSize);

        vertices[4] = (rect.left / maxSize);
        vertices[5] = (rect.bottom / maxSize);

        vertices[6] = (rect.right / maxSize);
        vertices[7] = (rect.bottom / maxSize);
    }

    @Override
    public void maskChangedOutside() {
        // Do nothing;
    }

    /**
     * Only raises a flag; the rebuild runs on the next GL call.
     */
    @Override
    public void updateParams() {
         mBrushNeedsUpdate = true;
    }


    /**
     * Returns drawn foreground aspect over intrinsic foreground aspect. 1 means undistorted, and a
     * different value means a fill-style fit along one axis. Example: drawn 2:1 over intrinsic 1:1
     * gives 2.
     */
    private float computeForegroundAspect()
    {
        // To tell a fill-style sizing from a fit-style sizing, compute the dimensions
        // of the background and foreground images at a common scale, based on the
        // overall background image size.
        iRSize backgroundSize = iRAppData.getAppData().getBackground().getSize();
        iRSize foregroundSize = iRAppData.getAppData().getForeground().getSize();
        iRBlendInfo fullblendInfo = iRAppData.getAppData().getBlendInfo();

        // This is the foreground drawn size (in background pixel coordinates)
        iRSize foregroundDrawSize = new iRSize(backgroundSize.width *  fullblendInfo._scale.x,backgroundSize.height *  fullblendInfo._scale.y);

        float foregroundAspect = foregroundDrawSize.width /foregroundDrawSize.height;

        // Divide this by the original foreground aspect size in order to determine if this
        // image ended up being "sized to fill" (as opposed to being "sized to fit")
        return foregroundAspect / (foregroundSize.width / foregroundSize.height);
    }
    /**
     * Rebuilds the brush image and mPointSize from the current pressure, smoothness, size and
     * zoom. Runs at init and whenever updateParams asks for it. The 5 extra device pixels keep the
     * brush from becoming zero-sized.
     */
    private void createBrush(float inZoomScale) {
        // Compute what size the brush has to be (in pixels) when the
        // zoom of the foreground image occurs
        float brushPressure = iRAppData.getAppData().mBrushPressure / 100.0f;
        // Both settings are percentages turned into 0..1; 50 becomes 0.5.
        float brushSmoothness = (float)iRAppData.getAppData().mBrushSmoothness / 100;
        float brushSize = iRAppData.getDevicePixels(iRAppData.getAppData().mBrushSize) + 5;
        float foregroundAspect = computeForegroundAspect();
        createBrush(brushSmoothness, brushPressure,foregroundAspect);
        // mPointSize is in foreground pixels for the dabs, while mBrushSizeForDraw stays in screen
        // pixels for the outline; both come from the same brushSize.
        mPointSize = getPointSizeForScreenSize(brushSize, inZoomScale,mCanvasSize);
        mBrushSizeForDraw = brushSize;
    }

    /**
     * Builds a 64x64 RGBA brush. The ellipse is inset along one axis to match the foreground
     * aspect. Example: aspect 0.5 insets by (64 - 32) / 2 = 16 vertically, giving rect (0, 16, 64,
     * 48).
     */
    private void createBrush(float smoothness, float pressure,float outscalefactor) {

        int W = 64, H = 64;

        iRGLImage brushImage = new iRGLImage(new iRSize(W, H));
        // The eraser starts from alpha 0 and the brush from alpha 1. fillBrushPixels then writes
        // every byte of the pixel representation.
        if(this.mIsEraser) {
            brushImage.fillWithColorRed(0, 0, 0, 0);
        }
        else {
            brushImage.fillWithColorRed(0, 0, 0, 1);
        }

        iRImage brushImageIRImage = brushImage.getPixelRepresentation();

        // Writes into this array reach brushImageIRImage, from which the new texture is built.
        byte[] cpix = brushImageIRImage.getPixelBuffer().array();

        fillBrushPixels(cpix, W, H, smoothness, pressure, outscalefactor, this.mIsEraser);

        // Now create the brushImage
        if(this.brushImage!= null)
        {
            this.brushImage.close();
        }
        this.brushImage = new iRGLImage(brushImageIRImage);

    }

    /**
     * The CPU part of createBrush: fills W x H RGBA pixels (R first) with the brush. Inside the
     * ellipse the intensity comes from getEllipseIntensity; the brush stores RGB = A = 255 -
     * intensity, the eraser A = intensity.
     */
    static void fillBrushPixels(byte[] cpix, int W, int H, float smoothness, float pressure, float outscalefactor, boolean isEraser) {

        // define a rect based on w and exp that is smaller than all of this
        RectF rect  = new RectF(0, 0, W, H);

        float foregroundAspect =  outscalefactor;

        // Aspect 2 takes the other branch and insets x by (64 - 32) / 2 = 16, giving (16, 0, 48,
        // 64).
        if(foregroundAspect < 1) {
            rect.inset(0, (H - H*foregroundAspect) / 2);
        }
        else {
            rect.inset((W - W/foregroundAspect) / 2, 0);
        }

        // For each pixel, compute its intensity inside the ellipse. The opacity
        // is specified by the pressure (which is 0 to 1). The smoothness
        // is the area that is given for the falloff
        int p = 0;
        for (int j = 0; j < H; j++)
        {
            for (int i = 0; i < W; i++)
            {
                // Outside the ellipse the intensity is 0, so the brush stores alpha 255 and its
                // dab leaves the mask unchanged. At the core with pressure 1 it stores 0, which
                // clears the mask there.
                int intensity = (getEllipseIntensity(rect, i, j, smoothness, pressure));

                // getEllipseIntensity returns a signed byte, but (255 - intensity) & 0xFF keeps the
                // right low 8 bits anyway: intensity -1 (meaning 255) gives 256 & 0xFF = 0.
                byte colorByte = (byte) (255 - intensity & 0xFF);
                cpix[p + 2] = colorByte;
                cpix[p + 1] = colorByte;
                cpix[p] = colorByte;
                // The following handles the freehand/erase conditional
                byte intensityByte = (byte)(intensity & 0xFF);
                // The eraser stores the intensity itself as alpha; the normal brush stores its
                // inverse.
                if(isEraser) {
                    // Eraser alpha is 0 outside the ellipse and up to 255 * pressure inside it.
                    cpix[p + 3] = intensityByte;
                } else {
                    cpix[p + 3] = (byte) (255 - intensity & 0xFF);
                }
                p += 4;
            }
        }
    }

    /**
     * Returns 0 outside the ellipse, maxIntensity inside the soft start, and a linear ramp in
     * squared distance in between. Example: H = 64 gives R2 = 1024; smoothness 0.5 gives softStart
     * = 512; D2 = 768 with pressure 1 gives 255 - 255 * 256 / 512 = 127.
     */
    static byte getEllipseIntensity( RectF BBox, int inX, int inY, float inSmoothness, float inPressure  ) {

        // Scale the x distance by the box aspect so the ellipse becomes a circle.
        // Distances are kept squared to avoid a square root.

        int maxIntensity  = (int)(255 * inPressure);

        float BoxWidth  = BBox.right - BBox.left;
        float BoxHeight = BBox.bottom - BBox.top;

        // Multiplying dx by height over width makes the x radius BoxWidth / 2 and the y radius
        // BoxHeight / 2, so both edges meet R2 below.
        float Aspect  = BoxHeight / BoxWidth;
        float xc  = BBox.left + BoxWidth/2;
        float yc  = BBox.top + BoxHeight/2;

        float dx  = (inX - xc) * Aspect;
        float dy  = (inY - yc);

        // Distance from the center; this final distance value is still squared
        float D2  = (dx * dx + dy * dy);

        // Squared radius
        float R2  = BoxHeight * BoxHeight * 0.25f;

        byte valueB = 0;
        // A pixel with D2 equal to R2 counts as outside and gets 0.
        if (D2 < R2)
        {
            // Inside this squared distance the full intensity is used.
            float softStart = R2 * (1 - inSmoothness);
            // Smoothness 0 makes softStart = R2, so every inside pixel takes this branch and R2 -
            // softStart is never 0 in the ramp. Smoothness 1 makes softStart 0 and turns the whole
            // ellipse into a ramp.
            if (D2 < softStart)
            {
                // maxIntensity 255 becomes byte -1; callers mask the result with 0xFF.
                valueB = (byte)maxIntensity;
            }
            else {
                // Linear falloff from maxIntensity down to zero towards the edge
                int valueI = (int)(maxIntensity - (maxIntensity * (D2 - softStart)) / (R2 - softStart));
                valueB = (byte)(valueI & 0xFF);

            }
        }
        return valueB;

    }

    /**
     * Converts an on-screen brush size into foreground pixels. It works along the axis where the
     * background fills the canvas, divides by zoom, and maps background pixels to foreground
     * pixels through the blend scale. In foreground view mode the scale is 1 and the background is
     * taken as the foreground.
     */
    private float getPointSizeForScreenSize(float inInstrinscicBrushSizePixels, float inZoomScale, iRSize inCanvasSize) {

        // The number of pixels in the full size image
        iRSize fullSize = iRAppData.getAppData().getForeground().getSize();
        iRSize backgroundSize = iRAppData.getAppData().getBackground().getSize();


        // A copy, so the scale can be overridden below without changing the app's blend info.
        iRBlendInfo fullblendInfo = new iRBlendInfo();
        fullblendInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());

        if (iRAppData.mViewModeForeground)
        {
            // The foreground serves as its own background at scale 1, so the second conversion
            // step leaves the size unchanged.
            fullblendInfo._scale.x = 1;
            fullblendInfo._scale.y = 1;
            backgroundSize = fullSize;
        }


        float foregroundAspect = computeForegroundAspect();

        float newScreenPointSize = inInstrinscicBrushSizePixels;

        // Convert the on-screen brush size into background pixels, then into
        // foreground (mask) pixels, along the dimension that fits the canvas.

        if (backgroundSize.width / backgroundSize.height < inCanvasSize.width / inCanvasSize.height) {
            // A background relatively narrower than the canvas spans the canvas height, so the
            // height axis converts.
            float aspectScale = 1;

            // A cropped-to-fill foreground shows less of itself on screen, so the brush grows by
            // the inverse crop factor to keep its visual size.
            if (foregroundAspect < 1) {
                aspectScale = 1 / foregroundAspect;
            }

            // Screen pixels to background pixels: background height over canvas height, then
            // divided by zoom.
            newScreenPointSize = (backgroundSize.height * inInstrinscicBrushSizePixels * aspectScale / inZoomScale) / inCanvasSize.height;
            // Background pixels to foreground pixels through the y blend scale.
            newScreenPointSize = fullSize.height * newScreenPointSize / (backgroundSize.height) / fullblendInfo._scale.y;
        } else {
            // Otherwise the width axis converts. Example: background 4000 wide, canvas 1000 wide,
            // brush 45, zoom 1 and aspect 1 give 4000 * 45 / 1000 = 180 background pixels. A
            // 2000-wide foreground at scale.x 1 then gives 2000 * 180 / 4000 = 90.
            float aspectScale = 1;

            // A foreground stretched wide grows the brush by its aspect; below 1 this axis leaves
            // it as it is.
            if (foregroundAspect >= 1) {
                aspectScale = foregroundAspect;
            }

            newScreenPointSize = (backgroundSize.width * inInstrinscicBrushSizePixels * aspectScale / inZoomScale) / inCanvasSize.width;
            newScreenPointSize = fullSize.width * newScreenPointSize / (backgroundSize.width ) / fullblendInfo._scale.x;

        }
        return newScreenPointSize;

    }

    /**
     * Outline preview only. Coordinates are the normalised touch times foreground size times the
     * view scale; the radius uses the unconverted screen brush size.
     */
    @Override
    public void draw(Canvas canvas)
    {
        // Only draw the brush outline while a stroke is in progress

        if(isDrawing)
        {

                com.jalvorix.generic.iRSize fgsize = iRAppData.getAppData().getForeground().getSize();
                // View coordinates: the normalised touch times foreground size times the tool's
                // scale.
                float drawX = drawAtPoint.x * fgsize.width * this.mScale.x ;
                float drawY = drawAtPoint.y * fgsize.height * this.mScale.y ;
                com.jalvorix.generic.iRSize bgsize = iRAppData.getAppData().getBackground().getSize();
                iRBlendInfo  fullblendInfo = iRAppData.getAppData().getBlendInfo();

                if (bgsize.width  * fullblendInfo._scale.x / (bgsize.height * fullblendInfo._scale.y) / (fgsize.width / fgsize.height) < 1.0f)
                {
                }

                canvas.drawCircle(drawX,drawY,this.mBrushSizeForDraw/2,redPaint);
            }
    }

    /**
     * Shows the magnifier at the current touch while a stroke is drawn (the brush settings' "show
     * magnifier" option decides through getNeedsMagnifier), and hides it at the end.
     */
    protected void showMagnifier(boolean show) {
        // Without a background touch point the location is not updated, but the visibility flag is
        // still set.
        if (show && mBGTouchPoint != null) {
            iRAppData.getAppData().setMagnifierLocation(mBGTouchPoint.x, mBGTouchPoint.y, mViewTouchPoint.x, mViewTouchPoint.y);
        }
        iRAppData.getAppData().setNeedsMagnifier(show);
    }

    @Override
    public void willDestroy() {
        // Hides any magnifier a stroke in progress left showing.
        showMagnifier(false);
    }
}
