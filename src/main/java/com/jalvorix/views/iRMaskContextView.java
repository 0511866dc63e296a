/*
 * A toolbar of four image buttons for mask editing that hit-tests touches against each button's
 * screen bounds. A tap counts only when the touch goes down and comes up on the same button.
 * Button 0 applies the mask through the activity, but only while enableApplyButton has turned it
 * on, and then it turns itself off. Button 3 flips the shared iRAppData mask flags, swaps its icon
 * and reports the new mode through iRInfoView. Touches are kept only over button 3 or the enabled
 * button 0; all others pass through.
 */
package com.jalvorix.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRMaskContextView extends LinearLayout {
	public static MainActivity mActivity;
	/**
	 * Button index recorded on ACTION_DOWN, -1 when none; it is compared on ACTION_UP.
	 */
	private int mCurrentButtonIndex;
	/**
	 * Gates both the apply action and whether touches over button 0 are consumed.
	 */
	private boolean mApplyButtonEnabled;

	public iRMaskContextView(Context context) {
		this(context, null);
	}

	public iRMaskContextView(Context context, String message) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mask_context_view, this, true);
		setBackgroundColor(Color.argb(0, 0, 0, 0));// completely transparent

		ImageView button0 = (ImageView) this
				.findViewById(R.id.mask_context_button1);

		ImageView button1 = (ImageView) this
				.findViewById(R.id.mask_context_button2);
		ImageView button2 = (ImageView) this
				.findViewById(R.id.mask_context_button3);
		ImageView button3 = (ImageView) this
				.findViewById(R.id.mask_context_button4);
		// Buttons 0 to 2 start invisible, and only button 0 is ever shown again, through
		// enableApplyButton; alpha does not change bounds, so they are still hit-tested.
		button1.setAlpha(0f);
		button0.setAlpha(0f);
		button2.setAlpha(0f);

		// The toggle icon follows isNegativeMaskUIState, here and on a tap; isNegativeMask is the
		// opposite of it while the eraser is selected.
		if (iRAppData.getAppData().isNegativeMaskUIState) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.negative_mask);
			button3.setImageDrawable(drawable);

		} else {
			Drawable drawable = getResources().getDrawable(
					R.drawable.positive_mask);
			button3.setImageDrawable(drawable);

		}
	}

	public void showApplyButton(boolean isShow) {

	}

	public void enableApplyButton(boolean enable) {
		ImageView button0 = (ImageView) this
				.findViewById(R.id.mask_context_button1);
		// Shown and hidden with alpha only, so the button keeps its place, and the flag decides
		// whether a tap on it acts.
		button0.setAlpha(enable ? 1f : 0f);
		mApplyButtonEnabled = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		int action = event.getAction();
		// Masking strips the pointer-index bits so the comparisons below see only the action code.
		int actionCode = action & MotionEvent.ACTION_MASK;
		ImageView button0 = (ImageView) this
				.findViewById(R.id.mask_context_button1);
		ImageView button1 = (ImageView) this
				.findViewById(R.id.mask_context_button2);
		ImageView button2 = (ImageView) this
				.findViewById(R.id.mask_context_button3);
		ImageView button3 = (ImageView) this
				.findViewById(R.id.mask_context_button4);

		// find which button, if any, the touch is on
		int newButtonTouch = -1;
		// Buttons are tested in order and edges are inclusive, so where bounds touch, the lower
		// index wins.
		if (isWithinBounds(button0, event)) {
			newButtonTouch = 0;
		} else if (isWithinBounds(button1, event)) {
			newButtonTouch = 1;
		} else if (isWithinBounds(button2, event)) {
			newButtonTouch = 2;
		} else if (isWithinBounds(button3, event)) {
			newButtonTouch = 3;
		}

		if (actionCode == MotionEvent.ACTION_DOWN) {
			mCurrentButtonIndex = newButtonTouch;
		} else if (actionCode == MotionEvent.ACTION_UP) {
			// Example: down on button 3 then up on button 0 gives 3 versus 0, so nothing happens;
			// dragging off a button cancels it.
			if (mCurrentButtonIndex == newButtonTouch
					&& mCurrentButtonIndex != -1) {
				if (mCurrentButtonIndex == 0) {

					if (mApplyButtonEnabled) {
						MainActivity.getActivity().applyMaskIfAvailable();
						// One apply per enable; the button must be enabled again before the next
						// apply.
						enableApplyButton(false);
					}

				} else if (mCurrentButtonIndex == 1) {

				} else if (mCurrentButtonIndex == 2) {

				} else if (mCurrentButtonIndex == 3) {
					// Both flags are flipped together, so their relation stays as it was.
					iRAppData.getAppData().isNegativeMaskUIState = !iRAppData
							.getAppData().isNegativeMaskUIState;

					iRAppData.getAppData().isNegativeMask = !iRAppData
							.getAppData().isNegativeMask;

					if (iRAppData.getAppData().isNegativeMaskUIState) {
						iRInfoView.showInfo("Mask mode REMOVE");

						Drawable drawable = getResources().getDrawable(
								R.drawable.negative_mask);
						button3.setImageDrawable(drawable);

					} else {
						iRInfoView.showInfo("Mask mode ADD");
						Drawable drawable = getResources().getDrawable(
								R.drawable.positive_mask);
						button3.setImageDrawable(drawable);
					}
				}
			}
		}

		// The value returned on ACTION_DOWN decides whether the rest of the gesture comes here, so
		// true over button 3 or the enabled button 0 is what lets ACTION_UP arrive.
		if (newButtonTouch == 3) {
			result = true;
		} else if (mApplyButtonEnabled && newButtonTouch == 0) {
			result = true;
		}

		return result;
	}

	boolean isWithinBounds(View view, MotionEvent event) {
		// Raw screen coordinates match getLocationOnScreen whatever the parent offsets are; a
		// 50x40 button at (100,200) takes x 100–150 and y 200–240.
		int cX = Math.round(event.getRawX());
		int cY = Math.round(event.getRawY());

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int w = view.getWidth();
		int h = view.getHeight();
		if (cX >= x && cX <= (x + w) && cY >= y && cY <= (y + h)) {
			return true;
		}

		return false;
	}
}
