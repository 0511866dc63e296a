package com.jalvorix.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.jalvorix.pickers.iRCropRectPicker;
import com.jalvorix.shadow.iRDropShadowView;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRScrollView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

// Two-finger gestures through the views that own the detectors: the main scroll view (pan and
// pinch zoom) and the drop shadow's quad (rotate and move).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureTest
{
	// The Home tab with a background (the splash screen gone): the scroll view takes the touches.
	private static iRScrollView homeScrollView(AppHost host) throws Exception
	{
		// Loads a 400 x 300 background.
		host.loadFromGallery(true, 400, 300);
		return (iRScrollView) AppHost.field(host.activity, "mScrollView");
	}

	@Test
	public void twoFingersPanTheImageWithoutAJumpWhenTheSecondLands() throws Exception
	{
		AppHost host = new AppHost();
		iRScrollView scroll = homeScrollView(host);
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_DOWN, 100, 200));
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, 110, 200));
		assertEquals("one finger pans nothing", new PointF(0, 0), scroll.contentOffset);
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_DOWN, 110, 200, 210, 200));
		// The fingers keep their 100 px spacing and both move by (20, 10) each time, which is a
		// pure pan with no zoom.
		for (int i = 1; i <= 3; i++)
			host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, 110 + 20 * i, 200 + 10 * i, 210 + 20 * i, 200 + 10 * i));
		// the first two-finger move only takes the new pair as reference; the next two add their own steps
		assertEquals(new PointF(40, 20), scroll.contentOffset);
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_UP, 170, 230, 270, 230));
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_UP, 170, 230));
		// a view twice as wide keeps the pan in proportion, and the next pan goes on from there
		scroll.layout(0, 0, 2 * scroll.getWidth(), scroll.getHeight());
		// x doubles from 40 to 80 with the width; y stays 20 because the height did not change.
		assertEquals(new PointF(80, 20), scroll.contentOffset);
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_DOWN, 100, 200));
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_DOWN, 100, 200, 200, 200));
		// This first move of the new pair is only its reference; the next one shifts x by 10,
		// giving 90.
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, 100, 200, 200, 200));
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, 110, 200, 210, 200));
		assertEquals(new PointF(90, 20), scroll.contentOffset);
	}

	@Test
	public void aPinchZoomsAboutThePointBetweenTheFingersAndTheAppHearsOfItOnLift() throws Exception
	{
		AppHost host = new AppHost();
		iRScrollView scroll = homeScrollView(host);
		int[] at = new int[2];
		// Touch coordinates are screen positions, so the view's offset on screen is added to each.
		scroll.getLocationOnScreen(at);
		// the fingers' midpoint lies straight above the view's centre
		float gx = scroll.getWidth() / 2, gy = scroll.getHeight() / 2 - 40;
		float zoomBefore = iRAppData.getAppData().mZoomScale;
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_DOWN, at[0] + gx - 100, at[1] + gy));
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_DOWN, at[0] + gx - 100, at[1] + gy, at[0] + gx + 100, at[1] + gy));
		// Each move spreads the fingers apart symmetrically, so their midpoint stays at (gx, gy)
		// and only the spacing grows.
		for (int i = 1; i <= 5; i++)
			host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, at[0] + gx - 100 - 8 * i, at[1] + gy - 20 * i,
					at[0] + gx + 100 + 8 * i, at[1] + gy + 20 * i));
		float zoom = scroll.zoomScale;
		assertTrue("zoom " + zoom, zoom > 1.2f);
		// the content under the fingers stays there: the centre moves away from them by the zoom
		assertEquals(0, scroll.contentOffset.x, 0.01);
		// For example, a zoom of 1.5 gives an offset y of 20.
		assertEquals(40 * (zoom - 1), scroll.contentOffset.y, 0.01);
		assertEquals("the app hears of the zoom when the last finger lifts", zoomBefore, iRAppData.getAppData().mZoomScale, 0);
		// The lift positions must not change the zoom: the value after lifting is compared
		// exactly.
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 0, 0));
		host.activity.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_UP, 0, 0));
		assertEquals(zoom, iRAppData.getAppData().mZoomScale, 0);
	}

	@Test
	public void turningTwoFingersClockwiseTurnsTheShadowQuadClockwiseStepByStepAndMovingThemMovesIt()
	{
		AppHost host = new AppHost();
		iRDropShadowView view = new iRDropShadowView(host.activity, new PointF(10, 10), new iRSize(300, 300));
		view.layout(0, 0, 320, 400);
		PointF[] start = ((PointF[]) AppHost.field(view, "vertices")).clone();
		float cx = 160, cy = 160, r = 60;
		// The pair starts level, 120 px apart and centred on (160, 160).
		view.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_DOWN, cx - r, cy));
		view.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_DOWN, cx - r, cy, cx + r, cy));
		// The expected turn is the full 20 degrees, so here the pair at POINTER_DOWN is the
		// reference, unlike the pan above.
		for (int step = 1; step <= 2; step++)
		{
			// on screen (y down) a growing angle turns the finger pair clockwise
			float dx = r * (float) Math.cos(Math.toRadians(10 * step)), dy = r * (float) Math.sin(Math.toRadians(10 * step));
			view.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, cx - dx, cy - dy, cx + dx, cy + dy));
		}
		float dx = r * (float) Math.cos(Math.toRadians(20)), dy = r * (float) Math.sin(Math.toRadians(20));
		// Same 20 degree angle with both fingers shifted by (15, 5): a move with no turn.
		view.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, cx - dx + 15, cy - dy + 5, cx + dx + 15, cy + dy + 5));
		PointF[] end = (PointF[]) AppHost.field(view, "vertices");
		// Each start corner is turned 20 degrees clockwise about (160, 160), then moved by (15,
		// 5); for example, (220, 160) ends near (231.4, 185.5).
		double c = Math.cos(Math.toRadians(20)), s = Math.sin(Math.toRadians(20));
		for (int i = 0; i < 4; i++)
		{
			float x = start[i].x - cx, y = start[i].y - cy;
			assertEquals("x of " + i, cx + x * c - y * s + 15, end[i].x, 0.5);
			assertEquals("y of " + i, cy + x * s + y * c + 5, end[i].y, 0.5);
		}
	}

	@Test
	public void pinchingTheCropPickerInBelowItsFullSizeKeepsTheImageInPlace() throws Exception
	{
		final AppHost host = new AppHost();
		host.activity.onBackgroundFromGallery();
		Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		File photo = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Frames run until the app starts its next activity, which is the crop picker built below.
		assertTrue(host.framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				return shadowOf(host.activity).peekNextStartedActivityForResult() != null;
			}
		}));
		iRCropRectPicker picker = Robolectric.buildActivity(iRCropRectPicker.class,
				shadowOf(host.activity).getNextStartedActivityForResult().intent).setup().get();
		AppHost.draw(picker);
		iRScrollView scroll = (iRScrollView) AppHost.field(picker, "mScrollView");
		int[] at = new int[2];
		scroll.getLocationOnScreen(at);
		// the picker shows the whole image at its smallest scale, 1; the fingers close, one above the other, left
		// of the centre
		float gx = at[0] + scroll.getWidth() / 3, gy = at[1] + scroll.getHeight() / 2;
		picker.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_DOWN, gx, gy - 150));
		picker.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_POINTER_DOWN, gx, gy - 150, gx, gy + 150));
		// The fingers close by 20 px per move, from 300 to 200 apart; the scale stays at its floor
		// of 1.
		for (int i = 1; i <= 5; i++)
			picker.dispatchTouchEvent(AppHost.fingers(MotionEvent.ACTION_MOVE, gx, gy - 150 + 10 * i, gx, gy + 150 - 10 * i));
		assertEquals(1f, scroll.zoomScale, 0);
		// the centre stays the offset plus half the view, so the next gesture starts where the image is
		assertEquals(0, scroll.contentOffset.x, 0);
		assertEquals(scroll.getWidth() / 2f, scroll.mScrollViewCenter.x, 0.01);
		assertEquals(scroll.getHeight() / 2f, scroll.mScrollViewCenter.y, 0.01);
	}
}
