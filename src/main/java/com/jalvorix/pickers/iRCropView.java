/*
 * Draws a crop overlay on top of an image that is aspect-fitted into the view, and lets the user
 * drag its corners, edge midpoints or interior to resize or move the crop. The crop is held as two
 * corner points in view pixels. onDraw recomputes the fitted image rectangle every frame and seeds
 * the corners to it on the first draw after setImageSize has given nonzero sizes; it then paints
 * dimmed covers, a thirds grid, grips and the crop size in image pixels. Touches arrive through
 * onScrollViewTouchEvent: getTouchType picks the grip at touch-down, and touchesMoved reshapes the
 * corners, clamping them against the fitted rectangle and, when a crop ratio is set, keeping that
 * width-to-height ratio. getCropRect turns the corners into a 0-to-1 rectangle of the image,
 * allowing for the containing view's zoom and scroll offset.
 */
package com.jalvorix.pickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRScrollView;

import java.util.Locale;

/**
 * Implements the scroll view's child delegate, which is how it receives touches, through
 * onScrollViewTouchEvent.
 */
public class iRCropView extends View implements iRScrollView.IScrollViewChildDelegate {

    /**
     * On-screen rectangle the image occupies after aspect-fitting into the view.
     * computeBoundaryRect rewrites it on every draw, and all clamping and the normalized crop
     * output are measured against it.
     */
    private RectF mBoundingRect = new RectF();
    /**
     * Scratch rectangle shared by onDraw, the cover helpers and drawGrip. Each of them overwrites
     * it, so its contents only hold until the next of those calls.
     */
    private RectF mPaintRect;
    /**
     * Crop corners in view pixels and the single record of the crop. Drawing, hit-testing and
     * getCropRect read them; the touch, ratio and reset methods write them.
     */
    private PointF mTopLeftPoint;
    private PointF mBottomRightPoint;
    /**
     * Position of the previous down or move event, so that touchesMoved works on per-event deltas
     * rather than on totals since touch-down.
     */
    private PointF mLastTouchPoint;

    /**
     * Image size in its own pixels, as given to setImageSize. While either value is zero, onDraw
     * draws nothing and the crop corners stay unseeded.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Used only as a divisor for the size label, so the label reports pixels of the unzoomed
     * image. It starts at 1.
     */
    private float mZoomScale;

    private Paint mCoverFillPaint;
    private Paint mWhitePaint;
    private Paint mThickWhitePaint;
    private Paint mBlackPaint;
    private Paint mBluePaint;
    private Paint mTextPaint;

    /**
     * Width divided by height that the crop must keep. Zero means any shape is allowed.
     */
    private float mCropRatio;
    /**
     * Hit radius for grips; arePointsNear runs it through iRAppData.getDevicePixels before
     * comparing.
     */
    private static final int kThresholdDistance = 50;

    /**
     * Grip chosen at touch-down by getTouchType and kept for the whole gesture.
     */
    private CropTouchType mCurrentTouchType;
    /**
     * True from a touch-down that hits a grip or the crop interior until the gesture ends or a
     * second finger lands. touchesMoved does nothing while it is false.
     */
    private boolean mIsTouchingGrip;
    /**
     * Set once, on the first draw with a known image size, so the crop starts as the whole fitted
     * image and later draws keep the user's crop.
     */
    private boolean mIsRectInitialize;

    /**
     * Number of move events since touch-down. Dragging the whole crop waits until five of them
     * have passed.
     */
    int mMoveCount;

    /**
     * Reused to measure the size label, so no Rect is created per frame.
     */
    private Rect mTextBounds = new Rect();

    /**
     * Four dimming covers, reused on every draw, that shade everything outside the crop.
     */
    private RectF mTopCoverRect = new RectF();
    private RectF mBottomCoverRect = new RectF();
    private RectF mLeftCoverRect = new RectF();
    private RectF mRightCoverRect = new RectF();

    public iRCropView(Context context) {
        this(context, null);
    }

    /**
     * Builds the paints once: two white outline widths, a faint black outline drawn under them, a
     * blue grip fill, a translucent black cover, and a label paint that onDraw later switches
     * between stroke and fill.
     */
    public iRCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTopLeftPoint = new PointF();
        mBottomRightPoint = new PointF();
        mLastTouchPoint = new PointF();
        mPaintRect = new RectF();

        mImageWidth = 0;
        mImageHeight = 0;

        mCropRatio = 0;
        mZoomScale = 1.0f;

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.argb(200, 255, 255, 255));
        mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setStyle(Paint.Style.STROKE);

        mThickWhitePaint = new Paint();
        mThickWhitePaint.setColor(Color.argb(200, 255, 255, 255));
        mThickWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(1.5f));
        mThickWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mThickWhitePaint.setStyle(Paint.Style.STROKE);

        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.argb(70, 0, 0, 0));
        mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2));
        mBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBlackPaint.setStyle(Paint.Style.STROKE);

        mBluePaint = new Paint();
        mBluePaint.setColor(Color.argb(255, 0, 150, 255));
        mBluePaint.setStyle(Paint.Style.FILL);
        mBluePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        mBluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mCoverFillPaint = new Paint();
        mCoverFillPaint.setColor(Color.argb(150, 0, 0, 0));
        mCoverFillPaint.setStyle(Paint.Style.FILL);
        mCoverFillPaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.argb(255, 255, 255, 255));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1));
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mIsRectInitialize = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fit ratio needs both image dimensions, so nothing is drawn until both are known; the
        // corners are therefore seeded on the first draw after setImageSize gives nonzero values.
        if (mImageWidth == 0 || mImageHeight == 0) return;

        // The fitted rectangle is recomputed every frame, so a change in view size or image size
        // is picked up before the corners are used.
        computeBoundaryRect();
        // First draw only: the crop starts as the full fitted image.
        if (!mIsRectInitialize) {
            mIsRectInitialize = true;
            mTopLeftPoint.x = mBoundingRect.left;
            mTopLeftPoint.y = mBoundingRect.top;
            mBottomRightPoint.x = mBoundingRect.right;
            mBottomRightPoint.y = mBoundingRect.bottom;

            mPaintRect.left = mBoundingRect.left;
            mPaintRect.right = mBoundingRect.right;
            mPaintRect.top = mBoundingRect.top;
            mPaintRect.bottom = mBoundingRect.bottom;
        }

        // Corner grips are 15 by 15. Edge-midpoint grips are 21 long along their edge and 15
        // across, which is why the top and bottom calls below pass the height constant as the
        // width.
        float kGripWidth = iRAppData.getDevicePixels(15.0f);
        float kGripHeight = iRAppData.getDevicePixels(15.0f);
        float kMiddkGripWidth = iRAppData.getDevicePixels(15.0f);
        float kMiddkGripHeight = iRAppData.getDevicePixels(21.0f);

        // mPaintRect is reloaded from the corners here, because drawGrip in the previous frame
        // left a grip rectangle in it.
        mPaintRect.left = mTopLeftPoint.x;
        mPaintRect.top = mTopLeftPoint.y;
        mPaintRect.right = mBottomRightPoint.x;
        mPaintRect.bottom = mBottomRightPoint.y;

        // The faint, wide black stroke goes down first and the thin white stroke on top of it,
        // giving the white border a dark halo on light images.
        canvas.drawRect(mPaintRect, mBlackPaint);
        canvas.drawRect(mPaintRect, mWhitePaint);

        // The covers must run before the grips: they read the crop edges from mPaintRect, and
        // drawGrip overwrites it. Top and bottom covers span the full width while left and right
        // covers only span the crop's height, so no area is dimmed twice.
        drawTopCover(canvas);
        drawBottomCover(canvas);
        drawLeftCover(canvas);
        drawRightCover(canvas);

        // Thick white frame around the whole fitted image, pulled in one pixel on each side
        // horizontally.
        canvas.drawRect(mBoundingRect.left + 1, mBoundingRect.top, mBoundingRect.right - 1, mBoundingRect.bottom, mThickWhitePaint);

        // Rule-of-thirds grid: two horizontal and two vertical lines at one third and two thirds
        // of the crop size.
        float witdh = mBottomRightPoint.x - mTopLeftPoint.x;
        float height = mBottomRightPoint.y - mTopLeftPoint.y;
        canvas.drawLine(mTopLeftPoint.x, mTopLeftPoint.y + height / 3, mBottomRightPoint.x, mTopLeftPoint.y + height / 3, mWhitePaint);
        canvas.drawLine(mTopLeftPoint.x, mTopLeftPoint.y + 2 * height / 3, mBottomRightPoint.x, mTopLeftPoint.y + 2 * height / 3, mWhitePaint);
        canvas.drawLine(mTopLeftPoint.x + witdh / 3, mTopLeftPoint.y, mTopLeftPoint.x + witdh / 3, mBottomRightPoint.y, mWhitePaint);
        canvas.drawLine(mTopLeftPoint.x + 2 * witdh / 3, mTopLeftPoint.y, mTopLeftPoint.x + 2 * witdh / 3, mBottomRightPoint.y, mWhitePaint);

        // Grips go at the four corners, then at the four edge midpoints, which are the same points
        // getTouchType tests.
        drawGrip(canvas, mTopLeftPoint.x, mTopLeftPoint.y, kGripWidth, kGripHeight);
        drawGrip(canvas, mBottomRightPoint.x, mBottomRightPoint.y, kGripWidth, kGripHeight);
        drawGrip(canvas, mBottomRightPoint.x, mTopLeftPoint.y, kGripWidth, kGripHeight);
        drawGrip(canvas, mTopLeftPoint.x, mBottomRightPoint.y, kGripWidth, kGripHeight);

        drawGrip(canvas, (mTopLeftPoint.x + mBottomRightPoint.x) * 0.5f, mTopLeftPoint.y, kMiddkGripHeight, kMiddkGripWidth);
        drawGrip(canvas, (mTopLeftPoint.x + mBottomRightPoint.x) * 0.5f, mBottomRightPoint.y, kMiddkGripHeight, kMiddkGripWidth);
        drawGrip(canvas, mTopLeftPoint.x, (mTopLeftPoint.y + mBottomRightPoint.y) * 0.5f, kMiddkGripWidth, kMiddkGripHeight);
        drawGrip(canvas, mBottomRightPoint.x, (mTopLeftPoint.y + mBottomRightPoint.y) * 0.5f, kMiddkGripWidth, kMiddkGripHeight);

        // Label size in image pixels: the crop's share of the fitted rectangle, times the image
        // size, divided by zoom. For a 1000-pixel-wide fitted rectangle, a 4000-pixel-wide image,
        // a 500-pixel crop and zoom 2, the width is 500/1000*4000/2 = 1000.
        float imageWidth = (mBottomRightPoint.x - mTopLeftPoint.x) / mBoundingRect.width() * mImageWidth / mZoomScale;
        float imageHeight = (mBottomRightPoint.y - mTopLeftPoint.y) / mBoundingRect.height() * mImageHeight / mZoomScale;
        String text = String.format(Locale.US, "%dX%d", (int) imageWidth, (int) imageHeight);

        // The text is measured once and drawn twice at the same spot, first as a black outline and
        // then as white fill, so it reads on any background. It is centered horizontally on the
        // crop center, with its baseline half the text height above that center.
        mTextPaint.setTextSize(iRAppData.getDevicePixels(15.0f));
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        float textX = (mBottomRightPoint.x + mTopLeftPoint.x) / 2.0f;
        float textY = (mBottomRightPoint.y + mTopLeftPoint.y) / 2.0f;

        mTextPaint.setColor(Color.argb(255, 0, 0, 0));
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1));
        canvas.drawText(text, textX - mTextBounds.width() / 2.0f, textY - mTextBounds.height() / 2.0f, mTextPaint);

        mTextPaint.setColor(Color.argb(255, 255, 255, 255));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(iRAppData.getDevicePixels(1));
        canvas.drawText(text, textX - mTextBounds.width() / 2.0f, textY - mTextBounds.height() / 2.0f, mTextPaint);
    }

    /**
     * Dims the band from the top of the view down to the crop's top edge, across the full view
     * width.
     */
    private void drawTopCover(Canvas canvas) {
        mTopCoverRect.left = 0;
        mTopCoverRect.top = 0;
        mTopCoverRect.right = canvas.getWidth();
        mTopCoverRect.bottom = mPaintRect.top;
        canvas.drawRect(mTopCoverRect, mCoverFillPaint);
    }

    /**
     * Dims from the crop's bottom edge to the bottom of the view, across the full width.
     */
    private void drawBottomCover(Canvas canvas) {
        mBottomCoverRect.left = 0;
        mBottomCoverRect.top = mPaintRect.bottom;
        mBottomCoverRect.right = canvas.getWidth();
        mBottomCoverRect.bottom = canvas.getHeight();
        canvas.drawRect(mBottomCoverRect, mCoverFillPaint);
    }

    /**
     * Dims from the view's left edge to the crop's left edge, limited to the crop's vertical span
     * so it does not overlap the top and bottom covers.
     */
    private void drawLeftCover(Canvas canvas) {
        mLeftCoverRect.left = 0;
        mLeftCoverRect.top = mPaintRect.top;
        mLeftCoverRect.right = mPaintRect.left;
        mLeftCoverRect.bottom = mPaintRect.bottom;
        canvas.drawRect(mLeftCoverRect, mCoverFillPaint);
    }

    /**
     * Dims from the crop's right edge to the view's right edge, over the crop's vertical span
     * only.
     */
    private void drawRightCover(Canvas canvas) {
        mRightCoverRect.left = mPaintRect.right;
        mRightCoverRect.top = mPaintRect.top;
        mRightCoverRect.right = canvas.getWidth();
        mRightCoverRect.bottom = mPaintRect.bottom;
        canvas.drawRect(mRightCoverRect, mCoverFillPaint);
    }

    /**
     * Draws one grip centered on (x, y): a black outline, then a white one, then a blue fill inset
     * by half a device pixel. The grip rectangle is left in mPaintRect afterwards.
     */
    private void drawGrip(Canvas canvas, float x, float y, float width, float height) {
        mPaintRect.left = x - width / 2;
        mPaintRect.top = y - height / 2;
        mPaintRect.right = x + width / 2;
        mPaintRect.bottom = y + height / 2;

        canvas.drawRect(mPaintRect, mBlackPaint);
        canvas.drawRect(mPaintRect, mWhitePaint);

        mPaintRect.inset(iRAppData.getDevicePixels(0.5f), iRAppData.getDevicePixels(0.5f));
        canvas.drawRect(mPaintRect, mBluePaint);
    }

    /**
     * Stores the image size without redrawing; the next draw uses it for fitting and for the size
     * label.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Reshapes the current crop to the ratio while keeping its top-left corner. The longer side is
     * kept and the other is derived from it; the result is clipped to the fitted image, and the
     * kept side is then re-derived from the clipped one. A ratio of zero only stores the value and
     * leaves the crop as it is.
     */
    public void setCropRatio(float cropRatio) {
        mCropRatio = cropRatio;
        if (mCropRatio != 0) {
            RectF kDummyRect = new RectF();
            kDummyRect.left = mTopLeftPoint.x;
            kDummyRect.top = mTopLeftPoint.y;
            kDummyRect.right = mBottomRightPoint.x;
            kDummyRect.bottom = mBottomRightPoint.y;

            // Example: an 800 by 600 crop with ratio 1 gets height 800. If the image only allows
            // 600 below the top, the clip yields height 600, and the width becomes 600.
            if (kDummyRect.width() > kDummyRect.height()) {
                float height = kDummyRect.width() / mCropRatio;
                kDummyRect.bottom = kDummyRect.top + height;
                // RectF.intersect clips only when the rectangles overlap; when they do not, the
                // rectangle is left unchanged.
                kDummyRect.intersect(mBoundingRect);

                float width = kDummyRect.height() * mCropRatio;
                kDummyRect.right = kDummyRect.left + width;
            } else {
                float width = kDummyRect.height() * mCropRatio;
                kDummyRect.right = kDummyRect.left + width;
                kDummyRect.intersect(mBoundingRect);

                float height = kDummyRect.width() / mCropRatio;
                kDummyRect.bottom = kDummyRect.top + height;
            }

            mTopLeftPoint.x = kDummyRect.left;
            mTopLeftPoint.y = kDummyRect.top;
            mBottomRightPoint.x = kDummyRect.right;
            mBottomRightPoint.y = kDummyRect.bottom;

            invalidate();
        }
    }

    /**
     * Redraws only when the value changes. The scale only affects the size label.
     */
    public void setZoomScale(float zoomScale) {
        if (mZoomScale != zoomScale) {
            mZoomScale = zoomScale;
            invalidate();
        }
    }

    /**
     * Puts the crop back over the whole fitted image, as last computed by computeBoundaryRect, and
     * ignores any crop ratio.
     */
    public void resetZoomRect() {
        mTopLeftPoint.x = mBoundingRect.left;
        mTopLeftPoint.y = mBoundingRect.top;
        mBottomRightPoint.x = mBoundingRect.right;
        mBottomRightPoint.y = mBoundingRect.bottom;
        invalidate();
    }

    /**
     * Aspect-fits the image into the view and centers it. An image relatively wider than the view
     * takes the full width; otherwise it takes the full height. Example: a 1080 by 1920 view and a
     * 4000 by 3000 image give ratio 1.333 > 0.5625, so the rectangle is 1080 by 810 with top (1920
     * - 810) / 2 = 555. The method writes mBoundingRect and returns that same object, so callers
     * see later updates to it.
     */
    public RectF computeBoundaryRect() {
        float imageRatio = (float) mImageWidth / mImageHeight;
        float viewRatio = (float) getWidth() / getHeight();
        float realImageWidth;
        float realImageHeight;
        if (imageRatio > viewRatio) {
            realImageWidth = getWidth();
            realImageHeight = realImageWidth / imageRatio;
        } else {
            realImageHeight = getHeight();
            realImageWidth = realImageHeight * imageRatio;
        }

        mBoundingRect.left = (getWidth() - realImageWidth) / 2;
        mBoundingRect.top = (getHeight() - realImageHeight) / 2;
        mBoundingRect.right = mBoundingRect.left + realImageWidth;
        mBoundingRect.bottom = mBoundingRect.top + realImageHeight;

        return mBoundingRect;
    }

    /**
     * Maps the crop to fractions of the image, 0 to 1 on each axis, for a container zoomed by zoom
     * and scrolled to contentOffSet. Corners are taken relative to the fitted rectangle and
     * divided by zoom. They are then shifted by the difference between the scroll offset that
     * centers the zoomed content and the actual one, and finally divided by the fitted size.
     */
    public RectF getCropRect(float zoom, PointF contentOffSet) {
        RectF rect = new RectF();

        float imageRatio = mBoundingRect.width() / mBoundingRect.height();
        float viewRatio = (float) getWidth() / getHeight();
        float zeroOffsetX = 0;
        float zeroOffsetY = 0;
        // zeroOffset is the scroll offset that would center the zoomed content. At zoom 1 it is
        // zero on both axes: when the image fills the width, (width - viewWidth)/2 is 0, and top +
        // (height - viewHeight)/2 is top - top = 0.
        if (imageRatio >= viewRatio) { // Scale to fit the width
            zeroOffsetX = 0 + (mBoundingRect.width() * zoom - getWidth()) / 2;
            zeroOffsetY = mBoundingRect.top + (mBoundingRect.height() * zoom - getHeight()) / 2;
        } else {
            zeroOffsetX = mBoundingRect.left + (mBoundingRect.width() * zoom - getWidth()) / 2;
            zeroOffsetY = 0 + (mBoundingRect.height() * zoom - getHeight()) / 2;
        }

        rect.left = (mTopLeftPoint.x - mBoundingRect.left) / zoom;
        rect.top = (mTopLeftPoint.y - mBoundingRect.top) / zoom;
        rect.right = (mBottomRightPoint.x - mBoundingRect.left) / zoom;
        rect.bottom = (mBottomRightPoint.y - mBoundingRect.top) / zoom;

        rect.left += (zeroOffsetX - contentOffSet.x) / zoom;
        rect.top += (zeroOffsetY - contentOffSet.y) / zoom;
        rect.right += (zeroOffsetX - contentOffSet.x) / zoom;
        rect.bottom += (zeroOffsetY - contentOffSet.y) / zoom;

        rect.left /= mBoundingRect.width();
        rect.top /= mBoundingRect.height();
        rect.right /= mBoundingRect.width();
        rect.bottom /= mBoundingRect.height();

        // Only the outer sides are clamped: left and top are floored at 0, and right and bottom
        // are capped at 1.
        rect.left = Math.max(rect.left, 0);
        rect.top = Math.max(rect.top, 0);
        rect.right = Math.min(rect.right, 1);
        rect.bottom = Math.min(rect.bottom, 1);

        return rect;
    }

    /**
     * Which part of the crop a gesture grabbed: a side midpoint, a corner, the interior for
     * moving, or nothing.
     */
    private enum CropTouchType {
        kCropTouchTypeNone,
        kCropTouchTypeTop,
        kCropTouchTypeLeft,
        kCropTouchTypeBottom,
        kCropTouchTypeRight,
        kCropTouchTypeTopLeft,
        kCropTouchTypeTopRight,
        kCropTouchTypeBottomLeft,
        kCropTouchTypeBottomRight,
        kCropTouchTypeMove
    }

    /**
     * Single-finger down, move and up events drive the crop gesture. Any event with two or more
     * pointers ends the gesture and leaves the crop where it is. The view is redrawn after every
     * event.
     */
    @Override
    public void onScrollViewTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();

        float x0 = event.getX(0);
        float y0 = event.getY(0);

        PointF touchPoint0 = new PointF(x0, y0);
        if (pointerCount == 1) {
            if (actionCode == MotionEvent.ACTION_DOWN) {
                touchesBegan(touchPoint0);
            } else if (actionCode == MotionEvent.ACTION_MOVE) {
                touchesMoved(touchPoint0);
            } else if (actionCode == MotionEvent.ACTION_UP) {
                touchesEnded(touchPoint0);
            }
        } else if (pointerCount > 1) {
            touchesCancelled(touchPoint0);
        }
        invalidate();
    }

    /**
     * Starts a gesture: records which grip was hit and where, and resets the move counter. A hit
     * on the interior counts as a grip too, so it enables dragging.
     */
    private void touchesBegan(PointF pt) {
        mCurrentTouchType = getTouchType(pt);
        if (mCurrentTouchType != CropTouchType.kCropTouchTypeNone) {
            mIsTouchingGrip = true;
        } else {
            mIsTouchingGrip = false;
        }
        mLastTouchPoint.x = pt.x;
        mLastTouchPoint.y = pt.y;

        mMoveCount = 0;
    }

    /**
     * Applies one move event. The delta since the previous event is applied, according to the
     * grabbed grip, to working copies of x, y, width and height. These are clamped against the
     * fitted rectangle, held at a two-pixel minimum and, when a ratio is set, reshaped to it; the
     * result is then written back to the corners.
     */
    private void touchesMoved(PointF pt) {
        if (!mIsTouchingGrip) return;

        float dx = pt.x - mLastTouchPoint.x;
        float dy = pt.y - mLastTouchPoint.y;

        RectF kDummyRect = new RectF();
        float x = mTopLeftPoint.x;
        float y = mTopLeftPoint.y;
        float width = mBottomRightPoint.x - mTopLeftPoint.x;
        float height = mBottomRightPoint.y - mTopLeftPoint.y;
        float kMinWidth = 2;
        float kMinHeight = 2;


        // View bounds used by the right and bottom clamps. Because the fitted rectangle is
        // centered, the view size minus its left or top offset equals its right or bottom edge.
        RectF kViewRect = new RectF();
        kViewRect.left = 0;
        kViewRect.top = 0;
        kViewRect.right = getWidth();
        kViewRect.bottom = getHeight();

        switch (mCurrentTouchType) {
            // Top-left corner: the top-left point follows the finger and the bottom-right stays
            // put, so width and height change opposite to dx and dy. Clamping to the left or top
            // edge shrinks the size by the overshoot, so the far corner does not move.
            case kCropTouchTypeTopLeft: {
                x = mTopLeftPoint.x + dx;
                y = mTopLeftPoint.y + dy;
                width += -dx;
                height += -dy;

                if (x < mBoundingRect.left) {
                    width += (x - mBoundingRect.left);
                    x = mBoundingRect.left;
                }

                if (y < mBoundingRect.top) {
                    height += (y - mBoundingRect.top);
                    y = mBoundingRect.top;
                }

                // When the crop is too small, the left edge is pushed back so that the right edge
                // keeps its place at the minimum width.
                if (width < kMinWidth) {
                    x -= kMinWidth - width;
                    width = kMinWidth;
                }
                if (height < kMinHeight) {
                    y -= kMinHeight - height;
                    height = kMinHeight;
                }

                // With a ratio, a rectangle of the current width and matching height is anchored
                // to the bottom edge and clipped; its height defines the new size. Example: ratio
                // 2, width 400, height 300 gives a test rectangle 200 high with its top at y +
                // 100. If nothing is clipped, the height is 200 and the width 400, so y moves down
                // 100 and x stays.
                if (mCropRatio != 0) {
                    kDummyRect.left = x;
                    kDummyRect.top = y + height - width / mCropRatio;
                    kDummyRect.right = kDummyRect.left + width;
                    kDummyRect.bottom = kDummyRect.top + width / mCropRatio;

                    kDummyRect.intersect(mBoundingRect);

                    float newHeight = kDummyRect.bottom - kDummyRect.top;
                    float newWidth = newHeight * mCropRatio;

                    // keep the bottom-right corner fixed
                    y += height - newHeight;
                    x += width - newWidth;
                    width = newWidth;
                    height = newHeight;
                }
            }
            break;

            // Top-right corner: x stays, y follows the finger, the width grows with dx and the
            // height shrinks with dy.
            case kCropTouchTypeTopRight: {
                y = mTopLeftPoint.y + dy;
                width += dx;
                height += -dy;

                if (y < mBoundingRect.top) {
                    height += (y - mBoundingRect.top);
                    y = mBoundingRect.top;
                }

                // On a right overshoot the width is cut so the right edge lands on the view width
                // minus the fitted left offset, which is the fitted right edge.
                if (x + width > mBoundingRect.left + mBoundingRect.width()) {
                    width += kViewRect.width() - (x + width) - mBoundingRect.left;
                }

                if (width < kMinWidth) {
                    width = kMinWidth;
                }
                if (height < kMinHeight) {
                    y -= kMinHeight - height;
                    height = kMinHeight;
                }


                // Same bottom-anchored fit as the top-left case. x is untouched, so the left edge
                // holds and the width follows the new height.
                if (mCropRatio != 0) {
                    kDummyRect.left = x;
                    kDummyRect.top = y + height - width / mCropRatio;
                    kDummyRect.right = kDummyRect.left + width;
                    kDummyRect.bottom = kDummyRect.top + width / mCropRatio;

                    kDummyRect.intersect(mBoundingRect);

                    float newHeight = kDummyRect.bottom - kDummyRect.top;
                    float newWidth = newHeight * mCropRatio;

                    // keep the bottom edge fixed
                    y += height - newHeight;
                    width = newWidth;
                    height = newHeight;
                }
            }
            break;

            // Bottom-left corner: the left edge follows dx, the bottom follows dy, and the top
            // stays.
            case kCropTouchTypeBottomLeft: {
                x = mTopLeftPoint.x + dx;
                width += -dx;
                height += dy;

                if (x < mBoundingRect.left) {
                    width += (x - mBoundingRect.left);
                    x = mBoundingRect.left;
                }

                // A bottom overshoot is clamped with one pixel of slack, so the bottom ends one
                // pixel above the fitted bottom edge. Example: fitted top 555 in a 1920-high view,
                // y 600 and height 900 give 1501 > 1365, so the height becomes 900 + 1920 - 1501 -
                // 555 = 764 and the bottom 1364.
                if (y + height + 1 > mBoundingRect.top + mBoundingRect.height()) {
                    height += kViewRect.height() - (y + height + 1) - mBoundingRect.top;
                }

                if (height < kMinHeight) {
                    height = kMinHeight;
                }
                if (width < kMinWidth) {
                    x -= kMinWidth - width;
                    width = kMinWidth;
                }


                // With a ratio, a top-anchored test rectangle is clipped to the fitted image. Its
                // height wins and the width is recomputed from it, then x is set so the right edge
                // stays where the clip left it.
                if (mCropRatio != 0) {
                    kDummyRect.left = x;
                    kDummyRect.top = y;
                    kDummyRect.right = kDummyRect.left + width;
                    kDummyRect.bottom = kDummyRect.top + width / mCropRatio;

                    kDummyRect.intersect(mBoundingRect);

                    x = kDummyRect.left;
                    y = kDummyRect.top;
                    width = kDummyRect.right - kDummyRect.left;
                    height = kDummyRect.bottom - kDummyRect.top;
                    width = height * mCropRatio;
                    // keep the top-right corner fixed
                    x = kDummyRect.right - width;
                }
            }
            break;

            // Bottom-right corner: the top-left stays, and width and height follow the finger,
            // clamped to the right and bottom of the fitted image.
            case kCropTouchTypeBottomRight: {
                width += dx;
                height += dy;

                if (x + width > mBoundingRect.left + mBoundingRect.width()) {
                    width += kViewRect.width() - (x + width) - mBoundingRect.left;
                }

                if (y + height + 1 > mBoundingRect.top + mBoundingRect.height()) {
                    height += kViewRect.height() - (y + height + 1) - mBoundingRect.top;
                }

                if (width < kMinWidth) {
                    width = kMinWidth;
                }
                if (height < kMinHeight) {
                    height = kMinHeight;
                }

                // Top-anchored ratio fit: the left edge stays and the width is derived from the
                // clipped height.
                if (mCropRatio != 0) {
                    kDummyRect.left = x;
                    kDummyRect.top = y;
                    kDummyRect.right = kDummyRect.left + width;
                    kDummyRect.bottom = kDummyRect.top + width / mCropRatio;

                    kDummyRect.intersect(mBoundingRect);

                    x = kDummyRect.left;
                    y = kDummyRect.top;
                    width = kDummyRect.right - kDummyRect.left;
                    height = kDummyRect.bottom - kDummyRect.top;
                    width = height * mCropRatio;
                }
            }
            break;

            // Top edge: only y and height move. With a ratio, the width follows the height and
            // grows evenly on both sides.
            case kCropTouchTypeTop: {
                y += dy;
                height += -dy;

                if (y < mBoundingRect.top) {
                    height += (y - mBoundingRect.top);
                    y = mBoundingRect.top;
                }

                if (height < kMinHeight) {
                    y -= kMinHeight - height;
                    height = kMinHeight;
                }


                // Example with ratio 1: width 300 and a new height 340 give margin 40, width 340,
                // and x shifted left by 20 to keep the center. If x then lies 10 left of the
                // fitted image, width and height each drop by 20 and y moves down 20, so the
                // bottom edge stays.
                if (mCropRatio != 0) {
                    float margin = height * mCropRatio - width;
                    width = height * mCropRatio;
                    x -= margin / 2.0;

                    if (x < mBoundingRect.left) {
                        width += 2 * (x - mBoundingRect.left);
                        height += 2 * (x - mBoundingRect.left) / mCropRatio;
                        y -= 2 * (x - mBoundingRect.left) / mCropRatio;
                        x = mBoundingRect.left;
                    }

                    // On a right overshoot, offset is negative. Doubling it narrows both sides,
                    // and moving x right by the overshoot keeps the horizontal center; y moves
                    // with the height change so the bottom still holds.
                    if (x + width > mBoundingRect.left + mBoundingRect.width()) {
                        float offset = mBoundingRect.left + mBoundingRect.width() - (x + width);
                        width += 2 * offset;
                        height += 2 * offset / mCropRatio;
                        y -= 2 * offset / mCropRatio;
                        x -= offset;
                    }
                }
            }
            break;

            // Left edge: x and width move. With a ratio, the height follows and is centered
            // vertically, and overshoots above or below shrink the crop while x shifts so that the
            // right edge stays.
            case kCropTouchTypeLeft: {
                x += dx;
                width += -dx;

                if (x < mBoundingRect.left) {
                    width += (x - mBoundingRect.left);
                    x = mBoundingRect.left;
                }

                if (width < kMinWidth) {
                    x -= kMinWidth - width;
                    width = kMinWidth;
                }


                if (mCropRatio != 0) {
                    float margin = width / mCropRatio - height;
                    height = width / mCropRatio;
                    y -= margin / 2.0f;

                    if (y < mBoundingRect.top) {
                        height += 2 * (y - mBoundingRect.top);
                        width += 2 * (y - mBoundingRect.top) * mCropRatio;
                        x -= 2 * (y - mBoundingRect.top) * mCropRatio;
                        y = mBoundingRect.top;
                    }

                    if (y + height > mBoundingRect.top + mBoundingRect.height()) {
                        float offset = mBoundingRect.top + mBoundingRect.height() - (y + height);
                        height += 2 * offset;
                        width += 2 * offset * mCropRatio;
                        x -= 2 * offset * mCropRatio;
                        y -= offset;
                    }
                }
            }
            break;

            // Bottom edge: only the height changes, clamped to one pixel above the fitted bottom.
            // With a ratio, the width follows and is centered, and side overshoots shrink both
            // while the top edge stays.
            case kCropTouchTypeBottom: {
                height += dy;

                if (y + height + 1 > mBoundingRect.top + mBoundingRect.height()) {
                    height += kViewRect.height() - (y + height + 1) - mBoundingRect.top;
                }

                if (height < kMinHeight) {
                    height = kMinHeight;
                }


                if (mCropRatio != 0) {
                    float margin = height * mCropRatio - width;
                    width = height * mCropRatio;
                    x -= margin / 2.0;

                    if (x < mBoundingRect.left) {
                        width += 2 * (x - mBoundingRect.left);
                        height += 2 * (x - mBoundingRect.left) / mCropRatio;
                        x = mBoundingRect.left;
                    }

                    if (x + width > mBoundingRect.left + mBoundingRect.width()) {
                        float offset = mBoundingRect.left + mBoundingRect.width() - (x + width);
                        width += 2 * offset;
                        height += 2 * offset / mCropRatio;
                        x -= offset;
                    }
                }
            }
            break;

            // Right edge: the width follows dx. With a ratio, the height follows and is centered,
            // and vertical overshoots shrink both while the left edge stays.
            case kCropTouchTypeRight: {
                width += dx;

                if (x + width > mBoundingRect.left + mBoundingRect.width()) {
                    width += kViewRect.width() - (x + width) - mBoundingRect.left;
                }

                if (width < kMinWidth) {
                    width = kMinWidth;
                }


                if (mCropRatio != 0) {
                    float margin = width / mCropRatio - height;
                    height = width / mCropRatio;
                    y -= margin / 2.0f;

                    if (y < mBoundingRect.top) {
                        height += 2 * (y - mBoundingRect.top);
                        width += 2 * (y - mBoundingRect.top) * mCropRatio;
                        y = mBoundingRect.top;
                    }

                    if (y + height > mBoundingRect.top + mBoundingRect.height()) {
                        float offset = mBoundingRect.top + mBoundingRect.height() - (y + height);
                        height += 2 * offset;
                        width += 2 * offset * mCropRatio;
                        y -= offset;
                    }
                }
            }
            break;

            // Moving the whole crop is ignored until five move events have passed since
            // touch-down. mLastTouchPoint is still updated during those events, so their deltas
            // are dropped rather than saved. The size stays the same, and the position is clamped
            // into the fitted image.
            case kCropTouchTypeMove: {
                if (mMoveCount >= 5) {
                    x = mTopLeftPoint.x + dx;
                    y = mTopLeftPoint.y + dy;
                    if (x < mBoundingRect.left) x = mBoundingRect.left;
                    if (x + width > mBoundingRect.left + mBoundingRect.width()) {
                        x = mBoundingRect.left + mBoundingRect.width() - width;
                    }
                    if (y < mBoundingRect.top) y = mBoundingRect.top;
                    if (y + height > mBoundingRect.top + mBoundingRect.height()) {
                        y = mBoundingRect.top + mBoundingRect.height() - height;
                    }

                    if (y + height > mBoundingRect.top + mBoundingRect.height()) {
                        y = mBoundingRect.top + mBoundingRect.height() - height;
                    }
                }
            }
            break;

            default:
                break;
        }

        // Final floor for every case, including Move and None, before the corners are rewritten.
        width = Math.max(kMinWidth, width);
        height = Math.max(kMinHeight, height);

        mTopLeftPoint.x = x;
        mTopLeftPoint.y = y;
        mBottomRightPoint.x = x + width;
        mBottomRightPoint.y = y + height;

        // Counted on every handled move, so the Move case starts acting on the sixth one.
        mMoveCount++;

        mLastTouchPoint.x = pt.x;
        mLastTouchPoint.y = pt.y;

        invalidate();
    }

    /**
     * Ends the gesture; the crop keeps its last shape.
     */
    private void touchesEnded(PointF pt) {
        mIsTouchingGrip = false;
    }

    private void touchesCancelled(PointF pt) {
        mIsTouchingGrip = false;
    }

    /**
     * Hit-tests the point in a fixed order: bottom-right corner first, then the other corners,
     * then edge midpoints, then the interior. When the crop is small enough for targets to
     * overlap, the first match in that order wins. The interior only counts when the point is
     * strictly inside the crop.
     */
    private CropTouchType getTouchType(PointF pt) {
        PointF blPt = new PointF(mTopLeftPoint.x, mBottomRightPoint.y);
        PointF trPt = new PointF(mBottomRightPoint.x, mTopLeftPoint.y);
        PointF tt = new PointF((mTopLeftPoint.x + trPt.x) / 2, mTopLeftPoint.y);
        PointF lt = new PointF(mTopLeftPoint.x, (mTopLeftPoint.y + blPt.y) / 2);
        PointF bt = new PointF((blPt.x + mBottomRightPoint.x) / 2, blPt.y);
        PointF rt = new PointF(trPt.x, (trPt.y + mBottomRightPoint.y) / 2);

        if (arePointsNear(pt, mBottomRightPoint))
            return CropTouchType.kCropTouchTypeBottomRight;
        if (arePointsNear(pt, mTopLeftPoint))
            return CropTouchType.kCropTouchTypeTopLeft;
        if (arePointsNear(pt, trPt))
            return CropTouchType.kCropTouchTypeTopRight;
        if (arePointsNear(pt, blPt))
            return CropTouchType.kCropTouchTypeBottomLeft;
        if (arePointsNear(pt, tt)) {
            return CropTouchType.kCropTouchTypeTop;
        }
        if (arePointsNear(pt, lt)) {
            return CropTouchType.kCropTouchTypeLeft;
        }
        if (arePointsNear(pt, bt)) {
            return CropTouchType.kCropTouchTypeBottom;
        }
        if (arePointsNear(pt, rt)) {
            return CropTouchType.kCropTouchTypeRight;
        }

        if (pt.x > mTopLeftPoint.x && pt.x < mBottomRightPoint.x && pt.y > mTopLeftPoint.y && pt.y < mBottomRightPoint.y) {
            return CropTouchType.kCropTouchTypeMove;
        }
        return CropTouchType.kCropTouchTypeNone;
    }

    /**
     * Inclusive Euclidean distance test against the hit radius.
     */
    private boolean arePointsNear(PointF p1, PointF p2) {
        float distance = (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
        return (distance <= iRAppData.getDevicePixels(kThresholdDistance));
    }
}
