/*
 * Checks that a session survives a restart. State saved in one AppHost is read back in a new one:
 * images, blend info, mask history and the blend undo/redo stack, restored through the splash
 * reload button. Also checks that deleting a session removes its files and brings the splash back,
 * and that reloading with nothing saved shows a message. The lower layers are tested directly:
 * iRUtility's pixel and bitmap files, iRAppData's app info, and iRBlendInfoUndoRedo's stacks.
 * Between save and load, AppHost.renew is called, so every value is read from what was written and
 * not from the instance that was changed.
 */
package com.jalvorix.superimpose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRBlendMode;
import com.jalvorix.jalvorix.R;
import com.jalvorix.misc.iRBlendInfoUndoRedo;
import com.jalvorix.views.iRInfoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionJobsTest
{
	@Test
	public void reloadAfterARestartRestoresImagesBlendInfoAndMaskHistory() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 200);
		host.loadFromGallery(false, 200, 300);
		iRAppData data = iRAppData.getAppData();
		iRSize bgSize = data.getBackground().getSize(), fgSize = data.getForeground().getSize();
		data.getBlendInfo()._angle = 0.5f;
		// Leaves the blend info with its changed angle before the mask is committed and the host
		// is replaced.
		host.activity.transformViewTapped();
		iRImage8Bit mask = new iRImage8Bit(fgSize);
		for (int i = 0; i < mask.getByteBuffer().length; i++)
			mask.getByteBuffer()[i] = (byte) (i * 7);
		data.getMaskHistory().commitAction(host.activity, mask);

		// A second AppHost stands in for a fresh start, and its app data has no background until
		// the reload button is pressed.
		host = new AppHost();
		assertNull(iRAppData.getAppData().getBackground());
		AppHost.tap(host.activity, host.activity.findViewById(R.id.splash_reload_button));
		// The reload finishes over several frames, so frames keep running until splashGone reports
		// that mSplashScreen has been cleared.
		assertTrue(host.framesUntil(splashGone(host.activity)));
		data = iRAppData.getAppData();
		assertTrue(bgSize.equalsTo(data.getBackground().getSize()));
		assertTrue(fgSize.equalsTo(data.getForeground().getSize()));
		assertEquals(0.5f, data.getBlendInfo()._angle, 1e-5);
		assertEquals(1, data.getMaskHistory().numberOfUndo());
		assertArrayEquals(mask.getByteBuffer(), data.getMaskHistory().readCurrentMask(host.activity).getByteBuffer());
		assertEquals(2, iRBlendInfoUndoRedo.getInstance().numberOfUndo());
	}

	@Test
	public void deleteSessionFromHomeClearsTheFilesAndBringsTheSplashBack() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 200);
		host.loadFromGallery(false, 200, 300);
		ViewGroup toolbar = host.toolbar();
		// Child 5 of the home toolbar is the delete column, the same one tapColumn(5) reaches in
		// ToolbarsTest.
		AppHost.tap(host.activity, toolbar.getChildAt(5));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete session", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion runs on the frames after the confirm, so two frames are drawn before
		// anything is checked.
		host.frames(2);
		assertNull(iRAppData.getAppData().getBackground());
		assertNull(iRAppData.getAppData().getForeground());
		// Each file the session wrote, including the first mask and the mask history, must be
		// gone.
		for (String name : new String[] { "background.jpg", "foreground.jpg", "backgroundFull.jpg", "foregroundFull.jpg", "mask0", "maskHistory" })
			assertFalse(name, host.activity.getFileStreamPath(name).exists());
		assertNotNull(AppHost.field(host.activity, "mSplashScreen"));
		assertNotNull(host.activity.findViewById(R.id.splash_reload_button));
		assertFalse(iRAppData.getAppData().canReloadLastSession(host.activity));
	}

	@Test
	public void reloadWithNoSavedSessionSaysSoAndKeepsTheSplash() throws Exception
	{
		AppHost host = new AppHost();
		AppHost.tap(host.activity, host.activity.findViewById(R.id.splash_reload_button));
		// Three frames give the reload attempt time to fail and show its message in the shared
		// iRInfoView.
		host.frames(3);
		assertEquals("No last session to reload", ((TextView) iRInfoView.mInfoView.findViewById(R.id.info_text_view)).getText().toString());
		assertNotNull(AppHost.field(host.activity, "mSplashScreen"));
		assertNull(iRAppData.getAppData().getBackground());
	}

	// The image files are read back byte for byte: colour and alpha (the mask) at 255 included.
	@Test
	public void pixelAndBitmapFilesKeepEveryByte()
	{
		Context context = RuntimeEnvironment.getApplication();
		iRImage image = new iRImage(new iRSize(16, 8));
		for (int i = 0; i < image.getByteBuffer().length; i++)
			image.getByteBuffer()[i] = (byte) (i * 5 + 3);
		// The alpha bytes are set to 255 after the pattern fills them, so each pixel is opaque
		// while its colour bytes vary.
		image.setAlpha((byte) 255);
		iRUtility.savePixels(image, context, "pixels");
		iRImage read = iRUtility.readPixels(context, "pixels");
		assertTrue(image.getSize().equalsTo(read.getSize()));
		assertArrayEquals(image.getByteBuffer(), read.getByteBuffer());

		// Every colour is opaque, and each channel value appears among them.
		int[] colours = { 0xffffffff, 0xffff8000, 0xff00fe01, 0xff000000, 0xff8040ff, 0xff123456 };
		Bitmap bitmap = Bitmap.createBitmap(colours, 3, 2, Bitmap.Config.ARGB_8888);
		iRUtility.saveBitmap(bitmap, context, "bitmap");
		Bitmap back = iRUtility.readBitmap(context, "bitmap");
		int[] backColours = new int[6];
		// Reads the 3x2 pixels back with stride 3, in the same row order as createBitmap used.
		back.getPixels(backColours, 0, 3, 0, 0, 3, 2);
		assertArrayEquals(colours, backColours);
	}

	@Test
	public void savedAppInfoBringsBackFiltersFlipsExportResolutionAndPlacement() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Starts from a fresh iRAppData, so only the values set below differ from the defaults.
		AppHost.renew(iRAppData.class);
		iRAppData data = iRAppData.getAppData();
		data.mFilterParams[5] = 0.25f;
		data.mFilterParams[17] = 6f;
		data.mFlipFGHorizontal = true;
		data.mFlipBGVertical = true;
		data.mSaveResolutionHigh = true;
		data.getBlendInfo()._blendMode = iRBlendMode.kBlendModeScreen;
		data.getBlendInfo()._offset.y = 0.125f;
		assertTrue(data.serializeAppInfo(context));

		// Replaces the instance again, so the assertions below check what deserializeAppInfo
		// brought back from the file.
		AppHost.renew(iRAppData.class);
		data = iRAppData.getAppData();
		assertTrue(data.deserializeAppInfo(context));
		assertEquals(0.25f, data.mFilterParams[5], 0);
		assertEquals(6f, data.mFilterParams[17], 0);
		// Only the two flips that were set come back on, and the other two stay off.
		assertTrue(data.mFlipFGHorizontal && data.mFlipBGVertical && !data.mFlipFGVertical && !data.mFlipBGHorizontal);
		assertTrue(data.mSaveResolutionHigh);
		assertEquals(iRBlendMode.kBlendModeScreen, data.getBlendInfo()._blendMode);
		assertEquals(0.125f, data.getBlendInfo()._offset.y, 0);
	}

	@Test
	public void blendUndoAndRedoHistoriesSurviveARestart() throws Exception
	{
		new AppHost();
		iRBlendInfoUndoRedo history = iRBlendInfoUndoRedo.getInstance();
		iRBlendInfo[] steps = new iRBlendInfo[3];
		for (int i = 0; i < 3; i++)
		{
			steps[i] = new iRBlendInfo();
			// Starts at values()[1], so each step's mode differs from the blend mode at index 0.
			steps[i]._blendMode = iRBlendMode.values()[i + 1];
			steps[i]._alpha = 0.5f + i / 10f;
			steps[i]._angle = i;
			steps[i]._offset.set(i / 8f, 0.25f);
			steps[i]._scale.set(0.5f, 1f - i / 4f);
			history.commitAction(steps[i]);
		}
		// After three commits and one undo, there are two undos and one redo, and those counts
		// must survive the renew.
		assertTrue(history.undo(new iRBlendInfo()));

		AppHost.renew(iRBlendInfoUndoRedo.class);
		history = iRBlendInfoUndoRedo.getInstance();
		assertEquals(2, history.numberOfUndo());
		assertEquals(1, history.numberOfRedo());
		iRBlendInfo now = new iRBlendInfo();
		// A second undo reaches steps[0], and two redos from there land on steps[2], the last one
		// committed.
		assertTrue(history.undo(now));
		assertTrue(now.equalsTo(steps[0]));
		assertTrue(history.redo(now) && history.redo(now));
		assertTrue(now.equalsTo(steps[2]));
	}

	/**
	 * Builds the condition that framesUntil polls: true once the activity's private mSplashScreen
	 * field is null.
	 */
	private static Callable<Boolean> splashGone(final MainActivity activity)
	{
		return new Callable<Boolean>() {
			public Boolean call()
			{
				return AppHost.field(activity, "mSplashScreen") == null;
			}
		};
	}
}
