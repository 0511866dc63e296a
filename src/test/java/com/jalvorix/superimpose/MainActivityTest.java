/*
 * Checks three things about the app under Robolectric with native graphics. First, a new activity
 * shows its tab bar, home toolbar and splash screen, and the latest dialog reports a licensing
 * error. Second, the renderer fits its base image into the surface with the same aspect ratio and
 * centres it. Third, a background loaded from the gallery is saved to two files, and tab 1 stays
 * closed until a foreground is loaded as well.
 */
package com.jalvorix.superimpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRSurfaceRenderer;
import com.jalvorix.jalvorix.R;
import com.jalvorix.ui.iRHomeToolbar;
import com.jalvorix.ui.iRTabBar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
	@Test
	public void startsWithTabBarHomeToolbarSplashAndTheLicenceRefusal()
	{
		AppHost host = new AppHost();
		assertTrue(host.activity.findViewById(R.id.tab_bar) instanceof iRTabBar);
		LinearLayout toolbar = (LinearLayout) host.activity.findViewById(R.id.toolbarLayout);
		assertTrue(toolbar.getChildAt(0) instanceof iRHomeToolbar);
		assertNotNull(AppHost.field(host.activity, "mSplashScreen"));
		// ShadowDialog.getLatestDialog returns the last dialog shown, so this is the licence
		// dialog that opens when the app starts.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("App licensing error", shadowOf(dialog).getTitle());
	}

	@Test
	public void imageRectFitsTheBaseImageIntoTheSurfaceCentred()
	{
		iRSurfaceRenderer renderer = new iRSurfaceRenderer();
		// The surface is 1000x800, and every rect below is placed within it.
		renderer.onSurfaceChanged(null, 1000, 800);
		renderer.setMaskedImage(new iRGLImage(new iRSize(2000, 1000)), null);
		// A 2000x1000 image has aspect 2, so it is limited by the width: 1000 wide and 500 high,
		// with top (800 - 500) / 2 = 150 and bottom 650.
		assertEquals(new RectF(0, 150, 1000, 650), renderer.getImageRect());
		renderer.setImages(new iRGLImage(new iRSize(10, 10)), new iRGLImage(new iRSize(500, 1000)), null);
		// The rect follows the 500x1000 image passed as the second argument, not the 10x10 one:
		// aspect 0.5, 800 high so 400 wide, and left (1000 - 400) / 2 = 300.
		assertEquals(new RectF(300, 0, 700, 800), renderer.getImageRect());
	}

	@Test
	public void backgroundFromTheGalleryIsSavedAndTheOtherTabsWaitForAForeground() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 200);
		host.frames(1);
		iRSize size = iRAppData.getAppData().getBackground().getSize();
		assertEquals(2, size.width / size.height, 0.01);
		assertTrue(host.activity.getFileStreamPath("background.jpg").exists());
		assertTrue(host.activity.getFileStreamPath("backgroundFull.jpg").exists());
		// With only the background loaded, tab 1 cannot be selected.
		assertFalse(host.activity.canSelectTab(1));
		host.loadFromGallery(false, 200, 300);
		assertTrue(host.activity.canSelectTab(1));
	}
}
