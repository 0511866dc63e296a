/*
 * Drives the Mask tab's tools through the running activity and checks what each one leaves behind.
 * That covers the tool class chosen for each selector icon, undo and redo counts after strokes,
 * taps and apply, the eraser's mode toggle, brush sizing, the magnifier, and the alpha that lasso
 * and polygon write into their images. Most tests call enterMaskTab first, which fills host,
 * maskView, cx and cy for the touch helpers to use. A few tests work on the bit mask, lasso,
 * contour and flood fill algorithms directly on small images, without the activity.
 */
package com.jalvorix.masks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.jalvorix.generic.iRBitMask;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.jalvorix.R;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.views.iRInfoView;
import com.jalvorix.views.iRMaskView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskToolsTest
{
	/**
	 * These three fields are set only by enterMaskTab. selectTool, touch, stroke, tapAt and the
	 * context helpers read them, so they need that call first.
	 */
	private AppHost host;
	private iRMaskView maskView;
	/**
	 * cx and cy are the image centre as shown in the mask view, in view coordinates, taken halfway
	 * between corners 0 and 2.
	 */
	private float cx, cy;

	// Two photos loaded, the Mask tab entered through the tab bar and its tool selector opened.
	private void enterMaskTab() throws Exception
	{
		host = new AppHost();
		host.loadFromGallery(true, 400, 300);
		host.loadFromGallery(false, 200, 200);
		// Two frames run after the mask tab button before the mask view and its vertices are read.
		AppHost.tap(host.activity, host.activity.findViewById(R.id.maskButton1));
		host.frames(2);
		maskView = (iRMaskView) AppHost.field(host.activity, "mMaskView");
		PointF[] corners = (PointF[]) AppHost.field(maskView, "vertices");
		cx = (corners[0].x + corners[2].x) / 2;
		cy = (corners[0].y + corners[2].y) / 2;
		ViewGroup toolbar = host.toolbar();
		AppHost.draw(host.activity);
		// The seventh toolbar child opens the tool selector whose icons selectTool clicks.
		AppHost.tap(host.activity, toolbar.getChildAt(6));
		AppHost.draw(host.activity);
	}

	private iRMaskTool selectTool(int iconId)
	{
		// Clicking the icon and running one frame lets the choice reach the mask view, whose
		// mMaskTool is then returned.
		host.activity.findViewById(iconId).performClick();
		host.frames(1);
		return (iRMaskTool) AppHost.field(maskView, "mMaskTool");
	}

	private void touch(View view, int action, float x, float y)
	{
		// Down time and event time are both now. The event goes to the given view, in that view's
		// coordinates.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// A finger down on the first point, moved through the others (20 steps each) and lifted on the last.
	private void stroke(float[]... points)
	{
		touch(maskView, MotionEvent.ACTION_DOWN, points[0][0], points[0][1]);
		// Each segment takes 20 moves at i/20 of the way. From (0, 0) to (60, 10), the tenth move
		// lands at (30, 5).
		for (int p = 1; p < points.length; p++)
			for (int i = 1; i <= 20; i++)
				touch(maskView, MotionEvent.ACTION_MOVE, points[p - 1][0] + (points[p][0] - points[p - 1][0]) * i / 20,
					points[p - 1][1] + (points[p][1] - points[p - 1][1]) * i / 20);
		touch(maskView, MotionEvent.ACTION_UP, points[points.length - 1][0], points[points.length - 1][1]);
	}

	private void toolbarButton(int index)
	{
		ViewGroup toolbar = host.toolbar();
		AppHost.tap(host.activity, toolbar.getChildAt(index));
		host.frames(1);
	}

	// A tap on a button of the mask context view (the selector panel lies over it).
	private void tapContextButton(int buttonId)
	{
		// The context view is found through the tab controller's mMaskContextView field. The down
		// and up go to it directly, at the button's on-screen centre.
		View contextView = (View) AppHost.field(AppHost.field(host.activity, "mMaskTabController"), "mMaskContextView");
		int[] at = new int[2];
		View button = contextView.findViewById(buttonId);
		button.getLocationOnScreen(at);
		touch(contextView, MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		touch(contextView, MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		host.frames(1);
	}

	@Test
	public void everyIconOfTheSelectorGivesTheMaskViewItsTool() throws Exception
	{
		enterMaskTab();
		// icons and tools are matched by index, and mCurrentMaskTool must equal that index, so
		// this order is the selector's tool order.
		int[] icons = { R.id.eraserMaskItem, R.id.magicMaskItem, R.id.colorMaskItem, R.id.brushMaskItem,
			R.id.smartBrushMaskItem, R.id.lassoMaskItem, R.id.polygonMaskItem, R.id.rectangleMaskItem,
			R.id.ellipseMaskItem, R.id.linearMaskItem, R.id.bilinearMaskItem, R.id.radialMaskItem };
		// Eraser and brush share iRMaskBrush, and rectangle and ellipse share iRMaskRect. The two
		// rectangle uses are told apart by mIsEllipse below.
		Class<?>[] tools = { iRMaskBrush.class, iRMaskLiveWand.class, iRMaskColor.class, iRMaskBrush.class,
			iRMaskSmartBrush.class, iRMaskLasso.class, iRMaskPolygon.class, iRMaskRect.class, iRMaskRect.class,
			iRMaskLinear.class, iRMaskBiLinear.class, iRMaskRadial.class };
		for (int i = 0; i < icons.length; i++)
		{
			iRMaskTool tool = selectTool(icons[i]);
			assertEquals(tools[i], tool.getClass());
			assertEquals(i, iRAppData.getAppData().mCurrentMaskTool);
			if (tool instanceof iRMaskRect)
				assertEquals(icons[i] == R.id.ellipseMaskItem, ((iRMaskRect) tool).mIsEllipse);
		}
	}

	@Test
	public void aBrushStrokeCommitsOneMaskStepThatUndoAndRedoWalk() throws Exception
	{
		enterMaskTab();
		selectTool(R.id.brushMaskItem);
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		int before = history.numberOfUndo();
		stroke(new float[] { cx - 30, cy }, new float[] { cx + 30, cy + 10 });
		// Three frames let the stroke's step reach the history before it is counted.
		host.frames(3);
		assertEquals(before + 1, history.numberOfUndo());
		// Toolbar children 0 and 1 act as undo and redo. Undo moves the one step to the redo side,
		// and redo brings it back and leaves no redo.
		toolbarButton(0);
		assertEquals(before, history.numberOfUndo());
		assertEquals(1, history.numberOfRedo());
		toolbarButton(1);
		assertEquals(before + 1, history.numberOfUndo());
		assertEquals(0, history.numberOfRedo());
	}

	@Test
	public void theEraserMasksInTheOtherModeAndTheToggleShowsTheChosenMode() throws Exception
	{
		enterMaskTab();
		iRAppData data = iRAppData.getAppData();
		selectTool(R.id.eraserMaskItem);
		// With the eraser chosen, the applied mode is the opposite of the mode shown in the UI.
		assertEquals(!data.isNegativeMaskUIState, data.isNegativeMask);
		boolean uiState = data.isNegativeMaskUIState;
		// Context button 4 flips the shown mode. The applied mode flips with it and stays its
		// opposite, and the info view names the shown mode.
		tapContextButton(R.id.mask_context_button4);
		assertEquals(!uiState, data.isNegativeMaskUIState);
		assertEquals(uiState, data.isNegativeMask);
		TextView message = (TextView) iRInfoView.mInfoView.findViewById(R.id.info_text_view);
		assertEquals(data.isNegativeMaskUIState ? "Mask mode REMOVE" : "Mask mode ADD", message.getText().toString());
	}

	@Test
	public void theDabSizeFollowsTheBrushSizeSetting() throws Exception
	{
		enterMaskTab();
		iRMaskBrush brush = (iRMaskBrush) selectTool(R.id.brushMaskItem);
		SeekBar size = (SeekBar) host.activity.findViewById(R.id.brushSizeSeekbar);
		size.setProgress(20);
		host.frames(1);
		float small = brush.mPointSize;
		size.setProgress(80);
		host.frames(1);
		// The dab size is expected to scale with device pixels plus 5. If getDevicePixels gave 20
		// and 80, the ratio would be 85 / 25 = 3.4.
		float ratio = (iRAppData.getDevicePixels(80) + 5) / (iRAppData.getDevicePixels(20) + 5);
		assertEquals(ratio, brush.mPointSize / small, 0.001);
	}

	@Test
	public void theMagnifierIsAskedForWhileBrushingAndReleasedAfter() throws Exception
	{
		enterMaskTab();
		selectTool(R.id.brushMaskItem);
		iRAppData data = iRAppData.getAppData();
		touch(maskView, MotionEvent.ACTION_DOWN, cx, cy);
		touch(maskView, MotionEvent.ACTION_MOVE, cx + 20, cy + 10);
		// The magnifier is requested once the finger moves, and its view point is the last touch
		// position.
		assertTrue(data.getNeedsMagnifier());
		PointF point = new PointF(), viewPoint = new PointF();
		data.getMagnifierLocation(point, viewPoint);
		assertEquals(new PointF(cx + 20, cy + 10), viewPoint);
		touch(maskView, MotionEvent.ACTION_UP, cx + 20, cy + 10);
		// Lifting the finger withdraws the magnifier request.
		assertFalse(data.getNeedsMagnifier());
	}

	@Test
	public void theLassoCutsInsideItsOutlineOrOutsideAsItsSettingSays() throws Exception
	{
		enterMaskTab();
		iRMaskTool lasso = selectTool(R.id.lassoMaskItem);
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		int before = history.numberOfUndo();
		// Five points, with the last repeating the first, trace a closed 60-pixel square around
		// the centre.
		float[][] square = { { cx - 30, cy - 30 }, { cx + 30, cy - 30 }, { cx + 30, cy + 30 }, { cx - 30, cy + 30 }, { cx - 30, cy - 30 } };
		stroke(square);
		host.frames(1);
		// The cut lands in the lasso's own image. Alpha is 0 at the image centre, inside the
		// outline, and 255 a tenth of the way in from the top-left corner, outside it.
		iRImage image = (iRImage) AppHost.field(lasso, "mImage");
		int w = (int) image.getSize().width, h = (int) image.getSize().height;
		assertEquals(0, image.getPixelBuffer().get(image.getPixelIndex(w / 2, h / 2) + 3) & 0xff);
		assertEquals(255, image.getPixelBuffer().get(image.getPixelIndex(w / 10, h / 10) + 3) & 0xff);
		assertEquals(before + 1, history.numberOfUndo());
		((CheckBox) host.activity.findViewById(R.id.mask_inside_checkbox)).setChecked(false);
		stroke(square);
		host.frames(1);
		assertEquals(255, image.getPixelBuffer().get(image.getPixelIndex(w / 2, h / 2) + 3) & 0xff);
		assertEquals(0, image.getPixelBuffer().get(image.getPixelIndex(w / 10, h / 10) + 3) & 0xff);
	}

	@Test
	public void aFlippedBitMaskReadsAndWritesTheMirroredPixelOfItsRealRows()
	{
		iRBitMask mask = new iRBitMask();
		// A 10 by 5 mask gets two pixels set at opposite corners of the grid.
		mask.createMask(10, 5);
		mask.set(9, 0);
		mask.set(0, 4);
		// Flipped horizontally, the pixel set at (9, 0) reads at (9 - 9, 0) = (0, 0).
		mask.flipHorizontally();
		assertTrue(mask.isMasked(0, 0));
		// A set made while flipped writes the mirrored real pixel (8, 1). That pixel reads back at
		// (8, 1) once the second flip undoes the first.
		mask.set(1, 1);
		mask.flipHorizontally();
		assertTrue(mask.isMasked(8, 1));
		// A vertical flip of 5 rows shows row 4 as row 0, so the earlier (0, 4) reads at (0, 0).
		mask.flipVertically();
		assertTrue(mask.isMasked(0, 0));
	}

	@Test
	public void applyCommitsTheRectangleDrawn() throws Exception
	{
		enterMaskTab();
		selectTool(R.id.rectangleMaskItem);
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		int before = history.numberOfUndo();
		// A drag from one corner to the opposite one draws a 60-pixel square that waits for apply.
		stroke(new float[] { cx - 30, cy - 30 }, new float[] { cx + 30, cy + 30 });
		host.frames(1);
		View apply = host.activity.findViewById(R.id.mask_context_button1);
		// The apply button is fully opaque while a shape waits, and it drops to alpha 0 once the
		// step is committed.
		assertEquals(1f, apply.getAlpha(), 0);
		tapContextButton(R.id.mask_context_button1);
		host.frames(1);
		assertEquals(before + 1, history.numberOfUndo());
		assertEquals(0f, apply.getAlpha(), 0);
	}

	@Test
	public void aMagicWandTapOnTheImageEdgeMasksAsOneStep() throws Exception
	{
		enterMaskTab();
		iRMaskTool wand = selectTool(R.id.magicMaskItem);
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		int before = history.numberOfUndo();
		// Wand points are image-relative, from 0 to 1 across. These two lie on the top edge and at
		// the bottom-right corner.
		PointF[] edges = { new PointF(0.5f, 0f), new PointF(1f, 1f) };
		for (PointF edge : edges)
		{
			wand.touchesBegan(edge);
			wand.touchesEnded(edge);
			host.frames(1);
		}
		// Each edge tap must add a step of its own.
		assertEquals(before + 2, history.numberOfUndo());
	}

	@Test
	public void theTapOnlyMagicWandFillsFromATouchBegunOnTheImageOnly() throws Exception
	{
		enterMaskTab();
		// The wand is built directly, not through the selector. runOpenGLTaskMaster runs its
		// queued GL work on this thread.
		iRMaskMagicWand wand = new iRMaskMagicWand();
		wand.mContext = host.activity;
		PointF inside = new PointF(0.5f, 0.5f), corner = new PointF(1f, 1f);
		// a touch before the GL thread has initialized the tool, then one begun beside the image
		wand.touchesBegan(inside);
		wand.touchesEnded(inside);
		wand.runOpenGLTaskMaster();
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		// The undo count is taken after the first touch, so that touch has no bearing on the
		// checks.
		int before = history.numberOfUndo();
		// A touch begun at x = -0.1, left of the image, and ended inside the image adds no step.
		wand.touchesBegan(new PointF(-0.1f, 0.5f));
		wand.touchesEnded(inside);
		wand.runOpenGLTaskMaster();
		assertEquals(before, history.numberOfUndo());
		// A touch begun and ended on the bottom-right corner adds one step.
		wand.touchesBegan(corner);
		wand.touchesEnded(corner);
		wand.runOpenGLTaskMaster();
		assertEquals(before + 1, history.numberOfUndo());
	}

	// A tap in the view at (x, y): down and up.
	private void tapAt(float x, float y)
	{
		touch(maskView, MotionEvent.ACTION_DOWN, x, y);
		touch(maskView, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void aDoubleTapClosesThePolygonWithItsLastCornerAndNothingLess() throws Exception
	{
		enterMaskTab();
		iRMaskTool polygon = selectTool(R.id.polygonMaskItem);
		iRMaskHistory history = iRAppData.getAppData().getMaskHistory();
		int before = history.numberOfUndo();
		// a double tap on a lone first corner closes nothing
		tapAt(cx - 30, cy - 30);
		tapAt(cx - 30, cy - 30);
		host.frames(1);
		assertEquals(before, history.numberOfUndo());
		float[][] corners = { { cx + 30, cy - 30 }, { cx + 30, cy + 30 }, { cx - 30, cy + 30 } };
		for (float[] corner : corners)
		{
			// The 350 ms pause keeps these corner taps apart from the quick double tap that
			// follows.
			Thread.sleep(350);
			tapAt(corner[0], corner[1]);
		}
		// a double tap on the last corner closes the polygon; a third quick tap closes nothing more
		tapAt(cx - 30, cy + 30);
		tapAt(cx - 30, cy + 30);
		host.frames(1);
		tapAt(cx - 30, cy + 30);
		host.frames(1);
		// The double tap and the third tap together add exactly one step.
		assertEquals(before + 1, history.numberOfUndo());
		// the last corner's side of the square is masked as well
		iRImage image = (iRImage) AppHost.field(polygon, "mImage");
		PointF[] view = (PointF[]) AppHost.field(maskView, "vertices");
		int w = (int) image.getSize().width, h = (int) image.getSize().height;
		// The point 20 pixels in from the last corner is mapped from view to image coordinates.
		// With a view spanning x 100 to 500, w = 400 and cx = 300, x = (280 - 100) / 400 * 400 =
		// 180.
		int x = (int) ((cx - 20 - view[0].x) / (view[2].x - view[0].x) * w), y = (int) ((cy + 20 - view[0].y) / (view[2].y - view[0].y) * h);
		assertEquals(0, image.getPixelBuffer().get(image.getPixelIndex(x, y) + 3) & 0xff);
	}

	@Test
	public void aReusedLassoTracesAsAFreshOne()
	{
		iRSize size = new iRSize(40, 40);
		// Both lassos are 40 by 40. reused first traces and closes a different outline.
		iRLassoAlgorithm reused = new iRLassoAlgorithm(size), fresh = new iRLassoAlgorithm(size);
		// the first lasso closes along its start row
		reused.startTracking(new Point(10, 10));
		reused.nextPoint(new Point(20, 20));
		reused.nextPoint(new Point(5, 10));
		reused.close();
		// Both lassos then trace the same triangle, from (10, 30) through (20, 20) to (30, 30),
		// and close it.
		for (iRLassoAlgorithm lasso : new iRLassoAlgorithm[] { reused, fresh })
		{
			lasso.startTracking(new Point(10, 30));
			lasso.nextPoint(new Point(20, 20));
			lasso.nextPoint(new Point(30, 30));
			lasso.close();
		}
		// Every pixel must agree, so nothing from the first lasso may remain in the reused one's
		// mask.
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
				assertEquals(x + "," + y, fresh.getMask().isMasked(x, y), reused.getMask().isMasked(x, y));
	}

	@Test
	public void theContourFillGoesOnPastAContourThatTouchesItsStart()
	{
		String[] rows = { "", "", "", "", "  XXXX", "   X X", "   XXXX", "    XX X", "     XXX", "       X" };
		iRImage image = new iRImage(new iRSize(10, 11));
		byte[] pixels = image.getByteBuffer();
		// All bytes start at 255. The loop then sets the first byte of each pixel to 0 wherever
		// its row string has no X, which includes all of row 10, since rows has only 10 entries.
		java.util.Arrays.fill(pixels, (byte) 255);
		for (int y = 0; y < 11; y++)
			for (int x = 0; x < 10; x++)
				if (y >= rows.length || x >= rows[y].length() || rows[y].charAt(x) != 'X')
					pixels[image.getPixelIndex(x, y)] = 0;
		// The seed (7, 8) lies on the X cells. They join it to (2, 4) through a loop between rows
		// 4 and 8.
		new iRContourFiller().floodFill(image, new Point(7, 8), 0);
		// the region around the seed is filled (alpha 0) from its seed to its far corner
		assertEquals(0, pixels[image.getPixelIndex(7, 8) + 3]);
		assertEquals(0, pixels[image.getPixelIndex(2, 4) + 3]);
	}

	@Test
	public void theFloodFillerSubtractsAndTogglesOverAnExistingMask()
	{
		iRImage image = new iRImage(new iRSize(4, 4));
		byte[] pixels = image.getByteBuffer();
		iRFloodFiller filler = new iRFloodFiller(image.getSize());
		// one colour everywhere: a hard fill matches every pixel fully
		java.util.Arrays.fill(pixels, (byte) 255);
		// Subtracting from the all-255 image leaves alpha 255 at (2, 2). The two XOR fills then
		// toggle it to 0 and back to 255.
		filler.floodFill(image, new Point(1, 1), iRFloodFiller.MaskMode.kMaskModeSubtract, iRFloodFiller.FillMode.kFillModeHard);
		assertEquals(255, pixels[image.getPixelIndex(2, 2) + 3] & 0xff);
		filler.floodFill(image, new Point(1, 1), iRFloodFiller.MaskMode.kMaskModeXOR, iRFloodFiller.FillMode.kFillModeHard);
		assertEquals(0, pixels[image.getPixelIndex(2, 2) + 3] & 0xff);
		filler.floodFill(image, new Point(1, 1), iRFloodFiller.MaskMode.kMaskModeXOR, iRFloodFiller.FillMode.kFillModeHard);
		assertEquals(255, pixels[image.getPixelIndex(2, 2) + 3] & 0xff);
	}

	@Test
	public void settingsPressedWhileTheBlurPanelSlidesOutOpensTheSelector() throws Exception
	{
		enterMaskTab();
		// Toolbar child 5 opens the blur panel, which must be present before the second press.
		toolbarButton(5);
		Object controller = AppHost.field(host.activity, "mMaskTabController");
		assertNotNull(AppHost.field(controller, "mMaskBlurView"));
		// a second blur press starts the 100 ms slide-out, and settings is pressed before it ends
		ViewGroup toolbar = host.toolbar();
		View blur = toolbar.getChildAt(5);
		// The second press goes straight to the toolbar, in its own coordinates, at the blur
		// button's centre.
		touch(toolbar, MotionEvent.ACTION_DOWN, blur.getLeft() + blur.getWidth() / 2f, blur.getHeight() / 2f);
		touch(toolbar, MotionEvent.ACTION_UP, blur.getLeft() + blur.getWidth() / 2f, blur.getHeight() / 2f);
		// Settings is tapped right away, with no frames between it and the blur press.
		AppHost.tap(host.activity, toolbar.getChildAt(6));
		AppHost.draw(host.activity);
		host.frames(2);
		// After the frames, the blur panel is gone and the selector is open.
		assertNull(AppHost.field(controller, "mMaskBlurView"));
		assertNotNull(AppHost.field(controller, "mMaskSelectorView"));
	}
}
