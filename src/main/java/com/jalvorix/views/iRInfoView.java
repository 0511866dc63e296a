/*
 * Shows a short message in an overlay that lets touches pass through, then fades it away. showInfo
 * attaches a single static instance on first use and keeps reusing it. On each call it cancels any
 * pending fade, sets the text, shows it and schedules removal. Removal waits 1000 ms, fades out
 * over 600 ms, then sets alpha to 0 while leaving the view attached. Both static methods post to
 * the UI thread through mActivity, which must be set beforehand.
 */
package com.jalvorix.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.jalvorix.R;

public class iRInfoView extends LinearLayout {

	/**
	 * The handler and runnable of the pending delayed fade are kept so that cleanup can cancel
	 * them; removeViews clears both.
	 */
	private Handler mHandler;
	private Runnable mFadeRunnable;
	public static iRInfoView mInfoView;
	public static MainActivity mActivity;

	public iRInfoView(Context context) {
		this(context, null);
	}

	public iRInfoView(Context context, String message) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.info_view, this, true);
		setBackgroundColor(Color.argb(0, 0, 0, 0));// completely transparent

		if (message != null) {
			TextView tv = (TextView) this.findViewById(R.id.info_text_view);
			tv.setText(message);
		}
	}

	private void setText(String message) {
		TextView tv = (TextView) this.findViewById(R.id.info_text_view);
		tv.setText(message);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets touches reach the views beneath.
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		AnimationSet animSet = new AnimationSet(true);
		Animation fadeInAnim = new AlphaAnimation(0.0f, 1f);
		fadeInAnim.setDuration(100);
		animSet.addAnimation(fadeInAnim);
		this.startAnimation(animSet);
	}

	public void remove() {
		// Example: text shown at 0 ms, fade starts at 1000 ms and ends near 1600 ms, then alpha is
		// set to 0 on the next loop turn.
		mFadeRunnable = new Runnable() {

			@Override
			public void run() {
				AnimationSet animSet = new AnimationSet(true);
				Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
				fadeOutAnim.setDuration(600);
				animSet.addAnimation(fadeOutAnim);
				iRInfoView.this.startAnimation(animSet);

				animSet.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								removeViews();
							}
						});
					}
				});
			}
		};

		mHandler = new Handler();
		mHandler.postDelayed(mFadeRunnable, 1000);
	}

	private void cleanup() {
		// The listener is cleared before cancelling, so the old fade's end callback cannot hide
		// the message just shown.
		if (this.getAnimation() != null) {
			this.getAnimation().setAnimationListener(null);
			this.getAnimation().reset();
			this.getAnimation().cancel();
		}
		if (mHandler != null && mFadeRunnable != null) {
			try {
				// Removing the pending delayed fade gives the new message its full second before
				// fading.
				mHandler.removeCallbacks(mFadeRunnable);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}

	}

	private void removeViews() {
		// Hides rather than detaches, so the view stays in the layout for the next showInfo.
		iRInfoView.mInfoView.setAlpha(0f);
		mHandler = null;
		mFadeRunnable = null;
	}

	public static void showInfo(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first call builds and attaches the view.
				if (iRInfoView.mInfoView == null) {
					iRInfoView.mInfoView = new iRInfoView(mActivity, message);

					FrameLayout flRoot = (FrameLayout) mActivity
							.findViewById(R.id.topFrameLayout);
					flRoot.addView(iRInfoView.mInfoView,
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
				}
				// The order matters: cancel the old fade, set the text while hidden, show it, then
				// schedule a new hide.
				iRInfoView.mInfoView.cleanup();
				iRInfoView.mInfoView.setAlpha(0f);
				iRInfoView.mInfoView.setText(message);
				iRInfoView.mInfoView.setAlpha(1f);
				// removeInfo posts another runnable, so the fade is scheduled after this one
				// finishes.
				iRInfoView.removeInfo();
			}
		});
	}

	public static void removeInfo() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (iRInfoView.mInfoView != null) {
					iRInfoView.mInfoView.remove();
				}
			}
		});
	}
}
