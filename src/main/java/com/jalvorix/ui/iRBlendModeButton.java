/*
 * Provides a selectable blend-mode tile: an icon and a title taken from XML attributes, with a
 * border image over them that marks selection. The border starts hidden. turnOn either shows it,
 * filled with the shared blend thumbnail background bitmap, or hides it again. setIcon swaps the
 * icon for a bitmap supplied at run time.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRBlendModeButton extends LinearLayout
{
    
    //
    // Constructor
    //
    public iRBlendModeButton(Context context) { this(context, null); }
    
    public iRBlendModeButton(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        // Reuses the tab bar button's styleable, so the tile is configured with the same titleText
        // and iconImage attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.iRTabBarButton, 0, 0);
        // Get Strings
        String titleText = a.getString(R.styleable.iRTabBarButton_titleText);
        String iconImage = a.getString(R.styleable.iRTabBarButton_iconImage);
        // Both strings are copied out before recycle, because the TypedArray must not be read
        // after it.
        a.recycle();
        
        // Inflate the views from the layout resource.
        final String infService = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater layoutInflater = 
                           (LayoutInflater)context.getSystemService(infService);
        layoutInflater.inflate(R.layout.blend_mode_button, this, true);
        
        // Setup border
        ImageView borderView = (ImageView)findViewById(R.id.blend_mode_icon_border);
        borderView.setVisibility(View.INVISIBLE);
        
        // Setting icon
        ImageView imageView = (ImageView)findViewById(R.id.blend_mode_icon);
        // Resolves the drawable by the name given in XML; getIdentifier returns 0 when no drawable
        // has that name.
        int id = getResources().getIdentifier("@drawable/"+iconImage, "drawable", getContext().getPackageName()); 
        imageView.setImageResource(id);
        
        // Setting text
        TextView tv = (TextView)findViewById(R.id.blend_mode_text);
        tv.setText(titleText);
    }
    
    // Public interface
       
    public void turnOn(boolean on)
    {
        if (on) {
            ImageView borderView = (ImageView)findViewById(R.id.blend_mode_icon_border);
            // The bitmap is fetched from the app data on each call, so turning the tile on picks
            // up whatever background is current at that moment.
            borderView.setImageBitmap(iRAppData.getAppData().mBlendThumbsBackground);
            borderView.setVisibility(View.VISIBLE);
        }
        else {
            ImageView borderView = (ImageView)findViewById(R.id.blend_mode_icon_border);
            borderView.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setIcon(Bitmap bmp) {
        ImageView imageView = (ImageView)findViewById(R.id.blend_mode_icon);
        imageView.setImageBitmap(bmp);
    }
}
