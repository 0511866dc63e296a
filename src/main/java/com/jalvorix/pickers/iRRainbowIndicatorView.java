package com.jalvorix.pickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalvorix.generic.iRHSL;

/**
 * A hue by intensity field: hue runs left to right through the colour wheel and intensity (HSL
 * lightness) runs from black at the bottom through the full hue at the middle to white at the
 * top. Touching the field picks both values and reports them to the delegate.
 */
public class iRRainbowIndicatorView extends View {

    /**
     * The delegate may be null. Touches still move the marker but are reported to no one.
     */
    public IRainbowIndicatorDelegate delegate;

    private float mHue;         // 0-1
    private float mIntensity;   // 0-1
    private Paint mPaint;
    private iRHSL mHSL;

    public iRRainbowIndicatorView(Context context) {
        this( context, null );
    }

    public iRRainbowIndicatorView(Context context, AttributeSet attrs) {
        super( context, attrs );
        mPaint = new Paint();
        mPaint.setAntiAlias( true );
        mHSL = new iRHSL();

        // Start at pure red.
        mHue = 0.0f;
        // Intensity 0.5 is the middle row, where the hue is shown at full strength.
        mIntensity = 0.5f;
    }

    public void setColor(int color) {
        // iRHSL works in 0-255, the indicator in 0-1.
        mHSL.setRGB( color );
        // For example, an iRHSL hue of 127.5 becomes 0.5, the middle of the field.
        mHue = mHSL.hue / 255.0f;
        mIntensity = mHSL.lightness / 255.0f;
        invalidate();
    }

    public float getHue() {
        return mHue;
    }

    public float getIntensity() {
        return mIntensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        // The hues in iRHSL sector order, wrapping back to red at the right edge.
        final int[] hues = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };
        mPaint.setStyle( Paint.Style.FILL );
        mPaint.setShader( new LinearGradient( 0.0f, 0.0f, width, 0.0f, hues, null, Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0.0f, 0.0f, width, height, mPaint );

        // White fades out towards the middle and black fades in below it, which is how HSL
        // lightness mixes a fully saturated hue.
        final int[] shades = { 0xFFFFFFFF, 0x00FFFFFF, 0x00000000, 0xFF000000 };
        // The repeated 0.5 makes a sharp switch from clear white to clear black, so the middle row
        // shows only the hue.
        final float[] positions = { 0.0f, 0.5f, 0.5f, 1.0f };
        mPaint.setShader( new LinearGradient( 0.0f, 0.0f, 0.0f, height, shades, positions, Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0.0f, 0.0f, width, height, mPaint );
        mPaint.setShader( null );

        // Marker: a white ring inside a black ring, visible on light and dark parts alike.
        final float x = mHue * width;
        // The y axis is flipped because intensity 1 is drawn at the top.
        final float y = (1.0f - mIntensity) * height;
        // 6 dp, so the radius is 12 pixels at density 2.
        final float radius = 6.0f * getResources().getDisplayMetrics().density;
        mPaint.setStyle( Paint.Style.STROKE );
        // The black stroke is twice as wide as the white one drawn over it, so black shows on both
        // sides of the white ring.
        mPaint.setStrokeWidth( radius / 2.0f );
        mPaint.setColor( Color.BLACK );
        canvas.drawCircle( x, y, radius, mPaint );
        mPaint.setStrokeWidth( radius / 4.0f );
        mPaint.setColor( Color.WHITE );
        canvas.drawCircle( x, y, radius, mPaint );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The values are set before the delegate hears of them, since it reads them back.
            mHue = Math.max( 0.0f, Math.min( 1.0f, ev.getX() / getWidth() ) );
            mIntensity = Math.max( 0.0f, Math.min( 1.0f, 1.0f - ev.getY() / getHeight() ) );
            invalidate();
            if (delegate != null) {
                delegate.rainbowColorChanging();
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (delegate != null) {
                delegate.rainbowColorChanged();
            }
        }

        // Keep the whole gesture, so MOVE and UP come here too.
        return true;
    }

    public static interface IRainbowIndicatorDelegate {
        void rainbowColorChanging();
        void rainbowColorChanged();
    }
}
