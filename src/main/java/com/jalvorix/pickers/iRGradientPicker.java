/*
 * Lets the user edit a two-colour gradient and saves it in a private preferences file. onCreate
 * loads the saved colours, type and aspect index into the display view and highlights the matching
 * controls. dispatchTouchEvent hit-tests the aspect bar, toolbar and swatches by position, while
 * the rainbow and saturation indicators report through the delegate callbacks. Those callbacks run
 * updateColor, which turns the indicators' HSL back into RGB for whichever slot mCurrentColorIndex
 * names. storeChoice writes the result under the same keys that the static
 * gradientBitmapFromStoredInfo reads, so the two sides must agree on names and defaults.
 */
package com.jalvorix.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvorix.generic.iRHSL;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.jalvorix.R;

/**
 * Activity that lets the user pick two colours, a gradient type and an aspect ratio, previewed in
 * an iRGradientDisplayView. Accept stores the choice, which gradientBitmapFromStoredInfo later
 * renders; the result intent carries nothing.
 */
public class iRGradientPicker extends Activity implements iRRainbowIndicatorView.IRainbowIndicatorDelegate, iRSaturationIndicatorView.ISaturationIndicatorDelegate {

    /**
     * onCreate, storeChoice and gradientBitmapFromStoredInfo all use these names; renaming one
     * makes a saved choice unreadable and its default applies instead.
     */
    private final static String kGradientPrefsName = "gradientPicker";
    private final static String kGradientColor1Key = "color1";
    private final static String kGradientColor2Key = "color2";
    private final static String kGradientTypeKey = "gradientType";
    private final static String kGradientAspectKey = "aspectIndex";

    // The same defaults as iRGradientDisplayView's constructor; aspect index 0 is 1:1.
    private final static int kDefaultColor1 = 0xFF0000FF;
    private final static int kDefaultColor2 = 0xFFFF0000;
    private final static iRGradientDisplayView.GradientType kDefaultType = iRGradientDisplayView.GradientType.kGradientRadial;
    private final static int kDefaultAspectIndex = 0;

    // Used when the GL thread has not reported the maximum texture size yet.
    private final static int kFallbackMaxSize = 2048;

    /**
     * Scratch converter that selectColorSlot, updateColor and rainbowColorChanging each overwrite,
     * so its fields mean something only within one call.
     */
    private iRHSL mHSL;
    /**
     * -1 means no button is pressed, 0 is accept and 1 is cancel; it is set on ACTION_DOWN and
     * read and cleared on ACTION_UP.
     */
    private int mToolbarButtonDownIndex;
    /**
     * Index 0-6 into the aspect text views and getAspectRatio, and the value storeChoice saves.
     */
    private int mCurrentAspectIndex;
    private int mCurrentColorIndex;     // 0 edits color1, 1 edits color2

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.color_gradient_picker );

        mHSL = new iRHSL();

        final iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_gradient_rainbow );
        final iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_gradient_saturation );
        rainbowIndicator.delegate = this;
        saturationView.delegate = this;

        // Start from the last accepted choice.
        final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );
        final SharedPreferences prefs = getSharedPreferences( kGradientPrefsName, Context.MODE_PRIVATE );
        display.color1 = prefs.getInt( kGradientColor1Key, kDefaultColor1 );
        display.color2 = prefs.getInt( kGradientColor2Key, kDefaultColor2 );

        // selectAspect un-highlights the view at the current index first, so this needs a valid
        // index beforehand; a saved index outside 0-6 is ignored by selectAspect and 0 stays
        // current.
        mCurrentAspectIndex = kDefaultAspectIndex;
        selectAspect( prefs.getInt( kGradientAspectKey, kDefaultAspectIndex ) );
        // The saved string must be an exact constant name, as storeChoice writes it with name();
        // valueOf throws IllegalArgumentException for any other text.
        selectType( iRGradientDisplayView.GradientType.valueOf( prefs.getString( kGradientTypeKey, kDefaultType.name() ) ) );
        // Runs after the colours are loaded, because it seeds the indicators from display.color1
        // and paints both swatches.
        selectColorSlot( 0 );
    }

    /**
     * Renders the stored choice with its long side maxSize. Called on a timer thread, so it touches
     * no view, and it never returns null.
     */
    public static Bitmap gradientBitmapFromStoredInfo(Context context, int maxSize) {
        // Same keys and defaults as the activity, so with nothing saved this renders the gradient
        // a fresh picker would show.
        final SharedPreferences prefs = context.getSharedPreferences( kGradientPrefsName, Context.MODE_PRIVATE );
        final int color1 = prefs.getInt( kGradientColor1Key, kDefaultColor1 );
        final int color2 = prefs.getInt( kGradientColor2Key, kDefaultColor2 );
        final iRGradientDisplayView.GradientType gradientType = iRGradientDisplayView.GradientType.valueOf( prefs.getString( kGradientTypeKey, kDefaultType.name() ) );
        // A saved index outside 1-6 falls through to 1:1 in getAspectRatio.
        final float aspectRatio = getAspectRatio( prefs.getInt( kGradientAspectKey, kDefaultAspectIndex ) );

        // kMaxTextureSize stays 0 until the GL thread has queried it, and a zero size cannot be
        // made into a bitmap.
        if (maxSize <= 0) {
            maxSize = kFallbackMaxSize;
        }

        return iRGradientDisplayView.getBitmapOfMaxSizeFromStoredInfo( maxSize, color1, color2, aspectRatio, gradientType );
    }

    private void storeChoice() {
        final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );
        // commit writes before returning, unlike apply, so the values are on disk before finish
        // and before any later read.
        getSharedPreferences( kGradientPrefsName, Context.MODE_PRIVATE ).edit()
                .putInt( kGradientColor1Key, display.color1 )
                .putInt( kGradientColor2Key, display.color2 )
                .putString( kGradientTypeKey, display.gradientType.name() )
                .putInt( kGradientAspectKey, mCurrentAspectIndex )
                .commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The superclass always gets the event first, so the indicators still track their own
        // touches; the toolbar, swatches and aspect bar are hit-tested here by position.
        super.dispatchTouchEvent( ev );
        // Only an ACTION_DOWN on the aspect bar returns true; the superclass's own result is
        // discarded.
        boolean eventConsumed = false;

        // Masking removes the pointer-index bits; a second finger gives ACTION_POINTER_DOWN, which
        // none of the branches below handles.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final View aspectView = findViewById( R.id.color_gradient_aspect );
        final View toolbarView = findViewById( R.id.color_gradient_toolbar );

        if( action == MotionEvent.ACTION_DOWN ) {
            // Accept or cancel only fire when the press began on that button.
            mToolbarButtonDownIndex = -1;

            // The regions are tested in order and the first hit wins; the aspect bar reacts only
            // to the initial press, not to dragging.
            if( iRUtility.isWithinView( aspectView, ev ) ) {
                updateAspectSelector( ev );
                eventConsumed = true;
            }
            else if( iRUtility.isWithinView( toolbarView, ev ) ) {
                findButtonPressIndex( ev );
            }
            else if( iRUtility.isWithinView( findViewById( R.id.color_gradient_color1 ), ev ) ) {
                selectColorSlot( 0 );
            }
            else if( iRUtility.isWithinView( findViewById( R.id.color_gradient_color2 ), ev ) ) {
                selectColorSlot( 1 );
            }
        }
        else if( action == MotionEvent.ACTION_UP ) {
            // The UP position is not checked: a press that began on accept still accepts after the
            // finger slides away.
            if( mToolbarButtonDownIndex == 0 ) {
                storeChoice();
                setResult( Activity.RESULT_OK );
                finish();
            }
            else if( mToolbarButtonDownIndex == 1 ) {
                setResult( Activity.RESULT_CANCELED );
                finish();
            }

            // Cleared so an UP whose DOWN was elsewhere does nothing.
            mToolbarButtonDownIndex = -1;
        }

        return eventConsumed;
    }

    private void findButtonPressIndex(MotionEvent ev) {
        mToolbarButtonDownIndex = -1;

        if( iRUtility.isWithinView( findViewById( R.id.color_gradient_accept ), ev ) ) {
            mToolbarButtonDownIndex = 0;
        }
        else if( iRUtility.isWithinView( findViewById( R.id.color_gradient_cancel ), ev ) ) {
            mToolbarButtonDownIndex = 1;
        }
        else {
            // The gradient types take effect as soon as they are touched.
            for (iRGradientDisplayView.GradientType type : iRGradientDisplayView.GradientType.values()) {
                // Types are checked in enum order, and the first view containing the touch is
                // selected.
                if( iRUtility.isWithinView( getTypeTextView( type ), ev ) ) {
                    selectType( type );
                    break;
                }
            }
        }
    }

    private void selectType(iRGradientDisplayView.GradientType gradientType) {
        final int selectedColor = getResources().getColor( R.color.lightblue );
        final int unselectedColor = getResources().getColor( R.color.white );

        for (iRGradientDisplayView.GradientType type : iRGradientDisplayView.GradientType.values()) {
            // Every type view is recoloured, so exactly the chosen one ends up highlighted.
            getTypeTextView( type ).setTextColor( type == gradientType ? selectedColor : unselectedColor );
        }

        final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );
        display.gradientType = gradientType;
        display.invalidate();
    }

    private TextView getTypeTextView(iRGradientDisplayView.GradientType gradientType) {
        TextView returnedView = null;

        // Every GradientType constant needs a case here, since callers use the returned view
        // without a null check.
        switch( gradientType ) {
            case kGradientNone:
                returnedView = (TextView)findViewById( R.id.color_gradient_type_none );
                break;

            case kGradientHorizontal:
                returnedView = (TextView)findViewById( R.id.color_gradient_type_horizontal );
                break;

            case kGradientVertical:
                returnedView = (TextView)findViewById( R.id.color_gradient_type_vertical );
                break;

            case kGradientRadial:
                returnedView = (TextView)findViewById( R.id.color_gradient_type_radial );
                break;
        }

        return returnedView;
    }

    private void updateAspectSelector(MotionEvent ev) {
        // The aspect bar is split into 7 equal slots, measured from the bar's own left edge.
        final View aspectView = findViewById( R.id.color_gradient_aspect );
        final int[] location = new int[2];
        aspectView.getLocationOnScreen( location );
        // getRawX is in screen coordinates, so subtracting the bar's screen position gives x
        // relative to the bar's left edge.
        final int x = (int)ev.getRawX() - location[0];
        final int slotWidth = aspectView.getWidth() / 7;

        // Clamped to 6 so a touch at the right edge, left over by the integer division, still
        // selects the last slot.
        selectAspect( Math.min( x / slotWidth, 6 ) );
    }

    private void selectAspect(int index) {
        // Indices outside 0-6 are ignored and leave the current selection untouched.
        if( index >= 0 && index <= 6 ) {
            final int selectedColor = getResources().getColor( R.color.lightblue );
            final int unselectedColor = getResources().getColor( R.color.white );

            // Clearing the old highlight before setting the new one matters when index equals the
            // current one: the second call restores the highlight.
            getAspectTextViewAtIndex( mCurrentAspectIndex ).setTextColor( unselectedColor );
            getAspectTextViewAtIndex( index ).setTextColor( selectedColor );
            mCurrentAspectIndex = index;

            final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );
            display.aspectRatio = getAspectRatio( index );
            display.invalidate();
        }
    }

    private TextView getAspectTextViewAtIndex(int index) {
        TextView returnedView = null;

        // The order must match getAspectRatio's table and the seven equal slots in
        // updateAspectSelector.
        switch( index ) {
            case 0:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type1 );
                break;

            case 1:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type2 );
                break;

            case 2:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type3 );
                break;

            case 3:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type4 );
                break;

            case 4:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type5 );
                break;

            case 5:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type6 );
                break;

            case 6:
                returnedView = (TextView)findViewById( R.id.color_gradient_aspect_type7 );
                break;
        }

        return returnedView;
    }

    /**
     * Ratios are width over height, in the order of the aspect text views: 1:1, 3:2, 4:3, 16:9,
     * 2:3, 3:4, 9:16.
     */
    private static float getAspectRatio(int index) {
        // Index 0, and any index without a case, gives 1:1; for example index 3 gives 16/9, about
        // 1.778.
        float returnRatio = 1.0f;

        switch( index ) {
            case 1:
                returnRatio = 3.0f / 2.0f;
                break;

            case 2:
                returnRatio = 4.0f / 3.0f;
                break;

            case 3:
                returnRatio = 16.0f / 9.0f;
                break;

            case 4:
                returnRatio = 2.0f / 3.0f;
                break;

            case 5:
                returnRatio = 3.0f / 4.0f;
                break;

            case 6:
                returnRatio = 9.0f / 16.0f;
                break;
        }

        return returnRatio;
    }

    private void selectColorSlot(int index) {
        mCurrentColorIndex = index;

        // The swatch being edited is shown full size, the other one smaller.
        final View color1View = findViewById( R.id.color_gradient_color1 );
        final View color2View = findViewById( R.id.color_gradient_color2 );
        // Unselected swatches shrink to 60 percent about their pivot, which scaling leaves their
        // touch bounds as laid out.
        color1View.setScaleX( index == 0 ? 1.0f : 0.6f );
        color1View.setScaleY( index == 0 ? 1.0f : 0.6f );
        color2View.setScaleX( index == 1 ? 1.0f : 0.6f );
        color2View.setScaleY( index == 1 ? 1.0f : 0.6f );

        // Seed both indicators from the slot's colour, as iRColorPicker.setColor does.
        final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );
        final iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_gradient_rainbow );
        final iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_gradient_saturation );
        final int color = (index == 0) ? display.color1 : display.color2;
        rainbowIndicator.setColor( color );
        // setRGB fills hue, lightness and saturation in the 0-255 range; the saturation view takes
        // 0-1, hence the division.
        mHSL.setRGB( color );
        saturationView.setSaturation( mHSL.saturation / 255.0f );
        // The saturation bar's ends are this slot's hue and lightness at saturation 0 and at 255.
        mHSL.saturation = 0.0f;
        saturationView.color1 = mHSL.getRGB();
        mHSL.saturation = 255.0f;
        saturationView.color2 = mHSL.getRGB();

        // Repaints both swatches from the display's current colours.
        updateSwatches();
    }

    private void updateSwatches() {
        final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );
        findViewById( R.id.color_gradient_color1 ).setBackgroundColor( display.color1 );
        findViewById( R.id.color_gradient_color2 ).setBackgroundColor( display.color2 );
    }

    private void updateColor() {
        final iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_gradient_rainbow );
        final iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_gradient_saturation );
        final iRGradientDisplayView display = (iRGradientDisplayView)findViewById( R.id.color_gradient_display );

        // HSL values here are in the 0-255 range, as in iRColorPicker.getColor.
        mHSL.hue = rainbowIndicator.getHue() * 255.0f;
        mHSL.lightness = rainbowIndicator.getIntensity() * 255.0f;
        mHSL.saturation = saturationView.getSaturation() * 255.0f;
        // Only the slot being edited changes; the other colour keeps its value.
        if (mCurrentColorIndex == 0) {
            display.color1 = mHSL.getRGB();
        }
        else {
            display.color2 = mHSL.getRGB();
        }
        // Redraws the preview with the new colour before the swatches follow.
        display.invalidate();
        updateSwatches();
    }

    @Override
    public void rainbowColorChanging() {
        // Runs first so the edited colour uses the new hue and lightness; the lines below then
        // reuse mHSL for the saturation bar's ends.
        updateColor();

        // The saturation bar's ends follow the new hue and lightness.
        final iRRainbowIndicatorView rainbowIndicator = (iRRainbowIndicatorView)findViewById( R.id.color_gradient_rainbow );
        final iRSaturationIndicatorView saturationView = (iRSaturationIndicatorView)findViewById( R.id.color_gradient_saturation );
        mHSL.hue = rainbowIndicator.getHue() * 255.0f;
        mHSL.lightness = rainbowIndicator.getIntensity() * 255.0f;
        mHSL.saturation = 0.0f;
        saturationView.color1 = mHSL.getRGB();
        mHSL.saturation = 255.0f;
        saturationView.color2 = mHSL.getRGB();
        saturationView.invalidate();
    }

    @Override
    public void rainbowColorChanged() {
        // On release the same work runs once more, so the final marker position is applied.
        rainbowColorChanging();
    }

    @Override
    public void saturationChanging() {
        // Saturation changes never move the saturation bar's ends, which depend only on hue and
        // lightness, so only the colour is updated.
        updateColor();
    }

    @Override
    public void saturationChanged() {
        // Release applies the final saturation the same way as dragging does.
        updateColor();
    }
}
