/*
 * Two tests of the info screen on a freshly built MainActivity. The first checks that the splash
 * help button and a toolbar slot both start iRInfoActivity, that its page loads the bundled
 * instructions, and that its contact button sends a one-address mail through a chooser. The second
 * checks that the resolution check box mirrors mSaveResolutionHigh and that a click both changes
 * and saves it.
 */
package com.jalvorix.superimpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalvorix.jalvorix.R;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
	@Test
	public void infoOpensFromHelpAndHomeShowsTheInstructionsAndMailsTheDeveloper() throws Exception
	{
		AppHost host = new AppHost();
		AppHost.tap(host.activity, host.activity.findViewById(R.id.splash_help_button));
		Intent fromHelp = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(iRInfoActivity.class.getName(), fromHelp.getComponent().getClassName());
		ViewGroup toolbar = host.toolbar();
		// Child 6 is the seventh toolbar slot; it must start the same info activity as the help
		// button.
		AppHost.tap(host.activity, toolbar.getChildAt(6));
		assertEquals(iRInfoActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

		iRInfoActivity info = Robolectric.buildActivity(iRInfoActivity.class, fromHelp).setup().get();
		WebView page = (WebView) info.findViewById(R.id.instructionsWebView);
		assertEquals("file:///android_asset/instructions.html", shadowOf(page).getLastLoadedUrl());
		// The contact button is found by position, as the second child of the web view's parent,
		// so reordering that layout breaks this lookup.
		Button contact = (Button) ((ViewGroup) page.getParent()).getChildAt(1);
		assertEquals("Contact developer", contact.getText().toString());
		contact.performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: "));
	}

	@Test
	public void resolutionCheckBoxShowsAndSavesTheExportResolution() throws Exception
	{
		// The host is built only for its side effects: MainActivity is set up and the app data is
		// in place before the info activity reads it.
		new AppHost();
		iRAppData.getAppData().mSaveResolutionHigh = true;
		iRInfoActivity info = Robolectric.buildActivity(iRInfoActivity.class).setup().get();
		CheckBox box = (CheckBox) info.findViewById(R.id.resolutionCheckBox);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(iRAppData.getAppData().mSaveResolutionHigh);
		// Forcing the field back to true before deserializing proves the click also saved false,
		// since only the saved value can turn it false again.
		iRAppData.getAppData().mSaveResolutionHigh = true;
		assertTrue(iRAppData.getAppData().deserializeAppInfo(info));
		assertFalse(iRAppData.getAppData().mSaveResolutionHigh);
	}
}
