/*
 * Plain JUnit checks of iRImage and iRImage8Bit pixel work: blurring all channels or alpha only,
 * mirroring, moving one channel to and from an 8-bit mask, and saving and reloading a mask file.
 * Four-byte pixels are read through getPixelIndex plus a channel offset.
 */
package com.jalvorix.generic;

import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class iRImageTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static int at(iRImage img, int x, int y, int channel) {
        // Masking with 0xff returns 0..255 rather than negative byte values.
        return img.getByteBuffer()[img.getPixelIndex(x, y) + channel] & 0xff;
    }

    private static iRImage pattern(int w, int h) {
        iRImage img = new iRImage(new iRSize(w, h));
        byte[] b = img.getByteBuffer();
        // Bytes wrap modulo 256, so neighbouring pixels get unlike values in every channel.
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i * 37 + 11);
        return img;
    }

    @Test
    public void stackBlurSpreadsAllChannelsAndKeepsTotal() {
        iRImage img = pattern(5, 4);
        byte[] before = img.getByteBuffer().clone();
        img.stackBlur(0);
        assertArrayEquals("radius 0 is a no-op", before, img.getByteBuffer());

        img = new iRImage(new iRSize(9, 9));
        byte[] b = img.getByteBuffer();
        b[img.getPixelIndex(4, 4)] = (byte) 255;       // red spike
        b[img.getPixelIndex(4, 4) + 3] = (byte) 255;   // alpha spike
        img.stackBlur(1);
        // radius 1: weights 1,2,1 (/4) in each direction, rounded after each pass
        for (int ch : new int[] {0, 3}) {
            // Trace: the horizontal pass turns the 255 into 64, 128, 64 across x=3..5 on row 4;
            // the vertical pass then gives 128*2/4 = 64 at the centre, 64*2/4 = 32 at (3,4), 128/4
            // = 32 at (4,5) and 64/4 = 16 at (5,5), while (6,4) lies beyond radius 1 and stays 0.
            assertEquals(64, at(img, 4, 4, ch));
            assertEquals(32, at(img, 3, 4, ch));
            assertEquals(32, at(img, 4, 5, ch));
            assertEquals(16, at(img, 5, 5, ch));
            assertEquals(0, at(img, 6, 4, ch));
        }
        // Green was zero everywhere, so any value here would mean channels mix.
        assertEquals("green stays empty", 0, at(img, 4, 4, 1));

        img = new iRImage(new iRSize(40, 30));
        img.getByteBuffer()[img.getPixelIndex(20, 15)] = (byte) 255;
        img.stackBlur(4);
        int total = 0, lit = 0;
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++) {
                total += at(img, x, y, 0);
                if (at(img, x, y, 0) > 0)
                    lit++;
            }
        // Rounding after each pass lets the sum drift, so it is only required to stay within 30 of
        // the 255 put in.
        assertTrue("total " + total, Math.abs(total - 255) <= 30);
        assertTrue("spread to " + lit, lit > 25);
        assertTrue(at(img, 20, 15, 0) > at(img, 22, 15, 0));
    }

    @Test
    public void stackBlurAlphaLeavesRGB() {
        iRImage img = pattern(6, 5);
        byte[] before = img.getByteBuffer().clone();
        // The pattern's alpha varies between pixels, so a radius 2 alpha blur must change some
        // alpha byte while every R, G and B byte stays equal.
        img.stackBlurAlpha(2);
        byte[] after = img.getByteBuffer();
        boolean alphaChanged = false;
        for (int i = 0; i < after.length; i++) {
            if (i % 4 == 3)
                alphaChanged |= after[i] != before[i];
            else
                assertEquals("byte " + i, before[i], after[i]);
        }
        assertTrue(alphaChanged);
    }

    @Test
    public void flipMirrorsWholePixels() {
        iRImage img = new iRImage(new iRSize(3, 2));
        byte[] b = img.getByteBuffer();
        for (int c = 0; c < 4; c++)
            b[img.getPixelIndex(0, 0) + c] = (byte) (10 + c);
        img.flip(true, true);
        for (int c = 0; c < 4; c++) {
            assertEquals(10 + c, at(img, 2, 1, c));
            assertEquals(0, at(img, 0, 0, c));
        }
        // Trace: the pixel set at (0,0) sits at (2,1) after both flips, at (2,0) after the
        // vertical-only flip and back at (0,0) after the horizontal-only one, so the first flag
        // mirrors x and the second y.
        img.flip(false, true);
        assertEquals(10, at(img, 2, 0, 0));
        img.flip(true, false);
        assertEquals(13, at(img, 0, 0, 3));

        // One byte per pixel at index y*3+x, so (1,0) is index 1 and (1,1) is index 4.
        iRImage8Bit mask = new iRImage8Bit(new iRSize(3, 2));
        mask.getByteBuffer()[1] = 7;               // (1,0)
        mask.flip(true, true);
        assertEquals(7, mask.getByteBuffer()[4]);  // (1,1)
    }

    @Test
    public void maskChannelRoundTrip() {
        iRImage src = pattern(7, 3);
        iRImage8Bit mask = new iRImage8Bit(src.getSize());
        // Channel 3 is alpha; a 7x3 image gives 21 mask bytes.
        mask.copyFromChannel(src, 3);
        for (int i = 0; i < 21; i++)
            assertEquals(src.getByteBuffer()[i * 4 + 3], mask.getByteBuffer()[i]);

        iRImage dst = new iRImage(src.getSize());
        dst.setAlpha((byte) 200);
        dst.getByteBuffer()[0] = 5;
        // Only alpha may change: red 5 and green 0 of the first pixel must survive, while the 200
        // in each alpha byte is overwritten.
        mask.copyToChannel(dst, 3);
        for (int i = 0; i < 21; i++)
            assertEquals(src.getByteBuffer()[i * 4 + 3], dst.getByteBuffer()[i * 4 + 3]);
        assertEquals(5, dst.getByteBuffer()[0]);
        assertEquals(0, dst.getByteBuffer()[1]);
    }

    @Test
    public void serializeRoundTripAndMissingFile() throws Exception {
        final File dir = mTemp.newFolder();
        // Only getFileStreamPath is supplied, pointing into the temporary folder, since the
        // wrapped context is null.
        ContextWrapper context = new ContextWrapper(null) {
            @Override
            public File getFileStreamPath(String name) {
                return new File(dir, name);
            }
        };
        iRImage8Bit mask = new iRImage8Bit(new iRSize(5, 3));
        for (int i = 0; i < 15; i++)
            mask.getByteBuffer()[i] = (byte) (i * 17);
        assertTrue(mask.serialize(context, "mask0"));

        // Starting at 1x1 means the 5x3 size and the bytes can only come from the file, and a
        // remaining count of 15 shows the pixel buffer spans all of it.
        iRImage8Bit loaded = new iRImage8Bit(new iRSize(1, 1));
        assertTrue(loaded.deserialize(new File(dir, "mask0")));
        assertTrue(loaded.getSize().equalsTo(new iRSize(5, 3)));
        assertArrayEquals(mask.getByteBuffer(), loaded.getByteBuffer());
        assertEquals(15, loaded.getPixelBuffer().remaining());

        // A missing file returns false and keeps the previously loaded size and bytes.
        assertFalse(loaded.deserialize(new File(dir, "missing")));
        assertTrue(loaded.getSize().equalsTo(new iRSize(5, 3)));
        assertArrayEquals(mask.getByteBuffer(), loaded.getByteBuffer());
    }
}
