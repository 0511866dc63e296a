/*
 * Builds a filter settings panel with three sliders, each editing one entry of the shared filter
 * parameter array. The foreground flag in the app data picks the set: the background set is
 * entries 6 to 8 and the foreground set is 9 to 11. Each slider tells the delegate when a drag
 * starts and ends, and writes its value on every progress change. syncControls reloads all three
 * sliders when the flag changes, so the panel can show the other set without being rebuilt.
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

public class iRBECFilterSettings extends iRSettingsView
{
    @Override
    protected int getPanelHeight() { return (int)iRAppData.getDevicePixels(200); }
    
    @Override
    protected boolean showAnimationRequired() { return false; }

    //
    // Constructor
    //
    
    public iRBECFilterSettings(Context context) { this(context, null); }
    
    public iRBECFilterSettings(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Inflate the views from the layout resource.
        final String infService = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater layoutInflater = 
                           (LayoutInflater)context.getSystemService(infService);
        layoutInflater.inflate(R.layout.bec_filter_settings, this, true);
        
        // Get index...
        int index = iRAppData.getAppData().mIsForegroundFilterSelected?3:0;
        
        // Setup initial conditions
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarB);
        // Maps a parameter in -1..1 onto the slider: 0.5 gives (1.5)*50 = 75. The int cast
        // truncates, so 0.4999 gives 74.995 and lands on 74.
        seekBar.setProgress((int)((iRAppData.getAppData().mFilterParams[6+index]+1.0) * 50.0));
        // The listener is attached after the initial progress is set, so that call does not write
        // back through it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {
                mDelegate.settingsChanged();
            }
            public void onStartTrackingTouch(SeekBar seekbar) {
                mDelegate.settingsWillChange();
            }
            public void onProgressChanged(SeekBar seekbar, int progress, boolean arg2) {
                // The flag is read again on each change, because the user may switch between
                // foreground and background after the panel is built.
                int index = iRAppData.getAppData().mIsForegroundFilterSelected?3:0;
                // Inverse of the mapping above: progress 75 gives 75/50 - 1 = 0.5.
                iRAppData.getAppData().mFilterParams[6+index] = (float)progress/50.0f-1.0f;
            }
        });
        
        seekBar = (SeekBar)findViewById(R.id.seekBarE);
        // This slider has no -1 offset: a parameter of 1.0 shows as progress 50, and progress 0
        // means 0.0.
        seekBar.setProgress((int)(iRAppData.getAppData().mFilterParams[8+index]*50));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {
                mDelegate.settingsChanged();
            }
            public void onStartTrackingTouch(SeekBar seekbar) {
                mDelegate.settingsWillChange();
            }
            public void onProgressChanged(SeekBar seekbar, int progress, boolean arg2) {
                int index = iRAppData.getAppData().mIsForegroundFilterSelected?3:0;
                iRAppData.getAppData().mFilterParams[8+index] = (float)progress/50.0f;
            }
        });
        
        seekBar = (SeekBar)findViewById(R.id.seekBarC);
        // Uses the same -1..1 mapping as slider B, for the middle entry of the set.
        seekBar.setProgress((int)((iRAppData.getAppData().mFilterParams[7+index]+1.0f)*50));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {
                mDelegate.settingsChanged();
            }
            public void onStartTrackingTouch(SeekBar seekbar) {
                mDelegate.settingsWillChange();
            }
            public void onProgressChanged(SeekBar seekbar, int progress, boolean arg2) {
                int index = iRAppData.getAppData().mIsForegroundFilterSelected?3:0;
                iRAppData.getAppData().mFilterParams[7+index] = (float)progress/50.0f-1.0f;
            }
        });
    }
     
    /**
     * Re-reads the parameters after the foreground/background selection changes; the listeners may
     * fire, but they write back the same values, since each progress is rounded to the nearest step.
     */
    public void syncControls()
    {
        // Get index...
        int index = iRAppData.getAppData().mIsForegroundFilterSelected?3:0;
        
        // Setup initial conditions
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarB);
        // Math.round of a double returns a long, hence the cast. The other two round floats and
        // get ints directly.
        seekBar.setProgress((int)Math.round((iRAppData.getAppData().mFilterParams[6+index]+1.0) * 50.0));
            
        seekBar = (SeekBar)findViewById(R.id.seekBarE);
        seekBar.setProgress(Math.round(iRAppData.getAppData().mFilterParams[8+index]*50));
            
        seekBar = (SeekBar)findViewById(R.id.seekBarC);
        seekBar.setProgress(Math.round((iRAppData.getAppData().mFilterParams[7+index]+1.0f)*50));
     }
}
