/*
 * Builds the blur settings panel: one slider for the blur radius, which is kept in entry 16 of the
 * shared filter parameter array for the background or in entry 17 for the foreground. Unlike the
 * sliders in the other panels, this one stores its value only when the user lets go, and only then
 * is the delegate told. syncControls reloads the slider after the foreground flag changes.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRBlurFilterSettings extends iRSettingsView
{
    @Override
    protected int getPanelHeight() { return (int)iRAppData.getDevicePixels(90); }
    
    @Override
    protected boolean showAnimationRequired() { return false; }

    //
    // Constructor
    //
    
    public iRBlurFilterSettings(Context context) { this(context, null); }
    
    public iRBlurFilterSettings(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Inflate the views from the layout resource.
        final String infService = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater layoutInflater = 
                           (LayoutInflater)context.getSystemService(infService);
        layoutInflater.inflate(R.layout.blur_filter_view, this, true);
        
        // Get index...
        int index = iRAppData.getAppData().mIsForegroundFilterSelected?1:0;
        
        // Setup initial conditions
        SeekBar seekBar = (SeekBar)findViewById(R.id.filterBlurRadiusBar);
        // The stored radius is truncated to an int for the slider, so 7.9 shows as 7.
        seekBar.setProgress((int)iRAppData.getAppData().mFilterParams[16+index]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {
                // The flag is read again at release, so the value lands in whichever layer is
                // selected at that moment.
                int index = iRAppData.getAppData().mIsForegroundFilterSelected?1:0;
                iRAppData.getAppData().mFilterParams[16+index] = seekbar.getProgress();
                mDelegate.settingsChanged();
            }
            // Intermediate positions are ignored, so dragging touches neither the parameter nor
            // the delegate until release.
            public void onStartTrackingTouch(SeekBar arg0) {}
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {}
        });
    }
     
    public void syncControls()
    {
        // Get index...
        int index = iRAppData.getAppData().mIsForegroundFilterSelected?1:0;
        
        // Setup initial conditions
        SeekBar seekBar = (SeekBar)findViewById(R.id.filterBlurRadiusBar);
        seekBar.setProgress((int)iRAppData.getAppData().mFilterParams[16+index]);
    }

}
