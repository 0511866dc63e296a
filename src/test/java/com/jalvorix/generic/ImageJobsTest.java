/*
 * Checks the flip and blur jobs by loading both photos, uploading patterned pixels into the layer
 * textures, running the activity's job for one frame, and comparing the bytes the GL shadow holds
 * against the same operation done on an iRImage copy of the pattern.
 */
package com.jalvorix.generic;

import static org.junit.Assert.assertArrayEquals;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.stubs.ShadowGLDevice;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;

// Flip and blur of the layers: the work is done on the CPU between a read-back of the layer and an
// upload of the result. The GPU stand-in keeps no pixels, so this class gives it texture memory:
// uploads are kept per texture and read-backs answer them; draws still do nothing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageJobsTest.ShadowGLMemory.class)
public class ImageJobsTest
{
	/**
	 * A texture's contents are the last bytes uploaded while it was bound on the active unit, and
	 * a framebuffer only records which texture is attached, so a read-back returns that texture's
	 * bytes.
	 */
	@Implements(GLES20.class)
	public static class ShadowGLMemory extends ShadowGLDevice.ShadowGLES20Device
	{
		static final HashMap<Integer, byte[]> textures = new HashMap<Integer, byte[]>();
		static final HashMap<Integer, Integer> attached = new HashMap<Integer, Integer>();
		/**
		 * One slot per texture unit, indexed by the offset from GL_TEXTURE0.
		 */
		static final int[] bound = new int[32];
		static int unit, framebuffer;

		@Implementation
		protected static void glActiveTexture(int texture)
		{
			// For example, GL_TEXTURE1 gives unit 1, which selects the slot in bound that
			// glBindTexture fills.
			unit = texture - GLES20.GL_TEXTURE0;
		}

		@Implementation
		protected static void glBindTexture(int target, int texture)
		{
			bound[unit] = texture;
		}

		@Implementation
		protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
		{
			// Sized at four bytes per pixel whatever format and type say; with no pixel buffer the
			// texture is kept as zeros of that size, and duplicate() reads without moving the
			// caller's buffer position.
			byte[] bytes = new byte[width * height * 4];
			if (pixels != null)
				((ByteBuffer) pixels).duplicate().get(bytes);
			textures.put(bound[unit], bytes);
		}

		@Implementation
		protected static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, Buffer pixels)
		{
			// The region's bytes replace the whole stored entry for the bound texture; x and y
			// play no part.
			glTexImage2D(target, level, format, width, height, 0, format, type, pixels);
		}

		@Implementation
		protected static void glBindFramebuffer(int target, int fbo)
		{
			framebuffer = fbo;
		}

		@Implementation
		protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level)
		{
			// The attachment is keyed by whichever framebuffer was bound last, so
			// glBindFramebuffer must come first.
			attached.put(framebuffer, texture);
		}

		@Implementation
		protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
		{
			// Bytes are copied only when their length is exactly width*height*4, so a 60x40 read
			// of a 30x40 texture leaves the caller's buffer untouched, as does a framebuffer with
			// nothing attached.
			byte[] bytes = textures.get(attached.get(framebuffer));
			if (bytes != null && bytes.length == width * height * 4)
				((ByteBuffer) pixels).duplicate().put(bytes);
		}

		/**
		 * Runs between tests, so one test's uploads never answer another's read-back; the unit,
		 * bound slots and framebuffer number are not cleared.
		 */
		@Resetter
		public static void reset()
		{
			textures.clear();
			attached.clear();
		}

		public static byte[] pixels(iRGLImage image)
		{
			// Null if nothing was ever uploaded to that texture.
			return textures.get(image.getTextureID());
		}
	}

	private AppHost host;
	private iRAppData data;

	// A new process with both photos loaded.
	@Before
	public void bothPhotos() throws Exception
	{
		host = new AppHost();
		// True loads the background at 60x40 and false the foreground at 30x40.
		host.loadFromGallery(true, 60, 40);
		host.loadFromGallery(false, 30, 40);
		data = iRAppData.getAppData();
	}

	// Every byte different, alpha included; the layer's alpha stands for the mask the user made.
	private iRImage pattern(iRGLImage layer, int seed)
	{
		iRImage image = new iRImage(layer.getSize());
		byte[] b = image.getByteBuffer();
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 37 + seed);
		layer.updateTexture(image);
		return image;
	}

	private static iRImage copy(iRImage image)
	{
		// A separate buffer, so flipping or blurring the expectation leaves the original intact as
		// the source of sharp alpha.
		iRImage result = new iRImage(image.getSize());
		System.arraycopy(image.getByteBuffer(), 0, result.getByteBuffer(), 0, image.getByteBuffer().length);
		return result;
	}

	@Test
	public void flipMirrorsTheForegroundWithItsMaskAndTheFullSizeImage()
	{
		iRImage image = pattern(data.getForeground(), 11);
		// The same pattern goes into both the screen-size and the full-size file, so both results
		// below match one expectation.
		iRUtility.savePixels(image, host.activity, "foreground.jpg");
		iRUtility.savePixels(image, host.activity, "foregroundFull.jpg");
		data.mFlipFGHorizontal = true;
		host.activity.flipForegroundImage();
		host.frames(1);
		iRImage expected = copy(image);
		expected.flip(true, false);
		// The flipped screen-size result is read from the blurred-foreground texture, and the
		// full-size one from the high-res texture.
		assertArrayEquals(expected.getByteBuffer(), ShadowGLMemory.pixels(data.getBlurredForeground()));
		assertArrayEquals(expected.getByteBuffer(), ShadowGLMemory.pixels(data.getHighResBlurredForegroundTexture(host.activity)));
	}

	@Test
	public void blurSoftensEachLayerByItsOwnRadiusAndLeavesTheMaskSharp()
	{
		iRImage fg = pattern(data.getForeground(), 11), bg = pattern(data.getBackground(), 5);
		iRUtility.savePixels(fg, host.activity, "foreground.jpg");
		iRUtility.savePixels(bg, host.activity, "background.jpg");
		// Different radii for the two layers, so a mix-up would show: the expectations pair 2 with
		// the foreground and 1 with the background.
		data.mFilterParams[17] = 2;
		data.mFilterParams[16] = 1;
		host.activity.blurForegroundImage();
		host.activity.blurBackgroundImage();
		host.frames(1);
		iRImage[][] layers = { { fg, copy(fg) }, { bg, copy(bg) } };
		layers[0][1].stackBlur(2);
		layers[1][1].stackBlur(1);
		for (iRImage[] layer : layers)
		{
			byte[] sharp = layer[0].getByteBuffer(), expected = layer[1].getByteBuffer();
			// Alpha is every fourth byte from index 3; copying it back from the sharp pattern
			// turns the expectation into a colour-only blur.
			for (int i = 3; i < expected.length; i += 4)
				expected[i] = sharp[i];
		}
		assertArrayEquals(layers[0][1].getByteBuffer(), ShadowGLMemory.pixels(data.getBlurredForeground()));
		assertArrayEquals(layers[1][1].getByteBuffer(), ShadowGLMemory.pixels(data.getBlurredBackground()));
	}
}
