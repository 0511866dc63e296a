package com.jalvorix.masks;

import com.jalvorix.generic.iRImage;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLRenderTarget;

/**
 * Measures, for every pixel of an image, how far its colour is from a set of seed colours, and
 * writes that raw distance (0..255) into the target image. The live wand reads it back and
 * thresholds it itself, with a threshold that changes while the user drags.
 */
public class iRColorDistanceCalc {

    /**
     * seedColors holds RGB triples (5 for the live wand: the seed pixel and its four neighbours).
     * Each pixel gets the smallest distance to any of them, so one noisy seed pixel does not
     * decide the selection. R, G and B of the target receive the distance and A is 255. The work
     * is done on the CPU from a read-back copy of image and uploaded into the target's image.
     * threshold and thresholded do not change the output: the only caller asks for the raw
     * distance (thresholded false) and applies its own threshold afterwards.
     */
    public void measureColorDistanceOfPixels(iRGLImage image, byte[] seedColors, float threshold, boolean thresholded, iRGLRenderTarget target) {
        iRImage pixelsImage = image.getPixelRepresentation();
        byte[] pixels = pixelsImage.getByteBuffer();

        // The read-back copy is overwritten in place with the result.
        int numElem = (int) pixelsImage.getSize().width * (int) pixelsImage.getSize().height * 4;
        // Four bytes per pixel with no row padding; R, G and B sit at i, i + 1 and i + 2, and
        // alpha is ignored on input.
        for (int i = 0; i < numElem; i += 4) {
            // & 0xff reads each signed byte as 0..255. The result is at most 255, so it fits back
            // into a byte.
            byte distance = (byte) colorDistanceOfPixel(pixels[i] & 0xff, pixels[i + 1] & 0xff, pixels[i + 2] & 0xff, seedColors);
            pixels[i] = distance;
            pixels[i + 1] = distance;
            pixels[i + 2] = distance;
            pixels[i + 3] = (byte) 0xff;
        }

        // The texture of the target is replaced with the CPU result; no shader runs here.
        target.getTargetImage().updateTexture(pixelsImage);
    }

    /**
     * Distance (0..255) from the colour (r, g, b), each 0..255, to the nearest of the RGB triples
     * in seedColors. The metric is the app's own (iRFloodFiller.colorMatchAmountOfPixel and the
     * colorDistance shader of iRMaskColor): the largest of the channel differences and of the
     * differences of the channel gaps R-G, G-B and B-R. A gap difference can reach 510; like the
     * shader's output in an 8-bit target it is clamped to 255.
     */
    static int colorDistanceOfPixel(int r, int g, int b, byte[] seedColors) {
        // Starting at 255 also acts as the clamp: a gap difference up to 510 never gets below it.
        // With no complete triple in seedColors, every pixel gets 255.
        int minDistance = 255;

        // A trailing partial triple is skipped.
        for (int s = 0; s + 2 < seedColors.length; s += 3) {
            int sr = seedColors[s] & 0xff;
            int sg = seedColors[s + 1] & 0xff;
            int sb = seedColors[s + 2] & 0xff;

            int distance = Math.abs(r - sr);
            distance = Math.max(distance, Math.abs(g - sg));
            distance = Math.max(distance, Math.abs(b - sb));
            // Example: pixel (100, 100, 100) against seed (110, 100, 90). The channel differences
            // are 10, 0 and 10. The pixel's gaps are 0, 0, 0 against the seed's 10, 10, -20,
            // giving 10, 10 and 20, so the distance is 20.
            distance = Math.max(distance, Math.abs((r - g) - (sr - sg)));
            distance = Math.max(distance, Math.abs((g - b) - (sg - sb)));
            distance = Math.max(distance, Math.abs((b - r) - (sb - sr)));

            minDistance = Math.min(minDistance, distance);
        }

        return minDistance;
    }
}
