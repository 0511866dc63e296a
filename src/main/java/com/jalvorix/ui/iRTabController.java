/*
 * Base for per-tab controllers, with empty hooks for toolbar presses, settings callbacks, GL work
 * and view creation. enterTab and leaveTab flip mIsEntered so onEnterTab and onLeaveTab run once
 * per transition, and repeated calls do nothing. mActivity and mContainerLayout are public and
 * never set here, so the owner assigns them before a subclass uses them.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.jalvorix.superimpose.MainActivity;

public class iRTabController implements iRTopToolbar.ITopToolbarDelegate,
										iRSettingsView.ISettingsDelegate
{
	public MainActivity mActivity;
	protected Context mContext;
	private boolean mIsEntered;
	public  FrameLayout mContainerLayout;
	
	public iRTabController(Context context)
	{
		mContext = context;
	}
	
	public void runGLTask()
	{
	}
	
	public void enterTab()
	{
		if (!mIsEntered)
		{
			mIsEntered = true;
			this.onEnterTab();
		}
	}
	
	protected void onEnterTab()
	{	
	}
	
	public void leaveTab()
	{
		if (mIsEntered)
		{
			mIsEntered = false;
			this.onLeaveTab();
		}
	}
	

	protected void onLeaveTab()
	{	
	}

	
	public void viewCreated()
	{
	}

	
	@Override
	public void toolbarButtonPressed(iRTopToolbar toolbar, int buttonIndex,
			boolean selected, boolean enabled)
	{
	}


	@Override
	public void settingsWillChange()
	{
	}


	@Override
	public void settingsChanging()
	{
	}


	@Override
	public void settingsChanged()
	{
	}


	@Override
	public void settingsDone()
	{
	}
	
}
