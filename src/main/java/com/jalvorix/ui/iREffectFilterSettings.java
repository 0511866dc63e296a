/*
 * Builds the effect picker: a horizontal strip of 34 effect icons, one of which is marked as
 * selected. Clicking an icon moves the mark, stores the icon's position as the effect number in
 * entry 18 (background) or entry 19 (foreground) of the shared filter parameter array, and tells
 * the delegate. syncControls and the first onLayout both read the stored number back, mark that
 * icon and scroll the strip so the icon is in view. The scrolling needs laid-out positions, which
 * is why the first pass waits for layout.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iREffectFilterSettings extends iRSettingsView
{
    
    /**
     * Indexed by effect number, in the same order as the effectType ids, so the stored parameter
     * indexes straight into it.
     */
    private iREffectIconView[] mIconViews;
    /**
     * Position of the marked icon, kept in step with the one border that is visible.
     */
    private int                mCurrentIndex = 0;
    /**
     * Set once the first layout has applied the stored selection, so later layouts leave the
     * user's scroll alone.
     */
    boolean                    mIsListViewScrolled = false;
    
    @Override
    protected int getPanelHeight() { return (int)iRAppData.getDevicePixels(100); }
    
    @Override
    protected boolean showAnimationRequired() { return false; }
    
    //
    // Constructor
    //
    
    public iREffectFilterSettings(Context context) { this(context, null); }
    
    public iREffectFilterSettings(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Inflate the views from the layout resource.
        final String infService = Context.LAYOUT_INFLATER_SERVICE;
        final LayoutInflater layoutInflater = 
                           (LayoutInflater)context.getSystemService(infService);
        layoutInflater.inflate(R.layout.effect_filter_view, this, true);
               
        // Collect and install click listeners...
        collectIcons();
        installClickListners();

        // Set initial state
        mIconViews[0].turnOn(true);
    }
   
    private void collectIcons()
    {
        // The length 34 must match both the number of effectType ids in the layout and the loop
        // bound in installClickListners.
        mIconViews             = new iREffectIconView[34];
        mIconViews[0]          = (iREffectIconView) findViewById(R.id.effectType0);
        mIconViews[1]          = (iREffectIconView) findViewById(R.id.effectType1);
        mIconViews[2]          = (iREffectIconView) findViewById(R.id.effectType2);
        mIconViews[3]          = (iREffectIconView) findViewById(R.id.effectType3);
        mIconViews[4]          = (iREffectIconView) findViewById(R.id.effectType4);
        mIconViews[5]          = (iREffectIconView) findViewById(R.id.effectType5);
        mIconViews[6]          = (iREffectIconView) findViewById(R.id.effectType6);
        mIconViews[7]          = (iREffectIconView) findViewById(R.id.effectType7);
        mIconViews[8]          = (iREffectIconView) findViewById(R.id.effectType8);
        mIconViews[9]          = (iREffectIconView) findViewById(R.id.effectType9);
        mIconViews[10]         = (iREffectIconView) findViewById(R.id.effectType10);
        mIconViews[11]         = (iREffectIconView) findViewById(R.id.effectType11);
        mIconViews[12]         = (iREffectIconView) findViewById(R.id.effectType12);
        mIconViews[13]         = (iREffectIconView) findViewById(R.id.effectType13);
        mIconViews[14]         = (iREffectIconView) findViewById(R.id.effectType14);
        mIconViews[15]         = (iREffectIconView) findViewById(R.id.effectType15);
        mIconViews[16]         = (iREffectIconView) findViewById(R.id.effectType16);
        mIconViews[17]         = (iREffectIconView) findViewById(R.id.effectType17);
        mIconViews[18]         = (iREffectIconView) findViewById(R.id.effectType18);
        mIconViews[19]         = (iREffectIconView) findViewById(R.id.effectType19);
        mIconViews[20]         = (iREffectIconView) findViewById(R.id.effectType20);
        mIconViews[21]         = (iREffectIconView) findViewById(R.id.effectType21);
        mIconViews[22]         = (iREffectIconView) findViewById(R.id.effectType22);
        mIconViews[23]         = (iREffectIconView) findViewById(R.id.effectType23);
        mIconViews[24]         = (iREffectIconView) findViewById(R.id.effectType24);
        mIconViews[25]         = (iREffectIconView) findViewById(R.id.effectType25);
        mIconViews[26]         = (iREffectIconView) findViewById(R.id.effectType26);
        mIconViews[27]         = (iREffectIconView) findViewById(R.id.effectType27);
        mIconViews[28]         = (iREffectIconView) findViewById(R.id.effectType28);
        mIconViews[29]         = (iREffectIconView) findViewById(R.id.effectType29);
        mIconViews[30]         = (iREffectIconView) findViewById(R.id.effectType30);
        mIconViews[31]         = (iREffectIconView) findViewById(R.id.effectType31);
        mIconViews[32]         = (iREffectIconView) findViewById(R.id.effectType32);
        mIconViews[33]         = (iREffectIconView) findViewById(R.id.effectType33);
    }
    
    private void installClickListners()
    {
        for (int i = 0; i < 34; i++) {
            // Each listener captures its own copy of the loop index.
            final int index = i;
            mIconViews[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectItem(index);
                }
            });
        }
    }
    
    private void selectItem(int index)
    {
        // Clicking the icon that is already marked does nothing, so no duplicate change reaches
        // the delegate.
        if (mCurrentIndex != index) {
            mIconViews[mCurrentIndex].turnOn(false);
            mIconViews[index].turnOn(true);
            mCurrentIndex = index;
            int panelIndex = iRAppData.getAppData().mIsForegroundFilterSelected?1:0;
            // The effect number is stored as a parameter value: tapping the seventh icon stores 6.
            iRAppData.getAppData().mFilterParams[18+panelIndex] = mCurrentIndex;
            mDelegate.settingsChanged();
        }
    }
    
    public void syncControls()
    {
        // Get index...
        int panelIndex = iRAppData.getAppData().mIsForegroundFilterSelected?1:0;
        
        // hide current selection
        mIconViews[mCurrentIndex].turnOn(false);
        
        // show selection...
        mCurrentIndex = (int)iRAppData.getAppData().mFilterParams[18+panelIndex];
        // The stored value was just cast straight to an array index, so it has to lie in 0..33 for
        // this lookup.
        mIconViews[mCurrentIndex].turnOn(true);
        
        // scroll view if necessary
        HorizontalScrollView hsv = (HorizontalScrollView) 
                                    findViewById(R.id.effectSelectorScrollView);
        float x = mIconViews[mCurrentIndex].getX();
        float w = mIconViews[mCurrentIndex].getWidth();
        // x is the icon's place in the unscrolled strip, so the strip is scrolled to, not by, the
        // place that brings the icon's right edge to the view's right edge; icons within the first
        // view width leave the scroll as it is.
        if (x + w > getWidth()) {
            // For example, an icon at x 900 that is 100 wide, in a panel 720 wide, scrolls the
            // strip to 280.
            hsv.scrollTo((int)(x + w - getWidth()), 0);
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // The layout runs first, so the icon positions and widths read below are known.
        super.onLayout(changed, l, t, r, b);
        // Only the first layout does this; before any layout, getX and getWidth would be zero and
        // give no usable scroll target.
        if (!mIsListViewScrolled) {
            // Get index...
            int panelIndex = iRAppData.getAppData().mIsForegroundFilterSelected?1:0;
            
            // hide current selection
            mIconViews[mCurrentIndex].turnOn(false);
            
            // show selection...
            mCurrentIndex = (int)iRAppData.getAppData().mFilterParams[18+panelIndex];
            mIconViews[mCurrentIndex].turnOn(true);
            
            // Set here so this block runs at most once per panel.
            mIsListViewScrolled = true;
            
            // scroll view if necessary
            HorizontalScrollView hsv = (HorizontalScrollView) 
                    findViewById(R.id.effectSelectorScrollView);
            float x = mIconViews[mCurrentIndex].getX();
            float w = mIconViews[mCurrentIndex].getWidth();
            if (x + w > getWidth()) {
                // scrollBy adds to the current scroll offset, unlike the scrollTo in syncControls.
                hsv.scrollBy((int)(x + w - getWidth()), 0);
            }
            
        }
       
    }
}
