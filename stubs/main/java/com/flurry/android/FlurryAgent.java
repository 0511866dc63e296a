// Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which no registry serves.
// Only the members the app calls; events are written to the log instead of being sent anywhere.
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	private static boolean sLogEnabled;
	private static boolean sLogEvents = true;

	public static void setLogEnabled(boolean enabled)
	{
		sLogEnabled = enabled;
	}

	/**
	 * The apiKey is ignored here; Flurry's own init starts its agent with it.
	 */
	public static void init(Context context, String apiKey)
	{
		if (sLogEnabled)
			Log.d(TAG, "init " + context.getPackageName());
	}

	public static void setLogEvents(boolean logEvents)
	{
		sLogEvents = logEvents;
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "session started");
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session ended");
	}

	public static void logEvent(String eventId)
	{
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		if (sLogEvents)
			Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
	}
}
