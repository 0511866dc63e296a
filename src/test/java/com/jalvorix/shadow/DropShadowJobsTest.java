/*
 * Covers the Transform tab's merge dialog and the drop shadow screen it can open. Before each test
 * a new AppHost loads two photos and opens the Transform tab. mergeDialog answers the dialog,
 * settle lets animations and queued GL work finish, and shadowUI reads the activity's
 * mDropShadowUI field. Tests check a plain merge, the shadow sliders with accept and cancel, two
 * quick corner drags, and closing the shadow's export panel with two presses as its fade ends.
 */
package com.jalvorix.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.jalvorix.R;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.ui.iRTabBar;
import com.jalvorix.views.iRTransformView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropShadowJobsTest
{
	private AppHost host;
	private MainActivity a;

	// Each test starts as a fresh process would (the app data singleton outlives a test in the sandbox),
	// with both photos loaded and the Transform tab open.
	@Before
	public void transformTabWithBothPhotos() throws Exception
	{
		host = new AppHost();
		a = host.activity;
		// The background is 1600 by 800 and the foreground 900 by 1200.
		host.loadFromGallery(true, 1600, 800);
		host.loadFromGallery(false, 900, 1200);
		AppHost.tap(a, a.findViewById(R.id.transformButton1));
		host.frames(2);
	}

	// The Transform toolbar's merge button (third of seven columns), answered with one of the dialog's buttons.
	private void mergeDialog(int which)
	{
		// 2.5 / 7 is the middle of the third of seven equal columns, as a fraction of the
		// toolbar's width.
		AppHost.tap(a, host.toolbar(), 2.5f / 7f, 0.5f);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Merge images", shadowOf(dialog).getTitle());
		dialog.getButton(which).performClick();
		// Idling the main looper runs the work the button click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Frames while the overlays' animations (driven by drawing) play out and the queued GL work runs.
	private void settle()
	{
		for (int i = 0; i < 3; i++)
		{
			AppHost.draw(a);
			host.frames(2);
		}
	}

	private iRDropShadowUI shadowUI()
	{
		return (iRDropShadowUI) AppHost.field(a, "mDropShadowUI");
	}

	@Test
	public void mergeFlattensTheForegroundIntoTheBackgroundAndGoesHome() throws Exception
	{
		iRGLImage background = iRAppData.getAppData().getBackground();
		// The positive button merges straight away, with no shadow.
		mergeDialog(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertNull(iRAppData.getAppData().getForeground());
		// The background keeps its object while the foreground, its file and tab 1 go, and the tab
		// bar returns to tab 0.
		assertSame(background, iRAppData.getAppData().getBackground());
		assertFalse(a.getFileStreamPath("foreground.jpg").exists());
		assertEquals(0, ((iRTabBar) a.findViewById(R.id.tab_bar)).getCurrentTabIndex());
		assertFalse(a.canSelectTab(1));
	}

	@Test
	public void dropShadowIsGeneratedFromItsSlidersAndAcceptMergesIt() throws Exception
	{
		mergeDialog(DialogInterface.BUTTON_NEUTRAL);
		settle();
		iRDropShadowUI ui = shadowUI();
		assertSame(a.findViewById(R.id.topFrameLayout), ui.getParent());
		assertNotNull(iRAppData.getAppData().mShadowTarget);
		// The shadow target's image is 1024 pixels wide.
		assertEquals(1024, iRAppData.getAppData().mShadowTarget.getTargetImage().getSize().width, 0);
		// Blur is set at the far right of its slider and opacity at the far left.
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_blur_slider), 0.999f, 0.5f);
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_opacity_slider), 0.001f, 0.5f);
		settle();
		assertEquals(100, iRAppData.getAppData().mShadowBlurRadius);
		// The blur radius of 100 reaches both the app data and the shadow generator.
		assertEquals(100, ui.mDropShadowView.mShadowGenerator.runRadius);
		assertEquals(0f, iRAppData.getAppData().mShadowOpacity, 0f);

		// 0.5 / 7 hits the first of seven toolbar columns, which accepts and merges the shadow.
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_toolbar_view), 0.5f / 7f, 0.5f);
		settle();
		assertNull(ui.getParent());
		assertNull(iRAppData.getAppData().getForeground());
		assertNull(iRAppData.getAppData().mShadowTarget);
	}

	@Test
	public void cancelRemovesTheShadowAndKeepsTheForeground() throws Exception
	{
		mergeDialog(DialogInterface.BUTTON_NEUTRAL);
		settle();
		assertNotNull(iRAppData.getAppData().mShadowTarget);
		iRDropShadowUI ui = shadowUI();
		// 6.5 / 7 hits the last column, which cancels.
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_toolbar_view), 6.5f / 7f, 0.5f);
		settle();
		assertNull(ui.getParent());
		assertNull(shadowUI());
		assertNull(iRAppData.getAppData().mShadowTarget);
		assertNotNull(iRAppData.getAppData().getForeground());
		// After cancel, the transform view is drawn again.
		assertFalse(((iRTransformView) AppHost.field(a, "mTransformView")).mDoNotDraw);
	}

	@Test
	public void aCornerDraggedTwiceInQuickSuccessionKeepsBothMoves() throws Exception
	{
		mergeDialog(DialogInterface.BUTTON_NEUTRAL);
		settle();
		iRDropShadowView view = shadowUI().mDropShadowView;
		PointF corner = new PointF(view.vertices[1].x, view.vertices[1].y);
		for (int i = 1; i <= 2; i++)
		{
			// Each drag starts where the previous one ended. The first drag moves the corner by
			// (-20, +10), the second by the same again, for a total of (-40, +20).
			touch(view, MotionEvent.ACTION_DOWN, corner.x - 20 * (i - 1), corner.y + 10 * (i - 1));
			touch(view, MotionEvent.ACTION_MOVE, corner.x - 20 * i, corner.y + 10 * i);
			touch(view, MotionEvent.ACTION_UP, corner.x - 20 * i, corner.y + 10 * i);
		}
		assertEquals(corner.x - 40, view.vertices[1].x, 0.5f);
		assertEquals(corner.y + 20, view.vertices[1].y, 0.5f);
	}

	@Test
	public void theShadowsExportPanelClosedAgainAsItsFadeEndsClosesOnce() throws Exception
	{
		// Home's export, its drop shadow, then the shadow toolbar's export (first column)
		AppHost.tap(a, a.findViewById(R.id.homeButton1));
		AppHost.tap(a, host.toolbar(), 2.5f / 7f, 0.5f);
		AppHost.draw(a);
		AppHost.tap(a, a.findViewById(R.id.export_drop_shadow));
		settle();
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_toolbar_view), 0.5f / 7f, 0.5f);
		AppHost.draw(a);
		View panel = shadowUI().mExportView;
		assertSame(a.findViewById(R.id.topFrameLayout), panel.getParent());

		// a tap below the panel fades it out; a second one lands as the fade ends, before the panel is taken away
		int[] at = new int[2];
		panel.getLocationOnScreen(at);
		// x is the panel's horizontal middle and y is 95% of the way down it, in screen
		// coordinates.
		float x = at[0] + panel.getWidth() * 0.5f, y = at[1] + panel.getHeight() * 0.95f;
		AppHost.pressTwiceAsTheFadeEnds(a, panel, x, y);
		settle();
		// The panel is detached, and the foreground is still there.
		assertNull(panel.getParent());
		assertNotNull(iRAppData.getAppData().getForeground());
	}

	// One touch event on the view, in its own coordinates.
	private void touch(View view, int action, float x, float y)
	{
		// The event is built by AppHost.fingers, recycled after dispatch, and followed by idling
		// the main looper so posted work runs.
		MotionEvent event = AppHost.fingers(action, x, y);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
