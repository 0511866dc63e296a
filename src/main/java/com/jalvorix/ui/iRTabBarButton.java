/*
 * A single tab button: a vertical cell with an icon above a title, whose title and two image names
 * come from XML attributes. turnOn switches between a lit look (glow image, lighter background,
 * blue text) and a dim look (normal image, darker background, grey text). Images are looked up by
 * name each time the look changes.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.jalvorix.R;

public class iRTabBarButton extends LinearLayout
{
	private String normalImageName;
	private String glowImageName;
	
	public iRTabBarButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The attributes are copied into plain strings before the TypedArray is recycled, so they
		// stay usable afterwards.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.iRTabBarButton, 0, 0);
		
		String titleStr = styledAttrs.getString(R.styleable.iRTabBarButton_titleText);
		this.normalImageName = styledAttrs.getString(R.styleable.iRTabBarButton_normalImage);
		this.glowImageName = styledAttrs.getString(R.styleable.iRTabBarButton_glowImage);
		
		styledAttrs.recycle();

		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tab_button_view, this, true);
		
		TextView textView = (TextView) findViewById(R.id.textView1);
		textView.setText(titleStr);
		
		ImageView imageView = (ImageView)findViewById(R.id.imageView1);
		
		// Look up the drawable by its name
		int resourceID = getResources().getIdentifier("@drawable/" +
				this.normalImageName, "drawable", getContext().getPackageName() );  
	  
		imageView.setImageResource(resourceID);
	}

	
	public iRTabBarButton(Context context)
	{
		this(context, null);
	}
	
	
	public void turnOn(boolean turnOn)
	{
		if (turnOn)
		{
			this.setBackgroundColor(0xff404040);
			
			ImageView imageView = (ImageView)findViewById(R.id.imageView1);
			
			// Look up the drawable by its name
			int resourceID = getResources().getIdentifier("@drawable/" +
					this.glowImageName, "drawable", getContext().getPackageName() );  
		  
			imageView.setImageResource(resourceID);
			
			TextView textView = (TextView)findViewById(R.id.textView1);
			textView.setTextColor(0xff00d0ff);
		}
		else
		{
			this.setBackgroundColor(0xff252525);
			
			ImageView imageView = (ImageView)findViewById(R.id.imageView1);
			
			// Look up the drawable by its name
			int resourceID = getResources().getIdentifier("@drawable/" +
					this.normalImageName, "drawable", getContext().getPackageName() );  
		  
			imageView.setImageResource(resourceID);
			
			TextView textView = (TextView)findViewById(R.id.textView1);
			textView.setTextColor(0xffaaaaaa);
		}
	}
	
	
}
