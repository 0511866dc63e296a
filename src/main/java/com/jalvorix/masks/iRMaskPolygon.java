package com.jalvorix.masks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import com.jalvorix.generic.iRBitMask;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRInfoView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Polygon lasso mask tool: each single tap adds a corner, a second tap within 300 ms closes the
 * polygon and writes it into the foreground's alpha channel. GPU work is deferred through
 * mCurrentTask and run later by runOpenGLTask.
 */
public class iRMaskPolygon extends iRMaskTool {

    private enum OpenGLTask {
        kTaskNone,
        kTaskInit,
        kTaskTransferLasso
    };

    /**
     * Starts at kTaskInit so the first runOpenGLTask call loads the foreground pixels and creates
     * the lasso algorithm; mImage and mLassoAlgo stay null until then, so touch handlers must not
     * run before it.
     */
    private OpenGLTask mCurrentTask = OpenGLTask.kTaskInit;
    private ArrayList<PointF> mPointArray = new ArrayList<>();
    private Point mLastPoint;
    private iRImage mImage;

    iRLassoAlgorithm mLassoAlgo;
    private Point mPendingPoint;

    private Paint mWhitePaint = new Paint();
    private Paint mBlackPaint;
    private Paint mBluePaint;

    private long mLastTouchUpTime;
    private boolean mFirstPointAdded;

    public iRMaskPolygon() {
        // general white paint
        mWhitePaint.setColor(Color.argb(200, 255, 255, 255));
        mWhitePaint.setStrokeWidth(iRAppData.getDevicePixels(0.5f));
        mWhitePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setStyle(Paint.Style.STROKE);

        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.argb(70, 0, 0, 0));
        mBlackPaint.setStrokeWidth(iRAppData.getDevicePixels(2f));
        mBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBlackPaint.setStyle(Paint.Style.STROKE);

        mBluePaint = new Paint();
        mBluePaint.setColor(Color.argb(255, 0, 150, 255));
        mBluePaint.setStyle(Paint.Style.FILL);
        mBluePaint.setStrokeWidth(iRAppData.getDevicePixels(.5f));
        mBluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void runOpenGLTask () {
        switch (mCurrentTask) {
            case kTaskInit:
                initTool();
                mCurrentTask = OpenGLTask.kTaskNone;
                break;
            case kTaskTransferLasso:
                transferLasso();
                mCurrentTask = OpenGLTask.kTaskNone;
                break;
            default:
                break;
        }
    }

    private void initTool() {
        // image is foreground
        iRGLImage image = iRAppData.getAppData().getForeground();
        // target is entire mask background image
        iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1, 1, 1, 1); // back color -> white
        // get pixel image from foreground
        mImage = image.getPixelRepresentation();
        // lasso algorithm prepare
        mLassoAlgo = new iRLassoAlgorithm(mImage.getSize());
    }

    private void transferLasso() {
        // transfer mask pixel image back to GPU
        // target is entire mask background image
        iRAppData.getAppData().maskTarget.getTargetImage().updateTexture(mImage);
        // add this operation to the history
        commitMaskAction();
        // no task pending anymore
        mCurrentTask = OpenGLTask.kTaskNone;
    }

    /**
     * Runs on the touch path, not the GL path: it only edits the CPU pixel copy and sets
     * kTaskTransferLasso so the texture upload happens on the next runOpenGLTask.
     */
    private void applyLasso() {
        mLassoAlgo.close();
        iRBitMask mask = mLassoAlgo.getMask();

        // mask direction and blur radius
        boolean invertedLasso = iRAppData.getAppData().mLassoMaskOutside;
        int blurRadius = iRAppData.getAppData().mLassoBlurRadius;

        int W = (int)mImage.getSize().width;
        int H = (int)mImage.getSize().height;

        // alpha values for pixels inside and outside the lasso
        int setValue = invertedLasso ? 255 : 0;
        int unsetValue = 255 - setValue;

        // Without blur the lasso value replaces the alpha; the merge on commit keeps the earlier
        // masking (and restores with it in -ve mask mode).
        if (blurRadius == 0) {
            byte [] imagePixel = mImage.getByteBuffer();
            // i starts at 3 and steps by 4, addressing only the alpha byte of each 4-byte pixel;
            // the loops assume a tightly packed W*H*4 buffer.
            for (int y = 0, i = 3; y < H; y ++) {
                for (int x = 0; x < W; x ++) {
                    int value = (mask.isMasked(x, y)) ? setValue : unsetValue;

                    imagePixel[i] = (byte)(value & 0xFF);
                    i += 4;
                }
            }
        } else {
            // Blur path: the lasso is first drawn into a one-byte-per-pixel image so stackBlur can
            // soften its edge before it becomes alpha.
            iRImage8Bit bit8Image = new iRImage8Bit(mImage.getSize());
            byte [] bit8Pixel = bit8Image.getPixelBuffer().array();

            for (int y = 0, i = 0; y < H; y ++) {
                for (int x = 0; x < W; x ++) {
                    int value = (mask.isMasked(x, y)) ? setValue : unsetValue;

                    bit8Pixel[i] = (byte)(value & 0xFF);
                    i ++;
                }
            }

            bit8Image.stackBlur(blurRadius);

            byte [] pixel = mImage.getByteBuffer();

            // As in the unblurred path, the blurred value overwrites the alpha outright; i walks
            // the 8-bit image by 1 and j the RGBA alpha by 4.
            for (int y = 0, i = 0, j = 3; y < H; y ++) {
                for (int x = 0; x < W; x ++) {
                    int value = bit8Pixel[i];
                    value &= 0xFF;

                    pixel[j] = (byte)value;
                    i ++;
                    j += 4;
                }
            }
        }

        iRInfoView.showInfo("Mask accepted");

        mCurrentTask = OpenGLTask.kTaskTransferLasso;
    }

    /* normalized 0..1 coordinates are given */
    @Override
    public void touchesBegan(PointF point) {
    }

    @Override
    public void touchesMoved(PointF point) {
        // Normalized 0..1 coordinates are scaled to image pixels, e.g. x 0.5 on a 1000-pixel-wide
        // image gives 500.
        Point imagePoint = new Point((int) (point.x * mImage.getSize().width), (int) (point.y * mImage.getSize().height));

        mLastPoint = imagePoint;
    }

    @Override
    public void touchesEnded(PointF point) {
        Point imagePoint = new Point((int) (point.x * mImage.getSize().width), (int) (point.y * mImage.getSize().height));
        Calendar c = Calendar.getInstance();
        long milisecons = c.getTimeInMillis();
        // Two taps less than 300 ms apart count as a double tap that closes and applies the
        // polygon instead of adding a point.
        boolean commit = (milisecons - mLastTouchUpTime < 300) ? true : false;
        mLastTouchUpTime = milisecons;

        if (commit) {
            // A double tap closes only a polygon of three points or more, as the apply button
            // does; a quicker tap on fewer points, or right after a commit, does nothing.
            if (mPointArray.size() < 3) return;
            mFirstPointAdded = false;
            // As in applyIfAvailable, the pending last point joins the lasso before it closes.
            mLassoAlgo.nextPoint(mPendingPoint);
            applyLasso();
            MainActivity.getActivity().enableApplyButton(false);
            mPointArray.clear();
        } else {
            if (!mFirstPointAdded) {
                // Each tapped point is held in mPendingPoint and only handed to the lasso on the
                // next tap, on apply or on the closing double tap, so the algorithm always lags one
                // point behind the drawn polygon.
                mLassoAlgo.startTracking(imagePoint);
                mPendingPoint = imagePoint;
                mFirstPointAdded = true;
                mPointArray.add(new PointF(imagePoint.x, imagePoint.y));
                mLastPoint = imagePoint;
            } else {
                mLassoAlgo.nextPoint(mPendingPoint);
                mPendingPoint = imagePoint;
                mPointArray.add(new PointF(imagePoint.x, imagePoint.y));
                mLastPoint = imagePoint;
            }
            // Apply is enabled only from three points on, the fewest that enclose an area.
            MainActivity.getActivity().enableApplyButton((mPointArray.size() > 2) ? true : false);
        }
    }

    /* informs the tool to apply the previously added points */
    @Override
    public void applyIfAvailable() {
        mFirstPointAdded = false;

        // Hands over the last pending point before closing; mPendingPoint must have been set by at
        // least one tap.
        mLassoAlgo.nextPoint(mPendingPoint);
        applyLasso();

        mPointArray.clear();
    }

    @Override
    public void touchesCancelled(PointF point) {
        mFirstPointAdded = false;
        mPointArray.clear();

        MainActivity.getActivity().enableApplyButton(false);
    }

    /* reset the tool mask when the mask was changed from outside */
    @Override
    public void maskChangedOutside() {
        // Rebuilds both the pixel copy and the lasso so later edits start from the externally
        // changed mask.
        mImage = iRAppData.getAppData().getForeground().getPixelRepresentation();
        mLassoAlgo = new iRLassoAlgorithm(mImage.getSize());
    }

    @Override
    public void draw(Canvas canvas) {
        int len = mPointArray.size();

        // Nothing to draw until a first point exists; past this check mLastPoint is set as well.
        if (len < 1) {
            return;
        }

        float startX;
        float startY;

        float stopX;
        float stopY;

        // draw circles
        // first point black/white shadow
        startX = mPointArray.get(0).x * mScale.x;
        startY = mPointArray.get(0).y * mScale.y;
        canvas.drawCircle(startX, startY, iRAppData.getDevicePixels(8f), mBlackPaint);
        canvas.drawCircle(startX, startY, iRAppData.getDevicePixels(8f), mWhitePaint);
        canvas.drawCircle(startX, startY, iRAppData.getDevicePixels(7f), mBluePaint);

        // middle points shadow
        for (int i = 1; i < len; i ++) {
            stopX = mPointArray.get(i).x * mScale.x;
            stopY = mPointArray.get(i).y * mScale.y;
            canvas.drawCircle(stopX, stopY, iRAppData.getDevicePixels(8f), mBlackPaint);
            canvas.drawCircle(stopX, stopY, iRAppData.getDevicePixels(8f), mWhitePaint);
            canvas.drawCircle(stopX, stopY, iRAppData.getDevicePixels(7f), mBluePaint);
        }

        // current point shadow
        canvas.drawCircle(mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, iRAppData.getDevicePixels(8f), mBlackPaint);
        canvas.drawCircle(mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, iRAppData.getDevicePixels(8f), mWhitePaint);
        canvas.drawCircle(mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, iRAppData.getDevicePixels(7f), mBluePaint);

        // draw lines
        // middle points black/white lines

        startX = mPointArray.get(0).x * mScale.x;
        startY = mPointArray.get(0).y * mScale.y;

        // Black and white segments are drawn in two passes so the thin white line sits on top of
        // the wider dark shadow along the whole path.
        for (int i = 1; i < len; i ++) {
            stopX = mPointArray.get(i).x * mScale.x;
            stopY = mPointArray.get(i).y * mScale.y;

            canvas.drawLine(startX, startY, stopX, stopY, mBlackPaint);

            startX = stopX;
            startY = stopY;
        }

        startX = mPointArray.get(0).x * mScale.x;
        startY = mPointArray.get(0).y * mScale.y;

        for (int i = 1; i < len; i ++) {
            stopX = mPointArray.get(i).x * mScale.x;
            stopY = mPointArray.get(i).y * mScale.y;

            canvas.drawLine(startX, startY, stopX, stopY, mWhitePaint);

            startX = stopX;
            startY = stopY;
        }

        // current point lines shadow
        canvas.drawLine(startX, startY,
                mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, mWhitePaint);


        // draw circles
        // first point black/white shadow
        startX = mPointArray.get(0).x * mScale.x;
        startY = mPointArray.get(0).y * mScale.y;
        canvas.drawCircle(startX, startY, iRAppData.getDevicePixels(8f), mBlackPaint);
        canvas.drawCircle(startX, startY, iRAppData.getDevicePixels(8f), mWhitePaint);
        canvas.drawCircle(startX, startY, iRAppData.getDevicePixels(7f), mBluePaint);

        // middle points shadow
        for (int i = 1; i < len; i ++) {
            stopX = mPointArray.get(i).x * mScale.x;
            stopY = mPointArray.get(i).y * mScale.y;
            canvas.drawCircle(stopX, stopY, iRAppData.getDevicePixels(8f), mBlackPaint);
            canvas.drawCircle(stopX, stopY, iRAppData.getDevicePixels(8f), mWhitePaint);
            canvas.drawCircle(stopX, stopY, iRAppData.getDevicePixels(7f), mBluePaint);
        }

        // current point shadow
        canvas.drawCircle(mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, iRAppData.getDevicePixels(8f), mBlackPaint);
        canvas.drawCircle(mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, iRAppData.getDevicePixels(8f), mWhitePaint);
        canvas.drawCircle(mLastPoint.x * mScale.x, mLastPoint.y * mScale.y, iRAppData.getDevicePixels(7f), mBluePaint);
    }
}
