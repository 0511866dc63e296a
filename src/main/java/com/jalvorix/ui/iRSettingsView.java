/*
 * Base for settings panels: a LinearLayout that reports edits through ISettingsDelegate. Unless a
 * subclass opts out, it slides itself up into place the first time it is laid out, by the distance
 * getPanelHeight supplies.
 */
package com.jalvorix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public abstract class iRSettingsView extends LinearLayout
{
	public ISettingsDelegate mDelegate;
	
	/**
	 * Layout can run many times, so this flag limits the slide to once per instance.
	 */
	private boolean mShowAnimationDone = false;
	
	public iRSettingsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	public iRSettingsView(Context context)
	{
		this(context, null);
	}
	
	
	/**
	 * Callbacks a panel sends to its owner; iRRGBFilterSettings calls settingsWillChange when a
	 * drag starts and settingsChanged when it ends.
	 */
	public interface ISettingsDelegate
	{
		public void settingsWillChange();
		public void settingsChanging();
		public void settingsChanged();
		public void settingsDone();
	}
	
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	protected abstract int getPanelHeight();
	
	
	protected boolean showAnimationRequired()
	{
	   return true;
	}
	
	
	public void initedWithParentSize(int parentWidth, int parentHeight)
	{
	}

	
	@SuppressLint("DrawAllocation") @Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// Do animation to show settings panel
		if (this.showAnimationRequired() && !mShowAnimationDone)
		{
			// Slide the panel up from its own height
			int height = getPanelHeight();
			
			AnimationSet animation = new AnimationSet(true);
			
			Animation slide;
			
			// Starts the panel shifted down by its height and moves it to rest over 100 ms, e.g.
			// from 200 pixels below to 0.
			slide = new TranslateAnimation(0, 0, height, 0);
			slide.setDuration(100);
			animation.addAnimation(slide);
			
			this.startAnimation(animation);
			
			mShowAnimationDone = true;
		}
	}
	
	
}
