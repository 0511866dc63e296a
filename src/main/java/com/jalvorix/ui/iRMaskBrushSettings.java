/*
 * Builds the brush options panel for mask editing: size and smoothness seek bars, a soft-brush
 * toggle and a magnifier toggle. Each control is first set from the shared app-data fields and
 * then writes its changes straight back into them. Size, smoothness and softness changes also call
 * the delegate's maskParamsChanged, so the mask view can pick up the new brush. The magnifier
 * toggle only updates its flag.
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

public class iRMaskBrushSettings extends iRMaskSettings {
    public iRMaskBrushSettings(final Context context) {
        this(context, null);
    }

    public iRMaskBrushSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_brush_settings, this, true);

        SeekBar sizeSeekBar = ((SeekBar)findViewById(R.id.brushSizeSeekbar));
        // The progress is set before the listener is attached, so this initial value is neither
        // written back nor reported to the delegate.
        sizeSeekBar.setProgress(((iRAppData.getAppData().mBrushSize)));
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The raw seek bar progress is stored as the brush size, with no scaling.
                iRAppData.getAppData().mBrushSize = i;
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

        CheckBox checkBox = (CheckBox)findViewById(R.id.show_magnifier_check_box);
        checkBox.setChecked(iRAppData.getAppData().magnifierEnabled);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // No delegate call follows, so a magnifier change is not reported to the mask
                // view.
                iRAppData.getAppData().magnifierEnabled = b;
            }
        });

        SeekBar smoothnessSeekBar = ((SeekBar)findViewById(R.id.brushSmoothnessSeekbar));
        smoothnessSeekBar.setProgress((iRAppData.getAppData().mBrushSmoothness));
        smoothnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                iRAppData.getAppData().mBrushSmoothness = i;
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

        CheckBox softBrushCheckBox = (CheckBox)findViewById(R.id.soft_brush_check_box);
        // The box shows checked for any pressure below 50, matching the two values the listener
        // writes.
        softBrushCheckBox.setChecked(iRAppData.getAppData().mBrushPressure < 50);
        softBrushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking stores pressure 8 and unchecking stores 100, so reopening the panel
                // after a check reads 8 < 50 and shows the box checked again.
                iRAppData.getAppData().mBrushPressure = (b ? 8 : 100);
                if (mDelegate != null) {
                    mDelegate.maskParamsChanged();
                }
            }
        });
    }
}
