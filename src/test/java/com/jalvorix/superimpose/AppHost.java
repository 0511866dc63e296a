package com.jalvorix.superimpose;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import com.jalvorix.gpuutil.iRSurfaceRenderer;

// Plays the host's part for the tests and the start: builds MainActivity and does the GL thread's work
// (the surface never gets a real thread here), idling the main looper between frames.
public class AppHost
{
	public final MainActivity activity;
	public final iRSurfaceRenderer renderer;

	public AppHost()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		renderer = (iRSurfaceRenderer) field(activity, "mBlendRenderer");
		View content = activity.findViewById(android.R.id.content);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, Math.max(1, content.getWidth()), Math.max(1, content.getHeight()));
		frames(2);
	}

	public void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	// Frames until the condition holds (timer threads of the app post back to the main looper).
	public boolean framesUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (condition.call())
				return true;
			frames(1);
			Thread.sleep(20);
		}
		return condition.call();
	}

	public static Object field(Object owner, String name)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
