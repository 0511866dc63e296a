/*
 * Puts a transparent, full-screen overlay over the activity's top frame layout that takes every
 * touch, with an optional message. One shared instance is held in a static field, and mActivity
 * must be set before either static method runs. coverAppWithMessage builds the overlay if needed
 * and attaches it. uncoverApp clears the shared field and fades the old instance out over 100 ms.
 * The old instance detaches itself from its parent once the fade ends.
 */
package com.jalvorix.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.jalvorix.R;

public class iRAppCoverView extends LinearLayout {
	/**
	 * Set to null by uncoverApp as soon as the fade-out starts, so the next cover call builds a
	 * fresh view while the old one is still fading.
	 */
	public static iRAppCoverView mCoverView;
	public static MainActivity mActivity;

	public iRAppCoverView(Context context) {
		this(context, null);
	}

	public iRAppCoverView(Context context, String message) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.app_cover_view, this, true);
		setBackgroundColor(Color.argb(0, 0, 0, 0));// completely transparent

		// With a null message the layout's own text stays.
		if (message != null) {
			TextView tv = (TextView) this.findViewById(R.id.appCoverText);
			tv.setText(message);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Returning true consumes every touch, so nothing beneath the overlay receives it.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// This runs on the first layout after being added, so each attach plays a 100 ms fade-in;
		// it also plays again on any later resize.
		AnimationSet animSet = new AnimationSet(true);
		Animation fadeInAnim = new AlphaAnimation(0.0f, 1f);
		fadeInAnim.setDuration(100);
		animSet.addAnimation(fadeInAnim);
		this.startAnimation(animSet);
	}

	public void remove() {
		AnimationSet animSet = new AnimationSet(true);
		Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnim.setDuration(100);
		animSet.addAnimation(fadeOutAnim);
		this.startAnimation(animSet);

		final iRAppCoverView coverView = this;

		animSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting moves the detach to a later message-loop turn, outside the animation
				// callback.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						ViewGroup vg = (ViewGroup) coverView.getParent();
						vg.removeView(coverView);
					}
				});
			}
		});
	}

	public static void coverAppWithMessage(String message) {
		// An existing instance is reused as is, so a new message is not applied to it.
		if (mCoverView == null)
			mCoverView = new iRAppCoverView(mActivity, message);
		FrameLayout flRoot = (FrameLayout) mActivity
				.findViewById(R.id.topFrameLayout);

		// Detaching first avoids addView throwing for a child that already has a parent.
		if (mCoverView.getParent() != null) {
			flRoot.removeView(mCoverView);
		}
		try {
			flRoot.addView(mCoverView, FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			// Dropping the instance makes the next call build a new one.
			mCoverView = null;
			FlurryAgent.logEvent("Exception on adding cover view");
		}
	}

	public static void uncoverApp() {
		// Runs on the UI thread, so it can be called from any thread.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mCoverView != null) {
					mCoverView.remove();
					mCoverView = null;
				}
			}
		});
	}
}
