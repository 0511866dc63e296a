package com.jalvorix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvorix.jalvorix.R;

/**
 * Toolbar button with a momentary or a toggle mode. It reuses the tab button styleable, so only
 * attribute indices 1 and 2, the image names, are read.
 */
public class iRToolbarButton extends FrameLayout
{
	private String normalImageName;
	private String glowImageName;

	public boolean mIsToggleButton;
	private boolean mIsOff;
	private boolean mIsButtonPressing;
	
	public iRToolbarButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.iRTabBarButton, 0, 0);
		
		this.normalImageName = styledAttrs.getString(R.styleable.iRTabBarButton_normalImage);
		this.glowImageName = styledAttrs.getString(R.styleable.iRTabBarButton_glowImage);
		
		styledAttrs.recycle();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.toolbar_button_view, this, true);
		
		this.mIsToggleButton = false;
		this.mIsOff = false;
		turnOn(false);
	}

	
	public iRToolbarButton(Context context)
	{
		this(context, null);
	}
	
	
	/**
	 * mIsOff is set to the opposite of the last turnOn value, so isOn returns its inverse: true
	 * after turnOn(true) and false after turnOn(false).
	 */
	public boolean isOn()
	{
		return !mIsOff;
	}
	
	
	public void updateButtonImages(String normalImageNameVal, String glowImageNameVal)
	{
		this.normalImageName = normalImageNameVal;
		this.glowImageName = glowImageNameVal;
		
		// The branches pick images by mIsOff: false shows the glow image and true shows the
		// normal one, matching the state the last turnOn call left.
		if (mIsOff == false)
		{
			ImageView imageView = (ImageView)findViewById(R.id.toolbarIconImageView);
			
			// Look up the drawable by its name
			int resourceID = getResources().getIdentifier("@drawable/" +
					this.glowImageName, "drawable", getContext().getPackageName() );  
		  
			imageView.setImageResource(resourceID);
			
			this.setBackgroundColor(0xff404040);
		}
		else
		{
			ImageView imageView = (ImageView)findViewById(R.id.toolbarIconImageView);
			
			// Look up the drawable by its name
			int resourceID = getResources().getIdentifier("@drawable/" +
					this.normalImageName, "drawable", getContext().getPackageName() );  
		  
			imageView.setImageResource(resourceID);
			
			this.setBackgroundColor(0xff252525);
		}
		
	}
	
	
	public void turnOn(boolean turnOn)
	{	
		if (turnOn)
		{
			ImageView imageView = (ImageView)findViewById(R.id.toolbarIconImageView);
			
			// Look up the drawable by its name
			int resourceID = getResources().getIdentifier("@drawable/" +
					this.glowImageName, "drawable", getContext().getPackageName() );  
		  
			imageView.setImageResource(resourceID);
			
			this.setBackgroundColor(0xff404040);
		}
		else
		{
			ImageView imageView = (ImageView)findViewById(R.id.toolbarIconImageView);
			
			// Look up the drawable by its name
			int resourceID = getResources().getIdentifier("@drawable/" +
					this.normalImageName, "drawable", getContext().getPackageName() );  
		  
			imageView.setImageResource(resourceID);
			
			this.setBackgroundColor(0xff252525);
		}
		
		// Stores the inverse of turnOn; isOn and updateButtonImages read it in that sense.
		this.mIsOff = !turnOn;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		final int action = event.getAction();
		
		final int actionCode = action & MotionEvent.ACTION_MASK;

		if (actionCode == MotionEvent.ACTION_DOWN)
		{
			// A toggle flips on touch down; a momentary button lights up for as long as it is
			// pressed.
			if (this.mIsToggleButton)
			{
				if (this.isOn())
				{
					turnOn(false);
				}
				else
				{
					turnOn(true);
				}
			}
			else
			{
				turnOn(true);
			}
			
			this.mIsButtonPressing = true;
		}
		else if (actionCode == MotionEvent.ACTION_UP)
		{
			// The release only counts if it ends inside the button after a down that this view
			// received.
			if (mIsButtonPressing
				&& this.isPointInsideView(event.getX(), event.getY(), this))
			{
				if (this.mIsToggleButton)
				{
					// The press already flipped the toggle on touch down; the release keeps it.
					if (this.isOn())
					{
						turnOn(true);
					}
					else
					{
						turnOn(false);
					}
					
					// isOn already matches the turnOn call above, so mIsOff stays as it is.
					this.mIsOff = !this.isOn();
				}
				else
				{
					turnOn(false);
				}
			}
			else
			{
				// A release outside the button takes this branch and undoes the flip of touch down.
				if (this.mIsToggleButton)
				{
					if (this.isOn())
					{
						turnOn(false);
					}
					else
					{
						turnOn(true);
					}
				}
				else
				{
					turnOn(false);
				}
			}

			this.mIsButtonPressing = false;
		}

		return true;
	}
	   
	   
	/**
	 * Local coordinates from getX and getY, so the origin is the view's own corner; edges count as
	 * outside.
	 */
	private boolean isPointInsideView(float x, float y, View view)
	{
		// Coordinates are relative to the view itself
		int viewX = 0;
		int viewY = 0;

		// point is inside view bounds
		if((x > viewX && x < (viewX + view.getWidth())) &&
			(y > viewY && y < (viewY + view.getHeight()))) {
			return true;
		} else {
			return false;
		}
	}
	
	
}
