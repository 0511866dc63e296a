package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.jalvorix.jalvorix.R;

/**
 * Transform tab toolbar: undo, redo, merge, swap, reset, fit to background and settings, in that
 * order. iRTopToolbar maps touches to these seven columns.
 */
public class iRTransformToolbar extends iRTopToolbar
{
    public iRTransformToolbar(Context context)
    {
        this(context, null);
    }

    public iRTransformToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so the seven buttons are this toolbar's children and line up with
        // the columns iRTopToolbar maps.
        inflater.inflate(R.layout.transform_toolbar_view, this, true);
        setBackgroundColor(0xff252525);
    }
}
