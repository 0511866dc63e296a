/*
 * Shows a full-screen, transparent overlay on the activity's top frame layout with import choices:
 * background from gallery or gradient, plus foreground from gallery or gradient unless only the
 * background is offered. The constructor inflates one of two layouts, wires the buttons and calls
 * show, which attaches the view and plays a 150 ms fade-and-grow. A choice records an action code
 * and starts the reverse animation. When that animation ends, the view removes itself from its
 * parent and calls the activity handler for the code. A single-finger release outside the panel
 * hides it with code 0, which calls no handler.
 */
package com.jalvorix.exportimport;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.jalvorix.R;

public class iRImportView extends LinearLayout {
	
	/**
	 * Action chosen by the last button: 1 and 2 are background from gallery or gradient, 3 and 4
	 * are foreground from gallery or gradient, and 0 means closed without a choice. It is read
	 * only once the hide animation ends.
	 */
	private int actionType = 0;
	/**
	 * Stops a second button press from starting another hide while the first is running; show
	 * clears it.
	 */
	private boolean mButtonClicked = false;
	/**
	 * Selects the layout, decides whether the foreground buttons get listeners, and sets the
	 * vertical pivot of both animations.
	 */
	private boolean mOnlyBackground;

    public iRImportView(Context context, MainActivity parentActivity, boolean onlyBackground) {
        super(context);

        // inflate
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The foreground buttons are looked up only for the full layout, so the background-only
		// layout needs just the two background buttons.
		if (onlyBackground) {
			inflater.inflate(R.layout.import_background_view, this, true);
		}
		else {
			inflater.inflate(R.layout.import_view, this, true);
		}

		mOnlyBackground = onlyBackground;
		
		// make transparent
		setBackgroundColor(Color.argb(0, 0, 0, 0));

		// Captured so the anonymous listeners can reach this view's actionType and hideAnimated.
		final iRImportView importView = this;
		
		// set listeners
		Button bgGalleryButton = (Button) findViewById(R.id.import_bg_gallery_button);
		bgGalleryButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mButtonClicked) {
					mButtonClicked = true;
					// Setting actionType after starting the hide still takes effect, because it is
					// read only in the animation-end callback, which runs later.
					importView.hideAnimated();
					importView.actionType = 1;
				}
			}			
		});
		Button bgGradientButton = (Button) findViewById(R.id.import_bg_gradient_button);
		bgGradientButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mButtonClicked) {
					mButtonClicked = true;
					importView.hideAnimated();
					importView.actionType = 2;
				}
			}			
		});
		if (!onlyBackground) {
			Button fgGalleryButton = (Button) findViewById(R.id.import_fg_gallery_button);
			fgGalleryButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mButtonClicked) {
						mButtonClicked = true;
						importView.hideAnimated();
						importView.actionType = 3;
					}
				}			
			});
			Button fgGradientButton = (Button) findViewById(R.id.import_fg_gradient_button);
			fgGradientButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mButtonClicked) {
						mButtonClicked = true;
						importView.hideAnimated();
						importView.actionType = 4;
					}
				}			
			});
		}
		
		// Attaches and animates in at once, so constructing the view is enough to display it.
		show(parentActivity);
    }
    
    /**
     * Fades from 0 to 1 while scaling from 90% to full size over 150 ms; the listener does
     * nothing.
     */
    private void showAnimated() {
    	AnimationSet set = new AnimationSet(true);
		
		Animation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(150);
		set.addAnimation(fade);
		float pivotY;
		if (mOnlyBackground) {
			pivotY = 0.2f;
		}
		else {
			pivotY = 0.3f;
		}
		// The pivot is the horizontal centre and 20% (background only) or 30% down the view, so
		// the overlay seems to grow from that point.
		Animation scale = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY);
		scale.setDuration(150);
		set.addAnimation(scale);

		this.startAnimation(set);
	      
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}
	    	public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {}
		});
    }
    
    /**
     * Mirror of showAnimated: fades out and shrinks to 90% about the same pivot, then removes the
     * view and dispatches actionType.
     */
    private void hideAnimated() {
    	AnimationSet set = new AnimationSet(true);
		
		Animation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(150);
		set.addAnimation(fade);
		float pivotY;
		if (mOnlyBackground) {
			pivotY = 0.2f;
		}
		else {
			pivotY = 0.3f;
		}
		Animation scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY);
		scale.setDuration(150);
		set.addAnimation(scale);

		this.startAnimation(set);
	      
		final iRImportView importView = this;
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}
	    	public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Posting to a Handler on the current thread runs the removal in a later message,
				// after this animation callback has returned rather than inside it.
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						animationEnded();
					}
				});
			}
			
			private void animationEnded() {
				// The parent is the frame layout that show added the view to. Removing the view
				// lets a later show add it again.
				ViewGroup vg = (ViewGroup) getParent();
				vg.removeView(importView);
				// Code 0, set by show and kept after a tap outside the panel, matches no case, so
				// the overlay just closes.
				switch (actionType) {
				case 1:
					MainActivity.getActivity().onBackgroundFromGallery();
					break;
				case 2:
					MainActivity.getActivity().onBackgroundFromGradient();
					break;
				case 3:
					MainActivity.getActivity().onForegroundFromGallery();
					break;
				case 4:
					MainActivity.getActivity().onForegroundFromGradient();
					break;
				}
			}
		});
    }
	
    /**
     * Clears the click guard and the action code first so a reused view starts fresh, then adds
     * itself full-size to the activity's top frame layout.
     */
    public void show(MainActivity parentActivity) {
    	mButtonClicked = false;
    	actionType = 0;
    	FrameLayout frameLayout = (FrameLayout) parentActivity.findViewById(R.id.topFrameLayout);
    	frameLayout.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		showAnimated();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Masking strips the pointer-index bits so the action compares against the plain ACTION_
        // constants.
        int actionCode = me.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = me.getPointerCount();
        // Events with more than one pointer are ignored.
        if (pointerCount == 1) {
	        if (actionCode == MotionEvent.ACTION_DOWN)
	        	touchesBegan(me);
	        else if (actionCode == MotionEvent.ACTION_MOVE)
	        	touchesMoved(me);
	        else if (actionCode == MotionEvent.ACTION_UP)
	        	touchesEnded(me);
        }
		// Returning true consumes every event, so touches on the overlay do not pass through to
		// views beneath it.
		return true;
    }

	private void touchesBegan(MotionEvent me) {
	}
    private void touchesMoved(MotionEvent me) {
	}
	/**
	 * getHitRect gives the panel's bounds in its parent's coordinates, which are compared with the
	 * event's coordinates in this view. A release inside the panel does nothing.
	 */
	private void touchesEnded(MotionEvent me) {
		Rect localRect = new Rect();
        View childView = findViewById(R.id.import_panel_view);
        childView.getHitRect(localRect);
        if (!localRect.contains((int) me.getX(), (int) me.getY())) {
        	hideAnimated();
		}
	}
}
