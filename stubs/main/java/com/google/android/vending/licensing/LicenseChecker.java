// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry serves.
// There is no licence server here: every check is refused as not licensed, answered on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	/**
	 * Answers on the main thread, unlike the library's background callback thread.
	 */
	public void checkAccess(final LicenseCheckerCallback callback)
	{
		mHandler.post(new Runnable() {
			@Override
			public void run()
			{
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
