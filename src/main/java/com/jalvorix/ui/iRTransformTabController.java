/*
 * Maps the seven toolbar columns of the transform tab to actions on the shared activity and
 * manages the transform settings overlay. Undo, redo, reset and fit call straight through, while
 * merge and swap first ask for confirmation in an alert dialog. Column 6 toggles the overlay: a
 * first press adds it to the container, and a second press slides it down and removes it once the
 * animation ends. Leaving the tab removes it at once. As the overlay's delegate, this controller
 * forwards committed changes to the activity and ignores in-progress ones.
 */
package com.jalvorix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.jalvorix.jalvorix.R;

public class iRTransformTabController extends iRTabController {
	private iRTransformSettings mTransformSettingsView;

	public iRTransformTabController(Context context) {
		super(context);
	}

	@Override
	public void toolbarButtonPressed(iRTopToolbar toolbar, int buttonIndex, boolean selected, boolean enabled) {
		// Each case is a toolbar column counted from the left; an index outside 0 to 6 does
		// nothing.
		switch(buttonIndex) {
			case 0:
				onUndo();
				break;
			case 1:
				onRedo();
				break;
			case 2:
				onMerge();
				break;
			case 3:
				onSwap();
				break;
			case 4:
				onReset();
				break;
			case 5:
				onFitToBackground();
				break;
			case 6:
				onSettings();
				break;
		}
	}

	private void onUndo() {
		mActivity.undoTransform();
	}

	private void onRedo() {
		mActivity.redoTransform();
	}

	private void onMerge() {
		// Are you sure you want to do this?
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setTitle("Merge images");
		alertDialog.setMessage("Are you sure you want to merge foreground to background? This action cannot be undone.");
		// One local listener class serves every button of the dialog and branches on which one was
		// pressed; Cancel just lets the dialog close.
		class alertDialogOnClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface alert, int button) {
				switch(button) {
					case DialogInterface.BUTTON_POSITIVE:
						mActivity.mergeImage();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					// The neutral button applies a drop shadow instead of merging.
					case DialogInterface.BUTTON_NEUTRAL:
						mActivity.dropShadow(true);
						break;
				}
			}
		}
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Merge", new alertDialogOnClickListener());
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Drop shadow", new alertDialogOnClickListener());
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new alertDialogOnClickListener());
		alertDialog.show();
	}

	private void onSwap() {
		// Are you sure you want to do this?
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setTitle("Swap images");
		alertDialog.setMessage("Are you sure you want to swap foreground and background?");
		class alertDialogOnClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface alert, int button) {
				switch(button) {
					case DialogInterface.BUTTON_POSITIVE:
						mActivity.swapImages();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		}
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new alertDialogOnClickListener());
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new alertDialogOnClickListener());
		alertDialog.show();
	}

	private void onReset() {
		mActivity.midFitImage();
	}

	private void onFitToBackground() {
		mActivity.scaleFitImage();
	}

	@Override protected void onEnterTab() { }

	@Override
	protected void onLeaveTab() {
		// Leaving the tab removes the overlay immediately, without the slide-down animation that
		// settingsDone uses.
		if(mTransformSettingsView != null) {
			mContainerLayout.removeView(mTransformSettingsView);
			mTransformSettingsView = null;
		}
	}

	private void onSettings() {
		// With no overlay showing, this creates one, registers this controller as its delegate and
		// fills the container with it; with one showing, it starts the closing animation.
		if(mTransformSettingsView == null) {
			mTransformSettingsView = new iRTransformSettings(mContext);
			mTransformSettingsView.mDelegate = this;
			mContainerLayout.addView(mTransformSettingsView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		} else {
			settingsDone();
		}
	}

	@Override
	public void settingsDone() {
		View settingsPanelView = mTransformSettingsView.findViewById(R.id.transformSettingsPanel);
		// Slides the whole overlay down by exactly the panel's own height over 100 ms.
		int translateDistance = settingsPanelView.getHeight();
		AnimationSet animationSet = new AnimationSet(true);
		Animation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, translateDistance);
		animation.setDuration(100);
		animationSet.addAnimation(animation);
		mTransformSettingsView.startAnimation(animationSet);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted to the main thread's queue instead of done inside
				// onAnimationEnd, so the view tree is not changed from within the animation
				// callback.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						animationEnded();
					}
				});
			}
			// Clearing the field lets the next settings press build a fresh overlay.
			private void animationEnded() {
				mContainerLayout.removeView(mTransformSettingsView);
				mTransformSettingsView = null;
			}
		});
	}

	@Override
	public void settingsChanging() { }

	@Override
	public void settingsChanged() { 
		// Only committed changes reach the activity, such as a finished slider drag or a new blend
		// mode; settingsChanging above ignores slider moves while a drag is in progress.
		mActivity.transformParamsChanged();
	}
};
