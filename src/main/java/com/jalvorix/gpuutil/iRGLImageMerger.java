/*
 * Merges a foreground texture over a background texture into a render target in one GPU draw. It
 * uses a fragment program assembled from string templates for the current blend mode, shadow use
 * and mask polarity. mergeImage decides whether the cached program must be dropped,
 * initProgramIfNeeded rebuilds, links and caches its attribute and uniform locations, and
 * mergeImage then binds textures, uploads uniforms and draws a quad covering the target. The
 * foreground's placement is computed on the CPU by computeFGVerticesOffset and rotatePoint, turned
 * into texture-space scale and offset, and applied in the vertex shader, which also rotates the
 * foreground's sampling coordinates about the centre. Every method that issues GLES20 calls needs
 * a GL context current on the calling thread.
 */
package com.jalvorix.gpuutil;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * This class manages merging different images together.
 * It uses its own glProgram to merge different images together based on the blendMode which are passed
 * as a parameter. The program is rebuilt whenever the blend mode or the shadow usage changes.
 */
public class iRGLImageMerger {
    // Handle uniform and attribute
    private int alphaLocation;
    /**
     * Locations are read from the program after each successful link and keep their previous
     * values if a rebuilt program fails to link.
     */
    private int alphaTextureLocation;
    private int blendModeLocation;
    private int inputTextureLocation;
    private int backgroundTextureLocation;
    private int maskTextureLocation;
    private int inputTextureCoordinateLocation;
    private int positionLocation;
    private int saturationTopLocation;
    private int saturationBotLocation;
    private int hueTopLocation;
    private int hueBotLocation;
    private int lookupTextureTopLocation;
    private int lookupTextureBotLocation;
    private int aspectLocation;
    private int angleLocation;
    private int scaleLocation;
    private int offsetLocation;
    private int useMaskLocation;
    private int maskIsNegativeLocation;
    private int shadowTextureLocation;
    private int shadowOpacityLocation;
    private int shadowColorLocation;
    // bytes per float
    private final int mBytesPerFloat = 4;
    /**
     * Clip-space quad corners and matching texture coordinates, filled once in the constructor and
     * handed to glVertexAttribPointer on every draw.
     */
    private final FloatBuffer mImageVertices;
    private final FloatBuffer mTextureCoordinates;

    /**
     * Selects the shadow variant of the fragment main; mergeImage flips it and drops the program
     * whenever the presence of a shadow image changes.
     */
    private boolean compileWithShadow = false;
    /**
     * Selects between the multiplied mask and the inverted, clamped mask variants when no shadow
     * is used; mergeImage resets it to true on every call.
     */
    private boolean compileForPositiveMask = true;

    /**
     * Scratch corner arrays for computeFGVerticesOffset; bgVertices entries are replaced on each
     * call while fgVertices entries are created once and then overwritten in place.
     */
    private PointF[] bgVertices = new PointF[4];
    private PointF[] fgVertices = new PointF[4];

    // Stores current blendmode.
    private iRBlendMode mCurrentBlendMode = iRBlendMode.kBlendModeNormal;

    /**
     * Cached linked program; setting it to null is how the other methods request a rebuild on the
     * next initProgramIfNeeded call.
     */
    private iRGLProgram mBlenderProgram;

    /**
     * Returns the GLSL body spliced into colorBlendPixels, where pixelTop and pixelBot are the
     * foreground and background RGB values; each case must end with a return of a vec3. The shader
     * does not clamp the result, so modes such as Plus Lighter can produce values above 1.0, for
     * example 0.8 + 0.6 = 1.4, before the alpha mix.
     */
    private String getPixelBlendingCodeForBlendMode(iRBlendMode blendMode) {
        String blenderCode = "";
        switch (blendMode) {
            case kBlendModeNormal:
                blenderCode =
                        " //1. Normal blend mode\n" +
                                "     highp vec3 blendedColor = pixelTop;\n" +
                                "     return blendedColor;\n";
                break;
            // Per-channel product, so the result is never brighter than either input; for example
            // 0.5 times 0.8 gives 0.4.
            case kBlendModeMultiply:
                blenderCode =
                        " //2. Multiply blend mode\n" +
                                "     highp vec3 blendedColor = pixelTop.rgb * pixelBot.rgb;\n" +
                                "     return blendedColor;\n";
                break;
            // Inverts both inputs, multiplies, and inverts back; with bot 0.5 and top 0.5 this
            // gives 1 - 0.25 = 0.75.
            case kBlendModeScreen:
                blenderCode =
                        " // 3. Screen blending\n" +
                                "     highp vec3 blendedColor = vec3(1.0, 1.0, 1.0) - (vec3(1.0, 1.0, 1.0) - pixelBot) * (vec3(1.0, 1.0, 1.0) - pixelTop);\n" +
                                "     return blendedColor;\n";
                break;
            // Both candidate results are computed and step(0.5, pixelBot) picks one per channel:
            // for bot below 0.5 the multiply form 2*bot*top is used, for example bot 0.25 and top
            // 0.5 give 0.25; otherwise the screen-like form is used.
            case kBlendModeOverlay:
                blenderCode =
                        " // 4. Overlay blending\n" +
                                "     highp vec3 bpix = vec3(0.0);\n" +
                                "     \n" +
                                "     highp vec3 bpix1 = 1.0 - (1.0 - 2.0 * (pixelBot - 0.5)) * (1.0 - pixelTop);\n" +
                                "     highp vec3 bpix2 = (2.0 * pixelBot) * pixelTop;\n" +
                                "     \n" +
                                "     highp vec3 blendedColor = mix(bpix2, bpix1, step(0.5, pixelBot));\n" +
                                "     \n" +
                                "     return blendedColor;\n";
                break;
            case kBlendModeDarken:
                blenderCode =
                        " // 5. Darken blending\n" +
                                "     highp vec3 blendedColor = min(pixelBot, pixelTop);\n" +
                                "     return blendedColor;\n";
                break;
            case kBlendModeLighten:
                blenderCode =
                        " // 6. Lighten blending\n" +
                                "     highp vec3 blendedColor = max(pixelBot, pixelTop);\n" +
                                "     return blendedColor;\n";
                break;
            // Divides the background by the inverted top; with top equal to 1.0 the divisor is
            // 0.0039 instead of zero, so the result becomes large rather than undefined.
            case kBlendModeColorDodge:
                blenderCode =
                        " // 7. Color Dodge blending\n" +
                                "     highp vec3 blendedColor = pixelBot/((1.0 - pixelTop) + 0.0039);\n" +
                                "     return blendedColor;\n";
                break;
            // Mirror of colour dodge on inverted values; with top 0.0 the divisor is again 0.0039
            // rather than zero.
            case kBlendModeColorBurn:
                blenderCode =
                        " // 8. Color Burn blending\n" +
                                "     highp vec3 blendedColor = 1.0 - (1.0 - pixelBot)/(pixelTop + 0.0039);\n" +
                                "     return blendedColor;\n";
                break;
            // Computes a screen result into intermediate and weights it by the background; with
            // bot 0.5 and top 0.5 this gives (0.25 + 0.75) * 0.5 = 0.5.
            case kBlendModeSoftLight:
                blenderCode =
                        " // 9. Soft Light blending\n" +
                                "     highp vec3 intermediate = 1.0 - (1.0 - pixelBot) * (1.0 - pixelTop) / 1.0;\n" +
                                "     highp vec3 blendedColor = ((1.0 - pixelBot) * pixelTop + intermediate) * pixelBot;\n" +
                                "     return blendedColor;\n";
                break;
            // Same two formulas as overlay, but each channel branches on the top value instead of
            // the bottom value, written out separately for r, g and b.
            case kBlendModeHardLight:
                blenderCode =
                        " // 10. Hard Light blending\n" +
                                "     highp float r = 0.0;\n" +
                                "     if (pixelTop.r > 0.5) {\n" +
                                "         r = 1.0 - (1.0 - 2.0 * (pixelTop.r - 0.5)) * (1.0 - pixelBot.r);\n" +
                                "     } else {\n" +
                                "         r = 2.0 * pixelTop.r * pixelBot.r;\n" +
                                "     }\n" +
                                "     \n" +
                                "     highp float g = 0.0;\n" +
                                "     if (pixelTop.g > 0.5) {\n" +
                                "         g = 1.0 - (1.0 - 2.0 * (pixelTop.g - 0.5)) * (1.0 - pixelBot.g);\n" +
                                "     } else {\n" +
                                "         g = 2.0 * pixelTop.g * pixelBot.g;\n" +
                                "     }\n" +
                                "     \n" +
                                "     highp float b = 0.0;\n" +
                                "     if (pixelTop.b > 0.5) {\n" +
                                "         b = 1.0 - (1.0 - 2.0 * (pixelTop.b - 0.5)) * (1.0 - pixelBot.b);\n" +
                                "     } else {\n" +
                                "         b = 2.0 * pixelTop.b * pixelBot.b;\n" +
                                "     }\n" +
                                "     \n" +
                                "     highp vec3 blendedColor = vec3(r, g, b);\n" +
                                "     return blendedColor;\n";
                break;
            // Absolute per-channel difference, so identical inputs give black.
            case kBlendModeDifference:
                blenderCode =
                        " // 11. Difference blending\n" +
                                "     highp vec3 blendedColor = abs(pixelBot - pixelTop);\n" +
                                "     return blendedColor;\n";
                break;
            // With bot and top both 1.0 this gives 0.5 - 2 * 0.25 = 0.0; with either input at 0.5
            // the result is 0.5.
            case kBlendModeExclusion:
                blenderCode =
                        " // 12. Exclusion blending\n" +
                                "     highp vec3 blendedColor =  0.5 - 2.0 * (pixelBot - 0.5) * (pixelTop - 0.5);\n" +
                                "     return blendedColor;\n";
                break;
            // The four HSI modes convert both pixels with RGB2HSI and copy selected components
            // from top to bottom before converting back; the r component holds the hue angle, g
            // the chroma length and b the luma. They only compile when initProgramIfNeeded inserts
            // the HSI helper code for these same four modes.
            case kBlendModeHue:
                blenderCode =
                        " // 13. Hue blending\n" +
                                "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelBot.rgb, botHSI);\n" +
                                "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelTop.rgb, topHSI);\n" +
                                "     \n" +
                                "     botHSI.r = topHSI.r;\n" +
                                "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
                                "     HSI2RGB(botHSI, blendedColor);\n" +
                                "     return blendedColor;\n";
                break;
            case kBlendModeSaturation:
                blenderCode =
                        " // 14. Saturation blending\n" +
                                "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelBot, botHSI);\n" +
                                "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelTop, topHSI);\n" +
                                "     \n" +
                                "     botHSI.g = topHSI.g;\n" +
                                "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
                                "     HSI2RGB(botHSI, blendedColor);\n" +
                                "     return blendedColor;\n";
                break;
            case kBlendModeColor:
                blenderCode =
                        " // 15. Color blending\n" +
                                "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelBot, botHSI);\n" +
                                "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelTop, topHSI);\n" +
                                "     \n" +
                                "     botHSI.r = topHSI.r;\n" +
                                "     botHSI.g = topHSI.g;\n" +
                                "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
                                "     HSI2RGB(botHSI, blendedColor);\n" +
                                "     return blendedColor;\n";
                break;
            case kBlendModeLuminosity:
                blenderCode =
                        " // 16. Luminosity blending\n" +
                                "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelBot, botHSI);\n" +
                                "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
                                "     RGB2HSI(pixelTop, topHSI);\n" +
                                "     \n" +
                                "     botHSI.b = topHSI.b;\n" +
                                "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
                                "     HSI2RGB(botHSI, blendedColor);\n" +
                                "     return blendedColor;\n";

                break;
            // Equivalent to bot + top - 1, so any channel where the sum is below 1 becomes
            // negative before output.
            case kBlendModePlusDarker:
                blenderCode =
                        " // 17. Plus Darken blending\n" +
                                "     highp vec3 blendedColor = pixelBot - (1.0 - pixelTop);\n" +
                                "     return blendedColor;\n";

                break;
            case kBlendModePlusLighter:
                blenderCode =
                        " // 18. Plus Lighter blending\n" +
                                "     highp vec3 blendedColor = pixelTop.rgb + pixelBot.rgb;\n" +
                                "     return blendedColor;\n";
                break;
            // Any mode without its own case falls back to the normal body, which returns the top
            // colour unchanged.
            default:
                blenderCode =
                        " //1. Normal blend mode\n" +
                                "     highp vec3 blendedColor = pixelTop;\n" +
                                "     return blendedColor;\n";
                break;
        }
        return blenderCode;
    }

    /**
     * Builds and links the program only when mBlenderProgram is null, by filling three
     * placeholders in the fragment template and pairing it with a fixed vertex shader. Because the
     * field is assigned before linking, a failed link leaves a non-null program that is not
     * rebuilt until mergeImage clears it.
     */
    private void initProgramIfNeeded() {
        if (mBlenderProgram == null) {
            // Template with the placeholders HSI_RELATED_CODE, PIXEL_BLENDING_CODE and
            // MAIN_FUNCTION; blendPixels mixes from the background toward the blended colour by
            // alpha and always writes an opaque result.
            String blender_f = " varying highp vec2 textureCoordinate;\n" +
                    " varying highp vec2 textureCoordinateRotated;\n" +
                    "\n" +
                    " uniform sampler2D inputTextureTop;\n" +
                    " uniform sampler2D inputTextureBot;\n" +
                    " uniform sampler2D inputTextureMask;\n" +
                    " \n" +
                    " uniform sampler2D inputShadowTexture;\n" +
                    " uniform highp float shadowOpacity;\n" +
                    "\n" +
                    " uniform highp float saturationTop;\n" +
                    " uniform highp float hueTop;\n" +
                    "\n" +
                    " uniform highp float saturationBot;\n" +
                    " uniform highp float hueBot;\n" +
                    "\n" +
                    " uniform highp float alphaTop;\n" +
                    " \n" +
                    " uniform highp vec3 shadowColor;\n" +
                    "\n" +
                    "HSI_RELATED_CODE \n" +
                    " highp vec3 colorBlendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
                    " {\n" +
                    "     PIXEL_BLENDING_CODE" +
                    " }\n" +
                    " \n" +
                    " highp vec4 blendPixels(in highp vec4 pixelTop, in highp vec4 pixelBot, in highp float alpha) {\n" +
                    "     highp vec3 blendedColor = colorBlendPixels(pixelTop.rgb, pixelBot.rgb);\n" +
                    "     return vec4(mix(pixelBot.rgb, blendedColor, alpha), 1.0);\n" +
                    " }\n" +
                    "\n" +
                    "MAIN_FUNCTION";

            // replaceAll treats its first argument as a regular expression and its replacement as
            // a pattern in which '$' and '\' are special, so inserted GLSL must not contain those
            // characters.
            if (compileWithShadow) {
                // Shadow variant: the background is first tinted toward shadowColor by
                // shadowOpacity times the shadow texture's alpha, sampled with the unrotated
                // coordinate, then blended as usual. The four step calls zero alpha wherever the
                // rotated coordinate leaves the 0 to 1 range, so the background shows outside the
                // foreground; for example x = 1.2 gives step(1.2, 1.0) = 0.
                blender_f = blender_f.replaceAll("MAIN_FUNCTION",
                        " void main()\n" +
                                " {\n" +
                                "     // Get both the colors\n" +
                                "     highp vec4 pixelTop = texture2D(inputTextureTop, textureCoordinateRotated);\n" +
                                "     highp vec4 pixelBot = texture2D(inputTextureBot, textureCoordinate);\n" +
                                "     highp vec4 pixelShadow = texture2D(inputShadowTexture, textureCoordinate);\n" +
                                "     highp vec4 pixelMask = texture2D(inputTextureMask, textureCoordinateRotated);\n" +
                                "     \n" +
                                "     highp float combinedMask = pixelTop.a * pixelMask.a;\n" +
                                "     // Combine pixel's alpha with the alpha at which it has to be merged\n" +
                                "     highp float alpha = alphaTop * combinedMask;\n" +
                                "     \n" +
                                "     alpha *= step(textureCoordinateRotated.x, 1.0) * step(textureCoordinateRotated.y, 1.0) * \n" +
                                "               step(0.0, textureCoordinateRotated.x) * step(0.0, textureCoordinateRotated.y); \n" +
                                "     pixelBot.rgb = mix(pixelBot.rgb, shadowColor, shadowOpacity * pixelShadow.a);\n" +
                                "     gl_FragColor = blendPixels(pixelTop, pixelBot, alpha);\n" +
                                " }");

            } else if (compileForPositiveMask) {
                // Positive mask: alpha is alphaTop times foreground alpha times mask alpha, so a
                // mask alpha of 0 hides the foreground completely.
                blender_f = blender_f.replaceAll("MAIN_FUNCTION",
                        " void main()\n" +
                                " {\n" +
                                "     // Get both the colors\n" +
                                "     highp vec4 pixelTop = texture2D(inputTextureTop, textureCoordinateRotated);\n" +
                                "     highp vec4 pixelBot = texture2D(inputTextureBot, textureCoordinate);\n" +
                                "     highp vec4 pixelMask = texture2D(inputTextureMask, textureCoordinateRotated);\n" +
                                "     \n" +
                                "     highp float combinedMask = pixelTop.a * pixelMask.a;\n" +
                                "     // Combine pixel's alpha with the alpha at which it has to be merged\n" +
                                "     highp float alpha = alphaTop * combinedMask;\n" +
                                "     \n" +
                                "     alpha *= step(textureCoordinateRotated.x, 1.0) * step(textureCoordinateRotated.y, 1.0) * \n" +
                                "               step(0.0, textureCoordinateRotated.x) * step(0.0, textureCoordinateRotated.y); \n" +
                                "     gl_FragColor = blendPixels(pixelTop, pixelBot, alpha);\n" +
                                " }");
            } else {
                // Inverted mask: top.a + 1 - mask.a is clamped to 1, so mask alpha 0 always gives
                // full foreground alpha, while mask alpha 1 leaves only the foreground's own
                // alpha; for example top.a 0.2 and mask.a 1 give 0.2.
                blender_f = blender_f.replaceAll("MAIN_FUNCTION",
                        " void main()\n" +
                                " {\n" +
                                "     // Get both the colors\n" +
                                "     highp vec4 pixelTop = texture2D(inputTextureTop, textureCoordinateRotated);\n" +
                                "     highp vec4 pixelBot = texture2D(inputTextureBot, textureCoordinate);\n" +
                                "     highp vec4 pixelMask = texture2D(inputTextureMask, textureCoordinateRotated);\n" +
                                "\n" +
                                "     highp float combinedMask = (pixelTop.a + 1.0 - pixelMask.a);\n" +
                                "     // Combine pixel's alpha with the alpha at which it has to be merged\n" +
                                "     highp float alpha = alphaTop * min(1.0, combinedMask);\n" +
                                "     \n" +
                                "     alpha *= step(textureCoordinateRotated.x, 1.0) * step(textureCoordinateRotated.y, 1.0) * \n" +
                                "               step(0.0, textureCoordinateRotated.x) * step(0.0, textureCoordinateRotated.y); \n" +
                                "     gl_FragColor = blendPixels(pixelTop, pixelBot, alpha);\n" +
                                " }");
            }
            /* We will be replacing the pixel blending mode here */
            String pixelBlenderCode = getPixelBlendingCodeForBlendMode(mCurrentBlendMode);
            // The blend body is chosen from mCurrentBlendMode, so the mode must be updated before
            // the program is nulled and rebuilt.
            blender_f = blender_f.replaceAll("PIXEL_BLENDING_CODE", pixelBlenderCode);

            // Only these four modes call RGB2HSI and HSI2RGB, so the helpers are inserted for them
            // alone and the placeholder is replaced with nothing otherwise.
            if (mCurrentBlendMode == iRBlendMode.kBlendModeColor ||
                    mCurrentBlendMode == iRBlendMode.kBlendModeHue ||
                    mCurrentBlendMode == iRBlendMode.kBlendModeSaturation ||
                    mCurrentBlendMode == iRBlendMode.kBlendModeLuminosity) {
                blender_f = blender_f.replaceAll("HSI_RELATED_CODE", " //////////////////////////////////////////// HSI /////////////////////////////////////////////////\n" +
                        " \n" +
                        " const highp  vec3  kRGBToYPrime = vec3 (0.299, 0.587, 0.114);\n" +
                        " const highp  vec3  kRGBToI      = vec3 (0.595716, -0.274453, -0.321263);\n" +
                        " const highp  vec3  kRGBToQ      = vec3 (0.211456, -0.522591, 0.31135);\n" +
                        " \n" +
                        " const highp  vec3  kYIQToR   = vec3 (1.0, 0.9563, 0.6210);\n" +
                        " const highp  vec3  kYIQToG   = vec3 (1.0, -0.2721, -0.6474);\n" +
                        " const highp  vec3  kYIQToB   = vec3 (1.0, -1.1070, 1.7046);\n" +
                        " \n" +
                        " void RGB2YIQ(in highp vec3 RGB, out highp vec3 YIQ)\n" +
                        " {\n" +
                        "     YIQ.r = dot (RGB, kRGBToYPrime);\n" +
                        "     YIQ.g = dot (RGB, kRGBToI);\n" +
                        "     YIQ.b = dot (RGB, kRGBToQ);\n" +
                        " }\n" +
                        " \n" +
                        " void YIQ2RGB(in highp vec3 YIQ, out highp vec3 RGB)\n" +
                        " {\n" +
                        "     RGB.r = dot (YIQ, kYIQToR);\n" +
                        "     RGB.g = dot (YIQ, kYIQToG);\n" +
                        "     RGB.b = dot (YIQ, kYIQToB);\n" +
                        " }\n" +
                        " \n" +
                        " void YIQ2HSI(in highp vec3 YIQ, out highp vec3 HSI)\n" +
                        " {\n" +
                        "     HSI.r = atan (YIQ.b, YIQ.g);\n" +
                        "     HSI.g = sqrt (YIQ.g * YIQ.g + YIQ.b * YIQ.b);\n" +
                        "     HSI.b = YIQ.r;\n" +
                        " }\n" +
                        " \n" +
                        " void HSI2YIQ(in highp vec3 HSI, out highp vec3 YIQ)\n" +
                        " {\n" +
                        "     YIQ.b = HSI.g * sin (HSI.r);\n" +
                        "     YIQ.g = HSI.g * cos (HSI.r);\n" +
                        "     YIQ.r = HSI.b;\n" +
                        " }\n" +
                        " \n" +
                        " void RGB2HSI(in highp vec3 RGB, out highp vec3 HSI)\n" +
                        " {\n" +
                        "     highp vec3 YIQ = vec3(0.0, 0.0, 0.0);\n" +
                        "     RGB2YIQ(RGB, YIQ);\n" +
                        "     YIQ2HSI(YIQ, HSI);\n" +
                        " }\n" +
                        " \n" +
                        " void HSI2RGB(in highp vec3 HSI, out highp vec3 RGB)\n" +
                        " {\n" +
                        "     highp vec3 YIQ = vec3(0.0, 0.0, 0.0);\n" +
                        "     HSI2YIQ(HSI, YIQ);\n" +
                        "     YIQ2RGB(YIQ, RGB);\n" +
                        " }\n");
            } else {
                // Removing the placeholder text is required either way, because the literal word
                // left in the source would fail compilation.
                blender_f = blender_f.replaceAll("HSI_RELATED_CODE", "");
            }


            // The vertex shader passes positions through unchanged and emits two coordinates: the
            // plain one for the background and shadow, and a rotated one for the foreground and
            // mask. The rotated coordinate has x multiplied by aspect before rotating about the
            // centre and divided back after, so rotation happens in proportions matching the
            // background's width and height, then it is multiplied by scale and shifted by offset.
            String blender_v  = " attribute vec4 position;\n" +
                    " attribute vec4 inputTextureCoordinate;\n" +
                    " uniform float aspect;\n" +
                    " uniform float angle;\n" +
                    " uniform vec2 offset;\n" +
                    " uniform vec2 scale;\n" +
                    "\n" +
                    " varying vec2 textureCoordinate;\n" +
                    " varying vec2 textureCoordinateRotated;\n" +
                    " \n" +
                    " float angleOfVertex(in vec2 p1, in vec2 p2, in vec2 p3)\n" +
                    " {\n" +
                    "     //http://stackoverflow.com/questions/7066792/angle-between-3-points-signed-bad-results\n" +
                    "     \n" +
                    "     return atan(p2.x - p1.x, p2.y - p1.y) - 0.5 * 3.14159;//atan(p3.x - p1.x, p3.y - p1.y);\n" +
                    " }\n" +
                    "\n" +
                    " vec2 rotatePoint(in vec2 point, in vec2 midPoint, in float angle)\n" +
                    " {\n" +
                    "     // Convert to polar coordinates\n" +
                    "     float r = distance(point, midPoint);\n" +
                    "     vec2 rightMidPoint = vec2(1.0, midPoint.y);\n" +
                    "     float theta = angleOfVertex(midPoint, point, rightMidPoint);\n" +
                    "     // Now rotate in polar coordinate\n" +
                    "     theta -= angle;\n" +
                    "     // Back to cartesian coordinate\n" +
                    "     float x = r * cos(theta);\n" +
                    "     float y = r * sin(theta);\n" +
                    "     \n" +
                    "     return vec2(midPoint.x + x, midPoint.y - y);\n" +
                    " }\n" +
                    "\n" +
                    " void main()\n" +
                    " {\n" +
                    "     gl_Position = position;\n" +
                    "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "     textureCoordinateRotated = inputTextureCoordinate.xy;\n" +
                    "     textureCoordinateRotated = rotatePoint(vec2(aspect * textureCoordinateRotated.x, textureCoordinateRotated.y), vec2(aspect * 0.5, 0.5), angle);\n" +
                    "     textureCoordinateRotated = vec2(textureCoordinateRotated.x / aspect, textureCoordinateRotated.y);\n" +
                    "     \n" +
                    "     textureCoordinateRotated.x *= scale.x;\n" +
                    "     textureCoordinateRotated.y *= scale.y;\n" +
                    "     \n" +
                    "     textureCoordinateRotated.x += offset.x;\n" +
                    "     textureCoordinateRotated.y += offset.y;\n" +
                    " }";
            // Attributes are registered before link so the program knows both names when it links.
            mBlenderProgram = new iRGLProgram(blender_v, blender_f);
            mBlenderProgram.addAttribute("position");
            mBlenderProgram.addAttribute("inputTextureCoordinate");

            // On failure the program, vertex and fragment logs are all written to the error log
            // and no locations are refreshed.
            if (!mBlenderProgram.link()) {
                iRUtility.notifyLinkFailed("ImageMerger");
                String progLog = mBlenderProgram.programLog();
                Log.e("BlenderProgram", progLog);

                String vertLog = mBlenderProgram.vertexShaderLog();
                Log.e("BlenderProgram", vertLog);

                String fragLog = mBlenderProgram.fragmentShaderLog();
                Log.e("BlenderProgram", fragLog);
            } else {
                // Store some frequently required variables.
                positionLocation = mBlenderProgram.attributeIndex("position");
                // Uniforms are looked up by the names used in the shader sources; a name missing
                // from both shaders has no location to find in the linked program.
                inputTextureCoordinateLocation = mBlenderProgram.attributeIndex("inputTextureCoordinate");
                inputTextureLocation = mBlenderProgram.uniformIndex("inputTextureTop");
                backgroundTextureLocation = mBlenderProgram.uniformIndex("inputTextureBot");
                maskTextureLocation = mBlenderProgram.uniformIndex("inputTextureMask");
                alphaTextureLocation = mBlenderProgram.uniformIndex("alphaTexture");
                shadowTextureLocation = mBlenderProgram.uniformIndex("inputShadowTexture");
                shadowOpacityLocation = mBlenderProgram.uniformIndex("shadowOpacity");
                lookupTextureTopLocation = mBlenderProgram.uniformIndex("lookupTextureTop");
                lookupTextureBotLocation = mBlenderProgram.uniformIndex("lookupTextureBot");
                saturationTopLocation = mBlenderProgram.uniformIndex("saturationTop");
                saturationBotLocation = mBlenderProgram.uniformIndex("saturationBot");
                hueTopLocation = mBlenderProgram.uniformIndex("hueTop");
                hueBotLocation = mBlenderProgram.uniformIndex("hueBot");
                alphaLocation = mBlenderProgram.uniformIndex("alphaTop");
                blendModeLocation = mBlenderProgram.uniformIndex("blendMode");
                aspectLocation = mBlenderProgram.uniformIndex("aspect");
                angleLocation = mBlenderProgram.uniformIndex("angle");
                scaleLocation = mBlenderProgram.uniformIndex("scale");
                offsetLocation = mBlenderProgram.uniformIndex("offset");
                useMaskLocation = mBlenderProgram.uniformIndex("useMask");
                maskIsNegativeLocation = mBlenderProgram.uniformIndex("maskIsNegative");
                shadowColorLocation = mBlenderProgram.uniformIndex("shadowColor");

                // Enable
                GLES20.glEnableVertexAttribArray(positionLocation);
                // Both attribute arrays are enabled once per successful build rather than before
                // each draw.
                GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            }
        }
    }

    /**
     * Prepares the four-vertex quad once; no GL calls are made here, so construction does not need
     * a current context.
     */
    public iRGLImageMerger() {
        // The v values are inverted relative to the clip-space y below: the vertex at clip y = 1
        // gets v = 1 and the vertex at clip y = -1 gets v = 0.
        float[] textureCoordinates = {
                0.0f, 1.0f, // bottom left (V1)
                1.0f, 1.0f, // bottom right (V2)
                0.0f, 0.0f, // top left (V3)
                1.0f, 0.0f // top right (V4)
        };

        // Covers the whole viewport in clip space, ordered for GL_TRIANGLE_STRIP as top-left,
        // top-right, bottom-left, bottom-right.
        float[] vertices = {
                -1.0f,  1.0f,
                1.0f,  1.0f,
                -1.0f, -1.0f,
                1.0f, -1.0f
        };

        // Direct buffers in native byte order are used because GL reads the vertex data from
        // native memory; each holds 8 floats, or 32 bytes.
        mImageVertices = ByteBuffer.allocateDirect(vertices.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureCoordinates = ByteBuffer.allocateDirect(textureCoordinates.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Rewinding to position 0 after put makes glVertexAttribPointer read from the first float.
        mImageVertices.put(vertices).position(0);
        mTextureCoordinates.put(textureCoordinates).position(0);
    }

    /**
     * This method is the entry point for merging foreground and background image together.
     * Pass the frontImage and the backImage as the images to merge together and pass the info of
     * required blending mode to blendInfo.
     */
    public void mergeImage(iRGLImage frontImage, iRGLImage backImage, iRGLImage maskImage, iRBlendInfo blendInfo, iRGLRenderTarget target, iRGLImage shadowImage, float shadowOpacity, float[] shadowColor) {
        // The framebuffer bound on entry is saved so it can be rebound after the draw, leaving the
        // caller's binding as it was.
        int[] currentFbo = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFbo, 0);
        compileForPositiveMask = true;

        // We need to compile the program with a certain blending mode
        if (mCurrentBlendMode != blendInfo._blendMode) {
            // Changing the mode invalidates the program, because the blend formula is compiled
            // into the shader.
            mCurrentBlendMode = blendInfo._blendMode;
            mBlenderProgram = null;
        }
        // These two checks keep compileWithShadow equal to whether a shadow image was passed; any
        // change also forces a rebuild.
        if (compileWithShadow && shadowImage == null) {
            mBlenderProgram = null;
            compileWithShadow = false;
        }
        if (!compileWithShadow && shadowImage != null) {
            mBlenderProgram = null;
            compileWithShadow = true;
        }
        // The rebuild must happen after all three flags are settled, since initProgramIfNeeded
        // reads them while assembling the source.
        initProgramIfNeeded();
        mBlenderProgram.use();
        // The viewport is sized to the target image so the quad covers it exactly.
        GLES20.glViewport(0, 0, (int)target.getTargetImage().getSize().width, (int)target.getTargetImage().getSize().height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.getFBO());
        // The target is cleared before drawing; because the quad covers the whole viewport and is
        // opaque, the clear colour is overwritten wherever the quad is drawn.
        GLES20.glClearColor(0.19F, 0.19F, 0.19F, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        float alpha = blendInfo._alpha;

        // Foreground, mask and background use texture units 2, 3 and 4, and the shadow uses unit
        // 7; each sampler uniform is set to its unit number. maskImage must not be null, since its
        // texture id is read here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frontImage.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskImage.getTextureID());
        GLES20.glUniform1i(maskTextureLocation, 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backImage.getTextureID());
        GLES20.glUniform1i(backgroundTextureLocation, 4);

        // Without a shadow image unit 7 is left untouched, which matches the program built without
        // the shadow sampler.
        if(shadowImage != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowImage.getTextureID());
            GLES20.glUniform1i(shadowTextureLocation, 7);
        }

        GLES20.glUniform1f(shadowOpacityLocation, shadowOpacity);
        // The vertical scale is widened by two pixels of the background height: with height 100
        // and scale.y 0.5 the image is 50 pixels, 52 after adding 2, giving textureScaleY 0.52.
        float textureScaleX = blendInfo._scale.x;
        float textureScaleY = blendInfo._scale.y;
        float textureImageHeight = backImage.getSize().height * textureScaleY;
        textureScaleY = (textureImageHeight + 2.0F) / backImage.getSize().height;
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glUniform1i(blendModeLocation, iRGLUtil.convertBlendModeToInt(mCurrentBlendMode));
        // Ratio of background width to height, used by the vertex shader to rotate the foreground
        // in proportions matching the background.
        GLES20.glUniform1f(aspectLocation, (backImage.getSize().width / backImage.getSize().height));
        // The angle is negated here and again inside the shader's rotation, so the foreground
        // turns in a direction that follows from both signs together.
        GLES20.glUniform1f(angleLocation, -blendInfo._angle);
        // Texture scale is the inverse of the display scale: with scale.x 2 the uniform is 0.5, so
        // the 0 to 1 range of the quad samples only half the foreground, making it appear twice as
        // large.
        GLES20.glUniform2f(scaleLocation, 1.0F / textureScaleX,  1.0F / textureScaleY);
        GLES20.glUniform1f(useMaskLocation, 1.0F);
        GLES20.glUniform1f(maskIsNegativeLocation, 0.0F);
        // shadowColor must hold at least three elements; it is uploaded as RGB even when the
        // program has no shadow branch.
        GLES20.glUniform3f(shadowColorLocation, shadowColor[0], shadowColor[1], shadowColor[2]);

        // Placement is computed in units of the background size and then divided by the texture
        // scale, because the shader applies offset after scale. With a 100 by 100 background,
        // scale 0.5, angle 0 and offset 0, the offset is -0.5 on both axes, so the x uniform
        // becomes -0.5 / 0.5 = -1.0 and u = 0.5 to 1 covers the foreground.
        PointF fgImageVerticesOffset = computeFGVerticesOffset(backImage, blendInfo);
        // The y offset is shifted by one pixel before dividing by the texture scale: in the
        // example above, 100 * -0.5 + 1 = -49, then -0.49, then -0.49 / 0.52, about -0.942.
        float offsetY= backImage.getSize().height * fgImageVerticesOffset.y;
        offsetY += 1F;
        offsetY /= backImage.getSize().height;
        GLES20.glUniform2f(offsetLocation, fgImageVerticesOffset.x / textureScaleX, offsetY / textureScaleY);
        // The attribute pointers are set on every draw from the client-side buffers built in the
        // constructor.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mImageVertices);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordinates);
        // Blending is disabled because the shader already mixes foreground into background and
        // writes an opaque result.
        GLES20.glDisable(GLES20.GL_BLEND);
        // Four vertices as a triangle strip produce the two triangles of the full-target quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Restores the framebuffer saved on entry; the viewport and texture bindings set above are
        // not restored.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFbo[0]);
    }

    /**
     * Computes where the foreground's centre sits relative to the background's centre, as
     * fractions of the background size. The result combines the shift caused by scaling about the
     * top-left corner with the gap between the scaled bottom-right corner and the corner requested
     * by blendInfo's offset, both rotated about the background centre.
     */
    private PointF computeFGVerticesOffset(iRGLImage backImage, iRBlendInfo blendInfo) {
        // Compute vertice
        bgVertices[0] = new PointF(0.0F, 0.0F);
        // Corners run clockwise from the origin in pixel units with y growing downward.
        bgVertices[1] = new PointF(backImage.getSize().width, 0.0F);
        bgVertices[2] = new PointF(backImage.getSize().width, backImage.getSize().height);
        bgVertices[3] = new PointF(0.0F, backImage.getSize().height);

        // Now calculate midpoint
        PointF bgImageMidPoint = new PointF(0.0F, 0.0F);
        // Averaging the four corners gives the background centre, (w / 2, h / 2).
        for (int i = 0; i < 4; i++) {
            bgImageMidPoint.x += bgVertices[i].x;
            bgImageMidPoint.y += bgVertices[i].y;
        }

        bgImageMidPoint.x /= 4.0F;
        bgImageMidPoint.y /= 4.0F;

        // Scaling each corner about the origin keeps the top-left corner fixed, so the scaled
        // centre is (w * sx / 2, h * sy / 2).
        for (int i = 0; i < 4; i++) {
            if (fgVertices[i] == null) {
                fgVertices[i] = new PointF();
            }
            fgVertices[i].x = bgVertices[i].x * blendInfo.getScale().x;
            fgVertices[i].y = bgVertices[i].y * blendInfo.getScale().y;
        }

        // Now recalculate center
        PointF fgImageMidPoint = new PointF(0.0F, 0.0F);
        for (int i = 0; i < 4; i++) {
            fgImageMidPoint.x += fgVertices[i].x;
            fgImageMidPoint.y += fgVertices[i].y;
        }

        fgImageMidPoint.x /= 4.0F;
        fgImageMidPoint.y /= 4.0F;

        // Simplifies to ((sx - 1) / 2, (sy - 1) / 2); with scale 0.5 both components are -0.25.
        PointF offsetCenter = new PointF((fgImageMidPoint.x - bgImageMidPoint.x) / backImage.getSize().width, (fgImageMidPoint.y - bgImageMidPoint.y) / backImage.getSize().height);

        // Adjust the offset by the distance between the scaled and the expected bottom right point

        PointF intrinsicBR = new PointF(backImage.getSize().width / 2.0F, backImage.getSize().height / 2.0F);
        // Half the background size times the scale is the distance from the centre to the scaled
        // bottom-right corner; with w = h = 100 and scale 0.5 this is (25, 25), placing brPoint at
        // (75, 75).
        PointF sourceBR = new PointF(intrinsicBR.x * blendInfo._scale.x, intrinsicBR.y * blendInfo._scale.y);

        PointF brPoint = new PointF(bgImageMidPoint.x + sourceBR.x, bgImageMidPoint.y + sourceBR.y);
        // An offset of 0 requests the bottom-right corner at (w, h); an offset of 0.1 moves it to
        // 90 percent of each side.
        PointF expectedBrPoint = new PointF(backImage.getSize().width - ((backImage.getSize().width * blendInfo._offset.x)), backImage.getSize().height - ((backImage.getSize().height * blendInfo._offset.y)));

        // Both points are turned by the same angle about the same centre, so their difference
        // reflects the rotated placement rather than the axis-aligned one.
        brPoint = rotatePoint(brPoint, bgImageMidPoint, -blendInfo._angle);
        expectedBrPoint = rotatePoint(expectedBrPoint, bgImageMidPoint, -blendInfo._angle);

        // With angle 0 in the example, expected (100, 100) minus actual (75, 75) gives 0.25 on
        // each axis, so -0.25 becomes -0.5.
        offsetCenter.x -= (expectedBrPoint.x - brPoint.x) / backImage.getSize().width;
        offsetCenter.y -= (expectedBrPoint.y - brPoint.y) / backImage.getSize().height;

        return offsetCenter;
    }

    /**
     * Rotates a point about midPoint by converting to a radius and angle, subtracting angle, and
     * converting back with y flipped for y-down coordinates. With angle 0 the point comes back
     * unchanged: (75, 75) about (50, 50) gives theta -pi/4 and returns (75, 75).
     */
    private PointF rotatePoint(PointF point, PointF midPoint, float angle) {
        float r = distanceBetweenPoints(point, midPoint);
        // A reference point far to the right makes its atan2 term close to pi/2, so theta is
        // effectively the point's atan2 angle minus pi/2.
        PointF rightMidPoint = new PointF(Integer.MAX_VALUE, midPoint.y);
        float theta = angleOfVertex(midPoint, point, rightMidPoint);

        theta -= angle;

        float x = (float)(r * Math.cos(theta));
        float y = (float)(r * Math.sin(theta));

        // Subtracting y turns the result back into the y-down system the corner points use.
        return new PointF(midPoint.x + x, midPoint.y - y);
    }

    /**
     * Euclidean distance, computed in double and narrowed to float.
     */
    private float distanceBetweenPoints(PointF point1, PointF point2) {
        return (float)(Math.sqrt((point1.x - point2.x) * (point1.x - point2.x) + (point1.y - point2.y) * (point1.y - point2.y)));
    }

    /**
     * Returns the difference between the directions from p1 to p2 and from p1 to p3, each taken
     * with atan2 of (dx, dy), which measures angles from the y axis.
     */
    private float angleOfVertex(PointF p1, PointF p2, PointF p3) {
        return (float)(Math.atan2(p2.x - p1.x, p2.y - p1.y) - Math.atan2(p3.x - p1.x, p3.y - p1.y));
    }
}
