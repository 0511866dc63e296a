/*
 * Lets the user edit a four-corner quad over the image that places a drop shadow. Touches and
 * pinch, rotate and move gestures change the corners in view pixels. updateGLInfo turns the
 * corners into normalized coordinates relative to the image rectangle and queues a shadow update.
 * runOpenGLTask then does the queued work with iRShadowGenerator, writing into the shared app
 * data's shadow target. Touch handling and runOpenGLTask share mShadowLock, so a task never runs
 * while a touch is changing the corners or coordinates.
 */
package com.jalvorix.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalvorix.generic.MoveGestureDetector;
import com.jalvorix.generic.RotateGestureDetector;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLImageTransformer;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.iRAppData;

import java.util.Calendar;

public class iRDropShadowView extends View {
    
    /**
     * Picks what a single-finger drag does: move the whole quad, or move the two corners of one
     * side; set in touchesBegan from the touch position.
     */
    private enum iRMeshActionType {
        kMeshActionTypeNone,
        kMeshActionTypeMove,
        kMeshActionTypePerspective,
        kMeshActionTypeLeft,
        kMeshActionTypeRight,
        kMeshActionTypeTop,
        kMeshActionTypeBottom
    };
    
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    private MoveGestureDetector mMoveDetector;

    
    private long mLastTouchUpTime;
    
    /**
     * Guards vertices, coordinates and mCurrentTask across onTouchEvent and runOpenGLTask.
     */
    private Object mShadowLock = new Object();
    
    private int touchCount;
    private long mLastGestureTime;
    
    /**
     * Starting blur radius and coordinates copied from app data in the constructor; not read again
     * in this class.
     */
    int oldBlurRadius;
    /**
     * Eight floats in the range -1..1 across the image rectangle, stored as vertex 0, 1, 3, 2 (top
     * pair then bottom pair), not in the ring order of vertices.
     */
    float coordinates[];
    float oldCoordinates[];
    private PointF gestureCenter;
    
    // app state
    PointF imageOrigin;
    iRSize imageSize;
    /**
     * Stays null until onSizeChanged runs; getMaxSize reads it during pinch gestures.
     */
    private iRSize viewSize;
    
    /**
     * Caps how far a pinch can enlarge the quad: each side may reach at most this factor times the
     * larger view dimension.
     */
    private static float kMaxScaleFactor = 20;
    private static float kMinSize = 10;
    
    // MESH PROPERTIES
    PointF vertices[] = new PointF[4];
    /**
     * Midpoints of the sides in ring order: 0 is side 0-1 (top), 1 is 1-2 (right), 2 is 2-3
     * (bottom), 3 is 3-0 (left). They act as grab handles and must be recomputed after any corner
     * change.
     */
    PointF edges[] = new PointF[4];

    // current state
    iRMeshActionType actionType;
    PointF lastTouchPoint;
    /**
     * Index of the corner being dragged, or -1 when no corner was grabbed or two fingers are down.
     */
    int movingVertex;
    
    
    enum OpenGLTaskShadow {
        kTaskNone,
        kTaskInit,
        kTaskUpdateShadow
    }
    
    /**
     * Pending GPU work. The constructor sets kTaskInit so that the generator is built before any
     * kTaskUpdateShadow runs.
     */
    OpenGLTaskShadow mCurrentTask;
    /**
     * While true, runOpenGLTask stops queueing an update when the blur radius differs from the one
     * last generated.
     */
    public boolean paramsChanging;
    
    private Paint mWhitePaint;
    private Paint mBlackPaint;
    private Paint mBluePaint;
    
    iRShadowGenerator mShadowGenerator;
    boolean isDirty;
    
    /**
     * Loads the saved coordinates from app data and derives the on-screen corners and handles from
     * them. startImageOrigin and startImageSize are copied, so later changes to the caller's
     * objects have no effect here.
     */
    public iRDropShadowView(Context context, PointF startImageOrigin, iRSize startImageSize) {
        super(context);
        
        for (int i = 0; i < 4; i++) {
            vertices[i] = new PointF();
            edges[i] = new PointF();
        }
        
        coordinates = new float[8];
        oldCoordinates = new float[8];
        
        gestureCenter = new PointF(0, 0);
        
        oldBlurRadius = iRAppData.getAppData().mShadowBlurRadius;
        
        System.arraycopy(iRAppData.getAppData().mShadowTransformCoordinates, 0, oldCoordinates, 0, 8);
        System.arraycopy(iRAppData.getAppData().mShadowTransformCoordinates, 0, coordinates, 0, 8);
        
        imageOrigin = new PointF(startImageOrigin.x, startImageOrigin.y);
        imageSize = new iRSize(startImageSize.width, startImageSize.height);
        
        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.argb(200, 255, 255, 255));
        mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(.5f));
        mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setStyle(Paint.Style.STROKE);
        
        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.argb(70, 0, 0, 0));
        mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2));
        mBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBlackPaint.setStyle(Paint.Style.STROKE);
        
        mBluePaint = new Paint();
        mBluePaint.setColor(Color.argb(255, 0, 150, 255));
        mBluePaint.setStyle(Paint.Style.FILL);
        mBluePaint.setStrokeWidth(iRAppData.getDevicePixels(.5f));
        mBluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        
        // Corners must exist before edges are computed, because edges are their midpoints.
        convertGLCoordinatesToVertices();
        computeEdges();
        
        setupGestureRecognizers(context);
        
        mCurrentTask = OpenGLTaskShadow.kTaskInit;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Kept for getMaxSize, which clamps pinch growth to the view size.
        viewSize = new iRSize(getWidth(), getHeight());
    }
    
    private void setupGestureRecognizers(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());
        mMoveDetector = new MoveGestureDetector(context, new MoveListener());
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales each corner about the midpoint of the first two pointers, which onTouchEvent
            // sets before the detectors run.
            for (int i = 0; i < 4; i++) {
                vertices[i] = scalePoint(vertices[i], gestureCenter, detector.getScaleFactor());
            }
            
            // A factor above 1 can only exceed the maximum and a factor below 1 can only go under
            // the minimum, so only one clamp is checked.
            if (detector.getScaleFactor() > 1) {
                limitVerticesToMaxFromCenter(gestureCenter);
            } else {
                limitVerticesToMinFromCenter(gestureCenter);
            }
            
            // Stamps the gesture time so that a finger lifted within 400 ms afterward does not
            // count as a double-tap reset in touchesEnded.
            Calendar c = Calendar.getInstance(); 
            mLastGestureTime = c.getTimeInMillis();
            
            updateGLInfo();
            return true;
        }
    }
    
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotateBegin(RotateGestureDetector d) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            float delta = detector.getRotationDegreesDelta();
            
            // The rotation delta is converted to radians and negated, so rotatePoint adds it to
            // each corner's angle about the gesture center.
            for (int i = 0; i < 4; i++)
                vertices[i] = rotatePoint(vertices[i], gestureCenter, -delta * (float)Math.PI / 180);
            
            Calendar c = Calendar.getInstance(); 
            mLastGestureTime = c.getTimeInMillis();
            
            updateGLInfo();
            return true;
        }
    }
    
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMoveBegin(MoveGestureDetector d) {
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF d = detector.getFocusDelta();
            
            // Translation applies only with two or more pointers; single-finger drags are handled
            // by touchesMoved, so the quad never moves twice for one event.
            if (touchCount >= 2) {
                for (int i = 0; i < 4; i++) {
                    vertices[i].x += d.x;
                    vertices[i].y += d.y;
                }
                
                Calendar c = Calendar.getInstance(); 
                mLastGestureTime = c.getTimeInMillis();
                
                updateGLInfo();
            }
            return true;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so multi-pointer events still compare against the
        // plain action codes.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        int count = event.getPointerCount();
        touchCount = count;
        
        synchronized (mShadowLock) {
        
	        // One pointer drives the corner and side editing below. With more than one, any drag
	        // in progress is cancelled and the center for scale and rotation is updated.
	        if (count == 1) {
	            if (actionCode == MotionEvent.ACTION_DOWN) {
	                touchesBegan(event);
	            } else if (actionCode == MotionEvent.ACTION_MOVE) {
	                touchesMoved(event);
	            } else if (actionCode == MotionEvent.ACTION_UP) {
	                touchesEnded(event);
	            }
	        } else {
	            gestureCenter.x = (event.getX(0) + event.getX(1)) / 2;
	            gestureCenter.y = (event.getY(0) + event.getY(1)) / 2;
	            
	            touchesCancelled(event);
	        }
	        
	        // Every event goes to all three detectors, including single-pointer ones, so each
	        // detector sees complete gesture sequences.
	        mScaleDetector.onTouchEvent(event);
	        mRotateDetector.onTouchEvent(event);
	        mMoveDetector.onTouchEvent(event);
	        
	        // Clears any grabbed corner once a second finger lands, so touchesMoved won't snap a
	        // corner to the finger afterward, and touchesEnded treats the lift as a tap.
	        if (count > 1) {
	            movingVertex = -1;
	        }
        
        }
        
        return true;
    }
    
    void touchesBegan(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        lastTouchPoint = point;
        
        // A corner within reach takes priority. actionType is only set when no corner was hit, and
        // otherwise keeps its previous value.
        movingVertex = getVertexAtPoint(point);
        if (movingVertex == -1)
            actionType = getActionAtPoint(point);
        
        // Redraws so that onDraw hides the quad outline while the whole quad is being dragged.
        if (actionType == iRMeshActionType.kMeshActionTypeMove) 
            invalidate();
    }
    void touchesMoved(MotionEvent event) {
        
        PointF point = new PointF(event.getX(), event.getY());
        // A grabbed corner is replaced by the touch point itself; otherwise the delta from the
        // last point moves the whole quad or one side's two corners.
        if (movingVertex != -1) {
            // moving a vertex
            vertices[movingVertex] = point;
            
        } else {
            // moving a quad
            float dx = point.x - lastTouchPoint.x;
            // Example: last point (100,100) and current (110,95) give dx 10 and dy -5, applied to
            // every corner the action moves.
            float dy = point.y - lastTouchPoint.y;
            
            switch (actionType) {
            case kMeshActionTypeMove:
                for (int i = 0; i < 4; i++) {
                    vertices[i].x += dx;
                    vertices[i].y += dy;
                }
                
                break;
                
            case kMeshActionTypeLeft:
                vertices[0].x += dx;
                vertices[0].y += dy;
                vertices[3].x += dx;
                vertices[3].y += dy;
                break;
                
            case kMeshActionTypeRight:
                vertices[1].x += dx;
                vertices[1].y += dy;
                vertices[2].x += dx;
                vertices[2].y += dy;
                break;
                
            case kMeshActionTypeTop:
                vertices[0].x += dx;
                vertices[0].y += dy;
                vertices[1].x += dx;
                vertices[1].y += dy;
                break;
                
            case kMeshActionTypeBottom:
                vertices[2].x += dx;
                vertices[2].y += dy;
                vertices[3].x += dx;
                vertices[3].y += dy;
                break;
                
            default:
                break;
                
            }
        }
        
        // Deltas are taken between successive events, so the last point must move forward on every
        // event, including corner drags.
        lastTouchPoint = point;
        
        // Every move event recomputes edges and coordinates and queues a shadow update.
        updateGLInfo();
    }
    void touchesEnded(MotionEvent event) {
        actionType = iRMeshActionType.kMeshActionTypeNone;
        
        invalidate();
        
        // Only taps that grabbed no corner (-1) count towards the double-tap reset, so corner
        // drags keep their edits.
        if (movingVertex == -1) {
            Calendar c = Calendar.getInstance(); 
            long milliseconds = c.getTimeInMillis();
            // Resets when this lift comes under 400 ms after the previous counted lift and over
            // 400 ms after the last pinch, rotate or two-finger move. Example: lifts at 1000 and
            // 1300 with the last gesture at 500 reset; with the last gesture at 1200 they don't.
            if (milliseconds - mLastTouchUpTime < 400 && milliseconds - mLastGestureTime > 400) {
                // Restores the coordinates saved in app data, then rebuilds the corners and
                // handles from them in that order.
                System.arraycopy(iRAppData.getAppData().mShadowTransformCoordinates, 0, coordinates, 0, 8);
                convertGLCoordinatesToVertices();
                computeEdges();
                
                updateGLInfo();
            } 
            
            mLastTouchUpTime = milliseconds;
        }
    }
    void touchesCancelled(MotionEvent event) {
        actionType = iRMeshActionType.kMeshActionTypeNone;
        
        invalidate();
    }
    
    /**
     * Single point where corner changes reach the GPU side. Edges are refreshed, coordinates are
     * rewritten from the corners, and an update is queued for the next runOpenGLTask.
     */
    private void updateGLInfo() {
        isDirty = true;
        
        computeEdges();
        convertVerticesToGLCoordinates();
        
        mCurrentTask = OpenGLTaskShadow.kTaskUpdateShadow;
        
        invalidate();
    }
    
    /**
     * Runs at most one queued task per call, clearing the task before the work so that a request
     * arriving later is not lost.
     */
    public void runOpenGLTask() {
        
        synchronized (mShadowLock) {
        
	        switch (mCurrentTask) {
	        case kTaskInit:
	        {
	            mCurrentTask = OpenGLTaskShadow.kTaskNone;
	            
	            // Renders the foreground, reads back its pixels and builds the generator, which
	            // updateShadow depends on.
	            setupShadowGenerator();
	        }
	        break;
	        
	        case kTaskUpdateShadow:
	        {
	            mCurrentTask = OpenGLTaskShadow.kTaskNone;
	            
	            updateShadow();
	        }
	        break;
	        
	        default:
	            break;
	        }
	        
	        // Compares the generator's last radius with the app's current blur radius. A mismatch
	        // queues an update for the next call rather than running it now.
	        if (!paramsChanging) { // skip the blur radius check while params are changing
	            if (mShadowGenerator != null && mShadowGenerator.runRadius != iRAppData.getAppData().mShadowBlurRadius) {
	                mCurrentTask = OpenGLTaskShadow.kTaskUpdateShadow;
	            }
	        }
        
        }
    }
    
    private void setupShadowGenerator() {
        
        iRGLImageTransformer transformer = new iRGLImageTransformer();
        // The transformer clears its target before drawing, so no earlier content shows through.
        transformer.disableClearScreen = false;
        
        iRGLImage topImage =iRAppData.getAppData().getForeground();
        // Target size comes from getMaxSizeForMaxDim with 1024 and the background size; the shadow
        // target below takes its size from the resulting pixels.
        iRSize pixSize = iRUtility.getMaxSizeForMaxDim(1024, iRAppData.getAppData().getBackground().getSize());
        iRGLRenderTarget transformerTarget = new iRGLRenderTarget(pixSize);
        
        iRBlendInfo info = new iRBlendInfo();
        info.CopyFrom(iRAppData.getAppData().getBlendInfo());
        info._angle = -info._angle;
        
        // Draws the foreground with the app's current blend info into the offscreen target.
        transformer.transformImage(topImage, iRAppData.getAppData().getBlendInfo(), transformerTarget);
        
        iRImage pixels = transformerTarget.getTargetImage().getPixelRepresentation();
        
        // The generator is built from this pixel snapshot; later foreground changes are not seen
        // until setup runs again.
        mShadowGenerator = new iRShadowGenerator(pixels);
        
        // Replaces the shared shadow target in app data; it matches the snapshot's pixel size.
        iRAppData.getAppData().mShadowTarget = new iRGLRenderTarget(pixels.getSize());
        
        mShadowGenerator.generateShadowForBlurRadius(iRAppData.getAppData().mShadowBlurRadius, coordinates, iRAppData.getAppData().mShadowTarget);
    }
    
    /**
     * Regenerates with the current blur radius and coordinates. mShadowGenerator must already
     * exist, which kTaskInit on the first runOpenGLTask call arranges.
     */
    private void updateShadow() {
        mShadowGenerator.generateShadowForBlurRadius(iRAppData.getAppData().mShadowBlurRadius, coordinates, iRAppData.getAppData().mShadowTarget);
    }
    
    /**
     * Queues a regeneration for the next runOpenGLTask without touching the corners.
     */
    public void paramsChanged() {
        mCurrentTask = OpenGLTaskShadow.kTaskUpdateShadow;
    }
    
    /**
     * Maps view pixels to -1..1 across the image rectangle. Example: origin (100,50) and size
     * 400x200 send (300,150) to (0,0) and (100,50) to (-1,-1).
     */
    private void convertVerticesToGLCoordinates() {
        iRSize size = imageSize;
        
        coordinates[0] = (vertices[0].x - imageOrigin.x) * 2 / size.width - 1;
        coordinates[1] = (vertices[0].y - imageOrigin.y) * 2 / size.height - 1;
        
        coordinates[2] = (vertices[1].x - imageOrigin.x) * 2 / size.width - 1;
        coordinates[3] = (vertices[1].y - imageOrigin.y) * 2 / size.height - 1;
        
        coordinates[4] = (vertices[3].x - imageOrigin.x) * 2 / size.width - 1;
        coordinates[5] = (vertices[3].y - imageOrigin.y) * 2 / size.height - 1;
        
        coordinates[6] = (vertices[2].x - imageOrigin.x) * 2 / size.width - 1;
        coordinates[7] = (vertices[2].y - imageOrigin.y) * 2 / size.height - 1;       
    }
    
    /**
     * Inverse of convertVerticesToGLCoordinates with the same slot order, so vertex 3 reads slots
     * 4-5 and vertex 2 reads slots 6-7.
     */
    private void convertGLCoordinatesToVertices() {
        iRSize size = imageSize;
        
        vertices[0].x = imageOrigin.x + (coordinates[0] + 1) * 0.5f * size.width;
        vertices[0].y = imageOrigin.y + (coordinates[1] + 1) * 0.5f * size.height;
        
        vertices[1].x = imageOrigin.x + (coordinates[2] + 1) * 0.5f * size.width;
        vertices[1].y = imageOrigin.y + (coordinates[3] + 1) * 0.5f * size.height;
        
        vertices[3].x = imageOrigin.x + (coordinates[4] + 1) * 0.5f * size.width;
        vertices[3].y = imageOrigin.y + (coordinates[5] + 1) * 0.5f * size.height;
        
        vertices[2].x = imageOrigin.x + (coordinates[6] + 1) * 0.5f * size.width;
        vertices[2].y = imageOrigin.y + (coordinates[7] + 1) * 0.5f * size.height;
    }
    
    /**
     * Creates new PointF objects each time, so references to old edges are not updated.
     */
    private void computeEdges() {
        edges[0] = middleOfPoint(vertices[0], vertices[1]);
        edges[1] = middleOfPoint(vertices[1], vertices[2]);
        edges[2] = middleOfPoint(vertices[2], vertices[3]);
        edges[3] = middleOfPoint(vertices[3], vertices[0]);
    }
    
    private PointF middleOfPoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }
    
    /**
     * Returns the nearest corner within 120 raw pixels, or -1. With equal distances the lower
     * index wins because the comparison is strict.
     */
    private int getVertexAtPoint(PointF p) {
        float kDistThreshold = 120;
        
        float distances[] = new float[4];
        for (int i = 0; i < 4; i++)
            distances[i] = distanceOfPoint(p, vertices[i]);
        
        // Starts above any real distance, so the first finite distance always replaces it.
        float min_dist = Integer.MAX_VALUE;
        int min_index = -1;
        for (int i = 0; i < 4; i++) {
            if (distances[i] < min_dist) {
                min_index = i;
                min_dist = distances[i];
            }
        }
        
        // Written as a negated <= so that a NaN distance also gives -1.
        if (!(min_dist <= kDistThreshold))
            min_index = -1;
        
        return min_index;
    }
    
    /**
     * Nearest side midpoint within 30 device pixels selects that side; otherwise the whole quad
     * moves. Example: nearest index 1 within range gives Right, the side from corner 1 to 2.
     */
    private iRMeshActionType getActionAtPoint(PointF p) {
        float kDistThreshold = iRAppData.getDevicePixels(30) / 1;
        
        float distances[] = new float[4];
        for (int i = 0; i < 4; i++)
            distances[i] = distanceOfPoint(p, edges[i]);
        
        float min_dist = Integer.MAX_VALUE;
        int min_index = -1;
        for (int i = 0; i < 4; i++) {
            if (distances[i] < min_dist) {
                min_index = i;
                min_dist = distances[i];
            }
        }
        
        if (min_dist <= kDistThreshold) {
            switch (min_index) {
            case 0:
                return iRMeshActionType.kMeshActionTypeTop;
            case 1:
                return iRMeshActionType.kMeshActionTypeRight;
            case 2:
                return iRMeshActionType.kMeshActionTypeBottom;
            case 3:
                return iRMeshActionType.kMeshActionTypeLeft;
            default:
                break;
            }
        }
        
        return iRMeshActionType.kMeshActionTypeMove;
    }
    
    /**
     * Scales p's distance from mid while keeping its direction. Example: mid (0,0), p (3,-4) gives
     * r 5 and theta atan(4/3) in quadrant 0; scale 2 gives r 10 and returns (6,-8).
     */
    private PointF scalePoint(PointF p, PointF mid, float scale) {
        
        int quadrants[] = new int[2];
        float r = distanceOfPoint(p, mid);
        float theta = angleOfPoint(p, mid, quadrants);
        
        r *= scale;
        float dx = r * (float)Math.cos(theta);
        float dy = r * (float)Math.sin(theta);
        
        PointF ret = new PointF(p.x, p.y);
        // theta covers only 0..pi/2, so the quadrant supplies the signs of both offsets; y is
        // subtracted for upper quadrants because screen y grows downward.
        switch (quadrants[0])
        {
            case 0:
                ret = new PointF(mid.x + dx, mid.y - dy);
                break;
            case 1:
                ret = new PointF(mid.x - dx, mid.y - dy);
                break;
            case 2:
                ret = new PointF(mid.x - dx, mid.y + dy);
                break;
            case 3:
                ret = new PointF(mid.x + dx, mid.y + dy);
                break;
            default:
                break;
        }
        
        return ret;
    }
    
    /**
     * Rotates p about mid by -theta, with angles measured counterclockwise on screen. Example: mid
     * (0,0), p (10,0) and theta -pi/2 give angle pi/2 and return (0,-10), directly above mid.
     */
    private PointF rotatePoint(PointF p, PointF mid, float theta) {
        float r = distanceOfPoint(p, mid);
        
        // A far point on mid's horizontal line gives the reference direction, so angleOfVertex
        // yields p's angle from the positive x axis.
        PointF xAxisPoint = new PointF(Integer.MAX_VALUE, mid.y);
        float angle = angleOfVertex(mid, p, xAxisPoint);
        
        angle -= theta;
        
        float dx = r * (float)Math.cos(angle);
        float dy = r * (float)Math.sin(angle);
        
        // Subtracting dy turns the y-up angle back into downward-growing screen y.
        return new PointF(mid.x + dx, mid.y - dy);
    }
    
    private float distanceOfPoint(PointF p1, PointF p2) {
        return (float)Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) 
                            + (p1.y - p2.y) * (p1.y - p2.y));
    }
    
    /**
     * Returns the acute angle between the x axis and the line mid-p, in 0..pi/2, and writes the
     * quadrant index 0-3 into quadrants[0].
     */
    private float angleOfPoint(PointF p, PointF mid, int quadrants[]) {
        float theta;
        float dx = p.x - mid.x;
        float dy = mid.y - p.y; // minus because y axis is inverted
        
        // Avoids dividing by zero for points directly above or below mid, giving an angle close to
        // pi/2.
        float div = dx;
        if (dx == 0)
            div = .00001f;
        
        theta = (float)Math.atan(Math.abs(dy) / Math.abs(div));
        
        // Points lying exactly on an axis (dx or dy == 0) count to the quadrant on their positive
        // side, so scalePoint keeps them on their side of the center.
        if (dx >= 0 && dy >= 0) // quadrant 1
            quadrants[0] = 0;
        else if (dx < 0 && dy >= 0) // quadrant 2
            quadrants[0] = 1;
        else if (dx < 0 && dy < 0) // quadrant 3
            quadrants[0] = 2;
        else if (dx >= 0 && dy < 0) // quadrant 4
            quadrants[0] = 3;
        else
            quadrants[0] = 0;
        
        return theta;
    }
    
    private float angleOfVertex(PointF p, PointF newP, PointF oldP) {
        float theta;
        
        // atan2 is given x before y, so each result is measured from the y axis. Subtracting res2
        // (pi/2 for a point to the right) turns the difference into the usual angle with y up, up
        // to a multiple of 2*pi.
        float res1 = (float)Math.atan2(newP.x - p.x, newP.y - p.y);
        float res2 = (float)Math.atan2(oldP.x - p.x, oldP.y - p.y);
        
        theta = res1 - res2;
        
        return theta;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Handles are hidden while the whole quad is dragged; scale is fixed at 1, so radii are
        // plain device-pixel sizes.
        if (actionType != iRMeshActionType.kMeshActionTypeMove) {
            float scale = 1;
            
            float radius = iRAppData.getDevicePixels(10) / scale;
            float edgeRadius = iRAppData.getDevicePixels(7) / scale;
            
            drawLineOnCanvas(canvas, vertices[0], vertices[1], scale);
            drawLineOnCanvas(canvas, vertices[1], vertices[2], scale);
            drawLineOnCanvas(canvas, vertices[2], vertices[3], scale);
            drawLineOnCanvas(canvas, vertices[3], vertices[0], scale);
            
            for (int i = 0; i < 4; i++) {
                drawCircleOnCanvas(canvas, vertices[i], radius, scale);
                drawCircleOnCanvas(canvas, edges[i], edgeRadius, scale);
            }
        }
    }
    
    /**
     * A wide translucent black stroke under a thin white one keeps the line visible on both light
     * and dark images.
     */
    private void drawLineOnCanvas(Canvas canvas, PointF p1, PointF p2, float scale) {
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mBlackPaint);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mWhitePaint);
    }

    private void drawCircleOnCanvas(Canvas canvas, PointF p, float radius, float scale) {
        canvas.drawCircle(p.x, p.y, radius, mBlackPaint);
        canvas.drawCircle(p.x, p.y, radius, mWhitePaint);
        // The fill is drawn last, on top of the two outline strokes.
        canvas.drawCircle(p.x, p.y, radius, mBluePaint);
    }
    
    // size limits for the mesh
    
    void limitVerticesToMinFromCenter(PointF mid)
    {
        // Width and height are side 0-1 and side 0-3, which works for any rotation but measures
        // only these two sides.
        float width = distanceOfPoint(vertices[0], vertices[1]);
        float height = distanceOfPoint(vertices[0], vertices[3]);
        
        // Example: width 5 and height 40 against a minimum of 10 gives a factor of 2, making the
        // sides 10 and 80.
        float minRectDim = getMinSize();
        if (width >= minRectDim && height >= minRectDim)
            return;
        
        float minDim = Math.min(width, height);
        float deltaScale = minRectDim / minDim;
        
        for (int i = 0; i < 4; i++) {
            vertices[i] = scalePoint(vertices[i], mid, deltaScale);
        }
    }
    
    /**
     * Shrinks the quad about mid until its longer measured side equals the maximum. Example: a
     * 1080x1920 view gives 38400, so a 40000 side is scaled by 0.96.
     */
    void limitVerticesToMaxFromCenter(PointF mid) {
        float width = distanceOfPoint(vertices[0], vertices[1]);
        float height = distanceOfPoint(vertices[0], vertices[3]);
        
        float maxRectDim = getMaxSize();
        if (width < maxRectDim && height < maxRectDim)
            return;
        
        float maxDim = Math.max(width, height);
        float deltaScale = maxRectDim / maxDim;
        
        for (int i = 0; i < 4; i++) {
            vertices[i] = scalePoint(vertices[i], mid, deltaScale);
        }
    }
    
    /**
     * Needs viewSize, so it can only be called after onSizeChanged.
     */
    float getMaxSize() {
        float maxRectDim = Math.max(viewSize.width, viewSize.height) * kMaxScaleFactor;
        return maxRectDim;
    }
    
    /**
     * Fixed 10-pixel minimum for either measured side, used for pinch shrinking only;
     * single-finger edits do not check it.
     */
    float getMinSize() {
        return kMinSize;
    }
    
}
