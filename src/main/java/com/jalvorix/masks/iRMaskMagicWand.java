package com.jalvorix.masks;

import android.graphics.Point;
import android.graphics.PointF;

import com.flurry.android.FlurryAgent;
import com.jalvorix.generic.iRImage;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRAppCoverView;

/**
 * Tap-only magic wand: each tap adds a flood-filled region at the stored threshold, using work
 * queued for the GL thread.
 */
public class iRMaskMagicWand extends iRMaskTool
{
	iRFloodFiller mFloodFiller;
	private iRImage mImage;
	Point mSeedPoint;
	
	private enum OpenGLTask
	{
		kTaskNone,
		kTaskInit,
		kTaskRunMagicWand
	};
	
	/**
	 * Read and written from both the UI thread and the GL thread without a lock.
	 */
	private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;
	
	@Override
	public void touchesBegan(PointF point)
	{
		// A touch that begins outside the image, or before initialization has loaded it, leaves no
		// seed, so its end does not run the fill.
		mSeedPoint = null;
		if (mImage == null || point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1) return;
		
        // Converts the normalized touch to pixels; a coordinate of exactly 1.0 is kept on the last
        // pixel.
        mSeedPoint = new Point(Math.min((int)(point.x*mImage.getSize().width), (int)mImage.getSize().width - 1),
        		Math.min((int)(point.y*mImage.getSize().height), (int)mImage.getSize().height - 1));
	}

	@Override
	public void touchesMoved(PointF point)
	{
		// Do nothing
	}

	@Override
	public void touchesEnded(PointF point)
	{
		// A tap that ends outside the image, ends before initialization has loaded the image, or
		// began where touchesBegan set no seed, does not run the fill.
		if (point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1) return;
		
		if (mImage == null)
		{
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
		if (mSeedPoint == null) return;
		
		iRAppCoverView.coverAppWithMessage("Masking...");
		mCurrentTask = OpenGLTask.kTaskRunMagicWand;
	}

	@Override
	public void touchesCancelled(PointF point)
	{
		// Do nothing
	}

	@Override
	protected void runOpenGLTask()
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
			
			case kTaskRunMagicWand:
			{
				this.runMagicWand();
				iRAppCoverView.uncoverApp();
				mCurrentTask = OpenGLTask.kTaskNone;
			}
			break;
		}
	}
	
	private void initTool()
	{
		iRGLImage image = iRAppData.getAppData().getForeground();
		iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
		mImage = image.getPixelRepresentation();
		mFloodFiller = new iRFloodFiller(mImage.getSize());
	}
	
	private void runMagicWand()
	{
		iRFloodFiller.FillMode fillMode;
		// Only edge type 0 gives a hard edge. Every other type gives a feathered one.
		if (iRAppData.getAppData().mMagicMaskEdgeType == 0)
		{
			fillMode = iRFloodFiller.FillMode.kFillModeHard;
		}
		else
		{
			fillMode = iRFloodFiller.FillMode.kFillModeFeathered;
		}
		// Adds the filled region to the existing mask rather than replacing it.
		mFloodFiller.floodFill(mImage, mSeedPoint, iRFloodFiller.MaskMode.kMaskModeAdd, fillMode);
		iRAppData.getAppData().updateForeground(mImage);
		commitMaskAction();
	}

	@Override
	public void maskChangedOutside()
	{
		mImage = iRAppData.getAppData().getForeground().getPixelRepresentation();
		// The filler is rebuilt because it is created for a specific image size, which may change
		// when the mask is changed elsewhere.
		mFloodFiller = new iRFloodFiller(mImage.getSize());
	}

}
