/*
 * Full-screen overlay for editing a drop shadow, which adds itself to the activity's top frame and
 * fades in as soon as it is constructed. It places a preview view over the main image's rectangle.
 * Its sliders and color button write opacity, blur and color into the shared iRAppData singleton,
 * and the sliders then ask the preview to redraw. Toolbar taps come back through the toolbar
 * delegate methods. Accept either opens the export view or, in merge mode, fades the overlay out;
 * cancel always fades it out. When the fade ends, the overlay removes itself and reports the
 * outcome to mDelegate.
 */
package com.jalvorix.shadow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalvorix.generic.iRSize;
import com.jalvorix.pickers.iRColorPicker;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRDropShadowUI extends LinearLayout implements iRDropShadowToolbar.IShadowToolbarDelegate, iRColorPicker.IColorPickerDelegate
{
	// Methods for this delegate are called only after the animation
	// to hide this is complete
	public interface IDropShadowDelegate
	{
		public void dropShadowAccepted();
		public void dropShadowCancelled();
	}
	
	/**
	 * May be left null, in which case closing the overlay reports nothing.
	 */
	public IDropShadowDelegate mDelegate;
	
	/**
	 * Created on the first non-merge accept and reused on later ones.
	 */
	iRExportMinimalView mExportView;
	
	private iRDropShadowToolbar mToolBar;
	iRDropShadowView mDropShadowView;
	private iRColorPicker mColorPicker;
	
	/**
	 * Set by the toolbar callbacks before hideAnimated, and read when the fade ends to choose
	 * which delegate method to call.
	 */
	private boolean mAccpted;
	
	private int mCurrentColor;
	/**
	 * Set through changeToMerge; when true, accept closes the overlay instead of opening the
	 * export view.
	 */
	private boolean isForMerge;

	public iRDropShadowUI(Context context, MainActivity mainActivity) 
	{
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.drop_shadow_view, this, true);
		
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));

		
		mToolBar = (iRDropShadowToolbar)findViewById(R.id.drop_shadow_toolbar_view);
		// Toolbar taps are routed back to shadowToolbarExport and shadowToolbarCancel here.
		mToolBar.mDelegate = this;
		
		// The preview takes the image's position and size so the shadow lines up with the
		// displayed image.
		RectF rect = mainActivity.getImageRect();
		PointF point = new PointF(rect.left, rect.top);
		iRSize size = new iRSize(rect.width(), rect.height());
		
		mDropShadowView = new iRDropShadowView(mainActivity, point, size);
		mDropShadowView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout panelLayout = (LinearLayout)findViewById(R.id.drop_shadow_panel_layout);
		panelLayout.addView(mDropShadowView);
		
		// set up listeners
		SeekBar opacitySlider = (SeekBar)findViewById(R.id.drop_shadow_opacity_slider);
		// Opacity is stored as 0 to 1 and shown as 0 to 100, e.g. 0.35 becomes progress 35.
		opacitySlider.setProgress((int)(iRAppData.getAppData().mShadowOpacity*100.0f));
		opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Opacity redraws on every step, while blur below stores every step but only
				// redraws when the drag ends.
				iRAppData.getAppData().mShadowOpacity = progress/100.0f;
				mDropShadowView.paramsChanged();
			}
		});

		SeekBar blurSlider = (SeekBar)findViewById(R.id.drop_shadow_blur_slider);
		blurSlider.setProgress(iRAppData.getAppData().mShadowBlurRadius);
		blurSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mDropShadowView.paramsChanged();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				iRAppData.getAppData().mShadowBlurRadius = progress;
			}
		});
		
		// Color channels are stored as 0 to 1 floats and truncated to 0 to 255 ints, e.g. 0.5
		// becomes 127.
		mCurrentColor = Color.argb(255, (int)(iRAppData.getAppData().mShadowColorR*255), (int)(iRAppData.getAppData().mShadowColorG*255), (int)(iRAppData.getAppData().mShadowColorB*255));
		Button colorButton = (Button)findViewById(R.id.shadow_color_button);
		colorButton.setBackgroundColor(mCurrentColor);
		colorButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showColorPicker();
			}
		});
		
		// Merely constructing the panel puts it on screen.
		show();
	}

    private void showColorPicker()
    {
    	// The picker is created once and kept for later taps.
    	if(mColorPicker == null)
    	{
    		mColorPicker = new iRColorPicker(MainActivity.getActivity());
			mColorPicker.colorPickerDelegate = this;
    	}
    	
    	// Attaching only when it has no parent stops repeated taps from adding the picker twice,
    	// and it reloads the picker from the stored color each time it opens.
    	if (mColorPicker.getParent() == null)
    	{
    		FrameLayout fl = (FrameLayout) MainActivity.getActivity().findViewById(R.id.topFrameLayout);
    		fl.addView(mColorPicker, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
    	    
    		mCurrentColor = Color.argb(255, (int)(iRAppData.getAppData().mShadowColorR*255), (int)(iRAppData.getAppData().mShadowColorG*255), (int)(iRAppData.getAppData().mShadowColorB*255));
    		mColorPicker.setColor(mCurrentColor);
    	}
    }
	
	@Override
	public void colorChanging(int color)
	{
		// colorChanging and colorChanged do the same work, so the stored color and the button
		// follow the picker both while dragging and on release.
		mCurrentColor = color;
		
		// Converts each 0 to 255 channel back to a float, e.g. red 255 becomes 1.0f.
		iRAppData.getAppData().mShadowColorR = Color.red(color)/255.0f;
		iRAppData.getAppData().mShadowColorG = Color.green(color)/255.0f;
		iRAppData.getAppData().mShadowColorB = Color.blue(color)/255.0f;
		
		// set the shadow color button
		Button colorButton = (Button)findViewById(R.id.shadow_color_button);
		colorButton.setBackgroundColor(mCurrentColor);
	}
	
	@Override
	public void colorChanged(int color)
	{
		mCurrentColor = color;
		
		iRAppData.getAppData().mShadowColorR = Color.red(color)/255.0f;
		iRAppData.getAppData().mShadowColorG = Color.green(color)/255.0f;
		iRAppData.getAppData().mShadowColorB = Color.blue(color)/255.0f;
		
		// set the shadow color button
		Button colorButton = (Button)findViewById(R.id.shadow_color_button);
		colorButton.setBackgroundColor(mCurrentColor);
	}
	
	public void changeToMerge(boolean merge)
	{
		mToolBar.changeButtonToMerge(merge);
		
		// Kept so that shadowToolbarExport picks the merge path.
		isForMerge = merge;
	}
	
	public void show()
	{
		FrameLayout fl = (FrameLayout) MainActivity.getActivity().findViewById(R.id.topFrameLayout);
		fl.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		
		showAnimated();
	}
	
	private void showAnimated()
	{
		// animate showing using an alpha animation
		AnimationSet animation;
		Animation alphaAnim;
		animation = new AnimationSet(true);
        alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        // Both fades last 100 milliseconds.
        alphaAnim.setDuration(100);
        animation.addAnimation(alphaAnim);
        this.startAnimation(animation);
        
        animation.setAnimationListener(new Animation.AnimationListener()
        {
			public void onAnimationEnd(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
        });
	}
	
	private void hideAnimated()
	{
		// animate hiding using an alpha animation
		AnimationSet animation;
		Animation alphaAnim;
		animation = new AnimationSet(true);
        alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(100);
        animation.addAnimation(alphaAnim);
        this.startAnimation(animation);
        
  
        final iRDropShadowUI ui = this;
        
        animation.setAnimationListener(new Animation.AnimationListener()
        {
			public void onAnimationEnd(Animation animation)
			{
				// Posting defers the removal until after the animation callback returns, instead
				// of changing the view tree from inside it.
				new Handler().post(new Runnable()
				{
					public void run()
					{
						animationEnded();
					}
				});
			}
			
			private void animationEnded()
			{
				// The overlay is removed before the delegate is told, matching the interface note
				// that callbacks come only after hiding is complete.
				ViewGroup parent = (ViewGroup) getParent();
				parent.removeView(ui);
				if(mDelegate != null)
				{
					if(mAccpted)
					{
						mDelegate.dropShadowAccepted();
					}
					else
					{
						mDelegate.dropShadowCancelled();
					}
				}
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
        });
	}
	
	@Override
	public void shadowToolbarExport()
	{
		mAccpted = true;
		// Without merge, the overlay stays up underneath the export view. With merge, it fades out
		// and reports acceptance.
		if(!isForMerge)
		{
			showExport();
		}
		else
		{
			hideAnimated();
		}
	}
	
	@Override
	public void shadowToolbarCancel()
	{
		mAccpted = false;
		hideAnimated();
	}

    private void showExport()
    {
    	// Later accepts call show on the existing export view rather than building a new one.
    	if(mExportView == null)
    	{
    		mExportView = new iRExportMinimalView(MainActivity.getActivity(), MainActivity.getActivity());
    	}
    	else
    	{
    		mExportView.show(MainActivity.getActivity());
    	}
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Returning true consumes touches that no child handles, so they do not fall through to
		// views beneath the overlay.
		return true;
	}
	
	public void runOpenGLTask()
	{
		// Passes the request straight to the preview view.
		mDropShadowView.runOpenGLTask();
	}
}
