/*
 * Runs mask saving and loading end to end under Robolectric: a save from the main activity adds a
 * library entry, the browser activity lists entries, deletes one or returns the tapped row's
 * index, and the main activity loads the mask for an index it gets back. Each session uses a
 * foreground of a different shape, so the foreground's aspect ratio shows which mask was loaded.
 */
package com.jalvorix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.jalvorix.R;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskLibraryTest
{
	// A fresh session (the app data outlives a test) with a background and a w x h foreground.
	private static AppHost startWith(AppHost host, int w, int h) throws Exception
	{
		host.activity.deleteSession();
		host.frames(1);
		// The background is always 400x200; only the foreground size changes between sessions.
		host.loadFromGallery(true, 400, 200);
		host.loadFromGallery(false, w, h);
		return host;
	}

	private static float aspect()
	{
		iRSize size = iRAppData.getAppData().getForeground().getSize();
		// For example, 200x300 gives about 0.667 and 300x100 gives 3.
		return size.width / size.height;
	}

	// Home's load mask opens the browser, which is shown and laid out.
	private static iRMaskBrowser openBrowser(AppHost host)
	{
		host.activity.loadMask();
		Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		// The intent is checked to target iRMaskBrowser before that activity is built from it.
		assertEquals(iRMaskBrowser.class.getName(), intent.getComponent().getClassName());
		iRMaskBrowser browser = Robolectric.buildActivity(iRMaskBrowser.class, intent).setup().get();
		AppHost.draw(browser);
		return browser;
	}

	// The browser's answer goes back to MainActivity, and frames run until the load had its chance.
	private static void loadIndex(final AppHost host, int index) throws Exception
	{
		host.activity.loadMask();
		final ShadowActivity shadow = shadowOf(host.activity);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		// This is the same extra the browser puts on its own result, so the list is bypassed and
		// the index handed over directly.
		shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("maskIndex", index));
		host.frames(8);
	}

	@Test
	public void savedMasksAreListedAndATappedRowLoadsItsForegroundBack() throws Exception
	{
		// Two saves, from 200x300 and 300x100 foregrounds, must leave two entries in the library.
		AppHost host = startWith(new AppHost(), 200, 300);
		host.activity.saveMask();
		host.frames(1);
		startWith(host, 300, 100);
		host.activity.saveMask();
		host.frames(1);
		assertEquals(2, new iRMaskLibrary(host.activity).getMaskCount());

		// A square third session means an aspect of 2/3 can only come from the loaded mask.
		startWith(host, 100, 100);
		iRMaskBrowser browser = openBrowser(host);
		ListView list = (ListView) browser.findViewById(R.id.maskList);
		assertEquals(2, list.getChildCount());
		AppHost.tap(browser, list.getChildAt(1));
		// The list clicks once the row's pressed state has shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent result = shadowOf(browser).getResultIntent();
		assertEquals(1, result.getIntExtra("maskIndex", -1));

		// The browser's own intent and result go back to the main activity, just as the system
		// would deliver them.
		shadowOf(host.activity).receiveResult(browser.getIntent(), Activity.RESULT_OK, result);
		assertTrue(host.framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				// Index 1 brings back the first save's 200x300 foreground, so index 0 is the later
				// save.
				return Math.abs(aspect() - 2 / 3f) < 0.01;
			}
		}));
	}

	@Test
	public void deleteInTheBrowserRemovesThatEntryOnly() throws Exception
	{
		AppHost host = startWith(new AppHost(), 200, 300);
		host.activity.saveMask();
		host.frames(1);
		host.activity.saveMask();
		host.frames(1);
		String[] kept = new String[2];
		// Entry 1's strings are read before the delete, so the test can check it is the entry left
		// at index 0.
		new iRMaskLibrary(host.activity).getMaskAtIndex(host.activity, 1, kept);

		iRMaskBrowser browser = openBrowser(host);
		ListView list = (ListView) browser.findViewById(R.id.maskList);
		// Deleting row 0 must shrink both the shown list, after a redraw, and the stored library.
		AppHost.tap(browser, list.getChildAt(0).findViewById(R.id.mask_row_delete));
		AppHost.draw(browser);
		assertEquals(1, list.getChildCount());
		iRMaskLibrary after = new iRMaskLibrary(host.activity);
		assertEquals(1, after.getMaskCount());
		String[] left = new String[2];
		after.getMaskAtIndex(host.activity, 0, left);
		assertEquals(kept[0], left[0]);
	}

	@Test
	public void anIndexPastTheEndLoadsNothing() throws Exception
	{
		AppHost host = startWith(new AppHost(), 200, 300);
		host.activity.saveMask();
		host.frames(1);
		iRGLImage foreground = iRAppData.getAppData().getForeground();
		// With one saved mask, index 1 is past the end: the foreground stays the very same object
		// and the library keeps its one entry.
		loadIndex(host, 1);
		assertSame(foreground, iRAppData.getAppData().getForeground());
		assertEquals(1, new iRMaskLibrary(host.activity).getMaskCount());
	}

	@Test
	public void aMaskLoadsWithoutABackground() throws Exception
	{
		AppHost host = startWith(new AppHost(), 200, 300);
		host.activity.saveMask();
		host.frames(1);
		// After the session is deleted there is no background, yet index 0 still restores the
		// 200x300 foreground.
		host.activity.deleteSession();
		host.frames(1);
		loadIndex(host, 0);
		assertNull(iRAppData.getAppData().getBackground());
		assertNotNull(iRAppData.getAppData().getForeground());
		assertEquals(2 / 3f, aspect(), 0.01);
	}
}
