/*
 * Shows three sliders for the red, green and blue filter values and keeps them in step with the
 * shared iRAppData.mFilterParams array. Each slider turns progress into a value by dividing by 50,
 * and turns a value into progress by multiplying by 50. It uses the foreground set at indices 3 to
 * 5 or the background set at 0 to 2, chosen by mIsForegroundFilterSelected. Touch start and stop
 * go to mDelegate, which must be set before a drag begins.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRRGBFilterSettings extends iRSettingsView
{
	public iRRGBFilterSettings(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rgb_filter_settings, this, true);
		
		// Foreground filter parameters start at index 3
		int filterParamIndex = 0;
		if (iRAppData.getAppData().mIsForegroundFilterSelected)
		{
			filterParamIndex = 3;
		}
		else
		{
			filterParamIndex = 0;
		}
		
		SeekBar seekBar = null;
		
		seekBar = (SeekBar)findViewById(R.id.seekBarRed);
		// Progress is the value times 50, truncated: 1.0 shows as 50 and 1.27 as 63.
		seekBar.setProgress((int) (iRAppData.getAppData().mFilterParams[filterParamIndex] * 50));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	        // Releasing the slider tells the delegate the edit is finished; touching it announces
	        // the edit first.
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        	mDelegate.settingsChanged();
	        }

	        public void onStartTrackingTouch(SeekBar seekBar) 
	        {
	        	mDelegate.settingsWillChange();
	        }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				// The index is read again on each change rather than captured, so the slider
				// writes to whichever set is selected at that moment.
				int filterParamIndex = 0;
				if (iRAppData.getAppData().mIsForegroundFilterSelected)
				{
					filterParamIndex = 3;
				}
				
				// Progress 75 stores 1.5 and progress 0 stores 0; fromUser is not checked, so a
				// setProgress call from syncControls also writes back here.
				iRAppData.getAppData().mFilterParams[filterParamIndex] = (float)progress / 50;
			}
	    });		
		
		seekBar = (SeekBar)findViewById(R.id.seekBarGreen);
		// Green and blue sit one and two slots after red in the same set, e.g. indices 4 and 5 for
		// the foreground.
		seekBar.setProgress((int) (iRAppData.getAppData().mFilterParams[filterParamIndex+1] * 50));		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        	mDelegate.settingsChanged();
	        }

	        public void onStartTrackingTouch(SeekBar seekBar) 
	        {
	        	mDelegate.settingsWillChange();
	        }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				int filterParamIndex = 0;
				if (iRAppData.getAppData().mIsForegroundFilterSelected)
				{
					filterParamIndex = 3;
				}
				
				iRAppData.getAppData().mFilterParams[filterParamIndex+1] = (float)progress / 50;
			}
	    });
		
		seekBar = (SeekBar)findViewById(R.id.seekBarBlue);
		seekBar.setProgress((int) (iRAppData.getAppData().mFilterParams[filterParamIndex+2] * 50));		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        	mDelegate.settingsChanged();
	        }

	        public void onStartTrackingTouch(SeekBar seekBar) 
	        {
	        	mDelegate.settingsWillChange();
	        }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				int filterParamIndex = 0;
				if (iRAppData.getAppData().mIsForegroundFilterSelected)
				{
					filterParamIndex = 3;
				}
				
				iRAppData.getAppData().mFilterParams[filterParamIndex+2] = (float)progress / 50;
			}
	    });
	}
	
	
	public iRRGBFilterSettings(Context context)
	{
		this(context, null);
	}
	
	
	/**
	 * Call this when the values or the foreground/background choice change outside this view,
	 * since the sliders do not watch the data.
	 */
	public void syncControls()
	{
		// Update the red, green and blue sliders from app data
		int filterParamIndex = 0;
		
		if (iRAppData.getAppData().mIsForegroundFilterSelected)
		{
			filterParamIndex = 3;
		}
		else
		{
			filterParamIndex = 0;
		}
		
		SeekBar seekBar = null;
		
		seekBar = (SeekBar)findViewById(R.id.seekBarRed);
		seekBar.setProgress((int) (iRAppData.getAppData().mFilterParams[filterParamIndex] * 50));
		
		seekBar = (SeekBar)findViewById(R.id.seekBarGreen);
		seekBar.setProgress((int) (iRAppData.getAppData().mFilterParams[filterParamIndex+1] * 50));
		
		seekBar = (SeekBar)findViewById(R.id.seekBarBlue);
		seekBar.setProgress((int) (iRAppData.getAppData().mFilterParams[filterParamIndex+2] * 50));
	}
	

	@Override
	protected int getPanelHeight()
	{
		// The slide distance comes from 200 passed through iRAppData.getDevicePixels.
		return (int)iRAppData.getDevicePixels(200.0f);
	}
	

	@Override
	protected boolean showAnimationRequired()
	{
		// Returning false skips the slide-in that iRSettingsView.onLayout would otherwise play.
		return false;
	}
	
}
