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

/**
 * A horizontal saturation slider drawn from color1 (saturation 0) on the left to color2 (full
 * saturation) on the right, with a marker at the current saturation.
 */
public class iRSaturationIndicatorView extends View {

    /**
     * Null is allowed; both callbacks are then skipped and only the marker moves.
     */
    public ISaturationIndicatorDelegate delegate;

    // Callers set these without invalidating, so the bar is rebuilt from them on every draw.
    public int color1;
    public int color2;

    private float mSaturation;  // 0-1
    private Paint mPaint;

    public iRSaturationIndicatorView(Context context) {
        this( context, null );
    }

    public iRSaturationIndicatorView(Context context, AttributeSet attrs) {
        super( context, attrs );
        mPaint = new Paint();
        mPaint.setAntiAlias( true );

        // Matches the rainbow indicator's starting red at full saturation.
        color1 = Color.GRAY;
        color2 = Color.RED;
        mSaturation = 1.0f;
    }

    /**
     * Not clamped here: touch input is, but callers must pass 0..1 or the marker is drawn outside
     * the bar.
     */
    public void setSaturation(float saturation) {
        mSaturation = saturation;
        invalidate();
    }

    public float getSaturation() {
        return mSaturation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        mPaint.setStyle( Paint.Style.FILL );
        mPaint.setShader( new LinearGradient( 0.0f, 0.0f, width, 0.0f, color1, color2, Shader.TileMode.CLAMP ) );
        canvas.drawRect( 0.0f, 0.0f, width, height, mPaint );
        // Cleared so the marker rects below fill with the plain paint color, not the gradient.
        mPaint.setShader( null );

        // Marker: a white bar edged in black across the full height.
        final float x = mSaturation * width;
        // 2 dp. At density 2 this is 4 px: the black rect spans 16 px and the white 8 px, leaving
        // a 4 px black edge on each side.
        final float barWidth = 2.0f * getResources().getDisplayMetrics().density;
        mPaint.setColor( Color.BLACK );
        canvas.drawRect( x - 2.0f * barWidth, 0.0f, x + 2.0f * barWidth, height, mPaint );
        mPaint.setColor( Color.WHITE );
        canvas.drawRect( x - barWidth, 0.0f, x + barWidth, height, mPaint );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        // DOWN jumps the marker to the touch just as MOVE does; UP and CANCEL only report the end
        // of the drag.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The value is set before the delegate hears of it, since it reads it back.
            mSaturation = Math.max( 0.0f, Math.min( 1.0f, ev.getX() / getWidth() ) );
            invalidate();
            if (delegate != null) {
                delegate.saturationChanging();
            }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (delegate != null) {
                delegate.saturationChanged();
            }
        }

        // Keep the whole gesture, so MOVE and UP come here too.
        return true;
    }

    public static interface ISaturationIndicatorDelegate {
        void saturationChanging();
        void saturationChanged();
    }
}
