/*
 * Inflates a color picker layout holding a rainbow indicator and a saturation indicator, makes
 * itself the delegate of both, and merges their readings into one color. getColor reads hue and
 * intensity from the rainbow view and saturation from the saturation view, scales each to 0-255
 * and converts them through the shared iRHSL instance; setColor pushes a color back into both
 * views. Each indicator callback passes that merged color on to colorPickerDelegate. A touch
 * outside both indicators removes the picker from its parent.
 */
package com.jalvorix.pickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvorix.generic.iRHSL;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.jalvorix.R;

public class iRColorPicker extends LinearLayout implements iRRainbowIndicatorView.IRainbowIndicatorDelegate, iRSaturationIndicatorView.ISaturationIndicatorDelegate {

    /**
     * Gets the merged color from all four indicator callbacks. It is called without a null check,
     * so it must be set before either indicator reports a change.
     */
    public IColorPickerDelegate colorPickerDelegate;

    /**
     * Scratch HSL value shared by setColor, getColor and rainbowColorChanging. Each of them
     * overwrites the fields it uses, so its contents only matter within a single call.
     */
    private iRHSL mHSL;

    public iRColorPicker(Context context) {
        this(context, null);
    }

    public iRColorPicker(Context context, AttributeSet attrs) {
        super( context, attrs );
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.color_picker_tool, this, true );

        mHSL = new iRHSL();
        
        iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_picker_rainbow );
        iRSaturationIndicatorView satutationView = (iRSaturationIndicatorView)findViewById( R.id.color_picker_saturation );

        // With both delegates wired, any change on either indicator comes back into the four
        // callback methods below.
        rainbowIndicator.delegate = this;
        satutationView.delegate = this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent( ev );
        boolean keepReceiving = false;
        iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_picker_rainbow );
        iRSaturationIndicatorView satutationView = (iRSaturationIndicatorView)findViewById( R.id.color_picker_saturation );

        // A touch inside either indicator keeps the gesture. Any other touch detaches the picker
        // from its parent and returns false.
        if (iRUtility.isWithinView( rainbowIndicator, ev ) || iRUtility.isWithinView( satutationView, ev )) {
            keepReceiving = true;
        }
        else {
            final ViewGroup parent = (ViewGroup)this.getParent();
            parent.removeView( this );
        }

        return keepReceiving;
    }
    
    public void setColor(int color) {

        iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_picker_rainbow );
        iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_picker_saturation );
        rainbowIndicator.setColor( color );

        // HSL values here are in the 0-255 range.
        mHSL.setRGB( color );
        // The HSL saturation is on a 0-255 scale but the view takes 0-1; for example 128 becomes
        // about 0.502.
        saturationView.setSaturation( mHSL.saturation / 255.0f );
        // The saturation bar's two end colors keep the current hue and lightness at zero and at
        // full saturation. After this, mHSL no longer holds the color that was passed in.
        mHSL.saturation = 0.0f;
        saturationView.color1 = mHSL.getRGB();
        mHSL.saturation = 255.0f;
        saturationView.color2 = mHSL.getRGB();
    }

    /**
     * Rebuilds the color from the views on every call, so it reflects the indicators rather than
     * the last value given to setColor.
     */
    public int getColor() {
        iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_picker_rainbow );
        iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_picker_saturation );

        // Note that we're still doing 0-255 hsl values, not the standard 0-1.
        mHSL.hue = rainbowIndicator.getHue() * 255.0f;
        mHSL.lightness = rainbowIndicator.getIntensity() * 255.0f;
        mHSL.saturation = saturationView.getSaturation() * 255.0f;
        return mHSL.getRGB();
    }

    @Override
    public void rainbowColorChanging() {
        // The delegate hears the new color before the saturation bar's end colors are rebuilt.
        colorPickerDelegate.colorChanging( this.getColor() );

        iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_picker_rainbow );
        iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_picker_saturation );

        // Need update the display for the saturation view.
        mHSL.hue = rainbowIndicator.getHue() * 255.0f;
        mHSL.lightness = rainbowIndicator.getIntensity() * 255.0f;
        // These are the same end colors that setColor builds. Assigning color1 and color2 are
        // plain field writes, so the explicit invalidate below is what redraws the bar.
        mHSL.saturation = 0.0f;
        saturationView.color1 = mHSL.getRGB();
        mHSL.saturation = 255.0f;
        saturationView.color2 = mHSL.getRGB();
        saturationView.invalidate();
    }

    @Override
    public void rainbowColorChanged() {
        colorPickerDelegate.colorChanged( this.getColor() );
    }

    @Override
    public void saturationChanging() {
        colorPickerDelegate.colorChanging( this.getColor() );
    }

    @Override
    public void saturationChanged() {
        colorPickerDelegate.colorChanged( this.getColor() );
    }
    
    /**
     * colorChanging is relayed from the indicators' changing callbacks and colorChanged from their
     * changed callbacks. Both carry the merged color from getColor.
     */
    public static interface IColorPickerDelegate {
        void colorChanging(int newColor);
        void colorChanged(int newColor);
    }
}
