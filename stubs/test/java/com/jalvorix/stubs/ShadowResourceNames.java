// Stand-in for the phone's resource lookup under Robolectric. A device's getIdentifier takes a name
// written as a reference ("@drawable/back_normal") as well as a plain one; Robolectric's answers 0 for
// the first. This strips the leading '@' and hands on to the real lookup.
package com.jalvorix.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources
{
	@RealObject
	private Resources resources;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage)
	{
		if (name != null && name.startsWith("@"))
			name = name.substring(1);
		return reflector(ResourcesReflector.class, resources).getIdentifier(name, defType, defPackage);
	}

	@ForType(Resources.class)
	interface ResourcesReflector
	{
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}
}
