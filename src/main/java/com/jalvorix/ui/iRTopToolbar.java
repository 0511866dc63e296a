/*
 * Turns touches anywhere on the toolbar into presses of one of seven equal-width columns, whatever
 * child lies under the finger. Every event reaches onTouchEvent through onInterceptTouchEvent. A
 * press counts only when the finger is lifted in the same column where it went down. The delegate
 * is then told first, and the subclass hook buttonPressed runs after it.
 */
package com.jalvorix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Top toolbar. Touches are intercepted and mapped to one of seven equal-width buttons.
 */
public class iRTopToolbar extends LinearLayout {
	public interface ITopToolbarDelegate {
		void toolbarButtonPressed(iRTopToolbar toolbar, int buttonIndex, boolean selected, boolean enabled);
	}

	public ITopToolbarDelegate	delegate;
	protected iRToolbarButton[]	mButtons;
	private int					mCurrentTabIndex;
	
	public iRTopToolbar(Context context) {
		this(context, null);
	}

	public iRTopToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Rebuilt on every layout pass from the direct children whose class is exactly
		// iRToolbarButton; subclasses of it are not collected.
		mButtons = new iRToolbarButton[7];
		int index = 0;
		for(int i=0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.getClass().equals(iRToolbarButton.class)) {
				mButtons[index] = (iRToolbarButton)view;
				index++;
			}
		}

		// Only a full set of seven is sorted by left edge, so that mButtons then follows screen
		// order rather than child order.
		if(index == 7) {
			// Sort views in order
			Arrays.sort(mButtons, new Comparator<iRToolbarButton>() {
				@Override
				public int compare(iRToolbarButton lhs, iRToolbarButton rhs) {
					return lhs.getLeft() - rhs.getLeft();
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false still lets the children receive the event; this view only observes it by
		// calling onTouchEvent itself.
		onTouchEvent(ev); // Intercept touch event and send to onTouchEvent instead.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		final int buttonWidth = (int) (getWidth() / 7.0f);
		final int touchX = (int) event.getX();
		// Column from x position: a width of 700 gives buttonWidth 100, so x = 250 maps to index
		// 2.
		int buttonIndex = touchX / buttonWidth;
		if (actionCode == MotionEvent.ACTION_DOWN) {
			mCurrentTabIndex = buttonIndex;
		} else if (actionCode == MotionEvent.ACTION_UP) {
			// A release counts only in the column where the press began; sliding to another column
			// before lifting cancels the press.
			if(mCurrentTabIndex == buttonIndex) {
				// Send tab selection event
				delegate.toolbarButtonPressed(this, mCurrentTabIndex, false, true);

				// Selected label
				buttonPressed(mCurrentTabIndex);
			}
		}
		return true;
	}

	protected void buttonPressed(int index) { }

	public void willBecomeVisible() {
	}
};
