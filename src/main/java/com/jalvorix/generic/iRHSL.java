package com.jalvorix.generic;

import android.graphics.Color;

/*
 *  PURPOSE:
 *        The iRHSL structure provides container for HSL color.
 *        It also provides a set of function to convert from RGB to HSL and from
 *  HSL to RGB
 *
 */

public class iRHSL {
    public float hue;
    public float saturation;
    public float lightness;

    /*
     * PURPOSE:
     * Returns RGB presentation of the color.
     * RETURN VALUE:
     * RGB presentation of the color.
     */
    public int getRGB() {
        int R = 0, B = 0, G = 0;
        //	integer components, 0..255
        int L = (int) lightness;
        int Sat = (int) saturation;
        int H = (int) hue;
        if (Sat == 0) {
            R = G = B = L;
        }
        else {
            //	v2 - max component, v1 - min component
            int v1, v2;
            int hbase;

            if (L < 128) {
                // This is fixed-point arithmetic: v2 = L*(1+S/256). For L=100 and S=128, v2 =
                // 100*384>>8 = 150 and v1 = 2*100-150 = 50.
                v2 = (L * (256 + Sat)) >> 8;
            }
            else {
                v2 = (((L + Sat) << 8) - (L * Sat)) >> 8;
            }
            if (v2 <= 0) {
                R = G = B = 0;
            }
            else {
                v1 = 2 * L - v2;
                //	hue sector (0..5) and position inside the sector
                hbase = H * 6;
                int sector = hbase >> 8;
                int fraction = hbase - (sector << 8);
                //	rising and falling intermediate components
                int vsf = v2 * fraction * (v2 - v1) / v2 >> 8;
                int mid1 = v1 + vsf;
                int mid2 = v2 - vsf;
                switch (sector) {
                    case 0:
                        R = v2;
                        G = mid1;
                        B = v1;
                        break;
                    case 1:
                        R = mid2;
                        G = v2;
                        B = v1;
                        break;
                    case 2:
                        R = v1;
                        G = v2;
                        B = mid1;
                        break;
                    case 3:
                        R = v1;
                        G = mid2;
                        B = v2;
                        break;
                    case 4:
                        R = mid1;
                        G = v1;
                        B = v2;
                        break;
                    case 5:
                        R = v2;
                        G = v1;
                        B = mid2;
                        break;
                }
            }
        }
        // Any component left at 0 by a sector outside 0..5 passes straight into Color.rgb.
        return Color.rgb(R, G, B);
    }

    /*
     * PURPOSE:
     * Sets HSL presentation of the color from its RGB presentation.
     * PARAMETERS:
     * color - RGB presentation of the color.
     */
    public void setRGB(int color) {
        //	components
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);

        int max, min, del;

        //	max and min of R, G, B
        if (R > G) {
            if (R > B) {
                max = R;
                if (G > B) {
                    min = B;
                }
                else {
                    min = G;
                }
            }
            else {
                max = B;
                if (G > R) {
                    min = R;
                }
                else {
                    min = G;
                }
            }
        }
        else {
            if (G > B) {
                max = G;
                if (R > B) {
                    min = B;
                }
                else {
                    min = R;
                }
            }
            else {
                max = B;
                if (R > G) {
                    min = G;
                }
                else {
                    min = R;
                }
            }
        }
        // Lightness is the mean of max and min, truncated. For example, max 200 and min 100 give
        // 150.
        lightness = ((max + min) >> 1);
        if (max == min) {
            saturation = 0;
            hue = 0;
        }
        else {
            // Saturation scales (max-min) to 0..255, relative to max+min on the dark side and to
            // 510-max-min on the light side.
            if (lightness <= 128)
                saturation = (255 * (max - min) / (max + min));
            else
                saturation = (255 * (max - min) / (510 - max - min));
            //	if statement for various cases for which CHue is calculated
            del = max - min;
            if (del == 0)
                del = 255;
            // Each primary covers 510 units before the division by 6, so red starts at 0, green at
            // 510 and blue at 1020.
            if (R == max)
                hue = 255 * (G - B) / del;
            else if (G == max)
                hue = 510 + 255 * (B - R) / del;
            else if (B == max)
                hue = 1020 + 255 * (R - G) / del;
            hue = (hue / 6);
            // A negative hue occurs when red is max and B > G; adding 255 wraps it back into
            // 0..255.
            if (hue < 0) hue += 255;
        }
    }
};
