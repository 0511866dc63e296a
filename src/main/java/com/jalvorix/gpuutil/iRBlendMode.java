/*
 * Lists the eighteen blending modes that iRBlendModeShader maps, one switch case each, to a GLSL
 * blendPixels function.
 */
package com.jalvorix.gpuutil;

public enum iRBlendMode {
    kBlendModeNormal,
    kBlendModeMultiply,
    kBlendModeScreen,
    kBlendModeOverlay,
    kBlendModeDarken,
    kBlendModeLighten,
    kBlendModeColorDodge,
    kBlendModeColorBurn,
    kBlendModeSoftLight,
    kBlendModeHardLight,
    kBlendModeDifference,
    kBlendModeExclusion,
    kBlendModeHue,
    kBlendModeSaturation,
    kBlendModeColor,
    kBlendModeLuminosity,
    kBlendModePlusDarker,
    kBlendModePlusLighter
}
