// Stand-in for the phone's GPU under Robolectric. Robolectric's own ShadowGLES20 makes GL calls do
// nothing and hands out names; this adds what the app's code reads from the device: the maximum
// texture size, and an OpenGL ES 2.0 capable device configuration.
package com.jalvorix.stubs;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowGLES20;

public class ShadowGLDevice
{
	@Implements(GLES20.class)
	public static class ShadowGLES20Device extends ShadowGLES20
	{
		@Implementation
		protected static void glGetIntegerv(int pname, int[] params, int offset)
		{
			// Only this name is filled, fixed at 4096; other names leave params unchanged.
			if (pname == GLES20.GL_MAX_TEXTURE_SIZE)
				params[offset] = 4096;
		}
	}

	@Implements(ActivityManager.class)
	public static class ShadowActivityManagerES2 extends ShadowActivityManager
	{
		@Implementation
		@Override
		protected ConfigurationInfo getDeviceConfigurationInfo()
		{
			ConfigurationInfo info = new ConfigurationInfo();
			info.reqGlEsVersion = 0x20000;
			return info;
		}
	}
}
