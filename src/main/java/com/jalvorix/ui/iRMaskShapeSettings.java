/*
 * Shows the rectangle and ellipse feather slider and keeps the shared app data's feather value in
 * step with it, telling the mask delegate after each change so the mask can be rebuilt from the
 * new value.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

/**
 * Rectangle and ellipse options: the edge feather, 0..100, which the shape mask reads as a
 * fraction.
 */
public class iRMaskShapeSettings extends iRMaskSettings {
    public iRMaskShapeSettings(final Context context) {
        this(context, null);
    }

    public iRMaskShapeSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_shape_settings, this, true);

        SeekBar featherSeekBar = ((SeekBar)findViewById(R.id.shape_feather_seekbar));
        // The stored value is applied before the listener is attached, so opening the panel
        // neither writes the value back nor calls the delegate.
        featherSeekBar.setProgress((iRAppData.getAppData().mShapeFeather));
        featherSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every step of a drag is stored and reported, not only the final one; with no
                // delegate set, the value is still stored.
                iRAppData.getAppData().mShapeFeather = i;
                if (mDelegate != null) {
                    mDelegate.maskParamsChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
