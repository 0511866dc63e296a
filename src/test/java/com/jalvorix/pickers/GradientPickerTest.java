/*
 * Exercises the gradient picker activity on its own and from the main screen. Two tests accept or
 * cancel a picker and rebuild the stored gradient with gradientBitmapFromStoredInfo. loadGradient
 * drives Home's import buttons, hands the picker's result back to MainActivity and waits for the
 * new image; two tests use it to load background and foreground, and one of them then opens the
 * drop shadow colour picker. Another test checks the order in which the rainbow view sets its hue
 * and calls its delegate.
 */
package com.jalvorix.pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.generic.iRSize;
import com.jalvorix.jalvorix.R;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.iRAppData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientPickerTest
{
	private static iRGradientPicker openPicker()
	{
		// setup takes the activity through its start-up lifecycle, and the draw comes before any
		// tap.
		iRGradientPicker picker = Robolectric.buildActivity(iRGradientPicker.class).setup().get();
		AppHost.draw(picker);
		return picker;
	}

	private static void assertColor(int expected, int actual)
	{
		// Each channel may differ by up to 3, and alpha is not compared.
		assertEquals(Color.red(expected), Color.red(actual), 3);
		assertEquals(Color.green(expected), Color.green(actual), 3);
		assertEquals(Color.blue(expected), Color.blue(actual), 3);
	}

	@Test
	public void acceptStoresVerticalTwoColoursAndAspectForTheBitmap()
	{
		iRGradientPicker picker = openPicker();
		View rainbow = picker.findViewById(R.id.color_gradient_rainbow);
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_type_vertical));
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_color1));
		// The first colour comes from a third of the way along the rainbow, expected to be green
		// below. The second comes from its very start, expected to be red.
		AppHost.tap(picker, rainbow, 1f / 3f, 0.5f);
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_color2));
		AppHost.tap(picker, rainbow, 0.001f, 0.5f);
		// Aspect slot 4 turns a width of 1600 into a height of 900, which is 16:9.
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_aspect_type4));
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_accept));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());

		Bitmap bitmap = iRGradientPicker.gradientBitmapFromStoredInfo(picker, 1600);
		assertEquals(1600, bitmap.getWidth());
		assertEquals(900, bitmap.getHeight());
		// The first colour is read at the top row and the second at the bottom row, both at the
		// middle column.
		assertColor(Color.GREEN, bitmap.getPixel(800, 0));
		assertColor(Color.RED, bitmap.getPixel(800, 899));
	}

	@Test
	public void cancelLeavesTheStoredChoice()
	{
		iRGradientPicker picker = openPicker();
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_aspect_type7));
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_accept));
		// The gradient stored by accepting slot 7 becomes the reference for the cancel below.
		Bitmap before = iRGradientPicker.gradientBitmapFromStoredInfo(picker, 1600);

		picker = openPicker();
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_type_horizontal));
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_aspect_type2));
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_rainbow), 0.5f, 0.2f);
		// Cancel comes after a type, an aspect and a colour have all been changed.
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_cancel));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		// sameAs compares size and pixels, so neither the shape nor the colours may have moved.
		assertTrue(before.sameAs(iRGradientPicker.gradientBitmapFromStoredInfo(picker, 1600)));
	}

	// Home, import, the gradient button as the user taps them; the picker is accepted with the given aspect
	// slot and its result handed back to MainActivity. Frames run until the image is loaded.
	private static void loadGradient(final AppHost host, int buttonId, int aspectId, final boolean background) throws Exception
	{
		final ShadowActivity shadow = shadowOf(host.activity);
		LinearLayout toolbar = (LinearLayout) host.activity.findViewById(R.id.toolbarLayout);
		// The first child of the toolbar's first group is Home.
		AppHost.tap(host.activity, ((ViewGroup) toolbar.getChildAt(0)).getChildAt(0));
		host.frames(1);
		AppHost.tap(host.activity, host.activity.findViewById(buttonId));
		// Each poll draws the activity and ends once a started activity for result is queued. The
		// assertion fails if the wait gives up.
		assertTrue(host.framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				AppHost.draw(host.activity);
				return shadow.peekNextStartedActivityForResult() != null;
			}
		}));
		// The queued intent must target the picker, and the picker is then built with that same
		// intent.
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(iRGradientPicker.class.getName(), intent.getComponent().getClassName());
		iRGradientPicker picker = Robolectric.buildActivity(iRGradientPicker.class, intent).setup().get();
		AppHost.draw(picker);
		AppHost.tap(picker, picker.findViewById(aspectId));
		AppHost.tap(picker, picker.findViewById(R.id.color_gradient_accept));
		// The image held before the result is kept, so the wait below ends only on a new, non-null
		// one.
		final Object before = background ? iRAppData.getAppData().getBackground() : iRAppData.getAppData().getForeground();
		// The picker's result code and data reach MainActivity as the answer to the original
		// request.
		shadow.receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(host.framesUntil(new Callable<Boolean>() {
			public Boolean call()
			{
				Object now = background ? iRAppData.getAppData().getBackground() : iRAppData.getAppData().getForeground();
				return now != null && now != before;
			}
		}));
	}

	@Test
	public void gradientsFromHomeImportBecomeTheBackgroundThenTheForeground() throws Exception
	{
		AppHost host = new AppHost();
		loadGradient(host, R.id.import_bg_gradient_button, R.id.color_gradient_aspect_type4, true);
		host.frames(1);
		iRSize size = iRAppData.getAppData().getBackground().getSize();
		// Slot 4 gives the background a 16:9 shape, within 0.01.
		assertEquals(16f / 9f, size.width / size.height, 0.01);
		// Loading the background writes both its stored image files.
		assertTrue(host.activity.getFileStreamPath("background.jpg").exists());
		assertTrue(host.activity.getFileStreamPath("backgroundFull.jpg").exists());

		loadGradient(host, R.id.import_fg_gradient_button, R.id.color_gradient_aspect_type7, false);
		host.frames(1);
		size = iRAppData.getAppData().getForeground().getSize();
		assertEquals(9f / 16f, size.width / size.height, 0.01);
		assertTrue(host.activity.getFileStreamPath("foreground.jpg").exists());
		// Tab 1 can be selected once both images are loaded.
		assertTrue(host.activity.canSelectTab(1));
	}

	@Test
	public void touchingTheRainbowSetsHueBeforeTellingTheDelegate()
	{
		iRGradientPicker picker = openPicker();
		final iRRainbowIndicatorView rainbow = (iRRainbowIndicatorView) picker.findViewById(R.id.color_gradient_rainbow);
		final StringBuilder calls = new StringBuilder();
		// The delegate logs the hue, as a percentage, at each changing call and marks the changed
		// call.
		rainbow.delegate = new iRRainbowIndicatorView.IRainbowIndicatorDelegate() {
			public void rainbowColorChanging()
			{
				calls.append("changing ").append(Math.round(rainbow.getHue() * 100)).append(' ');
			}

			public void rainbowColorChanged()
			{
				calls.append("changed");
			}
		};
		AppHost.tap(picker, rainbow, 0.75f, 0.5f);
		assertEquals(0.75f, rainbow.getHue(), 0.01f);
		// round(0.75 * 100) = 75 in the log shows the hue was already set when changing ran, and
		// that changed came after it.
		assertEquals("changing 75 changed", calls.toString());
	}

	@Test
	public void dropShadowColourPickerChangesTheShadowColour() throws Exception
	{
		AppHost host = new AppHost();
		loadGradient(host, R.id.import_bg_gradient_button, R.id.color_gradient_aspect_type1, true);
		loadGradient(host, R.id.import_fg_gradient_button, R.id.color_gradient_aspect_type1, false);
		AppHost.tap(host.activity, host.activity.findViewById(R.id.transformButton1));
		host.frames(2);
		LinearLayout toolbar = (LinearLayout) host.activity.findViewById(R.id.toolbarLayout);
		// On the Transform toolbar, child 2 of the first group opens the merge dialog. Its neutral
		// button leads to the drop shadow screen.
		AppHost.tap(host.activity, ((ViewGroup) toolbar.getChildAt(0)).getChildAt(2));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Merge images", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.frames(2);
		AppHost.draw(host.activity);
		AppHost.tap(host.activity, host.activity.findViewById(R.id.shadow_color_button));
		host.frames(1);
		AppHost.draw(host.activity);
		// The rainbow is tapped a third of the way along, the same point that gave green in the
		// gradient picker.
		AppHost.tap(host.activity, host.activity.findViewById(R.id.color_picker_rainbow), 1f / 3f, 0.5f);
		// The shadow starts black, so saturation is 0: the rainbow alone gives grey, the saturation bar the hue.
		assertColor(Color.rgb(127, 127, 127), shadowColour());
		AppHost.tap(host.activity, host.activity.findViewById(R.id.color_picker_saturation), 0.999f, 0.5f);
		assertColor(Color.GREEN, shadowColour());
	}

	private static int shadowColour()
	{
		iRAppData data = iRAppData.getAppData();
		// Each float channel is scaled by 255 and truncated, so a channel of 0.5 gives 127.
		return Color.rgb((int) (data.mShadowColorR * 255), (int) (data.mShadowColorG * 255), (int) (data.mShadowColorB * 255));
	}
}
