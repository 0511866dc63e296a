/*
 * Builds a selection mask from the color under a touch, with a GPU shader deciding which pixels
 * match the touched color. Touch handlers on the input thread record a seed pixel and a threshold,
 * then leave a pending task in mCurrentTask. runOpenGLTask performs that task when it is called
 * with a current GL context: it builds the shader program, or writes the mask's alpha from the
 * shader, or commits the mask. mTaskLock guards the task and mThresholdLock guards the threshold,
 * because the two sides run apart. draw and preTransformDraw show the threshold as a ring and a
 * percentage while the finger drags.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.iRAppData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

@SuppressWarnings("all")
public class iRMaskColor extends iRMaskTool {
	
	/**
	 * Work waiting for runOpenGLTask; the touch handlers set it and runOpenGLTask resets it to
	 * kTaskNone once the work is done.
	 */
	private enum OpenGLTask
	{
		kTaskNone,
		kTaskInit,
		kTaskRunColorTool,
		kTaskRunAndCommitAction,
		kTaskCommitAction,
	}
	
	private final Object mTaskLock = new Object();
	private final Object mThresholdLock = new Object();
	/**
	 * Starts as kTaskInit, so the first runOpenGLTask call builds the program and the working copy
	 * of the image before any touch can render.
	 */
	private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;
	
	/**
	 * Threshold on a 0–255 scale; it comes from mMagicMaskThreshold at touch start and from 0–200
	 * while dragging. Read and written only under mThresholdLock.
	 */
	private int mDynamicThreshold;
	
	private PointF currentTouchPoint = new PointF();

	/**
	 * Touch-down point in normalized 0–1 image coordinates, unlike mSeedPoint and mLastPoint,
	 * which hold whole pixels.
	 */
	private PointF mStartPoint;
	private int mNumberOfMoves;
	private boolean mIgnoreTouch;
	private boolean mTouchMoved;
	private PointF mLastPoint;
	
	private Paint mWhitePaint;
	private Paint mBlackPaint;
	private Paint mTextPaint;
	
	private PointF mSeedPoint;
	
	private FloatBuffer mImageVertices;
	private FloatBuffer mTextureCoordinatesInverted;
	
	private iRGLProgram colorProgram;
	private int positionLocation;
	private int inputTextureCoordinateLocation;
	private int inputTextureLocation;
	private int showRangeLocation;
	private int touchXLocation;
	private int touchYLocation;
	private int thresholdLocation;
	private int featheredLocation;
	
	private iRGLImage sourceImage;
	
	static String kColorRangeVertexShader =
			" attribute vec4 position;\n" +
			" attribute vec4 inputTextureCoordinate;\n" +
			" \n" +
			" varying vec2 textureCoordinate;\n" +
			" \n" +
			" void main()\n" +
			" {\n" +
			"     gl_Position = position;\n" +
			"     textureCoordinate = inputTextureCoordinate.xy;\n" +
			" }";
	
	/**
	 * colorDistance takes the largest absolute difference over the three channels and over the
	 * three channel-pair differences. For seed (0.5,0.5,0.5) and pixel (0.6,0.5,0.5), the red
	 * difference and both the r−g and b−r terms are 0.1, so the distance is 0.1. A hard edge
	 * writes alpha 0 below the threshold and 1 otherwise. A feathered edge writes min(d,t)/t, so
	 * d=0.1 and t=0.4 give 0.25.
	 */
	static String kColorRangeFragmentShader =
			" varying highp vec2 textureCoordinate;\n" +
			" \n" +
			" uniform sampler2D inputTexture;\n" +
			" uniform highp vec3 seedColor;\n" +
			" uniform lowp int showRange;\n" +
			" uniform highp float touchX;\n" +
			" uniform highp float touchY;\n" +
			" uniform highp float threshold;\n" +
			" uniform lowp int feathered;\n" +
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
			"\n" +
			"     diff = color1.g - color2.g;\n" +
			"     if (diff < 0.0) {\n" +
			"         diff = -diff;\n" +
			"     }\n" +
			"     \n" +
			"     totalDiff = max(totalDiff, diff);\n" +
			"\n" +
			"     diff = color1.b - color2.b;\n" +
			"     if (diff < 0.0) {\n" +
			"         diff = -diff;\n" +
			"     }\n" +
			"     \n" +
			"     totalDiff = max(totalDiff, diff);\n" +
			"\n" +
			"     // Stage 2\n" +
			"     diff = (color1.r - color1.g) - (color2.r - color2.g);\n" +
			"     if (diff < 0.0) {\n" +
			"         diff = -diff;\n" +
			"     }\n" +
			"     totalDiff = max(totalDiff, diff);\n" +
			"\n" +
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
			" void main()\n" +
			" {\n" +
			"     highp vec4 finalPixel = texture2D(inputTexture, textureCoordinate);\n" +
			"     highp vec4 seedColor = texture2D(inputTexture, vec2(touchX, touchY));\n" +
			"     highp vec4 currentColor = texture2D(inputTexture, textureCoordinate);\n" +
			"     highp float distance = colorDistance(seedColor.rgb, currentColor.rgb);\n" +
			"     \n" +
			"     if (feathered < 1) {\n" +
			"         if (distance < threshold) {\n" +
			"             distance = 0.0;\n" +
			"         } else {\n" +
			"             distance = 1.0;\n" +
			"         }\n" +
			"     } else {\n" +
			"        distance = 1.0 - (threshold - min(distance, threshold)) / threshold;\n" +
			"     }\n" +
			"     finalPixel = vec4(currentColor.rgb, distance);\n" +
			"     gl_FragColor = finalPixel;\n" +
			"}";
	
	public iRMaskColor()
	{		
		initVertices();
		
		mWhitePaint = new Paint();
		mWhitePaint.setColor(Color.argb(200, 255, 255, 255));
		mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
		mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mWhitePaint.setStyle(Style.STROKE);
		
		mBlackPaint = new Paint();
		mBlackPaint.setColor(Color.argb(70, 0, 0, 0));
		mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2.0f));
		mBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mBlackPaint.setStyle(Style.STROKE);
		
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.argb(255, 255, 255, 255));
		mTextPaint.setStyle(Style.FILL);
		mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1.0f));
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	
	private void updateThreshold(int value)
	{
		synchronized (mThresholdLock) {
			mDynamicThreshold = value;
		}
	}
	
	private int getThreshold()
	{
		synchronized (mThresholdLock) {
			return mDynamicThreshold;	
		}
	}
	
	private void changeOpenGLTask(OpenGLTask task)
	{
		synchronized (mTaskLock) {
			mCurrentTask = task;
		}
	}
	
	/**
	 * Holds mTaskLock for the whole task, so a changeOpenGLTask call from the touch side waits
	 * until the GL work ends. Edge type 1 blurs the finished mask alpha by radius 1 on the CPU.
	 * Before commitMaskAction, both commit paths refresh sourceImage from the foreground so later
	 * sampling sees the current image.
	 */
	protected void runOpenGLTask()
	{
		synchronized (mTaskLock) {
			if (mCurrentTask == OpenGLTask.kTaskInit) {
				initColorProgram();
				initTarget();
				mCurrentTask = OpenGLTask.kTaskNone;
			} else if (mCurrentTask == OpenGLTask.kTaskRunColorTool) {
				renderTarget();
				mCurrentTask = OpenGLTask.kTaskNone;
			} else if (mCurrentTask == OpenGLTask.kTaskCommitAction) {
				if (iRAppData.getAppData().mMagicMaskEdgeType == 1) {
					iRImage original = iRAppData.getAppData().maskTarget.getTargetImage().getPixelRepresentation();
					original.stackBlurAlpha(1);
					iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(original);
				}
				sourceImage.copyImage(iRAppData.getAppData().getForeground());
				commitMaskAction();
				mCurrentTask = OpenGLTask.kTaskNone;
			} else if (mCurrentTask == OpenGLTask.kTaskRunAndCommitAction) {
				renderTarget();
				if (iRAppData.getAppData().mMagicMaskEdgeType == 1) {
					iRImage original = iRAppData.getAppData().maskTarget.getTargetImage().getPixelRepresentation();
					original.stackBlurAlpha(1);
					iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(original);
				}
				sourceImage.copyImage(iRAppData.getAppData().getForeground());
				commitMaskAction();
				mCurrentTask = OpenGLTask.kTaskNone;
			}
			
		}
	}
	
	/**
	 * Sets up a full-viewport quad drawn as a 4-vertex triangle strip, and maps texture (0,0) to
	 * vertex (−1,−1). The buffers are direct and in native order because GL reads them straight
	 * from native memory; 4 is the byte size of a float.
	 */
	private void initVertices()
	{
		final float[] kTextureCoordinatesInverted = {
				0.0f, 0.0f,
				1.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 1.0f,
		};
		
		final float[] kImageVertices = {
				-1.0f, -1.0f,
				1.0f, -1.0f,
				-1.0f, 1.0f,
				1.0f, 1.0f,
		};
		
		mTextureCoordinatesInverted = ByteBuffer.allocateDirect(kTextureCoordinatesInverted.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		mTextureCoordinatesInverted.put(kTextureCoordinatesInverted).position(0);
		
		mImageVertices = ByteBuffer.allocateDirect(kImageVertices.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mImageVertices.put(kImageVertices).position(0);	
	}
	
	/**
	 * Calls fillWithColorRed on the mask image with all four components at 1.0. It then keeps a
	 * private texture copy of the foreground, and renderTarget samples that copy rather than the
	 * live foreground.
	 */
	public void initTarget()
	{
		iRGLImage sourceImg = iRAppData.getAppData().getForeground();
		iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
		sourceImage = new iRGLImage(sourceImg.getSize());
		sourceImage.copyImage(sourceImg);
	}
	
	/**
	 * The attributes are registered before link(). Both attribute arrays are enabled once here,
	 * and renderTarget relies on them staying enabled.
	 */
	private void initColorProgram()
	{
		colorProgram = new iRGLProgram(kColorRangeVertexShader, kColorRangeFragmentShader);
		colorProgram.addAttribute("position");
		colorProgram.addAttribute("inputTextureCoordinate");
		
		// Link the program.
		if (!colorProgram.link()) {
			iRUtility.notifyLinkFailed("ColorRange");
	    	String programLog = colorProgram.programLog();
	        Log.e("ColorMask", programLog);
	        String vertexLog = colorProgram.vertexShaderLog();
	        Log.e("ColorMask", vertexLog);
	        String fragmentLog = colorProgram.fragmentShaderLog();
	        Log.e("ColorMask", fragmentLog);
			return;
		}
		
		positionLocation = colorProgram.attributeIndex("position");
		inputTextureCoordinateLocation = colorProgram.attributeIndex("inputTextureCoordinate");
		inputTextureLocation = colorProgram.uniformIndex("inputTexture");
		showRangeLocation = colorProgram.uniformIndex("showRange");
		touchXLocation = colorProgram.uniformIndex("touchX");
		touchYLocation = colorProgram.uniformIndex("touchY");
		thresholdLocation = colorProgram.uniformIndex("threshold");
		featheredLocation = colorProgram.uniformIndex("feathered");
		
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
	}
	
	/**
	 * Points outside the 0–1 range set mIgnoreTouch, which makes the later move and end events for
	 * this touch do nothing. The seed is cut down to whole pixels, so x=0.25 on an 800-pixel-wide
	 * image gives 200.
	 */
	public void touchesBegan(PointF point)
	{
		if (point.x < 0.0f || point.x > 1.0f || point.y < 0.0f || point.y > 1.0f) {
			mIgnoreTouch = true;
			return;
		}
		
		mNumberOfMoves = 0;
		mIgnoreTouch = false;
		
		mStartPoint = point;
		mSeedPoint = new PointF((int)(point.x * sourceImage.getSize().width), (int)(point.y * sourceImage.getSize().height));
		mLastPoint = mSeedPoint;
		
		// Until a drag happens, the threshold is the app's configured value.
		updateThreshold(iRAppData.getAppData().mMagicMaskThreshold);
		
		mTouchMoved = false;
	}
	
	public void touchesMoved(PointF point)
	{
		if (mIgnoreTouch) { 
			return;
		}
		
		PointF newPoint = new PointF((int)(point.x * sourceImage.getSize().width), (int)(point.y * sourceImage.getSize().height));
		
		// Moves that stay on the same pixel are not counted.
		if (newPoint.x == mLastPoint.x && newPoint.y == mLastPoint.y) {
			return;
		}
		
		++mNumberOfMoves;
		
		// The first three distinct moves are dropped, and mLastPoint is not updated for them, so
		// small jitter around the seed does not start a drag.
		if (mNumberOfMoves < 4) { 
			return;
		} else {
			mLastPoint = newPoint;
		}
		
		// Only queues a render when no GL task is pending, so a drag cannot replace a pending init
		// or commit. The threshold is the normalized distance from the start point times
		// mZoomScale, clamped to 1, times 200. A drag from (0.5,0.5) to (0.8,0.9) at zoom 1 gives
		// 0.5 and a threshold of 100.
		if (mCurrentTask == OpenGLTask.kTaskNone) {
			mTouchMoved = true;
			
			float deltaX = (mStartPoint.x - point.x) * mZoomScale;
        	float deltaY = (mStartPoint.y - point.y) * mZoomScale;
        	float percentage = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        	percentage = (float)Math.min(percentage, 1.0);
        	int dynamicThreshold = (int)(percentage * 200.0);
        	updateThreshold(dynamicThreshold);
			
			changeOpenGLTask(OpenGLTask.kTaskRunColorTool);
		}
	}
	
	/**
	 * After a drag the mask already shows the final threshold, so it only commits. A tap renders
	 * with the configured threshold and then commits. An end outside the image after a plain tap
	 * commits nothing.
	 */
	public void touchesEnded(PointF point)
	{
		if (mIgnoreTouch) { 
			return;
		}
		if (point.x < 0.0f || point.x > 1.0f || point.y < 0.0f || point.y > 1.0f) {
			if (!mTouchMoved) {
				return;
			}
		}
		
		if (mTouchMoved) {
			changeOpenGLTask(OpenGLTask.kTaskCommitAction);
		} else {
			changeOpenGLTask(OpenGLTask.kTaskRunAndCommitAction);
		}
		mTouchMoved = false;
	}
	
	public void touchesCancelled(PointF point)
	{
		
	}
	
	/**
	 * Saves and restores the current framebuffer binding so the caller's rendering state is left
	 * as it was. The seed pixel is turned back into 0–1 coordinates for the shader, and the source
	 * is bound to texture unit 2.
	 */
	private void renderTarget()
	{
		int[] lastFBO = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, lastFBO, 0);
		
		colorProgram.use();
		
		int threshold = getThreshold();
		float thresholdF = threshold / 255.0f;
		// Edge type 2 selects the feathered ramp in the shader, and any other type gets a hard 0/1
		// edge.
		int feathered = iRAppData.getAppData().mMagicMaskEdgeType == 2 ? 1 : 0;
		currentTouchPoint.x = mSeedPoint.x / sourceImage.getSize().width;
		currentTouchPoint.y = mSeedPoint.y / sourceImage.getSize().height;
		
		iRGLRenderTarget target = iRAppData.getAppData().maskTarget;
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.getFBO());
		GLES20.glViewport(0, 0, (int)target.getTargetImage().getSize().width, (int)target.getTargetImage().getSize().height);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceImage.getTextureID());
		GLES20.glUniform1i(inputTextureLocation, 2);
		GLES20.glUniform1i(showRangeLocation, 1);
		GLES20.glUniform1f(touchXLocation, currentTouchPoint.x);
		GLES20.glUniform1f(touchYLocation, currentTouchPoint.y);
		GLES20.glUniform1f(thresholdLocation, thresholdF);
		GLES20.glUniform1i(featheredLocation, feathered);
		
		// Blending is off, so the shader's alpha replaces the mask's alpha rather than mixing with
		// it.
		GLES20.glDisable(GLES20.GL_BLEND);
		
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mImageVertices);
		GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinatesInverted);
		
		// Only the alpha channel of the mask target is written, and its color channels keep their
		// values.
		GLES20.glColorMask(false, false, false, true);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glColorMask(true, true, true, true);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, lastFBO[0]);
	}
	
	/**
	 * Refreshes the working copy when the foreground changes by other means, so the next render
	 * samples current pixels.
	 */
	public void maskChangedOutside()
	{
		// Propagate fresh image of foreground
		iRGLImage sourceImg = iRAppData.getAppData().getForeground();
		sourceImage.copyImage(sourceImg);
	}
	
	/**
	 * Draws a ring whose radius follows the current drag threshold, from the same formula as
	 * touchesMoved. mLastPoint is divided back into 0–1 coordinates to match mStartPoint. A
	 * threshold of 100 gives a radius of getDevicePixels(200). The wide, translucent black stroke
	 * goes under the thin white one, so the ring shows on both light and dark images.
	 */
	public void draw(Canvas c)
	{
		if (mTouchMoved) {
			float deltaX = (mStartPoint.x - mLastPoint.x / sourceImage.getSize().width) * mZoomScale;
        	float deltaY = (mStartPoint.y - mLastPoint.y / sourceImage.getSize().height) * mZoomScale;
        	float percentage = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        	percentage = (float)Math.min(percentage, 1.0);
        	float dynamicThreshold = (float)(percentage * 200.0);
			float rad = iRAppData.getDevicePixels(2.0f * dynamicThreshold);
			PointF drawPoint = new PointF(sourceImage.getSize().width * mStartPoint.x * mScale.x,
										  sourceImage.getSize().height * mStartPoint.y * mScale.y);
			c.drawCircle(drawPoint.x, drawPoint.y, rad, mBlackPaint);
			c.drawCircle(drawPoint.x, drawPoint.y, rad, mWhitePaint);
		}
	}
	
	/**
	 * Shows the threshold as a percentage of its 200 maximum, so 100 displays as "50.00 %". The
	 * text is centered horizontally with its baseline 24 device units down. It is drawn as a black
	 * outline and then a white fill, and the paint is set back to white fill afterwards.
	 */
	public void preTransformDraw(Canvas c)
	{
		if (mTouchMoved) {
			float deltaX = (mStartPoint.x - mLastPoint.x / sourceImage.getSize().width) * mZoomScale;
        	float deltaY = (mStartPoint.y - mLastPoint.y / sourceImage.getSize().height) * mZoomScale;
        	float percentage = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        	percentage = (float)Math.min(percentage, 1.0);
        	float dynamicThreshold = (float)(percentage * 200.0);
			float thresholdPercentage = 100 * dynamicThreshold / (float)200.0;
			float drawX = c.getWidth() / 2.0f;
			String str = String.format(Locale.US, "%3.2f %%", thresholdPercentage);
			mTextPaint.setTextSize(iRAppData.getDevicePixels(20.0f));
			Rect rect = new Rect();
			mTextPaint.getTextBounds(str, 0, str.length(), rect);
			drawX -= (rect.right - rect.left) / 2.0f;
			mTextPaint.setColor(Color.argb(255, 0, 0, 0));
			mTextPaint.setStyle(Style.STROKE);
			mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1.0f));
			c.drawText(str, drawX, iRAppData.getDevicePixels(24), mTextPaint);
			mTextPaint.setColor(Color.argb(255, 255, 255, 255));
			mTextPaint.setStyle(Style.FILL);
			mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1.0f));
			c.drawText(str, drawX, iRAppData.getDevicePixels(24), mTextPaint);
		}
	}
}
