/*
 * Builds one effect icon for the picker: an image, a caption and a border that marks selection.
 * The image and caption are set from the iconImage attribute, and the caption's text is derived
 * from that name. turnOn only toggles the border's visibility.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.jalvorix.R;

public class iREffectIconView extends LinearLayout
{    
    //
    // Constructor
    //
    public iREffectIconView(Context context) { this(context, null); }
    
    public iREffectIconView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        // Shares the tab bar button's styleable, but only iconImage is read here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.iRTabBarButton, 0, 0);
        // Get Strings
        String iconImage = a.getString(R.styleable.iRTabBarButton_iconImage);
        a.recycle();
        
        // Basic orientation...
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Inflate the views from the layout resource.
        final String infService = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater layoutInflater = 
                           (LayoutInflater)context.getSystemService(infService);
        layoutInflater.inflate(R.layout.effect_icon_view, this, true);
        
        // Setup border
        ImageView borderView = (ImageView)findViewById(R.id.effect_icon_border);
        // The border image is fixed by name rather than set per icon, and it starts hidden until
        // turnOn(true).
        int id = getResources().getIdentifier("@drawable/effect_icon_border", "drawable", getContext().getPackageName()); 
        borderView.setImageResource(id);
        borderView.setVisibility(View.INVISIBLE);
        
        // Setting icon
        ImageView imageView = (ImageView)findViewById(R.id.effect_icon_image);
        // The iconImage name doubles as the drawable name: fx3 loads the drawable named fx3.
        id = getResources().getIdentifier("@drawable/"+iconImage, "drawable", getContext().getPackageName()); 
        imageView.setImageResource(id);
        
        // Setting text
        TextView textView = (TextView)findViewById(R.id.effect_name_label);
        String name = iconImage;
        // fx0 is the no-effect entry. For any other name each fx is replaced, so fx12 reads Effect
        // 12.
        if (name.compareTo("fx0") == 0) {
            name = "None";
        } else {
            name = name.replace("fx", "Effect ");
        }
        textView.setText(name);

    }
    
    // Public interface
       
    public void turnOn(boolean on)
    {
        // Only visibility changes here; the border image was set once in the constructor.
        if (on) {
            ImageView borderView = (ImageView)findViewById(R.id.effect_icon_border);
            borderView.setVisibility(View.VISIBLE);
        }
        else {
            ImageView borderView = (ImageView)findViewById(R.id.effect_icon_border);
            borderView.setVisibility(View.INVISIBLE);
        }
    }
}
