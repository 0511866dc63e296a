package com.jalvorix.generic;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * One byte a pixel (a mask), rows packed top to bottom. Not an iRImage: the channel copies move
 * bytes between the two layouts.
 */
public class iRImage8Bit {
    private iRSize mSize;
    private byte[] mPixels;

    public iRImage8Bit(iRSize size) {
        mSize = new iRSize((int) size.width, (int) size.height);
        mPixels = new byte[(int) mSize.width * (int) mSize.height];
    }

    public iRSize getSize() {
        return mSize;
    }

    public ByteBuffer getPixelBuffer() {
        return ByteBuffer.wrap(mPixels);
    }

    public byte[] getByteBuffer() {
        return mPixels;
    }

    // this[i] = channel of src pixel i; takes src's size when the two differ.
    public void copyFromChannel(iRImage src, int channel) {
        // Reallocated only when the sizes differ; equal sizes reuse the existing array.
        if (!mSize.equalsTo(src.getSize())) {
            mSize = new iRSize(src.getSize());
            mPixels = new byte[(int) mSize.width * (int) mSize.height];
        }
        byte[] s = src.getByteBuffer();
        // i walks the mask bytes and j walks the same channel of each RGBA pixel, 4 bytes apart.
        for (int i = 0, j = channel; i < mPixels.length; i++, j += 4)
            mPixels[i] = s[j];
    }

    // channel of dst pixel i = this[i], other channels untouched; a mask of another size is
    // stretched over dst (nearest neighbour).
    public void copyToChannel(iRImage dst, int channel) {
        byte[] d = dst.getByteBuffer();
        int w = (int) mSize.width, h = (int) mSize.height;
        int dw = (int) dst.getSize().width, dh = (int) dst.getSize().height;
        // Equal sizes copy straight through; any other size is sampled nearest neighbour.
        if (w == dw && h == dh) {
            for (int i = 0, j = channel; i < mPixels.length; i++, j += 4)
                d[j] = mPixels[i];
            return;
        }
        // An empty mask has nothing to sample, so dst is left unchanged.
        if (w < 1 || h < 1)
            return;
        for (int y = 0, j = channel; y < dh; y++) {
            // long keeps y * h from overflowing. Example: h 2 over dh 4 maps rows 0, 1, 2, 3 to 0,
            // 0, 1, 1.
            int row = (int) ((long) y * h / dh) * w;
            for (int x = 0; x < dw; x++, j += 4)
                d[j] = mPixels[row + (int) ((long) x * w / dw)];
        }
    }

    public void copyFrom(iRImage8Bit other) {
        if (!mSize.equalsTo(other.mSize)) {
            mSize = new iRSize(other.mSize);
            // other's array length equals its width * height, so the copy below fits.
            mPixels = new byte[other.mPixels.length];
        }
        System.arraycopy(other.mPixels, 0, mPixels, 0, mPixels.length);
    }

    public void stackBlur(int radius) {
        iRImage.stackBlur(mPixels, (int) mSize.width, (int) mSize.height, 1, 0, 1, radius);
    }

    public void flip(boolean horizontal, boolean vertical) {
        iRImage.flip(mPixels, (int) mSize.width, (int) mSize.height, 1, horizontal, vertical);
    }

    // File layout: width and height as big-endian ints, then width*height bytes.
    public boolean serialize(Context context, String name) {
        try {
            // getFileStreamPath names a file in the app's private files directory, and an existing
            // file is overwritten.
            DataOutputStream oStream = new DataOutputStream(new FileOutputStream(context.getFileStreamPath(name)));
            try {
                oStream.writeInt((int) mSize.width);
                oStream.writeInt((int) mSize.height);
                oStream.write(mPixels);
            } finally {
                oStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean deserialize(Context context, String name) {
        return deserialize(context.getFileStreamPath(name));
    }

    // Replaces size and pixels with the file's; on any error the image stays as it was.
    public boolean deserialize(File file) {
        try {
            DataInputStream iStream = new DataInputStream(new FileInputStream(file));
            try {
                int width = iStream.readInt();
                int height = iStream.readInt();
                // A negative width * height throws here; the exception is caught and the image is
                // left unchanged.
                byte[] pixels = new byte[width * height];
                iStream.readFully(pixels);
                // The fields are set only after readFully succeeds, so a short file changes
                // nothing.
                mSize = new iRSize(width, height);
                mPixels = pixels;
            } finally {
                iStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
