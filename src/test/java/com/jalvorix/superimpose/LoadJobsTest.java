package com.jalvorix.superimpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.generic.iRSize;
import com.jalvorix.jalvorix.R;
import com.jalvorix.pickers.iRCropRectPicker;
import com.jalvorix.pickers.iRCropView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadJobsTest
{
	@Test
	public void cameraPhotoGoesThroughTheCropPickerAndLoadsTurnedAsItsExifSays() throws Exception
	{
		AppHost host = new AppHost();
		// the phone has a camera app and a Pictures folder
		ResolveInfo camera = new ResolveInfo();
		// Both package names are set so the camera intent resolves to this entry.
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.name = "Camera";
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		camera.activityInfo.applicationInfo.packageName = "com.example.camera";
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
		// Registered under the media authority, so the app's call to it reaches MediaProvider.
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);

		host.activity.onBackgroundFromCamera();
		ShadowActivity shadow = shadowOf(host.activity);
		Intent capture = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes a 300 x 200 photo, taken turned by 90 degrees, to the file behind the Uri it was given
		assertEquals(MediaProvider.sUri, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The app must have called the provider before starting the camera; the call sets this
		// file.
		FileOutputStream os = new FileOutputStream(MediaProvider.sScanned);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		ExifInterface exif = new ExifInterface(MediaProvider.sScanned.getPath());
		// Turned by 90 degrees, 300 x 200 loads as 200 x 300, an aspect of 0.667. Unturned it
		// would be 1.5.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// No data: the camera app writes only to the output Uri.
		shadow.receiveResult(capture, Activity.RESULT_OK, null);

		cropAndLoad(host, true, 0);
		iRSize size = iRAppData.getAppData().getBackground().getSize();
		assertEquals(2 / 3f, size.width / size.height, 0.01);
	}

	@Test
	public void theAspectChosenInTheCropPickerIsTheLoadedImagesAspect() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 300);
		// A 300 x 200 foreground has aspect 1.5, so 2:3 (0.667) can only come from the crop.
		answerGalleryForForeground(host, 300, 200);
		// slot 5 of the aspect bar is 2:3
		cropAndLoad(host, false, 5);
		iRSize size = iRAppData.getAppData().getForeground().getSize();
		assertEquals(2 / 3f, size.width / size.height, 0.02);
	}

	@Test
	public void replacingAMaskedForegroundAsksFirst() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 300);
		host.loadFromGallery(false, 200, 300);
		ShadowActivity shadow = shadowOf(host.activity);

		// the GPU stand-in reads back transparent pixels: the foreground counts as masked
		pressReplaceDialog(host, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadow.getNextStartedActivityForResult());

		pressReplaceDialog(host, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivityForResult().intent.getAction());
		// Replacing drops the mask; the neutral button keeps it.
		assertFalse(iRAppData.getAppData().retainOldMaskInNewForeground);

		pressReplaceDialog(host, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivityForResult().intent.getAction());
		assertTrue(iRAppData.getAppData().retainOldMaskInNewForeground);
		// a later foreground from the camera does not keep the mask because of that choice
		host.activity.onForegroundFromCamera();
		assertFalse(iRAppData.getAppData().retainOldMaskInNewForeground);
	}

	@Test
	public void theBottomLeftGripWithAFixedAspectKeepsTheTopRightCorner() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 300);
		answerGalleryForForeground(host, 400, 300);
		ActivityController<iRCropRectPicker> picker = Robolectric.buildActivity(iRCropRectPicker.class, cropIntent(host)).setup();
		AppHost.draw(picker.get());
		iRCropView crop = (iRCropView) picker.get().findViewById(R.id.crop_draw_view);
		RectF image = new RectF(crop.computeBoundaryRect());
		// free aspect: the top-left grip in by 40; then 1:1 makes a square from there down to the image's bottom
		dragOnCrop(picker.get(), crop, image.left + 1, image.top + 1, 40, 40);
		AppHost.tap(picker.get(), ((ViewGroup) picker.get().findViewById(R.id.crop_view_aspect)).getChildAt(1));
		AppHost.draw(picker.get());
		// a later release counts as a new tap, not as a double tap that resets the crop
		Thread.sleep(350);
		// the bottom-left grip dragged out by 30: the square cannot grow past the bottom, and its right edge stays
		dragOnCrop(picker.get(), crop, image.left + 40, image.bottom - 1, -30, 0);
		AppHost.tap(picker.get(), picker.get().findViewById(R.id.crop_accept));
		// the picker answers "left top width height" in parts of the image
		Scanner rect = new Scanner(shadowOf(picker.get()).getResultIntent().getStringExtra(iRCropRectPicker.kCropIntentResultKey)).useLocale(Locale.US);
		float left = rect.nextFloat();
		// Top is not needed.
		rect.nextFloat();
		assertEquals(image.height() / image.width(), left + rect.nextFloat(), 0.01);
	}

	@Test
	public void theCropPickersRefreshTimerEndsWithThePicker() throws Exception
	{
		AppHost host = new AppHost();
		host.loadFromGallery(true, 400, 300);
		answerGalleryForForeground(host, 300, 200);
		Intent cropIntent = cropIntent(host);
		// Taken before the picker exists, so only its own timer is counted. Timer threads get the
		// default "Timer-" name.
		Set<Thread> timers = timerThreads();
		ActivityController<iRCropRectPicker> picker = Robolectric.buildActivity(iRCropRectPicker.class, cropIntent).setup();
		Set<Thread> started = timerThreads();
		started.removeAll(timers);
		assertEquals(1, started.size());
		AppHost.tap(picker.get(), picker.get().findViewById(R.id.crop_cancel));
		// Cancel finishes the picker; here it is taken down as the system would do.
		picker.pause().stop().destroy();
		Thread timer = started.iterator().next();
		timer.join(2000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void aForegroundLoadedTwiceBeforeAnyBackgroundIsKept() throws Exception
	{
		AppHost host = new AppHost();
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		iRAppData.getAppData().loadForeground(host.activity, photo);
		iRAppData.getAppData().loadForeground(host.activity, photo);
		assertNotNull(iRAppData.getAppData().getForeground());
		assertNull(iRAppData.getAppData().getBackground());
	}

	private static Set<Thread> timerThreads()
	{
		Set<Thread> timers = new HashSet<Thread>();
		// Only threads alive at this moment.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				timers.add(thread);
		return timers;
	}

	// One finger on the crop picker at x, y of the crop view, moved by dx, dy and lifted.
	private static void dragOnCrop(Activity picker, View crop, float x, float y, float dx, float dy)
	{
		int[] at = new int[2];
		crop.getLocationOnScreen(at);
		x += at[0];
		y += at[1];
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A single move 20 ms after the press, then release at the moved point.
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		AppHost.draw(picker);
	}

	// The phone's media provider, as far as the camera intent needs it: the file given to the camera is scanned into
	// a content Uri, which the camera app is given.
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Every call answers with this one Uri.
		 */
		static final Uri sUri = Uri.parse("content://media/external/images/media/1");
		static File sScanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// The argument is taken as the path the camera is to write to. It is kept static for
			// the test to read.
			sScanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, sUri);
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// Asks to load a foreground from the gallery, checks the dialog and presses one of its buttons.
	private static void pressReplaceDialog(AppHost host, int button)
	{
		host.activity.onForegroundFromGallery();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Replace foreground", shadowOf(dialog).getTitle());
		// Idling afterwards runs what the button posts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The gallery answers the foreground request with a w x h photo.
	private static void answerGalleryForForeground(AppHost host, int w, int h) throws Exception
	{
		host.activity.onForegroundFromGallery();
		ShadowActivity shadow = shadowOf(host.activity);
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		File photo = File.createTempFile("photo", ".png");
		FileOutputStream os = new FileOutputStream(photo);
		// PNG ignores the quality value.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	// Waits until the app starts the crop picker and gives the picker's intent.
	private static Intent cropIntent(AppHost host) throws Exception
	{
		final ShadowActivity shadow = shadowOf(host.activity);
		assertTrue("the crop picker was not started", host.framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				return shadow.peekNextStartedActivityForResult() != null;
			}
		}));
		return shadow.getNextStartedActivityForResult().intent;
	}

	// Waits for the crop picker, taps aspect slot (0 = free) on its aspect bar, accepts, and waits until the
	// image is loaded.
	private static void cropAndLoad(final AppHost host, final boolean background, int aspectSlot) throws Exception
	{
		final ShadowActivity shadow = shadowOf(host.activity);
		Intent cropIntent = cropIntent(host);
		ActivityController<iRCropRectPicker> picker = Robolectric.buildActivity(iRCropRectPicker.class, cropIntent).setup();
		AppHost.draw(picker.get());
		if (aspectSlot > 0)
		{
			AppHost.tap(picker.get(), ((ViewGroup) picker.get().findViewById(R.id.crop_view_aspect)).getChildAt(aspectSlot));
			AppHost.draw(picker.get());
		}
		AppHost.tap(picker.get(), picker.get().findViewById(R.id.crop_accept));
		shadow.receiveResult(cropIntent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		// Taken after the result is handed over, so the new image must arrive in a later frame.
		final Object before = background ? iRAppData.getAppData().getBackground() : iRAppData.getAppData().getForeground();
		assertTrue("the image was not loaded", host.framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				Object now = background ? iRAppData.getAppData().getBackground() : iRAppData.getAppData().getForeground();
				return now != null && now != before;
			}
		}));
	}
}
