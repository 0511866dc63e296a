package com.jalvorix.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;
import com.jalvorix.views.iRMaskContextView;

/**
 * Tab controller for mask editing: maps toolbar buttons to mask actions and owns two mutually
 * exclusive overlay panels, the mask selector and the blur settings, both added full size to the
 * container layout.
 */
public class iRMaskTabController extends iRTabController 
									implements iRMaskSelectorView.IMaskSelectorDelegate
{
	public iRMaskContextView mMaskContextView;
	private iRMaskSelectorView mMaskSelectorView;
	private iRMaskBlurSettings mMaskBlurView;
	
	
	public iRMaskTabController(Context context)
	{
		super(context);
	}
	

	@Override
	public void toolbarButtonPressed(iRTopToolbar toolbar, int buttonIndex,
			boolean selected, boolean enabled) 
	{
		// Button indices follow toolbar order; an index outside 0 to 6 is ignored.
		switch (buttonIndex)
		{
		case 0:
			this.onUndo();
			break;
		case 1:
			this.onRedo();
			break;
		case 2:
			this.onClear();
			break;
		case 3:
			this.onInvert();
			break;
		case 4:
			this.onMagnify();
			break;
		case 5:
			this.onBlur();
			break;
		case 6:
			this.onSettings();
			break;
		}
	}

	
	@Override
	public void runGLTask()
	{
		// Only the blur panel takes GL work; with no blur panel open this does nothing.
		if (mMaskBlurView != null)
		{
			mMaskBlurView.runGLTask();
		}
	}
	
	
	private void onUndo()
	{
		mActivity.undoMask();
	}


	private void onRedo()
	{
		mActivity.redoMask();
	}
	
	
	private void onClear()
	{
		mActivity.clearMask();
	}
	
	
	private void onInvert()
	{
		mActivity.invertMask();
	}
	

	private void onMagnify()
	{
		// Toggles a shared app-wide flag, so the change persists across tabs.
		iRAppData.mViewModeForeground = !iRAppData.mViewModeForeground;
	}
	

	private void onBlur()
	{
		// Opening blur closes the selector first, so at most one panel is in the container.
		if (mMaskSelectorView != null)
		{
			mContainerLayout.removeView(mMaskSelectorView);
			mMaskSelectorView = null;
		}
		
		if (mMaskBlurView == null)
		{
			mMaskBlurView = new iRMaskBlurSettings(mContext); 
			mMaskBlurView.mDelegate = this;
			mContainerLayout.addView(mMaskBlurView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		else
		{
			// A second press on blur acts as a close: it slides the panel out and keeps its edits.
			hideBlurSettings(true, true);
		}
	}

	
	@Override
	protected void onEnterTab()
	{
	}
	
	
	@Override
	public void viewCreated()
	{
		mMaskContextView = new iRMaskContextView(mContext);
		mContainerLayout.addView(mMaskContextView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}


	@Override
	protected void onLeaveTab()
	{
		// The context view is removed on leaving but only created in viewCreated, so re-entering
		// the tab relies on viewCreated running again.
		mContainerLayout.removeView(mMaskContextView);
		
		if (mMaskSelectorView != null)
		{
			mContainerLayout.removeView(mMaskSelectorView);
			mMaskSelectorView = null;
		}
		
		// Disable the apply button
		MainActivity activity = MainActivity.getActivity();
		activity.enableApplyButton(false);
		
		// Remove blur settings view without animation, keeping the mask edits
		hideBlurSettings(false, true);
	}
	
	
	/**
	 * Closes the blur panel at once, then toggles the selector: the first press opens it and a
	 * second press slides it away.
	 */
	private void onSettings()
	{
		// Remove blur settings view without animation, keeping the mask edits
		hideBlurSettings(false, true);
		
		if (mMaskSelectorView == null)
		{
			mMaskSelectorView = new iRMaskSelectorView(mContext); 
			mMaskSelectorView.mDelegate = this;
			mMaskSelectorView.mMaskDelegate = this;
			mContainerLayout.addView(mMaskSelectorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		else
		{
			settingsDone();
		}
	}
	
	
	@Override
	public void settingsDone()
	{
		// The selector takes priority; the blur panel is only closed here when no selector is
		// open.
		if (mMaskSelectorView != null)
		{
			View selectorView = mMaskSelectorView.findViewById(R.id.maskSelectorPanel);
			
			int height = selectorView.getHeight();
			
			AnimationSet animation = new AnimationSet(true);
			
			Animation slide;
			
			// Slides down by the panel's measured height, e.g. a 300 px panel moves from 0 to 300
			// px over 100 ms.
			slide = new TranslateAnimation(0, 0, 0, height);
			slide.setDuration(100);
			animation.addAnimation(slide);
			
			mMaskSelectorView.startAnimation(animation);
			
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The animation has ended, but the views haven't been updated yet
					// post a message to do the animation end processing
					Handler handler = new Handler();
			          handler.post(new Runnable() {
			              public void run() 
			              {
			            	  animationEnded();
			              }
			            });
				}
				
				private void animationEnded()
				{
					// After the animation has ended,
					// remove the panel view
					mContainerLayout.removeView(mMaskSelectorView);
					// Clearing the field happens only after the animation, so until then a new
					// press still sees the selector as open.
					mMaskSelectorView = null;
				}
				
			});
			
		}
		else if (mMaskBlurView != null)
		{
            // Hide the settings and save the current mask edits
			hideBlurSettings(true, true);
		}
	}

	
	/**
	 * doTransition chooses a 100 ms slide-out or instant removal; saveEdits makes
	 * acceptCurrentMask run only if the blur panel reports edits. Does nothing when no blur panel
	 * is open.
	 */
	private void hideBlurSettings(boolean doTransition, final boolean saveEdits)
	{
		if (mMaskBlurView != null)
		{
			if (doTransition)
			{
				View blurView = mMaskBlurView.findViewById(R.id.maskBlurTransparentView);
				
				int height = blurView.getHeight();
				
				AnimationSet animation = new AnimationSet(true);
				
				Animation slide;
				
				slide = new TranslateAnimation(0, 0, 0, height);
				slide.setDuration(100);
				animation.addAnimation(slide);
				
				mMaskBlurView.startAnimation(animation);
				
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The animation has ended, but the views haven't been updated yet
						// post a message to do the animation end processing
						Handler handler = new Handler();
				          handler.post(new Runnable() {
				              public void run() 
				              {
				            	  animationEnded();
				              }
				            });
					}
					
					private void animationEnded()
					{
						// A press of blur or settings, or leaving the tab, during the slide may
						// already have removed the panel and saved its edits.
						if (mMaskBlurView == null)
							return;
						
						// After the animation has ended,
						// remove the panel view
						mContainerLayout.removeView(mMaskBlurView);
						
						// If the mask was modified, and we want to keep the changes then
						// tell the main activity to process the mask edits
						if (saveEdits && mMaskBlurView.hasEdits())
						{
							mActivity.acceptCurrentMask();
						}
						
						// Cleared last because hasEdits above still reads the panel.
						mMaskBlurView = null;
					}
					
				});
			}
			else
			{   // remove from superview now - don't do any animations
				mContainerLayout.removeView(mMaskBlurView);
				
				// If the mask was modified, and we want to keep the changes then
				// tell the main activity to process the mask edits
				if (saveEdits && mMaskBlurView.hasEdits())
				{
					mActivity.acceptCurrentMask();
				}
				
				mMaskBlurView = null;
			}
			
		}
	}
	
	
	@Override
	public void settingsChanging()
	{
		mActivity.maskParamsChanged();
	}


	@Override
	public void settingsChanged()
	{
		mActivity.maskParamsChanged();
	}


	@Override
	public void maskSelected(int selectedIndex)
	{
		// Stores the chosen tool index before asking the activity to rebuild the mask, which reads
		// it.
		iRAppData.getAppData().mCurrentMaskTool = selectedIndex;
		mActivity.updateCurrentMask();
	}


	@Override
	public void maskToolChanged()
	{
		mActivity.updateCurrentMask();
	}
		
}
