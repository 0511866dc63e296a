/*
 * Base for mask-editing tools that work on the shared app data's foreground image and its mask
 * target. Subclasses override the empty touch, drawing and GL hooks, and runOpenGLTaskMaster
 * clears the mask target to white before calling runOpenGLTask. commitMaskAction merges the mask
 * target into the foreground, clears the target again and stores the resulting alpha as a mask
 * history step. undo and redo take a stored mask from that history and write it back into the
 * foreground's alpha channel.
 */
package com.jalvorix.masks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.gpuutil.iRMaskMerger;
import com.jalvorix.superimpose.iRAppData;

public abstract class iRMaskTool {

    public Context mContext;
    public float  mZoomScale;
    public PointF mScale;
    public iRSize mCanvasSize;

    public PointF mViewTouchPoint = new PointF();

    public PointF mBGTouchPoint;

    // touch handlers, overridden by subclasses as needed
    public void touchesBegan(PointF point) {

    }

    public void touchesMoved(PointF point) {

    }

    public void touchesEnded(PointF point) {

    }

    public void touchesCancelled(PointF point) {

    }

    public void applyIfAvailable() {

    }

    /**
     * Created on the first commitMaskAction and reused for later commits.
     */
    private iRMaskMerger mMerger;

    /**
     * Lets runOpenGLTaskMaster clear the mask target only once for each tool instance;
     * commitMaskAction clears it again after every merge.
     */
    private boolean mMaskTargetCleared = false;
    public void runOpenGLTaskMaster() {
        if (!mMaskTargetCleared) {
            iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
            mMaskTargetCleared = true;
        }

        runOpenGLTask();
    }

    protected void runOpenGLTask() {
    }

    //override when needed
    public void updateParams() {
    }

    public boolean undo() {

        iRGLImage fgImage = iRAppData.getAppData().getForeground();
        iRImage fgCPUImage = fgImage.getPixelRepresentation();
        iRImage8Bit mask = new iRImage8Bit(fgImage.getSize());

        // The history fills mask, which is sized like the foreground; on false the foreground is
        // left untouched.
        if (iRAppData.getAppData().getMaskHistory().undo(mContext, mask)) {
            // channel 3 is alpha
            mask.copyToChannel(fgCPUImage, 3);
            iRAppData.getAppData().updateForeground(fgCPUImage);
            maskChangedOutside();
            System.gc();
            // glFlush needs a current GL context, so undo and redo must run on the thread that
            // owns it.
            GLES20.glFlush();

            return true;
        }
        else {
            return false;
        }
    }

    public boolean redo() {
        iRGLImage fgImage = iRAppData.getAppData().getForeground();
        iRImage fgCPUImage = fgImage.getPixelRepresentation();
        iRImage8Bit mask = new iRImage8Bit(fgImage.getSize());

        if (iRAppData.getAppData().getMaskHistory().redo(mContext, mask)) {
            mask.copyToChannel(fgCPUImage, 3);
            iRAppData.getAppData().updateForeground(fgCPUImage);
            maskChangedOutside();
            System.gc();
            GLES20.glFlush();

            return true;
        }
        else
            return false;
    }

    public void maskChangedOutside()
    {

    }

    public void draw(Canvas canvas) {

    }
    public void preTransformDraw(Canvas canvas)
    {

    }
    public void willDestroy()
    {
        // override when needed.
    }
    public void commitMaskAction() {

        if (mMerger == null) {
            mMerger = new iRMaskMerger();
        }

        iRGLImage image = iRAppData.getAppData().getForeground();
        iRGLRenderTarget fgRenderTarget = new iRGLRenderTarget(image);
        // The merge writes into a render target wrapping the foreground image, and the app's
        // isNegativeMask flag is passed to the merger.
        mMerger.mergeMask(iRAppData.getAppData().maskTarget.getTargetImage(), iRAppData.getAppData().isNegativeMask, fgRenderTarget);

        //clear maskTarget
        iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);

        // The merged alpha is read back as pixels and stored as the new history step that undo and
        // redo later restore.
        iRImage cpu_image = image.getPixelRepresentation();
        iRImage8Bit mask = new iRImage8Bit(image.getSize());
        mask.copyFromChannel(cpu_image, 3);
        iRAppData.getAppData().getMaskHistory().commitAction(mContext, mask);
    }
}
