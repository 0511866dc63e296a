/*
 * Static helpers that round an int up to a power of two and map between iRBlendMode constants and
 * the integers 0 to 17 in both directions.
 */
package com.jalvorix.gpuutil;

public class iRGLUtil {

    /**
     * Subtracting 1 first keeps exact powers unchanged; the shifts copy the highest set bit into
     * every lower bit, and adding 1 carries to the next power. Example: 100 → 99 (1100011) → 127 →
     * 128, while 64 → 63 → 64. An input of 0 gives 0, and inputs above 2^30 overflow to
     * Integer.MIN_VALUE.
     */
    public static int nextPOT(int value) {

        value--;

        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;

        value++;

        return value;
    }

    /**
     * Numbers follow the case order from Normal = 0, and convertIntToBlendMode reverses the
     * mapping, so 0..17 round-trip. A constant without a case falls to default and maps to 0, like
     * Normal, and a null mode throws NullPointerException at the switch.
     */
    public static int convertBlendModeToInt(iRBlendMode withMode) {

        int     rv = 0;

        switch (withMode) {

            case kBlendModeNormal:
                rv = 0;
                break;

            case kBlendModeMultiply:
                rv = 1;
                break;

            case kBlendModeScreen:
                rv = 2;
                break;

            case kBlendModeOverlay:
                rv = 3;
                break;

            case kBlendModeDarken:
                rv = 4;
                break;

            case kBlendModeLighten:
                rv = 5;
                break;

            case kBlendModeColorDodge:
                rv = 6;
                break;

            case kBlendModeColorBurn:
                rv = 7;
                break;

            case kBlendModeSoftLight:
                rv = 8;
                break;

            case kBlendModeHardLight:
                rv = 9;
                break;

            case kBlendModeDifference:
                rv = 10;
                break;

            case kBlendModeExclusion:
                rv = 11;
                break;

            case kBlendModeHue:
                rv = 12;
                break;

            case kBlendModeSaturation:
                rv = 13;
                break;

            case kBlendModeColor:
                rv = 14;
                break;

            case kBlendModeLuminosity:
                rv = 15;
                break;

            case kBlendModePlusDarker:
                rv = 16;
                break;

            case kBlendModePlusLighter:
                rv = 17;
                break;

            default:
                break;

        }

        return rv;

    }

    /**
     * Integers outside 0..17 give kBlendModeNormal, the same as 0, so the result cannot tell an
     * unknown value from Normal.
     */
    public static iRBlendMode convertIntToBlendMode(int withModeVal) {

        iRBlendMode     rv = iRBlendMode.kBlendModeNormal;

        switch (withModeVal) {

            case 0:
                rv = iRBlendMode.kBlendModeNormal;
                break;

            case 1:
                rv = iRBlendMode.kBlendModeMultiply;
                break;

            case 2:
                rv = iRBlendMode.kBlendModeScreen;
                break;

            case 3:
                rv = iRBlendMode.kBlendModeOverlay;
                break;

            case 4:
                rv = iRBlendMode.kBlendModeDarken;
                break;

            case 5:
                rv = iRBlendMode.kBlendModeLighten;
                break;

            case 6:
                rv = iRBlendMode.kBlendModeColorDodge;
                break;

            case 7:
                rv = iRBlendMode.kBlendModeColorBurn;
                break;

            case 8:
                rv = iRBlendMode.kBlendModeSoftLight;
                break;

            case 9:
                rv = iRBlendMode.kBlendModeHardLight;
                break;

            case 10:
                rv = iRBlendMode.kBlendModeDifference;
                break;

            case 11:
                rv = iRBlendMode.kBlendModeExclusion;
                break;

            case 12:
                rv = iRBlendMode.kBlendModeHue;
                break;

            case 13:
                rv = iRBlendMode.kBlendModeSaturation;
                break;

            case 14:
                rv = iRBlendMode.kBlendModeColor;
                break;

            case 15:
                rv = iRBlendMode.kBlendModeLuminosity;
                break;

            case 16:
                rv = iRBlendMode.kBlendModePlusDarker;
                break;

            case 17:
                rv = iRBlendMode.kBlendModePlusLighter;
                break;

            default:
                break;

        }

        return rv;

    }

}
