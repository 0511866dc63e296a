/*
 * Shows one mask tool icon as a tappable-looking tile whose background switches between a default
 * and a highlight colour. The drawable is named by the iconImage attribute of the iRTabBarButton
 * styleable and is looked up by that name at construction. turnOn lets the owner mark which tile
 * is active.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvorix.jalvorix.R;

public class iRMaskIconView extends LinearLayout {
    public iRMaskIconView(final Context context) {
        this(context, null);
    }

    public iRMaskIconView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.iRTabBarButton, 0, 0);
        final String icon = a.getString(R.styleable.iRTabBarButton_iconImage);
        // The attribute value is copied into a local first, so the TypedArray can be recycled
        // right away.
        a.recycle();

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_icon_view, this, true);

        final ImageView imageView = (ImageView)findViewById(R.id.mask_icon_image);
        // The resource id is resolved from the drawable's name at runtime, so the attribute holds
        // a plain drawable name.
        int id = getResources().getIdentifier("@drawable/" + icon, "drawable", getContext().getPackageName());
        imageView.setImageResource(id);
        // Matches the colour that turnOn(false) sets, so a new tile looks the same as one that has
        // been turned off.
        imageView.setBackgroundColor(0xFD464646);
    }

    public void turnOn(boolean on)
    {
        if (on) {
            final ImageView imageView = (ImageView) findViewById(R.id.mask_icon_image);
            imageView.setBackgroundColor(0xF00096CF);
        } else {
            final ImageView imageView = (ImageView) findViewById(R.id.mask_icon_image);
            imageView.setBackgroundColor(0xFD464646);
        }
    }
}
