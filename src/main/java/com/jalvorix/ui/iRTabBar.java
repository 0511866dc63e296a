/*
 * Draws a four-tab bar from the tab_bar_view layout and keeps one iRTabBarButton lit for the
 * current tab. A touch down picks the tab under the finger by screen position and asks the
 * delegate through canSelectTab whether it may switch. onTabButtonClicked fires only when the
 * index actually changes. setCurrentTabIndex moves the highlight from code without consulting the
 * delegate.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvorix.jalvorix.R;

public class iRTabBar extends LinearLayout 
{
	private iRTabBarButton[] mButtons;
	private int mCurrentTabIndex;
	public ITabBarDelegate delegate;
	
	
	public iRTabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tab_bar_view, this, true);
		
		// Slots 0 to 3 follow the layout ids in order; the loops and range check below assume this
		// count of 4.
		mButtons = new iRTabBarButton[4];
		
		mButtons[0] = (iRTabBarButton) findViewById(R.id.homeButton1);
		mButtons[1] = (iRTabBarButton) findViewById(R.id.transformButton1);
		mButtons[2] = (iRTabBarButton) findViewById(R.id.maskButton1);
		mButtons[3] = (iRTabBarButton) findViewById(R.id.filterButton1);
		
		mCurrentTabIndex = 0;
		
		for (int i=0; i<4; i++)
		{
			mButtons[i].turnOn(i == mCurrentTabIndex);
		}
	}
	
	
	public iRTabBar(Context context)
	{
		this(context, null);
	}
	
	
	public void setCurrentTabIndex(int tabIndex)
	{
		// Indices outside 0..3 and the current index are ignored, so a button is only turned off
		// when another is lit.
		if ((tabIndex >= 0) && (tabIndex <= 3)
			&& (mCurrentTabIndex != tabIndex))
		{
			mButtons[mCurrentTabIndex].turnOn(false);
			mCurrentTabIndex = tabIndex;
			mButtons[mCurrentTabIndex].turnOn(true);
		}
	}
	
	
	public int getCurrentTabIndex()
	{
		return mCurrentTabIndex;
	}
	
	
	public interface ITabBarDelegate
	{
		public boolean canSelectTab(int tabIndex);
		public void onTabButtonClicked(int tabIndex);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		final int action = event.getAction();
		
		final int actionCode = action & MotionEvent.ACTION_MASK;

		if (actionCode == MotionEvent.ACTION_DOWN)
		{
			// Every button is turned off first, then the hit one or the current one is lit again;
			// if two buttons held the point, the higher index would win.
			int selectedTabIndex = -1;
			
			for (int i=0; i<4; i++)
			{
				if (isPointInsideView(event.getRawX(), event.getRawY(), mButtons[i]))
				{
					selectedTabIndex = i;
				}
				
				mButtons[i].turnOn(false);
			}
			
			// If no button is selected, make sure the current tab is still selected
			if (selectedTabIndex == -1)
			{
				mButtons[mCurrentTabIndex].turnOn(true);
			}
			
			if (selectedTabIndex != -1)
			{
				// Check if we can select the tab
				if ((delegate == null) || delegate.canSelectTab(selectedTabIndex))
				{
					mButtons[selectedTabIndex].turnOn(true);
					
					if ((delegate != null) && (selectedTabIndex != mCurrentTabIndex))
					{
						delegate.onTabButtonClicked(selectedTabIndex);
					}
					
					mCurrentTabIndex = selectedTabIndex;
				}
				else
				{
					mButtons[mCurrentTabIndex].turnOn(true);
				}
			}
		}

		return true;
	}
	   
	   
	private boolean isPointInsideView(float x, float y, View view)
	{
		int[] location = new int[2];
		// Raw event coordinates are screen-based, so the button's screen position is used; edges
		// count as outside, e.g. a button at x 0 and width 100 accepts only x strictly between 0
		// and 100.
		view.getLocationOnScreen(location);
		
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		if((x > viewX && x < (viewX + view.getWidth())) &&
			(y > viewY && y < (viewY + view.getHeight()))) {
			return true;
		} else {
			return false;
		}
	}
	
}
