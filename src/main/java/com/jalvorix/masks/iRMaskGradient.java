/*
 * Builds a two-point gradient mask tool. Touches place and drag two end points held in
 * image-relative units, and a GLSL program turns them into a radial, linear or bi-linear ramp
 * written into the alpha channel of the shared mask target, while draw() paints on-screen guides
 * for the same points. Touch handlers change the points and flags under the write lock, and
 * renderTarget reads them under the read lock. runOpenGLTask is a small state machine: its first
 * call builds the program and copies the foreground, each later call re-renders, and a double tap
 * switches it once into committing the mask before it returns to rendering. computeParallelLines
 * and computeGLParallelLines derive perpendicular guide segments, one set for the screen drawing
 * and one as the reference line the shader measures from.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.iRAppData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class iRMaskGradient extends iRMaskTool {
	/**
	 * Passes each quad corner through unchanged and hands its texture coordinate to the fragment
	 * stage, so one draw covers the whole target.
	 */
	static String kGradientVertexShader = 
			" attribute vec4 position;\n"+
			" attribute vec4 inputTextureCoordinate;\n"+
			" \n"+
			" varying vec2 textureCoordinate;\n"+
			" \n"+
			" void main()\n"+
			" {\n"+
			"     gl_Position = position;\n"+
			"     textureCoordinate = inputTextureCoordinate.xy;\n"+
			" }";
	
	/**
	 * Keeps the source RGB and replaces alpha with a ramp. Radial (mode 0) takes the distance from
	 * point1 over the point1–point2 distance, with x scaled by aspect, capped at 1. Linear (1) and
	 * bi-linear (any other value) use the signed distance from preLine1; computeGLParallelLines
	 * gives that segment length 0.2, so the factor 5.0 turns the cross product into a plain
	 * distance. Example with aspect 1, point1 (0.2,0.5), point2 (0.6,0.5) and pixel x 0.4: dist is
	 * about 0.2 of maxDist 0.4, so linear alpha is 0.5 and bi-linear alpha is |0.2-0.2|/0.2 = 0,
	 * clear in the middle and opaque at both ends.
	 */
	static String kGradientFragmentShader = 
			" varying highp vec2 textureCoordinate;\n"+
			" uniform sampler2D inputTexture;\n"+
			" \n"+
			" uniform highp int combineMode;\n"+
			" \n"+
			" uniform highp vec2 point1;\n"+
			" uniform highp vec2 point2;\n"+
			" uniform lowp int gradientMode;\n"+
			" uniform highp float aspect;\n"+
			" uniform highp vec4 preLine1;\n"+
			" uniform highp vec4 preLine2;\n"+
			" \n"+
			" highp float distanceOfPointFromLine(in highp vec2 point)\n"+
			" {\n"+
			"     highp float x1 = preLine1.x;\n"+
			"     highp float y1 = preLine1.y;\n"+
			"     highp float x2 = preLine1.z;\n"+
			"     highp float y2 = preLine1.w;\n"+
			"     \n"+
			"     highp float x0 = point.x;\n"+
			"     highp float y0 = point.y;\n"+
			"     \n"+
			"     if (y2 == y1 && x2 < x1) {\n"+
			"         highp float tmp = x2;\n"+
			"         x2 = x1;\n"+
			"         x1 = tmp;\n"+
	        "     }\n"+
			"     \n"+
			"     if (x2 == x1 && y2 < y1) {\n"+
			"         highp float tmp = y2;\n"+
			"         y2 = y1;\n"+
			"         y1 = tmp;\n"+
			"     }\n"+
			"     \n"+
			"     return ((x2 - x1) * (y1 - y0) - (x1 - x0) * (y2 - y1)) * 5.0;\n"+
			" }\n"+
			" \n"+
			" void main()\n"+
			" {\n"+
			"     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n"+
			"     highp float alpha = imagePixel.a;\n"+
			"     \n"+
			"     if (gradientMode == 0) {\n"+
			"         // Radial\n"+
			"         highp float dx = (point1.x - point2.x) * aspect;\n"+
			"         highp float dy = (point1.y - point2.y);\n"+
			"         \n"+
			"         highp float maxDist = sqrt(dx * dx + dy * dy);\n"+
			"         \n"+
			"         dx = (point1.x - textureCoordinate.x) * aspect;\n"+
			"         dy = (point1.y - textureCoordinate.y);\n"+
			"         \n"+
			"         highp float dist = sqrt(dx * dx + dy * dy);\n"+
			"         \n"+
			"         if (dist > maxDist) {\n"+
			"             alpha = 1.0;\n"+
			"         } else {\n"+
			"             alpha = dist / maxDist;\n"+
			"         }\n"+
			"     } else {\n"+
			"         highp float maxDist = distance(point1, point2);\n"+
			"         highp float maxDist2 = maxDist / 2.0;\n"+
			"         \n"+
			"         highp float dist = distanceOfPointFromLine(textureCoordinate.xy);\n"+
			"         if (gradientMode == 1) {\n"+
			"             // Linear\n"+
			"             if (dist < 0.0) {\n"+
			"                 alpha = 0.0;\n"+
			"             } else if (dist >= maxDist) {\n"+
			"                 alpha = 1.0;\n"+
			"             } else {\n"+
			"                 alpha = dist / maxDist;\n"+
			"             }\n"+
			"         } else {\n"+
			"             // Bi-Linear\n"+
			"             if (dist <= 0.0 || dist >= maxDist) {\n"+
			"                 alpha = 1.0;\n"+
			"             } else {\n"+
			"                 alpha = abs(dist - maxDist2)/maxDist2;\n"+
			"             }\n"+
			"         }\n"+
			"     }\n"+
			"     \n"+
			"     gl_FragColor = vec4(imagePixel.rgb, alpha);\n"+
			" }";

	/**
	 * Selects which step runOpenGLTask performs on its next call; touchesEnded switches it to
	 * kTaskCommitAction, and the commit branch switches it back.
	 */
	private enum OpenGLTask {
		kTaskNone, kTaskInit, kTaskRunTool, kTaskCommitAction
	}
	
    /**
     * Hit radius in screen pixels for grabbing an end; getTouchEnd divides it by mZoomScale, so at
     * zoom 2 the radius is 20.
     */
    private float kThresholdDistance = 40;
    
    /**
     * Touch handlers take the write lock to change end points and flags, and renderTarget takes
     * the read lock while it uploads them, so a render does not read a pair that is half updated.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();  
    private final Lock readLock = rwl.readLock();  
    private final Lock writeLock = rwl.writeLock();
    
	/**
	 * Starts at kTaskInit so that the first runOpenGLTask call builds the program and the source
	 * copy before any render.
	 */
	private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;
	
	/**
	 * The two gradient ends in image-relative units, passed straight to the shader as texture
	 * coordinates; index 0 is the radial centre and index 1 the end on its rim.
	 */
	private PointF[] endPoints = new PointF[2];
	/**
	 * Screen-pixel copies of endPoints, refreshed by computeParallelLines on every draw.
	 */
	private PointF[] sEndPoints = new PointF[2];
	/**
	 * Screen guide segments through end 0 and end 1, at right angles to the line between the ends,
	 * drawn in the linear modes.
	 */
	private PointF[] parallelLine1 = new PointF[2];
	private PointF[] parallelLine2 = new PointF[2];
	/**
	 * Shader-space guides of half-length 0.1 around pointA and pointB, uploaded as preLine1 and
	 * preLine2.
	 */
	private PointF[] glParallelLine1 = new PointF[2];
	private PointF[] glParallelLine2 = new PointF[2];
	/**
	 * End points used for the shader math; renderTarget replaces both objects with its nudged
	 * copies on each render.
	 */
	private PointF pointA, pointB;
	
	/**
	 * Half-length in screen pixels of each drawn guide, 10% of the larger scaled image side; for
	 * example, 1000 x 800 gives 100.
	 */
	private float lineLen;
	
    /**
     * Index of the end being dragged, or -1 when no end is held, in which case touchesMoved
     * ignores the move.
     */
    private int touchEnd;
    
    /**
     * False until a touch places the ends; a commit clears it so that the next touch starts a new
     * gradient.
     */
    private boolean pointsAdded;
    
    /**
     * Set on the first release after placing the ends. While it or isDragging is true,
     * renderTarget and draw do their work, and only then can quick taps commit.
     */
    private boolean gradientCreated;
    private boolean isDragging;
    
    /**
     * Time of the last release seen while a gradient existed, used for the 300 ms double-tap test.
     */
    private long mLastTouchUpTime;
    
    /**
     * Picks bi-linear over linear; mIsRadialGradient overrides both when the shader mode is
     * chosen.
     */
    public boolean mLinearModeInner;
	public boolean mIsRadialGradient;
    
    /**
     * Full-target quad as a four-vertex triangle strip in clip space, with the matching texture
     * coordinates, both built once by initVertices.
     */
    private FloatBuffer mImageVertices;
    private FloatBuffer mTextureCoordinatesInverted;
    
    private iRGLImage sourceImage;
    
    //---------- RENDER TARGET SHADER DATA ----------
    //---- GLProgram ----
    private iRGLProgram gradientProgram;
    /**
     * Attribute and uniform handles, filled by initGradientProgram after a successful link.
     */
    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int inputTextureLocation;
    private int point1Location, point2Location;
    private int preLine1Location, preLine2Location;
    private int gradientModeLocation;
    private int aspectLocation;
    
    private Paint whitePaint, blackPaint, bluePaint;
    
    /**
     * Allocates every point object once; later code only changes their fields, except
     * renderTarget, which swaps in new pointA and pointB objects.
     */
    public iRMaskGradient() {
        // Create parallel lines
    	
    	parallelLine1[0] = new PointF();
    	parallelLine1[1] = new PointF();
    	
        parallelLine2[0] = new PointF();
        parallelLine2[1] = new PointF();
        
        glParallelLine1[0] = new PointF();
        glParallelLine1[1] = new PointF();
    	
        glParallelLine2[0] = new PointF();
        glParallelLine2[1] = new PointF();
    	
        // Create Gradient Points
    	endPoints[0] = new PointF();
    	endPoints[1] = new PointF();
    	
        // Create Gradient Points for Screen
    	sEndPoints[0] = new PointF();
    	sEndPoints[1] = new PointF();
        
        // Create Points for Radial Gradient
    	pointA = new  PointF();
    	pointB = new  PointF();
    	
    	whitePaint = new Paint();
        whitePaint.setColor(Color.argb(255, 255, 255, 255));
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setStrokeWidth(iRAppData.getDevicePixels(1.0f));
        whitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The later STROKE call overrides the FILL style, so the white paint draws outlines;
        // setFlags replaces all flags with anti-aliasing only.
        whitePaint.setStyle(Paint.Style.STROKE);
        
        blackPaint = new Paint();
        blackPaint.setColor(Color.argb(128, 0, 0, 0));
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setStrokeWidth(iRAppData.getDevicePixels(3.0f));
        blackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.STROKE);
        
        bluePaint = new Paint();
        bluePaint.setColor(Color.argb(255, 0, 130, 155));
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        // bluePaint stays FILL, so its stroke width has no effect on the filled handle discs.
        bluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        initVertices();
    }
    
    
    //                      MARK: - Mask Delegate Methods
    @Override
    protected void runOpenGLTask() 
    {
	//------ First Run - Set up the tool ------
    	if (mCurrentTask == OpenGLTask.kTaskInit)
    	{
    		// renderTarget needs the program handles, so the program is built here before the task
    		// switches to kTaskRunTool.
    		initGradientProgram();
    		initTarget();
			mCurrentTask = OpenGLTask.kTaskRunTool;
    	}
    	else if (mCurrentTask == OpenGLTask.kTaskRunTool) //------ Run the tool ------ 
    	{
			// Re-renders on every call; renderTarget itself returns early when nothing has been
			// placed or dragged.
			renderTarget();

    	}
		else if (mCurrentTask == OpenGLTask.kTaskCommitAction) //------ Commit action to the mask ------
    	{
			// Refreshes the source copy from the current foreground before commitMaskAction runs.
			// Afterwards the task returns to rendering, but renderTarget stays idle because
			// touchesEnded cleared gradientCreated.
			sourceImage.copyImage(iRAppData.getAppData().getForeground());
			commitMaskAction();
			mCurrentTask = OpenGLTask.kTaskRunTool;
    	}
    }
    
    /**
     * Direct buffers in native byte order, 4 bytes per float, because glVertexAttribPointer reads
     * these buffers from client memory at draw time.
     */
    private void initVertices()
    {
        float[] textureCoords = { 0, 0, 1, 0, 0, 1, 1, 1};
        float[] vertices = {-1, -1, 1, -1, -1, 1, 1, 1};
        
		mTextureCoordinatesInverted = ByteBuffer.allocateDirect(textureCoords.length * 4) .order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end of the buffer; resetting it to 0 makes GL read from
		// the first coordinate.
		mTextureCoordinatesInverted.put(textureCoords).position(0);
		
		mImageVertices = ByteBuffer.allocateDirect(vertices.length * 4) .order(ByteOrder.nativeOrder()).asFloatBuffer();
		mImageVertices.put(vertices).position(0);
        
    }
	
    /**
     * Sets the whole mask target to opaque white, then allocates sourceImage at the foreground's
     * size and copies the foreground into it; renderTarget samples this copy.
     */
    public void initTarget()
    {
        iRGLImage image = iRAppData.getAppData().getForeground();
    	iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
    	//------ Create a gl image for the source ------
    	sourceImage = new iRGLImage(image.getSize());
    	sourceImage.copyImage(image);
    }
    
	/**
	 * Creates the program from the two shader strings, adds both attributes and links. On success
	 * it stores every handle and enables the vertex arrays. On failure it notifies and logs the
	 * program, vertex and fragment logs, and stores no handles.
	 */
	private void initGradientProgram()
	{
		gradientProgram = new iRGLProgram(kGradientVertexShader, kGradientFragmentShader);
		
		gradientProgram.addAttribute("position");
		gradientProgram.addAttribute("inputTextureCoordinate");
	    
	    if (!gradientProgram.link()) {
			iRUtility.notifyLinkFailed("Gradient");
	        String progLog = gradientProgram.programLog();
	        Log.e("GradientMask", progLog);
	        String vertLog = gradientProgram.vertexShaderLog();
	        Log.e("GradientMask", vertLog);
	        String fragLog = gradientProgram.fragmentShaderLog();
	        Log.e("GradientMask", fragLog);
	    }
	    else {
	        //------ Get Uniforms and Shader Variables ------
	        positionLocation = gradientProgram.attributeIndex("position");
	        inputTextureCoordinateLocation = gradientProgram.attributeIndex("inputTextureCoordinate");
	        inputTextureLocation = gradientProgram.uniformIndex("inputTexture");
	        point1Location = gradientProgram.uniformIndex("point1");
	        point2Location = gradientProgram.uniformIndex("point2");
	        gradientModeLocation = gradientProgram.uniformIndex("gradientMode");
	        aspectLocation = gradientProgram.uniformIndex("aspect");
	        preLine1Location = gradientProgram.uniformIndex("preLine1");
	        preLine2Location = gradientProgram.uniformIndex("preLine2");
	        
	        //------ Enable the Position and Texture Coordinate Arrays ------
	        GLES20.glEnableVertexAttribArray(positionLocation);
	        GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
	    }
	}
    
    
    //                      MARK: - Touch Delegate Methods
    @Override
    public void touchesBegan(PointF point) 
    {
    	writeLock.lock();
    	// The first touch puts both ends at the touch point and selects end 1, so the following
    	// drag pulls end 1 out from end 0. Later touches grab whichever end getTouchEnd finds
    	// within range, or none.
    	if (!pointsAdded)
    	{
        	// Set the end points to point
        	endPoints[0].x =  endPoints[1].x= point.x;
        	endPoints[0].y =  endPoints[1].y= point.y;
        	
        	// Dragging - Init to false
            isDragging = false;
            
            // Set touch end to the second end
            touchEnd = 1;
    	}
    	else 
    	{
            // Get the touch position
            touchEnd = getTouchEnd(point);
		}
    	pointsAdded = true;
		writeLock.unlock();
    }
    
    @Override
    public void touchesMoved(PointF point) 
    {
    	writeLock.lock();
    	//------ Return if touch end is -1------
        if (touchEnd == -1) {
        	// Releases the lock on the early return too; otherwise later touches and renders would
        	// block.
        	writeLock.unlock();
            return;
        }
        
        // Save touch move point
        PointF oldLocation = new PointF();
		oldLocation.x = endPoints[touchEnd].x;
        oldLocation.y = endPoints[touchEnd].y;
        
        //------ Set the touched end point ------
        endPoints[touchEnd].x = point.x;
        endPoints[touchEnd].y = point.y;
        
        // In radial mode, dragging the centre moves the rim end by the same offset, keeping the
        // radius. For example, moving the centre from x 0.5 to 0.6 moves a rim end at 0.7 to 0.8.
        if (mIsRadialGradient && touchEnd == 0) {
            endPoints[1].x = endPoints[1].x + (endPoints[0].x - oldLocation.x);
            endPoints[1].y = endPoints[1].y + (endPoints[0].y - oldLocation.y);
        }
        
        //------ Flag for dragging ------
        this.isDragging = true;
        writeLock.unlock();
    }
    
    @Override
    public void touchesEnded(PointF point) 
    {
    	// Each release drops the held end. The first release after placing the ends only marks the
    	// gradient created and records no time. After that, a release counts as a double tap when
    	// it comes less than 300 ms after the previous recorded release, so committing takes two
    	// quick taps after the release that created the gradient.
    	writeLock.lock();
    	// Set touch end to -1
        touchEnd = -1;
        // Set is dragging to false
        isDragging = false;
        
        //------ If theres been a change to the gradient, commit on double tap ------
        if (gradientCreated) {
            Calendar c = Calendar.getInstance();
            long milisecons = c.getTimeInMillis();
            boolean isDoubleTap = false; 
            // Commit Action to Mask if the tool is enabled
            if (milisecons - this.mLastTouchUpTime < 300) {
                isDoubleTap = true;
            }
            mLastTouchUpTime = milisecons;
            if (isDoubleTap) {
                // Commit Action
                mCurrentTask = OpenGLTask.kTaskCommitAction;
                // Clearing both flags hides the gradient and makes the next touch place fresh
                // ends; the commit itself runs on the next runOpenGLTask call.
                gradientCreated = false;
                pointsAdded = false;
            }
            writeLock.unlock();
        } else {
            // Set gradient created to true
            gradientCreated = true;
            writeLock.unlock();
        }
    }
    
    @Override
    public void touchesCancelled(PointF point) 
    {
    	// Takes and releases the write lock without changing state, so touchEnd and isDragging
    	// keep the values they had before the cancel.
    	writeLock.lock();
    	writeLock.unlock();
    }

    /**
     * Builds two segments of half-length 0.1 through pointA and pointB, at right angles to AB when
     * aspect is 1; the aspect squared in the slope tilts them for non-square images. The branch on
     * x order sets which segment end comes first, so the shader's cross product is positive on the
     * pointB side of pointA.
     */
    private void computeGLParallelLines(float aspect)
    {
    	float lineLength = 0.1f;
    	float theta;
		// Guards exactly horizontal and vertical lines; renderTarget nudges shared coordinates
		// apart before calling this, so the atan branch is the usual one.
		if (pointB.y - pointA.y == 0) {
			theta = 0;
		} else if (pointA.x == pointB.x) {
			theta = (float) (Math.PI / 2.0f);
		} else {
			theta = (float) Math.atan((pointB.y - pointA.y) / ((pointB.x - pointA.x) * aspect * aspect));
		}
    	// Subtracting from 90° turns the angle of AB into the angle of the perpendicular guide.
    	theta = (float) (Math.PI / 2.0f) - theta;
    	float LineLenCosTheta = (float) (lineLength * Math.cos(theta));
    	float LineLenSinTheta = (float) (lineLength * Math.sin(theta));
    	if (pointA.x < pointB.x)
    	{
            glParallelLine1[0].x = pointA.x + LineLenCosTheta;
            glParallelLine1[0].y = pointA.y - LineLenSinTheta;
            glParallelLine1[1].x = pointA.x - LineLenCosTheta;
            glParallelLine1[1].y = pointA.y + LineLenSinTheta;
            
            glParallelLine2[0].x = pointB.x + LineLenCosTheta;
            glParallelLine2[0].y = pointB.y - LineLenSinTheta;
            glParallelLine2[1].x = pointB.x - LineLenCosTheta;
            glParallelLine2[1].y = pointB.y + LineLenSinTheta;
    	}
    	else
    	{
            glParallelLine1[0].x = pointA.x - LineLenCosTheta;
            glParallelLine1[0].y = pointA.y + LineLenSinTheta;
            glParallelLine1[1].x = pointA.x + LineLenCosTheta;
            glParallelLine1[1].y = pointA.y - LineLenSinTheta;
            
            glParallelLine2[0].x = pointB.x - LineLenCosTheta;
            glParallelLine2[0].y = pointB.y + LineLenSinTheta;
            glParallelLine2[1].x = pointB.x + LineLenCosTheta;
            glParallelLine2[1].y = pointB.y - LineLenSinTheta;
    	}

    }
    
    /**
     * Screen version of the guides: it converts endPoints to pixels with mScale times the image
     * size, then builds segments of half-length lineLen through each end, at right angles to the
     * line between the ends.
     */
    private void computeParallelLines(float zoomScale)
    {
    	float mx = mScale.x * sourceImage.getSize().width;
        float my = mScale.y * sourceImage.getSize().height;
        // Compute line length
        lineLen = 0.1f * Math.max(mx, my);

        // Set screen end points
        sEndPoints[0].x = endPoints[0].x * mx;
        sEndPoints[0].y = endPoints[0].y * my;
        sEndPoints[1].x = endPoints[1].x * mx;
        sEndPoints[1].y = endPoints[1].y * my;

        // Declare theta
        float theta;
        
        if (sEndPoints[1].y - sEndPoints[0].y == 0) {
            theta = 0;
        }
        else {
            // If the ends share x, the float division gives an infinity and atan returns ±π/2, a
            // vertical line, without throwing.
            theta = (float) Math.atan((sEndPoints[1].y - sEndPoints[0].y) / (sEndPoints[1].x - sEndPoints[0].x));
        }
        
        theta = (float) (Math.PI/2) - theta;
        float lineLenCosTheta = (float) (lineLen * Math.cos(theta));
        float lineLenSinTheta = (float) (lineLen * Math.sin(theta));
        
        // Compute the end points of both parallel lines
        if (endPoints[0].x < endPoints[1].x)
        {
            parallelLine1[0].x = sEndPoints[0].x + lineLenCosTheta;
            parallelLine1[0].y = sEndPoints[0].y - lineLenSinTheta;
            parallelLine1[1].x = sEndPoints[0].x - lineLenCosTheta;
            parallelLine1[1].y = sEndPoints[0].y + lineLenSinTheta;
            
            parallelLine2[0].x = sEndPoints[1].x + lineLenCosTheta;
            parallelLine2[0].y = sEndPoints[1].y - lineLenSinTheta;
            parallelLine2[1].x = sEndPoints[1].x - lineLenCosTheta;
            parallelLine2[1].y = sEndPoints[1].y + lineLenSinTheta;
        }
        else
        {
            parallelLine1[0].x = sEndPoints[0].x - lineLenCosTheta;
            parallelLine1[0].y = sEndPoints[0].y + lineLenSinTheta;
            parallelLine1[1].x = sEndPoints[0].x + lineLenCosTheta;
            parallelLine1[1].y = sEndPoints[0].y - lineLenSinTheta;
            
            parallelLine2[0].x = sEndPoints[1].x - lineLenCosTheta;
            parallelLine2[0].y = sEndPoints[1].y + lineLenSinTheta;
            parallelLine2[1].x = sEndPoints[1].x + lineLenCosTheta;
            parallelLine2[1].y = sEndPoints[1].y - lineLenSinTheta;
        }

    }


    /**
     * Measures each end's distance from the touch in screen pixels and returns an end within
     * kThresholdDistance / mZoomScale, or -1 if neither is in range. End 1 wins whenever it is in
     * range, even when end 0 is nearer: at threshold 40 and zoom 1, distances of 10 and 30 return
     * 1.
     */
    private int getTouchEnd(PointF point) 
    {
    	float mx = mScale.x * sourceImage.getSize().width;
        float my = mScale.y * sourceImage.getSize().height;
        float distance1, distance2;
        // Both distances are in screen pixels: the x difference is scaled by mx and the y
        // difference by my.
        distance1 = (float) Math.sqrt((point.x - endPoints[0].x)*(point.x - endPoints[0].x)* mx * mx + (point.y - endPoints[0].y)*(point.y - endPoints[0].y)* my * my);
        distance2 = (float) Math.sqrt((point.x - endPoints[1].x)*(point.x - endPoints[1].x)* mx * mx + (point.y - endPoints[1].y)*(point.y - endPoints[1].y)* my * my);
        if (distance2 < distance1 &&  distance2 < (kThresholdDistance/mZoomScale)) {
            return 1;
        }else if( distance2 < (kThresholdDistance/mZoomScale))
        {
            return 1;
        }else if( distance1 < (kThresholdDistance/mZoomScale))
        {
            return 0;
        }else
        {
            return -1;
        }
    }
    
    /**
     RenderTarget -- Runs the gradient render target shader on the target
     */
    private void renderTarget() 
    {
    	//------ Return if gradient hasn't been created and not in the middle of a drag ------
        if (!gradientCreated && !isDragging)
            return;
        
        // Reads the points and flags under the read lock. The framebuffer bound on entry is saved
        // and rebound before the unlock, so the caller's rendering resumes on its own target.
        readLock.lock();
        // Get the current frame buffer while inside the context lock
        int[] currentFBO = new int[1];

        // Get the default frame buffer for default rendering
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);

		// Save endpoints in points for fixing colinear
		PointF point1 = new PointF(endPoints[0].x, endPoints[0].y);
		PointF point2 = new PointF(endPoints[1].x, endPoints[1].y);
        
        // Nudging point2 by 0.001 when it shares a coordinate with point1 keeps maxDist above zero
        // in the shader and keeps the guide math away from exact vertical or horizontal cases.
        if (point2.x == point1.x)
            point2.x = (float) (point2.x + 0.001);
        if (point2.y == point1.y)
            point2.y = (float) (point2.y + 0.001);

        // Width over height. It scales x so that radial distances are proportional to pixel
        // distances, and it tilts the GL guides.
        float aspect = sourceImage.getSize().width/ sourceImage.getSize().height;

        // pointA and pointB are replaced with the adjusted copies, so computeGLParallelLines works
        // on the nudged, non-collinear points.
        pointA = point1;
        pointB = point2;
        
		//------ Run the shader on the data ------
		gradientProgram.use();
		
		//------ Create the final MASK target ------
        iRGLRenderTarget finalTarget = iRAppData.getAppData().maskTarget;
		
		// Bind the target
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, finalTarget.getFBO());
		// Configure the view port to target image size, which fits every thing from within...,
		GLES20.glViewport(0, 0, (int)finalTarget.getTargetImage().getSize().width, (int)finalTarget.getTargetImage().getSize().height);
		
		//-- Bind input texture ---
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceImage.getTextureID());
		// The sampler receives the unit number 2, matching the glActiveTexture call, not the
		// texture id.
		GLES20.glUniform1i(inputTextureLocation, 2);
		
		//------ BindTexture the uniform gradient data ------
        GLES20.glUniform1i(this.gradientModeLocation, mIsRadialGradient ? 0 : mLinearModeInner ? 2 : 1);
		// The mode, set just above, is 0 for radial regardless of mLinearModeInner, and otherwise
		// 2 for bi-linear or 1 for linear. The points are sent in the same image-relative units as
		// the texture coordinates.
		GLES20.glUniform2f(this.point1Location, pointA.x, pointA.y);
		GLES20.glUniform2f(this.point2Location, pointB.x, pointB.y);
        
        //------ Uniform aspect ------
		GLES20.glUniform1f(this.aspectLocation, aspect);
        
        // Compute parallel line positions between End1 & End2 in GLCoordinate
        computeGLParallelLines(aspect);
        
        // BindTexture parallel line positions
		GLES20.glUniform4f(this.preLine1Location, glParallelLine1[0].x, glParallelLine1[0].y, glParallelLine1[1].x, glParallelLine1[1].y);
		GLES20.glUniform4f(this.preLine2Location, glParallelLine2[0].x, glParallelLine2[0].y, glParallelLine2[1].x, glParallelLine2[1].y);
		
		//------ Update attribute values. ------
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mImageVertices);
		// Client-side arrays with 2 floats per vertex, tightly packed (stride 0).
		GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinatesInverted);

		//------ Render ------
		GLES20.glDisable(GLES20.GL_BLEND);
		// With blending off and only alpha writable, the draw replaces the mask's alpha with the
		// shader's ramp and leaves its RGB untouched.
		GLES20.glColorMask(false, false, false, true);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glColorMask(true, true, true, true);
		
		//------ Cleanup ------
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		//------ Rebind the default frame buffer ------
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
        readLock.unlock();
		
	}
	/**
     Mask Changed Outside -- Refreshes the source image when the mask changes outside of the tool
     */
    @Override
    public void maskChangedOutside()  
    {
    	// Recopies the foreground into sourceImage so that later renders and commits sample the
    	// changed pixels.
    	iRGLImage image = iRAppData.getAppData().getForeground();
        sourceImage.copyImage(image);
        //copy the image to source image
    }

	@Override
	public void willDestroy() 
	{

	}

	/**
	 * Draws the guides in screen pixels only while a gradient exists or is being dragged. Each
	 * line and circle is drawn first with the wide, half-transparent black paint and then with the
	 * thin white one, giving an outlined stroke.
	 */
	@Override
	public void draw(Canvas canvas) 
	{
	    //------ Return if the gradient isn't drawn or actively being dragged ------
	    if (!gradientCreated && !isDragging) {
	        return;
	    }
	    
	    computeParallelLines(mZoomScale);
	    //------ Draw the main line connecting the ends ------
	    canvas.drawLine(sEndPoints[0].x, sEndPoints[0].y, sEndPoints[1].x, sEndPoints[1].y, blackPaint);
	    canvas.drawLine(sEndPoints[0].x, sEndPoints[0].y, sEndPoints[1].x, sEndPoints[1].y, whitePaint);

	    if(mIsRadialGradient)
	    {
	        // The radius is the screen distance from the centre to the rim end, so the circle
	        // passes through end 1.
	        float radius = (float) Math.sqrt((sEndPoints[0].x-sEndPoints[1].x)*(sEndPoints[0].x-sEndPoints[1].x)+(sEndPoints[0].y-sEndPoints[1].y)*(sEndPoints[0].y-sEndPoints[1].y));
	        canvas.drawCircle(sEndPoints[0].x, sEndPoints[0].y, radius, blackPaint);
	        canvas.drawCircle(sEndPoints[0].x, sEndPoints[0].y, radius, whitePaint); 
	    }
	    else
	    {
	    	canvas.drawLine(parallelLine1[0].x, parallelLine1[0].y, parallelLine1[1].x, parallelLine1[1].y, blackPaint);
	    	canvas.drawLine(parallelLine1[0].x, parallelLine1[0].y, parallelLine1[1].x, parallelLine1[1].y, whitePaint);
	    	
	    	canvas.drawLine(parallelLine2[0].x, parallelLine2[0].y, parallelLine2[1].x, parallelLine2[1].y, blackPaint);
	    	canvas.drawLine(parallelLine2[0].x, parallelLine2[0].y, parallelLine2[1].x, parallelLine2[1].y, whitePaint);
	    	
	    }
	    // End handles: an 8 dp white ring around a 7 dp filled blue disc at each end.
	    canvas.drawCircle(sEndPoints[0].x, sEndPoints[0].y, iRAppData.getDevicePixels(8.0f), whitePaint);
	    canvas.drawCircle(sEndPoints[0].x, sEndPoints[0].y, iRAppData.getDevicePixels(7.0f), bluePaint);
	    canvas.drawCircle(sEndPoints[1].x, sEndPoints[1].y, iRAppData.getDevicePixels(8.0f), whitePaint);
	    canvas.drawCircle(sEndPoints[1].x, sEndPoints[1].y, iRAppData.getDevicePixels(7.0f), bluePaint);
	}
}
