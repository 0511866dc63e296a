/*
 * Horizontal toolbar bar whose layout is inflated into itself and whose taps are read by position
 * rather than per button. Its width is split into seven equal tabs, and a press and release in the
 * same tab is a tap: tab 0 calls the delegate's export method and tab 6 its cancel method. Touches
 * are inspected while still passing through to the child buttons. A separate call swaps the accept
 * button's images between merge and export.
 */
package com.jalvorix.shadow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.jalvorix.jalvorix.R;
import com.jalvorix.ui.iRToolbarButton;

public class iRDropShadowToolbar extends LinearLayout
{
	/**
	 * Receiver for the two toolbar actions; it is read from mDelegate on a completed tap.
	 */
	public interface IShadowToolbarDelegate
	{
		public void shadowToolbarExport();
		public void shadowToolbarCancel();
	}
		
	/**
	 * Tab where the current press began, compared on release so that sliding to another tab does
	 * nothing.
	 */
	private int mCurrentTabIndex;
	public IShadowToolbarDelegate mDelegate;
	
    public iRDropShadowToolbar(Context context) 
    {
        this(context, null);
    }

    public iRDropShadowToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.drop_shadow_toolbar_view, this, true);
        this.setBackgroundColor(0xff252525);
    }

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me)
	{
		// Sees every touch before the children do, and returning false lets the child buttons
		// still get them.
		onTouchEvent(me);
		return false;
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) 
	{		
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		// Each tab is one seventh of the width, e.g. width 700 gives tabWidth 100, so x = 650
		// lands in tab 6 and triggers cancel.
		int tabWidth = (int)(getWidth() / 7.0f);
		
		int x = (int)event.getX();
		int tabIndex = x / tabWidth;
		
		if(actionCode == MotionEvent.ACTION_DOWN)
    	{
    		mCurrentTabIndex = tabIndex;
    	}
    	else if(actionCode == MotionEvent.ACTION_UP)
    	{
    		if(mCurrentTabIndex == tabIndex)
    		{
    			if(mCurrentTabIndex == 0)
    			{
    				// mDelegate must be assigned before the first complete tap on tab 0 or tab 6.
    				mDelegate.shadowToolbarExport();
    			}
    			else if(mCurrentTabIndex == 6)
    			{
    				mDelegate.shadowToolbarCancel();
    			}
    		}
    	}
	    // Consuming every event keeps the gesture here, so the matching ACTION_UP arrives after
	    // ACTION_DOWN.
	    return true;
	}

	public void changeButtonToMerge(boolean merge) 
	{
		iRToolbarButton exportButton = (iRToolbarButton)findViewById(R.id.drop_shadow_accept_button);
		
		if(merge)
		{
			exportButton.updateButtonImages("merge_normal", "merge_glow");
		}
		else
		{
			exportButton.updateButtonImages("export_normal", "export_glow");
		}
	}
}
