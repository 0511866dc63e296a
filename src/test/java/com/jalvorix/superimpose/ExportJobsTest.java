package com.jalvorix.superimpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import com.jalvorix.jalvorix.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportJobsTest
{
	private AppHost host;

	// Each test starts as a fresh process would: the app data singleton outlives a test in the sandbox.
	@Before
	public void freshAppWithBothPhotos() throws Exception
	{
		host = new AppHost();
		// The two photos differ in size, so each test can tell whose size an export takes.
		host.loadFromGallery(true, 1600, 800);
		host.loadFromGallery(false, 900, 1200);
	}

	// Home's export (third of the seven toolbar columns), then a button of the export panel; frames run
	// while the panel's hide animation plays (it is driven by drawing) and the queued export is done.
	private void export(int buttonId)
	{
		Activity a = host.activity;
		View toolbar = host.toolbar();
		// 2.5 / 7 of the width is the middle of the third column.
		AppHost.tap(a, toolbar, 2.5f / 7f, 0.5f);
		AppHost.draw(a);
		AppHost.tap(a, a.findViewById(buttonId));
		// Three rounds of a draw and two frames.
		for (int i = 0; i < 3; i++)
		{
			AppHost.draw(a);
			host.frames(2);
		}
	}

	private List<ShadowContentResolver.InsertStatement> galleryInserts()
	{
		return shadowOf(host.activity.getContentResolver()).getInsertStatements();
	}

	// What the export folder holds, the folder taken from the path that the export gave the gallery.
	private File[] exported()
	{
		// Needs at least one gallery insert. If the path's parent is no folder, this returns null.
		String path = galleryInserts().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA);
		return new File(path).getParentFile().listFiles();
	}

	private static void assertImageSize(File file, int width, int height) throws Exception
	{
		BufferedImage image = ImageIO.read(file);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void saveWritesTheFullSizeJpegInTheExportFolderAndShowsItInTheGallery() throws Exception
	{
		export(R.id.export_save_button);
		File[] files = exported();
		// One file: the folder held nothing before this export.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		assertImageSize(files[0], 1600, 800);
		// The full-size JPEG has the background's size.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galleryInserts().get(0).getUri());
		assertEquals(files[0].getAbsolutePath(), galleryInserts().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
	}

	@Test
	public void shareSendsTheJpegAndDeletesItWhenTheShareSheetReturns() throws Exception
	{
		new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
		export(R.id.export_share_button);
		Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertImageSize(shared, 1600, 800);
		// A share puts nothing in the gallery.
		assertTrue(galleryInserts().isEmpty());
		// Returning from the share sheet, even with no data, removes the shared file.
		shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertFalse(shared.exists());
	}

	@Test
	public void maskedPngIsTheFullSizeForegroundInTheExportFolder() throws Exception
	{
		export(R.id.export_save_mask);
		File[] files = exported();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".png"));
		assertImageSize(files[0], 900, 1200);
	}

	@Test
	public void thePanelClosedAgainAsItsFadeEndsClosesOnce() throws Exception
	{
		Activity a = host.activity;
		AppHost.tap(a, host.toolbar(), 2.5f / 7f, 0.5f);
		AppHost.draw(a);
		View panel = (View) AppHost.field(a, "mExportView");
		// While open, the panel hangs under the top frame.
		assertSame(a.findViewById(R.id.topFrameLayout), panel.getParent());

		// a tap outside the panel fades it out; a second one lands as the fade ends, before the panel is taken away
		View box = a.findViewById(R.id.export_panel_view);
		int[] at = new int[2];
		box.getLocationOnScreen(at);
		// Horizontally in the middle, 20 px below the panel box: outside it.
		float x = at[0] + box.getWidth() * 0.5f, y = at[1] + box.getHeight() + 20;
		AppHost.pressTwiceAsTheFadeEnds(a, box, x, y);
		shadowOf(Looper.getMainLooper()).idle();
		// Detached once, with no gallery insert, so no export ran from the presses.
		assertNull(panel.getParent());
		assertTrue(galleryInserts().isEmpty());
	}
}
