package com.jalvorix.gpuutil;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.superimpose.iRAppData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the app's GLSurfaceView. Every frame first lets the delegate run the queued GL work,
 * then draws the foreground blended over the background (or one masked image) into the
 * aspect-fitted, zoomed image rect, plus the magnifier inset while a brush asks for it.
 */
public class iRSurfaceRenderer implements GLSurfaceView.Renderer {

    /**
     * glInitialized runs from onSurfaceCreated after the GL objects are reset.
     * updateImageBeforeDraw runs on the GL thread at the start of every frame, before the images
     * are read.
     */
    public interface IBlendRendererDelegate {
        void glInitialized();
        void updateImageBeforeDraw();
    }

    /**
     * Side of the screen the magnifier inset is drawn on. The renderer moves it to the other side
     * when the touch comes under it.
     */
    public static volatile boolean isMagnifierOnRight = true;

    /**
     * The inset shows its region at twice the scale of the zoomed image on screen.
     */
    private static final float kMagnification = 2.0f;

    private IBlendRendererDelegate mDelegate;

    // Guarded by mLock: getImageRect is called on the UI thread as well as on the GL thread.
    private final Object mLock = new Object();
    private int mWidth;
    private int mHeight;
    private iRGLImage mBase;

    // Set and read on the GL thread only.
    private iRGLImage mForeground;
    private iRGLImage mMask;
    private float mZoomScale = 1.0f;
    private PointF mContentOffset = new PointF();
    private iRBlendInfo mBlendInfo = new iRBlendInfo();

    private iRMaskMerger mMaskMerger = new iRMaskMerger();
    private iRGLImageBlender mBlender = new iRGLImageBlender();
    private iRGLRenderTarget mMaskedTarget;
    private iRGLRenderTarget mCompositeTarget;

    private iRGLProgram mProgram;
    private int mInputTextureLocation;
    private int mBackdropColorLocation;
    private int mCheckerBoardLocation;
    private int mOpaqueLocation;

    /**
     * Each buffer holds 8 floats of 4 bytes: four (x, y) pairs for the triangle strip. They are
     * direct and in native order, so GL can read them from native memory.
     */
    private final FloatBuffer mVertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer mTextureCoordinates = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public iRSurfaceRenderer() {
    }

    public void setDelegate(IBlendRendererDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Composite mode: foreground (masked by the pending mask) placed and blended over the
     * background. All null draws nothing.
     */
    public void setImages(iRGLImage foreground, iRGLImage background, iRGLImage mask) {
        synchronized (mLock) {
            mForeground = foreground;
            mBase = background;
            mMask = mask;
        }
    }

    /**
     * Single image mode: the image fills the rect, shown through the pending mask when there is
     * one.
     */
    public void setMaskedImage(iRGLImage image, iRGLImage mask) {
        synchronized (mLock) {
            mForeground = null;
            mBase = image;
            mMask = mask;
        }
    }

    /**
     * The base image aspect-fitted into the surface and centred, without zoom or offset, in view
     * pixels. Example: 2000x1000 in a 1000x800 surface gives (0, 150, 1000, 650). A new rect each
     * call, since callers change it in place.
     */
    public RectF getImageRect() {
        synchronized (mLock) {
            if (mBase == null) {
                // Without a base image, the rect is the whole surface. Before onSurfaceChanged
                // this is an empty rect.
                return new RectF(0.0f, 0.0f, mWidth, mHeight);
            }

            iRSize size = mBase.getSize();
            float imageAspect = size.width / size.height;
            float viewAspect = (float) mWidth / (float) mHeight;

            // An image at least as wide, in aspect, as the view fills the width and is centred
            // vertically; otherwise it fills the height.
            if (imageAspect >= viewAspect) {
                float height = size.height * (mWidth / size.width);
                return new RectF(0.0f, (mHeight - height) / 2.0f, mWidth, (mHeight + height) / 2.0f);
            }

            float width = size.width * (mHeight / size.height);
            return new RectF((mWidth - width) / 2.0f, 0.0f, (mWidth + width) / 2.0f, mHeight);
        }
    }

    /**
     * Must be called on the GL thread, since these fields are not locked. The offset's values are
     * copied into the renderer's own PointF.
     */
    public void setZoomOffsetAndBlend(float zoomScale, PointF contentOffset, iRBlendInfo blendInfo) {
        mZoomScale = zoomScale;
        mContentOffset.x = contentOffset.x;
        mContentOffset.y = contentOffset.y;
        mBlendInfo.CopyFrom(blendInfo);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // A new context: GL objects of an earlier one are gone, so everything is rebuilt lazily.
        iRGLImage.resetPrograms();
        // Dropped rather than closed, since their GL objects went with the old context.
        mProgram = null;
        mMaskMerger = new iRMaskMerger();
        mBlender = new iRGLImageBlender();
        mMaskedTarget = null;
        mCompositeTarget = null;

        if (mDelegate != null) {
            mDelegate.glInitialized();
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // Locked because getImageRect reads the size on the UI thread.
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
        }

        GLES20.glViewport(0, 0, width, height);

    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // The only per-frame loop on the GL thread, so objects dropped without close() are
        // deleted here.
        iRGLImage.deleteObjects();
        iRGLRenderTarget.deleteObjects();
        iRGLProgram.deleteObjects();

        if (mDelegate != null) {
            mDelegate.updateImageBeforeDraw();
        }

        RectF rect = getImageRect();
        iRGLImage base, foreground, mask;
        int width, height;

        // One snapshot under the lock, so a setImages call from another thread cannot mix images
        // of two states within a frame.
        synchronized (mLock) {
            base = mBase;
            foreground = mForeground;
            mask = mMask;
            width = mWidth;
            height = mHeight;
        }

        iRGLImage shown = null;

        // Foreground without base draws nothing.
        if (base != null && foreground != null) {
            shown = blendedImage(foreground, base, mask);
        } else if (base != null) {
            shown = maskedImage(base, mask);
        }

        // Offscreen passes leave their own framebuffer size as the viewport.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.19f, 0.19f, 0.19f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // A zero-sized surface is skipped, which also keeps drawOnScreen from dividing by zero.
        if (shown == null || width == 0 || height == 0) {
            return;
        }

        // Only the single masked image can be transparent; it is shown over the mask backdrop.
        boolean opaque = foreground != null || mask == null;

        // Shrinks the rect about its centre by the zoom and shifts it by the scroll offset, as
        // MainActivity.getImageRect does for the overlay views.
        float w = rect.width();
        float h = rect.height();
        // Example: w = 1000 at left 0, zoom 2, no offset gives left -500 and right 1500. The
        // offset moves both edges by the same amount.
        RectF zoomed = new RectF(rect.left + (1.0f - mZoomScale) * w / 2.0f + mContentOffset.x,
                rect.top + (1.0f - mZoomScale) * h / 2.0f + mContentOffset.y,
                rect.right - ((1.0f - mZoomScale) * w / 2.0f - mContentOffset.x),
                rect.bottom - ((1.0f - mZoomScale) * h / 2.0f - mContentOffset.y));

        drawOnScreen(shown, zoomed, new RectF(0.0f, 0.0f, 1.0f, 1.0f), opaque, width, height);

        if (iRAppData.getAppData().getNeedsMagnifier()) {

            PointF point = new PointF();
            PointF viewPoint = new PointF();
            iRAppData.getAppData().getMagnifierLocation(point, viewPoint);

            // The inset is a third of the shorter screen side and the margin a tenth of that. On
            // 1080x1920 that gives 360 and 36.
            float size = Math.min(width, height) / 3.0f;
            float margin = size / 10.0f;

            // A finger under the inset would hide what it magnifies, so the inset changes side.
            float fromEdge = isMagnifierOnRight ? width - viewPoint.x : viewPoint.x;
            // The test uses the current side, so the inset flips only when the finger is within
            // the inset plus a margin's width beyond it, near the top.
            if (fromEdge < size + 2.0f * margin && viewPoint.y < size + 2.0f * margin) {
                isMagnifierOnRight = !isMagnifierOnRight;
            }

            float left = isMagnifierOnRight ? width - margin - size : margin;
            RectF inset = new RectF(left, margin, left + size, margin + size);

            // The inset shows the region around the point kMagnification times larger than on
            // screen; point is in 0..1 coordinates of the base image.
            float halfS = size / (2.0f * kMagnification * zoomed.width());
            float halfT = size / (2.0f * kMagnification * zoomed.height());
            // Near the image edges the region extends past 0..1, and the texture's wrap mode
            // decides what is shown there.
            RectF region = new RectF(point.x - halfS, point.y - halfT, point.x + halfS, point.y + halfT);

            drawOnScreen(shown, inset, region, opaque, width, height);

        }

    }

    /**
     * Copies image into a scratch target and folds the pending mask into its alpha, with the same
     * formulas as iRMaskMerger uses when the mask is committed. No mask returns image itself.
     */
    private iRGLImage maskedImage(iRGLImage image, iRGLImage mask) {

        if (mask == null) {
            return image;
        }

        // The scratch target is reused while the size matches. The copy keeps the source image
        // unchanged when the mask is folded in.
        mMaskedTarget = targetOfSize(mMaskedTarget, image.getSize());
        mMaskedTarget.getTargetImage().copyImage(image);
        mMaskMerger.mergeMask(mask, iRAppData.getAppData().isNegativeMask, mMaskedTarget);

        return mMaskedTarget.getTargetImage();

    }

    /**
     * Background-sized composite built like the export in iRAppData.getHighResolutionBlendedTexture:
     * masked foreground placed by the blend info, then blended over the background with the drop
     * shadow when there is one.
     */
    private iRGLImage blendedImage(iRGLImage foreground, iRGLImage background, iRGLImage mask) {

        iRAppData appData = iRAppData.getAppData();
        iRGLImageTransformer transformer = appData.getTransformer();
        iRGLRenderTarget placed = appData.getTransformTarget();

        // Both are made with the background; without them there is nothing to place into.
        if (transformer == null || placed == null) {
            // In that case the background is shown without the foreground.
            return background;
        }

        transformer.transformImage(maskedImage(foreground, mask), mBlendInfo, placed);

        mCompositeTarget = targetOfSize(mCompositeTarget, background.getSize());

        iRGLRenderTarget shadowTarget = appData.mShadowTarget;
        iRGLImage shadow = shadowTarget != null ? shadowTarget.getTargetImage() : null;
        float[] shadowColor = new float[] { appData.mShadowColorR, appData.mShadowColorG, appData.mShadowColorB };

        // The placed image is passed as both top and alpha image, so its own alpha, which carries
        // the mask, weights the blend.
        mBlender.blendImage(placed.getTargetImage(), background, placed.getTargetImage(), mBlendInfo, mCompositeTarget, shadow, appData.mShadowOpacity, shadowColor);

        return mCompositeTarget.getTargetImage();

    }

    /**
     * Reuses target while its image has the given size, otherwise replaces it.
     */
    private static iRGLRenderTarget targetOfSize(iRGLRenderTarget target, iRSize size) {

        if (target != null && target.getTargetImage().getSize().equalsTo(size)) {
            return target;
        }

        // A replaced target is closed here, since no one else holds it.
        if (target != null) {
            target.close();
        }

        return new iRGLRenderTarget(size);

    }

    /**
     * Draws texRect of image (0..1 coordinates, t = 0 at the image top) into rect (view pixels, y
     * down) on the bound framebuffer. A transparent image is shown over the backdrop chosen by
     * iRAppData.mMaskViewMode.
     */
    private void drawOnScreen(iRGLImage image, RectF rect, RectF texRect, boolean opaque, int width, int height) {

        if (mProgram == null) {
            initProgram();
        }

        // View pixels become clip coordinates with y flipped. For width 1000, x 250 gives -0.5; y
        // 0 gives 1.
        float x0 = 2.0f * rect.left / width - 1.0f;
        float x1 = 2.0f * rect.right / width - 1.0f;
        float y0 = 1.0f - 2.0f * rect.top / height;
        float y1 = 1.0f - 2.0f * rect.bottom / height;

        // position(0) makes GL read from the start, and lets the next put overwrite the buffer
        // instead of overflowing it.
        mVertices.put(new float[] { x0, y0, x1, y0, x0, y1, x1, y1 }).position(0);
        mTextureCoordinates.put(new float[] {
                texRect.left, texRect.top,
                texRect.right, texRect.top,
                texRect.left, texRect.bottom,
                texRect.right, texRect.bottom }).position(0);

        float[] backdrop = new float[] { 0.0f, 0.0f, 0.0f };
        // The colour modes set one channel to 1; every other mode leaves a black backdrop, and the
        // checkerboard replaces it in the shader.
        switch (iRAppData.mMaskViewMode) {
            case kViewMaskRed: backdrop[0] = 1.0f; break;
            case kViewMaskGreen: backdrop[1] = 1.0f; break;
            case kViewMaskBlue: backdrop[2] = 1.0f; break;
            default: break;
        }
        boolean checkerBoard = iRAppData.mMaskViewMode == iRAppData.MaskViewMode.kViewMaskCheckerBoard;

        mProgram.use();
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, image.getTextureID());
        GLES20.glUniform1i(mInputTextureLocation, 2);

        GLES20.glUniform3f(mBackdropColorLocation, backdrop[0], backdrop[1], backdrop[2]);
        GLES20.glUniform1f(mCheckerBoardLocation, checkerBoard ? 1.0f : 0.0f);
        GLES20.glUniform1f(mOpaqueLocation, opaque ? 1.0f : 0.0f);

        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinates);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // This unbinds unit 2, which is still the active unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    /**
     * Builds the screen program. With opaque at 1 the image's RGB is shown as is and its alpha
     * ignored; otherwise the image is mixed over the backdrop by its alpha. The output alpha is
     * always 1.
     */
    private void initProgram() {

        String vertexShader = iRGLImage.kPassThroughVertexShader;

        // The checkerboard squares are 16 screen pixels, so they keep their size at any zoom.
        String fragmentShader =
                "varying highp vec2 textureCoordinate;                                          \n" +
                "uniform sampler2D inputTexture;                                                \n" +
                "uniform highp vec3 backdropColor;                                              \n" +
                "uniform highp float checkerBoard;                                              \n" +
                "uniform highp float opaque;                                                    \n" +
                "void main()                                                                    \n" +
                "{                                                                              \n" +
                "   highp vec4 pixel = texture2D(inputTexture, textureCoordinate);              \n" +
                "   highp float check = mod(floor(gl_FragCoord.x / 16.0) + floor(gl_FragCoord.y / 16.0), 2.0);\n" +
                "   highp vec3 backdrop = mix(backdropColor, vec3(0.6 + 0.3 * check), checkerBoard);\n" +
                "   gl_FragColor = vec4(mix(backdrop, pixel.rgb, max(pixel.a, opaque)), 1.0);   \n" +
                "}";

        mProgram = new iRGLProgram(vertexShader, fragmentShader);
        mProgram.addAttribute("position");
        mProgram.addAttribute("inputTextureCoordinate");

        if (!mProgram.link()) {
            iRUtility.notifyLinkFailed("SurfaceRenderer");
            Log.e("iRSurfaceRenderer", mProgram.programLog());
            Log.e("iRSurfaceRenderer", mProgram.vertexShaderLog());
            Log.e("iRSurfaceRenderer", mProgram.fragmentShaderLog());
        }

        mInputTextureLocation = mProgram.uniformIndex("inputTexture");
        mBackdropColorLocation = mProgram.uniformIndex("backdropColor");
        mCheckerBoardLocation = mProgram.uniformIndex("checkerBoard");
        mOpaqueLocation = mProgram.uniformIndex("opaque");

        GLES20.glEnableVertexAttribArray(mProgram.attributeIndex("position"));
        GLES20.glEnableVertexAttribArray(mProgram.attributeIndex("inputTextureCoordinate"));

    }

}
