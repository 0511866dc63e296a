/*
 * Builds the lasso options panel: a seek bar for the lasso blur radius and a checkbox choosing
 * which side of the selection is masked. Both controls start from the shared app-data fields,
 * write their changes straight back into them and then call the delegate's maskParamsChanged so
 * the mask can be redrawn.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRMaskLassoSettings extends iRMaskSettings {
    public iRMaskLassoSettings(final Context context) {
        this(context, null);
    }

    public iRMaskLassoSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_lasso_settings, this, true);

        SeekBar blurSeekBar = ((SeekBar)findViewById(R.id.lasso_blur_seek_bar));
        // Progress is set before the listener exists, so the initial value does not trigger a
        // write or a delegate call.
        blurSeekBar.setProgress((iRAppData.getAppData().mLassoBlurRadius));
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The raw progress becomes the blur radius with no scaling, so a bar at 0 stores
                // radius 0.
                iRAppData.getAppData().mLassoBlurRadius = i;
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

        CheckBox selectionEnclosedCheckBox = (CheckBox)findViewById(R.id.mask_inside_checkbox);
        // The box shows the opposite of the stored flag: checked means the area inside the lasso
        // is masked, so a stored mLassoMaskOutside of false shows it checked.
        selectionEnclosedCheckBox.setChecked(!iRAppData.getAppData().mLassoMaskOutside);
        selectionEnclosedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The inversion is undone on write, so checking the box stores mLassoMaskOutside =
                // false.
                iRAppData.getAppData().mLassoMaskOutside = !b;
                if (mDelegate != null) {
                    mDelegate.maskParamsChanged();
                }
            }
        });
    }
}
