package com.jalvorix.gpuutil;

import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;

/**
 * Blends a top image over a bottom image into a render target with the fragment shader built by
 * iRBlendModeShader, optionally tinting the bottom with a drop shadow first. Unlike
 * iRGLImageMerger it applies no transform: top, alpha and shadow are sampled at the same texture
 * coordinate as the bottom, so callers pass images already placed in the bottom's space. The
 * program is rebuilt whenever the blend mode or the shadow usage changes.
 */
public class iRGLImageBlender {

    private iRGLProgram mBlenderProgram;

    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int inputTextureTopLocation;
    private int inputTextureBotLocation;
    private int alphaTextureLocation;
    private int inputShadowTextureLocation;
    private int shadowOpacityLocation;
    private int shadowColorLocation;
    private int alphaTopLocation;
    private int blendModeLocation;

    private iRBlendMode mCurrentBlendMode = iRBlendMode.kBlendModeNormal;
    private boolean compileWithShadow = false;

    /**
     * Lazily compiles the shader pair for mCurrentBlendMode and compileWithShadow. It must run on
     * the thread that owns the current GL context.
     */
    private void initProgramIfNeeded() {
        if (mBlenderProgram == null) {
            String vertexShader = iRGLImage.kPassThroughVertexShader;

            String fragmentShader = iRBlendModeShader.getBlendModeShaderString(mCurrentBlendMode, compileWithShadow);

            mBlenderProgram = new iRGLProgram(vertexShader, fragmentShader);
            mBlenderProgram.addAttribute("position");
            mBlenderProgram.addAttribute("inputTextureCoordinate");

            // As in iRGLImageMerger, a failed link only logs, and the program is reused until the
            // blend mode or shadow use changes.
            if (!mBlenderProgram.link()) {
                iRUtility.notifyLinkFailed("ImageBlender");
                String progLog = mBlenderProgram.programLog();
                Log.e("iRGLImageBlender", progLog);
                String vertLog = mBlenderProgram.vertexShaderLog();
                Log.e("iRGLImageBlender", vertLog);
                String fragLog = mBlenderProgram.fragmentShaderLog();
                Log.e("iRGLImageBlender", fragLog);
            } else {
                positionLocation = mBlenderProgram.attributeIndex("position");
                inputTextureCoordinateLocation = mBlenderProgram.attributeIndex("inputTextureCoordinate");
                inputTextureTopLocation = mBlenderProgram.uniformIndex("inputTextureTop");
                inputTextureBotLocation = mBlenderProgram.uniformIndex("inputTextureBot");
                alphaTextureLocation = mBlenderProgram.uniformIndex("alphaTexture");
                // The shadow uniforms are only used by the shadow shader; in the other one their
                // locations are unavailable, and uniform calls with them do nothing.
                inputShadowTextureLocation = mBlenderProgram.uniformIndex("inputShadowTexture");
                shadowOpacityLocation = mBlenderProgram.uniformIndex("shadowOpacity");
                shadowColorLocation = mBlenderProgram.uniformIndex("shadowColor");
                alphaTopLocation = mBlenderProgram.uniformIndex("alphaTop");
                blendModeLocation = mBlenderProgram.uniformIndex("blendMode");
                // The attribute arrays are enabled once per link. The glVertexAttribPointer calls
                // in blendImage rely on them staying enabled.
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * Per pixel: the bottom is first mixed towards shadowColor by shadowOpacity times the shadow's
     * alpha (only when shadowImage is given), then mixed towards blendPixels(top, bottom) by
     * blendInfo._alpha times the alpha image's alpha. The output alpha is 1. Only the blend mode
     * and alpha of blendInfo are used. shadowColor must hold at least three floats.
     */
    public void blendImage(iRGLImage topImage, iRGLImage bottomImage, iRGLImage alphaImage, iRBlendInfo blendInfo, iRGLRenderTarget target, iRGLImage shadowImage, float shadowOpacity, float[] shadowColor) {
        // getBlendModeShaderString cannot take a null mode.
        iRBlendMode mode = blendInfo._blendMode != null ? blendInfo._blendMode : iRBlendMode.kBlendModeNormal;
        boolean hasShadow = shadowImage != null;

        // Only a change of blend mode or shadow use drops the program. Otherwise the linked
        // program is reused across calls, and getBlendModeShaderString runs only when it is
        // rebuilt.
        if (mCurrentBlendMode != mode || compileWithShadow != hasShadow) {
            mCurrentBlendMode = mode;
            compileWithShadow = hasShadow;
            mBlenderProgram = null;
        }

        initProgramIfNeeded();

        // The caller's framebuffer binding is saved here and restored at the end, so a blend can
        // run inside another pass without losing its target.
        int[] old = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, old, 0);

        mBlenderProgram.use();
        // The viewport follows the target image's size, truncated to int, and is not restored
        // afterwards. A caller drawing elsewhere must set its own viewport.
        GLES20.glViewport(0, 0,
                (int) target.getTargetImage().getSize().width,
                (int) target.getTargetImage().getSize().height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.getFBO());
        // With blending off, the shader's output (alpha 1) replaces the target's pixels instead of
        // being mixed with what was there.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Units 2, 3, 4 and 7 for top, alpha, bottom and shadow, as in iRGLImageMerger.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, topImage.getTextureID());
        GLES20.glUniform1i(inputTextureTopLocation, 2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaImage.getTextureID());
        GLES20.glUniform1i(alphaTextureLocation, 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bottomImage.getTextureID());
        GLES20.glUniform1i(inputTextureBotLocation, 4);

        // Without a shadow, unit 7 is left untouched and the shadow sampler is never set.
        if (hasShadow) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowImage.getTextureID());
            GLES20.glUniform1i(inputShadowTextureLocation, 7);
        }

        GLES20.glUniform1f(alphaTopLocation, blendInfo._alpha);
        GLES20.glUniform1i(blendModeLocation, iRGLUtil.convertBlendModeToInt(mode));
        // These are set on every call, shadow or not, as described where their locations are
        // looked up.
        GLES20.glUniform1f(shadowOpacityLocation, shadowOpacity);
        // Only indices 0 to 2 of shadowColor are read; further entries are ignored.
        GLES20.glUniform3f(shadowColorLocation, shadowColor[0], shadowColor[1], shadowColor[2]);

        // The quads of iRGLImage cover the whole target and the whole of each input texture, so
        // all inputs are sampled one to one.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, iRGLImage.kImageVertices);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, iRGLImage.kTextureCoordinates);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Units are unbound in reverse order, so unit 2 is the active unit on return.
        if (hasShadow) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, old[0]);
    }
}
