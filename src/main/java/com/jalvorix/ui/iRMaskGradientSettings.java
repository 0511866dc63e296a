package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.jalvorix.jalvorix.R;

/**
 * Linear, bilinear and radial gradient tools take no parameters, so this panel only shows how to
 * use them.
 */
public class iRMaskGradientSettings extends iRMaskSettings {
    public iRMaskGradientSettings(final Context context) {
        this(context, null);
    }

    public iRMaskGradientSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this panel. No control here is wired to the app data or to the delegate.
        inflater.inflate(R.layout.mask_gradient_settings, this, true);
    }
}
