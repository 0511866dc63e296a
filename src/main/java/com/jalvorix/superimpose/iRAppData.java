/*
 * Holds one shared editing session: a masked foreground placed over a background, kept as GPU
 * textures with the settings that drive them. Load methods make preview-sized textures, save
 * preview and full-size files, reset placement, filters and flips, and restart the mask and blend
 * undo histories. Filter slots, flips and mBlendInfo are written to a serialized map after most
 * changes; loadImagesIfExists reads it back and rebuilds the textures from the saved files. Export
 * methods re-read the full-size files, reapply blur, flip, the preview mask and filters, then
 * blend or merge at background size on the GPU.
 */
package com.jalvorix.superimpose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.flurry.android.FlurryAgent;
import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRBlendMode;
import com.jalvorix.gpuutil.iRGLFilter;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLImageBlender;
import com.jalvorix.gpuutil.iRGLImageMerger;
import com.jalvorix.gpuutil.iRGLImageTransformer;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.gpuutil.iRGLUtil;
import com.jalvorix.library.iRMaskLibrary;
import com.jalvorix.masks.iRMaskHistory;
import com.jalvorix.misc.iRBlendInfoUndoRedo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reached through getAppData; the private constructor means one instance holds the session until
 * resetAppData installs another.
 */
public class iRAppData {
    
    /**
     * Only the file names are fixed here; the save and read helpers at the end of the class decide
     * how the data is stored.
     */
    private static final String PREVIEW_BACKGROUND = "background.jpg";
    private static final String PREVIEW_FOREGROUND = "foreground.jpg";

    private static final String FULLSIZE_BACKGROUND = "backgroundFull.jpg";
    private static final String FULLSIZE_FOREGROUND = "foregroundFull.jpg";

    
    /**
     * Multiplier from density-independent units to pixels; getDevicePixels returns 0 until this is
     * assigned.
     */
    public static float mDipConvertFactor;
    private static iRAppData singleton = new iRAppData();
    public static enum MaskViewMode {kViewMaskCheckerBoard, kViewMaskRed, kViewMaskGreen, kViewMaskBlue};
    public static boolean mViewModeForeground = false;
    public static MaskViewMode mMaskViewMode = MaskViewMode.kViewMaskCheckerBoard; 
    public static volatile int kMaxTextureSize = 0;
    /**
     * Both points are read and written only under mMagLock, so a location and its view location
     * always change and are read as a pair.
     */
    private PointF mMagnifierLocation = new PointF(0, 0);
    private PointF mMagnifierViewLocation = new PointF(0, 0);
    public boolean magnifierEnabled = true;
    private boolean mNeedsMagnifier = false;
    private Object mMagLock = new Object();

    /**
     * One thumbnail per blend mode, indexed 0 to 17 as createBlendThumbnails converts each index
     * to a mode.
     */
    public Bitmap[] mBlendThumbs = new Bitmap[18];
    /**
     * Flat colour tile at the background thumbnail size, filled by createBlendThumbnails.
     */
    public Bitmap mBlendThumbsBackground;
    
    public boolean isNegativeMask = false;
    public boolean isNegativeMaskUIState = false;
    

    /**
     * Mask undo history; restarted whenever a foreground's mask becomes the new starting point.
     */
    private iRMaskHistory mMaskHistory;
    
    // foreground
    
    private iRGLImage mForegroundImage;
    /**
     * Replaced by createMaskTarget with a foreground-sized target filled with (1, 1, 1, 1) each
     * time a foreground is built; null until then.
     */
    public iRGLRenderTarget maskTarget = null;
    /**
     * Blurred, flipped and masked foreground before colour filters; mForegroundImage holds the
     * filtered result drawn from it.
     */
    private iRGLImage mBlurredForegroundImage;
    /**
     * Incremented on each load; loadForeground puts both counts into its error report.
     */
    private int mForegroundLoadCount = 0;
    private int mBackgroundLoadCount = 0;
    /**
     * Placement of the foreground over the background (scale, offset, angle) plus alpha and blend
     * mode. setBlendInfo copies into this object instead of replacing it, so references to it stay
     * valid.
     */
    private iRBlendInfo mBlendInfo = new iRBlendInfo();
    public int mCurrentMaskTool;
    public int mMagicMaskEdgeType;
    public int mMagicMaskThreshold;
    public int mBrushSize, mBrushSmoothness, mBrushPressure;
    public boolean mLassoMaskOutside;
    public int mLassoBlurRadius;

    public int mShapeFeather;
    
    public float maskSmartBrushThreshold;
    public boolean maskSmartBrushUseInitalColor;

    // background
    
    private iRGLImage mBackgroundImage;
    private iRGLImage mBlurredBackgroundImage;
    public float mZoomScale = 1.0f;
	public boolean mAspectLocked = false;
	public boolean mSnapToEdge = false;
    
    // rendering
    
    public float mShadowColorR, mShadowColorG, mShadowColorB;
    public int mShadowBlurRadius;
    public float mShadowOpacity;
	/**
	 * Four corners in -1 to 1 space, two floats each, reset by resetShadowParams to (-1,-1),
	 * (1,-1), (-1,1), (1,1).
	 */
	public float[] mShadowTransformCoordinates;
	/**
	 * When non-null, its image and mShadowOpacity feed the export blend and merge; when null,
	 * those calls get null and 0.
	 */
	public iRGLRenderTarget mShadowTarget;
    
    
	// transform
    
    private iRGLRenderTarget mTransformTarget;
    private iRGLImageTransformer mTransformer;
    
    public boolean mSplashShown = false;
    /**
     * Saved and restored through the map under the key HighResoutionExport.
     */
    public boolean mSaveResolutionHigh = false;


    /**
     * In this class only loadForeground reads this, to carry the old alpha channel into a newly
     * loaded foreground.
     */
    public boolean retainOldMaskInNewForeground;

    // Separate view state for filtering
    public boolean mIsForegroundFilterSelected = true;
    /**
     * The reset methods set slots 0 to 19: background/foreground pairs at 0-2/3-5, 6-8/9-11 and
     * 12-13/14-15, blur at 16/17 and effect at 18/19. All 256 slots are saved and restored.
     */
    public float[] mFilterParams;

    public boolean mFlipFGHorizontal;
    public boolean mFlipFGVertical;
    public boolean mFlipBGHorizontal;
    public boolean mFlipBGVertical;
    
    /**
     * Flip state the stored mask was last brought in line with; updateBlurredForeground flips the
     * mask only by the difference from the current flags.
     */
    private boolean mLastFGFlipHorizontal;
    private boolean mLastFGFlipVertical;

    /**
     * resetAllFilters writes into mFilterParams, so the array must be allocated before the two
     * reset calls below.
     */
    private iRAppData() {
        mBlendInfo.setAlpha(1.0f);
        mBlendInfo.setBlendMode(iRBlendMode.kBlendModeNormal);
        mBlendInfo.setAngle(0.0f);
        mBlendInfo.setScale(new PointF(1.0f, 1.0f));
        mBlendInfo.setOffset(new PointF(0.0f, 0.0f));
        
        mCurrentMaskTool = 1;
        mMagicMaskEdgeType = 0;
        mMagicMaskThreshold = 30;
        mBrushSize = 75;
        mBrushSmoothness = 60;
        mBrushPressure = 100;
        mLassoMaskOutside = false;
        mLassoBlurRadius = 2;
        mShapeFeather = 0;
        
        maskSmartBrushThreshold = 35.0f;
        maskSmartBrushUseInitalColor = false;
        
        mFilterParams = new float[256];
        resetAllFilters(true);
        resetAllFilters(false);
        resetFlipInfo();
        resetShadowParams();
        mMaskHistory = new iRMaskHistory();
    }

    /**
     * Returns whichever instance resetAppData last installed.
     */
    public static iRAppData getAppData() {
        return singleton;
    }

    /**
     * Installs a fresh instance with constructor defaults. The instance this is called on, and any
     * reference taken earlier, keep the old state, so callers must fetch getAppData again to see
     * the reset.
     */
    public void resetAppData() {
        singleton = new iRAppData();
    }

    /**
     * Example: with a factor of 2.0, 24 dp gives 48 pixels.
     */
    public static float getDevicePixels(float dp) {
        return mDipConvertFactor * dp;
    }

    /**
     * Restores blur radius 30, opacity 0.7 and a fresh corner array; the shadow colour is left as
     * it is, and loadBackground zeroes it separately.
     */
    public void resetShadowParams() {
        mShadowBlurRadius = 30;
        mShadowOpacity = 0.7f;
        mShadowTransformCoordinates = new float[8];
        mShadowTransformCoordinates[0] = -1.0f;
        mShadowTransformCoordinates[1] = -1.0f;
        
        mShadowTransformCoordinates[2] = 1.0f;
        mShadowTransformCoordinates[3] = -1.0f;

        mShadowTransformCoordinates[4] = -1.0f;
        mShadowTransformCoordinates[5] = 1.0f;

        mShadowTransformCoordinates[6] = 1.0f;
        mShadowTransformCoordinates[7] = 1.0f;
    }
    
    /**
     * Touches only the chosen layer's slots in mFilterParams; the other layer's values stay as
     * they are.
     */
    public void resetAllFilters(boolean isForeground) {
        resetBECFilter(isForeground);
        resetRGBFilter(isForeground);
        resetHSIFilter(isForeground);
        resetBlurFilter(isForeground);
        resetEffectFilter(isForeground);
    }

    /**
     * The reset methods write the same defaults for both layers into different slots; here the
     * foreground uses 9-11 and the background 6-8.
     */
    public void resetBECFilter(boolean isForeground) {
        if (isForeground) {
            mFilterParams[9] = 0.0f;
            mFilterParams[10] = 0.0f;
            mFilterParams[11] = 1.0f;
        } else {
            mFilterParams[6] = 0.0f;
            mFilterParams[7] = 0.0f;
            mFilterParams[8] = 1.0f;
        }
    }

    /**
     * Multipliers back to 1.0: slots 3-5 for the foreground, 0-2 for the background.
     */
    public void resetRGBFilter(boolean isForeground) {
        if (isForeground) {
            mFilterParams[3] = 1.0f;
            mFilterParams[4] = 1.0f;
            mFilterParams[5] = 1.0f;
        } else {
            mFilterParams[0] = 1.0f;
            mFilterParams[1] = 1.0f;
            mFilterParams[2] = 1.0f;
        }
    }

    /**
     * Slots 14-15 for the foreground, 12-13 for the background: the first of each pair goes to
     * 0.0, the second to 1.0.
     */
    public void resetHSIFilter(boolean isForeground) {
        if (isForeground) {
            mFilterParams[14] = 0.0f;
            mFilterParams[15] = 1.0f;
        } else {
            mFilterParams[12] = 0.0f;
            mFilterParams[13] = 1.0f;
        }
    }

    /**
     * Blur radius slot, 17 for the foreground and 16 for the background; the update paths cast it
     * to int and the export paths scale it to the full-size image.
     */
    public void resetBlurFilter(boolean isForeground) {
        if (isForeground) {
            mFilterParams[17] = 0.0f;
        } else {
            mFilterParams[16] = 0.0f;
        }
    }

    /**
     * Slot 19 for the foreground, 18 for the background.
     */
    public void resetEffectFilter(boolean isForeground) {
        if (isForeground) {
            mFilterParams[19] = 0.0f;
        } else {
            mFilterParams[18] = 0.0f;
        }
    }

    /**
     * Clearing the last-flip pair too means the next updateBlurredForeground with flipMask treats
     * the stored mask as unflipped.
     */
    public void resetFlipInfo() {
        mFlipFGHorizontal = false;
        mFlipFGVertical = false;
        mFlipBGHorizontal = false;
        mFlipBGVertical = false;
        
        mLastFGFlipHorizontal = false;
        mLastFGFlipVertical = false;
    }

    /**
     * Export paths use these tests to skip a filter pass when a layer's parameters leave it
     * inactive.
     */
    public boolean isFGFilterActive() {
        return iRGLFilter.isFGFilterActive(mFilterParams);
    }

    public boolean isBGFilterActive() {
        return iRGLFilter.isBGFilterActive(mFilterParams);
    }

    
    /**
     * Writes a HashMap of boxed values with Java serialization to the private file appInfoMap.
     * Keys are filterParam0 to filterParam255, six flip flags, the export resolution flag and
     * whatever mBlendInfo.writeMap adds. Any exception is reported through iRUtility and turned
     * into false; nothing is rethrown.
     */
    public boolean serializeAppInfo(Context context) {
        boolean result = false;
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            
            for (int i = 0; i < 256; i++) {
                String key = "filterParam" + i;

                map.put(key, mFilterParams[i]);
            }
            map.put("FGFlipH", mFlipFGHorizontal);
            map.put("FGFlipV", mFlipFGVertical);
            map.put("BGFlipH", mFlipBGHorizontal);
            map.put("BGFlipV", mFlipBGVertical);

            map.put("LastFGFlipH", mLastFGFlipHorizontal);
            map.put("LastFGFlipV", mLastFGFlipVertical);
            
            map.put("HighResoutionExport", mSaveResolutionHigh);
            
            mBlendInfo.writeMap(map);
            // MODE_PRIVATE replaces the previous file; the finally block closes the file stream
            // even when the object stream fails.
            FileOutputStream outStream = context.openFileOutput("appInfoMap", Context.MODE_PRIVATE);
            try {
                ObjectOutputStream objectOutStream = new ObjectOutputStream(outStream);
                objectOutStream.writeObject(map);
                objectOutStream.close();
            } finally {
                outStream.close();
            }
            result = true;
        } catch (Exception ex) {
            iRUtility.notifyException("Ex serialize app info", ex);
        }
        
        return result;
    }

    /**
     * Reads the map written by serializeAppInfo. A missing key leaves the current field value in
     * place, so a map without later keys still loads. A value of the wrong type throws inside the
     * try: the method reports it and returns false, but fields assigned before that point keep
     * their new values.
     */
    @SuppressWarnings("unchecked")
    public boolean deserializeAppInfo(Context context) {
        boolean result = false;
        try {
            FileInputStream fileInputStream = context.openFileInput("appInfoMap");
            Map<String, Object> map;
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                map = (Map<String, Object>)objectInputStream.readObject();
                objectInputStream.close();
            } finally {
                fileInputStream.close();
            }
            
            // Example: if only filterParam0 to filterParam19 are present, slots 20 to 255 keep
            // what they already held.
            for (int i = 0; i < 256; i++) {
                String key = "filterParam" + i;
                Float value = (Float)map.get(key);
                if (value != null) {
                    mFilterParams[i] = value.floatValue();
                }
            }
            
            Boolean fgFlipH = (Boolean) map.get("FGFlipH");
            if (null != fgFlipH) {
                mFlipFGHorizontal = fgFlipH.booleanValue();
            }
            
            Boolean fgFlipV = (Boolean) map.get("FGFlipV");
            if (null != fgFlipV) {
                mFlipFGVertical = fgFlipV.booleanValue();
            }
            
            Boolean bgFlipH = (Boolean) map.get("BGFlipH");
            if (null != bgFlipH) {
                mFlipBGHorizontal = bgFlipH.booleanValue();
            }
            
            Boolean bgFlipV = (Boolean) map.get("BGFlipV");
            if (null != bgFlipV) {
                mFlipBGVertical = bgFlipV.booleanValue();
            }
            
            Boolean lastFgFlipH = (Boolean) map.get("LastFGFlipH");
            if (lastFgFlipH != null) {
                mLastFGFlipHorizontal = lastFgFlipH.booleanValue();
            }
            Boolean lastFgFlipV = (Boolean) map.get("LastFGFlipV");
            if (lastFgFlipV != null) {
                mLastFGFlipVertical = lastFgFlipV.booleanValue();
            }
            Boolean saveResutionHighObj = (Boolean) map.get("HighResoutionExport");
            if (saveResutionHighObj != null) {
                mSaveResolutionHigh = saveResutionHighObj.booleanValue();
            }
            
            // Blend info is read after every flag, so a failure inside readMap still leaves the
            // flags restored.
            mBlendInfo.readMap(map);
            result = true;
        } catch (Exception ex) {
            iRUtility.notifyException("Ex deserialize app info", ex);
        }
        
        return result;
    }

    public void setNeedsMagnifier(boolean needsMagnifier) {
        synchronized (mMagLock) {
            mNeedsMagnifier = needsMagnifier;
        }
    }

    /**
     * The magnifier is only reported as needed when it was requested and magnifierEnabled is also
     * true.
     */
    public boolean getNeedsMagnifier() {
        synchronized (mMagLock) {
            return mNeedsMagnifier & magnifierEnabled;
        }
    }

    public void setMagnifierLocation(float x, float y, float viewX, float viewY) {
        synchronized (mMagLock) {
            mMagnifierLocation.x = x;
            mMagnifierLocation.y = y;
            mMagnifierViewLocation.x = viewX;
            mMagnifierViewLocation.y = viewY;
        }
    }
   
    /**
     * Copies into caller-supplied points instead of handing out the internal ones, so the locked
     * fields are not shared; both arguments must be non-null.
     */
    public void getMagnifierLocation(PointF point, PointF viewPoint) {
        synchronized (mMagLock) {
            point.x = mMagnifierLocation.x;
            point.y = mMagnifierLocation.y;
            viewPoint.x = mMagnifierViewLocation.x;
            viewPoint.y = mMagnifierViewLocation.y;
        }
    }

    /**
     * Does nothing without a foreground, leaving any previous maskTarget in place.
     */
    private void createMaskTarget() {
        if (mForegroundImage != null) {
            maskTarget = new iRGLRenderTarget(mForegroundImage.getSize());
            maskTarget.getTargetImage().fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    public iRMaskHistory getMaskHistory() {
        return mMaskHistory;
    }

    
    /**
     * Rebuilds both foreground textures from the saved preview file after a blur, flip or filter
     * change, keeping the user's mask. The alpha channel is copied out first because the reloaded
     * pixels do not hold it. The image is flipped by the absolute flags, as the preview file is
     * saved before any flip, while the mask, already in the old orientation, is flipped only by
     * the change. On any exception both foreground textures become null, so later callers must
     * handle a missing foreground.
     */
    public void updateBlurredForeground(Context context, boolean flipMask) {
        if (mForegroundImage != null) {
            
            try {
                // keep the current mask (alpha channel) while the preview pixels are reloaded
                iRImage currentImage = mForegroundImage.getPixelRepresentation();
                iRImage8Bit maskImage = new iRImage8Bit(currentImage.getSize());
                maskImage.copyFromChannel(currentImage, 3);
                
                iRImage previewImage = readIfPixels(context, PREVIEW_FOREGROUND);
                mForegroundImage = new iRGLImage(previewImage);
                currentImage = mForegroundImage.getPixelRepresentation();
                
                // Radius from slot 17, truncated to int; 0 skips the blur.
                int blurAmount = (int) mFilterParams[17];
                if (blurAmount != 0) {
                    currentImage.stackBlur(blurAmount);
                }
                
                if (flipMask) {
                    // Example: last horizontal false and now true: the mask flips horizontally
                    // once and the last flag becomes true, so a second call with unchanged flags
                    // leaves the mask alone.
                    maskImage.flip(mFlipFGHorizontal != mLastFGFlipHorizontal, mFlipFGVertical != mLastFGFlipVertical);
                    mLastFGFlipHorizontal = mFlipFGHorizontal;
                    mLastFGFlipVertical = mFlipFGVertical;
                }
                currentImage.flip(mFlipFGHorizontal, mFlipFGVertical);
                maskImage.copyToChannel(currentImage, 3);
                
                
                // The unfiltered result stays in mBlurredForegroundImage and is copied into
                // mForegroundImage, so the filter pass below reads from a texture other than the
                // one it writes.
                mBlurredForegroundImage = new iRGLImage(currentImage);
                mForegroundImage.copyImage(mBlurredForegroundImage);
                
                // The mask target is resized to the rebuilt foreground; the history restarts only
                // when the mask was flipped, since its stored steps match the old orientation.
                createMaskTarget();
                if (flipMask) {
                    mMaskHistory.resetWithImage(context, mForegroundImage);
                }
                
                // The target wraps mForegroundImage, so the filtered pixels land in the displayed
                // foreground; true selects the foreground parameter slots.
                iRGLFilter filter = new iRGLFilter();
                iRGLRenderTarget target = new iRGLRenderTarget(mForegroundImage);
                filter.filterImage(mBlurredForegroundImage, mFilterParams, true, target);
                // Saved so a later loadImagesIfExists rebuilds with the same parameters and flip
                // state.
                serializeAppInfo(context);
            } catch (Exception ex) {
                mForegroundImage = null;
                mBlurredForegroundImage = null;
                iRUtility.notifyException("Ex reload blur foreground", ex);
            }
        }
    }
    
    /**
     * Background counterpart of updateBlurredForeground: blur from slot 16, flip by the background
     * flags, alpha carried over and filter with false; there is no mask history or mask target to
     * update.
     */
    public void updateBlurredBackground(Context context) {
        if (mBackgroundImage != null) {
            try {
                // keep the current alpha channel while the preview pixels are reloaded
                iRImage currentImage = mBackgroundImage.getPixelRepresentation();
                iRImage8Bit maskImage = new iRImage8Bit(currentImage.getSize());
                maskImage.copyFromChannel(currentImage, 3);

                iRImage previewImage = readIfPixels(context, PREVIEW_BACKGROUND);
                mBackgroundImage = new iRGLImage(previewImage);
                currentImage = mBackgroundImage.getPixelRepresentation();
                
                // The same int truncation applies; a slot value below 1 skips the blur.
                int blurAmount = (int) mFilterParams[16];
                if (blurAmount != 0) {
                    currentImage.stackBlur(blurAmount);
                }
                
                currentImage.flip(mFlipBGHorizontal, mFlipBGVertical);
                
                maskImage.copyToChannel(currentImage, 3);
                
                mBlurredBackgroundImage = new iRGLImage(currentImage);
                mBackgroundImage.copyImage(mBlurredBackgroundImage);
                
                iRGLFilter filter = new iRGLFilter();
                iRGLRenderTarget target = new iRGLRenderTarget(mBackgroundImage);
                filter.filterImage(mBlurredBackgroundImage, mFilterParams, false, target);
                serializeAppInfo(context);
            } catch (Exception ex) {
                mBackgroundImage = null;
                mBlurredBackgroundImage = null;
                iRUtility.notifyException("Ex reload blur background", ex);
            }
        }
    }

    /**
     * Exchanges the two layers on disk and in memory. Filters and flips are reset and saved before
     * the reload because loadImagesIfExists deserializes the map and would otherwise put the old
     * per-layer values back onto the swapped images. The mask history is deleted before the reload
     * and restarted from the rebuilt foreground at the end.
     */
    public void swapImages(Context context) {
        swapPreviewFiles(context);
        swapFullResFiles(context);
        
        resetAllFilters(true);
        resetAllFilters(false);
        resetFlipInfo();
        serializeAppInfo(context);
        
        mMaskHistory.deleteAll(context);
        loadImagesIfExists(context);
        // The fit needs the swapped images' sizes, so it follows the reload; the undo history
        // restarts with it, as after a load.
        resetBlendInfo(mBlendInfo);
        serializeAppInfo(context);
        iRBlendInfoUndoRedo.getInstance().reset();
        iRBlendInfoUndoRedo.getInstance().commitAction(mBlendInfo);
        
        mMaskHistory.resetWithImage(context, mForegroundImage);
    }

    /**
     * Three renames through a temporary name so neither file overwrites the other: background to
     * temp, foreground to background, then temp to foreground.
     */
    private void swapPreviewFiles(Context context) {
        File bgFile = context.getFileStreamPath(PREVIEW_BACKGROUND);
        File tempFile = context.getFileStreamPath("tmpBackground.jpg");
        bgFile.renameTo(tempFile);

        File fgFile = context.getFileStreamPath(PREVIEW_FOREGROUND);
        File newBgFile = context.getFileStreamPath(PREVIEW_BACKGROUND);
        fgFile.renameTo(newBgFile);
        
        File newFgFile = context.getFileStreamPath("tmpBackground.jpg");
        File fgDestination = context.getFileStreamPath(PREVIEW_FOREGROUND);
        newFgFile.renameTo(fgDestination);
    }

    /**
     * Same three-step exchange for the full-size pair, using its own temporary name.
     */
    private void swapFullResFiles(Context context) {
        File bgFile = context.getFileStreamPath(FULLSIZE_BACKGROUND);
        File tempFile = context.getFileStreamPath("tmpBackgroundFull.jpg");
        bgFile.renameTo(tempFile);

        File fgFile = context.getFileStreamPath(FULLSIZE_FOREGROUND);
        File newBgFile = context.getFileStreamPath(FULLSIZE_BACKGROUND);
        fgFile.renameTo(newBgFile);
        
        File newFgFile = context.getFileStreamPath("tmpBackgroundFull.jpg");
        File fgDestination = context.getFileStreamPath(FULLSIZE_FOREGROUND);
        newFgFile.renameTo(fgDestination);
    }

    public iRGLImage getBlurredForeground() {
        return mBlurredForegroundImage;
    }

    public iRGLImage getBlurredBackground() {
        return mBlurredBackgroundImage;
    }
    
    public iRGLImage getForeground() {
        return mForegroundImage;
    }

    public iRGLImage getBackground() {
        return mBackgroundImage;
    }
    
    /**
     * Copies field values, so later changes to info do not reach the session.
     */
    public void setBlendInfo(iRBlendInfo info) {
        mBlendInfo.CopyFrom(info);
    }

    public iRBlendInfo getBlendInfo() {
        return mBlendInfo;
    }

    public iRGLRenderTarget getTransformTarget() {
        return mTransformTarget;
    }

    public iRGLImageTransformer getTransformer() {
        return mTransformer;
    }

    /**
     * Loads a new foreground bitmap: scaleBitmapToMinimumSize gives the full-size copy, and a
     * preview-sized copy becomes the GPU textures. Placement is refit only on the first foreground
     * or when the aspect ratio changes, so a same-shaped replacement keeps the user's position.
     * Foreground filters and all flips reset each time, both files are saved, and both undo
     * histories restart from the new state.
     */
    public void loadForeground(Context context, Bitmap foreground) {
        boolean needsReset = false;
        Bitmap decodedForeground = iRUtility.scaleBitmapToMinimumSize(foreground);
        
        boolean needResetBlendInfo = true;
        iRSize oldSize = null;
        if (mForegroundImage != null) {
            oldSize = new iRSize(mForegroundImage.getSize().width, mForegroundImage.getSize().height);
        }
        
        // Preview dimensions from getPreviewSize are truncated to int for createScaledBitmap;
        // false turns off filtering while scaling.
        iRSize previewBitmapSize = getPreviewSize(new iRSize(decodedForeground.getWidth(), decodedForeground.getHeight()));
        Bitmap previewBitmap = Bitmap.createScaledBitmap(decodedForeground, (int)previewBitmapSize.width, (int)previewBitmapSize.height, false);
        
        iRGLImage oldForegroundImage = null;
        // With retainOldMaskInNewForeground set, the old texture is kept only long enough to copy
        // its alpha into the new one; the four flags select the alpha channel alone.
        if (retainOldMaskInNewForeground && mForegroundImage != null) {
            oldForegroundImage = mForegroundImage;
        }
        mForegroundImage = new iRGLImage(previewBitmap);
        mBlurredForegroundImage = new iRGLImage(previewBitmap);
        mForegroundLoadCount++;
        
        if (oldForegroundImage != null) {
            mForegroundImage.copyChannels(oldForegroundImage, false, false, false, true);
        }
        createMaskTarget();

        // Ratios are compared exactly. Example: an 800x600 preview replacing a 1024x768 one gives
        // 1.333 both times and keeps the placement, while 768x1024 gives 0.75 and forces a refit.
        if (oldSize != null) {
            float oldRatio = oldSize.width / oldSize.height;
            float newRatio = mForegroundImage.getSize().width / mForegroundImage.getSize().height;
            needResetBlendInfo = oldRatio != newRatio;
        }
        // A refit needs both images. If the background is missing, the failure is logged through
        // FlurryAgent with the load counters and the method returns before filters, files, history
        // or thumbnails are touched, though the new textures and mask target are already in place.
        if (needResetBlendInfo) {
            String errorString = "Nulls =";
            if (null == mBlendInfo) {
                errorString += " BlendInfo,";
                needsReset = true;
            }
            if (null == mForegroundImage) {
                errorString += " Foreground,";
                needsReset = true;
            }
            if (null == mBackgroundImage) {
                errorString += " Background";
                needsReset = true;
            }
            if (needsReset) {
                errorString += " " + mBackgroundLoadCount + ", " + mForegroundLoadCount + ", D: " + MainActivity.getActivity().debugLoadImageType;
                Map<String, String> loadInfo = new HashMap<String, String>();
                loadInfo.put("Error string ", errorString);
                FlurryAgent.logEvent("Load foreground error", loadInfo);
                return;
            }
            // resetBlendInfo sets alpha 1, normal mode and angle 0; the copy from
            // getResetBlendInfo then replaces the placement with the fit shrunk to 70% around its
            // centre, keeping those values.
            resetBlendInfo(mBlendInfo);
            mBlendInfo.CopyFrom(getResetBlendInfo());
        }
        
        resetAllFilters(true);
        resetFlipInfo();
        
        // When no background is in memory, its stored files are deleted so a later reload cannot
        // pair this foreground with an old background.
        saveIfBitmap(previewBitmap, context, PREVIEW_FOREGROUND);
        saveIfBitmap(decodedForeground, context, FULLSIZE_FOREGROUND);
        if (mBackgroundImage == null) {
            File bgFile = context.getFileStreamPath(PREVIEW_BACKGROUND);
            bgFile.delete();
            File bgFullFile = context.getFileStreamPath(FULLSIZE_BACKGROUND);
            bgFullFile.delete();
        }

        mMaskHistory.resetWithImage(context, mForegroundImage);
        serializeAppInfo(context);

        // The blend undo history restarts with the current placement as its first entry.
        iRBlendInfoUndoRedo.getInstance().reset();
        iRBlendInfoUndoRedo.getInstance().commitAction(mBlendInfo);
        
        // createBlendThumbnails dereferences both images; loadBackground builds the thumbnails
        // when a foreground arrives before any background.
        if (mBackgroundImage != null) {
            createBlendThumbnails();
        }
    }
    
    /**
     * Loads a foreground and its mask from the mask library entry at index: path 0 is the image,
     * and path 1 is an 8-bit mask written into the alpha channel. If the image file cannot be
     * opened, the method returns before any session state changes. Unlike loadForeground, a refit
     * uses resetBlendInfo alone, without the 70% shrink, and retainOldMaskInNewForeground is not
     * read.
     */
    public void loadFromMaskLibraryAtIndex(Context context, int index) {
        boolean needResetBlendInfo = true;
        iRSize oldSize = null;
        if (mForegroundImage != null) {
            oldSize = new iRSize(mForegroundImage.getSize().width, mForegroundImage.getSize().height);
        }
        
        iRMaskLibrary maskLibrary = new iRMaskLibrary(context);
        String[] filePaths = new String[2];
        maskLibrary.getMaskAtIndex(context, index, filePaths);
        
        FileInputStream input1 = null;
        
        try {
            input1 = new FileInputStream(new File(filePaths[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        
        mForegroundLoadCount++;
        Bitmap foreground = BitmapFactory.decodeStream(input1);
        
        try {
            input1.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        
        iRSize previewBitmapSize = getPreviewSize(new iRSize(foreground.getWidth(), foreground.getHeight()));
        Bitmap previewBitmap = iRUtility.scaleBitmap(foreground, previewBitmapSize.width, previewBitmapSize.height);
        
        mForegroundImage = new iRGLImage(previewBitmap);
        iRImage fgPixels = mForegroundImage.getPixelRepresentation();
        
        iRImage8Bit maskPixels = new iRImage8Bit(new iRSize(1, 1));
        maskPixels.deserialize(new File(filePaths[1]));
        
        maskPixels.copyToChannel(fgPixels, 3);

        // A second texture is built from the edited pixels so the new alpha reaches the GPU; the
        // blurred copy starts identical because the filters are reset below.
        mForegroundImage = new iRGLImage(fgPixels);
        mBlurredForegroundImage = new iRGLImage(mForegroundImage.getSize());
        mBlurredForegroundImage.copyImage(mForegroundImage);
        
        createMaskTarget();

        if (oldSize != null) {
            float oldRatio = oldSize.width / oldSize.height;
            float newRatio = mForegroundImage.getSize().width / mForegroundImage.getSize().height;
            needResetBlendInfo = oldRatio != newRatio;
        }
        // resetBlendInfo does nothing without a background, so a mask loaded before any background
        // keeps the current placement.
        if (needResetBlendInfo) {
            resetBlendInfo(mBlendInfo);
        }
        
        resetAllFilters(true);
        resetFlipInfo();
        
        saveIfBitmap(previewBitmap, context, PREVIEW_FOREGROUND);
        saveIfBitmap(foreground, context, FULLSIZE_FOREGROUND);
        if (mBackgroundImage == null) {
            File bgFile = context.getFileStreamPath(PREVIEW_BACKGROUND);
            bgFile.delete();
            File bgFullFile = context.getFileStreamPath(FULLSIZE_BACKGROUND);
            bgFullFile.delete();
        }

        mMaskHistory.resetWithImage(context, mForegroundImage);
        serializeAppInfo(context);

        iRBlendInfoUndoRedo.getInstance().reset();
        iRBlendInfoUndoRedo.getInstance().commitAction(mBlendInfo);
        
        // Home can load a mask before any background; loadBackground builds the thumbnails then.
        if (mBackgroundImage != null) {
            createBlendThumbnails();
        }
    }

    
    /**
     * Loads a new background in the same way as a foreground. It refits the placement whenever a
     * foreground exists and resets only the background filter slots, leaving the flips alone. The
     * shadow colour goes back to 0, 0, 0, and thumbnails are rebuilt when a foreground is present.
     */
    public void loadBackground(Context context, Bitmap background) {
        Bitmap decodedBackground = iRUtility.scaleBitmapToMinimumSize(background);
        iRSize previewBitmapSize = getPreviewSize(new iRSize(decodedBackground.getWidth(), decodedBackground.getHeight()));
        Bitmap previewBitmap = Bitmap.createScaledBitmap(decodedBackground, (int)previewBitmapSize.width, (int)previewBitmapSize.height, false);
        
        mBackgroundImage = new iRGLImage(previewBitmap);
        mBlurredBackgroundImage = new iRGLImage(previewBitmap);
        
        mBackgroundLoadCount++;
        
        resetBlendInfo(mBlendInfo);
        resetAllFilters(false);
        
        // The transform target must match the background size because updateForeground renders
        // into it; a same-size load reuses the existing target and transformer.
        if (mTransformTarget == null || !mTransformTarget.getTargetImage().getSize().equalsTo(mBackgroundImage.getSize())) {
            mTransformTarget = new iRGLRenderTarget(mBackgroundImage.getSize());
            mTransformer = new iRGLImageTransformer();
        }
        
        saveIfBitmap(previewBitmap, context, PREVIEW_BACKGROUND);
        saveIfBitmap(decodedBackground, context, FULLSIZE_BACKGROUND);
        // Without a foreground in memory, the stored foreground files are deleted so a reload
        // shows only this background.
        if (mForegroundImage == null) {
            File fgFile = context.getFileStreamPath(PREVIEW_FOREGROUND);
            fgFile.delete();
            File fgFullFile = context.getFileStreamPath(FULLSIZE_FOREGROUND);
            fgFullFile.delete();
        }
        
        serializeAppInfo(context);
        iRBlendInfoUndoRedo.getInstance().reset();
        iRBlendInfoUndoRedo.getInstance().commitAction(mBlendInfo);

        mShadowColorB = mShadowColorG = mShadowColorR = 0;
        if (mForegroundImage != null) {
            createBlendThumbnails();
        }
    }
    
    /**
     * Renders the foreground over the background once for each of the 18 blend modes at thumbnail
     * size, using 128 as the max dimension. Both mForegroundImage and mBackgroundImage must be
     * non-null. The placement is an aspect fit applied by resetBlendInfo to a copy, so the
     * thumbnails ignore the user's current position and mBlendInfo is not changed.
     */
    private void createBlendThumbnails() {
        iRGLImageBlender blender = new iRGLImageBlender();
        iRGLImageTransformer transformer = new iRGLImageTransformer();
        iRGLImage thumbForeground = new iRGLImage(iRUtility.getMaxSizeForMaxDim(128, mForegroundImage.getSize()));
        iRGLImage thumbBackground = new iRGLImage(iRUtility.getMaxSizeForMaxDim(128, mBackgroundImage.getSize()));
        
        thumbForeground.copyImage(mForegroundImage);
        thumbBackground.copyImage(mBackgroundImage);
        
        iRGLImage blueBackground = new iRGLImage(thumbBackground.getSize());
        // The colour (0, 0.8, 1, 1) is read back as pixels into an ARGB_8888 bitmap of the same
        // size.
        blueBackground.fillWithColorRed(0.0f, 0.8f, 1.0f, 1.0f);
        mBlendThumbsBackground = Bitmap.createBitmap((int)blueBackground.getSize().width, (int)blueBackground.getSize().height, Bitmap.Config.ARGB_8888);
        mBlendThumbsBackground.copyPixelsFromBuffer(blueBackground.getPixelRepresentation().getPixelBuffer());
        
        iRBlendInfo transformInfo = new iRBlendInfo();
        transformInfo.CopyFrom(getBlendInfo());
        resetBlendInfo(transformInfo);
        
        iRGLRenderTarget blendThumbTransformTarget = new iRGLRenderTarget(thumbBackground.getSize());
        // The foreground is transformed once into a background-sized target and reused for every
        // mode; only _blendMode changes inside the loop.
        transformer.transformImage(thumbForeground, transformInfo, blendThumbTransformTarget);
        
        iRGLRenderTarget blendThumbTarget = new iRGLRenderTarget(thumbBackground.getSize());
        
        float[] shadowColor = new float[3];
        shadowColor[0] = mShadowColorR;
        shadowColor[1] = mShadowColorG;
        shadowColor[2] = mShadowColorB;
        
        for (int blendMode = 0; blendMode < 18; blendMode++) {
            transformInfo._blendMode = iRGLUtil.convertIntToBlendMode(blendMode);
            
            // The transformed foreground is passed as both the first and the third image, with no
            // shadow image and opacity 0.
            blender.blendImage(blendThumbTransformTarget.getTargetImage(), thumbBackground, blendThumbTransformTarget.getTargetImage(), transformInfo, blendThumbTarget, null, 0.0f, shadowColor);
            iRImage thumbPixels = blendThumbTarget.getTargetImage().getPixelRepresentation();
            Bitmap image = Bitmap.createBitmap((int)thumbPixels.getSize().width, (int)thumbPixels.getSize().height, Bitmap.Config.ARGB_8888);
            image.copyPixelsFromBuffer(thumbPixels.getPixelBuffer());
            mBlendThumbs[blendMode] = image;
        }
    }

    public void updateShadowColor() {
    }
    
    /**
     * True when the saved map deserializes and the preview background file can be opened.
     * Deserializing loads the saved parameters into this instance as a side effect, even when the
     * result is false.
     */
    public boolean canReloadLastSession(Context context) {
        boolean result = false;
        if (deserializeAppInfo(context)) {
            try {
                FileInputStream input1 = context.openFileInput(PREVIEW_BACKGROUND);
                if (input1 != null) {
                    input1.close();
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Rebuilds the session from the saved map, the mask history and the preview files. The
     * background is required: if the map cannot be read, the file is missing or the rebuild
     * throws, the result is false. A foreground failure is only printed, so true can come back
     * with no foreground. Each layer is blurred by its slot, flipped, copied into its blurred
     * texture and then filtered into the displayed texture.
     */
    public boolean loadImagesIfExists(Context context) {
        boolean result = false;
        if (deserializeAppInfo(context)) {
            mMaskHistory.deserialize(context);
            if (iRUtility.fileExists(MainActivity.getActivity(), PREVIEW_BACKGROUND)) {
                try {
                    iRImage previewImage = readIfPixels(context, PREVIEW_BACKGROUND);
                    mBackgroundImage = new iRGLImage(previewImage);
                    iRImage previewPixels = mBackgroundImage.getPixelRepresentation();
                    int blurAmount = (int) mFilterParams[16];
                    previewPixels.stackBlur(blurAmount);
                    previewPixels.flip(mFlipBGHorizontal, mFlipBGVertical);
                    mBackgroundImage = new iRGLImage(previewPixels);
                    mBlurredBackgroundImage = new iRGLImage(mBackgroundImage.getSize());
                    mBlurredBackgroundImage.copyImage(mBackgroundImage);
                    GLES20.glFlush();

                    // The filter reads a separate copy and writes through a target wrapping
                    // mBackgroundImage, so the source and destination are different textures.
                    iRGLImage imageToFill = new iRGLImage(mBackgroundImage.getSize());
                    imageToFill.copyImage(mBackgroundImage);
                    iRGLRenderTarget backgroundRenderTarget = new iRGLRenderTarget(mBackgroundImage);
                    iRGLFilter backgroundFilter = new iRGLFilter();
                    backgroundFilter.filterImage(imageToFill, mFilterParams, false, backgroundRenderTarget);

                    mTransformTarget = new iRGLRenderTarget(mBackgroundImage.getSize());
                    mTransformer = new iRGLImageTransformer();
                    updateShadowColor();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
                
                if (iRUtility.fileExists(MainActivity.getActivity(), PREVIEW_FOREGROUND)) {
                    try {
                        iRImage previewImage = readIfPixels(context, PREVIEW_FOREGROUND);
                        mForegroundImage = new iRGLImage(previewImage);
                        iRImage previewPixels = mForegroundImage.getPixelRepresentation();
                        int blurAmount = (int) mFilterParams[17];
                        previewPixels.stackBlur(blurAmount);
                        previewPixels.flip(mFlipFGHorizontal, mFlipFGVertical);
                        // The mask comes from the history's current entry; when that is null, the
                        // pixels keep the alpha read from the file.
                        iRImage8Bit maskPixels = mMaskHistory.readCurrentMask(context);
                        if (null != maskPixels) {
                            maskPixels.copyToChannel(previewPixels, 3);
                        }
                        
                        mForegroundImage = new iRGLImage(previewPixels);
                        mBlurredForegroundImage = new iRGLImage(mForegroundImage.getSize());
                        mBlurredForegroundImage.copyImage(mForegroundImage);
                        GLES20.glFlush();

                        createMaskTarget();
                        iRGLImage imageToFill = new iRGLImage(mForegroundImage.getSize());
                        imageToFill.copyImage(mForegroundImage);
                        iRGLRenderTarget foregroundRenderTarget = new iRGLRenderTarget(mForegroundImage);
                        iRGLFilter foregroundFilter = new iRGLFilter();
                        foregroundFilter.filterImage(imageToFill, mFilterParams, true, foregroundRenderTarget);
                        createBlendThumbnails();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // Reached whether or not the foreground loaded.
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Full-size background with the blur scaled to the file's size and the same flip as the
     * preview. Example: slot 16 at 10 on a file whose size max is 4096 gives 10 × 4096 / 1024 =
     * 40, with the int cast dropping any fraction. Returns null with no background in memory or
     * when reading fails.
     */
    public iRGLImage getHighResBlurredBackgroundTexture(Context context) {
        iRGLImage result = null;
        if (mBackgroundImage != null) {
            try {
                iRImage backgroundPixels = readIfPixels(context, FULLSIZE_BACKGROUND);
                
                int blurAmount = (int) (mFilterParams[16] * backgroundPixels.getSize().getMax() / getPreviewResolution());
                backgroundPixels.stackBlur(blurAmount);
                // flipped as the preview is
                backgroundPixels.flip(mFlipBGHorizontal, mFlipBGVertical);
                
                result = new iRGLImage(backgroundPixels);
            } catch (Exception ex) {
                iRUtility.notifyException("Ex get high res blur background", ex);
            }
        }
        
        return result;
    }

    /**
     * Same scaling with slot 17. The export paths also pick this method for a flip alone, because
     * the plain foreground reader below never flips.
     */
    public iRGLImage getHighResBlurredForegroundTexture(Context context) {
        iRGLImage result = null;
        if (mForegroundImage != null) {
            iRImage foregroundPixels;
            try {
                foregroundPixels = readIfPixels(context, FULLSIZE_FOREGROUND);
                
                int blurAmount = (int) (mFilterParams[17] * foregroundPixels.getSize().getMax() / getPreviewResolution());
                foregroundPixels.stackBlur(blurAmount);
                
                if (mFlipFGHorizontal || mFlipFGVertical) {
                    foregroundPixels.flip(mFlipFGHorizontal, mFlipFGVertical);
                }
                result = new iRGLImage(foregroundPixels);
            }
            catch (Exception ex) {
                iRUtility.notifyException("Ex get high res blur foreground", ex);
            }
        }
        return result;
    }
    
    /**
     * Full-size background, flipped by the background flags but not blurred.
     */
    public iRGLImage getHighResBackgroundTexture(Context context) {
        iRGLImage result = null;
        if (mBackgroundImage != null) {
            try {
                iRImage backgroundPixels = readIfPixels(context, FULLSIZE_BACKGROUND);
                backgroundPixels.flip(mFlipBGHorizontal, mFlipBGVertical);
                result = new iRGLImage(backgroundPixels);
            } catch (Exception ex) {
                iRUtility.notifyException("Ex get high res background", ex);
            }
        }
        return result;
    }
    
    /**
     * Full-size foreground as read from the file, with no blur and no flip; callers that need the
     * edited mask replace its alpha afterwards.
     */
    public iRGLImage getHighResForegroundTexture(Context context) {
        iRGLImage result = null;
        if (mForegroundImage != null) {
            try {
                iRImage foregroundPixels = readIfPixels(context, FULLSIZE_FOREGROUND);
                result = new iRGLImage(foregroundPixels);
            }
            catch (Exception ex) {
                iRUtility.notifyException("Ex get high res foreground", ex);
            }
        }
        
        return result;
    }

    /**
     * Reads the full-size foreground bitmap without checking whether a foreground is loaded.
     */
    public Bitmap getHighResForegroundImage(Context context) {

        Bitmap result;
        result = readIfBitmap(context, FULLSIZE_FOREGROUND);
        
        return result;
    }

    /**
     * Removes all four image files and the mask history and drops every layer texture and the
     * transform pair; the saved map, blend info and filter values are left as they are.
     */
    public void deleteCurrentSession(Context context) {
        File bgFile = context.getFileStreamPath(PREVIEW_BACKGROUND);
        bgFile.delete();
        File fgFile = context.getFileStreamPath(PREVIEW_FOREGROUND);
        fgFile.delete();
        bgFile = context.getFileStreamPath(FULLSIZE_BACKGROUND);
        bgFile.delete();
        fgFile = context.getFileStreamPath(FULLSIZE_FOREGROUND);
        fgFile.delete();
        mMaskHistory.deleteAll(context);
        mForegroundImage = null;
        mBlurredForegroundImage = null;
        mBackgroundImage = null;
        mBlurredBackgroundImage = null;
        mTransformTarget = null;
        mTransformer = null;
    }

    /**
     * Fits the foreground inside the background with its aspect ratio kept: one axis gets scale 1
     * and the other is scaled and centred by (1 − scale) / 2. Example: foreground 1000x500 (2.0)
     * on background 1024x768 (1.333) takes this branch, giving scale.y 1.333 × 0.5 = 0.667 and
     * offset.y (1 − 0.667) / 2 = 0.167. It also resets angle, alpha and blend mode, and does
     * nothing unless both images and blendInfo exist.
     */
    public void resetBlendInfo(iRBlendInfo blendInfo) {
        if (mBackgroundImage != null && mForegroundImage != null && blendInfo != null) {
            iRSize backgroundSize = mBackgroundImage.getSize();
            iRSize foregroundSize = mForegroundImage.getSize();

            float foregroundRatio = foregroundSize.width / foregroundSize.height;
            float backgroundRatio = backgroundSize.width / backgroundSize.height;
            
            if (foregroundRatio > backgroundRatio) {
                blendInfo._scale.x = 1.0f;
                float widthMagnitude = backgroundSize.width / backgroundSize.height;
                float heightMagnitude = foregroundSize.height / foregroundSize.width;
                
                blendInfo._scale.y = widthMagnitude * heightMagnitude;
                
                blendInfo._offset.x = 0;
                blendInfo._offset.y = (1.0f - blendInfo._scale.y) / 2;
            }
            else {
                // Example: foreground 600x800 (0.75) on 1024x768 gives scale.y 1, scale.x 0.75 ×
                // 0.75 = 0.5625 and offset.x (1 − 0.5625) / 2 = 0.219.
                blendInfo._scale.y = 1.0f;
                float widthMagnitude = backgroundSize.height / backgroundSize.width;
                float heightMagnitude = foregroundSize.width / foregroundSize.height;
                
                blendInfo._scale.x = widthMagnitude * heightMagnitude;
                
                blendInfo._offset.y = 0;
                blendInfo._offset.x = (1.0f - blendInfo._scale.x) / 2;
            }
            
            blendInfo._angle = 0;
            blendInfo._alpha = 1;
            blendInfo._blendMode = iRBlendMode.kBlendModeNormal;
        }
    }
    
    /**
     * Same fit as resetBlendInfo, but applied to a new copy of mBlendInfo that keeps its alpha and
     * blend mode; null unless both images are loaded.
     */
    public iRBlendInfo getAspectFitBlendInfo() {
        iRBlendInfo blendInfo = null;
        if (mBackgroundImage != null && mForegroundImage != null) {
            blendInfo = new iRBlendInfo();
            blendInfo.CopyFrom(mBlendInfo);
            iRSize backgroundSize = mBackgroundImage.getSize();
            iRSize foregroundSize = mForegroundImage.getSize();

            float foregroundRatio = foregroundSize.width / foregroundSize.height;
            float backgroundRatio = backgroundSize.width / backgroundSize.height;
            
            if (foregroundRatio > backgroundRatio) {
                blendInfo._scale.x = 1.0f;
                float widthMagnitude = backgroundSize.width / backgroundSize.height;
                float heightMagnitude = foregroundSize.height / foregroundSize.width;
                
                blendInfo._scale.y = widthMagnitude * heightMagnitude;
                
                blendInfo._offset.x = 0;
                blendInfo._offset.y = (1.0f - blendInfo._scale.y) / 2;
            }
            else {
                // Equal ratios land here, giving scale.x 1 and offset 0 on both axes.
                blendInfo._scale.y = 1.0f;
                float widthMagnitude = backgroundSize.height / backgroundSize.width;
                float heightMagnitude = foregroundSize.width / foregroundSize.height;
                
                blendInfo._scale.x = widthMagnitude * heightMagnitude;
                
                blendInfo._offset.y = 0;
                blendInfo._offset.x = (1.0f - blendInfo._scale.x) / 2;
            }
            
            blendInfo._angle = 0;
        }
        
        return blendInfo;
    }
    
    /**
     * Shrinks the aspect fit to 70% around its own centre. Example: scale.x 1 with offset.x 0
     * becomes 0.7 with offset 0.15, and scale.y 0.667 with offset.y 0.167 becomes 0.467 with
     * offset 0.267. Null when no fit is possible.
     */
    public iRBlendInfo getResetBlendInfo() {
        iRBlendInfo aspectFitInfo = getAspectFitBlendInfo();
        if (aspectFitInfo == null) {
            aspectFitInfo = null;
        }
        else {
            float scaleFactor = 0.7f;
            float newScaleX = aspectFitInfo._scale.x * scaleFactor;
            float newScaleY = aspectFitInfo._scale.y * scaleFactor;
            
            float newOffsetX = aspectFitInfo._offset.x + (aspectFitInfo._scale.x - newScaleX) / 2.0f;
            float newOffsetY = aspectFitInfo._offset.y + (aspectFitInfo._scale.y - newScaleY) / 2.0f;
            
            aspectFitInfo._scale.x = newScaleX;
            aspectFitInfo._scale.y = newScaleY;
            
            aspectFitInfo._offset.x = newOffsetX;
            aspectFitInfo._offset.y = newOffsetY;
        }
        return aspectFitInfo;
    }
    
    /**
     * Needs a foreground and the transform pair set up by a background load. A preview of the same
     * size updates the existing texture, and a new size gets a new texture; then the placed
     * foreground is rendered into mTransformTarget with the current blend info.
     */
    public void updateForeground(iRImage newPreview) {
        if (mForegroundImage.getSize().equalsTo(newPreview.getSize())) {
            mForegroundImage.updateTexture(newPreview);
        }
        else {
            mForegroundImage = new iRGLImage(newPreview);
        }
        
        mTransformer.transformImage(mForegroundImage, mBlendInfo, mTransformTarget);
    }

    /**
     * getMaxSizeForMaxDim receives getPreviewResolution, the fixed 1024 that the export paths also
     * divide by when scaling blur radii.
     */
    private iRSize getPreviewSize(iRSize actualSize) {
        int targetSize = getPreviewResolution();
        iRSize previewSize = iRUtility.getMaxSizeForMaxDim(targetSize, actualSize);
        return previewSize;
    }

    public int getPreviewResolution() {
        return 1024;
    }
    
    /**
     * Reads the export texture back into pixels and closes it; glFinish waits for the GPU before
     * returning. Null with no background.
     */
    public iRImage getHighResolutionBlendedImage(Context context) {
        iRImage result;
        if (mBackgroundImage == null) {
            result = null;
        } else {
            iRGLImage blendedTexture = getHighResolutionBlendedTexture(context);
            result = blendedTexture.getPixelRepresentation();
            blendedTexture.close();
            blendedTexture = null;
            GLES20.glFinish();
        }
        
        return result;
    }

    /**
     * Builds the export composite at full background size. Without a foreground, it is the flipped
     * full-size background. Otherwise the background is optionally blurred and filtered, and the
     * foreground is read, given the preview mask, transformed by mBlendInfo and optionally
     * filtered. The two are then blended, with the optional shadow, into bgRenderTarget, whose
     * image is returned for the caller to close.
     */
    public iRGLImage getHighResolutionBlendedTexture(Context context) {
        iRGLImage result;
        
        if (mBackgroundImage == null) {
            result = null;
        }
        else if (mForegroundImage == null) {
            result = getHighResBackgroundTexture(context);
        }
        else {
            iRGLImage highResBackgroundTexture = null;
            // A slot value of 0.5 or less takes the plain reader and skips the blur pass.
            if (mFilterParams[16] > 0.5) {
                highResBackgroundTexture = getHighResBlurredBackgroundTexture(context);
            }
            else {
                highResBackgroundTexture = getHighResBackgroundTexture(context);
            }
            
            GLES20.glFlush();
            System.gc();
            
            iRGLImage highResForegroundTexture = null;
            
            // The blurred reader is also chosen for any flip, because only it applies the
            // foreground flags.
            if ((mFilterParams[17] > 0.5) || mFlipFGHorizontal || mFlipFGVertical) {
                highResForegroundTexture = getHighResBlurredForegroundTexture(context);
            }
            else {
                highResForegroundTexture = getHighResForegroundTexture(context);
            }
            // For a foreground whose size max exceeds 2048, the alpha is moved in two copies
            // instead of copyChannels. The preview is copied over the whole texture, then the
            // duplicate's colour is written back with alpha writes masked off, leaving full-size
            // colour with the preview's alpha.
            if (highResForegroundTexture.getSize().getMax() > 2048) {
                iRGLImage fgCopy = highResForegroundTexture.createDuplicate();
                highResForegroundTexture.copyImage(mForegroundImage);
                
                GLES20.glColorMask(true, true, true, false);
                highResForegroundTexture.copyImage(fgCopy);
                GLES20.glColorMask(true, true, true, true);
                
                fgCopy.close();
                fgCopy = null;
            }
            else {
                // Otherwise copyChannels takes only the alpha channel from the preview mask.
                highResForegroundTexture.copyChannels(mForegroundImage, false, false, false, true);
            }
            GLES20.glFlush();
            System.gc();
            // Both targets take the background size, since the transform places the foreground in
            // background space.
            iRGLRenderTarget bgRenderTarget = new iRGLRenderTarget(highResBackgroundTexture.getSize());
            iRGLRenderTarget fgRenderTarget = new iRGLRenderTarget(highResBackgroundTexture.getSize());
            iRGLFilter backgroundFilter = new iRGLFilter();
            // The filtered background is copied back into its own texture, freeing bgRenderTarget
            // for the foreground steps below.
            if (getAppData().isBGFilterActive()) {
                backgroundFilter.filterImage(highResBackgroundTexture, mFilterParams, false, bgRenderTarget);
                GLES20.glFlush();
                highResBackgroundTexture.copyImage(bgRenderTarget.getTargetImage());
                GLES20.glFlush();
            }
            
            // With a foreground filter, bgRenderTarget holds the transformed foreground as
            // scratch, and the filter writes into fgRenderTarget; without one, the transform
            // writes straight into fgRenderTarget. In both cases the full-size foreground texture
            // is closed once transformed.
            if (getAppData().isFGFilterActive()) {
                mTransformer.transformImage(highResForegroundTexture, mBlendInfo, bgRenderTarget);
                highResForegroundTexture.close();
                highResForegroundTexture = null;
                GLES20.glFlush();
                
                backgroundFilter.filterImage(bgRenderTarget.getTargetImage(), mFilterParams, true, fgRenderTarget);
                GLES20.glFlush();
            }
            else {
                mTransformer.transformImage(highResForegroundTexture, mBlendInfo, fgRenderTarget);
                highResForegroundTexture.close();
                highResForegroundTexture = null;
                GLES20.glFlush();
            }

            iRGLImageBlender blender = new iRGLImageBlender();
            float[] shadowColor = new float[3];
            shadowColor[0] = mShadowColorR;
            shadowColor[1] = mShadowColorG;
            shadowColor[2] = mShadowColorB;
            

            // The blend overwrites the scratch contents of bgRenderTarget; its image becomes the
            // result, and fgRenderTarget and the background texture are closed.
            if (mShadowTarget != null) {
                blender.blendImage(fgRenderTarget.getTargetImage(), highResBackgroundTexture, fgRenderTarget.getTargetImage(), mBlendInfo, bgRenderTarget, mShadowTarget.getTargetImage(), mShadowOpacity, shadowColor);
            }
            else {
                blender.blendImage(fgRenderTarget.getTargetImage(), highResBackgroundTexture, fgRenderTarget.getTargetImage(), mBlendInfo, bgRenderTarget, null, 0.0f, shadowColor);
            }
            fgRenderTarget.close();
            fgRenderTarget = null;

            highResBackgroundTexture.close();
            highResBackgroundTexture = null;
            
            GLES20.glFlush();
            result = bgRenderTarget.getTargetImage();
        }

        return result;
    }
    
    /**
     * Flattening variant of the export. The foreground is filtered at its own size before
     * placement, and iRGLImageMerger receives the untransformed full-size foreground together with
     * the preview foreground and mBlendInfo. Returns null with no background and the flipped
     * full-size background with no foreground.
     */
    private iRGLImage getHighResolutionMergedTexture(Context context) {
        iRGLImage result;
        
        if ( mBackgroundImage == null ) {
            result = null;
        }
        else if (mForegroundImage == null) {
            result = getHighResBackgroundTexture(context);
        }
        else {
            iRGLImage highResBackgroundTexture = null;
            if (mFilterParams[16] > 0.5) {
                highResBackgroundTexture = getHighResBlurredBackgroundTexture(context);
            }
            else {
                highResBackgroundTexture = getHighResBackgroundTexture(context);
            }
            
            // replace the background with a freshly allocated copy
            iRSize size = highResBackgroundTexture.getSize();
            iRGLImage backgroundCopy = new iRGLImage( size );
            backgroundCopy.copyImage( highResBackgroundTexture );
            highResBackgroundTexture.close();
            highResBackgroundTexture = backgroundCopy;
            
            iRGLImage highResForegroundTexture = null;
            
            if ((mFilterParams[17] > 0.5) || mFlipFGHorizontal || mFlipFGVertical) {
                highResForegroundTexture = getHighResBlurredForegroundTexture(context);
            }
            else {
                highResForegroundTexture = getHighResForegroundTexture(context);
            }
            
            GLES20.glFlush();
            System.gc();
            
            iRGLFilter backgroundFilter = new iRGLFilter();

            boolean fgFilterActive = getAppData().isFGFilterActive();
            // The filtered image replaces the foreground reference after the unfiltered texture is
            // closed, so the close near the end releases the filtered one.
            if ( fgFilterActive ) {
                iRGLRenderTarget fgRenderTarget = new iRGLRenderTarget(highResForegroundTexture.getSize());
                backgroundFilter.filterImage(highResForegroundTexture, mFilterParams, true, fgRenderTarget);
                highResForegroundTexture.close();
                highResForegroundTexture = fgRenderTarget.getTargetImage();
                GLES20.glFlush();
            }
            
            // bgRenderTarget serves the background filter first and then receives the merge.
            iRGLRenderTarget bgRenderTarget = new iRGLRenderTarget(highResBackgroundTexture.getSize());
            if (getAppData().isBGFilterActive()) {
                backgroundFilter.filterImage(highResBackgroundTexture, mFilterParams, false, bgRenderTarget);
                GLES20.glFlush();
                highResBackgroundTexture.copyImage(bgRenderTarget.getTargetImage());
                GLES20.glFlush();
            }
            
            iRGLImageMerger blender= new iRGLImageMerger();
            
            float[] shadowColor = new float[3];
            
            shadowColor[0] = mShadowColorR;
            shadowColor[1] = mShadowColorG;
            shadowColor[2] = mShadowColorB;
            

            if (mShadowTarget != null) {
                blender.mergeImage(highResForegroundTexture, highResBackgroundTexture, mForegroundImage, mBlendInfo, bgRenderTarget, mShadowTarget.getTargetImage(), mShadowOpacity, shadowColor);
            }
            else {
                blender.mergeImage(highResForegroundTexture, highResBackgroundTexture, mForegroundImage, mBlendInfo, bgRenderTarget, null, 0.0f, shadowColor);
            }
           
            highResForegroundTexture.close();
            highResForegroundTexture = null;
            highResBackgroundTexture.close();
            highResBackgroundTexture = null;
            
            GLES20.glFlush();
            result = bgRenderTarget.getTargetImage();
        }
        
        return result;
    }
    
    /**
     * Preview-sized merge built from duplicates of the preview textures. Without a foreground it
     * returns mBackgroundImage itself rather than a copy, so a caller must not close that result.
     */
    private iRGLImage getPreviewBlendedTexture(Context context) {
        iRGLImage result = null;
        if (mBackgroundImage != null) {
            if (mForegroundImage == null) {
                result = mBackgroundImage;
            }
            else {
                iRGLImage highResBackgroundTexture = mBackgroundImage.createDuplicate();
                iRGLImage highResForegroundTexture = mForegroundImage.createDuplicate();
                // Only alpha is written, set to 1, so the mask reaches the merge only through
                // mForegroundImage passed as the third image.
                GLES20.glColorMask(false, false, false, true);
                highResForegroundTexture.fillWithColorRed(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glColorMask(true, true, true, true);
                
                
                iRGLRenderTarget bgRenderTarget = new iRGLRenderTarget(highResBackgroundTexture.getSize());
                
                iRGLImageMerger blender= new iRGLImageMerger();
                float[] shadowColor = new float[3];
                shadowColor[0] = mShadowColorR;
                shadowColor[1] = mShadowColorG;
                shadowColor[2] = mShadowColorB;
                
                if (mShadowTarget != null) {
                    blender.mergeImage(highResForegroundTexture, highResBackgroundTexture, mForegroundImage, mBlendInfo, bgRenderTarget, mShadowTarget.getTargetImage(), mShadowOpacity, shadowColor);
                }
                else {
                    blender.mergeImage(highResForegroundTexture, highResBackgroundTexture, mForegroundImage, mBlendInfo, bgRenderTarget, null, 0.0f, shadowColor);
                }
                highResBackgroundTexture.close();
                highResBackgroundTexture = null;
                
                highResForegroundTexture.close();
                highResForegroundTexture = null;
                
                GLES20.glFlush();
                result = bgRenderTarget.getTargetImage();
            }
        }
        
        return result;
    }

    /**
     * Full-size foreground, blurred or flipped when the settings call for it, with its alpha
     * replaced by the preview mask while colour writes are masked off. Null without a foreground.
     */
    public iRGLImage getHighResForegroundMaskedImage(Context context) {
        iRGLImage result;
        
        if (getForeground() == null) {
            result = null;
        }
        else {
            if ((mFilterParams[17] > 0.5) || mFlipFGHorizontal || mFlipFGVertical) {
                result = getHighResBlurredForegroundTexture(context);
            }
            else {
                result = getHighResForegroundTexture(context);
            }
            GLES20.glColorMask(false, false, false, true);
            result.copyImage(getForeground());
            GLES20.glColorMask(true, true, true, true);
        }
        
        return result;
    }

    
    /**
     * Flattens the foreground into the background and drops the foreground layer. The merged
     * full-size texture is copied into both background textures, its pixels are saved as the
     * full-size background, and the preview background is saved from the updated texture. Filters
     * for both layers are reset and saved, and the preview foreground file is deleted.
     */
    public void mergeImage(Context context) {
        iRGLImage resultTexture = getHighResolutionMergedTexture(context);
        
        mBackgroundImage.copyImage(resultTexture);
        mBlurredBackgroundImage.copyImage(resultTexture);

        mForegroundImage = null;
        resetAllFilters(true);
        resetAllFilters(false);
        File fgFile = context.getFileStreamPath(PREVIEW_FOREGROUND);
        fgFile.delete();
        // Pixels are read before close because the texture is released right after.
        iRImage previewPixels = resultTexture.getPixelRepresentation();
        resultTexture.close();
        saveIfPixels(previewPixels, context, FULLSIZE_BACKGROUND);

        System.gc();
        previewPixels = mBackgroundImage.getPixelRepresentation();
        saveIfPixels(previewPixels, context, PREVIEW_BACKGROUND);
        previewPixels = null;
        System.gc();
        serializeAppInfo(context);
    }
    
    /**
     * Copies the foreground, alpha included, into a texture sized by getMaxSizeForMaxDim with 200
     * and saves it as maskIcon.png. False without a foreground or when writing fails.
     */
    public boolean createMaskIcon(Context context) {
        boolean success = false;
        if (mForegroundImage != null) {
            iRSize iconSize = iRUtility.getMaxSizeForMaxDim(200, mForegroundImage.getSize());
            iRGLImage maskImage = new iRGLImage(iconSize);
            maskImage.copyImage(mForegroundImage);
            
            iRImage maskPixels = maskImage.getPixelRepresentation();
            
            Bitmap previewBitmap = Bitmap.createBitmap((int)maskPixels.getSize().width, (int)maskPixels.getSize().height, Bitmap.Config.ARGB_8888);
                    
            previewBitmap.copyPixelsFromBuffer(maskPixels.getPixelBuffer());
            
            try {
                FileOutputStream output1 = context.openFileOutput("maskIcon.png", Context.MODE_PRIVATE);
                // PNG keeps the alpha channel, and the quality value has no effect for this
                // lossless format.
                previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, output1);
                output1.close();
                success = true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }

    
    /**
     * With useJPG false, each of these helpers goes straight to the matching iRUtility read or
     * save routine.
     */
    private Bitmap readIfBitmap(Context context, String filename) {
        Bitmap result = null;
        boolean useJPG = false;
        if (useJPG) {
        }
        else {
            result =  iRUtility.readBitmap(context, filename);
        }
        return result;
    }
    
    private void saveIfBitmap(Bitmap inImage, Context context, String filename) {
        boolean useJPG = false;
        if (useJPG) {
            try {
                FileOutputStream output1 = context.openFileOutput(filename, Context.MODE_PRIVATE);
                inImage.compress(Bitmap.CompressFormat.JPEG, 100, output1);
                output1.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            iRUtility.saveBitmap(inImage, context, filename);
        }

    }
    
    private iRImage readIfPixels(Context context, String filename) {
        iRImage result = null;
        boolean useJPG = false;
        if (useJPG) {
        }
        else {
            result =  iRUtility.readPixels(context, filename);
        }
        return result;
    }
    
    private void saveIfPixels(iRImage inImage, Context context, String filename) {
        boolean useJPG = false;
        if (useJPG) {
        }
        else {
            iRUtility.savePixels(inImage, context, filename);
        }
        
    }

}
