/*
 * Checks the seven-column toolbars of the Home, Transform and Mask tabs by tapping column centres
 * through the activity. Each tap must open the right view, dialog or activity, or change the
 * undo/redo counts, the placement, the images or the mask tool. Two tests work at a lower level:
 * one drags the rectangle tool's feather bar, and one presses a standalone iRToolbarButton set as
 * a toggle. The helpers share one flow: a tap, then confirming the latest dialog, then idling the
 * main looper so posted work runs before the next assertion.
 */
package com.jalvorix.ui;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.exportimport.iRImportView;
import com.jalvorix.generic.iRSize;
import com.jalvorix.jalvorix.R;
import com.jalvorix.library.iRMaskBrowser;
import com.jalvorix.masks.iRMaskHistory;
import com.jalvorix.misc.iRBlendInfoUndoRedo;
import com.jalvorix.shadow.iRDropShadowUI;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.superimpose.iRInfoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarsTest
{
	@Test
	public void homeColumnsImportCameraExportLoadSaveDeleteInfo() throws Exception
	{
		AppHost host = withTwoImages();
		ShadowActivity shadow = shadowOf(host.activity);
		ViewGroup top = (ViewGroup) host.activity.findViewById(R.id.topFrameLayout);
		ViewGroup toolbar = host.toolbar();
		// Each of the seven columns must have a drawable on its icon view.
		for (int i = 0; i < 7; i++)
			assertNotNull(((ImageView) toolbar.getChildAt(i).findViewById(R.id.toolbarIconImageView)).getDrawable());
		tapColumn(host, 0);
		// The import view is removed after the check, so it no longer sits in topFrameLayout when
		// the next columns are tapped.
		assertNotNull(removeShown(top, iRImportView.class).findViewById(R.id.import_fg_gallery_button));
		tapColumn(host, 1);
		// Column 1 asks about the camera, and the negative button declines.
		confirm("Load photo from camera", DialogInterface.BUTTON_NEGATIVE);
		tapColumn(host, 2);
		removeShown(top, iRExportView.class);
		tapColumn(host, 3);
		// Column 3 starts iRMaskBrowser for a result, so it is read from the started-for-result
		// queue.
		assertEquals(iRMaskBrowser.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		tapColumn(host, 4);
		confirm("Save to mask library", DialogInterface.BUTTON_NEGATIVE);
		// Column 6 is tapped before column 5, so the delete dialog is the last one shown and the
		// info activity is already recorded.
		tapColumn(host, 6);
		assertEquals(iRInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		tapColumn(host, 5);
		confirm("Delete session", DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void transformColumnsUndoRedoMergeSwapResetFitSettings() throws Exception
	{
		AppHost host = withTwoImages();
		host.activity.onTabButtonClicked(1);
		host.frames(2);
		iRBlendInfoUndoRedo history = iRBlendInfoUndoRedo.getInstance();
		tapColumn(host, 5);
		// Fit (column 5) animates, so twelve frames let it finish; it adds one undo step, for two
		// in all.
		host.frames(12);
		assertEquals(2, history.numberOfUndo());
		assertEquals(1, iRAppData.getAppData().getBlendInfo()._scale.x, 1e-4);
		tapColumn(host, 0);
		assertEquals(1, history.numberOfRedo());
		tapColumn(host, 1);
		// Redo (column 1) uses up the single redo left by the undo in column 0.
		assertEquals(0, history.numberOfRedo());
		tapColumn(host, 4);
		host.frames(12);
		// Reset (column 4) must bring the scale back to the one iRAppData keeps as the reset
		// placement.
		assertEquals(iRAppData.getAppData().getResetBlendInfo()._scale.x, iRAppData.getAppData().getBlendInfo()._scale.x, 1e-4);
		tapColumn(host, 6);
		assertNotNull(child((ViewGroup) host.activity.findViewById(R.id.frameLayout1), iRTransformSettings.class));
		tapColumn(host, 3);
		confirm("Swap images", DialogInterface.BUTTON_POSITIVE);
		host.frames(3);
		iRSize background = iRAppData.getAppData().getBackground().getSize();
		// After the swap, the 200x300 image is the background, so its aspect is 2/3.
		assertEquals(2 / 3f, background.width / background.height, 0.01);
		tapColumn(host, 2);
		// Merge is confirmed with the neutral button, which opens the drop shadow UI.
		confirm("Merge images", DialogInterface.BUTTON_NEUTRAL);
		assertNotNull(child((ViewGroup) host.activity.findViewById(R.id.topFrameLayout), iRDropShadowUI.class));
	}

	@Test
	public void maskColumnsUndoRedoClearInvertMagnifyBlurSettings() throws Exception
	{
		AppHost host = withTwoImages();
		host.activity.onTabButtonClicked(2);
		host.frames(2);
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		tapColumn(host, 3);
		host.frames(1);
		// Column 3 and then column 2 each commit a mask, for one and then two undo steps.
		assertEquals(1, history.numberOfUndo());
		tapColumn(host, 2);
		host.frames(1);
		assertEquals(2, history.numberOfUndo());
		tapColumn(host, 0);
		host.frames(1);
		assertEquals(1, history.numberOfRedo());
		tapColumn(host, 1);
		host.frames(1);
		assertEquals(0, history.numberOfRedo());
		tapColumn(host, 4);
		// Column 4, the magnify button, switches the view to the foreground.
		assertTrue(iRAppData.mViewModeForeground);
		ViewGroup magnify = host.toolbar();
		// The magnify column has the same background colour as an iRToolbarButton in its on state
		// in the toggle test below.
		assertEquals(0xff404040, ((ColorDrawable) magnify.getChildAt(4).getBackground()).getColor());
		ViewGroup frame = (ViewGroup) host.activity.findViewById(R.id.frameLayout1);
		tapColumn(host, 5);
		assertNotNull(child(frame, iRMaskBlurSettings.class));
		tapColumn(host, 6);
		// Column 6 replaces the blur settings with the mask selector in frameLayout1.
		assertNull(child(frame, iRMaskBlurSettings.class));
		assertNotNull(child(frame, iRMaskSelectorView.class));
	}

	@Test
	public void featherSeekBarOfTheRectangleToolSetsShapeFeather() throws Exception
	{
		AppHost host = withTwoImages();
		host.activity.onTabButtonClicked(2);
		host.frames(2);
		tapColumn(host, 6);
		host.frames(1);
		// the tool row is swiped until the rectangle shows, then the rectangle is tapped
		View rectangle = host.activity.findViewById(R.id.rectangleMaskItem);
		// The rectangle item may lie outside the visible part of the scroll view, so the view is
		// scrolled to its left edge before it is tapped.
		host.activity.findViewById(R.id.maskSelectorScrollView).scrollTo(rectangle.getLeft(), 0);
		host.frames(1);
		AppHost.tap(host.activity, rectangle);
		assertEquals(7, iRAppData.getAppData().mCurrentMaskTool);
		SeekBar feather = (SeekBar) host.activity.findViewById(R.id.shape_feather_seekbar);
		drag(host, feather, 0.25f);
		assertEquals(feather.getProgress(), iRAppData.getAppData().mShapeFeather);
		// A quarter of the bar's width must give a feather progress above 10, and the app data
		// must hold the same value.
		assertTrue(feather.getProgress() > 10);
	}

	@Test
	public void aToggleButtonTurnsOnAtItsFirstPressOffAtTheNextAndKeepsItsStateWhenReleasedOutside()
	{
		AppHost host = new AppHost();
		iRToolbarButton button = new iRToolbarButton(host.activity);
		button.mIsToggleButton = true;
		button.layout(0, 0, 60, 60);
		// Each press goes down at the centre of a 60x60 button; the second is released at x 90,
		// outside the button.
		float[][] releases = { { 30, 30 }, { 90, 30 }, { 30, 30 } };
		// On, still on after the release outside, then off.
		boolean[] on = { true, true, false };
		for (int i = 0; i < 3; i++)
		{
			long now = SystemClock.uptimeMillis();
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 30, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, releases[i][0], releases[i][1], 0));
			assertEquals(on[i], button.isOn());
			assertEquals(on[i] ? 0xff404040 : 0xff252525, ((ColorDrawable) button.getBackground()).getColor());
		}
	}

	private static AppHost withTwoImages() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 200);
		host.loadFromGallery(false, 200, 300);
		// Activities started while the images were loading are cleared, so getNextStartedActivity
		// later returns only those started by the taps.
		shadowOf(host.activity).clearNextStartedActivities();
		return host;
	}

	private static View child(ViewGroup group, Class<?> kind)
	{
		// Returns the first direct child of the given class, or null if there is none.
		for (int i = 0; i < group.getChildCount(); i++)
			if (kind.isInstance(group.getChildAt(i)))
				return group.getChildAt(i);
		return null;
	}

	private static View removeShown(ViewGroup group, Class<?> kind)
	{
		// The view must be shown; it is then removed, so it does not stay in the group for the
		// later taps.
		View view = child(group, kind);
		assertNotNull(view);
		group.removeView(view);
		return view;
	}

	// The latest dialog has the title; the given button is pressed.
	private static void confirm(String title, int button)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the button's click posted before the caller checks
		// its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A finger down and up on one of the current toolbar's seven columns, through the activity.
	private static void tapColumn(AppHost host, int column)
	{
		View toolbar = host.toolbar();
		// (column + 0.5) / 7 is the centre of a column: for column 2 it is 2.5 / 7, about 0.357 of
		// the toolbar's width.
		AppHost.tap(host.activity, toolbar, (column + 0.5f) / 7, 0.5f);
	}

	// A finger down at the bar's left end, moved and lifted at the fraction of its width.
	private static void drag(AppHost host, View bar, float fraction)
	{
		int[] at = new int[2];
		// The events go to the activity, so the bar's position on screen, not its local position,
		// gives their coordinates.
		bar.getLocationOnScreen(at);
		float y = at[1] + bar.getHeight() / 2f;
		// The finger goes down one pixel inside the bar's left end, where the progress is close to
		// its minimum.
		touch(host, MotionEvent.ACTION_DOWN, at[0] + 1, y);
		touch(host, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * fraction, y);
		touch(host, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * fraction, y);
	}

	private static void touch(AppHost host, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Each event carries a single pointer with the same down and event time, and the looper is
		// idled after each one.
		host.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
