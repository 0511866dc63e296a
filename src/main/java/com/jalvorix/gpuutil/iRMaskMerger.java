package com.jalvorix.gpuutil;

import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;

/**
 * Folds the pending mask (the alpha of the mask target, where 1 means untouched) into the alpha
 * of an image, leaving its RGB as it is. The formulas are the mask terms of the iRGLImageMerger
 * shaders, so a committed mask looks like its preview:
 * positive (add to the mask) a' = a * mask.a, negative (remove from the mask)
 * a' = min(1, a + 1 - mask.a). The target usually renders into the foreground texture itself, so
 * the shader samples only the mask and the framebuffer blend supplies the image's alpha.
 */
public class iRMaskMerger {

    private iRGLProgram mMergeProgram;

    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int maskTextureLocation;
    private int isNegativeLocation;

    /**
     * Lazily compiles the shader pair. It must run on the thread that owns the current GL context.
     */
    private void initProgramIfNeeded() {
        // The program is built once per instance. A failed link leaves it non-null, so the link is
        // not retried.
        if (mMergeProgram == null) {
            String vertexShader = iRGLImage.kPassThroughVertexShader;

            // Positive writes mask.a, negative writes 1 - mask.a; the blend in mergeMask then
            // multiplies or adds it to the image's alpha.
            String fragmentShader =
                    "varying highp vec2 textureCoordinate;                                  \n" +
                            "uniform sampler2D maskTexture;                                         \n" +
                            "uniform highp float isNegative;                                        \n" +
                            "void main()                                                            \n" +
                            "{                                                                      \n" +
                            "   highp float maskAlpha = texture2D(maskTexture, textureCoordinate).a;\n" +
                            "   gl_FragColor = vec4(0.0, 0.0, 0.0, mix(maskAlpha, 1.0 - maskAlpha, isNegative));\n" +
                            "}";

            mMergeProgram = new iRGLProgram(vertexShader, fragmentShader);
            mMergeProgram.addAttribute("position");
            mMergeProgram.addAttribute("inputTextureCoordinate");

            if (!mMergeProgram.link()) {
                iRUtility.notifyLinkFailed("MaskMerger");
                String progLog = mMergeProgram.programLog();
                Log.e("iRMaskMerger", progLog);
                String vertLog = mMergeProgram.vertexShaderLog();
                Log.e("iRMaskMerger", vertLog);
                String fragLog = mMergeProgram.fragmentShaderLog();
                Log.e("iRMaskMerger", fragLog);
            } else {
                positionLocation = mMergeProgram.attributeIndex("position");
                inputTextureCoordinateLocation = mMergeProgram.attributeIndex("inputTextureCoordinate");
                maskTextureLocation = mMergeProgram.uniformIndex("maskTexture");
                isNegativeLocation = mMergeProgram.uniformIndex("isNegative");
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * Merges mask's alpha into the alpha of target's image. A mask alpha of 1 (the cleared state)
     * leaves the image unchanged in both modes. The target is not closed: it usually wraps a
     * texture it does not own.
     */
    public void mergeMask(iRGLImage mask, boolean isNegativeMask, iRGLRenderTarget target) {
        initProgramIfNeeded();

        // The caller's framebuffer binding is saved and restored at the end.
        int[] old = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, old, 0);

        mMergeProgram.use();
        // The viewport is the target image's size and is left that way on return.
        GLES20.glViewport(0, 0,
                (int) target.getTargetImage().getSize().width,
                (int) target.getTargetImage().getSize().height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.getFBO());

        // The mask covers the target one to one: clip (-1,-1) samples mask (0,0).
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask.getTextureID());
        GLES20.glUniform1i(maskTextureLocation, 2);
        // isNegative is exactly 0 or 1, so the shader's mix picks exactly one of its two terms.
        GLES20.glUniform1f(isNegativeLocation, isNegativeMask ? 1.0f : 0.0f);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, iRGLImage.kImageVertices);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, iRGLImage.kTextureCoordinates);

        // The blend state and colour mask set here are reset right after the draw, leaving
        // blending off and all channels writable for later passes.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // Example with a = 0.5 and mask.a = 0.4: positive gives 0.5 * 0.4 = 0.2; negative gives
        // min(1, 0.5 + 0.6) = 1.
        if (isNegativeMask) {
            // a' = (1 - mask.a) + a; the unsigned normalised framebuffer clamps the sum to 1.
            GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
        } else {
            // a' = 0 * mask.a + a * mask.a.
            GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA);
        }

        // Only alpha is written, so the image's RGB stays as it is.
        GLES20.glColorMask(false, false, false, true);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, old[0]);
    }
}
