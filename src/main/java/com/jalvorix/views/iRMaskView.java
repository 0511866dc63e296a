/*
 * A touch overlay that drives the current mask tool and maps screen touches into foreground-mask
 * and background coordinates. setBlendInfo, under the write lock, turns the foreground's blend
 * placement into a rotated quad in view pixels (vertices). Touch conversion and onDraw read that
 * quad under the read lock. UI calls such as undo or clearMask only record a request in mGLTask.
 * The GL side picks the request up through runPendingOpenGLTasks and edits the foreground pixels
 * there.
 */
package com.jalvorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRBlendMode;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRSurfaceRenderer;
import com.jalvorix.masks.iRMaskBiLinear;
import com.jalvorix.masks.iRMaskBrush;
import com.jalvorix.masks.iRMaskColor;
import com.jalvorix.masks.iRMaskLasso;
import com.jalvorix.masks.iRMaskLinear;
import com.jalvorix.masks.iRMaskLiveWand;
import com.jalvorix.masks.iRMaskPolygon;
import com.jalvorix.masks.iRMaskRadial;
import com.jalvorix.masks.iRMaskRect;
import com.jalvorix.masks.iRMaskSmartBrush;
import com.jalvorix.masks.iRMaskTool;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class iRMaskView extends View {

    /**
     * Pending GL request. kTaskPassOn means nothing is queued, so the tool's own per-frame GL work
     * runs.
     */
    enum OpenGLTask
    {
        kTaskUndo, kTaskRedo, kTaskInvertMask, kTaskClearMask, kTaskAcceptCurrentMask, kTaskPassOn
    }

    private iRSize viewSize;
    /**
     * Four corners of the foreground quad in view pixels: top-left, top-right, bottom-right,
     * bottom-left, each rotated by the blend angle about the quad's centre.
     */
    private PointF vertices[];

    /**
     * Guards blendInfo, vertices, foregroundSize and the zoom/offset copies. setBlendInfo writes
     * them under w, and the touch-conversion and draw code reads them under r.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();

    private iRBlendInfo blendInfo;
    private iRBlendInfo mTmpInfo;
    private iRSize foregroundSize;

    private IMaskViewDelegate delegate;
    private boolean mValidSingleTouch;
    private Context mContext;

    /**
     * A single slot rather than a queue, so a second request made before the GL side runs replaces
     * the first.
     */
    private volatile OpenGLTask mGLTask = OpenGLTask.kTaskPassOn;
    private iRMaskTool mMaskTool;
    private float mZoomScale = 1.0f;
    /**
     * View mode seen by the last setBlendInfo call, used to redraw only when the
     * foreground/background mode flips.
     */
    private boolean mLastImageViewMode;

    /**
     * Reused output of transformCanvas: foreground pixels to on-screen pixels, handed to the tool
     * before each draw.
     */
    private PointF mScale;
    /**
     * Pan offset in view pixels, copied in setBlendInfo and subtracted before mapping touches onto
     * the background.
     */
    private PointF mContentOffset;

    /**
     * Host callbacks. maskViewInitialized is called after every size change, and passMotionEvent
     * receives every touch after the tool has handled it.
     */
    public interface IMaskViewDelegate
    {
        void maskViewInitialized();
        boolean passMotionEvent(MotionEvent e);
    }

    public void setDelegate(IMaskViewDelegate del){
        delegate = del;
    }

    public iRMaskView(Context context) {

        super(context);

        blendInfo = new iRBlendInfo();
        blendInfo.setAlpha(1.0f);
        blendInfo.setAngle(0.0f);
        blendInfo.setBlendMode(iRBlendMode.kBlendModeNormal);
        blendInfo.setScale(new PointF(.5f, .5f));
        blendInfo.setOffset(new PointF(0.1f, 0.2f));
        // The copy from app data overwrites the defaults set just above, so the defaults only
        // matter for fields the copy leaves alone.
        blendInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());

        mTmpInfo = new iRBlendInfo();

        mLastImageViewMode = iRAppData.mViewModeForeground;

        vertices = new PointF[4];
        mValidSingleTouch = false;

        mContext = context;

        mScale = new PointF();
        mContentOffset = new PointF();
    }

    /**
     * Replaces the active tool: the old one gets willDestroy first, then a new one is built from
     * option, then context, zoom and canvas size are copied into it. It is called again from
     * onSizeChanged, so getWidth/getHeight are the laid-out size by then.
     */
    public void selectMaskTool( int option )
    {
        boolean isFirstTime = false;
        if( mMaskTool == null )
            isFirstTime = true;

        if( mMaskTool != null )
            mMaskTool.willDestroy();

        // Options 0 and 3 are both a brush, 7 and 8 a rectangle or ellipse, and any other value a
        // brush.
        switch( option )
        {
            // Unlike the other options, this one sets isNegativeMask to the opposite of the UI
            // state. The hint appears only when switching from an existing tool, not on the first
            // selection.
            case 0:
                mMaskTool = new iRMaskBrush();
                ((iRMaskBrush)mMaskTool).mIsEraser = false;
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState ? false : true;
                if( isFirstTime == false )
                    iRInfoView.showInfo( "Use -ve mask mode instead" );
                break;

            case 1: mMaskTool = new iRMaskLiveWand();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            case 2: mMaskTool = new iRMaskColor();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            // Same brush as option 0, but it keeps the UI negative-mask state and puts the
            // magnifier on the left.
            case 3: mMaskTool = new iRMaskBrush();
                ((iRMaskBrush)mMaskTool).mIsEraser = false;
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                iRSurfaceRenderer.isMagnifierOnRight = false;
                break;

            case 4: mMaskTool = new iRMaskSmartBrush();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            case 5: mMaskTool = new iRMaskLasso();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            case 6: mMaskTool = new iRMaskPolygon();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            case 7: mMaskTool = new iRMaskRect();
                ((iRMaskRect)mMaskTool).mIsEllipse = false;
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;


            case 8: mMaskTool = new iRMaskRect();
                ((iRMaskRect)mMaskTool).mIsEllipse = true;
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;


            case 9: mMaskTool = new iRMaskLinear();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            case 10: mMaskTool = new iRMaskBiLinear();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            case 11: mMaskTool = new iRMaskRadial();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;

            default:
                mMaskTool = new iRMaskBrush();
                iRAppData.getAppData().isNegativeMask =
                        iRAppData.getAppData().isNegativeMaskUIState;
                break;
        }
        // The new tool starts with the current zoom, and setBlendInfo keeps that zoom up to date
        // afterwards.
        mMaskTool.mContext = mContext;
        mMaskTool.mZoomScale = mZoomScale;
        mMaskTool.mCanvasSize = new iRSize( getWidth(), getHeight());
        // A freshly selected tool has nothing to apply yet, so the apply button is turned off
        // until the tool enables it.
        MainActivity.getActivity().enableApplyButton(false);
        invalidate();
    }

    public void updateCurrentMask()
    {
        selectMaskTool( iRAppData.getAppData().mCurrentMaskTool );
    }

    public void updateMaskParams(){
        if( mMaskTool != null )
            mMaskTool.updateParams();
    }

    /**
     * Called from the GL side. A queued request is reset to kTaskPassOn as it starts, so it runs
     * once and a request the UI makes while it runs waits for the next frame. While nothing is
     * queued, the tool runs its own per-frame GL work.
     */
    public void runPendingOpenGLTasks()
    {
        if( mMaskTool != null )
        {
            if( mGLTask == OpenGLTask.kTaskUndo )
            {
                mGLTask = OpenGLTask.kTaskPassOn;
                if( ! mMaskTool.undo() )
                    iRInfoView.showInfo( "Nothing to undo" );
            }
            else if( mGLTask == OpenGLTask.kTaskRedo )
            {
                mGLTask = OpenGLTask.kTaskPassOn;
                if( ! mMaskTool.redo() )
                    iRInfoView.showInfo( "Nothing to redo" );
            }
            else if( mGLTask == OpenGLTask.kTaskInvertMask )
            {
                mGLTask = OpenGLTask.kTaskPassOn;
                doInvertMask();
            }
            else if( mGLTask == OpenGLTask.kTaskClearMask )
            {
                mGLTask = OpenGLTask.kTaskPassOn;
                doClearMask();
            }
            else if( mGLTask == OpenGLTask.kTaskAcceptCurrentMask )
            {
                mGLTask = OpenGLTask.kTaskPassOn;
                doAcceptCurrentMask();
            }
            else
            {
                mMaskTool.runOpenGLTaskMaster();
            }
        }
    }

    /**
     * Runs on the caller's thread, not through the GL request slot, and assumes a tool has already
     * been selected.
     */
    public void applyIfAvailable()
    {
        mMaskTool.applyIfAvailable();
        invalidate();
    }

    /**
     * These five methods only post a request, and the work happens on the next
     * runPendingOpenGLTasks call.
     */
    public void undo()
    {
        mGLTask = OpenGLTask.kTaskUndo;
    }

    public void redo()
    {
        mGLTask = OpenGLTask.kTaskRedo;
    }

    public void invertMask()
    {
        mGLTask = OpenGLTask.kTaskInvertMask;
    }

    public void clearMask()
    {
        mGLTask = OpenGLTask.kTaskClearMask;
    }

    public void acceptCurrentMask()
    {
        mGLTask = OpenGLTask.kTaskAcceptCurrentMask;
    }

    /**
     * The mask lives in the foreground's alpha channel. A mask counts as empty when every alpha
     * byte is 255, meaning nothing is masked out.
     */
    private void doInvertMask()
    {
        boolean isMaskEmpty = true;
        iRImage mask = iRAppData.getAppData().getForeground().getPixelRepresentation();
        byte pMaskBuffer[] = mask.getPixelBuffer().array();
        int maskArrSize = (int)(4 *
                (mask.getSize().width * mask.getSize().height));

        // Pixels are 4 bytes, so index 3, 7, 11, … visits each alpha byte. The scan stops at the
        // first value below 255.
        for( int i=3; i<maskArrSize; i+=4 )
        {
            if( (pMaskBuffer[i] & 0xff) != 255 )
            {
                isMaskEmpty = false;
                break;
            }
        }

        if( isMaskEmpty )
            iRInfoView.showInfo("No mask to invert");
        else
        {
            // Inverting alpha swaps masked and unmasked areas. The result is pushed back to the
            // foreground, then recorded by the tool as an undo step.
            mask.invertChannel(3);
            iRAppData.getAppData().updateForeground( mask );
            if( mMaskTool != null ) {
                mMaskTool.commitMaskAction();
                mMaskTool.maskChangedOutside();
            }
        }
    }

    /**
     * Same emptiness test as doInvertMask. Clearing sets all alpha back to 255, which is a fully
     * visible foreground.
     */
    private void doClearMask()
    {
        boolean isMaskEmpty = true;
        iRImage mask = iRAppData.getAppData().getForeground().getPixelRepresentation();
        byte pMaskBuffer[] = mask.getPixelBuffer().array();
        int maskArrSize = (int)(4 *
                (mask.getSize().width * mask.getSize().height));

        for( int i=3; i<maskArrSize; i+=4 )
        {
            if( (pMaskBuffer[i] & 0xff) != 255 )
            {
                isMaskEmpty = false;
                break;
            }
        }

        if( isMaskEmpty )
            iRInfoView.showInfo("No mask to clear");
        else
        {
            mask.setAlpha( (byte)0xff );
            iRAppData.getAppData().updateForeground( mask );
            if( mMaskTool != null ) {
                mMaskTool.commitMaskAction();
                mMaskTool.maskChangedOutside();
            }
        }
    }

    private void doAcceptCurrentMask()
    {
        if( mMaskTool != null )
        {
            mMaskTool.commitMaskAction();
            mMaskTool.maskChangedOutside();
        }
    }

    /**
     * Recomputes the quad from the host's blend info and viewport. The result is in view pixels
     * after zoom and pan.
     */
    public void setBlendInfo( iRBlendInfo info, RectF boundRect,
                              PointF contentOffset, float zoomScale )
    {
        // Ignored until onSizeChanged has set viewSize, since the math below divides by it.
        if( viewSize == null ) return;

        w.lock();
        mTmpInfo.CopyFrom(info);
        // In foreground-only view the foreground fills the bound rect, so rotation, scale and
        // offset are reset to identity on a copy, leaving info untouched.
        if( iRAppData.mViewModeForeground )
        {
            mTmpInfo._angle = 0.0f;
            mTmpInfo._scale.x = 1.0f;
            mTmpInfo._scale.y = 1.0f;
            mTmpInfo._offset.x = 0.0f;
            mTmpInfo._offset.y = 0.0f;
        }
        blendInfo = getInternalBlendInfo( mTmpInfo, boundRect, contentOffset, zoomScale );
        convertBlendInfoToVerices();

        // Quad size before rotation, used by convertViewPointToMaskPoint to normalise touches into
        // 0..1 mask space.
        foregroundSize = new iRSize( viewSize.width * blendInfo._scale.x, viewSize.height * blendInfo._scale.y );

        mZoomScale = zoomScale;
        mContentOffset.x = contentOffset.x;
        mContentOffset.y = contentOffset.y;

        if( mMaskTool != null )
        {
            mMaskTool.mZoomScale = mZoomScale;
        }
        // invalidate has to run on the UI thread, so it is posted there when the view mode changed
        // since the last call.
        if( mLastImageViewMode != iRAppData.mViewModeForeground )
        {
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    invalidate();
                }
            });

            mLastImageViewMode = iRAppData.mViewModeForeground;
        }

        w.unlock();
    }

    /**
     * Zooms boundRect about its centre and shifts it by contentOffset, changing the caller's RectF
     * in place. Scale and offset are then re-expressed as fractions of the whole view.
     */
    private iRBlendInfo getInternalBlendInfo( iRBlendInfo info,
                                              RectF boundRect, PointF contentOffset, float zoomScale )
    {
        iRBlendInfo tinfo = new iRBlendInfo();
        float width = boundRect.width();
        float height = boundRect.height();

        // With width 1000 and zoom 0.5, left moves in by 250 and right moves in by 250, so the
        // rect halves around its centre before the pan shift. A zoom above 1 grows it instead.
        boundRect.left += (1.0f - zoomScale) * width / 2.0f + contentOffset.x;
        boundRect.right -= (1.0f - zoomScale) * width / 2.0f - contentOffset.x;

        boundRect.top += (1.0f - zoomScale) * height / 2.0f + contentOffset.y;
        boundRect.bottom -= (1.0f - zoomScale) * height / 2.0f - contentOffset.y;

        tinfo.setBlendMode( info.getBlendMode() );
        tinfo.setAlpha( info.getAlpha() );
        tinfo.setAngle( info.getAngle() );
        // A scale of 0.5 inside a rect half the view's width becomes 0.25 of the view.
        tinfo.setScale( new PointF(info.getScale().x *
                (boundRect.width() / viewSize.width),
                info.getScale().y * (boundRect.height() / viewSize.height)) );
        // The offset is the gap from the view's right/bottom edge. View 1000, zoomed rect
        // 250..750, offset 0.1 gives (50 + 1000 − 750) / 1000 = 0.3, so the right edge lands at
        // 700.
        tinfo.setOffset(new PointF(
                (info.getOffset().x * boundRect.width() + viewSize.width - boundRect.right) / viewSize.width,
                (info.getOffset().y * boundRect.height() + viewSize.height - boundRect.bottom) / viewSize.height ));

        return tinfo;
    }

    /**
     * Sets the tool's view and background touch points on every event before dispatching, so a
     * tool must be selected before touches arrive.
     */
    public boolean onTouchEvent(MotionEvent event){
        super.onTouchEvent(event);

        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();
        // Only the first pointer's position is used.
        float x = event.getX(0); // TODO: Needs mutitouch support
        float y = event.getY(0);
        mMaskTool.mViewTouchPoint = new PointF( x, y );

        PointF pv = new PointF( x, y );
        mMaskTool.mBGTouchPoint = convertViewPointToBackgroundPoint( pv );
        pv = convertViewPointToMaskPoint( pv );

        // A second finger cancels the stroke once. mValidSingleTouch then stays false, so later
        // moves and ups are ignored until the next ACTION_DOWN.
        if( pointerCount == 1 )
        {
            switch (actionCode) {
                case MotionEvent.ACTION_MOVE:
                    if( mValidSingleTouch )
                    {
                        touchesMoved( pv );
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    mValidSingleTouch = true;
                    touchesBegan( pv );
                    break;

                case MotionEvent.ACTION_UP:
                    if( mValidSingleTouch ) {
                        touchesEnded( pv );
                    }
                    break;

            }
        }
        else if( pointerCount > 1 )
        {
            if( mValidSingleTouch ) touchesCancelled( pv );
            mValidSingleTouch = false;
        }

        // Every event is forwarded, including ones the tool ignored, and always reports itself
        // handled.
        delegate.passMotionEvent( event ); // forward the touch event to the delegate
        invalidate();
        return true;
    }

    private void touchesBegan( PointF p )
    {
        mMaskTool.touchesBegan(p);
    }

    private void touchesMoved( PointF p )
    {
        mMaskTool.touchesMoved( p );
    }

    private void touchesEnded(PointF p)
    {
        mMaskTool.touchesEnded( p );
    }

    private void touchesCancelled( PointF p )
    {
        mMaskTool.touchesCancelled( p );
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );

        // Rebuilds the tool so its canvas size matches the new dimensions. The delegate must
        // already be set, because it is called below.
        updateCurrentMask();

        viewSize = new iRSize(getWidth(), getHeight());
        r.lock();
        convertBlendInfoToVerices();
        r.unlock();

        delegate.maskViewInitialized();
    }

    /**
     * Builds the quad from blendInfo. View 1000×800, scale 0.5/0.5 and offset 0.1/0.2 give size
     * 500×400 and origin (400, 240), placing the right edge 100 px from the view's edge.
     */
    private void convertBlendInfoToVerices()
    {
        PointF size = new PointF( viewSize.width * blendInfo.getScale().x,
                viewSize.height * blendInfo.getScale().y );

        PointF origin = new PointF( viewSize.width * (1.0f - blendInfo.getOffset().x) - size.x,
                viewSize.height * (1.0f - blendInfo.getOffset().y) - size.y );

        vertices[0] = origin;
        vertices[1] = new PointF(origin.x + size.x, origin.y);
        vertices[2] = new PointF(origin.x + size.x, origin.y + size.y);
        vertices[3] = new PointF(origin.x, origin.y + size.y);

        // The average of the four corners is the rectangle's centre, which is the pivot for
        // rotation.
        PointF midPoint = new PointF((vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4);

        for (int i = 0; i < 4; ++i)
        {
            vertices[i] = rotatePoint(vertices[i], midPoint, blendInfo.getAngle());
        }
    }

    /**
     * Rotates point about midPoint by angle radians, clockwise on screen, where y grows downward.
     * With angle 0 a point maps to itself; a point r to the right with angle π/2 lands r below the
     * centre.
     */
    private PointF rotatePoint( PointF point, PointF midPoint, float angle )
    {
        float r = distanceOfPoints(point, midPoint);
        // A far point on the horizontal through the centre gives the 0 reference direction.
        PointF rightMidPoint = new PointF(100000000, midPoint.y);
        float theta = angleOfVertex(midPoint, point, rightMidPoint);
        theta -= angle;

        // y is subtracted below because screen y grows downward.
        float x = r * (float) Math.cos(theta);
        float y = r * (float) Math.sin(theta);

        return new PointF(midPoint.x + x, midPoint.y - y);
    }

    private float distanceOfPoints(PointF point1, PointF point2){
        return (float) Math.sqrt((point1.x - point2.x) * (point1.x - point2.x) +
                (point1.y - point2.y) * (point1.y - point2.y));
    }

    /**
     * atan2 takes (dx, dy), so angles are measured from the +y axis. The difference of the two
     * gives p2's direction relative to the p1→p3 direction.
     */
    private float angleOfVertex( PointF p1, PointF p2, PointF p3 )
    {
        return (float)Math.atan2( p2.x - p1.x, p2.y - p1.y ) -
                (float)Math.atan2(p3.x - p1.x, p3.y - p1.y);
    }

    /**
     * Undoes the quad's rotation for both the touch and the top-left corner. The difference is
     * divided by the unrotated quad size, so the quad's corners map to (0,0) and (1,1).
     */
    private PointF convertViewPointToMaskPoint( PointF p )
    {
        r.lock();
        PointF midPoint = new PointF(
                (vertices[0].x + vertices[1].x + vertices[2].x + vertices[3].x) / 4,
                (vertices[0].y + vertices[1].y + vertices[2].y + vertices[3].y) / 4 );
        PointF tl = rotatePoint(vertices[0], midPoint, - blendInfo._angle);
        PointF p1 = rotatePoint(p, midPoint, - blendInfo._angle);
        PointF result = new PointF( (p1.x - tl.x) / foregroundSize.width,
                (p1.y - tl.y) / foregroundSize.height );
        r.unlock();
        return result;
    }

    /**
     * Maps a touch to normalised background-image coordinates under aspect-fit letterboxing, then
     * undoes the zoom about the centre. Foreground-only view measures against the foreground
     * instead.
     */
    private PointF convertViewPointToBackgroundPoint( PointF p )
    {
        r.lock();
        iRGLImage bgImage;
        if( iRAppData.mViewModeForeground )
            bgImage = iRAppData.getAppData().getForeground();
        else
            bgImage = iRAppData.getAppData().getBackground();

        float imageAspect = bgImage.getSize().width / bgImage.getSize().height;
        float viewAspect = viewSize.width / viewSize.height;

        float x = p.x - mContentOffset.x;
        float y = p.y - mContentOffset.y;

        PointF result = new PointF(0.0f, 0.0f);

        // View 1000×800 and image 2000×1000: the image is wider, so its fitted height is 500 with
        // 150 px bands above and below. A touch at y = 400 gives (400 − 150) / 500 = 0.5.
        if (imageAspect >= viewAspect) {
            float height = bgImage.getSize().height *
                    (viewSize.width / bgImage.getSize().width);
            float yOffset = (viewSize.height - height) / 2.0f;
            result.x = x / viewSize.width;
            result.y = (y - yOffset) / height;

        } else if (imageAspect < viewAspect) {
            float width = bgImage.getSize().width *
                    (viewSize.height / bgImage.getSize().height);
            float xOffset = (viewSize.width - width) / 2.0f;
            result.y = y / viewSize.height;
            result.x = (x - xOffset) / width;
        }

        // Zoom is about the centre: at zoom 2 a fitted x of 0.75 becomes 0.625.
        result.x = (result.x - 0.5f) / mZoomScale + 0.5f;
        result.y = (result.y - 0.5f) / mZoomScale + 0.5f;

        r.unlock();
        return result;
    }

    /**
     * Moves the canvas origin to the rotated top-left corner and rotates it by the blend angle,
     * converted to degrees. Scaling is not applied to the canvas; the foreground-pixel-to-screen
     * ratio is returned through scale for the tool to use.
     */
    private void transformCanvas( Canvas canvas, PointF scale )
    {
        r.lock();
        PointF tl = vertices[0];
        float widthOnScreen = distanceOfPoints(vertices[0], vertices[1]);
        float heigtOnScreen = distanceOfPoints(vertices[1], vertices[2]);
        iRSize size = iRAppData.getAppData().getForeground().getSize();

        canvas.translate( tl.x, tl.y );
        canvas.rotate( blendInfo._angle * 180.0f/(float)Math.PI );
        scale.x = widthOnScreen / size.width;
        scale.y = heigtOnScreen / size.height;
        r.unlock();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        if( mMaskTool != null )
        {
            // preTransformDraw gets the canvas still in view coordinates. draw gets it after
            // translation and rotation into the quad's frame.
            mMaskTool.preTransformDraw( canvas );

            transformCanvas( canvas, mScale );

            mMaskTool.mScale = mScale;
            mMaskTool.draw(canvas);
        }
    }

    /**
     * Releases only the current tool; the view itself holds nothing else to release.
     */
    public void willDestroy() {

        if( mMaskTool != null )
            mMaskTool.willDestroy();
    }
}
