/*
 * Turns touch input into a zoom level and a content offset that other code reads from the public
 * fields; the view draws nothing itself. Every event goes to a pinch detector and a move detector.
 * Pinches scale about the midpoint of the first two pointers, and moves pan only while two or more
 * fingers are down. Both update mScrollViewCenter, derive contentOffset as that centre minus half
 * the view size, and clamp it to boundingRect. When the delegate allows, a quick second
 * single-finger tap toggles between a fourfold zoom at the tap and no zoom. onSizeChanged must run
 * before any gesture, since it creates mViewSize and mScrollViewCenter.
 */
package com.jalvorix.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalvorix.generic.MoveGestureDetector;
import com.jalvorix.generic.iRSize;

import java.util.Calendar;

public class iRScrollView extends View {
    
    private ScaleGestureDetector mScaleDetector;
    private MoveGestureDetector mMoveDetector;
    /**
     * Gestures keep contentOffset equal to mScrollViewCenter minus half the view size, before
     * clamping; mScrollViewCenter stays null until the first onSizeChanged.
     */
    public PointF contentOffset, mScrollViewCenter;
    /**
     * Midpoint of the first two pointers, refreshed on each multi-touch event and used as the
     * pivot for pinches.
     */
    private PointF gestureCenter;
    private iRSize mViewSize;
    /**
     * minZoomScale is never assigned in this class, so until other code sets it the Java default
     * of 0 is the only lower bound.
     */
    public float zoomScale, minZoomScale;
    /**
     * Upper clamp applied in onScale; being public and static, a change affects every instance.
     */
    public static float kMaxZoomScale = 30.0f;
    /**
     * Pointer count of the latest event; MoveListener pans only while it is at least 2.
     */
    private int touchCount;
    /**
     * Milliseconds of the last single-finger lift and of the last scale or pan step, compared to
     * detect a double tap that does not follow a gesture.
     */
    private long mLastTouchUpTime, mLastGestureTime;
    /**
     * Content bounds at zoom 1; null disables clamping in boundContentOffset.
     */
    public RectF boundingRect;
    public IScrollViewDelegate mDelegate;
    public IScrollViewChildDelegate mChildDelegate;
    
    public iRScrollView(Context context) {
        super(context);
        setupGestureRecognizers(context);
        // mScrollViewCenter is still null here, so resetZoom leaves it for onSizeChanged to
        // create.
        resetZoom();
        gestureCenter = new PointF(0, 0);
    }
    
    /**
     * Returns to scale 1 with zero offset; the centre is recomputed from the current size with
     * integer halving, but only once it exists.
     */
    public void resetZoom() {
        zoomScale = 1.0f;
        contentOffset = new PointF(0, 0);
        gestureCenter = new PointF(0, 0);
        if (mScrollViewCenter != null)
            mScrollViewCenter = new PointF(getWidth()/2, getHeight()/2);
    }
    
    /**
     * Sets scale 4 and an offset of 4 × (half the view size − the touch point) on each axis; for a
     * 400-wide view and x = 100 that is 4*200 − 4*100 = 400, and the centre x becomes 400 + 200 =
     * 600. Needs mViewSize and mScrollViewCenter from onSizeChanged.
     */
    private void zoomInto(float x, float y) {
        resetZoom();
        zoomScale = 4.0f;
        contentOffset = new PointF(zoomScale*mViewSize.width/2 - zoomScale*x, zoomScale*mViewSize.height/2 - zoomScale*y);
        mScrollViewCenter.x = contentOffset.x + mViewSize.width/2.0f;
        mScrollViewCenter.y = contentOffset.y + mViewSize.height/2.0f;
    }
    
    //adds gesture recognizers
    private void setupGestureRecognizers(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mMoveDetector = new MoveGestureDetector(context, new MoveListener());
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewSize = new iRSize(w, h);
        
        // The first size only creates the centre at the view middle, with integer halving.
        if (mScrollViewCenter == null) {
            mScrollViewCenter = new PointF(w/2, h/2);
        } else {
            // Rescales the offset and the centre by the size ratio new/old, for example
            // 100 * 400 / 200 = 200 when the width grows from 200 to 400, so the centre stays
            // contentOffset plus half the view size.
            contentOffset.x = contentOffset.x*w/oldw;
            contentOffset.y = contentOffset.y*h/oldh;
            mScrollViewCenter.x = mScrollViewCenter.x*w/oldw;
            mScrollViewCenter.y = mScrollViewCenter.y*h/oldh;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        
        final int action = ev.getAction();
        // Masking strips the pointer index, so multi-touch actions compare against the base codes.
        final int actionCode = action & MotionEvent.ACTION_MASK;
        // Stored for MoveListener, which runs inside mMoveDetector.onTouchEvent below.
        touchCount = ev.getPointerCount();
        
        if (ev.getPointerCount() == 1) {
            //if one finger, don't do scale/move, but still implement touchBegan and touchesMove of subclass
            if (actionCode == MotionEvent.ACTION_DOWN) {
                touchesBegan(ev);
            } else if (actionCode == MotionEvent.ACTION_MOVE) {
                touchesMove(ev);
            } else if (actionCode == MotionEvent.ACTION_UP) {
                Calendar c = Calendar.getInstance();
                long milisecons = c.getTimeInMillis();
                // A lift is a double tap when it comes under 300 ms after the previous lift and
                // over 300 ms after the last pinch or pan step; lifts at 1000 and 1250 with the
                // last gesture at 600 qualify.
                if (milisecons - mLastTouchUpTime < 300 && milisecons - mLastGestureTime > 300
                        && mDelegate != null && mDelegate.shouldDoubleTapZoom()) { //double click = zoom
                    
                    float startZoom = this.zoomScale;
                    PointF startPoint = new PointF(this.contentOffset.x, this.contentOffset.y);
                    
                    // Exact comparison: any other zoom, larger or smaller than 1, resets instead
                    // of zooming in.
                    if (this.zoomScale == 1.0) {
                        zoomInto((ev.getX(0)), (ev.getY(0)));
                    } else {
                        resetZoom();
                    }
                    
                    float endZoom = this.zoomScale;
                    PointF endPoint = new PointF(this.contentOffset.x, this.contentOffset.y);
                    
                    // The fields already hold the end state; the delegate gets both states so it
                    // can animate between them.
                    mDelegate.animateToZoomScale(startZoom, startPoint, endZoom, endPoint);
                }
                // Recorded on every single-finger lift, double tap or not, so a third quick tap
                // can toggle again.
                mLastTouchUpTime = milisecons;
            }
        } else {
            //if two or more fingers, do move/scale gesture
            gestureCenter.x = (ev.getX(0) + ev.getX(1))/2;
            gestureCenter.y = (ev.getY(0) + ev.getY(1))/2;
        }
        
        //do scale/move gestures
        mScaleDetector.onTouchEvent(ev);
        mMoveDetector.onTouchEvent(ev);
        
        if (ev.getPointerCount() == 1) {
            // Fires on every single-finger lift, whether or not the zoom actually changed.
            if (actionCode == MotionEvent.ACTION_UP && mDelegate != null)
                mDelegate.zoomChanged(); //notify the delegate
            // Only single-pointer events reach the child delegate.
            if (mChildDelegate != null)
                mChildDelegate.onScrollViewTouchEvent(ev);
        }
        
        // Returning true claims the gesture, so the view keeps receiving its later events.
        return true;
    }
    
    /**
     * Empty hooks for single-finger down and move; they are package-private, so an overriding
     * subclass must share the package.
     */
    void touchesBegan(MotionEvent ev) {
    }
    
    void touchesMove(MotionEvent ev) {
    }
    
    // scales the distance of point from centerPoint by scaleAmount
    PointF scalePoint(PointF point, PointF centerPoint, float scaleAmount) {
        // Rebuilds the offset from its length and its angle to the horizontal: for point (-3, 4)
        // around (0, 0) with scale 2, the length 5 becomes 10, the quadrant is 2, and the result
        // is (-6, 8).
        int quadrant[] = new int[2];
        float mag = distanceOfPoints(point, centerPoint);
        float theta = angleOfPoint(point, centerPoint, quadrant);
        mag *= scaleAmount;
        float xDist = mag * (float) Math.cos(theta);
        float yDist = mag * (float) Math.sin(theta);
        PointF newPoint = new PointF(point.x, point.y);
        
        // A point lying on an axis counts to the quadrant on its positive side.
        switch(quadrant[0]) {
            // Quadrant 0 is right and up on screen, so y is subtracted because screen y grows
            // downward.
            case 0:
                newPoint = new PointF(centerPoint.x + xDist, centerPoint.y - yDist);
                break;
            case 1:
                newPoint = new PointF(centerPoint.x - xDist, centerPoint.y - yDist);
                break;
            case 2:
                newPoint = new PointF(centerPoint.x - xDist, centerPoint.y + yDist);
                break;
            case 3:
                newPoint = new PointF(centerPoint.x + xDist, centerPoint.y + yDist);
                break;
            default:
                break;
        }
        
        return newPoint;
    }
    
    float distanceOfPoints(PointF point1, PointF point2) {
        return (float) Math.sqrt( (point1.x - point2.x)*(point1.x - point2.x) + (point1.y - point2.y)*(point1.y - point2.y));
    }
    
    /**
     * Returns the angle in [0, π/2] between the offset and the horizontal, from absolute values,
     * and writes the quadrant (0 to 3, counter-clockwise from right-up) into quadToReturn[0]; y is
     * negated so up counts as positive.
     */
    float angleOfPoint(PointF point, PointF centerPoint, int quadToReturn[]) {
        float dX = (point.x - centerPoint.x);
        float dY = -(point.y - centerPoint.y);
        float div;
        float theta;
        
        // A tiny divisor for a vertical offset gives an angle near π/2, or 0 when the points
        // coincide.
        if (dX == 0) 
            div = (float) .00001;
        else
            div = dX;
        theta = (float) Math.atan(Math.abs(dY)/Math.abs(div));
        
        if (dX >= 0 && dY >= 0)
            quadToReturn[0] = 0;
        else if (dX < 0 && dY >= 0)
            quadToReturn[0] = 1;
        else if (dX < 0 && dY < 0)
            quadToReturn[0] = 2;
        else if (dX >= 0 && dY < 0)
            quadToReturn[0] = 3;
        
        return theta;
    }
    
    private class ScaleListener 
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so multiplying accumulates it;
            // the same factor scales the centre below.
            zoomScale *= detector.getScaleFactor();
            
            // max zoom constraint
            if (zoomScale > kMaxZoomScale) {
                zoomScale = kMaxZoomScale;
                
            } else if (zoomScale >= minZoomScale) {
                // Scaling the centre about the pinch midpoint keeps the content under the fingers
                // fixed. A pinch that passes the minimum, like one past the maximum, only clamps
                // the scale and leaves the offset unchanged.
                mScrollViewCenter = scalePoint(mScrollViewCenter, gestureCenter, detector.getScaleFactor());
                contentOffset.x = mScrollViewCenter.x - mViewSize.width/2.0f;
                contentOffset.y = mScrollViewCenter.y - mViewSize.height/2.0f;
                boundContentOffset();
            }
            
            // zoom boundaries
            if (zoomScale < minZoomScale)
                zoomScale = minZoomScale;
            
            // Marks a gesture, so a lift right after it is not read as a double tap.
            Calendar c = Calendar.getInstance();
            mLastGestureTime = c.getTimeInMillis();
            return true;
        }
        
    }
    
    private class MoveListener 
            extends MoveGestureDetector.SimpleOnMoveGestureListener {
        
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }
        
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (touchCount >= 2) {
                PointF d = detector.getFocusDelta();
                mScrollViewCenter.x += d.x;
                mScrollViewCenter.y += d.y;
                // The offset is derived from the moved centre, as on every other path.
                contentOffset.x = mScrollViewCenter.x - mViewSize.width/2.0f;
                contentOffset.y = mScrollViewCenter.y - mViewSize.height/2.0f;
                
                boundContentOffset();
                
                Calendar c = Calendar.getInstance();
                mLastGestureTime = c.getTimeInMillis();
            }
            
            return true;
        }
        
    }
    // bound the content offset to the boundingRect
    private void boundContentOffset() {
        // Scales the bounds by zoomScale and limits each axis to ±(scaled size − view size)/2; if
        // the bounds are relatively wider than the frame, the y limits widen by boundingRect.top
        // on both sides, otherwise the x limits by left. Width 200 at zoom 4 in a 400-wide view
        // allows x from −200 to 200; when the scaled size is smaller than the view, max runs last
        // and pins the offset.
        if (boundingRect != null) {
            float boundWidth = boundingRect.width()*zoomScale;
            float boundHeight = boundingRect.height()*zoomScale;
            float boundAspectRatio = boundingRect.width() / boundingRect.height();
            float frameAspectRatio = (float)getWidth() / (float)getHeight();
            if (boundAspectRatio >= frameAspectRatio) {
                contentOffset.x = Math.min(contentOffset.x, (boundWidth - getWidth())/2);
                contentOffset.y = Math.min(contentOffset.y, boundingRect.top + (boundHeight - getHeight())/2);
                contentOffset.x = Math.max(contentOffset.x,-(boundWidth - getWidth())/2);
                contentOffset.y = Math.max(contentOffset.y,-boundingRect.top   - (boundHeight - getHeight())/2);                    
            } else {
                contentOffset.x = Math.min(contentOffset.x, boundingRect.left   + (boundWidth - getWidth())/2);
                contentOffset.y = Math.min(contentOffset.y, (boundHeight - getHeight())/2);
                contentOffset.x = Math.max(contentOffset.x,-boundingRect.left - (boundWidth - getWidth())/2);
                contentOffset.y = Math.max(contentOffset.y,-(boundHeight - getHeight())/2);                    
            }
        }
    }    
    // delegate interface to handle cases when the zoom is changed by the user.
    public interface IScrollViewDelegate {
        void zoomChanged();
        /**
         * Gates double-tap zoom; asked only on a qualifying second lift.
         */
        boolean shouldDoubleTapZoom();
        /**
         * Receives the zoom and offset before and after a double tap; the view's fields already
         * hold the end values.
         */
        void animateToZoomScale(float startZoom, PointF startPoint,
                                float endZoom, PointF endPoint);
    }
    
    // gesture passthrough for child
    public interface IScrollViewChildDelegate {
        /**
         * Receives only single-pointer events, after both detectors have processed them.
         */
        void onScrollViewTouchEvent(MotionEvent ev);
    }
}
