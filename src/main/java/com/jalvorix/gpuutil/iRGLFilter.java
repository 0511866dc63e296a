/*
 * Renders a source texture into a render target through a single color-adjustment pass driven by a
 * float parameter array in which foreground and background settings sit at fixed offsets. The GPU
 * program is built lazily on the first filterImage call. Each call first rebuilds a 256-entry
 * lookup texture on the CPU from brightness, curve, contrast, channel multipliers and an optional
 * curve mapping. It then draws a full-screen quad whose shader can gray the pixel, applies a
 * hue/saturation matrix, and maps each channel through that table. The static predicates test the
 * same parameter slots against their neutral values, within 0.01.
 */
package com.jalvorix.gpuutil;

import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.misc.iRCurveDB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class iRGLFilter {
    /**
     * Null until the first filterImage call; initProgramIfNeeded checks it to decide whether the
     * shaders still have to be built.
     */
    iRGLProgram mFilterProgram;
    /**
     * A 256x1 image allocated once and refilled on every call; each entry holds four bytes (RGBA).
     */
    private iRImage mLookupImage;
    private iRGLImage mLookupTexture;
    /**
     * Four corners spanning clip space from -1 to 1, in triangle-strip order, so four vertices
     * cover the whole viewport.
     */
    private final FloatBuffer imageVertices;
    /**
     * The texture coordinates run from 0 to 1 in the same corner order as imageVertices, so the
     * input texture maps one-to-one onto the quad.
     */
    private final FloatBuffer textureCoordinates;
    /**
     * These locations are read once when the program links and are reused by every filterImage
     * call.
     */
    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int inputTextureLocation;
    private int lookupTextureLocation;
    private int hueValueLocation;
    private int saturationValueLocation;
    private int makeGrayLocation;
    /**
     * Size of a float for the direct buffers; updateLookupTextures also uses it as the byte stride
     * of one RGBA lookup entry.
     */
    private final int mBytesPerFloat = 4;

    public iRGLFilter() {
        // Initialize the texture coordinates
        float[] tCoords =
                {
                        0.0f, 0.0f,
                        1.0f, 0.0f,
                        0.0f, 1.0f,
                        1.0f, 1.0f };

        // Initialize the image vertices
        float[] iVertices =
                {
                        -1.0f, -1.0f,
                        1.0f, -1.0f,
                        -1.0f, 1.0f,
                        1.0f, 1.0f };
        // glVertexAttribPointer reads client-side arrays from these buffers, so they must be
        // direct and in native byte order.
        imageVertices = ByteBuffer.allocateDirect(iVertices.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordinates = ByteBuffer.allocateDirect(tCoords.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position to the end, so it is reset to 0; otherwise GL would start
        // reading past the data.
        imageVertices.put(iVertices).position(0);
        textureCoordinates.put(tCoords).position(0);
    }

    private void initProgramIfNeeded() {
        if (mFilterProgram == null ) {
            // The vertex stage passes positions through unchanged and hands the texture coordinate
            // on to the fragment stage.
            String vertexShader =
                    "attribute vec4 position;             \n" +
                            "attribute vec4 inputTextureCoordinate;            \n" +
                            "varying vec2 textureCoordinate;                   \n" +
                            "void main()                                       \n" +
                            "{                                                 \n" +
                            "   gl_Position = position;                        \n" +
                            "   textureCoordinate = inputTextureCoordinate.xy; \n" +
                            "}";

            // With hue 0 and saturation 1, VSU is 1 and VSW is 0, so r becomes 1.0*r + 0*g + 0*b
            // and the matrix leaves the color unchanged. With saturation 0, every channel becomes
            // the luma .299r + .587g + .114b. Results are clamped to [0, 0.99] before they are
            // used as x coordinates into the lookup texture, which is sampled at y = 1.0.
            String fragmentShader =
                    "varying highp vec2 textureCoordinate;                                       \n" +
                            "uniform sampler2D inputTexture;                                             \n" +
                            "uniform sampler2D lookupTexture;                                            \n" +
                            "uniform highp float hueValue;                                               \n" +
                            "uniform highp float saturationValue;                                        \n" +
                            "uniform highp float makeGray;                                            \n" +
                            "                                                                            \n" +
                            "void rotateHSV(in highp vec3 rgbIn, in highp float H, in highp float S, out highp vec3 rgbOut) {\n" +
                            "    highp float V = 1.0;                                                   \n" +
                            "    highp float VSU = S * cos(H);                                          \n" +
                            "    highp float VSW = S * sin(H);                                          \n" +
                            "    highp float r, g, b;                                                   \n" +
                            "                                                                           \n" +
                            "    r = (.299*V+.701*VSU+.168*VSW)*rgbIn.r                                 \n" +
                            "    + (.587*V-.587*VSU+.330*VSW)*rgbIn.g                                   \n" +
                            "    + (.114*V-.114*VSU-.497*VSW)*rgbIn.b;                                  \n" +
                            "    g = (.299*V-.299*VSU-.328*VSW)*rgbIn.r                                 \n" +
                            "    + (.587*V+.413*VSU+.035*VSW)*rgbIn.g                                   \n" +
                            "    + (.114*V-.114*VSU+.292*VSW)*rgbIn.b;                                  \n" +
                            "    b = (.299*V-.3*VSU+1.25*VSW)*rgbIn.r                                   \n" +
                            "    + (.587*V-.588*VSU-1.05*VSW)*rgbIn.g                                   \n" +
                            "    + (.114*V+.886*VSU-.203*VSW)*rgbIn.b;                                  \n" +
                            "                                                                           \n" +
                            "    r = min(max(r, 0.0), 0.99);                                             \n" +
                            "    g = min(max(g, 0.0), 0.99);                                             \n" +
                            "    b = min(max(b, 0.0), 0.99);                                             \n" +
                            "    rgbOut = vec3(r, g, b);                                                \n" +
                            "}                                                                          \n" +
                                                  "void main()                                                                \n" +
                            "{                                                                          \n" +
                            "   highp vec4 pixel = texture2D(inputTexture, textureCoordinate);          \n" +
                            "   pixel.rgb = mix(pixel.rgb, vec3((pixel.r + pixel.g + pixel.b) * 0.3333), makeGray);\n" +
                            "   highp vec3 intermediate = vec3(0.0, 0.0, 0.0);                          \n" +
                            "   rotateHSV(pixel.rgb, hueValue, saturationValue, intermediate);          \n" +
                            "   pixel.rgb = intermediate.rgb;                                           \n" +
                            "   pixel.r = texture2D(lookupTexture, vec2(pixel.r, 1.0)).r;               \n" +
                            "   pixel.g = texture2D(lookupTexture, vec2(pixel.g, 1.0)).g;               \n" +
                            "   pixel.b = texture2D(lookupTexture, vec2(pixel.b, 1.0)).b;               \n" +
                            "   gl_FragColor = pixel;                                                   \n" +
                            "}";

            mFilterProgram = new iRGLProgram(vertexShader, fragmentShader);
            // Attributes are registered before link so the program can bind them by name.
            mFilterProgram.addAttribute("position");
            mFilterProgram.addAttribute("inputTextureCoordinate");
            if (!mFilterProgram.link()) {
                iRUtility.notifyLinkFailed("Filter");
                String progLog = mFilterProgram.programLog();
                Log.e("iRGLFilter", progLog);
                String vertLog =mFilterProgram.vertexShaderLog();
                Log.e("iRGLFilter", vertLog);
                String fragLog = mFilterProgram.fragmentShaderLog();
                Log.e("iRGLFilter", fragLog);
            } else {
                // Both vertex attribute arrays are enabled here only once, right after the first
                // successful link, and not on every draw.
                positionLocation = mFilterProgram.attributeIndex("position");
                inputTextureCoordinateLocation = mFilterProgram.attributeIndex("inputTextureCoordinate");
                inputTextureLocation = mFilterProgram.uniformIndex("inputTexture");
                lookupTextureLocation = mFilterProgram.uniformIndex("lookupTexture");
                hueValueLocation = mFilterProgram.uniformIndex("hueValue");
                saturationValueLocation = mFilterProgram.uniformIndex("saturationValue");
                makeGrayLocation = mFilterProgram.uniformIndex("makeGray");
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * params is indexed up to 19, so it needs at least 20 entries. isFGParam selects the
     * foreground slots instead of the background ones.
     */
    public void filterImage(iRGLImage image, float[] params, boolean isFGParam, iRGLRenderTarget onTarget) {
        initProgramIfNeeded();
        int[] old = new int[1];
        // The current framebuffer binding is saved so it can be restored after drawing into
        // onTarget.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, old, 0);
        // The lookup table is rebuilt before the draw because the shader samples it on texture
        // unit 3.
        updateLookupTextures(params, isFGParam);
        mFilterProgram.use();
        // The viewport matches the target image size, so the quad fills the whole target.
        GLES20.glViewport(0, 0,
                (int) onTarget.getTargetImage().getSize().width,
                (int) onTarget.getTargetImage().getSize().height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, onTarget.getFBO());
        GLES20.glClearColor(0.15f, 0.15f, 0.15f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, imageVertices);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Units 2 and 3 hold the input and the lookup table. Each sampler uniform receives the
        // unit number, not the texture id.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, image.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture.getTextureID());
        GLES20.glUniform1i(lookupTextureLocation, 3);
        // The hue slot (12 for background, 14 for foreground) is scaled by PI, so a value of 0.5
        // turns into a rotation of PI/2 radians in rotateHSV.
        float hue = (float) Math.PI * params[(isFGParam ? 2 : 0) + 12];
        float saturation = params[(isFGParam ? 2 : 0) + 13];
        // The fx slot (18 or 19) is a combined value: any number above 20 turns on graying, and
        // values below 1 turn it off.
        float makeGray = (params[(isFGParam ? 1 : 0) + 18] > 20.0f) ? 1.0f : 0.0f;
        GLES20.glUniform1f(hueValueLocation, hue);
        GLES20.glUniform1f(saturationValueLocation, saturation);
        GLES20.glUniform1f(makeGrayLocation, makeGray);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Restores the framebuffer that was bound before this call, so the caller's rendering
        // state stays as it was.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, old[0]);
    }

    /**
     * Slots 0-8 hold the background settings, and the foreground settings sit 3 slots higher at
     * 3-11: the R, G and B multipliers, then brightness, contrast and curve. The fx index is in
     * slot 18 or 19.
     */
    private void updateLookupTextures(float[] params, boolean isFGParam) {
        if (mLookupImage == null) {
            // One pixel high and 256 wide, so each possible 8-bit channel value gets its own
            // entry.
            mLookupImage = new iRImage(new iRSize(256.0f, 1.0f));
        }

        byte[] pixels = mLookupImage.getByteBuffer();
        float rR = params[(isFGParam ? 3 : 0) + 0];
        float rG = params[(isFGParam ? 3 : 0) + 1];
        float rB = params[(isFGParam ? 3 : 0) + 2];
        // Brightness is stored as a fraction and scaled here to the 0-255 range; for example, 0.1
        // becomes an offset of 25.5.
        float brightness = params[(isFGParam ? 3 : 0) + 6] * 255.0f;
        float contrast = params[(isFGParam ? 3 : 0) + 7];
        float curve = params[(isFGParam ? 3 : 0) + 8];
        int fxType = (int) params[(isFGParam ? 1 : 0) + 18];
        // fx values of 1 and above select curve mapping fxType-1. A value of 0 or less means no
        // curve mapping.
        iRImage curveImage = fxType > 0 ? iRCurveDB.getCurveDB().getMappingForIndex(fxType - 1) : null;
        byte[] curveBytes = null;
        if (curveImage != null) {
            curveBytes = curveImage.getByteBuffer();
        }

        // i walks the bytes in steps of 4, and i/4 is the input level from 0 to 255 that the entry
        // maps.
        for (int i = 0; i < 256 * mBytesPerFloat; i += mBytesPerFloat) {
            float current = (float) (i / mBytesPerFloat);
            float r = current;
            float g = current;
            float b = current;
            // Worked example: for level 200 with curve 1, brightness 0.1 and contrast 0.5, the
            // value goes to 225.5, then to 225.5 + 97.5*0.5 = 274.25, which clamps to 255. With a
            // multiplier of 1 it stays 255, and the stored byte is 0xff.
            r = Math.max(0.0f, Math.min(255.0f, r * curve + brightness));
            g = Math.max(0.0f, Math.min(255.0f, g * curve + brightness));
            b = Math.max(0.0f, Math.min(255.0f, b * curve + brightness));
            // Contrast stretches each value away from 128 or toward it: a positive contrast pushes
            // values away, and a negative one pulls them toward mid-gray.
            r = Math.max(0.0f, Math.min(255.0f, r + (r - 128.0f) * contrast));
            g = Math.max(0.0f, Math.min(255.0f, g + (g - 128.0f) * contrast));
            b = Math.max(0.0f, Math.min(255.0f, b + (b - 128.0f) * contrast));
            // Only the upper end is clamped here; the multiplier is applied last.
            r = Math.min(255.0f, r * rR);
            g = Math.min(255.0f, g * rG);
            b = Math.min(255.0f, b * rB);
            pixels[i] = convertFloatToByte(r);
            pixels[i + 1] = convertFloatToByte(g);
            pixels[i + 2] = convertFloatToByte(b);
            // Alpha is always set to 0xff, so the table is fully opaque.
            pixels[i + 3] = -1;

            // When a curve is chosen, each channel's value is used as the x position in row 0 of
            // the curve image. The channel's own byte at that pixel replaces it: offset 0 for red,
            // 1 for green and 2 for blue.
            if (curveImage != null) {
                int x;
                x = curveImage.getPixelIndex(pixels[i] & 0xff, 0);
                pixels[i] = curveBytes[x];
                x = curveImage.getPixelIndex(pixels[i + 1] & 0xff, 0);
                pixels[i + 1] = curveBytes[x + 1];
                x = curveImage.getPixelIndex(pixels[i + 2] & 0xff, 0);
                pixels[i + 2] = curveBytes[x + 2];
            }
        }

        // A new texture object is built from the lookup image on every call, so each filterImage
        // call uploads a fresh table; the previous mLookupTexture is deleted first.
        if (mLookupTexture != null) {
            mLookupTexture.close();
        }
        mLookupTexture = new iRGLImage(mLookupImage);
    }

    /**
     * Truncates toward zero and keeps the low 8 bits. Callers pass values already clamped to
     * 0-255, so 255.9 becomes 255, which is stored as the signed byte -1.
     */
    private byte convertFloatToByte(float f) {
        int x = (int) f;
        return (byte) (x & 0xff);
    }

    /**
     * Returns true when any foreground slot differs from its neutral value: multipliers 1,
     * brightness 0, contrast 0, curve 1, hue 0, saturation 1, and slots 17 and 19 at 0.
     */
    static public boolean isFGFilterActive(float[] params) {
        return (!isNumberApproximatelyEqualTo(params[9], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[10], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[11], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[3], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[4], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[5], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[14], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[15], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[17], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[19], 0.0f));
    }

    /**
     * This is the background counterpart of isFGFilterActive and checks slots 0-2, 6-8, 12, 13, 16
     * and 18.
     */
    static public boolean isBGFilterActive(float[] params) {
        return (!isNumberApproximatelyEqualTo(params[6], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[7], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[8], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[0], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[1], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[2], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[12], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[13], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[16], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[18], 0.0f));
    }

    /**
     * Covers only the lookup-table inputs (multipliers, brightness, contrast, curve) together with
     * fx slot 19. Note that slot 19 is compared against 1.0 here, not against 0.
     */
    static public boolean isFGLookupFilterActive(float[] params) {
        return (!isNumberApproximatelyEqualTo(params[9], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[10], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[11], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[3], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[4], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[5], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[19], 1.0f));
    }

    /**
     * Background version using slots 0-2 and 6-8, with fx slot 18 compared against 1.0.
     */
    static public boolean isBGLookupFilterActive(float[] params) {
        return (!isNumberApproximatelyEqualTo(params[6], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[7], 0.0f)) ||
                (!isNumberApproximatelyEqualTo(params[8], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[0], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[1], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[2], 1.0f)) ||
                (!isNumberApproximatelyEqualTo(params[18], 1.0f));
    }

    static public boolean isFGSaturationFilterActive(float[] params) {
        return !isNumberApproximatelyEqualTo(params[15], 1.0f);
    }

    static public boolean isBGSaturationFilterActive(float[] params) {
        return !isNumberApproximatelyEqualTo(params[13], 1.0f);
    }

    static public boolean isFGHueFilterActive(float[] params) {
        return !isNumberApproximatelyEqualTo(params[14], 0.0f);
    }

    static public boolean isBGHueFilterActive(float[] params) {
        return !isNumberApproximatelyEqualTo(params[12], 0.0f);
    }

    static public boolean isFGFxFilterActive(float[] params) {
        return !isNumberApproximatelyEqualTo(params[19], 0.0f);
    }

    static public boolean isBGFxFilterActive(float[] params) {
        return !isNumberApproximatelyEqualTo(params[18], 0.0f);
    }

    /**
     * Uses the same threshold of 20 as the makeGray uniform in filterImage.
     */
    static public boolean isFGGrayFilterActive(float[] params) {
        return params[19] > 20.0f;
    }

    static public boolean isBGGrayFilterActive(float[] params) {
        return params[18] > 20.0f;
    }

    /**
     * Uses an absolute tolerance: 0.995 counts as equal to 1.0, while 0.98 does not.
     */
    static private boolean isNumberApproximatelyEqualTo(float number, float compare) {
        return (Math.abs(number - compare) < 0.01);
    }
}
