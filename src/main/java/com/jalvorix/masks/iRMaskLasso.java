/*
 * Lasso mask tool. Touch points are scaled from 0..1 coordinates to image pixels, passed to
 * iRLassoAlgorithm, and kept for on-screen drawing. When the touch ends, the lasso is closed and
 * its bit mask is written, sharp or blurred, into the alpha bytes of mImage. A task is then queued
 * so that runOpenGLTask uploads mImage to the mask target texture and commits the action. mImage
 * and mLassoAlgo come from initTool or maskChangedOutside, so one of these must run before any
 * touch arrives.
 */
package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import com.jalvorix.generic.iRBitMask;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.superimpose.iRAppData;

import java.util.ArrayList;

public class iRMaskLasso extends iRMaskTool
{
	/**
	 * runOpenGLTask acts on this value, and it starts at kTaskInit so the first call sets up the
	 * tool.
	 */
	private enum OpenGLTask {kTaskNone, kTaskInit, kTaskTransferLasso};
	private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;

	/**
	 * The path is stroked twice: the wide translucent black paint first, then the thin white one
	 * on top of it.
	 */
	private Paint mWhitePaint;
	private Paint mBlackPaint;

	private iRImage mImage;
	/**
	 * Holds points in image pixel coordinates; draw multiplies them by mScale to get canvas
	 * positions.
	 */
	private ArrayList<PointF> mPointArray;
	private Point mLastPoint;
	iRLassoAlgorithm mLassoAlgo;


	// CONSTRUCTOR
	//============================================================
	public iRMaskLasso()
	{
		// lasso line paints
		mPointArray = new ArrayList<PointF>();
		mWhitePaint = new Paint();
		mWhitePaint.setColor(Color.argb(200,255,255,255));
		mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));		
		mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);			
		mWhitePaint.setStyle(Paint.Style.STROKE);
		
		mBlackPaint = new Paint();
		mBlackPaint.setColor(Color.argb(70,0,0,0));
		mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2.f));		
		mBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);			
		mBlackPaint.setStyle(Paint.Style.STROKE);		
	}
	
	
	
	// mCurrentTask
	//============================================================
	@Override
	protected void runOpenGLTask() {
		switch(mCurrentTask) {
			case kTaskInit:
				initTool();
				// Each task falls back to kTaskNone after it runs, so one request runs once.
				mCurrentTask = OpenGLTask.kTaskNone;
				break;

			case kTaskTransferLasso:
				transferLasso();
				mCurrentTask = OpenGLTask.kTaskNone;
				break;
				
			case kTaskNone:	// hush java
			default:
		}
	}
	

	// INIT
	//============================================================
	private void initTool()
	{
		iRGLImage image = iRAppData.getAppData().getForeground();
		iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.f,1.f,1.f,1.f);
		mImage = image.getPixelRepresentation();

		// The lasso algorithm is sized to the image so that the pixel coordinates from the touch
		// handlers line up with its mask.
		mLassoAlgo = new iRLassoAlgorithm(mImage.getSize());
	}

	
	// TRANSFER MASK TO TEXTURE
	//============================================================
	private void transferLasso() {
		iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(mImage);
		commitMaskAction();	
		mCurrentTask = OpenGLTask.kTaskNone;
	}
	

	
	// APPLY PREVIEW MASK
	//============================================================
	private void applyLasso()
	{
		mLassoAlgo.close();
		iRBitMask mask = mLassoAlgo.getMask();

		boolean invertedLasso;
		int blurRadius;

		invertedLasso = iRAppData.getAppData().mLassoMaskOutside;
		blurRadius = iRAppData.getAppData().mLassoBlurRadius;
		
		int W = (int)(mImage.getSize().width);
		int H = (int)(mImage.getSize().height);
		// Pixels inside the lasso get setValue and all others get its complement; with
		// mLassoMaskOutside false, inside becomes 0 and outside 255.
		int setValue = invertedLasso?255:0;
		int unsetValue = 255-setValue;		

		if (blurRadius == 0) {
			int x, y, i;
			
			byte[] imagePixel = mImage.getByteBuffer();
			// Starting at 3 and stepping by 4 reaches the alpha byte of each four-byte pixel in
			// row order; for example, pixel (1,0) is index 7.
			i = 3;			
			for (y = 0; y < H; y++) {
				for (x = 0; x < W; x++) {
					int value = mask.isMasked(x,y) ? setValue : unsetValue;
					// Only the lasso goes into the mask target; the merge on commit keeps the
					// earlier masking (and restores with it in -ve mask mode).
					imagePixel[i] = (byte) value;
					i += 4;
				}
			}
		} else {
			// The blur needs a one-byte-per-pixel mask, so values are built here, blurred, and
			// then copied into alpha using the same step of 4 from 3.
			iRImage8Bit TempMask = new iRImage8Bit(mImage.getSize());
			byte[] temp = TempMask.getPixelBuffer().array();		

			int x, y, i;			
			i = 0;
			for (y = 0; y < H; y++) {
				for (x = 0; x < W; x++) {
					int value = mask.isMasked(x,y) ? setValue : unsetValue;
					temp[i] = (byte)(value & 0xff);
					i++;
				}
			}

			TempMask.stackBlur(blurRadius);

			byte[] pixel = mImage.getByteBuffer();		
			i=0;
			int k=3;
			for (y = 0; y < H; y++) {
				for (x = 0; x < W; x++) {
					int value = 0xFF & (int)temp[i];
					// As in the sharp path, the blurred value replaces alpha outright.
					pixel[k] = (byte)value;
					i++;
					k+=4;
				}
			}
		}
		
		// Only the upload is queued here; the texture changes later, when runOpenGLTask runs.
		mCurrentTask = OpenGLTask.kTaskTransferLasso;
	}
	
	
	@Override
	// SINGLE TOUCH EVENTS
	//============================================================
	public void touchesBegan(PointF point)
	{
		// start tracking the lasso
		Point pt = new Point((int)(point.x*mImage.getSize().width),(int)(point.y*mImage.getSize().height));
		mLassoAlgo.startTracking(pt);

		this.mPointArray.add(new PointF(pt.x,pt.y));
		mLastPoint = pt;
	}


	@Override
	public void touchesMoved(PointF point)
	{
		Point pt = new Point((int)(point.x*mImage.getSize().width),(int)(point.y*mImage.getSize().height));
		// Moves that land on the same pixel are skipped, so the algorithm never gets the same
		// point twice in a row.
		if ((pt.x != mLastPoint.x || pt.y != mLastPoint.y)) {
			mLassoAlgo.nextPoint(pt);

			this.mPointArray.add(new PointF(pt.x,pt.y));
			mLastPoint = pt;
		}
	}


	@Override
	public void touchesEnded(PointF point)
	{
		Point pt = new Point((int)(point.x*mImage.getSize().width),(int)(point.y*mImage.getSize().height));
		// The final point is passed on without the duplicate check.
		mLassoAlgo.nextPoint(pt);

		// The drawn path is cleared before the lasso is applied, so draw stops showing it.
		mPointArray.clear();		
		applyLasso();
	}


	@Override
	public void touchesCancelled(PointF point)
	{
		// A cancel clears only the drawn path; mLassoAlgo is not reset here.
		if (this.mPointArray.size() > 0) {
			this.mPointArray.clear();
		}
	}


	@Override
	public void maskChangedOutside() {
		// Takes fresh pixels and a newly sized algorithm from the current foreground.
		mImage = iRAppData.getAppData().getForeground().getPixelRepresentation();
		mLassoAlgo = new iRLassoAlgorithm(mImage.getSize());
	}


	@Override
	public void draw(Canvas canvas)
	{
		float prevX, prevY, x, y;

		int len = mPointArray.size();		
		// At least two points are needed to draw one segment.
		if (len >= 2)
		{
			// first draw outer black
			prevX = mPointArray.get(0).x*mScale.x;
			prevY = mPointArray.get(0).y*mScale.y;
			for (int i=1; i<len; i++) {
				x = mPointArray.get(i).x*mScale.x;			
			    y = mPointArray.get(i).y*mScale.y;			    
			    canvas.drawLine(prevX, prevY, x, y, mBlackPaint);
			    prevX = x;
			    prevY = y;
			}
			
			// draw internal white
			prevX = mPointArray.get(0).x*mScale.x;
			prevY = mPointArray.get(0).y*mScale.y;
			for (int i=1; i<len; i++) {
				x = mPointArray.get(i).x*mScale.x;			
			    y = mPointArray.get(i).y*mScale.y;
			    canvas.drawLine(prevX, prevY, x, y, mWhitePaint);			    
			    prevX = x;
			    prevY = y;
			}

		}
	}
}
