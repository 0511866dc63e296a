package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.jalvorix.jalvorix.R;

/**
 * Home tab toolbar: import, camera, export, load mask, save mask, delete session and info, in
 * that order. iRTopToolbar maps touches to these seven columns.
 */
public class iRHomeToolbar extends iRTopToolbar
{
    public iRHomeToolbar(Context context)
    {
        this(context, null);
    }

    public iRHomeToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so the layout's buttons become this toolbar's own children, the
        // columns iRTopToolbar maps touches to.
        inflater.inflate(R.layout.home_toolbar_view, this, true);
        setBackgroundColor(0xff252525);
    }
}
