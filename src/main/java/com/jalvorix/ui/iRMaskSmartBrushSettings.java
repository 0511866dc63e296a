/*
 * Shows the smart brush controls, which are size, strength and a soft brush check box. Each
 * control starts from and writes to the shared iRAppData, then reports the edit with
 * maskParamsChanged.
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

public class iRMaskSmartBrushSettings extends iRMaskSettings {
    public iRMaskSmartBrushSettings(Context context) {
        this(context, null);
    }

    public iRMaskSmartBrushSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_smart_brush_settings, this, true);

        SeekBar sizeBar = (SeekBar) findViewById(R.id.brushSizeSeekbar);
        // Progress is set before the listener is attached, so restoring the stored value does not
        // report a change.
        sizeBar.setProgress(iRAppData.getAppData().mBrushSize);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress step writes the size at once, including steps made in code, since
                // fromUser is not checked.
                iRAppData.getAppData().mBrushSize = progress;
                if(mDelegate != null) {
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

        // The strength seekbar starts at a threshold of 5
        SeekBar strengthBar = (SeekBar) findViewById(R.id.brushStrengthSeekbar);
        // Progress is the threshold minus 5, so a threshold of 12 shows as progress 7 and progress
        // 0 stores 5. The cast drops any fractional part of the stored threshold.
        strengthBar.setProgress((int) iRAppData.getAppData().maskSmartBrushThreshold - 5);
        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                iRAppData.getAppData().maskSmartBrushThreshold = progress + 5;
                if(mDelegate != null) {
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

        CheckBox softBrush = (CheckBox) findViewById(R.id.soft_brush_check_box);
        // The check box is bound to maskSmartBrushUseInitalColor, and each toggle writes to it
        // right away.
        softBrush.setChecked(iRAppData.getAppData().maskSmartBrushUseInitalColor);
        softBrush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                iRAppData.getAppData().maskSmartBrushUseInitalColor = isChecked;
                if(mDelegate != null) {
                    mDelegate.maskParamsChanged();
                }
            }
        });

    }
}
