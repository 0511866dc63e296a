// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	public ServerManagedPolicy(Context context, Obfuscator obfuscator)
	{
	}
}
