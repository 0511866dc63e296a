package com.jalvorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
	// A finger down and up at a fraction of the view's width, in screen coordinates, through the activity.
	private static void touch(Activity target, int id, float fx)
	{
		View view = target.findViewById(id);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() * fx;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Each test starts as a fresh process would: the app data singleton outlives a test in the sandbox.
	// Both photos loaded, then the Filter tab chosen on the tab bar.
	private static AppHost openFilterTab() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 200);
		host.loadFromGallery(false, 200, 300);
		AppHost.tap(host.activity, host.activity.findViewById(R.id.filterButton1));
		host.frames(2);
		return host;
	}

	private static iRFilterTabController controller(AppHost host)
	{
		return (iRFilterTabController) AppHost.field(host.activity, "mFilterTabController");
	}

	// The 256-entry lookup row the filter pass built on its last run.
	private static byte[] lookupRow(AppHost host)
	{
		return ((iRImage) AppHost.field(controller(host).mFilter, "mLookupImage")).getByteBuffer();
	}

	@Test
	public void toolbarPicksTheLayerAndEachSliderReachesItsParamAndTheFilterPass() throws Exception
	{
		AppHost host = openFilterTab();
		Activity a = host.activity;
		iRAppData data = iRAppData.getAppData();
		float[] p = data.mFilterParams;
		touch(a, R.id.filterForegroundButton, 0.5f);
		assertTrue(data.mIsForegroundFilterSelected);
		// near the left edge of Background, which the toolbar's own hit-test must still count as Background
		touch(a, R.id.filterBackgroundButton, 0.1f);
		assertFalse(data.mIsForegroundFilterSelected);
		touch(a, R.id.filterToolbarSettingsButton, 0.5f);

		touch(a, R.id.filterBEC, 0.5f);
		touch(a, R.id.seekBarE, 0.999f);
		assertEquals(2f, p[8], 0f);
		assertEquals(1f, p[11], 0f);
		host.frames(2);
		assertEquals(200, lookupRow(host)[100 * 4] & 0xff);
		touch(a, R.id.filterToolbarResetButton, 0.5f);
		assertEquals(1f, p[8], 0f);

		touch(a, R.id.filterColor, 0.5f);
		touch(a, R.id.seekBarRed, 0.001f);
		assertEquals(0f, p[0], 0f);
		host.frames(2);
		assertEquals(0, lookupRow(host)[100 * 4] & 0xff);
		assertEquals(100, lookupRow(host)[100 * 4 + 1] & 0xff);

		touch(a, R.id.filterHSI, 0.5f);
		touch(a, R.id.seekBarS, 0.001f);
		touch(a, R.id.seekBarH, 0.999f);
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
		touch(a, R.id.filterForegroundButton, 0.5f);
		touch(a, R.id.filterToolbarSettingsButton, 0.5f);
		touch(a, R.id.filterEffects, 0.5f);
		touch(a, R.id.effectType2, 0.5f);
		assertEquals(2f, p[19], 0f);
		host.frames(2);
		byte[] row = lookupRow(host);
		byte[] curve = iRCurveDB.getCurveDB().getMappingForIndex(1).getByteBuffer();
		for (int i = 0; i < 256 * 4; i += 4)
			for (int c = 0; c < 3; c++)
				assertEquals(curve[i + c], row[i + c]);

		touch(a, R.id.filterBlur, 0.5f);
		touch(a, R.id.filterBlurRadiusBar, 0.999f);
		assertEquals(50f, p[17], 0f);
		iRGLImage before = data.getBlurredForeground();
		host.frames(2);
		assertNotSame(before, data.getBlurredForeground());
		assertSame(data.getBlurredForeground(), controller(host).mSourceImage);

		touch(a, R.id.filterToolbarSettingsButton, 0.5f);
		AppHost.draw(a);
		host.frames(2);
		AppHost.draw(a);
		host.frames(1);
		assertNull(AppHost.field(controller(host), "mMasterSettings"));
		touch(a, R.id.filterToolbarResetButton, 0.5f);
		assertEquals(0f, p[17], 0f);
		assertEquals(0f, p[19], 0f);
		before = data.getBlurredForeground();
		host.frames(2);
		assertNotSame(before, data.getBlurredForeground());
	}

	@Test
	public void effectCurvesPassThroughTheirPresetPointsAndApplyTheValueCurveLast()
	{
		byte[] preset0 = iRCurveDB.getCurveDB().getMappingForIndex(0).getByteBuffer();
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
