/*
 * Pairs a framebuffer object with an iRGLImage texture as its color attachment, so drawing code
 * can bind getFBO() and render into the image. One constructor allocates and owns a new image of
 * the given size; the other wraps a caller's image without owning it. close() deletes the
 * framebuffer at once, while finalize only queues it for the static deleteObjects on the creating
 * thread.
 */
package com.jalvorix.gpuutil;

import android.opengl.GLES20;
import android.util.Pair;

import com.jalvorix.generic.iRSize;

import java.util.ArrayList;
import java.util.Iterator;

public class iRGLRenderTarget {

    private iRGLImage   _targetImage;
    private int         _targetFBO;
    private boolean     mOwnsImage;

    private static ArrayList<Pair<Integer, Long>> mFBOs = new ArrayList<>();

    private Long        mThreadID = Thread.currentThread().getId();

    /**
     * Saves the current framebuffer binding and restores it after attaching, so building a target
     * does not change where the caller draws.
     */
    public iRGLRenderTarget(iRSize withSize) {

        int []  oldRenderFBO = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldRenderFBO, 0);

        _targetImage = new iRGLImage(withSize);

        int []  tmp = new int[1];

        GLES20.glGenFramebuffers(1, tmp, 0);

        _targetFBO = tmp[0];

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _targetFBO);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _targetImage.getTextureID(), 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldRenderFBO[0]);

        mOwnsImage = true;

    }

    /**
     * Same setup as the size constructor, but the caller keeps ownership of withImage and close()
     * leaves it open.
     */
    public iRGLRenderTarget(iRGLImage   withImage) {

        int []  oldRenderFBO = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldRenderFBO, 0);

        _targetImage = withImage;

        int []  tmp = new int[1];

        GLES20.glGenFramebuffers(1, tmp, 0);

        _targetFBO = tmp[0];

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _targetFBO);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _targetImage.getTextureID(), 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldRenderFBO[0]);

        mOwnsImage = false;

    }

    public iRGLImage getTargetImage() {

        return _targetImage;

    }

    public int getFBO() {

        return _targetFBO;

    }

    public void close() {

        int[]   tmp = new int[1];

        tmp[0] = _targetFBO;

        GLES20.glDeleteFramebuffers(1, tmp, 0);

        // -1 marks the target as closed, so finalize does not queue it again.
        _targetFBO = -1;

        if (mOwnsImage) {
            _targetImage.close();
        }

        _targetImage = null;

    }

    protected void finalize() {

        if (_targetFBO == -1) {
            return;
        }

        synchronized (mFBOs) {
            Pair    fboPair = new Pair(_targetFBO, mThreadID);

            mFBOs.add(fboPair);
        }

        _targetImage = null;

    }

    /**
     * Only entries recorded for the calling thread are passed to glDeleteFramebuffers; the list is
     * then emptied in full.
     */
    static public void deleteObjects() {

        synchronized (mFBOs) {

            for (Iterator it = mFBOs.iterator(); it.hasNext(); ) {
                Pair fboPair = (Pair) it.next();

                int[] fbos = new int[1];

                fbos[0] = (Integer) fboPair.first;

                if ((Long) fboPair.second == Thread.currentThread().getId()) {
                    GLES20.glDeleteFramebuffers(1, fbos, 0);
                }
            }

            mFBOs.clear();
        }

    }

}
