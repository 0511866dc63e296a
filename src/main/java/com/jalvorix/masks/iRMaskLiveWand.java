/*
 * Builds a selection mask around a touched pixel by color similarity, letting a drag set the
 * tolerance live before the result is committed. The touch methods only record a seed pixel and a
 * threshold, then pick a task. runOpenGLTask runs that task under mTaskLock and resets it to
 * kTaskNone. computeColorDistance turns the seed's colors into a one-byte-per-pixel distance
 * image. renderMask thresholds that image, flood fills it from the seed and writes the outcome
 * into the alpha bytes of mImage, which is uploaded to the mask target. While dragging, draw and
 * preTransformDraw show the tolerance as a circle and a percentage.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.flurry.android.FlurryAgent;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRAppCoverView;

import java.util.Locale;

public class iRMaskLiveWand extends iRMaskTool
{
	/**
	 * Each value names the work the next runOpenGLTask call does, after which the task returns to
	 * kTaskNone; starting at kTaskInit makes the first call load the image.
	 */
	private enum OpenGLTask
	{
		kTaskNone,
		kTaskInit,
		kTaskComputeColorDistance,
		kTaskRenderMask,
		kTaskCommitMagicWand,
		kTaskRunMagicWand
	};
	
	private final Object mTaskLock = new Object();
	/**
	 * Written under mTaskLock through changeOpenGLTask; touchesMoved and touchesEnded read it
	 * without the lock, so it is volatile to let them see the GL thread's latest value.
	 */
	private volatile OpenGLTask mCurrentTask;

	/**
	 * The threshold is written by the touch methods and read per pixel by renderMask inside
	 * runOpenGLTask, so both access paths go through this lock.
	 */
	private final Object mThresholdLock = new Object();
	/**
	 * Compared against the 8-bit distances; set from the app setting when a touch begins, then
	 * from drag length in the range 0 to 200.
	 */
	private int mDynamicThreshold;

	/**
	 * Guards replacement of mImage by initTool and maskChangedOutside against the null check in
	 * touchesBegan.
	 */
	private final Object mImageLock = new Object();
	/**
	 * Four bytes per pixel, with the mask kept in the byte at offset 3; renderMask overwrites
	 * those bytes and commitMagicWand may blur them.
	 */
	private iRImage mImage;
	/**
	 * One byte per pixel, taken from channel 0 of the GPU distance result; renderMask compares
	 * these bytes against the threshold.
	 */
	private iRImage8Bit mSmoothDistance;
	/**
	 * Scratch image of the same size as mSmoothDistance; renderMask fills it with the thresholded
	 * result and flood fills it from the seed.
	 */
	private iRImage mColorDistance;

	private iRContourFiller mContourFiller;

	/**
	 * True once a drag has changed the threshold; it makes release commit the shown mask, and it
	 * turns on the overlays.
	 */
	private boolean mTouchMoved;
	
	/**
	 * Set by each new touch, so that the next render recomputes distances for the new seed instead
	 * of reusing the previous ones.
	 */
	private boolean mComputationPending;
	private boolean mIgnoreTouch;
	private PointF mStartPoint;
	Point mSeedPoint;
	private Point mLastPoint;
	/**
	 * Counts moves that land on a pixel other than mLastPoint; the first three do not change the
	 * threshold.
	 */
	private int mNumberOfMoves;

	private Paint mWhitePaint = new Paint();
	private Paint mBlackPaint;
	private Paint mTextPaint;
	
	/**
	 * The black and white circles are drawn at the same place, the wider translucent black under
	 * the thin white one.
	 */
	public iRMaskLiveWand()
	{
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
		
		mCurrentTask = OpenGLTask.kTaskInit;
	}

	/**
	 * runOpenGLTask holds this same lock for its entire run, so setting a task waits until the
	 * running one has finished.
	 */
	private void changeOpenGLTask(OpenGLTask task)
	{
		synchronized (mTaskLock)
		{
			mCurrentTask = task;
		}
	}

	private void updateThreshold(int threshold)
	{
		synchronized (mThresholdLock)
		{
			mDynamicThreshold = threshold;
		}
	}
	
	private int getThreshold()
	{
		synchronized (mThresholdLock)
		{
			return mDynamicThreshold;
		}
	}

	@Override
	public void touchesBegan(PointF point)
	{
		synchronized (mImageLock)
		{
			// mImage is still null until initTool has run, so a touch that comes first is dropped
			// along with its move and end events.
			if (mImage == null)
			{
				mIgnoreTouch = true;
				return;
			}
		}
		
		// Points arrive normalized, with 0 to 1 spanning the image.
		if (point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1)
		{
			mIgnoreTouch = true;
			return;
		}
		
		mNumberOfMoves = 0;
		mIgnoreTouch = false;
		
		mStartPoint = point;
        // Converts the normalized touch into image pixels, kept one pixel inside the image: the
        // contour fill clears the border, and the seed's four neighbours are read as well.
        mSeedPoint = new Point(Math.max(1, Math.min((int)(point.x*mImage.getSize().width), (int)mImage.getSize().width - 2)),
        		Math.max(1, Math.min((int)(point.y*mImage.getSize().height), (int)mImage.getSize().height - 2)));
        mLastPoint = mSeedPoint;
        // Until a drag changes it, the tap uses the stored setting as its threshold.
        updateThreshold(iRAppData.getAppData().mMagicMaskThreshold);
        synchronized (mTaskLock)
        {
        	// Set under the task lock, so the flag always matches the task that runOpenGLTask
        	// reads with it.
        	mComputationPending = true;
        }
        mTouchMoved = false;
	}

	@Override
	public void touchesMoved(PointF point)
	{
		if (mIgnoreTouch) return;
		
		Point pt = new Point((int)(point.x*mImage.getSize().width), (int)(point.y*mImage.getSize().height));
		// mLastPoint stays at the seed until the fourth counted move, so the early moves are
		// measured against the seed.
		if (pt.x == mLastPoint.x && pt.y == mLastPoint.y) return;
		
		mNumberOfMoves++;
		
		// A touch whose end arrives after fewer than four changed pixels still ends as a tap.
		if (mNumberOfMoves < 4) return;
		
		mLastPoint = pt;
		
		// A move that arrives while a task is still pending is dropped; a later move retries with
		// the newer point.
		if (mCurrentTask == OpenGLTask.kTaskNone)
		{
			mTouchMoved = true;
			
			// The distance is measured in image-normalized units scaled by zoom. Dragging a
			// quarter of the width at zoom 2 gives 0.5, so the threshold is 100. A distance of 1
			// or more caps it at 200.
			float dx = (mStartPoint.x - point.x)*mZoomScale;
			float dy = (mStartPoint.y - point.y)*mZoomScale;
			float dist = (float)Math.sqrt(dx*dx + dy*dy);
			
			int threshold = (int)(Math.min(dist, 1.0)*200.0);
			updateThreshold(threshold);
			changeOpenGLTask(OpenGLTask.kTaskRenderMask);
		}
        
	}

	@Override
	public void touchesEnded(PointF point) 
	{
		if (mIgnoreTouch) return;

		// A tap that ends outside the image is ignored; a drag may end anywhere.
		if (!mTouchMoved)
		{
			if (point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1)
			{
				return;
			}
		}
		
		if (mImage == null)
		{
			// The log separates releases that came before initialization from releases that came
			// after it.
			if (mCurrentTask == OpenGLTask.kTaskInit)
			{
				FlurryAgent.logEvent("MagicWand touchesEnded null image, not initialized");
			}
			else
			{
				FlurryAgent.logEvent("MagicWand touchesEnded null image, initialized");
			}
			return;
		}
		
		if (mTouchMoved)
		{
			// The mask rendered during the drag is already shown, so only the commit is left to
			// do.
			changeOpenGLTask(OpenGLTask.kTaskCommitMagicWand);
		}
		else
		{
			// The cover stays until the kTaskRunMagicWand case removes it after committing.
			iRAppCoverView.coverAppWithMessage("Masking...");
			changeOpenGLTask(OpenGLTask.kTaskRunMagicWand);
		}
		mTouchMoved = false;
	}

	@Override
	public void touchesCancelled(PointF point)
	{
		mTouchMoved = false;
	}

	@Override
	public void runOpenGLTask()
	{
		synchronized (mTaskLock)
		{
			switch (mCurrentTask)
			{
				case kTaskNone:
					break;
				
				case kTaskInit:
				{
					initTool();
					mCurrentTask = OpenGLTask.kTaskNone;
				}
				break;
				
				case kTaskComputeColorDistance:
				{
					computeColorDistance();
					mCurrentTask = OpenGLTask.kTaskNone;
				}
				break;
				
				case kTaskRenderMask:
				{
					// Distances are recomputed on the first render after a new touch, or if none
					// exist yet; later renders in the same drag only re-threshold.
					if (mComputationPending || mSmoothDistance == null)
					{
						mComputationPending = false;
						computeColorDistance();
					}
					renderMask();
					mCurrentTask = OpenGLTask.kTaskNone;
				}
				break;
				
				case kTaskCommitMagicWand:
				{
					commitMagicWand();
					mCurrentTask = OpenGLTask.kTaskNone;
				}
				break;
				
				case kTaskRunMagicWand:
				{
					// The tap path computes, renders at the threshold set in touchesBegan, commits
					// and removes the cover, all within a single call.
					if (mComputationPending || mSmoothDistance == null)
					{
						mComputationPending = false;
						computeColorDistance();
					}
					renderMask();
					commitMagicWand();
					iRAppCoverView.uncoverApp();
					mCurrentTask = OpenGLTask.kTaskNone;
				}
				break;
			}
		}
	}
	
	private void initTool()
	{
		iRGLImage image = iRAppData.getAppData().getForeground();
		// The mask target's image is filled with all four components at 1.0 before the
		// foreground's pixels are copied.
		iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
		synchronized (mImageLock)
		{
			mImage = image.getPixelRepresentation();
		}
		mContourFiller = new iRContourFiller();
	}
	
	private void computeColorDistance()
	{
		int[] currentFBO = new int[1];
		// The render target below binds its own framebuffer, so the current binding is saved and
		// restored at the end.
		GLES20.glGetIntegerv( GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0 );
		
		iRColorDistanceCalc calc = new iRColorDistanceCalc();
		iRGLRenderTarget target = new iRGLRenderTarget(iRAppData.getAppData().getForeground().getSize());
		
		// Three bytes each for the seed pixel and its right, left, upper and lower neighbours, in
		// that order. The seed is kept off the image edge, so all four lie inside the image.
		byte[] colors = new byte[15];
		byte[] pixels = mImage.getByteBuffer();
		
		// Collect the colors of the seed point and its four neighbours for the color difference
		int index = mImage.getPixelIndex(mSeedPoint.x, mSeedPoint.y);
		colors[0] = pixels[index + 0];
		colors[1] = pixels[index + 1];
		colors[2] = pixels[index + 2];
		
		index = mImage.getPixelIndex(mSeedPoint.x + 1, mSeedPoint.y);
		colors[3] = pixels[index + 0];
		colors[4] = pixels[index + 1];
		colors[5] = pixels[index + 2];
		
		index = mImage.getPixelIndex(mSeedPoint.x - 1, mSeedPoint.y);
		colors[6] = pixels[index + 0];
		colors[7] = pixels[index + 1];
		colors[8] = pixels[index + 2];
		
		index = mImage.getPixelIndex(mSeedPoint.x, mSeedPoint.y - 1);
		colors[9] = pixels[index + 0];
		colors[10] = pixels[index + 1];
		colors[11] = pixels[index + 2];
		index = mImage.getPixelIndex(mSeedPoint.x, mSeedPoint.y + 1);
		colors[12] = pixels[index + 0];
		colors[13] = pixels[index + 1];
		colors[14] = pixels[index + 2]; 
		
		// Uses the stored setting scaled to 0 to 1, not the drag threshold; a setting of 51
		// becomes 0.2.
		calc.measureColorDistanceOfPixels(iRAppData.getAppData().getForeground(), colors, (float)iRAppData.getAppData().mMagicMaskThreshold / 255.0f, false, target);		
		
		// Get a byte representation of data
		iRImage image = target.getTargetImage().getPixelRepresentation();
		mSmoothDistance = new iRImage8Bit(image.getSize());
		mSmoothDistance.copyFromChannel(image, 0);
		// Each new seed gets a fresh scratch image matching the distance image's size.
		mColorDistance = new iRImage(mSmoothDistance.getSize());
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
	}
	
	private void renderMask()
	{
		int[] currentFBO = new int[1];
		GLES20.glGetIntegerv( GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0 );
		
		byte[] inpixels = mSmoothDistance.getByteBuffer();
		byte[] outPixels = mColorDistance.getByteBuffer();
		
		int index = 0;
        {
        	int outIndex = 0;
            // The output advances four bytes per pixel while the distance input advances one.
            int numElem = (int)(mSmoothDistance.getSize().width * mSmoothDistance.getSize().height * 4);
            for (int i = 0; i < numElem; i += 4)
            {
            	// Channel 0 becomes 255 where the distance is below the threshold and 0 otherwise.
            	// With threshold 100, distance 99 gives 255 and distance 100 gives 0.
            	outPixels[outIndex + 0] = ((inpixels[index] & 0xff) < getThreshold()) ? (byte)(0xff): 0;
            	outPixels[outIndex + 3] = (byte)0xff;
            	outPixels[outIndex + 2] = (byte)0xff;
            	outPixels[outIndex + 1] = (byte)0xff;
            	
            	index += 1;
            	outIndex += 4;
            }
        }

		// The loops below read the outcome of this fill from the alpha bytes of mColorDistance.
		mContourFiller.floodFill(mColorDistance, mSeedPoint, 0);

		// Copy the filled region into the alpha channel of the mask
		{
			byte[] pixels = mImage.getByteBuffer();
			byte[] result = mColorDistance.getByteBuffer();
			index = 0;
			// Edge types 0 and 1 copy the alpha as is; type 1 is only blurred later, at commit
			// time.
			if (iRAppData.getAppData().mMagicMaskEdgeType < 2)
			{
		        int numElem = (int)(iRAppData.getAppData().getForeground().getSize().width * iRAppData.getAppData().getForeground().getSize().height * 4);
		        for (int i = 3; i < numElem; i += 4)
		        {
		        	pixels[i] = result[i];
		        	result[i] = (byte)0xff;
		        	index += 1;
		        }
			}
			else
			{
				// This branch also reads the distance bytes, so index walks mSmoothDistance one
				// byte per pixel.
				int threshold = getThreshold();
				float inverseThreshold = 1.0f/(float)threshold;
		        int numElem = (int)(iRAppData.getAppData().getForeground().getSize().width * iRAppData.getAppData().getForeground().getSize().height * 4);
		        for (int i = 3; i < numElem; i += 4)
		        {
		        	byte b;
		        	if ((result[i] & 0xff) > 0)
		        	{
		        		b = (byte)0xff;
		        	}
		        	else
		        	{
		        		// Feathered edge: filled pixels get alpha that rises with their distance
		        		// up to the threshold; a hole in the fill, further than the threshold,
		        		// stays opaque. With threshold 100, distance 25 gives 63 and 110 gives 255.
		        		float val = (1.0f - ((float)(threshold - (inpixels[index] & 0xff)) * (inverseThreshold)))*255.0f;
		        		b = (byte)Math.max(0, Math.min(255, (int)val));
		        	}
		        	
		        	pixels[i] = (byte)(b & 0xff);
		        	result[i] = (byte)0xff;
		        	index += 1;
		        }
			}
		}

		// Uploading mImage makes the new selection visible in the mask before any commit.
		iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(mImage);
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
	}
	
	private void commitMagicWand()
	{
		// Only edge type 1 blurs the alpha, by one pixel, and re-uploads it before the mask action
		// is committed.
		if (iRAppData.getAppData().mMagicMaskEdgeType == 1)
		{
			mImage.stackBlurAlpha(1);
			iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(mImage);
		}
		commitMaskAction();
	}
	
	private void runMagicWand()
	{
		int[] currentFBO = new int[1];
		GLES20.glGetIntegerv( GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0 );
		
		byte[] colors = new byte[15];
		byte[] pixels = mImage.getByteBuffer();
		
		// Collect the colors of the seed point and its four neighbours for the color difference
		int index = mImage.getPixelIndex(mSeedPoint.x, mSeedPoint.y);
		colors[0] = pixels[index + 0];
		colors[1] = pixels[index + 1];
		colors[2] = pixels[index + 2];
		
		index = mImage.getPixelIndex(mSeedPoint.x + 1, mSeedPoint.y);
		colors[3] = pixels[index + 0];
		colors[4] = pixels[index + 1];
		colors[5] = pixels[index + 2];
		
		index = mImage.getPixelIndex(mSeedPoint.x - 1, mSeedPoint.y);
		colors[6] = pixels[index + 0];
		colors[7] = pixels[index + 1];
		colors[8] = pixels[index + 2];
		
		index = mImage.getPixelIndex(mSeedPoint.x, mSeedPoint.y - 1);
		colors[9] = pixels[index + 0];
		colors[10] = pixels[index + 1];
		colors[11] = pixels[index + 2];
		index = mImage.getPixelIndex(mSeedPoint.x, mSeedPoint.y + 1);
		colors[12] = pixels[index + 0];
		colors[13] = pixels[index + 1];
		colors[14] = pixels[index + 2];

		byte[] inpixels = mSmoothDistance.getByteBuffer();
		byte[] outPixels = mColorDistance.getByteBuffer();
		
		int finalThreshold = (int)((float)iRAppData.getAppData().mMagicMaskThreshold*200.0f/110.0f);
		
		index = 0;
        {
        	int outIndex = 0;
            int numElem = (int)(mSmoothDistance.getSize().width * mSmoothDistance.getSize().height * 4);
            for (int i = 0; i < numElem; i += 4)
            {
            	outPixels[outIndex + 0] = ((inpixels[index] & 0xff) < finalThreshold) ? (byte)(0xff): 0;
            	outPixels[outIndex + 3] = (byte)(0xff);
            	outPixels[outIndex + 2] = (byte)(0xff);
            	outPixels[outIndex + 1] = (byte)(0xff);
            	
            	index += 1;
            	outIndex += 4;
            }
        }

		mContourFiller.floodFill(mColorDistance, mSeedPoint, 0);

		// Merge the filled region into the alpha channel of the mask
		{
			byte[] result = mColorDistance.getByteBuffer();
	        int numElem = (int)(iRAppData.getAppData().getForeground().getSize().width * iRAppData.getAppData().getForeground().getSize().height * 4);
	        for (index = 3; index < numElem; index += 4)
	        {
	        	pixels[index] = (byte)(Math.max(pixels[index], result[index]) & 0xff);
	        }
		}
		
		iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(mImage);
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
		commitMaskAction();
	}

	/**
	 * Re-reads the foreground, so the next render starts from the mask as it now stands.
	 */
	@Override
	public void maskChangedOutside()
	{
		synchronized (mImageLock)
		{
			mImage = iRAppData.getAppData().getForeground().getPixelRepresentation();
		}		
	}
	
	/**
	 * The threshold is recomputed from mLastPoint converted back to normalized units, so it can
	 * differ slightly from the value set by the last move.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		if (mTouchMoved)
		{
			float dx = (mStartPoint.x - (float)mLastPoint.x/mImage.getSize().width)*mZoomScale;
			float dy = (mStartPoint.y - (float)mLastPoint.y/mImage.getSize().height)*mZoomScale;
			float dist = (float)Math.sqrt(dx*dx + dy*dy);
			float threshold = (float)(Math.min(dist, 1.0)*200.0);
			// The radius is twice the threshold in device pixels; threshold 100 gives
			// getDevicePixels(200).
			float radius = iRAppData.getDevicePixels(2*threshold);
			// The start point is taken to view coordinates through the image size and mScale.
			PointF center = new PointF(mImage.getSize().width*mStartPoint.x*mScale.x, mImage.getSize().height*mStartPoint.y*mScale.y);
			canvas.drawCircle(center.x, center.y, radius, mBlackPaint);
			canvas.drawCircle(center.x, center.y, radius, mWhitePaint);
			
		}
	}
	
	/**
	 * Shows the threshold as a share of its 200 maximum, so threshold 100 reads as 50.00 %. The
	 * text is drawn twice, first as a black stroke and then as a white fill. It is centered
	 * horizontally, with its baseline 24 device pixels from the top.
	 */
	@Override
	public void preTransformDraw(Canvas canvas)
	{
		if (mTouchMoved)
		{
			float dx = (mStartPoint.x - (float)mLastPoint.x/mImage.getSize().width)*mZoomScale;
			float dy = (mStartPoint.y - (float)mLastPoint.y/mImage.getSize().height)*mZoomScale;
			float dist = (float)Math.sqrt(dx*dx + dy*dy);
			float threshold = (float)(Math.min(dist, 1.0)*200.0);
			
			String percentage = String.format(Locale.US, "%3.2f %%", 100.0f*threshold/200.0f);
			mTextPaint.setTextSize(iRAppData.getDevicePixels(20));

			Rect bounds = new Rect();
			mTextPaint.getTextBounds(percentage, 0, percentage.length(), bounds);
			
			float tx = (canvas.getWidth() - (bounds.right - bounds.left))/2.0f;
			mTextPaint.setColor(Color.argb(255, 0, 0, 0));
			mTextPaint.setStyle(Style.STROKE);
			mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1.0f));
			canvas.drawText(percentage, tx, iRAppData.getDevicePixels(24.0f), mTextPaint );
			mTextPaint.setColor(Color.argb(255, 255, 255, 255));
			mTextPaint.setStyle(Style.FILL);
			mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1.0f));
			canvas.drawText(percentage, tx, iRAppData.getDevicePixels(24.0f), mTextPaint );
		}
	}
}
