package com.jalvorix.superimpose;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.jalvorix.gpuutil.iRSurfaceRenderer;
import com.jalvorix.jalvorix.R;
import com.jalvorix.misc.iRBlendInfoUndoRedo;
import com.jalvorix.pickers.iRCropRectPicker;

// Plays the host's part for the tests and the start: a new process (what the last one queued is over,
// the undo history singleton starts over, the files stay), MainActivity built, and the GL thread's work
// (the surface never gets a real thread here), idling the main looper between frames.
public class AppHost
{
	public final MainActivity activity;
	public final iRSurfaceRenderer renderer;

	public AppHost()
	{
		// Runs out what an earlier test queued on the main looper, including posts delayed up to 5
		// s, before the new activity exists to receive them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Renewed after setup, so the history holds nothing from an earlier test nor from the
		// activity's own start.
		renew(iRBlendInfoUndoRedo.class);
		renderer = (iRSurfaceRenderer) field(activity, "mBlendRenderer");
		View surface = (View) field(activity, "mGLSurfaceView");
		// The GL callbacks are called here directly, with null for the GL interface and the
		// config, and sized as setup laid the surface out.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
		// Each frame is followed by main-looper idling, so work the first frame posts is seen by
		// the second.
		frames(2);
	}

	// A singleton as a new process has it.
	public static void renew(Class<?> type)
	{
		// The type needs a no-argument constructor of any access and a static field named
		// "singleton"; if either is lacking, this throws RuntimeException. The instance is
		// replaced, not reset, so references taken earlier keep the old one.
		try
		{
			Constructor<?> make = type.getDeclaredConstructor();
			make.setAccessible(true);
			Field singleton = type.getDeclaredField("singleton");
			singleton.setAccessible(true);
			singleton.set(null, make.newInstance());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			renderer.onDrawFrame(null);
			// 100 ms of looper time per frame, so posts delayed by up to that run before the next
			// frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	// Frames until the condition holds (timer threads of the app post back to the main looper).
	public boolean framesUntil(Callable<Boolean> condition) throws Exception
	{
		// At most 300 rounds: about 6 s of real sleep and 30 s of looper time. The real sleep
		// gives threads outside the looper time to post back.
		for (int i = 0; i < 300; i++)
		{
			if (condition.call())
				return true;
			frames(1);
			Thread.sleep(20);
		}
		// One last check after the final frame. A miss gives false, not an exception.
		return condition.call();
	}

	// The top toolbar of the current tab.
	public ViewGroup toolbar()
	{
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.toolbarLayout)).getChildAt(0);
	}

	public static Object field(Object owner, String name)
	{
		try
		{
			// Only the runtime class's own fields are searched, not inherited ones; a wrong name
			// throws RuntimeException.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// The gallery answers with a w x h photo, the crop picker is accepted as it opens (and then destroyed),
	// and frames run until the image is loaded.
	public void loadFromGallery(final boolean background, int w, int h) throws Exception
	{
		if (background)
			activity.onBackgroundFromGallery();
		else
			activity.onForegroundFromGallery();
		final ShadowActivity shadow = shadowOf(activity);
		// getNext removes the intent from the queue, so the next started activity is the crop
		// picker.
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		File photo = File.createTempFile("photo", ".png");
		// An all-black image of w x h, written with ImageIO because this runs on the JVM.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", photo);
		// Answering with the chooser intent matches the request code the app used.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		if (!framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				// Peeked, not taken, so the intent is still there for the line below.
				return shadow.peekNextStartedActivityForResult() != null;
			}
		}))
			throw new AssertionError("the crop picker was not started");
		Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
		ActivityController<iRCropRectPicker> picker = Robolectric.buildActivity(iRCropRectPicker.class, cropIntent).setup();
		// Drawn before the tap, so the crop view has set itself up in onDraw.
		draw(picker.get());
		tap(picker.get(), picker.get().findViewById(R.id.crop_accept));
		shadow.receiveResult(cropIntent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		// the picker finished itself: the system takes it down, which ends its refresh timer
		picker.pause().stop().destroy();
		// Taken after the result is handed over. The new image must only arrive in a later frame,
		// or the wait below never sees a change.
		final Object before = background ? iRAppData.getAppData().getBackground() : iRAppData.getAppData().getForeground();
		if (!framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				Object now = background ? iRAppData.getAppData().getBackground() : iRAppData.getAppData().getForeground();
				return now != null && now != before;
			}
		}))
			throw new AssertionError("the image was not loaded");
	}

	// Draws the window once, as the screen's frame would (views that set themselves up in onDraw need it):
	// at the present frame time, and without the removed views whose removal animation has already run.
	public static Bitmap draw(Activity target)
	{
		View decor = target.getWindow().getDecorView();
		try
		{
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(decor);
			// The decor must be attached. Otherwise the attach info is null, and this throws
			// RuntimeException.
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		clearDisappearingChildren(decor);
		// A decor of zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void clearDisappearingChildren(View view)
	{
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++)
				clearDisappearingChildren(group.getChildAt(i));
		}
	}

	// A finger down and up on the centre of the view, in screen coordinates, through the activity.
	public static void tap(Activity target, View view)
	{
		tap(target, view, 0.5f, 0.5f);
	}

	// A finger down and up at fractions fx, fy of the view's width and height.
	public static void tap(Activity target, View view, float fx, float fy)
	{
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// With fx = 2.5 / 7, this is the middle of the third of seven equal columns.
		float x = at[0] + view.getWidth() * fx;
		float y = at[1] + view.getHeight() * fy;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		// Release 50 ms after the press, at the same point.
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		target.dispatchTouchEvent(down);
		target.dispatchTouchEvent(up);
		// A click is posted on release and runs here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Two taps at x, y on the screen: the second lands as the fade that the first started on faded ends,
	// before the teardown posted then runs; the screen's next frame then draws the second fade as it leaves.
	public static void pressTwiceAsTheFadeEnds(Activity target, View faded, float x, float y)
	{
		press(target, x, y);
		Animation fade = faded.getAnimation();
		// Tasks are run one at a time, so the teardown posted when the fade ends stays queued.
		// This only ends if queued tasks drive the fade to its end.
		while (!fade.hasEnded())
			shadowOf(Looper.getMainLooper()).runOneTask();
		press(target, x, y);
		shadowOf(Looper.getMainLooper()).idle();
		View screen = target.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	// A finger down and up at x, y on the screen, with nothing queued run.
	private static void press(Activity target, float x, float y)
	{
		target.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, x, y));
		target.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, x, y));
	}

	// One touch event with a finger at each x, y pair; for POINTER_DOWN/UP the last finger is the one.
	public static MotionEvent fingers(int action, float... xy)
	{
		// An odd count of values drops the last one.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			// Ids run 0 to count - 1, the same as the pointer indices.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
			action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long now = SystemClock.uptimeMillis();
		// Meta and button state are 0, the precisions are 1, and the device, edge flags, source
		// and flags are 0.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
