/*
 * Shows an editable frame over an image and turns touch gestures into the angle, scale and offset
 * held in an iRBlendInfo. The frame is kept as four screen-space corner points.
 * convertBlendInfoToVerices builds them from the blend info once the view size is known, and every
 * touch event edits the points and then writes them back through convertVerticesToBlendInfo, so
 * both forms stay in step. Single-pointer touches are routed by a hit test to whole-frame
 * dragging, corner resizing, rotate handles or taps, while multi-pointer gestures scale, rotate
 * and move the frame through three gesture detectors. The bound-rect forms of setBlendInfo and
 * getBlendInfo convert between this view-relative info and info relative to the zoomed, shifted
 * image rect. A delegate supplies the image rect used for edge snapping and is told about resizes,
 * taps, double taps and orthogonal rotation requests.
 */
package com.jalvorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalvorix.generic.MoveGestureDetector;
import com.jalvorix.generic.RotateGestureDetector;
import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRBlendMode;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

import java.util.Calendar;

/**
 * Geometry is in screen pixels with y growing downward; angles are in radians, and a positive
 * angle turns the frame clockwise on screen (see rotatePoint).
 */
public class iRTransformView extends View {

    //blend info
    private iRBlendInfo blendInfo = new iRBlendInfo();
    /**
     * Set in onSizeChanged; the conversions between vertices and blend info divide by it, so they
     * need the view to have been sized first.
     */
    private iRSize viewSize;
    /**
     * Non-zero while aspect lock is on for the current drag; moveVertex only tests it against zero
     * and takes the actual ratio from the frame's sides.
     */
    private float aspectRatio;
    /**
     * Copied from app data at each single-pointer down, so a setting change takes effect from the
     * next touch.
     */
    private boolean snapToEdge;
    /**
     * Copy of the delegate's image rect taken in onSizeChanged; while it is null, snapping is
     * skipped and getBlendInfo returns null.
     */
    private RectF mImageRect;
    /**
     * Starts at 1; the hit radius and the rotate handle distance are divided by it, so a larger
     * value makes both smaller.
     */
    private float zoomScale;
    /**
     * Midpoint of the first two pointers, updated on each multi-pointer event before the detectors
     * run; scaling and rotation pivot on it.
     */
    private PointF gestureCenter;

    public void setDelegate(ITransformViewDelegate delegate) {
        mDelegate = delegate;
    }

    private ITransformViewDelegate mDelegate;
    /**
     * When true, onDraw returns before drawing anything.
     */
    public boolean mDoNotDraw;

    /**
     * Largest allowed frame side as a multiple of the larger view dimension (see getMaxSize).
     */
    private static float kMaxScaleFactor = 20;
    /**
     * Smallest allowed frame side in pixels, returned by getMinSize.
     */
    private static float kMinSize = 10;
    /**
     * Frame corners in screen pixels: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left,
     * named as in the unrotated frame. Most steps replace these PointF objects rather than editing
     * them.
     */
    private PointF vertices[];

    //gesture interpretation
    private PointF lastTouchPoint;
    /**
     * Pointer count of the current event; MoveListener reads it to act only on multi-pointer
     * moves.
     */
    private int touchCount;
    /**
     * Wall-clock time of the previous tap release, used for double-tap detection.
     */
    private long mLastTouchUpTime;
    /**
     * Time of the latest scale, rotate or multi-pointer move; a release within 300 ms of it is not
     * treated as a double tap.
     */
    private long mLastGestureTime;
    /**
     * Target of the current single-pointer drag: -1 the whole frame, 0 to 3 a corner, 4 to 7 a
     * rotate handle, -2 nothing because more than one pointer went down.
     */
    private int movingVertex;

    // paint stuff
    private Paint bluePaint;
    /**
     * Used for the four frame edges.
     */
    private Paint whitePaint;

    // button image drawing
    private Paint mCornerPaint;
    private Bitmap mRotateBitmap;
    /**
     * Indexed by corner: the top-left corner, whose release asks for an orthogonal rotation, gets
     * its own image, and corners 1 and 3 share one.
     */
    private Bitmap mCornerBitmaps[];
    /**
     * Reused for every bitmap drawn in onDraw; each draw resets it with setTranslate.
     */
    private Matrix mDrawRotateMatrix;

    //gesture stuff
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    private MoveGestureDetector mMoveDetector;

    /**
     * Sets defaults in blendInfo, then copies the app-wide blend info over them. vertices stay
     * empty until onSizeChanged builds them from blendInfo.
     */
    public iRTransformView(Context context) {
        super(context);

        blendInfo.setAlpha((float) 1.0);
        blendInfo.setAngle((float) 0.0);
        blendInfo.setBlendMode(iRBlendMode.kBlendModeNormal);
        blendInfo.setScale(new PointF((float) 0.5, (float) 0.5));
        blendInfo.setOffset(new PointF((float) 0.1, (float) 0.2));

        blendInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());

        zoomScale = 1;
        vertices = new PointF[4];
        gestureCenter = new PointF(0, 0);
        bluePaint = new Paint();
        bluePaint.setColor(Color.argb(200, 0, 130, 255));
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        whitePaint = new Paint();
        whitePaint.setColor(Color.argb(200, 255, 255, 255));
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mCornerPaint = new Paint();
        mCornerPaint.setColor(Color.argb(200, 255, 255, 255));
        mCornerPaint.setStyle(Paint.Style.FILL);
        mCornerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mRotateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rotate_ndicator);
        Bitmap cornerBm1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.size_indicator_1);
        Bitmap cornerBm2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.size_indicator_2);
        Bitmap cornerBm3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.orthogonal_indicator);

        mCornerBitmaps = new Bitmap[4];
        mCornerBitmaps[0] = cornerBm3;
        mCornerBitmaps[1] = cornerBm1;
        mCornerBitmaps[2] = cornerBm2;
        mCornerBitmaps[3] = cornerBm1;

        mDrawRotateMatrix = new Matrix();

        // Fully transparent, so only the frame and handles show over what lies beneath.
        setBackgroundColor(Color.argb(0, 100, 100, 100));

        snapToEdge = false;

        setupGestureRecognizers(context);

    }

    /**
     * Each detector receives every event from onTouchEvent, and their listeners edit vertices
     * directly.
     */
    private void setupGestureRecognizers(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());
        mMoveDetector = new MoveGestureDetector(context, new MoveListener());
    }

    /**
     * Rebuilds the frame from blendInfo for the new size, clears any aspect lock and redraws, then
     * notifies the delegate and copies its image rect; the copy is taken after transformViewSized
     * returns.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewSize = new iRSize(getWidth(), getHeight());
        convertBlendInfoToVerices();
        aspectRatio = 0;
        positionFrame();

        if (mDelegate != null) {
            mDelegate.transformViewSized();
            mImageRect = new RectF(mDelegate.getImageRect());
        }
    }

    private void positionFrame() {
        this.invalidate();
    }

    /**
     * Copies values into the existing blendInfo and rebuilds the frame; unlike the four-argument
     * form it does not invalidate. Needs viewSize.
     */
    public void setBlendInfo(iRBlendInfo bInfo) {
        blendInfo.CopyFrom(bInfo);
        convertBlendInfoToVerices();
    }

    /**
     * Converts image-relative info into view-relative info, replacing blendInfo with a new object,
     * then rebuilds and redraws the frame. The conversion edits boundRect in place.
     */
    public void setBlendInfo(iRBlendInfo bInfo, RectF boundRect, PointF contentOffset, float zoomScale) {
        blendInfo = getInternalBlendInfo(bInfo, boundRect, contentOffset, zoomScale);
        convertBlendInfoToVerices();

        positionFrame();
    }

    /**
     * Before converting, writes the app-wide alpha and blend mode into blendInfo itself, so those
     * two come from app data rather than from the frame. The result is relative to the zoomed and
     * shifted bound rect.
     */
    public iRBlendInfo getBlendInfo(RectF boundRect, PointF contentOffset, float zoomScale) {
        if (viewSize == null || mImageRect == null)
            return null;

        iRBlendInfo externalInfo = null;

        iRBlendInfo bInfo = new iRBlendInfo();

        blendInfo.setAlpha(iRAppData.getAppData().getBlendInfo()._alpha);
        blendInfo.setBlendMode(iRAppData.getAppData().getBlendInfo()._blendMode);

        bInfo.CopyFrom(blendInfo);

        // scale & translate to image coordinates
        externalInfo = getExternalBlendInfo(bInfo, boundRect, contentOffset, zoomScale);

        return externalInfo;
    }

    /**
     * Resizes boundRect about its centre to zoomScale times its size and shifts it by
     * contentOffset, editing the caller's rect. Scale is rescaled from rect fractions to view
     * fractions, and the offset adds the gap between the rect's right or bottom edge and the
     * view's. Example: view width 1000, rect 0 to 800, zoom 1, no offset: external scale 0.5 gives
     * 0.5 * 800 / 1000 = 0.4, and external offset 0.1 gives (80 + 200) / 1000 = 0.28.
     */
    private iRBlendInfo getInternalBlendInfo(iRBlendInfo bInfo, RectF boundRect, PointF contentOffset, float zoomScale) {
        iRBlendInfo tinfo = new iRBlendInfo();

        float width = boundRect.width();
        float height = boundRect.height();

        // With zoom z each side moves inward by (1 - z) * width / 2, leaving a width of z * width,
        // and both sides then shift by contentOffset.x. Example: width 800, z 0.5, no offset: left
        // +200, right -200.
        boundRect.left += ((1 - zoomScale) * width / 2 + contentOffset.x);
        boundRect.right -= ((1 - zoomScale) * width / 2 - contentOffset.x);
        boundRect.top += ((1 - zoomScale) * height / 2 + contentOffset.y);
        boundRect.bottom -= ((1 - zoomScale) * height / 2 - contentOffset.y);

        tinfo.setBlendMode(bInfo.getBlendMode());
        tinfo.setAlpha(bInfo.getAlpha());
        tinfo.setAngle(bInfo.getAngle());

        tinfo.setScale(new PointF(bInfo.getScale().x * boundRect.width() / viewSize.width, bInfo.getScale().y * boundRect.height() / viewSize.height));
        tinfo.setOffset(new PointF(
                (bInfo.getOffset().x * boundRect.width() + viewSize.width - boundRect.right) / viewSize.width,
                (bInfo.getOffset().y * boundRect.height() + viewSize.height - boundRect.bottom) / viewSize.height
        ));

        return tinfo;
    }

    /**
     * Inverse of getInternalBlendInfo for the same rect, zoom and offset: with the numbers given
     * there, 0.4 * 1000 / 800 = 0.5 and (0.28 * 1000 - 200) / 800 = 0.1. It edits boundRect in
     * place the same way.
     */
    private iRBlendInfo getExternalBlendInfo(iRBlendInfo bInfo, RectF boundRect, PointF contentOffset, float zoomScale) {
        iRBlendInfo tinfo = new iRBlendInfo();

        float width = boundRect.width();
        float height = boundRect.height();

        boundRect.left += ((1 - zoomScale) * width / 2 + contentOffset.x);
        boundRect.right -= ((1 - zoomScale) * width / 2 - contentOffset.x);
        boundRect.top += ((1 - zoomScale) * height / 2 + contentOffset.y);
        boundRect.bottom -= ((1 - zoomScale) * height / 2 - contentOffset.y);

        tinfo.setBlendMode(bInfo.getBlendMode());
        tinfo.setAlpha(bInfo.getAlpha());
        tinfo.setAngle(bInfo.getAngle());

        tinfo.setScale(new PointF(
                bInfo.getScale().x * viewSize.width / boundRect.width(),
                bInfo.getScale().y * viewSize.height / boundRect.height()));

        tinfo.setOffset(new PointF(
                (bInfo.getOffset().x * viewSize.width - (viewSize.width - boundRect.right)) / boundRect.width(),
                (bInfo.getOffset().y * viewSize.height - (viewSize.height - boundRect.bottom)) / boundRect.height()
        ));

        return tinfo;
    }

    /**
     * Draws the four edges, a rotate handle bitmap beyond the middle of each edge and a bitmap on
     * each corner, all turned by the frame angle. Both loops use scale factors taken from the
     * rotate bitmap's dimensions.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mDoNotDraw) return;

        super.onDraw(canvas);

        canvas.drawLine(vertices[0].x, vertices[0].y, vertices[1].x, vertices[1].y, whitePaint);
        canvas.drawLine(vertices[1].x, vertices[1].y, vertices[2].x, vertices[2].y, whitePaint);
        canvas.drawLine(vertices[2].x, vertices[2].y, vertices[3].x, vertices[3].y, whitePaint);
        canvas.drawLine(vertices[3].x, vertices[3].y, vertices[0].x, vertices[0].y, whitePaint);

        PointF rotatePoints[] = new PointF[4];

        float bitmapSizePx = 22;
        bitmapSizePx = iRAppData.getDevicePixels(bitmapSizePx);
        float scaleFactorX = bitmapSizePx / mRotateBitmap.getWidth();
        float scaleFactorY = bitmapSizePx / mRotateBitmap.getHeight();
        // Half the drawn bitmap width. The points are offset by -dSize in frame axes and then
        // rotated, and each bitmap is rotated about its own top-left, so each bitmap's centre
        // lands on its handle or corner point.
        float dSize = mRotateBitmap.getWidth() * scaleFactorX * 0.5f;

        getRotatePointsWithOffset(rotatePoints, -dSize, -dSize);

        // blendInfo stores radians, while Matrix rotation takes degrees; positive is clockwise on
        // screen in both.
        float angleDegrees = blendInfo._angle * 180 / (float)Math.PI;
        int i;
        for (i = 0; i < 4; i++) {
            mDrawRotateMatrix.setTranslate(rotatePoints[i].x, rotatePoints[i].y);
            // Because of pre-concatenation, the bitmap is rotated first, then scaled, then
            // translated; the corner loop below scales before it rotates.
            mDrawRotateMatrix.preScale(scaleFactorX, scaleFactorY);
            mDrawRotateMatrix.preRotate(angleDegrees);

            canvas.drawBitmap(mRotateBitmap, mDrawRotateMatrix, mCornerPaint);
        }

        PointF verticesOffSet[] = new PointF[4];
        getVerticesWithOffset(verticesOffSet, -dSize, -dSize);
        for (i = 0; i < 4; i++) {
            mDrawRotateMatrix.setTranslate(verticesOffSet[i].x, verticesOffSet[i].y);
            mDrawRotateMatrix.preRotate(angleDegrees);
            mDrawRotateMatrix.preScale(scaleFactorX, scaleFactorY);

            canvas.drawBitmap(mCornerBitmaps[i], mDrawRotateMatrix, mCornerPaint);
        }

    }

    /**
     * Single-pointer events drive the hit-tested drag, while multi-pointer events only update
     * gestureCenter here. Every event then goes to all three detectors, the frame is written back
     * into blendInfo and redrawn, and true is returned so the view keeps receiving the rest of the
     * gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Masking drops the pointer index bits so the action compares by type alone.
        int actionCode = action & MotionEvent.ACTION_MASK;
        touchCount = event.getPointerCount();

        if (touchCount == 1) {
            if (actionCode == MotionEvent.ACTION_DOWN) {
                touchesBegan(event);
                //lock aspect ratio if enabled
                if (iRAppData.getAppData().mAspectLocked) {
                    // Any non-zero value locks; moveVertex uses the frame's current sides rather
                    // than this value.
                    aspectRatio = getAspectRatio();
                } else {
                    aspectRatio = 0;
                }
                snapToEdge = iRAppData.getAppData().mSnapToEdge;
            } else if (actionCode == MotionEvent.ACTION_MOVE) {
                touchesMove(event);
            } else if (actionCode == MotionEvent.ACTION_UP) {
                touchesEnd(event);
            }
        } else {
            // Only the first two pointers count toward the pivot.
            gestureCenter.x = (event.getX(0) + event.getX(1)) / 2;
            gestureCenter.y = (event.getY(0) + event.getY(1)) / 2;
        }

        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);
        mMoveDetector.onTouchEvent(event);

        // Once a second pointer appears, the single-pointer drag stays cancelled until the next
        // ACTION_DOWN: moveVertex ignores -2, and the final release is handled as a tap because -2
        // is not 0.
        if (touchCount > 1) movingVertex = -2;

        // Runs after the detectors, so their edits to vertices reach blendInfo on the same event.
        convertVerticesToBlendInfo();
        positionFrame();
        return true;
    }

    /**
     * Records the drag's reference point and what it hit. A miss gives -1, so a drag starting
     * anywhere off the corners and handles moves the whole frame.
     */
    void touchesBegan(MotionEvent event) {
        lastTouchPoint = new PointF(event.getX(), event.getY());
        movingVertex = getVertexAtPoint(lastTouchPoint);
    }

    void touchesMove(MotionEvent event) {

        PointF trenutni = new PointF(event.getX(), event.getY());

        // These hold the same PointF objects as vertices; moveVertex installs new objects instead
        // of editing them, so they keep the pre-move positions.
        PointF stareKord[] = new PointF[4];
        int i;
        for (i = 0; i < 4; i++) {
            stareKord[i] = vertices[i];
        }

        moveVertex(movingVertex, trenutni);

        // only advance the reference point on axes where the frame actually moved
        for (i = 0; i < 4; i++) {
            // Coordinates are compared after truncating to int, so movement within one whole pixel
            // counts as none and the next move measures from the older point. When a size clamp
            // holds the frame still, the reference likewise stays where it was.
            if ((int) vertices[i].x != (int) stareKord[i].x) lastTouchPoint.x = trenutni.x;
            if ((int) vertices[i].y != (int) stareKord[i].y) lastTouchPoint.y = trenutni.y;
        }
    }

    /**
     * A release of anything but the top-left corner is a tap. If it comes within 300 ms of the
     * previous release and more than 300 ms after the last multi-pointer gesture update, the
     * double tap is reported first. Example: releases at 1000 and 1200 ms with the last gesture at
     * 500 ms give 200 < 300 and 700 > 300, so it counts as a double tap. A drag that began on
     * corner 0 asks for an orthogonal rotation instead.
     */
    private void touchesEnd(MotionEvent event) {
        if (movingVertex != 0) {
            Calendar c = Calendar.getInstance();
            long miliseconds1 = c.getTimeInMillis();

            if (miliseconds1 - mLastTouchUpTime < 300 && miliseconds1 - mLastGestureTime > 300)
                mDelegate.transformViewDoubleTapped();

            mLastTouchUpTime = miliseconds1;

            mDelegate.transformViewTapped();
        } else {
            rotateOrthogonal();
        }
    }

    /**
     * Works out the next right angle and hands it to the delegate in radians; blendInfo is not
     * changed here. An angle already on a right angle steps 90 degrees clockwise, with 360
     * wrapping to 90. Any other angle snaps to the nearest right angle, with 270 expressed as -90.
     * Example: 100 degrees gives 90, and 300 gives -90, sent as -π/2.
     */
    private void rotateOrthogonal() {
        float newAngle = 0;
        float actAngle = blendInfo._angle * 180 / (float) Math.PI;
        // Angles from convertVerticesToBlendInfo lie between -90 and 270 degrees, so adding 360
        // once brings them into 0 to 360.
        if (actAngle < 0) actAngle += 360;

        if (isNumberCloseTo(actAngle, 0))
            newAngle = 90;
        else if (isNumberCloseTo(actAngle, 90))
            newAngle = 180;
        else if (isNumberCloseTo(actAngle, 180))
            newAngle = 270;
        else if (isNumberCloseTo(actAngle, 270))
            newAngle = 360;
        else if (isNumberCloseTo(actAngle, 360)) {
            newAngle = 90;
        } else if (actAngle <= 45)
            newAngle = 0;
        else if (actAngle <= 135)
            newAngle = 90;
        else if (actAngle <= 225)
            newAngle = 180;
        else if (actAngle <= 315)
            newAngle = -90;
        else
            newAngle = 0;

        newAngle = (float) (newAngle * Math.PI / 180);

        if (mDelegate != null)
            mDelegate.transformViewRotatedTo(newAngle);
    }

    /**
     * The tolerance is in degrees.
     */
    private boolean isNumberCloseTo(float actAngle, float destAngle) {
        return Math.abs(actAngle - destAngle) < 0.01;
    }

    /**
     * Rotates the touch, the last touch and the corners about the frame centre by minus the frame
     * angle, so corner drags become axis-aligned edits with dx and dy in frame axes, then rotates
     * the corners back. Values below -1 are ignored. Index 0 has no case, so a drag from the
     * top-left corner leaves the frame as it is. Rotate handles, 4 to 7, skip the axis-aligned
     * step and turn the screen corners directly.
     */
    void moveVertex(int vertexNo, PointF trenutni) {
        if (vertexNo < -1) return;

        PointF midPoint = new PointF(
                (vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);

        PointF trTrenutni;
        PointF trVertices[] = new PointF[4];
        PointF trLastTouchPoint;
        //transform points to axis aligned
        trTrenutni = rotatePoint(trenutni, midPoint, -blendInfo.getAngle());
        int vi;
        for (vi = 0; vi < 4; vi++) {
            trVertices[vi] = rotatePoint(vertices[vi], midPoint, -blendInfo.getAngle());
        }
        trLastTouchPoint = rotatePoint(lastTouchPoint, midPoint, -blendInfo.getAngle());

        float dx, dy;
        dx = trTrenutni.x - trLastTouchPoint.x;
        dy = trTrenutni.y - trLastTouchPoint.y;

        // ls is kMinSize, 10 px; hs is twenty times the larger view side.
        float hs = getMaxSize();
        float ls = getMinSize();

        // Width over height of the frame before this move; with aspect lock on, this ratio is
        // kept. Example: a 200 by 100 frame gives 2.
        float aspect = distanceOfPoints(trVertices[0], trVertices[1]) / distanceOfPoints(trVertices[0], trVertices[3]);

        switch (vertexNo) {

            //whole frame
            case -1:
                trVertices[0].x += dx;
                trVertices[0].y += dy;
                trVertices[1].x += dx;
                trVertices[1].y += dy;
                trVertices[2].x += dx;
                trVertices[2].y += dy;
                trVertices[3].x += dx;
                trVertices[3].y += dy;
                break;

            //top right
            case 1:
                // The right edge follows dx and the top edge follows dy while the left and bottom
                // edges stay put, so the clamps below move only the dragged edges.
                trVertices[1].x += dx;
                trVertices[1].y += dy;
                trVertices[0].y += dy;
                trVertices[2].x += dx;

                //limit to min size
                vi = 0;
                if (trVertices[1].x - trVertices[vi].x < ls) {
                    trVertices[1].x = trVertices[vi].x + ls;
                    trVertices[2].x = trVertices[vi].x + ls;
                }
                if (trVertices[2].y - trVertices[vi + 1].y < ls) {
                    trVertices[1].y = trVertices[2].y - ls;
                    trVertices[0].y = trVertices[2].y - ls;
                }

                //limit to max size
                if (trVertices[1].x - trVertices[vi].x > hs) {
                    trVertices[1].x = trVertices[vi].x + hs;
                    trVertices[2].x = trVertices[vi].x + hs;
                }
                if (trVertices[2].y - trVertices[vi + 1].y > hs) {
                    trVertices[1].y = trVertices[2].y - hs;
                    trVertices[0].y = trVertices[2].y - hs;
                }

                // aspect
                if (aspectRatio != 0) {
                    // The larger of dx and dy decides which side leads. A mostly horizontal drag
                    // keeps the new width and sets the height to width / aspect by moving the top
                    // edge; otherwise the height is kept and the width set to height * aspect.
                    // Example: aspect 2 and a new width of 300 give a height of 150.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        trVertices[1].y = trVertices[2].y -
                                distanceOfPoints(trVertices[vi], trVertices[vi + 1]) / aspect;
                        trVertices[vi].y = trVertices[vi + 1].y;
                    } else {
                        trVertices[1].x = trVertices[vi].x +
                                distanceOfPoints(trVertices[vi + 1], trVertices[vi + 2]) * aspect;
                        trVertices[2].x = trVertices[vi + 1].x;
                    }
                }
                break;

            //bottom right
            case 2:
                // The right and bottom edges follow the drag, so the clamps here push those edges
                // relative to the fixed top-left corner.
                trVertices[2].x += dx;
                trVertices[2].y += dy;
                trVertices[1].x += dx;
                trVertices[3].y += dy;

                //limit to min size
                vi = 0;
                if (trVertices[1].x - trVertices[vi].x < ls) {
                    trVertices[1].x = trVertices[vi].x + ls;
                    trVertices[2].x = trVertices[vi].x + ls;
                }
                if (trVertices[2].y - trVertices[vi + 1].y < ls) {
                    trVertices[2].y = trVertices[vi + 1].y + ls;
                    trVertices[3].y = trVertices[vi + 1].y + ls;
                }

                //limit to max size
                if (trVertices[1].x - trVertices[vi].x > hs) {
                    trVertices[1].x = trVertices[vi].x + hs;
                    trVertices[2].x = trVertices[vi].x + hs;
                }
                if (trVertices[2].y - trVertices[vi + 1].y > hs) {
                    trVertices[2].y = trVertices[vi + 1].y + hs;
                    trVertices[3].y = trVertices[vi + 1].y + hs;
                }

                // aspect
                if (aspectRatio != 0) {
                    // Same rule as the top-right case, but the bottom edge moves to fix the height
                    // and the right edge moves to fix the width.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        trVertices[2].y = trVertices[vi + 1].y +
                                distanceOfPoints(trVertices[vi], trVertices[vi + 1]) / aspect;
                        trVertices[3].y = trVertices[2].y;
                    } else {
                        trVertices[2].x = trVertices[3].x +
                                distanceOfPoints(trVertices[vi + 1], trVertices[vi + 2]) * aspect;
                        trVertices[1].x = trVertices[2].x;
                    }
                }
                break;

            //bottom left
            case 3:
                // The left and bottom edges follow the drag, so the width clamps move the left
                // edge against the fixed right edge and the height clamps move the bottom edge.
                trVertices[3].x += dx;
                trVertices[3].y += dy;
                trVertices[0].x += dx;
                trVertices[2].y += dy;

                //limit to min size
                vi = 0;
                if (trVertices[1].x - trVertices[vi].x < ls) {
                    trVertices[3].x = trVertices[vi + 1].x - ls;
                    trVertices[0].x = trVertices[vi + 1].x - ls;
                }
                if (trVertices[2].y - trVertices[vi + 1].y < ls) {
                    trVertices[2].y = trVertices[vi + 1].y + ls;
                    trVertices[3].y = trVertices[vi + 1].y + ls;
                }

                //limit to max size
                if (trVertices[1].x - trVertices[vi].x > hs) {
                    trVertices[3].x = trVertices[vi + 1].x - hs;
                    trVertices[0].x = trVertices[vi + 1].x - hs;
                }
                if (trVertices[2].y - trVertices[vi + 1].y > hs) {
                    trVertices[2].y = trVertices[vi + 1].y + hs;
                    trVertices[3].y = trVertices[vi + 1].y + hs;
                }

                // aspect
                if (aspectRatio != 0) {
                    // Width-led drags move the bottom edge; height-led drags move the left edge so
                    // that the width equals height * aspect.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        trVertices[3].y = trVertices[vi + 1].y +
                                distanceOfPoints(trVertices[vi], trVertices[vi + 1]) / aspect;
                        trVertices[2].y = trVertices[3].y;
                    } else {
                        trVertices[3].x = trVertices[2].x -
                                distanceOfPoints(trVertices[vi + 1], trVertices[vi + 2]) * aspect;
                        trVertices[0].x = trVertices[3].x;
                    }
                }
                break;

            //rotation
            case 4:
            case 5:
            case 6:
            case 7:
                // The angle the touch swept around the frame centre since the last point;
                // rotatePoint then turns each screen corner by that same amount in the finger's
                // direction.
                float rAngle = angleOfVertex(midPoint, lastTouchPoint, trenutni);
                for (int i = 0; i < 4; i++) {
                    vertices[i] = rotatePoint(vertices[i], midPoint, rAngle);
                }
                break;
        }

        // Corner and whole-frame edits were made in frame axes, so rotating back by the frame
        // angle returns them to the screen; the rotation cases have already updated vertices.
        if (vertexNo < 4) {
            for (int ii = 0; ii < 4; ii++) {
                vertices[ii] = rotatePoint(trVertices[ii], midPoint, blendInfo.getAngle());
            }
        }

        // Only whole-frame drags snap, and only after the back-rotation, so snapping works on
        // screen positions.
        if (vertexNo == -1) {
            snapFrameToEdge();
        }
    }

    /**
     * Corners take priority: the nearest corner within kMaxHitDistance gives 0 to 3. Failing that,
     * the nearest rotate handle within the same radius gives 4 to 7 (top, right, bottom, left
     * handle), and otherwise the result is -1. With zoomScale 1 the radius is 60 px, so a touch 50
     * px from a corner and 10 px from a handle still picks the corner.
     */
    int getVertexAtPoint(PointF point) {
        float kMaxHitDistance = 60 / zoomScale;

        float distanceArray[] = new float[4];

        for (int i = 0; i < 4; i++) {
            distanceArray[i] = distanceOfPoints(point, vertices[i]);
        }

        int indeks = -1;
        float minDist = 99999999;
        for (int j = 0; j < 4; j++) {
            if (distanceArray[j] < minDist) {
                minDist = distanceArray[j];
                indeks = j;
            }
        }

        if (minDist <= kMaxHitDistance) return indeks;

        //rotation points
        PointF rotatePoints[] = new PointF[4];
        getRotatePoints(rotatePoints);
        for (int i = 0; i < 4; i++) {
            distanceArray[i] = distanceOfPoints(point, rotatePoints[i]);
        }

        indeks = -1;
        minDist = 99999999;
        for (int j = 0; j < 4; j++) {
            if (distanceArray[j] < minDist) {
                minDist = distanceArray[j];
                indeks = j;
            }
        }

        return minDist <= kMaxHitDistance ? indeks + 4 : -1;
    }

    /**
     * Shifts every corner in place by the given width and height.
     */
    void moveFrame(iRSize dl) {
        for (int i = 0; i < 4; i++) {
            vertices[i].x += dl.width;
            vertices[i].y += dl.height;
        }
    }

    /**
     * Top edge length over right edge length, measured along the sides as they stand, rotated or
     * not.
     */
    public float getAspectRatio() {
        float sirina = distanceOfPoints(vertices[0], vertices[1]);
        float visina = distanceOfPoints(vertices[1], vertices[2]);

        return sirina / visina;
    }

    /**
     * Tests the four corners and the centre against the image rect's left edge, right edge and
     * centre x, and its top edge, bottom edge and centre y. Each axis takes the smallest shift
     * among the five points, which can come from different points, and drops it if it exceeds a
     * fortieth of the view width. Example: a view 1000 wide gives a 25 px limit; a corner 12 px
     * left of the image's left edge moves the frame 12 px right, while a nearest shift of 30 px
     * leaves that axis alone.
     */
    void snapFrameToEdge() {
        if (!snapToEdge || mImageRect == null) return;

        float maxAllowedDistance = viewSize.width / 40;

        PointF midPoint = new PointF(
                (vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);

        iRSize snapDistances[] = new iRSize[5];

        for (int i = 0; i < 4; i++) {
            snapDistances[i] = getSnapDistanceFrom(vertices[i]);
        }
        snapDistances[4] = getSnapDistanceFrom(midPoint);

        // A sentinel above any ordinary shift, so the first point's values replace it.
        iRSize finalDistance = new iRSize(999999, 999999);
        for (int i = 0; i < 5; i++) {
            if (Math.abs(snapDistances[i].width) < Math.abs(finalDistance.width)) {
                finalDistance.width = snapDistances[i].width;
            }
            if (Math.abs(snapDistances[i].height) < Math.abs(finalDistance.height)) {
                finalDistance.height = snapDistances[i].height;
            }
        }

        if (finalDistance.width > maxAllowedDistance || finalDistance.width < -maxAllowedDistance) {
            finalDistance.width = 0;
        }
        if (finalDistance.height > maxAllowedDistance || finalDistance.height < -maxAllowedDistance) {
            finalDistance.height = 0;
        }

        if (!finalDistance.isSizeZero())
            moveFrame(finalDistance);
    }

    /**
     * Returns the signed shift that would put the point on the nearest line of each axis, positive
     * meaning right or down. A tie between the two edges goes to the right or bottom edge, and the
     * centre line wins only when strictly nearer.
     */
    iRSize getSnapDistanceFrom(PointF point) {
        float snapDistanceL = -(point.x - mImageRect.left);
        float snapDistanceR = mImageRect.right - point.x;
        float snapDistanceX = Math.abs(snapDistanceL) < Math.abs(snapDistanceR) ? snapDistanceL : snapDistanceR;

        float snapDistanceT = -(point.y - mImageRect.top);
        float snapDistanceB = (mImageRect.bottom - point.y);
        float snapDistanceY = Math.abs(snapDistanceT) < Math.abs(snapDistanceB) ? snapDistanceT : snapDistanceB;

        snapDistanceR = (mImageRect.left + mImageRect.right) / 2 - point.x;
        snapDistanceB = (mImageRect.top + mImageRect.bottom) / 2 - point.y;
        if (Math.abs(snapDistanceR) < Math.abs(snapDistanceX))
            snapDistanceX = snapDistanceR;

        if (Math.abs(snapDistanceB) < Math.abs(snapDistanceY))
            snapDistanceY = snapDistanceB;

        return new iRSize(snapDistanceX, snapDistanceY);
    }

    /**
     * If either side is under the minimum, scales the frame about midPoint so the shorter side
     * becomes exactly the minimum, keeping the ratio. Example: a 5 by 20 frame with a minimum of
     * 10 scales by 2 to 10 by 40.
     */
    void limitVerticesToMinFromCenter(PointF midPoint) {
        float widthL = distanceOfPoints(vertices[0], vertices[1]);
        float heightL = distanceOfPoints(vertices[0], vertices[3]);

        float kMinRectSize = getMinSize();

        if (widthL >= kMinRectSize && heightL >= kMinRectSize) return;

        float minSize = Math.min(widthL, heightL);
        float deltaScale = kMinRectSize / minSize;
        for (int i = 0; i < 4; i++) {
            vertices[i] = scalePoint(vertices[i], midPoint, deltaScale);
        }
    }

    /**
     * If either side reaches the maximum, scales the frame about midPoint so the longer side
     * equals the maximum, keeping the ratio.
     */
    void limitVerticesToMaxFromCenter(PointF midPoint) {
        float widthL = distanceOfPoints(vertices[0], vertices[1]);
        float heightL = distanceOfPoints(vertices[0], vertices[3]);

        float kMaxRectSize = getMaxSize();

        if (widthL < kMaxRectSize && heightL < kMaxRectSize) return;

        float maxSize = Math.max(widthL, heightL);
        float deltaScale = kMaxRectSize / maxSize;
        for (int i = 0; i < 4; i++) {
            vertices[i] = scalePoint(vertices[i], midPoint, deltaScale);
        }
    }

    /**
     * Example: a 1080 by 1920 view gives 1920 * 20 = 38400 px.
     */
    float getMaxSize() {
        float maxSizePX = Math.max(viewSize.width, viewSize.height) * kMaxScaleFactor;

        return maxSizePX;
    }

    float getMinSize() {
        return kMinSize;
    }

    /**
     * Moves the point along its line from midPoint by the factor, working in polar form:
     * angleOfPoint supplies the angle and quadrant, the radius is scaled, and the quadrant
     * restores the signs with screen y pointing down. Example: a point 3 right of and 4 above the
     * centre, scaled by 2, ends 6 right and 8 above.
     */
    PointF scalePoint(PointF startPoint, PointF midPoint, float scale) {
        int quadrant[] = new int[2];
        float r = distanceOfPoints(startPoint, midPoint);
        // The angle is the angle within the quadrant, from 0 to pi/2, and the signs come from the
        // quadrant. A point lying exactly on an axis through the centre counts to the quadrant on
        // its positive side.
        float theta = angleOfPoint(startPoint, midPoint, quadrant);

        //scale
        r = r * scale;
        float x = r * (float) Math.cos(theta);
        float y = r * (float) Math.sin(theta);

        PointF finalPoint = new PointF(startPoint.x, startPoint.y);
        switch (quadrant[0]) {
            case 0:
                finalPoint = new PointF(midPoint.x + x, midPoint.y - y);
                break;
            case 1:
                finalPoint = new PointF(midPoint.x - x, midPoint.y - y);
                break;
            case 2:
                finalPoint = new PointF(midPoint.x - x, midPoint.y + y);
                break;
            case 3:
                finalPoint = new PointF(midPoint.x + x, midPoint.y + y);
                break;
        }

        return finalPoint;
    }

    /**
     * Measures the point's angle anticlockwise on screen from the rightward direction, using the
     * far-right xPoint on the centre's row as that direction, subtracts angle and rebuilds the
     * point, subtracting y because screen y grows downward. A positive angle therefore turns
     * clockwise on screen. Example: a point r to the right with angle π/2 gets theta -π/2 and
     * lands r below the centre.
     */
    PointF rotatePoint(PointF startPoint, PointF midPoint, float angle) {
        float r = distanceOfPoints(startPoint, midPoint);
        PointF xPoint = new PointF(99999999, midPoint.y);
        float theta = angleOfVertex(midPoint, startPoint, xPoint);

        //rotate
        theta = theta - angle;

        float x = r * (float) Math.cos(theta);
        float y = r * (float) Math.sin(theta);

        return new PointF(midPoint.x + x, midPoint.y - y);
    }

    float distanceOfPoints(PointF p1, PointF p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Returns the angle to the horizontal, from 0 to π/2, and writes the quadrant into
     * quadrant[0]: 0 right and above, 1 left and above, 2 left and below, 3 right and below, with
     * dy measured upward. A zero dx is replaced by a tiny value so the division stays finite and
     * gives about π/2.
     */
    float angleOfPoint(PointF point, PointF midPoint, int quadrant[]) {
        float dx = point.x - midPoint.x;
        float dy = midPoint.y - point.y;
        float dxD = dx;
        if (dxD == 0) dxD = (float) 0.00001;

        float theta = (float) Math.atan(Math.abs(dy) / Math.abs(dxD));

        //find quadrant
        if (dx >= 0 && dy >= 0) quadrant[0] = 0;
        else if (dx < 0 && dy >= 0) quadrant[0] = 1;
        else if (dx < 0 && dy < 0) quadrant[0] = 2;
        else if (dx >= 0 && dy < 0) quadrant[0] = 3;

        return theta;
    }

    /**
     * Returns how far p1's direction from midPoint lies from p2's, positive when p1 is
     * anticlockwise of p2 on screen. The difference is not normalised and can exceed ±π, but turns
     * that differ by 2π give the same rotation.
     */
    float angleOfVertex(PointF midPoint, PointF p1, PointF p2) {
        //points are reversed due to Y flip!

        float theta1 = (float) Math.atan2(p1.x - midPoint.x, p1.y - midPoint.y);
        float theta2 = (float) Math.atan2(p2.x - midPoint.x, p2.y - midPoint.y);

        return theta1 - theta2;
    }

    /**
     * Handle points 40 / zoomScale px outside the middle of the top, right, bottom and left edges,
     * in that order, placed in frame axes and then rotated with the frame; getVertexAtPoint maps
     * them to 4 to 7.
     */
    void getRotatePoints(PointF rotatePoints[]) {
        PointF trVertices[] = new PointF[4];
        PointF midPoint = new PointF(
                (vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);

        //transform points to axis aligned
        int vi;
        for (vi = 0; vi < 4; vi++) {
            trVertices[vi] = rotatePoint(vertices[vi], midPoint, -blendInfo.getAngle());
        }

        float offsetPx = 40;
        offsetPx = offsetPx / zoomScale;
        rotatePoints[0] = new PointF((trVertices[0].x + trVertices[1].x) / 2, trVertices[0].y - offsetPx);
        rotatePoints[1] = new PointF(trVertices[1].x + offsetPx, (trVertices[1].y + trVertices[2].y) / 2);
        rotatePoints[2] = new PointF((trVertices[3].x + trVertices[2].x) / 2, trVertices[3].y + offsetPx);
        rotatePoints[3] = new PointF(trVertices[0].x - offsetPx, (trVertices[0].y + trVertices[3].y) / 2);

        for (vi = 0; vi < 4; vi++) {
            rotatePoints[vi] = rotatePoint(rotatePoints[vi], midPoint, blendInfo.getAngle());
        }
    }

    /**
     * The same handles, but dx and dy are added in frame axes before rotating back, so the shift
     * turns with the frame; onDraw uses these as bitmap top-left points.
     */
    void getRotatePointsWithOffset(PointF rotatePoints[], float dx, float dy) {
        PointF trVertices[] = new PointF[4];
        PointF midPoint = new PointF(
                (vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);

        //transform points to axis aligned
        int vi;
        for (vi = 0; vi < 4; vi++) {
            trVertices[vi] = rotatePoint(vertices[vi], midPoint, -blendInfo.getAngle());
        }

        float offsetPx = 40;
        offsetPx = offsetPx / zoomScale;
        rotatePoints[0] = new PointF((trVertices[0].x + trVertices[1].x) / 2 + dx, trVertices[0].y - offsetPx + dy);
        rotatePoints[1] = new PointF(trVertices[1].x + dx + offsetPx, (trVertices[1].y + trVertices[2].y) / 2 + dy);
        rotatePoints[2] = new PointF((trVertices[3].x + trVertices[2].x) / 2 + dx, trVertices[3].y + offsetPx + dy);
        rotatePoints[3] = new PointF(trVertices[0].x + dx - offsetPx, (trVertices[0].y + trVertices[3].y) / 2 + dy);

        for (vi = 0; vi < 4; vi++) {
            rotatePoints[vi] = rotatePoint(rotatePoints[vi], midPoint, blendInfo.getAngle());
        }
    }

    /**
     * Corners shifted by dx and dy in frame axes and then rotated back; onDraw places the corner
     * bitmaps from these.
     */
    void getVerticesWithOffset(PointF verticesOut[], float dx, float dy) {
        PointF trVertices[] = new PointF[4];
        PointF midPoint = new PointF(
                (vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);

        //transform points to axis aligned
        int vi;
        for (vi = 0; vi < 4; vi++) {
            trVertices[vi] = rotatePoint(vertices[vi], midPoint, -blendInfo.getAngle());
        }

        verticesOut[0] = new PointF(trVertices[0].x + dx, trVertices[0].y + dy);
        verticesOut[1] = new PointF(trVertices[1].x + dx, trVertices[1].y + dy);
        verticesOut[2] = new PointF(trVertices[2].x + dx, trVertices[2].y + dy);
        verticesOut[3] = new PointF(trVertices[3].x + dx, trVertices[3].y + dy);

        for (vi = 0; vi < 4; vi++) {
            verticesOut[vi] = rotatePoint(verticesOut[vi], midPoint, blendInfo.getAngle());
        }
    }

    /**
     * The angle is the direction of the right edge's midpoint from the centre, measured clockwise
     * from rightward, and lies between -π/2 and 3π/2. Un-rotating the bottom-right corner gives
     * the offsets as the fractions of the view to its right and below it. Scale is the top edge
     * over the view width and the right edge over the view height. Example: a 1000 by 800 view
     * with the unrotated bottom-right at (900, 640) gives offset (0.1, 0.2).
     */
    void convertVerticesToBlendInfo() {
        //angle
        PointF midPoint = new PointF((vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);
        PointF rightMidPoint = new PointF(
                (vertices[1].x + vertices[2].x) / 2,
                (vertices[1].y + vertices[2].y) / 2);
        PointF xPoint = new PointF(99999999, midPoint.y);
        float angle = angleOfVertex(midPoint, xPoint, rightMidPoint);

        PointF bottomRightPoint = rotatePoint(vertices[2], midPoint, -angle);

        //scale
        blendInfo.setAngle(angle);
        blendInfo.setOffset(new PointF((viewSize.width - bottomRightPoint.x) / viewSize.width,
                (viewSize.height - bottomRightPoint.y) / viewSize.height));
        blendInfo.setScale(new PointF(
                distanceOfPoints(vertices[0], vertices[1]) / viewSize.width,
                distanceOfPoints(vertices[1], vertices[2]) / viewSize.height));
    }

    /**
     * Inverse of convertVerticesToBlendInfo: the offset fixes the unrotated bottom-right corner,
     * the scale gives the size, and the rectangle is turned about its centre. Example: a 1000 by
     * 800 view with scale (0.5, 0.5) and offset (0.1, 0.2) gives a 500 by 400 frame from (400,
     * 240) to (900, 640) before rotation. Needs viewSize.
     */
    void convertBlendInfoToVerices() {
        //view sized set
        PointF sizePT = new PointF(
                viewSize.width * blendInfo.getScale().x,
                viewSize.height * blendInfo.getScale().y);

        //bottom right and top left
        PointF orginPoint = new PointF(
                viewSize.width * (1 - blendInfo.getOffset().x) - sizePT.x,
                viewSize.height * (1 - blendInfo.getOffset().y) - sizePT.y);

        vertices[0] = orginPoint;
        vertices[1] = new PointF(orginPoint.x + sizePT.x, orginPoint.y);
        vertices[2] = new PointF(orginPoint.x + sizePT.x, orginPoint.y + sizePT.y);
        vertices[3] = new PointF(orginPoint.x, orginPoint.y + sizePT.y);

        //rotate
        PointF midPoint = new PointF((vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);
        int ii;
        for (ii = 0; ii < 4; ii++) {
            vertices[ii] = rotatePoint(vertices[ii], midPoint, blendInfo.getAngle());
        }
    }

    /**
     * getImageRect is read after transformViewSized on each size change; transformViewRotatedTo
     * gets a target angle in radians when a drag from the top-left corner is released; the two tap
     * callbacks come from touchesEnd.
     */
    public interface ITransformViewDelegate {

        public RectF getImageRect();

        public void transformViewSized();

        public void transformViewRotatedTo(float newAngle);

        public void transformViewTapped();

        public void transformViewDoubleTapped();

    }

    /**
     * Scales the corners about gestureCenter by the detector's factor, then clamps: growth is
     * checked against the maximum, and a factor of 1 or less against the minimum.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            for (int i = 0; i < 4; i++) {
                vertices[i] = scalePoint(vertices[i], gestureCenter, detector.getScaleFactor());
            }

            // keep the frame within the min / max size
            if (detector.getScaleFactor() > 1)
                limitVerticesToMaxFromCenter(gestureCenter);
            else
                limitVerticesToMinFromCenter(gestureCenter);

            // update last gesture time
            Calendar c = Calendar.getInstance();
            mLastGestureTime = c.getTimeInMillis();

            return true;
        }

    }

    /**
     * Turns the corners about gestureCenter by the detector's degree delta, negated and converted
     * to radians for rotatePoint.
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            float rotateAngle = detector.getRotationDegreesDelta();
            for (int i = 0; i < 4; i++) {
                vertices[i] = rotatePoint(vertices[i], gestureCenter, -rotateAngle * (float)Math.PI / 180);
            }

            // update last gesture time
            Calendar c = Calendar.getInstance();
            mLastGestureTime = c.getTimeInMillis();

            return true;
        }

    }

    /**
     * Translates the frame by the focus delta only while two or more pointers are down;
     * single-pointer dragging is handled by touchesMove.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF d = detector.getFocusDelta();

            if (touchCount >= 2) {
                for (int i = 0; i < 4; i++) {
                    vertices[i].x += d.x;
                    vertices[i].y += d.y;
                }

                // update last gesture time
                Calendar c = Calendar.getInstance();
                mLastGestureTime = c.getTimeInMillis();
            }

            return true;
        }

    }

}
