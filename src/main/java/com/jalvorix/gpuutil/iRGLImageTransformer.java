/*
 * Draws a GPU texture into a render target's framebuffer as a quad that is scaled, rotated and
 * offset by blend info, optionally feathering its edges and forcing it opaque. The constructor
 * compiles and links one shader program and caches its attribute and uniform locations.
 * transformImage then builds the model-view-projection matrix through
 * computeTransformMatrixOnTarget, uploads it with the per-draw uniforms, clears and draws. The
 * matrix arrays and the vertex buffer are instance state rewritten by every draw. Every GL call
 * here needs a current OpenGL ES 2.0 context on the calling thread, and each draw restores the
 * framebuffer binding it found.
 */
package com.jalvorix.gpuutil;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.jalvorix.generic.iRUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class iRGLImageTransformer
{
    private iRGLProgram     transformProgram;

    /**
     * After a successful link the attribute locations are the list indices given out by
     * iRGLProgram.addAttribute, so position is 0 and inputTextureCoordinate is 1.
     */
    private int             inputTextureCoordinateLocation;
    private int             inputTextureLocation;

    private int             positionLocation;
    private int             transformMatrixLocation;

    private int             imageWidthLocation;
    private int             imageHeightLocation;

    private int             frameWidthLocation;
    private int             frameHeightLocation;

    private int             antiAliasLocation;
    private int             removeAlphaChannelLocation;

    /**
     * Public switches read on each transformImage call: no edge feathering, no clear before
     * drawing, and alpha forced to 1 in the shader.
     */
    public boolean          disableAntiAlias;
    public boolean          disableClearScreen;
    public boolean          removeAlphaChannel;

    /**
     * RGBA passed to glClear before each draw unless disableClearScreen is set; it defaults to
     * transparent black.
     */
    private float[]         clearColor;

    /**
     * Scratch matrices in android.opengl.Matrix column-major layout; mMVPMatrix holds projection
     * times model-view and is only meaningful after computeTransformMatrixOnTarget has run.
     */
    private float[]         mModelViewMatrix = new float[16];
    private float[]         mProjectionMatrix = new float[16];
    private float[]         mMVPMatrix = new float[16];

    /**
     * Direct, native-order buffers, as the Java GLES binding requires for glVertexAttribPointer;
     * each holds four x,y pairs for a GL_TRIANGLE_STRIP.
     */
    private FloatBuffer     imageVerticesBuffer;
    private FloatBuffer     textureCoordinatesBuffer;

    private final int       mBytesPerFloat = 4;

    public iRGLImageTransformer() {

        initTransformProgram();

        clearColor  =   new float[4];

        clearColor[0]   =   0.0f;
        clearColor[1]   =   0.0f;
        clearColor[2]   =   0.0f;
        clearColor[3]   =   0.0f;

        // This rectangle only sizes the vertex buffer; the positions are written on each draw,
        // after x is stretched by the target's aspect ratio.
        final float[] rectangle = new float[] {
                -1.0f, -1.0f,   // Position 0
                1.0f, -1.0f,   // Position 1
                -1.0f,  1.0f,   // Position 2
                1.0f,  1.0f    // Position 3
        };

        // Texture corner (0,0) pairs with clip corner (-1,-1) and (1,1) with (1,1), so the image
        // is sampled without flipping.
        final float[] textureCoordinates = new float[] {
                0.0f, 0.0f,     // Position 0
                1.0f, 0.0f,     // Position 1
                0.0f, 1.0f,     // Position 2
                1.0f, 1.0f    // Position 3
        };

        imageVerticesBuffer = ByteBuffer.allocateDirect(rectangle.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        textureCoordinatesBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * mBytesPerFloat)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        // position(0) rewinds after put so GL reads from the first coordinate; unlike the
        // vertices, these texture coordinates never change after construction.
        textureCoordinatesBuffer.put(textureCoordinates).position(0);

    }

    /**
     * Builds the transform program, binds attribute names to fixed indices before linking, and on
     * success caches every location that transformImage uses.
     */
    private void initTransformProgram() {

        String  kTransformerVertexShaderString =
                "uniform mat4 transformMatrix;                        \n" +
                        "attribute vec4 position;                             \n" +
                        "attribute vec4 inputTextureCoordinate;               \n" +
                        "varying vec2 textureCoordinate;                      \n" +
                        "void main()                                          \n" +
                        "{                                                    \n" +
                        "     gl_Position = transformMatrix * position;       \n" +
                        "     textureCoordinate = inputTextureCoordinate.xy;  \n" +
                        "}";
        // With feathering on, x and y are the fragment's position in scaled pixels, and alpha is
        // capped to ramp from 0 to 1 over two pixels at each edge, e.g. x = 1 caps alpha at 0.5.
        // Rows at or beyond imageHeight become fully transparent. removeAlphaChannel is tested
        // last, so it overrides feathering.
        String  kTransformerFragmentShaderString =
                "varying highp vec2 textureCoordinate;                                      \n" +
                        "uniform sampler2D inputTexture;                                            \n" +
                        "uniform highp float imageWidth;                                            \n" +
                        "uniform highp float imageHeight;                                           \n" +
                        "uniform highp float frameWidth;                                            \n" +
                        "uniform highp float frameHeight;                                           \n" +
                        "uniform highp int   shouldAntiAlias;                                       \n" +
                        "uniform highp int   removeAlphaChannel;                                    \n" +
                        "void main()                                                                \n" +
                        "{                                                                          \n" +
                        "     highp vec4 pixel = texture2D(inputTexture, textureCoordinate);        \n" +
                        "     if (shouldAntiAlias > 0) {                                             \n" +
                        "         highp float x = textureCoordinate.x * frameWidth;                  \n" +
                        "         if (x < 2.0) {                                                     \n" +
                        "             pixel.a = min(x / 2.0, pixel.a);                               \n" +
                        "         } else if (x >= (imageWidth - 2.0)) {                              \n" +
                        "             pixel.a = min((imageWidth - x) / 2.0, pixel.a);                \n" +
                        "         }                                                                  \n" +
                        "         highp float y = textureCoordinate.y * frameHeight;                 \n" +
                        "         if (y < 2.0) {                                                     \n" +
                        "             pixel.a = min(y / 2.0, pixel.a);                               \n" +
                        "         } else if (y >= (imageHeight - 2.0) && y < imageHeight) {          \n" +
                        "             pixel.a = min((imageHeight - y) / 2.0, pixel.a);               \n" +
                        "         } else if (y >= imageHeight) {                                     \n" +
                        "             pixel.a = 0.0;                                                 \n" +
                        "         }                                                                  \n" +
                        "     }                                                                      \n" +
                        "     if (removeAlphaChannel > 0) {                                          \n" +
                        "         pixel.a = 1.0;                                                     \n" +
                        "     }                                                                      \n" +
                        "     gl_FragColor = pixel;                                                  \n" +
                        " }";

        transformProgram = new iRGLProgram(
                kTransformerVertexShaderString,
                kTransformerFragmentShaderString);

        // addAttribute has to come before link, because glBindAttribLocation only takes effect at
        // the next link.
        transformProgram.addAttribute("position");
        transformProgram.addAttribute("inputTextureCoordinate");

        if (!transformProgram.link()) {

            iRUtility.notifyLinkFailed("Transformer");

            String  progLog = transformProgram.programLog();
            Log.e("Linker","Program link log: " + progLog);

            String  fragLog = transformProgram.fragmentShaderLog();
            Log.e("Linker","Fragment shader compile log: " + fragLog);

            String  vertLog = transformProgram.vertexShaderLog();
            Log.e("Linker","Vertex shader compile log: " + vertLog);

            // On failure the program is kept, like the other programs, and the locations stay at
            // 0, so the draw does nothing useful.
            return;

        }

        positionLocation = transformProgram.attributeIndex("position");
        inputTextureCoordinateLocation = transformProgram.attributeIndex("inputTextureCoordinate");

        inputTextureLocation = transformProgram.uniformIndex("inputTexture");
        transformMatrixLocation = transformProgram.uniformIndex("transformMatrix");

        imageWidthLocation = transformProgram.uniformIndex("imageWidth");
        imageHeightLocation = transformProgram.uniformIndex("imageHeight");

        frameWidthLocation = transformProgram.uniformIndex("frameWidth");
        frameHeightLocation = transformProgram.uniformIndex("frameHeight");

        antiAliasLocation = transformProgram.uniformIndex("shouldAntiAlias");
        removeAlphaChannelLocation = transformProgram.uniformIndex("removeAlphaChannel");

        // Enabled once here rather than per draw, so transformImage relies on arrays 0 and 1 still
        // being enabled when it runs.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);

    }

    /**
     * Sets the color for later clears; glClearColor clamps each component to 0..1.
     */
    public void setClearColor(float r, float g, float b, float a) {

        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;

    }

    /**
     * The target's size sets both the viewport and the aspect ratio, and the previous framebuffer
     * binding is read first and restored last so the caller keeps drawing where it did before.
     */
    public void transformImage(iRGLImage inputImage, iRBlendInfo withBlendInfo, iRGLRenderTarget renderTarget) {

        final float[] rectangle = new float[] {
                -1.0f, -1.0f,   // Position 0
                1.0f, -1.0f,   // Position 1
                -1.0f,  1.0f,   // Position 2
                1.0f,  1.0f    // Position 3
        };

        // Stretching x by width/height matches the ortho projection, which spans -aspect..aspect;
        // for a 1920x1080 target aspect is about 1.78, so an unscaled quad exactly fills the
        // viewport.
        float aspect = renderTarget.getTargetImage().getSize().width / renderTarget.getTargetImage().getSize().height;

        rectangle[0] = rectangle[0] * aspect;
        rectangle[2] = rectangle[2] * aspect;
        rectangle[4] = rectangle[4] * aspect;
        rectangle[6] = rectangle[6] * aspect;

        int[] oldRenderFBO = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldRenderFBO, 0);

        // Overwrites the shared buffer with this call's corners, and position(0) rewinds it for
        // glVertexAttribPointer.
        imageVerticesBuffer.put(rectangle).position(0);

        GLES20.glViewport(0,
                0,
                (int)renderTarget.getTargetImage().getSize().width,
                (int)renderTarget.getTargetImage().getSize().height);

        // Must run before the glUniformMatrix4fv below, which uploads mMVPMatrix as this call
        // leaves it.
        computeTransformMatrixOnTarget(renderTarget, withBlendInfo);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.getFBO());

        transformProgram.use();

        // The input is bound on texture unit 2, and the sampler uniform takes that unit number,
        // not the texture id.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputImage.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);

        // Both pairs are the target size times the blend scale, so the feathering band is measured
        // in scaled pixels; a 1000-wide target at scale 0.5 gives 500 for iw and fw.
        float iw = renderTarget.getTargetImage().getSize().width * withBlendInfo.getScale().x;
        float ih = renderTarget.getTargetImage().getSize().height * withBlendInfo.getScale().y;

        float fw = renderTarget.getTargetImage().getSize().width * withBlendInfo.getScale().x;
        float fh = renderTarget.getTargetImage().getSize().height * withBlendInfo.getScale().y;

        int aa = disableAntiAlias ? 0 : 1;

        // Feathering is switched off when the angle is exactly 0, π/2, π, 3π/2 or 2π as a float,
        // so right-angle placements keep hard edges; any other angle, including a near miss from
        // rounding, keeps the disableAntiAlias choice.
        if (withBlendInfo.getAngle() == 0.0f ||
                withBlendInfo.getAngle() == (float) (Math.PI / 2.0f) ||
                withBlendInfo.getAngle() == (float) Math.PI ||
                withBlendInfo.getAngle() == (float) (2.0f * Math.PI - (Math.PI / 2.0f)) ||
                withBlendInfo.getAngle() == (float) (2.0f * Math.PI)) {

            aa = 0;

        }

        GLES20.glUniform1f(imageWidthLocation, iw);
        GLES20.glUniform1f(imageHeightLocation, ih);

        GLES20.glUniform1f(frameWidthLocation, fw);
        GLES20.glUniform1f(frameHeightLocation, fh);

        GLES20.glUniform1i(antiAliasLocation, aa);
        GLES20.glUniform1i(removeAlphaChannelLocation, removeAlphaChannel ? 1 : 0);

        GLES20.glUniformMatrix4fv(transformMatrixLocation, 1, false, mMVPMatrix, 0);

        // With blending off the quad replaces target pixels instead of mixing with them, and
        // blending stays disabled after the call.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, imageVerticesBuffer);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2,  GLES20.GL_FLOAT, false, 0, textureCoordinatesBuffer);

        // When clearing is skipped, pixels outside the quad keep their previous contents.
        if (!disableClearScreen) {

            GLES20.glClearColor(clearColor[0],
                    clearColor[1],
                    clearColor[2],
                    clearColor[3]);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        }

        // The four strip vertices form triangles (0,1,2) and (1,2,3), covering the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinding leaves unit 2 without the input texture after the draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldRenderFBO[0]);

    }

    /**
     * Builds mMVPMatrix as projection times model-view; since each Matrix call post-multiplies,
     * every vertex is scaled first, then rotated, then translated.
     */
    void computeTransformMatrixOnTarget(iRGLRenderTarget targetFBO, iRBlendInfo blendInfo) {

        float   aspect = targetFBO.getTargetImage().getSize().width / targetFBO.getTargetImage().getSize().height;

        setOrthoOn(mProjectionMatrix, -aspect, aspect, -1.0f, 1.0f, -1.0f, 1.0f);

        // Figure the offsets into the FBO texture

        float    currentOffX = (targetFBO.getTargetImage().getSize().width - (blendInfo.getScale().x * targetFBO.getTargetImage().getSize().width)) / 2.0f;
        float    currentOffY = (targetFBO.getTargetImage().getSize().height - (blendInfo.getScale().y * targetFBO.getTargetImage().getSize().height)) / 2.0f;

        // currentOff is the margin a centred, scaled image leaves on each side, as a fraction of
        // the target: scale 0.5 gives (W - 0.5W) / 2 / W = 0.25.
        currentOffX /= targetFBO.getTargetImage().getSize().width;
        currentOffY /= targetFBO.getTargetImage().getSize().height;

        // Figure the translation amount

        float    transX = currentOffX - blendInfo.getOffset().x;
        float    transY = currentOffY - blendInfo.getOffset().y;

        // The translation is that margin minus the blend offset, converted to clip units, where a
        // fraction of 1 spans 2 in y and 2·aspect in x; 0.25 with offset 0 and aspect 1.5 moves x
        // by 0.75.
        transX *= 2.0f * aspect;
        transY *= 2.0f;

        // The angle is in radians and rotateM takes degrees, so π/2 becomes 90; negating the angle
        // and using the -z axis together rotate counterclockwise about +z.
        float   rotD = 180.0f * blendInfo.getAngle() / (float) Math.PI;

        Matrix.setIdentityM(mModelViewMatrix, 0);

        Matrix.translateM(mModelViewMatrix, 0, transX, transY, 0.0f);
        Matrix.rotateM(mModelViewMatrix, 0, -rotD, 0.0f, 0.0f, -1.0f);
        Matrix.scaleM(mModelViewMatrix, 0, blendInfo.getScale().x, blendInfo.getScale().y, 1.0f);

        // Projection is the left operand, so the ortho mapping is applied after the model-view
        // transform.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);

    }

    /**
     * For the bounds passed here (-aspect..aspect, -1..1, -1..1), tx, ty and tz are all 0, leaving
     * m[0] = 1/aspect, m[5] = 1, m[10] = -1 and m[15] = 1.
     */
    private void setOrthoOn(float[] m, float l, float r, float b, float t, float n, float f) {

        float tx = -(r + l) / (r - l);
        float ty = -(t + b) / (t - b);
        float tz = -(f + n) / (f - n);

        m[0] = 2.0f / (r - l);
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = tx;

        m[4] = 0.0f;
        m[5] = 2.0f / (t - b);
        m[6] = 0.0f;
        m[7] = ty;

        m[8] = 0.0f;
        m[9] = 0.0f;
        m[10] = -2.0f / (f - n);
        m[11] = tz;

        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;

    }

}
