/*
 * Draws a rectangle centered in the view, sized to aspectRatio and shrunk to 80% of its best fit.
 * The rectangle is filled with color1 alone, or with a horizontal, vertical or radial gradient
 * from color1 to color2. onDraw recomputes the rectangle every time, and the static drawOnCanvas
 * picks the fill by gradientType for drawing on screen and for both bitmap exports.
 * getBitmapOfMaxSize reuses the proportions of the last drawn rectangle, while the static variant
 * relies only on its arguments.
 */
package com.jalvorix.pickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class iRGradientDisplayView extends View {
    
    public enum GradientType {
        kGradientNone,
        kGradientHorizontal,
        kGradientVertical,
        kGradientRadial
    };
    
    /**
     * Shared by onDraw and getBitmapOfMaxSize; every fill replaces its shader.
     */
    private Paint mPaint;
    /**
     * Holds the rectangle from the most recent onDraw; only computeRect writes it.
     */
    private Rect mRect;
    
    public int color1;
    public int color2;
    public GradientType gradientType;

    /**
     * Width divided by height of the drawn rectangle. A value of 2 gives a rectangle twice as wide
     * as it is tall.
     */
    public float aspectRatio;

    public iRGradientDisplayView(Context context) {
        this( context, null );
    }

    public iRGradientDisplayView(Context context, AttributeSet attrs) {
        super( context, attrs );
        mPaint = new Paint();
        mPaint.setDither( false );

        color1 = 0xFF0000FF;
        color2 = 0xFFFF0000;
        mRect = new Rect();
        gradientType = GradientType.kGradientRadial;
        aspectRatio = 1.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        computeRect();
        drawOnCanvas( canvas, mRect, gradientType, mPaint, color1, color2 );
    }
    
    private static void drawOnCanvas(Canvas canvas, Rect rect, GradientType gradientType, Paint paint, int color1, int color2) {
        switch( gradientType ) {
        case kGradientNone:
            drawSolidColor( canvas, rect, paint, color1, color2 );
            break;
            
        case kGradientHorizontal:
            drawHorizontalGradient( canvas, rect, paint, color1, color2 );
            break;
            
        case kGradientVertical:
            drawVerticalGradient( canvas, rect, paint, color1, color2 );
            break;
            
        case kGradientRadial:
            drawRadialGradient( canvas, rect, paint, color1, color2 );
            break;
        }
    }
    
    private void computeRect() {

        // What are the properties of the rect we want to create?
        float currentAspect = (float)getWidth() / (float)getHeight();
        final int padTotalPercentage = 20;  // padding all around image
        
        // Now we determine the ideal width and height of the drawing context's rect.
        int drawWidth = 0;
        int drawHeight = 0;
        // A target wider than the view fills the width, and the height follows from it. Otherwise
        // the height fills and the width follows.
        if (this.aspectRatio > currentAspect) {
            drawWidth = this.getWidth();
            drawHeight = (int)(drawWidth / this.aspectRatio);
        }
        else {
            drawHeight = this.getHeight();
            drawWidth = (int)(drawHeight * this.aspectRatio);
        }
        
        // Also account for 10% padding on each side, thus leaving 20% free.
        drawWidth = (int)((float)drawWidth * ((float)(100 - padTotalPercentage) / 100.0f));
        drawHeight = (int)((float)drawHeight * ((float)(100 - padTotalPercentage) / 100.0f));
        
        // Offset the rectangles for proper centering.
        mRect.left = (getWidth() - drawWidth) / 2;
        mRect.top = (getHeight() - drawHeight) / 2;
        mRect.right = mRect.left + drawWidth;
        mRect.bottom = mRect.top + drawHeight;
    }
    
    private static void drawSolidColor(Canvas canvas, Rect rect, Paint paint, int color1, int color2) {
        // Both gradient stops are color1, so color2 has no effect here.
        LinearGradient gradient = new LinearGradient( rect.left, (rect.bottom + rect.top) / 2.0f, rect.right, (rect.bottom + rect.top) / 2.0f, color1, color1, Shader.TileMode.CLAMP );
        paint.setShader( gradient );
        canvas.drawRect( rect, paint );
    }

    private static void drawHorizontalGradient(Canvas canvas, Rect rect, Paint paint, int color1, int color2) {
        LinearGradient gradient = new LinearGradient( rect.left, (rect.bottom + rect.top) / 2.0f, rect.right, (rect.bottom + rect.top) / 2.0f, color1, color2, Shader.TileMode.CLAMP );
        paint.setShader( gradient );
        canvas.drawRect( rect, paint );
    }

    private static void drawVerticalGradient(Canvas canvas, Rect rect, Paint paint, int color1, int color2) {
        // Runs top to bottom along the horizontal center line.
        LinearGradient gradient = new LinearGradient( (rect.left + rect.right) / 2.0f, rect.top, (rect.left + rect.right) / 2.0f, rect.bottom, color1, color2, Shader.TileMode.CLAMP );
        paint.setShader( gradient );
        canvas.drawRect( rect, paint );
    }

    private static void drawRadialGradient(Canvas canvas, Rect rect, Paint paint, int color1, int color2) {
        // The radius is half the longer side. For a 200x100 rectangle it is 100, so color2 is
        // reached at the left and right edges, and CLAMP paints the corners beyond it in color2.
        float radius = Math.max( (rect.right - rect.left) / 2.0f, (rect.bottom - rect.top) / 2.0f );
        // The center uses integer division, so for example a right edge of 161 with left 0 gives a
        // center x of 80.
        RadialGradient gradient = new RadialGradient( (rect.right + rect.left) / 2, (rect.top + rect.bottom) / 2, radius, color1, color2, Shader.TileMode.CLAMP );
        paint.setShader( gradient );
        canvas.drawRect( rect, paint );
    }
    
    public Bitmap getBitmapOfMaxSize(int maxSize) {
        Rect rect = new Rect();
        
        // The longer side of mRect becomes maxSize and the other side keeps the proportion; for
        // example mRect 160x120 with maxSize 1024 gives 1024x768.
        if (this.mRect.width() > this.mRect.height()) {
            rect.left = 0;
            rect.top = 0;
            rect.right = maxSize;
            rect.bottom = (int)((float)maxSize * this.mRect.height() / this.mRect.width());
        }
        else {
            rect.left = 0;
            rect.top = 0;
            rect.bottom = maxSize;
            rect.right = (int)((float)maxSize * this.mRect.width() / this.mRect.height());
        }        
        Bitmap returnSurface = Bitmap.createBitmap( rect.width(), rect.height(), Bitmap.Config.ARGB_8888 );
        final Canvas surfaceCanvas = new Canvas(returnSurface);
        drawOnCanvas( surfaceCanvas, rect, this.gradientType, mPaint, this.color1, this.color2 );
        return returnSurface;
    }

    public static Bitmap getBitmapOfMaxSizeFromStoredInfo(int maxSize, int color1, int color2, float aspectRatio, GradientType gradientType) {

        Rect rect = new Rect();
        // For aspectRatio 1.5 and maxSize 600 the bitmap is 600x400. For 0.5 it is 300x600.
        if (aspectRatio > 1.0f) {
            rect.left = 0;
            rect.top = 0;
            rect.right = maxSize;
            rect.bottom = (int)((float)maxSize / aspectRatio);
        }
        else {
            rect.left = 0;
            rect.top = 0;
            rect.bottom = maxSize;
            rect.right = (int)((float)maxSize * aspectRatio);
        }
        Bitmap returnSurface = Bitmap.createBitmap( rect.width(), rect.height(), Bitmap.Config.ARGB_8888 );
        final Canvas surfaceCanvas = new Canvas( returnSurface );
        // The method is static, so it cannot use mPaint and builds its own undithered Paint.
        Paint paint = new Paint();
        paint.setDither( false );
        drawOnCanvas( surfaceCanvas, rect, gradientType, paint, color1, color2 );
        return returnSurface;
    }
}
