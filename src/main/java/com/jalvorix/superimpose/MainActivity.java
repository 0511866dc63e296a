/*
 * Runs a two-photo compositing editor in which an OpenGL surface, driven by iRSurfaceRenderer,
 * draws a foreground over a background, with a transparent iRScrollView above it for pan and zoom
 * and, per tab, an overlay view and toolbar. Most UI actions only raise an mNeed* flag and cover
 * the app with a message. On every frame, the renderer's updateImageBeforeDraw callback consumes
 * those flags in a fixed order on the GL thread under mMasterLock, then posts view changes back
 * with runOnUiThread. Photos come from the gallery, the camera or a gradient picker, pass through
 * a crop activity, and reach the GL thread through the static bitmapToCrop and bitmapToLoad
 * fields. Shared editing state lives in the object returned by iRAppData.getAppData(), and a
 * licence check runs last in onCreate.
 */
package com.jalvorix.superimpose;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRSurfaceRenderer;
import com.jalvorix.library.iRMaskBrowser;
import com.jalvorix.library.iRMaskLibrary;
import com.jalvorix.misc.SecurePreferences;
import com.jalvorix.misc.iRBlendInfoAnimator;
import com.jalvorix.misc.iRBlendInfoUndoRedo;
import com.jalvorix.misc.iRZoomAnimator;
import com.jalvorix.pickers.iRCropRectPicker;
import com.jalvorix.pickers.iRGradientPicker;
import com.jalvorix.shadow.iRDropShadowUI;
import com.jalvorix.jalvorix.R;
import com.jalvorix.ui.iRExportView;
import com.jalvorix.ui.iRFilterTabController;
import com.jalvorix.ui.iRFilterToolbar;
import com.jalvorix.ui.iRHomeTabController;
import com.jalvorix.ui.iRHomeToolbar;
import com.jalvorix.ui.iRMaskTabController;
import com.jalvorix.ui.iRMaskToolbar;
import com.jalvorix.ui.iRRGBFilterSettings;
import com.jalvorix.ui.iRTabBar;
import com.jalvorix.ui.iRTabController;
import com.jalvorix.ui.iRTransformTabController;
import com.jalvorix.ui.iRTransformToolbar;
import com.jalvorix.views.iRAppCoverView;
import com.jalvorix.views.iRInfoView;
import com.jalvorix.views.iRMaskView;
import com.jalvorix.views.iRScrollView;
import com.jalvorix.views.iRSplashScreenView;
import com.jalvorix.views.iRTransformView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Acts as the delegate for the renderer, the transform and mask overlays, the tab bar, the scroll
 * view, the splash screen and the drop-shadow UI, so all of their callbacks come back to this one
 * activity.
 */
public class MainActivity extends Activity implements iRSurfaceRenderer.IBlendRendererDelegate, iRTransformView.ITransformViewDelegate, iRMaskView.IMaskViewDelegate, iRTabBar.ITabBarDelegate, iRScrollView.IScrollViewDelegate, iRSplashScreenView.ISplashScreenDelegate, iRDropShadowUI.IDropShadowDelegate
{
    /**
     * Static handle returned by getActivity() and set in initVariables. It points at the most
     * recently created instance, and the GL-thread runnables use it as the context for new views.
     */
    private static MainActivity mMainActivity;
    private iRFilterToolbar mFilterToolbar;
	private iRTabBar mTabBar;
	private iRFilterTabController mFilterTabController;
	private iRMaskView mMaskView;
	private iRTransformView mTransformView;
	private iRMaskToolbar mMaskToolbar;
	private iRTransformToolbar mTransformToolbar;
	private iRHomeToolbar mHomeToolbar;
	private LinearLayout.LayoutParams mToolbarParams;
	private iRTransformTabController mTransformTabController;
	private iRMaskTabController mMaskTabController;
	private iRHomeTabController mHomeTabController;
	private LinearLayout mToolbarLayout;
	private iRRGBFilterSettings mRGBView;
	private iRScrollView mScrollView;
	/**
	 * These request flags are raised on the UI thread and read and cleared by a step of
	 * updateImageBeforeDraw. Each request is therefore carried out on a later frame, not at once.
	 */
	private boolean mNeedFlipForeground;
	private boolean mNeedSwapImages;
	private boolean mNeedBlurForeground;
	private boolean mNeedBlurBackground;
	private boolean mNeedReloadSession;
	private boolean mNeedLoadMask;
	private int mMaskIndexToLoad;
	private FrameLayout mFrameLayout;
	private iRBlendInfoAnimator mBlendInfoAnimator;
	private iRZoomAnimator mZoomAnimator;
	private boolean mNeedExport;
	private boolean mNeedsShare;
	private static Uri mMakePhotoUri;
	private GLSurfaceView mGLSurfaceView;
	private iRSplashScreenView mSplashScreen;
	private iRSurfaceRenderer mBlendRenderer;
	private boolean mFreshSession;
	private boolean mNeedCleanMask;
	private boolean mPauseBlendInfoUpdates;
	private boolean mNeedMerge;
	private iRDropShadowUI mDropShadowUI;
	private boolean mNeedCancelShadow;
	private boolean mNeedAcceptMask;
	private boolean mNeedDeleteSession;
	private iRExportView mExportView;
	private File mShareImageFile;
	private boolean mNeedUpdateShadowColor;
	private boolean mNeedSaveMask;
	/**
	 * Lock taken by the four tab-switch methods and by the whole per-frame GL pass, so overlay
	 * views are never added or removed while a frame is reading them.
	 */
	private final Object mMasterLock = new Object();
	/**
	 * These public counters are written only in updateImageBeforeDraw and in loadImageFromContent.
	 * openGLLoopState holds the number of the last per-frame step the pass entered, from 1 to 21.
	 */
	public int maxTextureSizeComputedA = 0;
	public int openGLLoopCountA = 0;
	public int maxTextureSizeComputedB = 0;
	public int openGLLoopCountB = 0;
	public int openGLLoopState = 0;	
	public int debugLoadImageType = 0;
	public int maxTextureBeforeCall;
	public int maxImageSizeBeforeCall;
	private boolean mNeedSaveMaskedPNG;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Each source
	 * of images or data has its own code.
	 */
	private static int RESULT_LOAD_IMAGE_FROM_CONTENT = 1;
	private static int RESULT_LOAD_IMAGE_FROM_CAMERA = 2;
	private static int RESULT_LOAD_MASK = 3;
	private static int RESULT_REQUEST_SHARE = 4;
	private static int RESULT_LOAD_IMAGE_FROM_GRADIENT = 5;
	private static int RESULT_CROP_IMAGE = 6;
	/**
	 * A decoded image waits here for the GL thread, which routes it to the background or the
	 * foreground in loadImageIfRequired and then sets the field back to null.
	 */
	private static Bitmap bitmapToLoad;
	/**
	 * Full-size decoded image held while the crop activity runs. cropImageMain turns it into
	 * bitmapToLoad and clears it.
	 */
	private static Bitmap bitmapToCrop;
	/**
	 * Volatile because it is set on the UI thread when a picker is launched and read later on the
	 * GL thread. It decides whether bitmapToLoad becomes the background or the foreground.
	 */
	private static volatile boolean isLoadingBackground = true;
	
	public static MainActivity getActivity()
	{
		return mMainActivity;
	}
    
	/**
	 * setupUI must run before setupGLSurface and setupScrollView because it looks up mFrameLayout,
	 * which both of them add to. A FrameLayout stacks children in the order they are added, so the
	 * scroll view lies above the GL view, and the splash screen, added only when no background is
	 * loaded, lies above both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initFlurry();
		checkMemory();
		initVariables();
		setupUI();
		setupGLSurface();
		setupScrollView();
		if (iRAppData.getAppData().getBackground() == null)
		{
			mSplashScreen = new iRSplashScreenView(this);
			mSplashScreen.mDelegate = this;
			mFrameLayout.addView(mSplashScreen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		setupLicensing();
	}

	private void initFlurry()
	{
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Clears the shared app data and the cached GL programs, then registers this instance with the
	 * static cover and info views. It reads the display density into iRAppData and restores saved
	 * settings. mNeedCancelShadow starts true, so the first frame clears any leftover shadow
	 * target.
	 */
	private void initVariables()
	{
		iRAppData.getAppData().resetAppData();
		iRGLImage.resetPrograms();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mFreshSession = true;
        mMainActivity = this;
        iRAppCoverView.mActivity = this;
        iRAppCoverView.mCoverView = null;
        iRInfoView.mActivity = this;
        iRInfoView.mInfoView = null;
        iRAppData.mViewModeForeground = false;
        iRAppData.mDipConvertFactor = getResources().getDisplayMetrics().density;
        iRAppData.getAppData().deserializeAppInfo(this);  
        mNeedAcceptMask = false;
        mNeedBlurForeground = false;
        mNeedBlurBackground = false;
        mNeedFlipForeground = false;
        mNeedSwapImages = false;
        mNeedDeleteSession = false;
        mNeedSaveMask = false;
        mNeedCancelShadow = true;
        mNeedSaveMaskedPNG = false;
	}

	private void checkMemory()
	{
	}

	/**
	 * The colour has alpha 0, so the view is fully transparent and the GL drawing shows through
	 * it. It still takes touches, and its contentOffset and zoomScale are read on every frame.
	 */
	private void setupScrollView()
	{
		mScrollView = new iRScrollView(this);
		mScrollView.mDelegate = this;
		mScrollView.setBackgroundColor(Color.argb(0, 130, 0, 255));
		mFrameLayout.addView(mScrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0. When
	 * ES 2.0 is missing, no renderer or GL view is created. Continuous render mode is what makes
	 * updateImageBeforeDraw run on every frame, and the per-frame flag polling depends on it.
	 */
	private void setupGLSurface()
	{
		mGLSurfaceView = new GLSurfaceView(this);
		// Check if the system supports OpenGL ES 2.0.
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		if (supportsEs2)
		{
			// Request an OpenGL ES 2.0 compatible context.
			mGLSurfaceView.setEGLContextClientVersion(2);
			// Assign our renderer.
			mBlendRenderer = new iRSurfaceRenderer();
			mBlendRenderer.setDelegate(this);
			// Asks for 8 bits each of red, green and blue, with no alpha, depth or stencil buffer.
			mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 0,  0, 0); 		
			mGLSurfaceView.setRenderer(mBlendRenderer);	
			mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			mFrameLayout.addView(mGLSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Drops two layout buttons and builds the shared toolbar layout parameters. It wires each tab
	 * controller to the frame layout and each toolbar to its controller, shows the home toolbar
	 * first and takes the tab bar's callbacks.
	 */
	private void setupUI()
	{
		mToolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
		Button backgroundButton = (Button) findViewById(R.id.backgroundButton);
		Button foregroundButton = (Button) findViewById(R.id.foregroundButton);
		
		mToolbarLayout.removeView(backgroundButton);
		mToolbarLayout.removeView(foregroundButton);
		final float scale = getResources().getDisplayMetrics().density;
		
		// The zero width and weight 1 let the toolbar fill the row. The height is 50 dp rounded to
		// pixels; at density 2.0 that is (int)(100 + 0.5) = 100 px.
		final int dipWidth = (int) (0 * scale + 0);
		final int dipHeight = (int) (50 * scale + 0.5f);

		mToolbarParams = new LinearLayout.LayoutParams(dipWidth, dipHeight, 1);
		mToolbarParams.weight = 1;
		mToolbarParams.gravity = Gravity.BOTTOM;
		
		mFrameLayout = (FrameLayout) findViewById(R.id.frameLayout1);
		mFrameLayout.setFocusable(true);
	
		mHomeTabController = new iRHomeTabController(this);
		mHomeTabController.mContainerLayout = mFrameLayout;
		mHomeTabController.mActivity = this;
		
		mTransformTabController = new iRTransformTabController(this);
		mTransformTabController.mContainerLayout = mFrameLayout;
		mTransformTabController.mActivity = this;
		
		mMaskTabController = new iRMaskTabController(this);
		mMaskTabController.mContainerLayout = mFrameLayout;
		mMaskTabController.mActivity = this;
		
		mFilterTabController = new iRFilterTabController(this);
		mFilterTabController.mContainerLayout = mFrameLayout;
		mFilterTabController.mActivity = this;
		
		mHomeToolbar = new iRHomeToolbar(this);
		mHomeToolbar.delegate = mHomeTabController;
		
		mTransformToolbar = new iRTransformToolbar(this);
		mTransformToolbar.delegate = mTransformTabController;
		
		mMaskToolbar = new iRMaskToolbar(this);
		mMaskToolbar.delegate = mMaskTabController;
		
		mFilterToolbar = new iRFilterToolbar(this);
		mFilterToolbar.delegate = mFilterTabController;
		
		mToolbarLayout.addView(mHomeToolbar, mToolbarParams);
		
		mTabBar = (iRTabBar) findViewById(R.id.tab_bar);
		mTabBar.delegate = this;
	}
	
    /**
     * Starts an analytics session for each visible period. onStop ends it.
     */
    @Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.setLogEvents(true);
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is ever shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}
	
    /**
     * Locks both the instance and mMasterLock, so a switch never overlaps a frame. It asks the GL
     * pass to reset the mask target and refresh the shadow colour, leaves foreground-only view
     * mode, and removes all overlay views, since the home tab has none.
     */
    public synchronized void onHome()
    {
    	synchronized (mMasterLock)
    	{
    		mNeedCleanMask = true;
    		mNeedUpdateShadowColor = true;
    		
    		iRAppData.mViewModeForeground = false;

    		mToolbarLayout.removeAllViews();
    		mToolbarLayout.addView(mHomeToolbar, mToolbarParams);
    	
    		removeViewAndControllerExcept(null, mHomeTabController);
    		mHomeTabController.enterTab();
    		mHomeTabController.viewCreated();
    	}
    }
    
    /**
     * Keeps the current transform view if there is one and removes the other overlays. A kept view
     * is re-synced from the stored blend info, but only when it can report blend info of its own;
     * a new view gets its state later through transformViewSized.
     */
    public synchronized void onTransform()
    {
    	synchronized (mMasterLock)
    	{
    		mNeedCleanMask = true;
    		mNeedUpdateShadowColor = true;
    		
    		iRAppData.mViewModeForeground = false;

    		mToolbarLayout.removeAllViews();
    		mToolbarLayout.addView(mTransformToolbar, mToolbarParams);
    	
    		removeViewAndControllerExcept(mTransformView, mTransformTabController);
    		mTransformTabController.enterTab();
    		if (mTransformView == null)
    		{
    			mTransformView = new iRTransformView(this);
    			mTransformView.setDelegate(this);
    		}
    		else
    		{
    			final RectF rect = mBlendRenderer.getImageRect();
    			final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
    			final iRBlendInfo info = mTransformView.getBlendInfo(rect, offset, mScrollView.zoomScale);
    			if (info != null)
    				mTransformView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
    		}
    		// the view may still be attached; detach it before adding it again
    		if (mTransformView.getParent() != null)
    			mFrameLayout.removeView(mTransformView);
    		mFrameLayout.addView(mTransformView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    		mTransformTabController.viewCreated();
    	}
    }

    /**
     * Unlike the other tabs, it sets neither mNeedCleanMask nor mViewModeForeground, so the mask
     * target and the view mode stay as they were while masking. A kept mask view is re-synced from
     * the stored blend info when that info exists.
     */
    public synchronized void onMask()
    {
    	synchronized (mMasterLock)
    	{
    		mNeedUpdateShadowColor = true;
    		mToolbarLayout.removeAllViews();
    		mToolbarLayout.addView(mMaskToolbar, mToolbarParams);
    		mMaskToolbar.willBecomeVisible();
    	
    		removeViewAndControllerExcept(mMaskView, mMaskTabController);
    		mMaskTabController.enterTab();
    		if (mMaskView == null)
    		{
    			mMaskView = new iRMaskView(this);
    			mMaskView.setDelegate(this);
    		}
    		else
    		{
    			final RectF rect = mBlendRenderer.getImageRect();
    			final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
    			final iRBlendInfo info = iRAppData.getAppData().getBlendInfo();
    			if (info != null)
    				mMaskView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
    		}
    		// the view may still be attached; detach it before adding it again
    		if (mMaskView.getParent() != null)
    			mFrameLayout.removeView(mMaskView);
    		mFrameLayout.addView(mMaskView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    		mMaskTabController.viewCreated();
    	}
    }

    /**
     * The filter tab has no overlay view. Like home, it resets the mask target on the next frame
     * and leaves foreground-only view mode.
     */
    public synchronized void onFilter()
    {
    	synchronized (mMasterLock)
    	{
    		mNeedCleanMask = true;
    		
    		iRAppData.mViewModeForeground = false;

    		mToolbarLayout.removeAllViews();
    		mToolbarLayout.addView(mFilterToolbar, mToolbarParams);
    	
    		removeViewAndControllerExcept(null, mFilterTabController);
    		mFilterTabController.enterTab();
    		mFilterTabController.viewCreated();
    	}
    }
 
    /**
     * Detaches and forgets each of the mask, transform and RGB views unless it is the one given. A
     * null argument removes all three, and the mask view gets willDestroy first. Every controller
     * except the one given then gets leaveTab, and the caller calls enterTab on the kept one.
     */
    private void removeViewAndControllerExcept(final View view, final iRTabController controller)
    {
		if (view != mMaskView)
		{
			if (mMaskView != null)
			{
				mMaskView.willDestroy();
				mFrameLayout.removeView(mMaskView);
				mMaskView = null;
			}
		}
		if (view != mTransformView)
		{
			if (mTransformView != null)
			{
				mFrameLayout.removeView(mTransformView);
				mTransformView = null;
			}
		} 
		if (view != mRGBView)
		{
			if (mRGBView != null)
			{
				mFrameLayout.removeView(mRGBView);
				mRGBView = null;
			}
		}
		if (controller != mHomeTabController)
			mHomeTabController.leaveTab();
		if (controller != mTransformTabController)
			mTransformTabController.leaveTab();
		if (controller != mMaskTabController)
			mMaskTabController.leaveTab();
		if (controller != mFilterTabController)
			mFilterTabController.leaveTab();
    }
    
	/**
	 * The chooser result comes back in onActivityResult under RESULT_LOAD_IMAGE_FROM_CONTENT.
	 * isLoadingBackground is set now because that is the only thing the GL pass later uses to know
	 * where the bitmap goes.
	 */
	public void onBackgroundFromGallery()
	{
		isLoadingBackground = true;
		debugLoadImageType = 1;
    	Intent i = new Intent();
    	i.setType("image/*");
    	i.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(Intent.createChooser(i, "Select Background"), RESULT_LOAD_IMAGE_FROM_CONTENT);
	}
	
	/**
	 * Needs a background first; without one it does nothing. If the current foreground has any
	 * pixel that is not fully opaque, a dialog asks first: Replace loads normally, "keep this
	 * mask" also sets retainOldMaskInNewForeground, and Cancel does nothing. The flag is reset to
	 * false at the start of each call.
	 */
	public void onForegroundFromGallery()
	{
		iRAppData.getAppData().retainOldMaskInNewForeground = false;
		if (iRAppData.getAppData().getBackground() == null)
		{
			return;
		}
		
		if (iRAppData.getAppData().getForeground() != null && foregroundHasMask())
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Replace foreground");
			alertDialog.setMessage("The foreground has a mask. Do you want to replace it anyway?");
			// A local listener class shared by all three dialog buttons. It tells them apart by
			// the button constant passed to onClick.
			class alertDialogOnClickListener implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
				    case DialogInterface.BUTTON_NEUTRAL:
						iRAppData.getAppData().retainOldMaskInNewForeground = true;
						startLoadForegroundFromGallery();
				    	break;
				    case DialogInterface.BUTTON_POSITIVE:
						startLoadForegroundFromGallery();
				    	break;
				    default:
				    	break;
					}
				}
			};
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Replace", new alertDialogOnClickListener());
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Replace but keep this mask", new alertDialogOnClickListener());
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new alertDialogOnClickListener()); 
	
			alertDialog.show();
		}
		else
			startLoadForegroundFromGallery();
	}
	
	/**
	 * Marks the coming bitmap as the foreground, then opens the same chooser and request code as
	 * the background path.
	 */
	private void startLoadForegroundFromGallery()
	{
		isLoadingBackground = false;
		debugLoadImageType = 2;
    	Intent i = new Intent();
    	i.setType("image/*");
    	i.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(Intent.createChooser(i, "Select Foreground"), RESULT_LOAD_IMAGE_FROM_CONTENT);
	}
	
	/**
	 * The gradient picker's result carries no image. loadImageFromGradient rebuilds the bitmap
	 * from info the picker has stored.
	 */
	public void onBackgroundFromGradient()
	{
		isLoadingBackground = true;
		debugLoadImageType = 3;
		Intent i = new Intent(this, iRGradientPicker.class);
		startActivityForResult(i, RESULT_LOAD_IMAGE_FROM_GRADIENT);
	}
	
	/**
	 * Same guard and mask dialog as onForegroundFromGallery, but the chosen action opens the
	 * gradient picker.
	 */
	public void onForegroundFromGradient()
	{
		iRAppData.getAppData().retainOldMaskInNewForeground = false;
		if (iRAppData.getAppData().getBackground() == null)
		{
			return;
		}
		
		if (iRAppData.getAppData().getForeground() != null && foregroundHasMask())
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Replace foreground");
			alertDialog.setMessage("The foreground has a mask. Do you want to replace it anyway?");
			class alertDialogOnClickListener implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
				    case DialogInterface.BUTTON_NEUTRAL:
						iRAppData.getAppData().retainOldMaskInNewForeground = true;
						startLoadForegroundFromGradient();
				    	break;
				    case DialogInterface.BUTTON_POSITIVE:
						startLoadForegroundFromGradient();
				    	break;
				    default:
				    	break;
					}
				}
			};
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Replace", new alertDialogOnClickListener());
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Replace but keep this mask", new alertDialogOnClickListener());
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new alertDialogOnClickListener()); 
	
			alertDialog.show();
		}
		else
			startLoadForegroundFromGradient();
	}
	
	private void startLoadForegroundFromGradient()
	{
		isLoadingBackground = false;
		debugLoadImageType = 4;
		Intent i = new Intent(this, iRGradientPicker.class);
		startActivityForResult(i, RESULT_LOAD_IMAGE_FROM_GRADIENT);
	}
	
	/**
	 * The camera writes to a fixed file whose URI is kept in a static field, because
	 * onActivityResult reads it back from there instead of from the result intent. The camera
	 * starts only if some activity can handle the capture intent.
	 */
	public void onBackgroundFromCamera()
	{
		isLoadingBackground = true;
		debugLoadImageType = 5;
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = createCameraOutputImageFile();
		mMakePhotoUri = Uri.fromFile(f);
		i.putExtra(MediaStore.EXTRA_OUTPUT, mMakePhotoUri);
		if (i.resolveActivity(getPackageManager()) != null)
			startActivityForResult(i, RESULT_LOAD_IMAGE_FROM_CAMERA);
	}
	
	/**
	 * Requires a background like the other foreground loaders. Unlike them, it never shows the
	 * replace-mask dialog.
	 */
	public void onForegroundFromCamera()
	{
		iRAppData.getAppData().retainOldMaskInNewForeground = false;
		if (iRAppData.getAppData().getBackground() == null)
		{
			return;
		}
			
		isLoadingBackground = false;
		debugLoadImageType = 6;
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = createCameraOutputImageFile();
		mMakePhotoUri = Uri.fromFile(f);
		i.putExtra(MediaStore.EXTRA_OUTPUT, mMakePhotoUri);
		if (i.resolveActivity(getPackageManager()) != null)
			startActivityForResult(i, RESULT_LOAD_IMAGE_FROM_CAMERA);
	}
	
  /**
   * Always the same Pictures/superimposeCamera.jpg file, so each shot overwrites the last one.
   * createNewFile leaves an existing file in place, and a failure is only printed while the File
   * is still returned.
   */
  private File createCameraOutputImageFile ()
  {
	    File f = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), "superimposeCamera.jpg");
	    try
	    {
	    	f.createNewFile();
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return f;
  }
	
	/**
	 * Reads the MediaStore orientation column for the URI. It returns 0 for a null cursor or an
	 * empty result, and the finally block closes the cursor even when the value is returned from
	 * inside the try.
	 */
	public static int getOrientation(Context context, Uri photoUri)
	{
	    Cursor cursor;
	    cursor = context.getContentResolver().query(photoUri,
	                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
	                    null,
	                    null,
	                    null);

	    if (cursor == null)
	        return 0;

	    try
	    {
	        if (cursor.moveToFirst())
	            return cursor.getInt(0);
	    }
	    finally
	    {
	        cursor.close();
	    }


	    return 0;
	}
	
	/**
	 * Turns the EXIF orientation tag into clockwise degrees. Only the three pure rotations map to
	 * 90, 180 or 270; normal, missing and mirrored values all give 0.
	 */
	private int resolveBitmapOrientation(final File bitmapFile) throws IOException
	{
		int rotation = 0;
		final ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
		final int exifOrientation = exif.getAttributeInt(
				ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
		}
		return rotation;
	}
	
	/**
	 * Writes a JPEG at quality 100 to a Superimpose folder on external storage, naming it with the
	 * current millisecond time so names do not collide. It then adds the path to MediaStore so the
	 * gallery lists it. Any exception is printed and reported to the user.
	 */
	public void exportImageAndMakeVisible(Bitmap image)
	{
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "Superimpose");
			if (dir.exists() == false)
			{
				dir.mkdir();
			}
			
			File outputFile = new File(dir, "Superimposed" + System.currentTimeMillis() + ".jpg");
			FileOutputStream os = new FileOutputStream(outputFile);
			image.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, outputFile.getAbsolutePath());
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			iRInfoView.showInfo("Unable to save the image");
		}
	}
	
	/**
	 * Same as exportImageAndMakeVisible but as PNG, which keeps the alpha channel of the masked
	 * foreground. PNG compression is lossless, so the quality value has no effect.
	 */
	private void exportImageAndMakeVisiblePNG(Bitmap image)
	{
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "Superimpose");
			if (dir.exists() == false)
			{
				dir.mkdir();
			}
			
			File outputFile = new File(dir, "Superimposed" + System.currentTimeMillis() + ".png");
			FileOutputStream os = new FileOutputStream(outputFile);
			image.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, outputFile.getAbsolutePath());
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			iRInfoView.showInfo("Unable to save the image");
		}
	}
	
	/**
	 * Shows the cover at once, then does the work on a Timer thread after 50 ms so the cover can
	 * draw first. Cancelling the timer inside its own task ends the timer thread after this one
	 * run.
	 */
	private void loadImageFromGradientWrapper()
	{
		iRAppCoverView.coverAppWithMessage("Loading...");
		
		final Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
		    public void run() {
		    	timer.cancel();
				loadImageFromGradient();
		    }
		}, 50);		
	}
	
	/**
	 * Makes the gradient at the full texture limit, or at half when high resolution is off (4096
	 * or 2048). The GL pass loads bitmapToLoad and removes the cover; this method only removes the
	 * splash screen, on the UI thread.
	 */
	private void loadImageFromGradient()
	{
		bitmapToLoad = iRGradientPicker.gradientBitmapFromStoredInfo(this, iRAppData.getAppData().mSaveResolutionHigh ? iRAppData.kMaxTextureSize : iRAppData.kMaxTextureSize / 2);
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mSplashScreen != null)
				{
					mFrameLayout.removeView(mSplashScreen);
					mSplashScreen = null;
				}
			}
		});	
	}
	
	/**
	 * Waits 5000 ms instead of 50 while kMaxTextureSize is still 0, which means the GL pass has
	 * not yet read the device limit that loadImageFromContent uses to size the decode. An
	 * exception is reported, logged to analytics and clears the cover.
	 */
	private void loadImageFromContentWrapper(final Uri selectedImage)
	{
		iRAppCoverView.coverAppWithMessage("Loading...");

		final Timer timer = new Timer();
		
		int wait = 50;
		if (iRAppData.kMaxTextureSize  == 0)
			wait = 5000;
		timer.schedule(new TimerTask() {
		    public void run() {
		    	timer.cancel();
		    	try
		    	{
		    		loadImageFromContent(selectedImage);
		    	}
				catch (Exception e)
				{			
					iRInfoView.showInfo("Unable to load this image");
				    Map<String, String> themap = new HashMap<String, String>();
				    themap.put("Failed", "true");
					FlurryAgent.logEvent("Get uri failed", themap);
					iRAppCoverView.uncoverApp();
					return;
				}
		    }
		}, wait);		
	}
	
	/**
	 * Decodes the picked URI within the size limit and applies the orientation. It writes a
	 * preview for iRCropRectPicker and returns; the real load goes on in cropImageMain. Only when
	 * launching the cropper throws does the uncropped bitmap go straight to bitmapToLoad and the
	 * splash screen come down here.
	 */
	private void loadImageFromContent(final Uri selectedUri)
	{
		int maxSize;
		if (iRAppData.getAppData().mSaveResolutionHigh)
			maxSize = iRAppData.kMaxTextureSize;
		else
			maxSize = iRAppData.kMaxTextureSize / 2;
		try
		{
			// The MediaStore value is the fallback. It is replaced by the file's EXIF orientation
			// whenever the URI path names an existing local file, as with the camera output.
			int rotation = getOrientation(this, selectedUri);
			
			// prefer the EXIF orientation when the URI points to a local file
			String path = selectedUri.getPath();
			if (path != null)
			{
				File f = new File(path);
				if(f.exists())
				{
					rotation = resolveBitmapOrientation(f);
				}
			}
			
			// Records the texture and image limits used for this decode in public fields.
			maxTextureBeforeCall = iRAppData.kMaxTextureSize;
			maxImageSizeBeforeCall = maxSize;
			bitmapToCrop = iRUtility.decodeBitmapFileWithMaxSize(this, selectedUri, maxSize, rotation);
			
			// A null decode is explained by iRUtility.fileNotFound: either the file is missing or
			// memory ran out. Either way the URI is logged and the cover removed, and nothing is
			// loaded.
			if (bitmapToCrop == null)
			{
				if (iRUtility.fileNotFound == true)
					iRInfoView.showInfo("This picture does not exist");
				else
					iRInfoView.showInfo("Not enough memory, please try restarting");
				String uriString = selectedUri.toString();
				if (uriString == null)
					uriString = "NULL";
			    Map<String, String> themap = new HashMap<String, String>();
			    themap.put("Picture Path", uriString);
				FlurryAgent.logEvent("Load content failed", themap);
				iRAppCoverView.uncoverApp();
				return;
			}
			
			boolean cropFailed = false;
			try {
				final Intent i = new Intent(this, iRCropRectPicker.class);
            	// The cropper gets a preview whose size comes from iRUtility.getMaxSizeForMaxDim
            	// with 1024, saved privately as imageForCropper. It also gets the full size as
            	// "width height", for example "3000 2000", formatted with Locale.US so the digits
            	// parse back the same way.
            	iRSize size = iRUtility.getMaxSizeForMaxDim(1024, new iRSize(bitmapToCrop.getWidth(), bitmapToCrop.getHeight()));
				Bitmap previewCrop = iRUtility.scaleBitmap(bitmapToCrop, size.width, size.height);
				FileOutputStream out = openFileOutput("imageForCropper", Context.MODE_PRIVATE);
				previewCrop.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				
				final String imageSize = String.format(Locale.US, "%d %d", bitmapToCrop.getWidth(), bitmapToCrop.getHeight());
				i.putExtra("imageSize", imageSize);
				startActivityForResult(i, RESULT_CROP_IMAGE);
			}
			catch (Exception ex)
			{
				cropFailed = true;
				ex.printStackTrace();
				bitmapToLoad = bitmapToCrop;
				bitmapToCrop = null;
			}

			// After a successful launch, the rest is left to onActivityResult and cropImageMain.
			// Only the fallback path continues to remove the splash screen.
			if (cropFailed == false)
				return;
		}
		catch (Exception e)
		{			
			iRInfoView.showInfo("Not enough memory, please try restarting");
			String uriString = selectedUri.toString();
			if (uriString == null)
				uriString = "NULL";
		    Map<String, String> themap = new HashMap<String, String>();
		    themap.put("Picture Path", uriString);
			FlurryAgent.logEvent("Load content exception", themap);
			iRAppCoverView.uncoverApp();
			return;
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mSplashScreen != null)
				{
					mFrameLayout.removeView(mSplashScreen);
					mSplashScreen = null;
				}
			}
		});		
	}

	/**
	 * Runs the crop off the UI thread after 50 ms on a one-shot Timer, the same way the load
	 * wrappers do.
	 */
	private void cropImageWrapper(final String cropRect)
	{
		final Timer timer = new Timer();
			
		timer.schedule(new TimerTask() {
		    public void run() {
		    	timer.cancel();
		    	cropImageMain(cropRect);
		    }
		}, 50);		
	}
	
	/**
	 * The crop result is four space-separated fractions of the full image: left, top, width and
	 * height. For example, "0.25 0 0.5 1" on a 2000x1000 bitmap gives left 500, top 0, width 1000
	 * and height 1000, truncated to ints.
	 */
	private void cropImageMain(String cropRect)
	{
		Scanner scanner = new Scanner(cropRect);
		scanner.useLocale(Locale.US);
		scanner.useDelimiter(" ");
		
		float leftf   = scanner.nextFloat();
		float topf    = scanner.nextFloat();
		float widthf  = scanner.nextFloat();
		float heightf = scanner.nextFloat();
		// The full-frame rectangle 0 0 1 1 reuses the decoded bitmap without copying. Any other
		// rectangle makes a sub-bitmap and recycles the source.
		if (leftf == 0 && topf == 0 && widthf == 1 && heightf == 1)
		{
			bitmapToLoad = bitmapToCrop;
		}	
		else
		{
			leftf *= bitmapToCrop.getWidth();
			topf *= bitmapToCrop.getHeight();
			widthf *= bitmapToCrop.getWidth();
			heightf *= bitmapToCrop.getHeight();
			bitmapToLoad = Bitmap.createBitmap(bitmapToCrop, (int)leftf, (int)topf, (int)widthf, (int)heightf);
			bitmapToCrop.recycle();
		}
		bitmapToCrop = null;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mSplashScreen != null)
				{
					mFrameLayout.removeView(mSplashScreen);
					mSplashScreen = null;
				}
			}
		});		
	}

	/**
	 * Sends each result to its loader by request code. A failed or cancelled gallery or camera
	 * pick starts nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
    	
			
		if (requestCode == RESULT_LOAD_IMAGE_FROM_CONTENT)
		{
			if (resultCode == RESULT_OK)
				try
				{
					// getData() on a null intent throws, and the catch turns that into a message
					// and a cleared cover.
					Uri selectedImage = data.getData();
					loadImageFromContentWrapper(selectedImage);
				}
				catch (Exception e)
				{			
					iRInfoView.showInfo("Unable to load this image");
				    Map<String, String> themap = new HashMap<String, String>();
				    themap.put("Failed", "true");
					FlurryAgent.logEvent("Get uri failed", themap);
					iRAppCoverView.uncoverApp();
				}
		}
		else if (requestCode == RESULT_LOAD_IMAGE_FROM_CAMERA && resultCode == RESULT_OK)
		{
			// The camera result is read from the URI saved when the capture started, not from the
			// returned intent.
			loadImageFromContentWrapper(mMakePhotoUri);
		}
		else if (requestCode == RESULT_REQUEST_SHARE)
		{
			// The temporary share file is deleted when the share chooser returns, whatever its
			// result.
			if (mShareImageFile != null)
			{
				mShareImageFile.delete();
				mShareImageFile = null;
			}
		}
		else if (requestCode == RESULT_LOAD_MASK && resultCode == RESULT_OK && data != null)
		{
			// The index of the chosen library mask is kept. After 500 ms on the main thread, the
			// GL pass is asked to load it and the cover is shown.
			mMaskIndexToLoad = data.getExtras().getInt(iRMaskBrowser.kMaskIndexKey);
			android.os.Handler handler = new android.os.Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mNeedLoadMask = true;
			    	iRAppCoverView.coverAppWithMessage("Loading...");
				}
			}, 500);
		}
		else if (requestCode == RESULT_LOAD_IMAGE_FROM_GRADIENT)
		{
			if (resultCode == RESULT_OK)
			{
				loadImageFromGradientWrapper();
			}
		}
		else if (requestCode == RESULT_CROP_IMAGE)
		{
			if (resultCode == RESULT_OK)
			{
				String cropRect = data.getExtras().getString("cropRect");
				cropImageWrapper(cropRect);
			}
			else
			{
				// A cancelled crop leaves no bitmap to load, so the cover shown by
				// loadImageFromContentWrapper is removed here.
				iRAppCoverView.uncoverApp();
			}
		}
	}

	/**
	 * On the first frame after creation, if the restored app data already reports a foreground or
	 * background, the saved session images are loaded once. A pending bitmapToLoad then goes to
	 * the background or the foreground, is cleared, and the cover is removed.
	 */
	private void loadImageIfRequired()
	{
		if (mFreshSession && (iRAppData.getAppData().getForeground() != null || iRAppData.getAppData().getBackground() != null))
		{
			mFreshSession = false;
			iRAppData.getAppData().loadImagesIfExists(this);
		}
		if (bitmapToLoad != null)
		{
			if (isLoadingBackground)
			{
				iRAppData.getAppData().loadBackground(this, bitmapToLoad);
				
			}
			else
			{
				if (iRAppData.getAppData().getBackground() == null)
				{
				    // Marks in debugLoadImageType, by adding 10, that a foreground was loaded
				    // while no background existed.
				    debugLoadImageType += 10;
				}
				iRAppData.getAppData().loadForeground(this, bitmapToLoad);
			}
			
			bitmapToLoad = null;
			
			iRAppCoverView.uncoverApp();
			if (iRAppData.getAppData().getForeground() == null)
				iRInfoView.showInfo("Now load a foreground image");
		}
	}
	
	
	/**
	 * The flag is cleared before the load so a later frame cannot load the mask twice. The splash
	 * screen and the cover are then removed on the UI thread.
	 */
	private void loadMaskIfRequired()
	{
		if (mNeedLoadMask)
		{
			mNeedLoadMask = false;
			iRAppData.getAppData().loadFromMaskLibraryAtIndex(this, mMaskIndexToLoad);

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (mSplashScreen != null)
					{
						mFrameLayout.removeView(mSplashScreen);
						mSplashScreen = null;
					}
					iRAppCoverView.uncoverApp();
				}
			});		
		}
	}

	/**
	 * The cover is always removed. The splash screen goes only when loadImagesIfExists reports
	 * success, so a failed reload leaves the start screen in place.
	 */
	private void reloadSessionIfRequired()
	{
		if (mNeedReloadSession)
		{
			mNeedReloadSession = false;
			final boolean isLoaded = iRAppData.getAppData().loadImagesIfExists(this);
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (mSplashScreen != null && isLoaded)
					{
						mFrameLayout.removeView(mSplashScreen);
						mSplashScreen = null;
					}
					iRAppCoverView.uncoverApp();
				}
			});		
		}
	}
	
	/**
	 * Copies the overlay fields into locals so the whole pass, and the runnable it posts, use the
	 * same views even if a tab switch replaces the fields. With both images present, it syncs the
	 * blend info between app data, the animator and the views, then hands the images to the
	 * renderer.
	 */
	private void transformImageIfAvailable()
	{
		final iRMaskView maskView = mMaskView;
		final iRTransformView transformView = mTransformView;

		final boolean hasImages = (iRAppData.getAppData().getForeground() != null) & (iRAppData.getAppData().getBackground() != null);
		if (hasImages)
		{
			if (transformView != null)
			{
				// Paused while a swap is in progress, so geometry from the not-yet-updated view is
				// not written back over the swapped blend info.
				if (mPauseBlendInfoUpdates == false)
				{
					final RectF rect = mBlendRenderer.getImageRect();
					final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
					// An active undo or fit animation takes the lead: each frame it writes its
					// next step to app data and the view. When it runs out, the final state is
					// saved and the animator dropped. Without an animation, the view's user-driven
					// geometry, when it exists, becomes the stored blend info.
					if (mBlendInfoAnimator != null)
					{
						final iRBlendInfo inf = mBlendInfoAnimator.getNextBlendInfo();
						if (inf == null)
						{
							iRAppData.getAppData().serializeAppInfo(this);
							mBlendInfoAnimator = null;
						}
						else
						{
							iRAppData.getAppData().setBlendInfo(inf);
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									transformView.setBlendInfo(inf, rect, offset, mScrollView.zoomScale);
								}
							});							
						}
					}
					else
					{
						final iRBlendInfo info = transformView.getBlendInfo(rect, offset, mScrollView.zoomScale);
						if (info != null)
							iRAppData.getAppData().setBlendInfo(info);
					}
				}
			}
			if (maskView != null)
			{
				final RectF rect = mBlendRenderer.getImageRect();
				final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
				maskView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
			}
			// In foreground view mode, the renderer shows only the masked foreground. Otherwise it
			// composites foreground, background and mask target.
			if (iRAppData.mViewModeForeground == true)
				mBlendRenderer.setMaskedImage(iRAppData.getAppData().getForeground(), iRAppData.getAppData().maskTarget.getTargetImage());
			else
				mBlendRenderer.setImages
				(
					iRAppData.getAppData().getForeground(), 
					iRAppData.getAppData().getBackground(), 
					iRAppData.getAppData().maskTarget.getTargetImage()
				);
		}
		else 
		{
			// Without both images, a lone background is shown unmasked. In every other case,
			// including a foreground with no background, the renderer is cleared.
			if (iRAppData.getAppData().getBackground() != null)
			{
				mBlendRenderer.setMaskedImage(iRAppData.getAppData().getBackground(), null);
			}
			else
			{
				mBlendRenderer.setImages(null, null, null);
			}
		}
	}
	
	private void runMaskingTasks()
	{
		if (mMaskView != null)
		{
			mMaskView.runPendingOpenGLTasks();
		}
	}

	/**
	 * Every controller gets runGLTask on every frame, not only the active tab.
	 */
	private void runTabTask()
	{
		iRTabController curTab = mHomeTabController;
		if (curTab != null) 
			curTab.runGLTask();
		
		curTab = mTransformTabController;
		if (curTab != null) 
			curTab.runGLTask();
		
		curTab = mMaskTabController;
		if (curTab != null) 
			curTab.runGLTask();
		
		curTab = mFilterTabController;
		if (curTab != null)
			curTab.runGLTask();
	}
	
	/**
	 * A zoom animation drives the renderer's zoom and offset until it returns null. On that frame
	 * nothing is pushed; after it, the scroll view's own values are used again.
	 */
	private void updateZoom()
	{
		if (mZoomAnimator != null)
		{
			final iRZoomAnimator.iRZoomInfo info = mZoomAnimator.getNextZoomInfo();
			if (info == null)
			{
				mZoomAnimator = null;
			}
			else
			{
				mBlendRenderer.setZoomOffsetAndBlend(info.zoomScale, info.contentOffset, iRAppData.getAppData().getBlendInfo());
			}
		}
		else
			mBlendRenderer.setZoomOffsetAndBlend(mScrollView.zoomScale, mScrollView.contentOffset, iRAppData.getAppData().getBlendInfo());
	}

	@Override
	public void glInitialized()
	{
	}

	/**
	 * Called by the renderer on the GL thread before each frame. On the first frame, it reads
	 * GL_MAX_TEXTURE_SIZE and caps it at 4096: a device reporting 8192 gets 4096, and 2048 stays
	 * 2048. The steps then run in a fixed order, so new images are loaded before the renderer is
	 * updated, and export, merge and save see this frame's state.
	 */
	@Override
	public void updateImageBeforeDraw()
	{
		synchronized (mMasterLock)
		{
			openGLLoopCountA ++;
			if (iRAppData.kMaxTextureSize == 0)
			{
				maxTextureSizeComputedA++;
				final int[] maxTextureSize = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
				iRAppData.kMaxTextureSize = maxTextureSize[0];
				if (iRAppData.kMaxTextureSize > 4096)
				iRAppData.kMaxTextureSize = 4096;
				maxTextureSizeComputedB ++;
			}
			
			openGLLoopState = 1;
			cleanMaskIfRequired();
			openGLLoopState = 2;
			deleteSessionIfRequired();
			openGLLoopState = 3;
			reloadSessionIfRequired();
			openGLLoopState = 4;
			loadImageIfRequired();
			openGLLoopState = 5;
			loadMaskIfRequired();
			openGLLoopState = 6;
			swapImagesIfRequired();
			openGLLoopState = 7;
			flipImagesIfRequired();
			openGLLoopState = 8;
			blurImagesIfRequired();
			openGLLoopState = 9;
			transformImageIfAvailable();
			openGLLoopState = 10;
			runMaskingTasks();
			openGLLoopState = 11;
			runTabTask();
			openGLLoopState = 12;
			updateZoom();
			openGLLoopState = 13;
			acceptMaskIfRequired();
			openGLLoopState = 14;
			exportImageIfRequired();
			openGLLoopState = 15;
			mergeIfRequired();
			openGLLoopState = 16;
			saveMaskIfRequired();
			openGLLoopState = 17;
			shadowIfRequired();
			openGLLoopState = 18;
			removeShadowIfRequired();
			openGLLoopState = 19;
			saveMaskedPNGIfRequired();
			openGLLoopState = 20;
			updateShadowColorIfRequired();
			openGLLoopState = 21;
			openGLLoopCountB ++;
		}
	}
	
	/**
	 * Lets the transform view draw again, then starts a merge that ends on the home tab.
	 */
	@Override
	public void dropShadowAccepted()
	{
		mDropShadowUI = null;
		if (mTransformView != null)
		{
			mTransformView.mDoNotDraw = false;
			mTransformView.invalidate();
		}
		mergeImage();
	}

	/**
	 * Lets the transform view draw again and asks the next frame to drop the shadow target.
	 */
	@Override
	public void dropShadowCancelled()
	{
		mDropShadowUI = null;
		if (mTransformView != null)
		{
			mTransformView.mDoNotDraw = false;
			mTransformView.invalidate();
		}
		mNeedCancelShadow = true;
	}

	/**
	 * Covers the app and leaves the work to exportImageIfRequired. mNeedsShare chooses between
	 * saving to the gallery and sharing.
	 */
	public void saveToGallery()
	{
	    FlurryAgent.logEvent("Save photo");
		iRAppCoverView.coverAppWithMessage("Saving...");
		mNeedExport = true;
		mNeedsShare = false;
	}
	
	public void sharePhoto()
	{
	    FlurryAgent.logEvent("Share photo");
	    iRAppCoverView.coverAppWithMessage("Creating...");
		mNeedExport = true;
		mNeedsShare = true;
	}
	
	/**
	 * The next frame renders the high-resolution masked foreground and writes it as a PNG.
	 */
	public void saveMaskedPNG()
	{
		FlurryAgent.logEvent("Save PNG");
		iRAppCoverView.coverAppWithMessage("Saving...");
		mNeedSaveMaskedPNG = true;
	}
	
	/**
	 * Once the transform view has a size, it is given the stored blend info, mapped through the
	 * current image rectangle, scroll offset and zoom.
	 */
	@Override
	public void transformViewSized()
	{
		final RectF rect = mBlendRenderer.getImageRect();
		final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
		mTransformView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
	}
	
	@Override
	public void transformViewDoubleTapped()
	{
		aspectFitImage();
	}
	
	/**
	 * A tap ends a gesture, so the current blend info becomes an undo point and is saved.
	 */
	@Override
	public void transformViewTapped()
	{
		iRBlendInfoUndoRedo.getInstance().commitAction(iRAppData.getAppData().getBlendInfo());
		iRAppData.getAppData().serializeAppInfo(this);
	}

	@Override
	public void transformViewRotatedTo(float rotation)
	{
		rotateImage(rotation);
	}
	
    /**
     * Scales the renderer's rectangle about its centre by the zoom, then moves it by the scroll
     * offset. With width 1000, zoom 2 and offset x 100: left = 0 + (1-2)*1000/2 + 100 = -400 and
     * right = 1000 - (-500 - 100) = 1600, a 2000-wide span shifted right by 100.
     */
    @Override
    public RectF getImageRect() 
    {
		final RectF rect = mBlendRenderer.getImageRect();
		final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
		final float scaleX = rect.width();
		final float scaleY = rect.height();
		
		// shrink the rect by the zoom scale around its centre and shift it by the scroll offset
		rect.left = rect.left + (1 - mScrollView.zoomScale) * scaleX / 2 + offset.x;
		rect.right = rect.right - ((1 - mScrollView.zoomScale) * scaleX / 2 - offset.x);
		rect.top = rect.top + (1 - mScrollView.zoomScale) * scaleY / 2 + offset.y;
		rect.bottom = rect.bottom - ((1 - mScrollView.zoomScale) * scaleY / 2 - offset.y);
		
		return rect;
    }
    
	@Override
	public void maskViewInitialized()
	{
		final RectF rect = mBlendRenderer.getImageRect();
		final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
		mMaskView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
	}

	/**
	 * Overlay views pass their touches on so the scroll view can still pan and zoom under them.
	 */
	@Override
	public boolean passMotionEvent(MotionEvent event)
	{
		return mScrollView.onTouchEvent(event);
	}

	/**
	 * Tab indexes 0 to 3 are home, transform, mask and filter; other indexes only turn the
	 * magnifier off.
	 */
	@Override
	public void onTabButtonClicked(int index)
	{
		System.gc();
		switch (index)
		{
		case 0:
            onHome();
            break;
         case 1:
        	onTransform();
            break;
         case 2:
            onMask();
            break;
         case 3:
            onFilter();
            break;
         default:
            break;
		}
		iRAppData.getAppData().setNeedsMagnifier(false);
	}
	
	/**
	 * The home tab is always allowed. Every other tab needs a foreground, and refusing shows a
	 * hint.
	 */
	@Override
	public boolean canSelectTab(int index)
	{
		if (index == 0)
			return true;
		boolean canEnterTab = iRAppData.getAppData().getForeground() != null;
		if (!canEnterTab)
			iRInfoView.showInfo("You need to load two photos to start working.");
		return canEnterTab;
	}

	public void updateCurrentMask()
	{
		if (mMaskView != null)
			mMaskView.updateCurrentMask();
	}
	
	public void maskParamsChanged()
	{
		if (mMaskView != null)
			mMaskView.updateMaskParams();
	}

	public void transformParamsChanged()
	{
		iRAppData.getAppData().serializeAppInfo(this);
	}

	/**
	 * Keeps the scroll view's zoom in app data and refreshes the mask view's parameters.
	 */
	@Override
	public void zoomChanged()
	{
		iRAppData.getAppData().mZoomScale = mScrollView.zoomScale;
		if (mMaskView != null)
			mMaskView.updateMaskParams();
	}

	@Override
	public boolean shouldDoubleTapZoom()
	{
		// Double-tap zoom is off whenever the mask view exists, which leaves double taps to the
		// mask view.
		return mMaskView == null;
	}
	
	@Override
	public void animateToZoomScale(float zoomScaleStart, PointF contentOffsetStart, float zoomScaleEnd, PointF contentOffsetEnd)
	{
		// Animates from the start zoom and offset to the end values in 10 steps, which updateZoom
		// consumes one per frame.
		mZoomAnimator = new iRZoomAnimator(zoomScaleStart, contentOffsetStart, zoomScaleEnd, contentOffsetEnd, 10);
	}

	/**
	 * Works only with no images loaded. mFreshSession is cleared so loadImageIfRequired does not
	 * load the session again after reloadSessionIfRequired does.
	 */
	@Override
	public void reloadButtonPressed()
	{
		if (iRAppData.getAppData().getForeground() == null && iRAppData.getAppData().getBackground() == null)
		{
			if (iRAppData.getAppData().canReloadLastSession(this) == false)
			{
				iRInfoView.showInfo("No last session to reload");
			}
			else
			{
		    	iRAppCoverView.coverAppWithMessage("Loading...");
				mNeedReloadSession = true;
				mFreshSession = false; // keeps loadImageIfRequired() from loading the session a second time
			}
		}
	}

	@Override
	public void helpButtonPressed()
	{
		Intent i = new Intent(this, iRInfoActivity.class);
		startActivity(i);
	}
	
	/**
	 * undo fills endInfo and returns false when there is nothing left. The view then animates in
	 * 10 frames from the current blend info to the undone state.
	 */
	public void undoTransform()
	{
		final iRBlendInfo endInfo = new iRBlendInfo();
        if (iRBlendInfoUndoRedo.getInstance().undo(endInfo) == false)
        {
            iRInfoView.showInfo("Nothing to undo");
		}
		else
		{
			mBlendInfoAnimator = new iRBlendInfoAnimator(iRAppData.getAppData().getBlendInfo(), endInfo, 10);
		}
	}
	
	public void redoTransform()
	{
		final iRBlendInfo endInfo = new iRBlendInfo();
        if (iRBlendInfoUndoRedo.getInstance().redo(endInfo) == false)
        {
            iRInfoView.showInfo("Nothing to redo");
		}
		else
		{
			mBlendInfoAnimator = new iRBlendInfoAnimator(iRAppData.getAppData().getBlendInfo(), endInfo, 10);
		}
	}
	
	public void undoMask()
	{
        if (mMaskView != null)
        {
        	mMaskView.undo();
        }
	}
	
	public void redoMask()
	{
        if (mMaskView != null)
        {
        	mMaskView.redo();
        }
	}

	public void invertMask()
	{
        if (mMaskView != null)
        {
        	mMaskView.invertMask();
        }
	}
	
	public void clearMask()
	{
        if (mMaskView != null)
        {
        	mMaskView.clearMask();
        }
	}
	
	/**
	 * With a mask view, that view accepts its mask. Without one, the next frame builds the mask
	 * from the foreground's alpha in acceptMaskIfRequired.
	 */
	public void acceptCurrentMask()
	{
        if (mMaskView != null)
        	mMaskView.acceptCurrentMask();
        else
        	mNeedAcceptMask = true;
	}
	
	public void showApplyButton(boolean show)
	{
	}
	
	/**
	 * Posted to the UI thread because callers may be on the GL thread.
	 */
	public void enableApplyButton(final boolean enable)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mMaskTabController.mMaskContextView.enableApplyButton(enable);
			}
		});
	}
	
	public void applyMaskIfAvailable()
	{
        if (mMaskView != null)
        	mMaskView.applyIfAvailable();
	}

	/**
	 * Blur, flip and swap only raise a flag and cover the app. The matching *IfRequired step does
	 * the work on the next frame and removes the cover.
	 */
	public void blurForegroundImage()
	{
		mNeedBlurForeground = true;
    	iRAppCoverView.coverAppWithMessage("Blurring...");
	}
	
	public void blurBackgroundImage()
	{
		mNeedBlurBackground = true;
    	iRAppCoverView.coverAppWithMessage("Blurring...");
	}
	
	public void flipForegroundImage()
	{
		mNeedFlipForeground = true;
    	iRAppCoverView.coverAppWithMessage("Flipping...");
	}
	
	public void swapImages()
	{
		mNeedSwapImages = true;
    	iRAppCoverView.coverAppWithMessage("Swapping...");
	}
	
	/**
	 * Needs a background. The export view is built on first use and shown again on later calls.
	 */
	public void exportImage()
	{
		if (iRAppData.getAppData().getBackground() == null)
		{
			iRInfoView.showInfo("No superimposed image to export");
		}
		else
		{
			if (mExportView == null)
				mExportView = new iRExportView(this, this);
			else
				mExportView.show(this);
		}
	}

	/**
	 * Does nothing without a foreground. Otherwise the next frame saves the mask to the library.
	 */
	public void saveMask()
	{
		if (iRAppData.getAppData().getForeground() != null)
		{
		    FlurryAgent.logEvent("Save mask");
	    	iRAppCoverView.coverAppWithMessage("Saving...");
			mNeedSaveMask = true;
		}
	}

	/**
	 * The browser returns the chosen mask index under iRMaskBrowser.kMaskIndexKey, handled in
	 * onActivityResult.
	 */
	public void loadMask()
	{
		Intent intent = new Intent(getApplicationContext(), iRMaskBrowser.class);
		startActivityForResult(intent, RESULT_LOAD_MASK);
	}

	/**
	 * Copies the blend info before resetZoom, so a merge can start from the geometry the user had.
	 * For a merge, that copy is put back into app data and the transform view, and the view stops
	 * drawing until the shadow UI is accepted or cancelled.
	 */
	public void dropShadow(boolean forMerge)
	{
		final iRBlendInfo origInfo = new iRBlendInfo();
		origInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());

		mScrollView.resetZoom();
		
		if (mDropShadowUI == null)
		{
			mDropShadowUI = new iRDropShadowUI(mMainActivity, mMainActivity);
			mDropShadowUI.changeToMerge(forMerge);
		}
		else
		{
			mDropShadowUI.changeToMerge(forMerge);
			mDropShadowUI.show();
		}
		
		if (forMerge)
		{
			if (mTransformView != null)
			{
				final RectF rect = mBlendRenderer.getImageRect();
				final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);
				final iRBlendInfo info = mTransformView.getBlendInfo(rect, offset, mScrollView.zoomScale);
				if (info != null)
				{
					iRAppData.getAppData().setBlendInfo(origInfo);
					mTransformView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
				}
			}
			mTransformView.mDoNotDraw = true;
			mTransformView.invalidate();
		}
		
		mDropShadowUI.mDelegate = mMainActivity;
	}

	public void deleteSession()
	{
		mNeedDeleteSession = true;
	}

	/**
	 * Switches to the home tab, both the views and the tab bar's index, before the next frame
	 * merges the images.
	 */
	public void mergeImage()
	{
		onHome();
		mTabBar.setCurrentTabIndex(0);
		mNeedMerge = true;
		iRAppCoverView.coverAppWithMessage("Merging...");
	}
	
	/**
	 * Resets scale to 1, offset to 0 and angle to 0 while keeping the other blend fields. The
	 * target is committed as an undo point before the 10-frame animation starts.
	 */
	public void scaleFitImage()
	{
		final iRBlendInfo endInfo = new iRBlendInfo();
		endInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());
		endInfo._scale.x = 1;
		endInfo._scale.y = 1;
		endInfo._offset.x = 0;
		endInfo._offset.y = 0;
		endInfo._angle = 0;
		iRBlendInfoUndoRedo.getInstance().commitAction(endInfo);
		mBlendInfoAnimator = new iRBlendInfoAnimator(iRAppData.getAppData().getBlendInfo(), endInfo, 10);
	}
	
	/**
	 * A null aspect-fit target, for example with no images, does nothing.
	 */
	public void aspectFitImage()
	{
		final iRBlendInfo endInfo = iRAppData.getAppData().getAspectFitBlendInfo();
		if (endInfo != null)
		{
			iRBlendInfoUndoRedo.getInstance().commitAction(endInfo);
			mBlendInfoAnimator = new iRBlendInfoAnimator(iRAppData.getAppData().getBlendInfo(), endInfo, 10);
		}
	}
	
	/**
	 * Only the angle changes. The target is committed to undo, then reached over 10 frames.
	 */
	private void rotateImage(float angle)
	{
		final iRBlendInfo endInfo = new iRBlendInfo();
		endInfo.CopyFrom(iRAppData.getAppData().getBlendInfo());
		endInfo._angle = angle;
		
		iRBlendInfoUndoRedo.getInstance().commitAction(endInfo);
		
		mBlendInfoAnimator = new iRBlendInfoAnimator(iRAppData.getAppData().getBlendInfo(), endInfo, 10);
	}
	
	/**
	 * Animates to app data's reset blend info and records it as an undo point. A null target does
	 * nothing.
	 */
	public void midFitImage()
	{
		final iRBlendInfo endInfo = iRAppData.getAppData().getResetBlendInfo();
		if (endInfo != null)
		{
			iRBlendInfoUndoRedo.getInstance().commitAction(endInfo);
			mBlendInfoAnimator = new iRBlendInfoAnimator(iRAppData.getAppData().getBlendInfo(), endInfo, 10);
		}
	}

	/**
	 * Copies channel 3, the alpha of the RGBA foreground, into an 8-bit mask of the same size and
	 * commits it to the mask history so the change can be undone.
	 */
	private void acceptMaskIfRequired()
	{
		if (mNeedAcceptMask)
		{
			mNeedAcceptMask = false;
			final iRGLImage image = iRAppData.getAppData().getForeground();
			final iRImage pixels = image.getPixelRepresentation();
			final iRImage8Bit mask = new iRImage8Bit(image.getSize());
			mask.copyFromChannel(pixels, 3);
            iRAppData.getAppData().getMaskHistory().commitAction(this, mask);
		}
	}

	/**
	 * The mask icon is made before the library saves the current mask.
	 */
	private void saveMaskIfRequired()
	{
		if (mNeedSaveMask)
		{
			mNeedSaveMask = false;
			iRAppData.getAppData().createMaskIcon(this);
			iRMaskLibrary lib = new iRMaskLibrary(this);
			lib.saveCurrentMask(this);
	    	iRAppCoverView.uncoverApp();
		}
	}
	
	/**
	 * Both blurs can run in the same frame. Each removes the cover when it finishes.
	 */
	private void blurImagesIfRequired()
	{
		if (mNeedBlurForeground)
		{
			mNeedBlurForeground = false;
			iRAppData.getAppData().updateBlurredForeground(this, false);
	    	iRAppCoverView.uncoverApp();
		}
		if (mNeedBlurBackground)
		{
			mNeedBlurBackground = false;
			iRAppData.getAppData().updateBlurredBackground(this);
	    	iRAppCoverView.uncoverApp();
		}
	}

	private void flipImagesIfRequired()
	{
		if (mNeedFlipForeground)
		{
			mNeedFlipForeground = false;
			// Passes true to updateBlurredForeground, where the blur path passes false.
			iRAppData.getAppData().updateBlurredForeground(this, true);
	    	iRAppCoverView.uncoverApp();
		}
	}
	
	/**
	 * Pauses blend-info reads until the UI thread has given the transform view the swapped images'
	 * blend info; the posted runnable then lifts the pause.
	 */
	private void swapImagesIfRequired()
	{
		if (mNeedSwapImages)
		{
			mPauseBlendInfoUpdates = true;
			mNeedSwapImages = false;
			iRAppData.getAppData().swapImages(this);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mTransformView != null)
					{
						final RectF rect = mBlendRenderer.getImageRect();
						final PointF offset = new PointF(mScrollView.contentOffset.x, mScrollView.contentOffset.y);

						mTransformView.setBlendInfo(iRAppData.getAppData().getBlendInfo(), rect, offset, mScrollView.zoomScale);
					}
					mPauseBlendInfoUpdates = false;
				}
			});
	    	iRAppCoverView.uncoverApp();
		}
	}
	
	/**
	 * Renders the high-resolution blend and copies its pixel buffer into an ARGB_8888 bitmap,
	 * which needs width*height*4 bytes. To share, the bitmap is written to a fixed JPEG file, and
	 * a write failure cancels the share. Otherwise it goes to the gallery. The UI thread then
	 * opens the share chooser if needed and removes the cover.
	 */
	private void exportImageIfRequired()
	{
		if (mNeedExport)
		{
			mNeedExport = false;
			final iRImage image = iRAppData.getAppData().getHighResolutionBlendedImage(this);
			final Bitmap bitmap = Bitmap.createBitmap((int)image.getSize().width, (int)image.getSize().height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(image.getPixelBuffer());
			System.gc();
			if (mNeedsShare)
			{
				try
				{
					mShareImageFile = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), "superimposeShare.jpg");
					FileOutputStream outputStream = new FileOutputStream(mShareImageFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream); 
					outputStream.close();	
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					mNeedsShare = false;
				}
			}
			else
				exportImageAndMakeVisible(bitmap);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mNeedsShare)
					{
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("image/jpg");
						Uri imageUri = Uri.fromFile(mShareImageFile);
						Log.i("imageUri", "" + imageUri);
						share.putExtra(Intent.EXTRA_STREAM, imageUri);
						startActivityForResult(Intent.createChooser(share, "Share image"), RESULT_REQUEST_SHARE);
					}
					System.gc();
			    	iRAppCoverView.uncoverApp();
				}
			});
		}
	}
	
	/**
	 * Merges in app data and asks to drop the shadow target. removeShadowIfRequired runs later in
	 * the same frame, so the target is cleared on the frame of the merge.
	 */
	private void mergeIfRequired()
	{
		if (mNeedMerge)
		{
			mNeedMerge = false;
			iRAppData.getAppData().mergeImage(this);
			mNeedCancelShadow = true;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
			    	iRAppCoverView.uncoverApp();
				}
			});
		}
	}
	
	/**
	 * Calls fillWithColorRed with all four values at 1.0 on the mask target image, once per
	 * request.
	 */
	private void cleanMaskIfRequired()
	{
		if (mNeedCleanMask)
		{
			iRAppData.getAppData().maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
			mNeedCleanMask = false;
		}
	}
	
	/**
	 * Deletes the saved session on the GL thread, then puts a new splash screen over everything on
	 * the UI thread.
	 */
	private void deleteSessionIfRequired()
	{
		if (mNeedDeleteSession)
		{
			mNeedDeleteSession = false;
			iRAppData.getAppData().deleteCurrentSession(this);

			runOnUiThread(new Runnable()
			{
				public void run()
				{
			    	mSplashScreen = new iRSplashScreenView(mMainActivity);
					mSplashScreen.mDelegate = mMainActivity;
					mFrameLayout.addView(mSplashScreen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			});
		}
	}
	
	/**
	 * While the drop-shadow UI is open, its GL work runs on every frame.
	 */
	private void shadowIfRequired()
	{
        if (mDropShadowUI != null)
        	mDropShadowUI.runOpenGLTask();
	}
	
	private void removeShadowIfRequired()
	{
		if (mNeedCancelShadow)
		{
			mNeedCancelShadow = false;
			iRAppData.getAppData().mShadowTarget = null;
		}
	}
	
	private void saveMaskedPNGIfRequired()
	{
		if (mNeedSaveMaskedPNG)
		{
			mNeedSaveMaskedPNG = false;
			final iRGLImage maskedFG = iRAppData.getAppData().getHighResForegroundMaskedImage(this);
			final iRImage image = maskedFG.getPixelRepresentation();
			final Bitmap bitmap = Bitmap.createBitmap((int)image.getSize().width, (int)image.getSize().height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(image.getPixelBuffer());
			exportImageAndMakeVisiblePNG(bitmap);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
			    	iRAppCoverView.uncoverApp();
				}
			});
		}
	}
	
	private void updateShadowColorIfRequired()
	{
		if (mNeedUpdateShadowColor)
		{
			mNeedUpdateShadowColor = false;
			iRAppData.getAppData().updateShadowColor();
		}
	}
	
	/**
	 * Runs the scan as a FutureTask on the GL thread and blocks the caller until it ends. The scan
	 * reads every fourth byte from index 3, the alpha of each RGBA pixel, and stops at the first
	 * value other than 255. For a 2x1 image, it checks bytes 3 and 7. Any exception gives false.
	 */
	public boolean foregroundHasMask()
	{
		final FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() 
		{
			public Boolean call() throws Exception
			{
				final iRGLImage image = iRAppData.getAppData().getForeground();
				if (image != null)
				{
					final byte[] pixels = image.getPixelRepresentation().getPixelBuffer().array();
					final int pixelCount = (int)(image.getSize().width * image.getSize().height * 4.0f);
					boolean foundMaskPixel = false;
					for (int x = 3; x < pixelCount; x += 4)  
					{										
						if ((pixels[x] & 0xff) != 0xff)
						{
							foundMaskPixel = true;
							break;
						}
					}
					return foundMaskPixel;
				}
				return false;
			}
		});
		mGLSurfaceView.queueEvent(futureTask);	
		Boolean hasMask = false;
		try {
			hasMask = futureTask.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return hasMask;
	}

	/***********************************             Start Licensing           *********************************/ 
	
	static final String licenceKey = "license-checked";
	/**
	 * Value stored under licenceKey after an allowed check. While it is present, setupLicensing
	 * skips the server check.
	 */
	static final String acceptValue = "checked";

    SecurePreferences preferences;
	private Handler mHandler;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	private LicenseChecker mChecker;
	
	/**
	 * didCheck, checkingLicense and licensed record the outcome of the last check. Only the
	 * licensing code sets them.
	 */
	boolean didCheck;
	boolean checkingLicense;
	boolean licensed;
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	
	/**
	 * Each callback returns early once the activity is finishing, so no state is changed and no
	 * dialog is opened for a closing activity.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
	    @Override
	    public void allow(int reason)
	    {
	        if (isFinishing())
	        	return;
	        
	        licensed = true;
            checkingLicense = false;
	        didCheck = true;
	        
	        Map<String, String> themap = new HashMap<String, String>();
	        themap.put("Reason", "Value = " + reason);
		    FlurryAgent.logEvent("Licensing passed : ", themap);
	        // Only this path saves success, so later launches skip the check.
	        preferences.put(licenceKey, acceptValue);
	    }

	    @Override
	    public void dontAllow(int reason)        
	    {
	    	if (isFinishing())
	    		return;
	    	
	        // Reason 256 is treated like allow, but success is not saved, so the next launch
	        // checks again. Any other reason marks the app unlicensed and opens the licensing
	        // dialog.
	        if (reason == 256)
	        {
		        licensed = true;
	            checkingLicense = false;
		        didCheck = true;
		        
		        Map<String, String> themap = new HashMap<String, String>();
		        themap.put("Reason", "Value = " + reason);
			    FlurryAgent.logEvent("Licensing passed 1 : ", themap);
	        }
	        else
	        {
		        licensed = false;
	            checkingLicense = false;
		        didCheck = true;
		        
		        Map<String, String> themap = new HashMap<String, String>();
		        themap.put("Reason", "Value = " + reason);
			    FlurryAgent.logEvent("Licensing failed : ", themap);
                showDialog(0);
	        } 
	    }

	    @Override
	    public void applicationError(int reason)
	    {
	    	if (isFinishing())
	    		return;

	    	// An application error leaves licensed true but didCheck false, and still shows the
	    	// licensing dialog.
	    	licensed = true;
            checkingLicense = false;
	        didCheck = false;
	        showDialog(0);
	    }       
	}
	
    /**
     * Resets the result flags and starts an asynchronous check; the answer arrives in
     * MyLicenseCheckerCallback.
     */
    private void doCheck()
    {
        didCheck = false;
        checkingLicense = true;
        setProgressBarIndeterminateVisibility(true);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

	/**
	 * Builds the same licensing dialog for any id. It cannot be cancelled, and its key listener
	 * finishes the activity on any key. Buy opens the store page for this package and finishes,
	 * Exit finishes, and Re-Check starts another check.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return new AlertDialog.Builder(this)
		.setTitle("App licensing error")
		.setMessage("Unable to validate license for this account. Please make sure you are connected to the internet or buy it from the Play Store.")
		.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
						@Override
			public void onClick(DialogInterface dialog, int which)
			{
			    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
			            Uri.parse("http://market.android.com/details?id=" + getPackageName()));
			            startActivity(marketIntent);
			                        finish();
			}
		})
		.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
						@Override
			public void onClick(DialogInterface dialog, int which)
			{
			                        finish();
			}
		})
		.setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doCheck();
			}
		})
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
			                	finish();
			                	return true;
			}
		})
		.create();
	}
	
	private void setupLicensing()
	{
		preferences = new SecurePreferences(this, "superimpose-preferences", "OnCreateWindowForView", true); 
        final String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        mHandler = new Handler();
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        
        mChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                    new AESObfuscator(SALT, getPackageName(), deviceId)),
                    BASE64_PUBLIC_KEY);
        
		String licensingPref = preferences.getString(licenceKey);
		if (licensingPref == null || licensingPref.equals(acceptValue) == false)
			doCheck();
	}
	/***********************************             End Licensing           *********************************/
}
