package com.jalvorix.generic;

import java.nio.ByteBuffer;

/**
 * CPU image in RGBA8888: 4 bytes a pixel (R, G, B, A), rows packed top to bottom without padding,
 * the same layout as an ARGB_8888 bitmap's memory and GL_RGBA/GL_UNSIGNED_BYTE.
 */
public class iRImage {
    private iRSize mSize;
    private byte[] mPixels;

    public iRImage(iRSize size) {
        // Fractional sizes are truncated, so width * height * 4 matches the array length exactly.
        mSize = new iRSize((int) size.width, (int) size.height);
        mPixels = new byte[(int) mSize.width * (int) mSize.height * 4];
    }

    public iRSize getSize() {
        return mSize;
    }

    // A fresh heap view at position 0 on the live array, so a consumer that advances the
    // position (copyPixelsFromBuffer, GL upload) does not disturb the next one.
    public ByteBuffer getPixelBuffer() {
        return ByteBuffer.wrap(mPixels);
    }

    // The live pixel array itself, not a copy.
    public byte[] getByteBuffer() {
        return mPixels;
    }

    // Plain arithmetic, no clamping: callers step relative to this value.
    public int getPixelIndex(int x, int y) {
        // Example: width 10 and (x 2, y 1) give (10 + 2) * 4 = 48, the R byte; 48 + 3 is its A.
        return (y * (int) mSize.width + x) * 4;
    }

    public void setAlpha(byte a) {
        for (int i = 3; i < mPixels.length; i += 4)
            mPixels[i] = a;
    }

    public void invertChannel(int channel) {
        // channel 0..3 selects R, G, B or A. The mask reads the byte as 0..255 before it is
        // inverted.
        for (int i = channel; i < mPixels.length; i += 4)
            mPixels[i] = (byte) (255 - (mPixels[i] & 0xff));
    }

    public void stackBlur(int radius) {
        stackBlur(mPixels, (int) mSize.width, (int) mSize.height, 4, 0, 4, radius);
    }

    public void stackBlurAlpha(int radius) {
        // Blurs only the A byte (offset 3) of each pixel and leaves the colour alone.
        stackBlur(mPixels, (int) mSize.width, (int) mSize.height, 4, 3, 1, radius);
    }

    public void flip(boolean horizontal, boolean vertical) {
        flip(mPixels, (int) mSize.width, (int) mSize.height, 4, horizontal, vertical);
    }

    /**
     * Stack blur (triangular weights, horizontal pass then vertical, edges clamped) of channels
     * first..first+count-1 of an image with bpp bytes a pixel. Scratch memory is one line.
     */
    static void stackBlur(byte[] pix, int w, int h, int bpp, int first, int count, int radius) {
        if (radius < 1 || w < 1 || h < 1)
            return;
        // Sized for the longer side, so one buffer serves both passes.
        int[] line = new int[Math.max(w, h)];
        // Each channel is blurred separately. In the horizontal pass the step is bpp; in the
        // vertical pass it is a whole row.
        for (int y = 0; y < h; y++)
            for (int c = first; c < first + count; c++)
                blurLine(pix, y * w * bpp + c, bpp, w, radius, line);
        for (int x = 0; x < w; x++)
            for (int c = first; c < first + count; c++)
                blurLine(pix, x * bpp + c, w * bpp, h, radius, line);
    }

    // out[x] = sum(v[x+i] * (r+1-|i|), i=-r..r) / (r+1)^2, kept up to date with running sums:
    // sumOut holds v[x-r..x], sumIn holds v[x+1..x+r].
    private static void blurLine(byte[] pix, int start, int step, int n, int r, int[] line) {
        int last = n - 1;
        // The line is copied out first because results are written back in place while later
        // outputs still need the original values.
        for (int i = 0, p = start; i < n; i++, p += step)
            line[i] = pix[p] & 0xff;
        long sum = 0, sumIn = 0, sumOut = 0;
        for (int i = -r; i <= r; i++) {
            // Positions outside the line repeat the end pixel.
            int v = line[Math.min(last, Math.max(i, 0))];
            sum += (long) v * (r + 1 - Math.abs(i));
            if (i <= 0)
                sumOut += v;
            else
                sumIn += v;
        }
        // Example with r = 1: the weights are 1, 2, 1 and div is 4, so values 0, 100, 200 give (0
        // + 200 + 200 + 2) / 4 = 100 in the middle. Adding div / 2 rounds the result.
        long div = (long) (r + 1) * (r + 1);
        for (int x = 0, p = start; x < n; x++, p += step) {
            pix[p] = (byte) ((sum + div / 2) / div);
            int vIn = line[Math.min(last, x + r + 1)];
            int vMid = line[Math.min(last, x + 1)];
            int vOut = line[Math.max(0, x - r)];
            // Slides the window one pixel: sum gains sumIn plus the entering value and loses
            // sumOut, then each half sum shifts by one value.
            sum += sumIn + vIn - sumOut;
            sumOut += vMid - vOut;
            sumIn += vIn - vMid;
        }
    }

    // Mirrors whole pixels in place: x -> w-1-x and/or y -> h-1-y.
    static void flip(byte[] pix, int w, int h, int bpp, boolean horizontal, boolean vertical) {
        int rowBytes = w * bpp;
        if (horizontal) {
            for (int y = 0; y < h; y++) {
                int left = y * rowBytes, right = left + rowBytes - bpp;
                // Stops at the middle, so each pair swaps once and an odd width keeps its centre
                // pixel.
                for (; left < right; left += bpp, right -= bpp)
                    for (int c = 0; c < bpp; c++) {
                        byte t = pix[left + c];
                        pix[left + c] = pix[right + c];
                        pix[right + c] = t;
                    }
            }
        }
        if (vertical) {
            byte[] row = new byte[rowBytes];
            // A one-row buffer swaps the top and bottom rows; with an odd height the middle row
            // stays put.
            for (int top = 0, bottom = h - 1; top < bottom; top++, bottom--) {
                System.arraycopy(pix, top * rowBytes, row, 0, rowBytes);
                System.arraycopy(pix, bottom * rowBytes, pix, top * rowBytes, rowBytes);
                System.arraycopy(row, 0, pix, bottom * rowBytes, rowBytes);
            }
        }
    }
}
