package com.jalvorix.masks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class iRMaskSmartBrush extends iRMaskTool {
    private enum OpenGLTask {kTaskNone,kTaskInit,kTaskRunBrush,kTaskUpdateBrush,kTaskCommitAction}

    public iRMaskSmartBrush() {
        super();
        redPaint.setColor(Color.argb(100,255,0,0));
        redPaint.setStyle(Paint.Style.FILL);
    }

    private float mPointSize;
    private float mBrushSizeForDraw;


    private iRImage mSeedPixels;
    private int mSeedPixelIndex;
    private PointF mSeedPoint;
    private iRGLProgram mColorMaskProgram;
    private boolean mLastModeUseInitialColor = false;

    private iRGLImage brushImage;

    private PointF drawAtPoint;
    private boolean isDrawing;

    public boolean mIsEraser = false;

    iRSize actualSize;

    iRGLRenderTarget mRenderTarget;
    iRGLImage mSourceGLImage;
    iRGLImage mBrushRadiusImage;

    private  int positionLocation;
    private  int textureCoordinateLocation;
    private  int inputTextureLocation;
    private  int radiusMapLocation;
    private  int thresholdLocation;
    private  int thresholdInverseLocation;
    private  int seedPointLocation;
    private  int seedColorLocation;
    private  int aspectLocation;
    private  int outerRadiusLocation;
    private  int outerRadiusInverseLocation;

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
     * main() sets alpha to the larger of the radial falloff and the colour distance scaled by the
     * local threshold. Pixels near the seed colour at the centre get low alpha and are cut most;
     * pixels at or past the edge get 1 and stay unchanged. MAIN1 is not called; it holds a
     * per-channel maximum distance variant.
     */
    static String brushFragmentShader =
            " varying highp vec2 textureCoordinate;\n" +
                    " uniform sampler2D inputTexture;\n" +
                    " uniform sampler2D radiusMap;\n" +
                    " \n" +
                    " uniform highp vec2 seedPoint;\n" +
                    " uniform highp float threshold;\n" +
                    " uniform highp float thresholdInverse;\n" +
                    " uniform highp vec3 seedColor;\n" +
                    " uniform highp float aspect;\n" +
                    " uniform highp float outerRadius;\n" +
                    " uniform highp float outerRadiusInverse;\n" +
                    " \n" +
                    " highp float colorDistance(in highp vec3 color1, in highp vec3 color2)\n" +
                    " {\n" +
                    "     // Stage 1\n" +
                    "     highp float totalDiff = 0.0;\n" +

                    "     \n" +
                    "     highp float diff = color1.r - color2.r;\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     \n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = color1.g - color2.g;\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     \n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = color1.b - color2.b;\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     \n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     // Stage 2\n" +
                    "     diff = (color1.r - color1.g) - (color2.r - color2.g);\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = (color1.g - color1.b) - (color2.g - color2.b);\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = (color1.b - color1.r) - (color2.b - color2.r);\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     return totalDiff;\n" +
                    " }\n" +
                    " \n" +
                    " highp float getEllipseAlpha(highp vec2 point)\n" +
                    " {\n" +
                    "     \n" +
                    "     highp float dx = (point.x - seedPoint.x);// * aspect;\n" +
                    "     highp float dy = (point.y - seedPoint.y) / aspect;\n" +
                    "     \n" +
                    "     highp float dist = dx*dx + dy*dy;\n" +
                    "     \n" +
                    "     highp float alpha = 1.0;\n" +
                    "     \n" +
                    "     if (dist < outerRadius) {\n" +
                    "         alpha = dist * outerRadiusInverse;\n" +
                    "         alpha = sqrt(alpha);\n" +
                    "     }\n" +
                    "     \n" +
                    "     return alpha;\n" +
                    " }\n" +
                    " \n" +
                    " void MAIN1()\n" +
                    " {\n" +
                    "     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n" +
                    "     \n" +
                    "     highp float radius = getEllipseAlpha(textureCoordinate.xy);\n" +
                    "     \n" +
                    "     highp float weight = texture2D(radiusMap, vec2(radius, 0.5)).r;\n" +
                    "     highp float mappedThreshold = mix(1.0, threshold, weight);\n" +
                    "     \n" +
                    "     highp float dist = colorDistance(seedColor.rgb, imagePixel.rgb);\n" +
                    "     dist = min(dist, mappedThreshold)/mappedThreshold;\n" +
                    "\n" +
                    "     dist = max(radius, dist);\n" +
                    "\n" +
                    "     gl_FragColor = vec4(imagePixel.rgb, dist);\n" +
                    " }\n" +
                    " \n" +
                    " void main()\n" +
                    " {\n" +
                    "     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n" +
                    "     \n" +
                    "     highp float radius = getEllipseAlpha(textureCoordinate.xy);\n" +
                    "     \n" +
                    "     highp float weight = texture2D(radiusMap, vec2(radius, 0.5)).r;\n" +
                    "     highp float mappedThreshold = mix(1.0, threshold, weight);\n" +
                    "     \n" +
                    "     highp float dist = distance(seedColor.rgb, imagePixel.rgb);\n" +
                    "     dist = min(dist, mappedThreshold)/mappedThreshold;\n" +
                    "     \n" +
                    "     dist = max(radius, dist);\n" +
                    "     \n" +
                    "     gl_FragColor = vec4(imagePixel.rgb, dist);\n" +
                    " }\n" +
                    "\n";

    private void initBrushProgram()
    {
        mColorMaskProgram = new iRGLProgram(brushVertexShader,brushFragmentShader);
        mColorMaskProgram.addAttribute("position");
        mColorMaskProgram.addAttribute("inputTextureCoordinate");

        // If linking fails, the locations and images stay unset, and later dabs will use a program
        // that is not ready.
        if (!mColorMaskProgram.link())
        {
            iRUtility.notifyLinkFailed("SmartBrush");
            String progLog = mColorMaskProgram.programLog();
            Log.e("BrushMask", progLog);
            String fragLog = mColorMaskProgram.vertexShaderLog();
            Log.e("BrushMask", fragLog);
            fragLog = mColorMaskProgram.fragmentShaderLog();
            Log.e("BrushMask", fragLog);
        }
        else
        {
            positionLocation = mColorMaskProgram.attributeIndex("position");
            textureCoordinateLocation = mColorMaskProgram.attributeIndex("inputTextureCoordinate");
            inputTextureLocation = mColorMaskProgram.uniformIndex("inputTexture");
            radiusMapLocation = mColorMaskProgram.uniformIndex("radiusMap");
            thresholdLocation = mColorMaskProgram.uniformIndex("threshold");
            thresholdInverseLocation = mColorMaskProgram.uniformIndex("thresholdInverse");
            seedPointLocation = mColorMaskProgram.uniformIndex("seedPoint");
            seedColorLocation = mColorMaskProgram.uniformIndex("seedColor");
            aspectLocation = mColorMaskProgram.uniformIndex("aspect");
            outerRadiusLocation = mColorMaskProgram.uniformIndex("outerRadius");
            outerRadiusInverseLocation = mColorMaskProgram.uniformIndex("outerRadiusInverse");

            // Attribute arrays are enabled once here and rely on no other code disabling them on
            // this context before the brush draws.
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(textureCoordinateLocation);



            // The source image and the seed pixels are taken from a copy of the
            // foreground cut down to 1024 on its longest side.
            iRSize smallSize = iRUtility.getMaxSizeForMaxDim(1024, iRAppData.getAppData().getForeground().getSize());
            mSourceGLImage = new iRGLImage(smallSize);
            mSourceGLImage.copyImage(iRAppData.getAppData().getForeground());

            iRSize size = iRUtility.getMaxSizeForMaxDim(1024, iRAppData.getAppData().getForeground().getSize());
            iRGLImage seedPixelImage = new iRGLImage(size);
            seedPixelImage.copyImage(iRAppData.getAppData().getForeground());
            mSeedPixels = seedPixelImage.getPixelRepresentation();

            createBrushMap();

            mSeedPoint = new PointF();

        }

    }


    /**
     * The red channel of this map, sampled at the normalised radius, sets how far the threshold is
     * applied: 1 uses the full threshold and 0 gives threshold 1. In initial-colour mode the map
     * is filled with 1, so the threshold is the same across the whole dab.
     */
    private void createBrushMap()
    {
        // Create the brush radius map from an image resource.
        Bitmap mapBmp = BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.brush_map);
        mBrushRadiusImage = new iRGLImage(mapBmp);

        // If useInitialColor, fill the map accordingly.
        if(iRAppData.getAppData().maskSmartBrushUseInitalColor)
        {
            mBrushRadiusImage.fillWithColorRed(1,1,1,1);
        }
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
        Point atouchPoint = new Point((int)(inTouchPoint.x*fullImage.getSize().width),(int)(inTouchPoint.y*fullImage.getSize().height));

        atouchNode.point = atouchPoint;
        atouchNode.touchType = aTouchType;
        mTouchQueue.offer(atouchNode);
    }

    Queue<iRTouchEventQueueNode> mTouchQueue = new ConcurrentLinkedQueue<iRTouchEventQueueNode>();

    private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;


    @Override
    public void touchesBegan(PointF inTouchPoint)
    {
        this.drawAtPoint = inTouchPoint;
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeBegan);
    }

    @Override
    public void touchesMoved(PointF inTouchPoint)
    {
        this.drawAtPoint = inTouchPoint;
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeMoved);
    }

    @Override
    public void touchesEnded(PointF inTouchPoint)
    {
        // isDrawing is cleared here on the UI thread so the outline disappears at once, before the
        // GL thread processes the event.
        isDrawing = false;
        this.drawAtPoint = inTouchPoint;
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeEnded);
    }

    @Override
    public void touchesCancelled(PointF inTouchPoint)
    {
        isDrawing = false;
        enqueueWithTouchType(inTouchPoint,iRTouchEventQueueNode.TouchType.kTouchTypeCancelled);
    }

    private Point lastTouchPoint = new Point();
    private Point currentTouchPoint = new Point();
    private Point pointA = new Point();
    private Point pointB = new Point();
    private PointF pointTmp = new PointF();

    private int numberOfMoves;
    /**
     * Runs on the GL thread and performs one step per call: setup, one queued touch event, a
     * commit, or a brush rebuild. Commit and rebuild return to kTaskRunBrush, so touches still
     * queued wait for a later call.
     */
    @Override
    protected  void runOpenGLTask()
    {
        // Program, target and vertices must exist before createBrush and before any touch is
        // processed. Touches that arrive earlier stay in the queue.
        if(mCurrentTask == OpenGLTask.kTaskInit) {
            initBrushProgram();
            initTarget();
            initVertices();

            createBrush(iRAppData.getAppData().mZoomScale);
            mCurrentTask =  OpenGLTask.kTaskRunBrush;
        }
        else if(mCurrentTask== OpenGLTask.kTaskRunBrush) {
            iRTouchEventQueueNode aTouchEvent = mTouchQueue.poll();
            if(aTouchEvent != null) {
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

    private void processTouchesBegan(Point aTouchPoint) {


        currentTouchPoint.x = (int) (float) aTouchPoint.x;
        currentTouchPoint.y = (int) (float) aTouchPoint.y;

        lastTouchPoint.x = currentTouchPoint.x;
        lastTouchPoint.y = currentTouchPoint.y;

        // Find the seed pixel-index once
        mSeedPixelIndex = mSeedPixels.getPixelIndex((int) (aTouchPoint.x * mSeedPixels.getSize().width / mRenderTarget.getTargetImage().getSize().width), (int) (aTouchPoint.y * mSeedPixels.getSize().height / mRenderTarget.getTargetImage().getSize().height));
        isDrawing = true;
        numberOfMoves = 0;
    }

    private void processTouchesMoved(Point aTouchPoint) {


        currentTouchPoint.x = (int) (float) aTouchPoint.x;
        currentTouchPoint.y = (int) (float) aTouchPoint.y;

        // Reset the seed pixel if we aren't dealing with the
        // "use initial color" mode
        if(!iRAppData.getAppData().maskSmartBrushUseInitalColor) {
            mSeedPixelIndex = mSeedPixels.getPixelIndex((int) (aTouchPoint.x * mSeedPixels.getSize().width / mRenderTarget.getTargetImage().getSize().width), (int) (aTouchPoint.y * mSeedPixels.getSize().height / mRenderTarget.getTargetImage().getSize().height));
        }
        drawBrushFrom(lastTouchPoint, currentTouchPoint);

        lastTouchPoint.x = currentTouchPoint.x;
        lastTouchPoint.y = currentTouchPoint.y;
        numberOfMoves++;
    }

    private void processTouchesEnded(Point aTouchPoint) {


        currentTouchPoint.x = (int) (float) aTouchPoint.x;
        currentTouchPoint.y = (int) (float) aTouchPoint.y;

        drawBrushFrom(lastTouchPoint, currentTouchPoint);
        mCurrentTask = OpenGLTask.kTaskCommitAction;


    }

    private void processTouchesCancelled(Point aTouchPoint) {
        isDrawing = false;

        currentTouchPoint.x = (int) (float) aTouchPoint.x;
        currentTouchPoint.y = (int) (float) aTouchPoint.y;

        // With very few moves, reset the mask instead of committing the stroke.
        if(numberOfMoves < 20)
        {
            iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1,1,1,1);
            return;
        }

        drawBrushFrom(lastTouchPoint, currentTouchPoint);

        mCurrentTask = OpenGLTask.kTaskCommitAction;
    }

    private Paint redPaint = new Paint();

    /**
     * Stamps one smart-brush dab into the mask render target, centred on fromPoint; toPoint is not
     * used, so only the last touch point affects the stroke. The previous framebuffer binding is
     * restored before returning.
     */
    private void drawBrushFrom(Point fromPoint, Point toPoint) {

        // Recreate the brush map when the "use initial color" mode has changed
        if(mLastModeUseInitialColor != iRAppData.getAppData().maskSmartBrushUseInitalColor)
        {
            mLastModeUseInitialColor	 = iRAppData.getAppData().maskSmartBrushUseInitalColor;
           createBrushMap();
        }

        // These are the full texture coordinates that we will eventually
        // use for the textured box
        float textCoords[] =	{
                                     0.0f, 0.0f,			// (0, 0)
                                     1.0f, 0.0f,			// (1, 0)
                                     0.0f, 1.0f,			// (0, 1)
                                     1.0f, 1.0f };			// (1, 1)


        // Full vertex coordinates, overwritten below from the brush rect
        float vertexCoords[] =	{
                                     -1.0f, -1.0f,							// (0, 0)
                                     1.0f, -1.0f,							// (1, 0)
                                     -1.0f, 1.0f,							// (0, 1)
                                     1.0f, 1.0f};							//	(1, 1)


        // Next, we need to compute the rectangle that defines the brush location.
        //   For now, only the last touch point is used.
        RectF brushRect = new RectF(fromPoint.x - mPointSize / 2, fromPoint.y - mPointSize / 2,
                fromPoint.x + mPointSize / 2, fromPoint.y + mPointSize / 2);


        //
        // We need to convert this rect into the following components:
        //
        //	1) Vertex Data (where in GL window space should this rect go?)
        //	2) Texture Coordinates (what region of the texture should this rect use?)
        //


        //
        // Compute proper vertexCoords and textureCoords
        //
        //  We must take the brushRect in "full image coordinates" and
        //	convert it into "draw rect coordinates"
        //
        brushRect.left /= mRenderTarget.getTargetImage().getSize().width;
        brushRect.top /= mRenderTarget.getTargetImage().getSize().height;
        brushRect.right /= mRenderTarget.getTargetImage().getSize().width;
        brushRect.bottom /= mRenderTarget.getTargetImage().getSize().height;

        // The same normalised rect gives both the clip-space quad and the matching texture region,
        // so each output pixel samples the source at the same place.
        convertImageVertices(vertexCoords, brushRect, mRenderTarget.getTargetImage().getSize());
        convertTextureVertices(textCoords, brushRect, mRenderTarget.getTargetImage().getSize());

        mSeedPoint.x = (fromPoint.x / (float)mRenderTarget.getTargetImage().getSize().width);
        mSeedPoint.y = (fromPoint.y / (float)mRenderTarget.getTargetImage().getSize().height);

        // Brush diameter as a fraction of the target width; the shader's radius falloff works in
        // these texture units.
        float radius = mPointSize /(float) mRenderTarget.getTargetImage().getSize().width;

        // Here, we need to orient around the smaller dimension of
        // the ellipse, which will be defined in the image's coordinate space.
        float aspect = (float)mRenderTarget.getTargetImage().getSize().width  / (float)mRenderTarget.getTargetImage().getSize().height ;

        if(!iRAppData.getAppData().mViewModeForeground)
        {
            // Computing the aspect ratio depends on whether or not the foreground
            // image was cropped to fill the aspect of the background.
            iRBlendInfo fullblendInfo = iRAppData.getAppData().getBlendInfo();
            iRSize backgroundSize = iRAppData.getAppData().getBackground().getSize();
            iRSize foregroundDrawSize = new iRSize(backgroundSize.width *  fullblendInfo.getScale().x,backgroundSize.height *  fullblendInfo.getScale().y);

            // The image is considered "cropped to fill" if it fills the background when it should have become
            // squished, i.e. when it was too wide to fit in the axis-aligned bounding box
            float cropAspectScale = aspect / (foregroundDrawSize.width / foregroundDrawSize.height);

            if(cropAspectScale < 1)
            {
                // In the case of a crop, the radius is scaled by the crop factor
                radius *= cropAspectScale;
            }
            aspect /= cropAspectScale;
        }

        // Now we should grab the SEED pixel so that we can compute the
        // seed color. We will grab this pixel outside of the shader.
        byte[] pixels = mSeedPixels.getByteBuffer();
        // Bytes are signed in Java, so the mask turns them into 0..255 before they become the seed
        // colour. The index points at the red byte, followed by green and blue.
        int rValue = pixels[mSeedPixelIndex] & 0xFF;
        int gValue = pixels[mSeedPixelIndex + 1] & 0xFF;
        int bValue = pixels[mSeedPixelIndex + 2] & 0xFF;

        // store the currently bound framebuffer since we're about to reassign it.
        int[] currentFBO = new int[1];
        // Saved so the framebuffer that was bound before this draw is bound again at the end,
        // whatever the caller had set up.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);  ;

        //
        // Now render the Brush into the Render Target
        //

        mColorMaskProgram.use();

        // Attach the correct frame buffer (and size)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRenderTarget.getFBO());
        GLES20.glViewport(0, 0, (int) mRenderTarget.getTargetImage().getSize().width, (int) mRenderTarget.getTargetImage().getSize().height);

        // Bind the source and radius-map textures.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSourceGLImage.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBrushRadiusImage.getTextureID());
        GLES20.glUniform1i(radiusMapLocation, 3);



        // The stored threshold is on a 0..255 scale. In initial-colour mode it is doubled and
        // capped at 1: 64 becomes 0.251, then 0.502.
        float threshold = iRAppData.getAppData().maskSmartBrushThreshold / 255f;

        if(iRAppData.getAppData().maskSmartBrushUseInitalColor) {
            threshold = Math.min(2*threshold, 1);
        }

        GLES20.glUniform1f(thresholdLocation, threshold);
        // A threshold of zero would make the inverse infinite. The shader's main() divides by
        // mappedThreshold instead and does not read this value.
        GLES20.glUniform1f(thresholdInverseLocation, 1/threshold);

        GLES20.glUniform2f(seedPointLocation, mSeedPoint.x, mSeedPoint.y);
        GLES20.glUniform3f(seedColorLocation, rValue / 255.0f, gValue / 255.0f, bValue / 255.0f);
        GLES20.glUniform1f(aspectLocation, aspect);
        // Squared half-radius in texture units, which the shader compares with a squared distance.
        // Example: radius 0.1 gives outerRadius 0.0025; a pixel 0.025 away has squared distance
        // 0.000625 and gets sqrt(0.25) = 0.5.
        float outerRadius = radius * radius * 0.25f;
        GLES20.glUniform1f(outerRadiusLocation, outerRadius);
        // A brush size of zero would make this infinite; mPointSize is always at least the
        // on-screen size plus 5 pixels, converted to image pixels.
        GLES20.glUniform1f(outerRadiusInverseLocation, 1 / outerRadius);

        FloatBuffer gvTxVertices = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        gvTxVertices.put(vertexCoords).position(0);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, gvTxVertices);

        FloatBuffer gvTxTexture = ByteBuffer.allocateDirect(textCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        gvTxTexture.put(textCoords).position(0);

        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, gvTxTexture);

        if (true)
        {
            // Enable blending for the brush
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

            // With only alpha writes enabled, this blend makes the new mask alpha equal the old
            // mask alpha times the shader's alpha (source factor ZERO, destination factor
            // SRC_ALPHA via SRC_COLOR's alpha). Shader alpha 1 leaves the mask unchanged, so
            // repeated dabs only ever lower alpha and never restore it.
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE,
                    GLES20.GL_SRC_COLOR, GLES20.GL_ZERO,
                    GLES20.GL_SRC_COLOR);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // We only need to update the alpha value, so only enable the color
        // mask for alpha values (and disable if after drawing)
        GLES20.glColorMask(false, false, false, true);

        // The TRIANGLE_STRIP default ordering gives us what happens to
        // be a "z shape" ordering. Tricky.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_BLEND);

         // Unbind the source texture after the brush draw is done
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);


        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);


        return;
    }

    private void convertImageVertices(float[] vertices, RectF rect, com.jalvorix.generic.iRSize size) {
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

    private void convertTextureVertices(float[] vertices, RectF rect,com.jalvorix.generic.iRSize size) {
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
     * Only sets the task; the rebuild runs on the next GL call.
     */
    @Override
    public void updateParams() {
         mCurrentTask = OpenGLTask.kTaskUpdateBrush;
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
        return foregroundAspect / ((float)foregroundSize.width / (float)foregroundSize.height);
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
        float brushSmoothness = (float)iRAppData.getAppData().mBrushSmoothness / 100;
        float brushSize = iRAppData.getDevicePixels(iRAppData.getAppData().mBrushSize) + 5;
        float foregroundAspect = computeForegroundAspect();
        createBrush(brushSmoothness, brushPressure,foregroundAspect);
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
        if(this.mIsEraser) {
            brushImage.fillWithColorRed(0, 0, 0, 0);
        }
        else {
            brushImage.fillWithColorRed(0, 0, 0, 1);
        }

        iRImage brushImageIRImage = brushImage.getPixelRepresentation();

        byte[] cpix = brushImageIRImage.getPixelBuffer().array();

        // define a rect based on w and exp that is smaller than all of this
        RectF rect  = new RectF(0, 0, W, H);

        float foregroundAspect =  outscalefactor;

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
                int distance = (isPointInEllipse(rect, i, j, smoothness, pressure));

                // isPointInEllipse returns a signed byte, but (255 - distance) & 0xFF keeps the
                // right low 8 bits anyway: distance -1 (meaning 255) gives 256 & 0xFF = 0.
                byte colorByte = (byte) (255 - distance & 0xFF);
                cpix[p + 2] = colorByte;
                cpix[p + 1] = colorByte;
                cpix[p] = colorByte;
                // The following handles the freehand/erase conditional
                byte distanceByte = (byte)(distance & 0xFF);
                // The eraser stores the intensity itself as alpha; the normal brush stores its
                // inverse.
                if(this.mIsEraser) {
                    cpix[p + 3] = distanceByte;
                } else {
                    cpix[p + 3] = (byte) (255 - distance & 0xFF);
                }
                p += 4;
            }
        }

        // Now create the brushImage
        if(this.brushImage!= null)
        {
            this.brushImage.close();
        }
        this.brushImage = new iRGLImage(brushImageIRImage);

    }

    /**
     * Returns 0 outside the ellipse, maxIntensity inside the soft start, and a linear ramp in
     * squared distance in between. Example: H = 64 gives R2 = 1024; smoothness 0.5 gives softStart
     * = 512; D2 = 768 with pressure 1 gives 255 - 255 * 256 / 512 = 127.
     */
    byte isPointInEllipse( RectF BBox, int inX, int inY, float inSmoothness, float inPressure  ) {

        // Scale the x distance by the box aspect so the ellipse becomes a circle.
        // Distances are kept squared to avoid a square root.

        int maxIntensity  = (int)(255 * inPressure);

        float BoxWidth  = BBox.right - BBox.left;
        float BoxHeight = BBox.bottom - BBox.top;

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
        if (D2 < R2)
        {
            // Inside this squared distance the full intensity is used.
            float softStart = R2 * (1 - inSmoothness);
            if (D2 < softStart)
            {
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


        iRBlendInfo fullblendInfo = new iRBlendInfo();
        fullblendInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());

        if (iRAppData.mViewModeForeground)
        {
            fullblendInfo._scale.x = 1;
            fullblendInfo._scale.y = 1;
            backgroundSize = fullSize;
        }


        float foregroundAspect = computeForegroundAspect();

        float newScreenPointSize = inInstrinscicBrushSizePixels;

        // Convert the on-screen brush size into background pixels, then into
        // foreground (mask) pixels, along the dimension that fits the canvas.

        if (backgroundSize.width / backgroundSize.height < inCanvasSize.width / inCanvasSize.height) {
            float aspectScale = 1;

            // A cropped-to-fill foreground shows less of itself on screen, so the brush grows by
            // the inverse crop factor to keep its visual size.
            if (foregroundAspect < 1) {
                aspectScale = 1 / foregroundAspect;
            }

            newScreenPointSize = (backgroundSize.height * inInstrinscicBrushSizePixels * aspectScale / inZoomScale) / (float) inCanvasSize.height;
            newScreenPointSize = fullSize.height * newScreenPointSize / (backgroundSize.height) / fullblendInfo._scale.y;
        } else {
            float aspectScale = 1;

            if (foregroundAspect >= 1) {
                aspectScale = foregroundAspect;
            }

            newScreenPointSize = (backgroundSize.width * inInstrinscicBrushSizePixels * aspectScale / inZoomScale) / (float) inCanvasSize.width;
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
}
