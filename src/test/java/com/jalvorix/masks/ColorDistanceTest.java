/*
 * Checks the colour metric behind masking in two ways. The first test paints a red and blue
 * foreground into its GPU texture, opens the Mask tab's tool selector, picks the magic item and
 * taps the view. It then reads the mask target back to find exactly one new undo step and only the
 * tapped half cleared. The second test reaches the flood filler's private per-pixel match through
 * reflection and compares it with the distance calculator's result for one seed and for five
 * seeds. It does so over 3000 seeded random cases.
 */
package com.jalvorix.masks;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Random;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.jalvorix.generic.ImageJobsTest;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.jalvorix.R;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRMaskView;

// The live wand: a tap masks the region of the tapped colour, measured with the flood filler's metric.
// GPU texture memory comes from ImageJobsTest's stand-in.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageJobsTest.ShadowGLMemory.class)
public class ColorDistanceTest
{
	@Test
	public void aTapMasksTheConnectedRegionOfTheTappedColourAsOneStep() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 300);
		host.loadFromGallery(false, 200, 200);
		iRAppData data = iRAppData.getAppData();
		// left half reddish, right half bluish, with a little noise
		iRGLImage foreground = data.getForeground();
		int w = (int) foreground.getSize().width, h = (int) foreground.getSize().height;
		iRImage image = new iRImage(foreground.getSize());
		byte[] b = image.getByteBuffer();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				// noise runs from 0 to 8. At x = 1, y = 2 it is (7 + 6) % 9 = 4, which gives a
				// left pixel red 204 and green 34.
				int i = image.getPixelIndex(x, y), noise = (x * 7 + y * 3) % 9;
				// Bytes 0 to 2 hold red, green and blue, and byte 3 holds alpha. Left pixels get
				// red 200 to 208 and right pixels get blue 200 to 208. Noise varies each half a
				// little, but the two halves stay far apart.
				b[i] = (byte) (x < w / 2 ? 200 + noise : 30);
				b[i + 1] = (byte) (30 + noise);
				b[i + 2] = (byte) (x < w / 2 ? 30 : 200 + noise);
				b[i + 3] = (byte) 255;
			}
		// The painted buffer reaches the wand only through this texture upload.
		foreground.updateTexture(image);
		// Two frames run after the mask tab button before the toolbar and mask view are used.
		AppHost.tap(host.activity, host.activity.findViewById(R.id.maskButton1));
		host.frames(2);
		ViewGroup toolbar = host.toolbar();
		AppHost.draw(host.activity);
		// The seventh toolbar child opens the tool selector that holds the magic item clicked
		// next.
		AppHost.tap(host.activity, toolbar.getChildAt(6));
		host.activity.findViewById(R.id.magicMaskItem).performClick();
		host.frames(1);
		iRMaskView maskView = (iRMaskView) AppHost.field(host.activity, "mMaskView");
		PointF[] corners = (PointF[]) AppHost.field(maskView, "vertices");
		// The tap goes a quarter of the way across from corner 0 toward corner 2, at half height,
		// which is the middle of the reddish half. With corners at x = 100 and x = 500, tapX = 100
		// + 400 / 4 = 200.
		float tapX = corners[0].x + (corners[2].x - corners[0].x) / 4, tapY = (corners[0].y + corners[2].y) / 2;
		// Counting undo steps before the tap lets the test demand exactly one new step.
		int before = data.getMaskHistory().numberOfUndo();
		long now = SystemClock.uptimeMillis();
		maskView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tapX, tapY, 0));
		// A down and an up at the same point, 50 ms apart, make a tap rather than a stroke.
		maskView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tapX, tapY, 0));
		host.frames(2);
		assertEquals(before + 1, data.getMaskHistory().numberOfUndo());
		// the mask of the step: the tapped half masked (alpha 0), the other colour untouched
		byte[] mask = ImageJobsTest.ShadowGLMemory.pixels(data.maskTarget.getTargetImage());
		// Every left pixel must have alpha 0 and every right pixel 255. Noise of up to 8 must not
		// split the region, and a gap of 170 or more in red and blue must stop it.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				assertEquals(x < w / 2 ? 0 : 255, mask[image.getPixelIndex(x, y) + 3] & 0xff);
	}

	private static byte[] randomColours(Random random, int count)
	{
		// Three bytes per colour, so a count of 5 gives 15 bytes as five RGB triples.
		byte[] colours = new byte[count * 3];
		random.nextBytes(colours);
		return colours;
	}

	@Test
	public void distanceIsTheFloodFillersMetricRawAndNearestOfTheFiveSeeds() throws Exception
	{
		Method match = iRFloodFiller.class.getDeclaredMethod("colorMatchAmountOfPixel", byte[].class, byte[].class, int.class, boolean.class);
		match.setAccessible(true);
		// A 1 by 1 filler is enough, since only its per-pixel method is invoked.
		iRFloodFiller filler = new iRFloodFiller(new iRSize(1, 1));
		// The fixed seed 7 repeats the same 3000 cases on every run.
		Random random = new Random(7);
		for (int n = 0; n < 3000; n++)
		{
			byte[] seeds = randomColours(random, 5), pixel = randomColours(random, 1);
			// Every third case moves each channel of the first seed by -20 to 20. The byte cast
			// wraps, so 250 + 15 becomes 9. This way small distances are covered as well as large
			// ones.
			if (n % 3 == 0)   // near colours as well as far ones
				for (int i = 0; i < 3; i++)
					pixel[i] = (byte) (seeds[i] + random.nextInt(41) - 20);
			int r = pixel[0] & 0xff, g = pixel[1] & 0xff, b = pixel[2] & 0xff;
			// nearest starts at 255, so the expected five-seed distance is capped there.
			int nearest = 255;
			for (int s = 0; s < 5; s++)
			{
				byte[] seed = { seeds[3 * s], seeds[3 * s + 1], seeds[3 * s + 2] };
				int d = iRColorDistanceCalc.colorDistanceOfPixel(r, g, b, seed);
				nearest = Math.min(nearest, d);
				// The expected match falls linearly to 0 at the tolerance. With d = 20 and
				// tolerance 40 it is 255 * 20 / 40 = 127 after integer division. With tolerance 1
				// it is 255 only when d is 0, and 0 otherwise.
				for (int tolerance : new int[] { 1, 40, 128, 200, 255 })
					assertEquals("tolerance " + tolerance + " distance " + d, d < tolerance ? 255 * (tolerance - d) / tolerance : 0,
							match.invoke(filler, pixel, seed, tolerance, true));
			}
			// Passing all 15 seed bytes must give the smallest of the five single-seed distances.
			assertEquals(nearest, iRColorDistanceCalc.colorDistanceOfPixel(r, g, b, seeds));
		}
	}
}
