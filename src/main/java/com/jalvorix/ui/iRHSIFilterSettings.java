/*
 * A slider panel for the two HSI filter values of the selected layer. The values are stored in
 * iRAppData.mFilterParams at 12 and 13 for the background, or 14 and 15 for the foreground. The
 * first slider holds a value centred on zero, the second a value starting at zero, and both are
 * scaled by 50 into slider progress. Dragging writes the value straight into the array, and the
 * delegate is told when a drag starts and ends. syncControls reloads both sliders after the layer
 * or the values change from outside.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.SeekBar;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRHSIFilterSettings extends iRSettingsView
{
    public iRHSIFilterSettings(Context context)
    {
        this(context, null);
    }

    public iRHSIFilterSettings(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hsi_filter_settings, this, true);

        // An offset of 2 moves the slots from 12 and 13 to 14 and 15.
        int foregroundOffset = 0;

        if(iRAppData.getAppData().mIsForegroundFilterSelected)
        {
            foregroundOffset = 2;
        }

        SeekBar seekBarH = (SeekBar)findViewById(R.id.seekBarH);
        // Param p becomes progress (p + 1) * 50. For example, -0.5 gives 25 and 0 gives 50, and
        // progress 25 maps back to 25 / 50 - 1 = -0.5.
        seekBarH.setProgress((int)((iRAppData.getAppData().mFilterParams[12 + foregroundOffset] + 1.0) * 50.0));
        seekBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                mDelegate.settingsChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                mDelegate.settingsWillChange();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The flag is read again here, not taken from the constructor, so the value is
                // written to whichever layer is selected at the moment of the drag.
                int foregroundOffset = 0;

                if(iRAppData.getAppData().mIsForegroundFilterSelected)
                {
                    foregroundOffset = 2;
                }

                iRAppData.getAppData().mFilterParams[12 + foregroundOffset] = progress / 50.0f - 1.0f;
            }
        });

        SeekBar seekBarS = (SeekBar)findViewById(R.id.seekBarS);
        // Param p becomes progress p * 50, cut down to a whole number. For example, 0.8 gives 40,
        // which reads back as 0.8, but 0.33 gives 16, which reads back as 0.32.
        seekBarS.setProgress((int)(iRAppData.getAppData().mFilterParams[13 + foregroundOffset] * 50));
        seekBarS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                mDelegate.settingsChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                mDelegate.settingsWillChange();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int foregroundOffset = 0;

                if(iRAppData.getAppData().mIsForegroundFilterSelected)
                {
                    foregroundOffset = 2;
                }

                iRAppData.getAppData().mFilterParams[13 + foregroundOffset] = progress / 50.0f;
            }
        });

    }

    /**
     * Uses the same formulas as the constructor. Setting the progress makes the listener write
     * progress / 50 back, so a value that was cut down is stored as the rounded value.
     */
    public void syncControls()
    {
        int foregroundOffset = 0;

        if(iRAppData.getAppData().mIsForegroundFilterSelected)
        {
            foregroundOffset = 2;
        }

        SeekBar seekBarH = (SeekBar)findViewById(R.id.seekBarH);
        seekBarH.setProgress((int)((iRAppData.getAppData().mFilterParams[12 + foregroundOffset] + 1.0) * 50.0));

        SeekBar seekBarS = (SeekBar)findViewById(R.id.seekBarS);
        seekBarS.setProgress((int)(iRAppData.getAppData().mFilterParams[13 + foregroundOffset] * 50));
    }

    @Override protected boolean showAnimationRequired()
    {
        return false;
    }

    /**
     * A panel height of 138 dp, converted to pixels.
     */
    @Override protected int getPanelHeight()
    {
        return (int)iRAppData.getDevicePixels(138.0f);
    }
}
