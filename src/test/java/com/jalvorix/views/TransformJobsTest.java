package com.jalvorix.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRBlendMode;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.jalvorix.R;
import com.jalvorix.masks.iRMaskHistory;
import com.jalvorix.misc.iRBlendInfoUndoRedo;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformJobsTest
{
	private AppHost host;
	private iRTransformView view;

	// Each test starts as a new process would, with a 4:3 background and a 2:3 foreground on the Transform tab.
	@Before
	public void transformTab() throws Exception
	{
		host = new AppHost();
		// 400x300, a 4:3 background.
		host.loadFromGallery(true, 400, 300);
		host.loadFromGallery(false, 200, 300);
		AppHost.tap(host.activity, host.activity.findViewById(R.id.transformButton1));
		host.frames(2);
		// The view is read from the activity so touches can go straight to it.
		view = (iRTransformView) AppHost.field(host.activity, "mTransformView");
	}

	@Test
	public void oneFingerDragMovesTheForegroundAndIsKeptForUndo()
	{
		iRBlendInfo before = blend();
		int history = iRBlendInfoUndoRedo.getInstance().numberOfUndo();
		drag(20, 10);
		// the offset is the gap to the image's right and bottom edges, in parts of the image
		RectF image = host.renderer.getImageRect();
		// For example an image rect 400 wide: 20 px right lowers x by 0.05.
		assertEquals(before._offset.x - 20 / image.width(), blend()._offset.x, 1e-3);
		assertEquals(before._offset.y - 10 / image.height(), blend()._offset.y, 1e-3);
		assertEquals(before._scale.x, blend()._scale.x, 1e-4);
		// One drag adds exactly one undo step.
		assertEquals(history + 1, iRBlendInfoUndoRedo.getInstance().numberOfUndo());
	}

	@Test
	public void twoFingersMovePinchToScaleAndTurnToRotate()
	{
		iRBlendInfo before = blend();
		int history = iRBlendInfoUndoRedo.getInstance().numberOfUndo();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x - 100, y);
		// The pointer index 1 goes in the shifted bits of the action.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
		// The first move at the down positions sets where the gesture starts.
		touch(MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
		// both fingers move by (20, 10): so does the foreground
		touch(MotionEvent.ACTION_MOVE, x - 80, y + 10, x + 120, y + 10);
		host.frames(1);
		RectF image = host.renderer.getImageRect();
		assertEquals(before._offset.x - 20 / image.width(), blend()._offset.x, 1e-3);
		assertEquals(before._offset.y - 10 / image.height(), blend()._offset.y, 1e-3);
		assertEquals(before._scale.x, blend()._scale.x, 1e-4);

		// the pinch starts once the fingers' spread has changed past the slop; from then on 240 -> 192 scales by 0.8
		x += 20;
		y += 10;
		touch(MotionEvent.ACTION_MOVE, x - 120, y, x + 120, y);
		touch(MotionEvent.ACTION_MOVE, x - 96, y, x + 96, y);
		host.frames(1);
		assertEquals(before._scale.x * 0.8f, blend()._scale.x, 1e-3);
		assertEquals(before._scale.y * 0.8f, blend()._scale.y, 1e-3);
		assertEquals(0, blend()._angle, 1e-4);

		// turning the fingers by 15 and 15 degrees clockwise (on screen) turns the foreground with them
		for (int degrees = 15; degrees <= 30; degrees += 15)
		{
			float dx = (float) (96 * Math.cos(Math.toRadians(degrees))), dy = (float) (96 * Math.sin(Math.toRadians(degrees)));
			touch(MotionEvent.ACTION_MOVE, x - dx, y - dy, x + dx, y + dy);
		}
		host.frames(1);
		assertEquals(Math.PI / 6, blend()._angle, 1e-3);
		assertEquals(before._scale.x * 0.8f, blend()._scale.x, 1e-3);
		// 96 * cos 30 = 83.1 and 96 * sin 30 = 48.
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 83, y - 48, x + 83, y + 48);
		touch(MotionEvent.ACTION_UP, x - 83, y - 48);
		// The whole two finger gesture adds one undo step.
		assertEquals(history + 1, iRBlendInfoUndoRedo.getInstance().numberOfUndo());
	}

	@Test
	public void undoAndRedoAnimateBetweenTheKeptPlacements()
	{
		iRBlendInfo loaded = blend();
		drag(-30, 15);
		iRBlendInfo moved = blend();

		toolbarButton(0);
		// After three frames the animation is under way; the product is positive only when x lies
		// strictly between the two placements.
		host.frames(3);
		// on the way the placement lies between the two
		assertTrue((blend()._offset.x - moved._offset.x) * (loaded._offset.x - blend()._offset.x) > 1e-5);
		// Thirteen frames in all end the animation.
		host.frames(10);
		assertPlacement(loaded, blend());
		toolbarButton(1);
		host.frames(13);
		assertPlacement(moved, blend());
	}

	@Test
	public void resetAndFitToBackgroundPlaceTheForeground()
	{
		iRBlendInfo loaded = blend();
		drag(40, -20);

		// fit to background stretches the foreground over the whole background, undoably
		toolbarButton(5);
		host.frames(13);
		iRBlendInfo fit = new iRBlendInfo();
		fit.CopyFrom(loaded);
		fit._scale.x = fit._scale.y = 1;
		fit._offset.x = fit._offset.y = 0;
		assertPlacement(fit, blend());

		// reset puts it back where loading placed it, and undo returns to the fit
		toolbarButton(4);
		host.frames(13);
		assertPlacement(loaded, blend());
		toolbarButton(0);
		host.frames(13);
		assertPlacement(fit, blend());
	}

	@Test
	public void swapAfterConfirmingExchangesTheLayersAndFitsTheNewForeground() throws Exception
	{
		drag(40, 0);
		toolbarButton(3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Swap images", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the confirmed swap on the main thread before the frame that takes it up.
		shadowOf(Looper.getMainLooper()).idle();
		frameOnGLThread();
		iRSize bg = iRAppData.getAppData().getBackground().getSize();
		iRSize fg = iRAppData.getAppData().getForeground().getSize();
		assertEquals(2 / 3f, bg.width / bg.height, 0.01);
		assertEquals(4 / 3f, fg.width / fg.height, 0.01);
		// the new foreground keeps its own aspect on the new background
		iRBlendInfo info = blend();
		// sx * bgW / (sy * bgH) is the foreground's shown aspect: on a 200x300 background it must
		// be 4:3.
		assertEquals(fg.width / fg.height, info._scale.x * bg.width / (info._scale.y * bg.height), 0.01);
		assertNull(iRAppCoverView.mCoverView);
		// placements from before the swap are not undone onto the swapped images
		toolbarButton(0);
		host.frames(13);
		assertPlacement(info, blend());
	}

	@Test
	public void settingsSetBlendModeAndOpacityAndFlipOnAFrame()
	{
		toolbarButton(6);
		AppHost.tap(host.activity, host.activity.findViewById(R.id.iconBlendMultiply));
		((SeekBar) host.activity.findViewById(R.id.transparencySeekBar)).setProgress(30);
		host.frames(1);
		assertEquals(iRBlendMode.kBlendModeMultiply, blend()._blendMode);
		assertEquals(0.7f, blend()._alpha, 1e-4);

		iRGLImage foreground = iRAppData.getAppData().getForeground();
		iRMaskHistory masks = iRAppData.getAppData().getMaskHistory();
		// A mask is kept so the flip's effect on the history can be seen.
		masks.commitAction(host.activity, new iRImage8Bit(foreground.getSize()));
		AppHost.tap(host.activity, host.activity.findViewById(R.id.flip_h_button));
		assertTrue(iRAppData.getAppData().mFlipFGHorizontal);
		// The cover shows until the frame that makes the flipped image.
		assertNotNull(iRAppCoverView.mCoverView);
		host.frames(1);
		assertNotSame(foreground, iRAppData.getAppData().getForeground());
		assertNotNull(iRAppData.getAppData().getForeground());
		assertNull(iRAppCoverView.mCoverView);
		// the mask is flipped with the image, so the masks kept from before cannot be undone to
		assertEquals(0, masks.numberOfUndo());
	}

	@Test
	public void blurRadiusRunsOnTheNextFrame()
	{
		iRGLImage foreground = iRAppData.getAppData().getBlurredForeground();
		iRGLImage background = iRAppData.getAppData().getBlurredBackground();
		iRMaskHistory masks = iRAppData.getAppData().getMaskHistory();
		masks.commitAction(host.activity, new iRImage8Bit(foreground.getSize()));
		// Both radius parameters are set to 5 before each layer is blurred.
		iRAppData.getAppData().mFilterParams[17] = 5;
		iRAppData.getAppData().mFilterParams[16] = 5;
		host.activity.blurForegroundImage();
		host.activity.blurBackgroundImage();
		host.frames(1);
		assertNotSame(foreground, iRAppData.getAppData().getBlurredForeground());
		assertNotSame(background, iRAppData.getAppData().getBlurredBackground());
		assertNotNull(iRAppData.getAppData().getForeground());
		assertNotNull(iRAppData.getAppData().getBackground());
		// The cover goes once the frame has blurred both layers.
		assertNull(iRAppCoverView.mCoverView);
		// blurring keeps the mask and its history
		assertEquals(1, masks.numberOfUndo());
	}

	private static iRBlendInfo blend()
	{
		// A copy, so later changes to the live blend info leave it as it was.
		iRBlendInfo copy = new iRBlendInfo();
		copy.CopyFrom(iRAppData.getAppData().getBlendInfo());
		return copy;
	}

	private static void assertPlacement(iRBlendInfo expected, iRBlendInfo actual)
	{
		assertEquals(expected._offset.x, actual._offset.x, 1e-3);
		assertEquals(expected._offset.y, actual._offset.y, 1e-3);
		assertEquals(expected._scale.x, actual._scale.x, 1e-3);
		assertEquals(expected._scale.y, actual._scale.y, 1e-3);
		assertEquals(expected._angle, actual._angle, 1e-3);
	}

	// One frame drawn from a thread of its own, as on the phone: what it hands to the UI thread runs after it.
	private void frameOnGLThread() throws Exception
	{
		Thread gl = new Thread(new Runnable() {
			public void run()
			{
				host.renderer.onDrawFrame(null);
			}
		});
		// join waits for the frame to end; the two frames after it run what it posted to the UI
		// thread.
		gl.start();
		gl.join();
		host.frames(2);
	}

	// One finger from the middle of the view, moved by (dx, dy) and lifted, with a frame after the move and the lift.
	private void drag(float dx, float dy)
	{
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		host.frames(1);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		host.frames(1);
	}

	private void toolbarButton(int index)
	{
		ViewGroup toolbar = host.toolbar();
		AppHost.tap(host.activity, toolbar.getChildAt(index));
	}

	// One touch event on the transform view, in its own coordinates: x, y for each finger.
	private void touch(int action, float... xy)
	{
		MotionEvent event = AppHost.fingers(action, xy);
		view.dispatchTouchEvent(event);
		// The event is returned to the pool once the view has handled it.
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
