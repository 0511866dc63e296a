/*
 * Builds the source of an OpenGL ES fragment shader that blends a top texture over a bottom
 * texture with one iRBlendMode formula. A shared template holds the uniforms, the YIQ/HSI color
 * helpers and a wrapper that mixes the blended color into the bottom by an opacity and returns it
 * fully opaque. getBlendModeShaderString fills the template's first placeholder with the
 * blendPixels snippet for the chosen mode and its second with one of two main() bodies, chosen by
 * whether a shadow texture is in use. Every snippet defines the same blendPixels signature, so
 * exactly one must be inserted for the shader to compile.
 */
package com.jalvorix.gpuutil;

public class iRBlendModeShader {
    /**
     * BLEND_MODE_SPECIFIC_BLEND_PIXELS_FUNC must be replaced by a blendPixels definition placed
     * before blendPixelsTop, because GLSL needs a function declared before it is called.
     * MAIN_WITH_OR_WITHOUT_SHADOW is replaced by one of the main() bodies. RGB2HSI returns zeros
     * early on pure black, because atan(0,0) is undefined. HSI2RGB
     * writes grey directly when saturation is 0, skipping the sin and cos round trip.
     */
    private static String kBlendModeShaderTemplate =
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputTextureTop;\n" +
            " uniform sampler2D inputTextureBot;\n" +
            " uniform sampler2D alphaTexture;                                           \n" +
            " uniform sampler2D inputShadowTexture;\n" +
            " uniform highp float shadowOpacity;\n" +
            " uniform highp vec3 shadowColor;\n" +
            " \n" +
            " uniform highp float alphaTop;\n" +
            " uniform lowp int blendMode;\n" +
            " \n" +
            " //////////////////////////////////////////// HSI /////////////////////////////////////////////////\n" +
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
            "     if (RGB[0] == 0.0 && RGB[1] == 0.0 && RGB[2] == 0.0) {\n" +
            "        HSI = vec3(0.0, 0.0, 0.0);\n" +
            "        return;\n" +
            "     }\n" +
            "     highp vec3 YIQ = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2YIQ(RGB, YIQ);\n" +
            "     YIQ2HSI(YIQ, HSI);\n" +
            " }\n" +
            " \n" +
            " void HSI2RGB(in highp vec3 HSI, out highp vec3 RGB)\n" +
            " {\n" +
            "     if (HSI[1] == 0.0) {\n" +
            "         RGB = vec3(HSI[2]);\n" +
            "         return;\n" +
            "     }\n" +
            "     highp vec3 YIQ = vec3(0.0, 0.0, 0.0);\n" +
            "     HSI2YIQ(HSI, YIQ);\n" +
            "     YIQ2RGB(YIQ, RGB);\n" +
            " }\n" +
            " \n" +
            " /////////////////////////////////////////////////////////////////////////////////////////////////\n" +
            " \n" +
            " BLEND_MODE_SPECIFIC_BLEND_PIXELS_FUNC \n" +
            " // Top level blend function wrapper\n" +
            " highp vec4 blendPixelsTop(in highp vec4 pixelTop, in highp vec4 pixelBot, in highp float alpha, in lowp int blendMode1)\n" +
            " {\n" +
            "     highp vec3 blendedColor;\n" +
            "     \n" +
            "     blendedColor = blendPixels(pixelTop.rgb, pixelBot.rgb);\n" +
            "     \n" +
            "     return vec4(mix(pixelBot.rgb, blendedColor, alpha), 1.0);\n" +
            " }\n" +
            " \n" +
            " MAIN_WITH_OR_WITHOUT_SHADOW";

    /**
     * Entry point when no shadow is used: the top layer's weight is the alphaTop uniform times the
     * alpha channel of alphaTexture at this coordinate, so alphaTop 0.5 with a texel alpha of 0.6
     * gives 0.3. pixelTop's own alpha is never read, and the output is always opaque because
     * blendPixelsTop returns alpha 1.0.
     */
    public static String kMainWithoutShadow = " void main()\n" +
            " {\n" +
            "     // Get both the colors\n" +
            "     highp vec4 pixelTop = texture2D(inputTextureTop, textureCoordinate);\n" +
            "     highp vec4 pixelBot = texture2D(inputTextureBot, textureCoordinate);\n" +
            "     highp vec4 topPixelAlpha = texture2D(alphaTexture, textureCoordinate);\n" +
            "     \n" +
            "     // Combine pixel's alpha with the alpha at which it has to be merged\n" +
            "     highp float alpha = alphaTop * topPixelAlpha.a;\n" +
            "     highp vec4 finalColor = blendPixelsTop(pixelTop, pixelBot, alpha, blendMode);\n" +
            "          \n" +
            "     gl_FragColor = finalColor;\n" +
            " }";

    /**
     * Same as the no-shadow body, except the bottom color is first pulled toward shadowColor by
     * shadowOpacity times the shadow texel's alpha. With bottom 0.8, black shadowColor, opacity
     * 0.5 and shadow alpha 1.0, the bottom becomes 0.4 before blending.
     */
    public static String kMainWithShadow = " void main()\n" +
            " {\n" +
            "     // Get both the colors\n" +
            "     highp vec4 pixelTop = texture2D(inputTextureTop, textureCoordinate);\n" +
            "     highp vec4 pixelBot = texture2D(inputTextureBot, textureCoordinate);\n" +
            "     highp vec4 pixelShadow = texture2D(inputShadowTexture, textureCoordinate);\n" +
            "     highp vec4 topPixelAlpha = texture2D(alphaTexture, textureCoordinate);\n" +
            "     \n" +
            "     // Combine pixel's alpha with the alpha at which it has to be merged\n" +
            "     highp float alpha = alphaTop * topPixelAlpha.a;\n" +
            "     pixelBot.rgb = mix(pixelBot.rgb, shadowColor, shadowOpacity * pixelShadow.a);\n" +
            "     highp vec4 finalColor = blendPixelsTop(pixelTop, pixelBot, alpha, blendMode);\n" +
            "          \n" +
            "     gl_FragColor = finalColor;\n" +
            " }";

    /**
     * Normal keeps the top color unchanged, so the final pixel is a plain alpha mix of bottom and
     * top.
     */
    private static String kBlendModeNormalDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = pixelTop;\n" +
            "     return blendedColor;\n" +
            " }\n";

    /**
     * Multiply is a per-channel product, which can only darken: 0.5 over 0.8 gives 0.4.
     */
    private static String kBlendModeMultiplyDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = pixelTop.rgb * pixelBot.rgb;\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Screen inverts both colors, multiplies them and inverts back, which can only lighten: 0.5
     * over 0.8 gives 1 - 0.2*0.5 = 0.9.
     */
    private static String kBlendModeScreenDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = vec3(1.0, 1.0, 1.0) - (vec3(1.0, 1.0, 1.0) - pixelBot) * (vec3(1.0, 1.0, 1.0) - pixelTop);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Overlay chooses per channel by the bottom value: step(0.5, pixelBot) is 1 when the bottom is
     * at least 0.5, selecting the screen-like bpix1, and otherwise the doubled product bpix2.
     * Bottom 0.75 with top 0.2 gives 1 - 0.5*0.8 = 0.6, and bottom 0.25 with top 0.2 gives 0.1.
     * Both branches are computed and mix picks one, so no per-channel if is needed.
     */
    private static String kBlendModeOverlayDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 bpix = vec3(0.0);\n" +
            "     \n" +
            "     highp vec3 bpix1 = 1.0 - (1.0 - 2.0 * (pixelBot - 0.5)) * (1.0 - pixelTop);\n" +
            "     highp vec3 bpix2 = (2.0 * pixelBot) * pixelTop;\n" +
            "     \n" +
            "     highp vec3 blendedColor = mix(bpix2, bpix1, step(0.5, pixelBot));\n" +
            "     \n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Darken takes the smaller value in each channel independently, so the result can combine
     * channels from both layers.
     */
    private static String kBlendModeDarkenDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = min(pixelBot, pixelTop);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Lighten takes the larger value per channel, so top (0.2, 0.9, 0.5) over bottom (0.6, 0.3,
     * 0.5) gives (0.6, 0.9, 0.5).
     */
    private static String kBlendModeLightenDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = max(pixelBot, pixelTop);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Color dodge divides the bottom by the inverted top, with the divisor held at 0.0001 or more
     * so that a top of 1.0 gives a large finite value instead of a division by zero. Results above
     * 1.0 are not clamped here: bottom 0.6 under top 0.5 gives 1.2.
     */
    private static String kBlendModeColorDodgeDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = pixelBot/max(vec3(0.0001, 0.0001, 0.0001),(1.0 - pixelTop));\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Color burn divides the inverted bottom by the top plus 0.0001 so a black top does not divide
     * by zero. Bottom 0.6 under top 0.5 gives 1 - 0.4/0.5001, about 0.2, and dark tops can drive
     * the result well below 0.
     */
    private static String kBlendModeColorBurnDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = 1.0 - (1.0 - pixelBot)/(pixelTop + 0.0001);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Soft light first forms the screen of the two colors, which the division by 1.0 leaves
     * unchanged, then adds the product term and scales by the bottom. Bottom 0.5 and top 0.5 give
     * intermediate 0.75 and a result of (0.25 + 0.75) * 0.5 = 0.5.
     */
    private static String kBlendModeSoftLightDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 intermediate = 1.0 - (1.0 - pixelBot) * (1.0 - pixelTop) / 1.0;\n" +
            "     highp vec3 blendedColor = ((1.0 - pixelBot) * pixelTop + intermediate) * pixelBot;\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Hard light branches each channel on the top value, screening above 0.5 and multiplying at or
     * below it. Top 0.75 with bottom 0.4 gives 1 - 0.5*0.6 = 0.7, and top 0.25 with bottom 0.4
     * gives 2*0.25*0.4 = 0.2.
     */
    private static String kBlendModeHardLightDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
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
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Difference is the per-channel absolute gap, so swapping the layers gives the same color and
     * identical colors give black.
     */
    private static String kBlendModeDifferenceDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = abs(pixelBot - pixelTop);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Exclusion is written around the midpoint, and expanding 0.5 - 2(b - 0.5)(t - 0.5) gives b +
     * t - 2bt. A top of 0.5 therefore yields grey 0.5 for any bottom, and a top of 1.0 inverts the
     * bottom.
     */
    private static String kBlendModeExclusionDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor =  0.5 - 2.0 * (pixelBot - 0.5) * (pixelTop - 0.5);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Hue converts both colors with the HSI helpers, where .r is the angle atan(Q, I), .g the
     * length of (I, Q) and .b the luma Y. It keeps the bottom's length and luma and takes the
     * top's angle. A black top yields angle 0 through the RGB2HSI early return.
     */
    private static String kBlendModeHueDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelBot.rgb, botHSI);\n" +
            "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelTop.rgb, topHSI);\n" +
            "     \n" +
            "     botHSI.r = topHSI.r;\n" +
            "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
            "     HSI2RGB(botHSI, blendedColor);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Saturation replaces only the length of the bottom's (I, Q) vector with the top's, keeping
     * the bottom's angle and luma. A black top has length 0, so HSI2RGB returns the bottom's luma
     * as grey.
     */
    private static String kBlendModeSaturationDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelBot, botHSI);\n" +
            "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelTop, topHSI);\n" +
            "     \n" +
            "     botHSI.g = topHSI.g;\n" +
            "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
            "     HSI2RGB(botHSI, blendedColor);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Color takes both the angle and the length from the top and keeps only the bottom's luma Y,
     * so the bottom's lightness is kept with the top's color. A black top makes the result grey at
     * the bottom's luma.
     */
    private static String kBlendModeColorDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelBot, botHSI);\n" +
            "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelTop, topHSI);\n" +
            "     \n" +
            "     botHSI.r = topHSI.r;\n" +
            "     botHSI.g = topHSI.g;\n" +
            "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
            "     HSI2RGB(botHSI, blendedColor);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Luminosity is the reverse of Color: it keeps the bottom's angle and length and takes only
     * the top's luma.
     */
    private static String kBlendModeLuminosityDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 botHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelBot, botHSI);\n" +
            "     highp vec3 topHSI = vec3(0.0, 0.0, 0.0);\n" +
            "     RGB2HSI(pixelTop, topHSI);\n" +
            "     \n" +
            "     botHSI.b = topHSI.b;\n" +
            "     highp vec3 blendedColor = vec3(0.0, 0.0, 0.0);\n" +
            "     HSI2RGB(botHSI, blendedColor);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Plus darker equals bottom + top - 1, so bottom 0.6 and top 0.7 give 0.3, and any pair
     * summing to less than 1 goes negative before the alpha mix.
     */
    private static String kBlendModePlusDarkerDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = pixelBot - (1.0 - pixelTop);\n" +
            "     return blendedColor;\n" +
            " }\n";
    /**
     * Plus lighter is a plain sum with no clamp inside the shader, so 0.7 over 0.6 yields 1.3
     * before the alpha mix in blendPixelsTop.
     */
    private static String kBlendModePlusLighterDef =
            " highp vec3 blendPixels(in highp vec3 pixelTop, in highp vec3 pixelBot)\n" +
            " {\n" +
            "     highp vec3 blendedColor = pixelTop.rgb + pixelBot.rgb;\n" +
            "     return blendedColor;\n" +
            " }\n";

    /**
     * Returns complete fragment shader source: the mode chooses the blendPixels snippet, hasShadow
     * chooses the main() body, and both placeholders are replaced. The same arguments always
     * produce the same text.
     */
    public static String getBlendModeShaderString(iRBlendMode blendMode, boolean hasShadow) {
        // replaceAll returns new strings below, so the static template itself is never altered and
        // stays usable for later calls.
        String finalShaderTemplate = new String(kBlendModeShaderTemplate);

        String blendPixelFunction;

        // Switching on a null blendMode throws NullPointerException before any text is built.
        switch (blendMode) {
            case kBlendModeNormal:
                blendPixelFunction = kBlendModeNormalDef;
                break;
            case kBlendModeMultiply:
                blendPixelFunction = kBlendModeMultiplyDef;
                break;
            case kBlendModeScreen:
                blendPixelFunction = kBlendModeScreenDef;
                break;
            case kBlendModeOverlay:
                blendPixelFunction = kBlendModeOverlayDef;
                break;
            case kBlendModeDarken:
                blendPixelFunction = kBlendModeDarkenDef;
                break;
            case kBlendModeLighten:
                blendPixelFunction = kBlendModeLightenDef;
                break;
            case kBlendModeColorDodge:
                blendPixelFunction = kBlendModeColorDodgeDef;
                break;
            case kBlendModeColorBurn:
                blendPixelFunction = kBlendModeColorBurnDef;
                break;
            case kBlendModeSoftLight:
                blendPixelFunction = kBlendModeSoftLightDef;
                break;
            case kBlendModeHardLight:
                blendPixelFunction = kBlendModeHardLightDef;
                break;
            case kBlendModeDifference:
                blendPixelFunction = kBlendModeDifferenceDef;
                break;
            case kBlendModeExclusion:
                blendPixelFunction = kBlendModeExclusionDef;
                break;
            case kBlendModeHue:
                blendPixelFunction = kBlendModeHueDef;
                break;
            case kBlendModeSaturation:
                blendPixelFunction = kBlendModeSaturationDef;
                break;
            case kBlendModeColor:
                blendPixelFunction = kBlendModeColorDef;
                break;
            case kBlendModeLuminosity:
                blendPixelFunction = kBlendModeLuminosityDef;
                break;
            case kBlendModePlusDarker:
                blendPixelFunction = kBlendModePlusDarkerDef;
                break;
            case kBlendModePlusLighter:
                blendPixelFunction = kBlendModePlusLighterDef;
                break;
            // Every current constant has its own case, so this fallback to the normal snippet is
            // reached only by a constant added to iRBlendMode without a matching case here.
            default:
                blendPixelFunction = kBlendModeNormalDef;
                break;
        }

        // replaceAll treats its first argument as a regular expression and gives $ and backslash
        // special meaning in the replacement. The placeholders hold only letters and underscores,
        // and the snippets contain neither character, so both are taken literally.
        String shaderString = finalShaderTemplate.replaceAll("BLEND_MODE_SPECIFIC_BLEND_PIXELS_FUNC", blendPixelFunction);

        // Only the shadow body samples inputShadowTexture and reads shadowOpacity and shadowColor,
        // so a caller must supply those only when hasShadow is true.
        if (hasShadow == true) {
            shaderString = shaderString.replaceAll("MAIN_WITH_OR_WITHOUT_SHADOW", kMainWithShadow);
        } else {
            shaderString = shaderString.replaceAll("MAIN_WITH_OR_WITHOUT_SHADOW", kMainWithoutShadow);
        }

        // The returned text has no #version line, so it is compiled as GLSL ES 1.00, which matches
        // its use of varying, texture2D and gl_FragColor.
        return shaderString;
    }
}
