package com.jalvorix.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.jalvorix.R;
import com.jalvorix.superimpose.AppHost;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.ui.iRTabBar;
import com.jalvorix.views.iRTransformView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropShadowJobsTest
{
	private AppHost host;
	private MainActivity a;

	// Each test starts as a fresh process would (the app data singleton outlives a test in the sandbox),
	// with both photos loaded and the Transform tab open.
	@Before
	public void transformTabWithBothPhotos() throws Exception
	{
		host = new AppHost();
		a = host.activity;
		host.loadFromGallery(true, 1600, 800);
		host.loadFromGallery(false, 900, 1200);
		AppHost.tap(a, a.findViewById(R.id.transformButton1));
		host.frames(2);
	}

	// The Transform toolbar's merge button (third of seven columns), answered with one of the dialog's buttons.
	private void mergeDialog(int which)
	{
		AppHost.tap(a, host.toolbar(), 2.5f / 7f, 0.5f);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Merge images", shadowOf(dialog).getTitle());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Frames while the overlays' animations (driven by drawing) play out and the queued GL work runs.
	private void settle()
	{
		for (int i = 0; i < 3; i++)
		{
			AppHost.draw(a);
			host.frames(2);
		}
	}

	private iRDropShadowUI shadowUI()
	{
		return (iRDropShadowUI) AppHost.field(a, "mDropShadowUI");
	}

	@Test
	public void mergeFlattensTheForegroundIntoTheBackgroundAndGoesHome() throws Exception
	{
		iRGLImage background = iRAppData.getAppData().getBackground();
		mergeDialog(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertNull(iRAppData.getAppData().getForeground());
		assertSame(background, iRAppData.getAppData().getBackground());
		assertFalse(a.getFileStreamPath("foreground.jpg").exists());
		assertEquals(0, ((iRTabBar) a.findViewById(R.id.tab_bar)).getCurrentTabIndex());
		assertFalse(a.canSelectTab(1));
	}

	@Test
	public void dropShadowIsGeneratedFromItsSlidersAndAcceptMergesIt() throws Exception
	{
		mergeDialog(DialogInterface.BUTTON_NEUTRAL);
		settle();
		iRDropShadowUI ui = shadowUI();
		assertSame(a.findViewById(R.id.topFrameLayout), ui.getParent());
		assertNotNull(iRAppData.getAppData().mShadowTarget);
		assertEquals(1024, iRAppData.getAppData().mShadowTarget.getTargetImage().getSize().width, 0);
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_blur_slider), 0.999f, 0.5f);
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_opacity_slider), 0.001f, 0.5f);
		settle();
		assertEquals(100, iRAppData.getAppData().mShadowBlurRadius);
		assertEquals(100, ui.mDropShadowView.mShadowGenerator.runRadius);
		assertEquals(0f, iRAppData.getAppData().mShadowOpacity, 0f);

		AppHost.tap(a, a.findViewById(R.id.drop_shadow_toolbar_view), 0.5f / 7f, 0.5f);
		settle();
		assertNull(ui.getParent());
		assertNull(iRAppData.getAppData().getForeground());
		assertNull(iRAppData.getAppData().mShadowTarget);
	}

	@Test
	public void cancelRemovesTheShadowAndKeepsTheForeground() throws Exception
	{
		mergeDialog(DialogInterface.BUTTON_NEUTRAL);
		settle();
		assertNotNull(iRAppData.getAppData().mShadowTarget);
		iRDropShadowUI ui = shadowUI();
		AppHost.tap(a, a.findViewById(R.id.drop_shadow_toolbar_view), 6.5f / 7f, 0.5f);
		settle();
		assertNull(ui.getParent());
		assertNull(shadowUI());
		assertNull(iRAppData.getAppData().mShadowTarget);
		assertNotNull(iRAppData.getAppData().getForeground());
		assertFalse(((iRTransformView) AppHost.field(a, "mTransformView")).mDoNotDraw);
	}
}
