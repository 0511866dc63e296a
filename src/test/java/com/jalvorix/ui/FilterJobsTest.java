/*
 * Drives the Filter tab through the activity and reads the results back from the filter state.
 * Each tap on the toolbar, a seek bar or a type button must reach a slot in
 * iRAppData.mFilterParams. The frames that follow must rebuild the filter's 256-entry lookup image
 * and texture, or its blurred source. Two tests cover the lower layers: iRCurve's width and point
 * rules, and iRCurveDB's preset mappings.
 */
package com.jalvorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.jalvorix.generic.iRCurve;
import com.jalvorix.generic.iRImage;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.jalvorix.R;
import com.jalvorix.misc.iRCurveDB;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterJobsTest
{
	// Each test starts as a fresh process would: the app data singleton outlives a test in the sandbox.
	// Both photos loaded, then the Filter tab chosen on the tab bar.
	private static AppHost openFilterTab() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 200);
		host.loadFromGallery(false, 200, 300);
		// filterButton1 is the Filter tab's button on the tab bar, and the two frames after it let
		// the tab build its controller.
		AppHost.tap(host.activity, host.activity.findViewById(R.id.filterButton1));
		host.frames(2);
		return host;
	}

	private static iRFilterTabController controller(AppHost host)
	{
		// mFilterTabController is private in the activity, so it is read by reflection through
		// AppHost.field.
		return (iRFilterTabController) AppHost.field(host.activity, "mFilterTabController");
	}

	// The 256-entry lookup row the filter pass built on its last run.
	private static byte[] lookupRow(AppHost host)
	{
		// Each entry takes 4 bytes, so entry i, channel c is at i * 4 + c.
		return ((iRImage) AppHost.field(controller(host).mFilter, "mLookupImage")).getByteBuffer();
	}

	@Test
	public void toolbarPicksTheLayerAndEachSliderReachesItsParamAndTheFilterPass() throws Exception
	{
		AppHost host = openFilterTab();
		Activity a = host.activity;
		iRAppData data = iRAppData.getAppData();
		float[] p = data.mFilterParams;
		AppHost.tap(a, a.findViewById(R.id.filterForegroundButton), 0.5f, 0.5f);
		assertTrue(data.mIsForegroundFilterSelected);
		// near the left edge of Background, which the toolbar's own hit-test must still count as Background
		AppHost.tap(a, a.findViewById(R.id.filterBackgroundButton), 0.1f, 0.5f);
		assertFalse(data.mIsForegroundFilterSelected);
		AppHost.tap(a, a.findViewById(R.id.filterToolbarSettingsButton), 0.5f, 0.5f);

		AppHost.tap(a, a.findViewById(R.id.filterBEC), 0.5f, 0.5f);
		// A tap near the right end of seekBarE sets p[8] to its top value of 2 and also sets p[11]
		// to 1.
		AppHost.tap(a, a.findViewById(R.id.seekBarE), 0.999f, 0.5f);
		assertEquals(2f, p[8], 0f);
		assertEquals(1f, p[11], 0f);
		host.frames(2);
		// Once the frames have run the filter pass, entry 100 has a first byte of 200.
		assertEquals(200, lookupRow(host)[100 * 4] & 0xff);
		// The current texture is held so the next pass can be shown to have deleted it.
		iRGLImage lookup = (iRGLImage) AppHost.field(controller(host).mFilter, "mLookupTexture");
		AppHost.tap(a, a.findViewById(R.id.filterToolbarResetButton), 0.5f, 0.5f);
		assertEquals(1f, p[8], 0f);

		AppHost.tap(a, a.findViewById(R.id.filterColor), 0.5f, 0.5f);
		// A tap at the far left of the red bar sets p[0] to 0.
		AppHost.tap(a, a.findViewById(R.id.seekBarRed), 0.001f, 0.5f);
		assertEquals(0f, p[0], 0f);
		host.frames(2);
		// the filter pass that ran again deleted the lookup texture it replaced
		assertEquals(-1, lookup.getTextureID());
		// After that pass, entry 100 maps to 0 in its first byte and keeps 100 in its second.
		assertEquals(0, lookupRow(host)[100 * 4] & 0xff);
		assertEquals(100, lookupRow(host)[100 * 4 + 1] & 0xff);

		AppHost.tap(a, a.findViewById(R.id.filterHSI), 0.5f, 0.5f);
		AppHost.tap(a, a.findViewById(R.id.seekBarS), 0.001f, 0.5f);
		// A tap at the right end of the H bar sets p[12] to 1, and p[15] reads 1 as well.
		AppHost.tap(a, a.findViewById(R.id.seekBarH), 0.999f, 0.5f);
		assertEquals(0f, p[13], 0f);
		assertEquals(1f, p[12], 0f);
		assertEquals(1f, p[15], 0f);
	}

	@Test
	public void effectPicksItsCurveBlurRebuildsTheSourceAndResetClearsTheLayer() throws Exception
	{
		AppHost host = openFilterTab();
		Activity a = host.activity;
		iRAppData data = iRAppData.getAppData();
		float[] p = data.mFilterParams;
		AppHost.tap(a, a.findViewById(R.id.filterForegroundButton), 0.5f, 0.5f);
		AppHost.tap(a, a.findViewById(R.id.filterToolbarSettingsButton), 0.5f, 0.5f);
		AppHost.tap(a, a.findViewById(R.id.filterEffects), 0.5f, 0.5f);
		// effectType2 stores 2 in p[19], and the lookup row then matches curve DB index 1, one
		// below the type number.
		AppHost.tap(a, a.findViewById(R.id.effectType2), 0.5f, 0.5f);
		assertEquals(2f, p[19], 0f);
		host.frames(2);
		byte[] row = lookupRow(host);
		byte[] curve = iRCurveDB.getCurveDB().getMappingForIndex(1).getByteBuffer();
		// Only the three colour bytes of each 4-byte entry are compared; the fourth is not.
		for (int i = 0; i < 256 * 4; i += 4)
			for (int c = 0; c < 3; c++)
				assertEquals(curve[i + c], row[i + c]);

		AppHost.tap(a, a.findViewById(R.id.filterBlur), 0.5f, 0.5f);
		// The right end of the blur bar sets p[17] to 50, and the blurred foreground is replaced
		// on the following frames.
		AppHost.tap(a, a.findViewById(R.id.filterBlurRadiusBar), 0.999f, 0.5f);
		assertEquals(50f, p[17], 0f);
		iRGLImage before = data.getBlurredForeground();
		host.frames(2);
		assertNotSame(before, data.getBlurredForeground());
		// The controller's source image must be the new blurred foreground, not the one it
		// replaced.
		assertSame(data.getBlurredForeground(), controller(host).mSourceImage);

		AppHost.tap(a, a.findViewById(R.id.filterToolbarSettingsButton), 0.5f, 0.5f);
		// Two rounds of draw and frames let the settings panel, closed by the tap above, finish
		// closing, so that mMasterSettings is null when it is checked.
		AppHost.draw(a);
		host.frames(2);
		AppHost.draw(a);
		host.frames(1);
		assertNull(AppHost.field(controller(host), "mMasterSettings"));
		// Reset clears the layer's blur radius and effect, and the blurred foreground is built
		// again.
		AppHost.tap(a, a.findViewById(R.id.filterToolbarResetButton), 0.5f, 0.5f);
		assertEquals(0f, p[17], 0f);
		assertEquals(0f, p[19], 0f);
		before = data.getBlurredForeground();
		host.frames(2);
		assertNotSame(before, data.getBlurredForeground());
	}

	@Test
	public void aCurveCopiesBeforeItIsDrawnKeepsAMovedPointsHeightAndWidensForAPointPastItsEnd()
	{
		iRCurve curve = new iRCurve();
		curve.addPoint(new PointF(0, 0));
		curve.addPoint(new PointF(100, 100));
		iRCurve copy = new iRCurve();
		// The copy is taken before the curve is drawn; its width already spans x 0 to 100, which
		// is 101 entries.
		copy.copy(curve);
		assertEquals(101, copy.getCurveWidth());
		// no range set: the moved end point keeps the height it was given
		curve.movePoint(new PointF(100, 60), 1);
		assertEquals(60f, curve.getControlPoint(1).y, 0f);
		assertEquals(101, curve.getCurveWidth());
		// A point past the end widens the curve to x 0 to 200, which is 201 entries.
		curve.insertPoint(new PointF(200, 200));
		assertEquals(201, curve.getCurveWidth());
	}

	@Test
	public void effectCurvesPassThroughTheirPresetPointsAndApplyTheValueCurveLast()
	{
		byte[] preset0 = iRCurveDB.getCurveDB().getMappingForIndex(0).getByteBuffer();
		// Each check reads one channel of a preset at the x of one of its points.
		assertEquals(31, preset0[37 * 4] & 0xff);
		assertEquals(153, preset0[123 * 4] & 0xff);
		assertEquals(56, preset0[68 * 4 + 1] & 0xff);
		assertEquals(118, preset0[77 * 4 + 2] & 0xff);
		// preset 24: straight red channel, so red comes out as the value curve (through 62,26 and 120,165)
		byte[] preset24 = iRCurveDB.getCurveDB().getMappingForIndex(24).getByteBuffer();
		assertEquals(26, preset24[62 * 4] & 0xff);
		assertEquals(165, preset24[120 * 4] & 0xff);
	}
}
