package com.jalvorix.gpuutil;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.Pair;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An RGBA texture of exactly getSize() pixels (not padded to a power of two). Row 0 is the top of
 * the picture, which is texture t = 0 and byte row 0 of the CPU image. Operations that render into
 * the texture itself use a private framebuffer that is created on first use.
 */
public class iRGLImage {

    /**
     * 0 means no framebuffer exists yet; -1 in mTextureID means the image is closed.
     */
    private int         mTextureID;
    private int         mFBO;

    /**
     * Replaced, never changed in place, because getSize is also read on the UI thread.
     */
    private volatile iRSize mSize;

    /**
     * The thread that creates the GL names; finalize queues them under this id.
     */
    private Long        mThreadID = Thread.currentThread().getId();

    /**
     * GL names queued by finalize together with the thread that created them, waiting for
     * deleteObjects to delete them on that thread.
     */
    private static ArrayList<Pair<Integer, Long>> mTextures = new ArrayList<>();
    private static ArrayList<Pair<Integer, Long>> mFBOs = new ArrayList<>();

    /**
     * The copy program belongs to the current EGL context. resetPrograms drops it, and copyImage
     * builds it again on first use.
     */
    private static iRGLProgram mCopyProgram;
    private static int         positionLocation;
    private static int         inputTextureCoordinateLocation;
    private static int         inputTextureLocation;

    private static final int   mBytesPerFloat = 4;

    /**
     * Identity full-screen quad: clip (-1,-1) samples texture (0,0), so orientation is kept. These
     * buffers are static because GL keeps pointing at them after the draw.
     */
    static final FloatBuffer kImageVertices;
    static final FloatBuffer kTextureCoordinates;

    /** The pass-through vertex shader of the full-screen passes, shared by the gpuutil classes. */
    static final String kPassThroughVertexShader =
            "attribute vec4 position;                          \n" +
            "attribute vec4 inputTextureCoordinate;            \n" +
            "varying vec2 textureCoordinate;                   \n" +
            "void main()                                       \n" +
            "{                                                 \n" +
            "   gl_Position = position;                        \n" +
            "   textureCoordinate = inputTextureCoordinate.xy; \n" +
            "}";

    static {
        // Triangle-strip order: bottom-left, bottom-right, top-left, top-right. The texture
        // coordinates below list the same corners.
        float[] iVertices =
                {
                        -1.0f, -1.0f,
                        1.0f, -1.0f,
                        -1.0f, 1.0f,
                        1.0f, 1.0f };

        float[] tCoords =
                {
                        0.0f, 0.0f,
                        1.0f, 0.0f,
                        0.0f, 1.0f,
                        1.0f, 1.0f };

        kImageVertices = ByteBuffer.allocateDirect(iVertices.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        kTextureCoordinates = ByteBuffer.allocateDirect(tCoords.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound to 0 after the put, because GL reads from the buffer's current position.
        kImageVertices.put(iVertices).position(0);
        kTextureCoordinates.put(tCoords).position(0);
    }

    /**
     * An empty texture of the given size, cleared to transparent black. The size is truncated to
     * whole pixels.
     */
    public iRGLImage(iRSize size) {

        mSize = new iRSize((int) size.width, (int) size.height);

        createTexture();

        // Allocates storage with null data into the texture that createTexture left bound on unit
        // 0.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) mSize.width, (int) mSize.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // The contents of a texture made from null are undefined.
        fillWithColorRed(0.0f, 0.0f, 0.0f, 0.0f);

    }

    /**
     * Uploads the bitmap as RGBA. A bitmap in another config (a decoded resource may be RGB_565)
     * is converted first, or the texture would have no alpha channel.
     */
    public iRGLImage(Bitmap bmp) {

        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            // The copy is immutable (false) because it is only read for the upload.
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
        }

        mSize = new iRSize(bmp.getWidth(), bmp.getHeight());

        createTexture();

        // Takes its format and size from the bitmap; the texture from createTexture is still bound
        // on unit 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    /**
     * Uploads the CPU image's RGBA bytes, row 0 first.
     */
    public iRGLImage(iRImage img) {

        mSize = new iRSize((int) img.getSize().width, (int) img.getSize().height);

        createTexture();

        // A fresh wrapper starts at position 0 whatever the image's own buffer position is.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) mSize.width, (int) mSize.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(img.getByteBuffer()));

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    /**
     * Generates the texture name and leaves it bound on unit 0 with linear filtering and edge
     * clamping, both required for a non-power-of-two texture in ES 2.0.
     */
    private void createTexture() {

        int []  tmp = new int[1];

        GLES20.glGenTextures(1, tmp, 0);

        mTextureID = tmp[0];

        // Units 2, 3, 4 and 7 are used for sampling by the passes, so creation uses unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    }

    /**
     * Makes no GL call, so it can be read on the UI thread. Returns a copy.
     */
    public iRSize getSize() {

        return new iRSize(mSize);

    }

    public int getTextureID() {

        return mTextureID;

    }

    /**
     * Creates the private framebuffer on first use, with this texture as its colour attachment.
     * The caller binds it and restores its own binding.
     */
    private int getFBO() {

        // Created lazily, so a texture that is only ever sampled never gets a framebuffer.
        if (mFBO == 0) {

            int []  tmp = new int[1];

            GLES20.glGenFramebuffers(1, tmp, 0);

            mFBO = tmp[0];

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO);

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTextureID, 0);

        }

        return mFBO;

    }

    /**
     * Reads the texture back into a new CPU image of the same size, RGBA, row 0 first. It is a
     * copy: callers change it and upload it again.
     */
    public iRImage getPixelRepresentation() {

        iRImage image = new iRImage(getSize());

        int []  oldRenderFBO = new int[1];

        // The caller's binding is saved and restored, so this can run in the middle of a pass.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldRenderFBO, 0);

        // In ES 2.0 glReadPixels reads from the bound framebuffer, so the texture is read through
        // its private one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getFBO());

        // Rows of 4-byte pixels meet the default pack alignment of 4, so the rows are packed.
        GLES20.glReadPixels(0, 0, (int) mSize.width, (int) mSize.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(image.getByteBuffer()));

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldRenderFBO[0]);

        return image;

    }

    /**
     * Uploads the CPU image into this same texture. Callers keep the sizes equal; if they differ,
     * the texture is specified again at the image's size.
     */
    public void updateTexture(iRImage img) {

        iRSize imgSize = new iRSize((int) img.getSize().width, (int) img.getSize().height);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

        // At the same size glTexSubImage2D keeps the storage, and the framebuffer attachment stays
        // as it is.
        if (imgSize.equalsTo(mSize)) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, (int) imgSize.width, (int) imgSize.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(img.getByteBuffer()));
        }
        else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int) imgSize.width, (int) imgSize.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(img.getByteBuffer()));
            // The size is replaced only after the upload.
            mSize = imgSize;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    /**
     * Builds the pass-through program for the current context. On link failure it is kept anyway,
     * like the other programs, and the draw does nothing useful.
     */
    private static void initProgramIfNeeded() {

        if (mCopyProgram == null) {
            String vertexShader = kPassThroughVertexShader;

            String fragmentShader =
                    "varying highp vec2 textureCoordinate;                          \n" +
                            "uniform sampler2D inputTexture;                                \n" +
                            "void main()                                                    \n" +
                            "{                                                              \n" +
                            "   gl_FragColor = texture2D(inputTexture, textureCoordinate);  \n" +
                            "}";

            mCopyProgram = new iRGLProgram(vertexShader, fragmentShader);
            mCopyProgram.addAttribute("position");
            mCopyProgram.addAttribute("inputTextureCoordinate");

            if (!mCopyProgram.link()) {
                iRUtility.notifyLinkFailed("GLImage");
                String progLog = mCopyProgram.programLog();
                Log.e("iRGLImage", progLog);
                String vertLog = mCopyProgram.vertexShaderLog();
                Log.e("iRGLImage", vertLog);
                String fragLog = mCopyProgram.fragmentShaderLog();
                Log.e("iRGLImage", fragLog);
            } else {
                positionLocation = mCopyProgram.attributeIndex("position");
                inputTextureCoordinateLocation = mCopyProgram.attributeIndex("inputTextureCoordinate");
                inputTextureLocation = mCopyProgram.uniformIndex("inputTexture");
                // The attribute arrays are enabled once, when the program is built, not before
                // each draw.
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }

    }

    /**
     * Draws src over the whole of this texture, scaled to this size, with blending off. All four
     * channels are copied as they are, limited only by the caller's glColorMask, which is left
     * unchanged. The vertex pointers are left on the static identity quad.
     */
    public void copyImage(iRGLImage src) {

        initProgramIfNeeded();

        int []  oldRenderFBO = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldRenderFBO, 0);

        mCopyProgram.use();

        // The viewport, program and blend state set here are not restored to the caller's values.
        GLES20.glViewport(0, 0, (int) mSize.width, (int) mSize.height);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getFBO());

        // Turned off so alpha is copied instead of blended with the destination.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Unit 2 matches the sampler value set below, and it is unbound again after the draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);

        // The positions (-1..1) and texture coordinates (0..1) list the same corners in the same
        // order.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, kImageVertices);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, kTextureCoordinates);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldRenderFBO[0]);

    }

    /**
     * Copies only the selected channels of src into this image; the sizes may differ.
     */
    public void copyChannels(iRGLImage src, boolean r, boolean g, boolean b, boolean a) {

        // Set before the draw because copyImage honours the current mask without changing it.
        GLES20.glColorMask(r, g, b, a);

        copyImage(src);

        // Reset to all true, not to whatever mask the caller had before.
        GLES20.glColorMask(true, true, true, true);

    }

    /**
     * Despite the name, fills the whole texture with the colour (components 0..1). It is a clear,
     * so the caller's glColorMask decides which channels change.
     */
    public void fillWithColorRed(float r, float g, float b, float a) {

        int []  oldRenderFBO = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldRenderFBO, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getFBO());

        // The clear colour stays set after this returns.
        GLES20.glClearColor(r, g, b, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldRenderFBO[0]);

    }

    public iRGLImage createDuplicate() {

        // The new texture has the same size, so src is copied without scaling.
        iRGLImage duplicate = new iRGLImage(getSize());

        duplicate.copyImage(this);

        return duplicate;

    }

    /**
     * Deletes the texture and the private framebuffer at once. Setting the texture to -1 stops
     * finalize from queuing them again, and makes a second call do nothing.
     */
    public void close() {

        if (mTextureID == -1) {
            return;
        }

        int[]   tmp = new int[1];

        // The framebuffer is deleted first, while the texture attached to it still exists.
        if (mFBO != 0) {
            tmp[0] = mFBO;

            GLES20.glDeleteFramebuffers(1, tmp, 0);

            mFBO = 0;
        }

        tmp[0] = mTextureID;

        // Like every GL call here, this must run on a thread with the image's context current.
        GLES20.glDeleteTextures(1, tmp, 0);

        mTextureID = -1;

    }

    /**
     * Queues the texture and framebuffer for deleteObjects on their creating thread, because GL
     * calls cannot be made from the finalizer.
     */
    protected void finalize() {

        if (mTextureID == -1) {
            return;
        }

        synchronized (mTextures) {
            // The values are boxed as Integer and Long; deleteObjects casts them back.
            Pair    texPair = new Pair(mTextureID, mThreadID);

            mTextures.add(texPair);
        }

        if (mFBO != 0) {
            synchronized (mFBOs) {
                Pair    fboPair = new Pair(mFBO, mThreadID);

                mFBOs.add(fboPair);
            }
        }

    }

    /**
     * Drops the copy program of the previous EGL context. It makes no GL call (it runs before any
     * context exists); the program is built again on the next copyImage.
     */
    public static void resetPrograms() {

        mCopyProgram = null;
        // The locations are zeroed as well; they are set again only when a later link succeeds.
        positionLocation = 0;
        inputTextureCoordinateLocation = 0;
        inputTextureLocation = 0;

    }

    /**
     * Deletes only the objects created on the calling thread, then clears the whole queue.
     */
    static public void deleteObjects() {

        synchronized (mFBOs) {

            for (Iterator it = mFBOs.iterator(); it.hasNext(); ) {
                Pair fboPair = (Pair) it.next();

                int[] fbos = new int[1];

                fbos[0] = (Integer) fboPair.first;

                // The cast unboxes, so == compares the values, not Long references.
                if ((Long) fboPair.second == Thread.currentThread().getId()) {
                    GLES20.glDeleteFramebuffers(1, fbos, 0);
                }
            }

            mFBOs.clear();
        }

        synchronized (mTextures) {

            for (Iterator it = mTextures.iterator(); it.hasNext(); ) {
                Pair texPair = (Pair) it.next();

                int[] textures = new int[1];

                textures[0] = (Integer) texPair.first;

                if ((Long) texPair.second == Thread.currentThread().getId()) {
                    GLES20.glDeleteTextures(1, textures, 0);
                }
            }

            mTextures.clear();
        }

    }

}
