/*
 * Runs the filter tab: it turns toolbar presses into a foreground/background toggle, a reset or
 * the opening and closing of the settings panel, and it queues GL work through a small task state.
 * runGLTask moves that state forward. Its first call builds a render target over the selected
 * layer's image and prepares the blurred copy. Each later call filters that copy into the target.
 * All filter values and the foreground/background flag live in the shared iRAppData object, which
 * the handlers change and then save. The settings panel is made on first use and removed when the
 * tab is left or after its slide-out animation ends.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.jalvorix.gpuutil.iRGLFilter;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLRenderTarget;
import com.jalvorix.superimpose.iRAppData;

public class iRFilterTabController extends iRTabController
{
    /**
     * kTaskInitFilterTarget lasts one runGLTask call and then becomes kTaskRunFilter.
     * kTaskRunFilter stays set, so the filter runs again on every call until a handler asks for
     * the target to be rebuilt.
     */
    private enum OpenGLTask
    {
        kTaskNone,
        kTaskInitFilterTarget,
        kTaskRunFilter
    }

    OpenGLTask mOpenGLTask = OpenGLTask.kTaskNone;

    private iRFilterMasterSettings mMasterSettings;
    /**
     * Set by onEnterTab and cleared by onLeaveTab; while false, runGLTask does nothing.
     */
    private boolean mIsVisible;

    /**
     * initTarget fills these four fields and runFilter reads them.
     */
    iRGLRenderTarget		mTarget;
    iRGLFilter			mFilter;
    iRGLImage mSourceImage;
    iRGLImage mDestinationImage;

    public iRFilterTabController(Context context)
    {
        super(context);
    }

    /**
     * Indices 0 and 1 come from iRFilterToolbar.selectForeground, and 5 and 6 come from its reset
     * and settings regions. Any other index is ignored.
     */
    @Override public void toolbarButtonPressed(iRTopToolbar toolbar, int index, boolean selected, boolean enabled)
    {
        switch (index)
        {
            case 0:
                onForeground();
                break;

            case 1:
                onBackground();
                break;

            case 5:
                onReset();
                break;

            case 6:
                onSettings();
                break;
        }
    }

    /**
     * This flips the flag instead of setting it. The toolbar sends index 0 only when the
     * background is selected, so the flip lands on the foreground.
     */
    private void onForeground()
    {
        iRAppData.getAppData().mIsForegroundFilterSelected = !iRAppData.getAppData().mIsForegroundFilterSelected;

        if(mMasterSettings != null)
        {
            mMasterSettings.syncControls();
        }

        mOpenGLTask = OpenGLTask.kTaskInitFilterTarget;

    }

    /**
     * The toolbar sends index 1 only while the foreground is selected, so the same flip lands on
     * the background. The target is then rebuilt over the other layer's image.
     */
    private void onBackground()
    {
        iRAppData.getAppData().mIsForegroundFilterSelected = !iRAppData.getAppData().mIsForegroundFilterSelected;

        if(mMasterSettings != null)
        {
            mMasterSettings.syncControls();
        }

        mOpenGLTask = OpenGLTask.kTaskInitFilterTarget;

    }

    /**
     * First it records the blur radius of the selected layer: index 17 for the foreground, 16 for
     * the background. With no settings panel open it resets every filter of that layer; otherwise
     * it resets only the group whose panel index (0 to 4) is showing. It then compares the radius
     * again. For example, if a foreground radius of 5 comes back as another value, the foreground
     * is blurred again and the target is rebuilt.
     */
    private void onReset()
    {
        int blurRadiusIndex;
        int oldBlurRadius;

        if(iRAppData.getAppData().mIsForegroundFilterSelected)
        {
            blurRadiusIndex = 17;
            oldBlurRadius = (int)iRAppData.getAppData().mFilterParams[blurRadiusIndex];
        }
        else
        {
            blurRadiusIndex = 16;
            oldBlurRadius = (int)iRAppData.getAppData().mFilterParams[blurRadiusIndex];
        }

        if(mMasterSettings == null)
        {
            iRAppData.getAppData().resetAllFilters(iRAppData.getAppData().mIsForegroundFilterSelected);

        } else if(mMasterSettings.getFilterSettingsIndex() == 0)
        {
            iRAppData.getAppData().resetBECFilter(iRAppData.getAppData().mIsForegroundFilterSelected);
        } else if(mMasterSettings.getFilterSettingsIndex() == 1)
        {
            iRAppData.getAppData().resetRGBFilter(iRAppData.getAppData().mIsForegroundFilterSelected);
        } else if(mMasterSettings.getFilterSettingsIndex() == 2)
        {
            iRAppData.getAppData().resetHSIFilter(iRAppData.getAppData().mIsForegroundFilterSelected);
        } else if(mMasterSettings.getFilterSettingsIndex() == 3)
        {
            iRAppData.getAppData().resetEffectFilter(iRAppData.getAppData().mIsForegroundFilterSelected);
        } else if(mMasterSettings.getFilterSettingsIndex() == 4)
        {
            iRAppData.getAppData().resetBlurFilter(iRAppData.getAppData().mIsForegroundFilterSelected);
        }

        if(mMasterSettings != null)
        {
            mMasterSettings.syncControls();
        }

        int newBlurRadius;
        if(iRAppData.getAppData().mIsForegroundFilterSelected)
        {
           newBlurRadius = (int)iRAppData.getAppData().mFilterParams[17];
        }
        else
        {
            newBlurRadius = (int)iRAppData.getAppData().mFilterParams[16];
        }

        // When the radius is unchanged, the blur and the target rebuild are skipped. The running
        // filter then picks up the reset values from mFilterParams on its next pass.
        if(newBlurRadius != oldBlurRadius)
        {
            if(iRAppData.getAppData().mIsForegroundFilterSelected)
            {
                mActivity.blurForegroundImage();
            }
            else
            {
                mActivity.blurBackgroundImage();
            }

            mOpenGLTask = OpenGLTask.kTaskInitFilterTarget;
        }

        iRAppData.getAppData().serializeAppInfo(mActivity);
    }

    /**
     * The same button opens the panel on the first press and slides it away on the next.
     */
    private void onSettings()
    {
        if(mMasterSettings == null)
        {
            mMasterSettings = new iRFilterMasterSettings(mContext);
            // Through this delegate the panel calls settingsDone and settingsChanged on this
            // controller.
            mMasterSettings.mDelegate = this;
            // The container size is passed in as well because the panel sizes itself from it.
            mContainerLayout.addView(mMasterSettings, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mMasterSettings.initedWithParentSize(mContainerLayout.getWidth(), mContainerLayout.getHeight());
        }
        else
        {
            hideSettings();
        }
    }

    /**
     * A new iRGLFilter is made on each call. When the selected layer has no image, only mFilter
     * and mDestinationImage are replaced and the other fields keep their earlier values.
     */
    private void initTarget()
    {
        mFilter = new iRGLFilter();

        if(iRAppData.getAppData().mIsForegroundFilterSelected)
        {
            mDestinationImage = iRAppData.getAppData().getForeground();

            if(mDestinationImage != null)
            {
                mTarget = new iRGLRenderTarget(mDestinationImage);
                mSourceImage = iRAppData.getAppData().getBlurredForeground();
                // Copies from the visible image into the blurred copy with only the fourth channel
                // flag set, before any filtering reads the copy.
                mSourceImage.copyChannels(mDestinationImage, false, false, false, true);
            }
        }
        else
        {
            mDestinationImage = iRAppData.getAppData().getBackground();

            if(mDestinationImage != null)
            {
                mTarget = new iRGLRenderTarget(mDestinationImage);
                mSourceImage = iRAppData.getAppData().getBlurredBackground();
                mSourceImage.copyChannels(mDestinationImage, false, false, false, true);
            }
        }
    }

    /**
     * Filters the blurred copy using the current params and layer flag. The output goes to
     * mTarget, which wraps the layer's own image, so the result replaces that image.
     */
    private void runFilter()
    {
        mFilter.filterImage(mSourceImage, iRAppData.getAppData().mFilterParams, iRAppData.getAppData().mIsForegroundFilterSelected, mTarget);
    }

    /**
     * Slider changes write into mFilterParams directly. Because kTaskRunFilter repeats, those
     * changes show on the next call without a new task being queued.
     */
    @Override public void runGLTask()
    {
        if(!mIsVisible)
        {
            return;
        }

        switch (mOpenGLTask)
        {
            case kTaskInitFilterTarget:
                initTarget();
                mOpenGLTask = OpenGLTask.kTaskRunFilter;
                break;

            case kTaskRunFilter:
                runFilter();
                break;

            case kTaskNone:
                break;
        }
    }

    @Override protected void onEnterTab()
    {
        mIsVisible = true;
        mOpenGLTask = OpenGLTask.kTaskInitFilterTarget;
    }

    /**
     * A rebuild is queued here because mFilter is dropped below and runFilter needs a new one on
     * re-entry. The panel is removed at once, with no animation.
     */
    @Override protected void onLeaveTab()
    {
        mIsVisible = false;
        mOpenGLTask = OpenGLTask.kTaskInitFilterTarget;

        if(mMasterSettings != null)
        {
            mContainerLayout.removeView(mMasterSettings);
            mMasterSettings = null;
        }

        //Explicitly release the memory of the iRGLFilter
        mFilter = null;
    }

    @Override public void settingsDone()
    {
        hideSettings();
    }

    /**
     * Only the blur panel (index 4) needs a new blur and a rebuilt target. Other groups are read
     * again by the repeating run task. The settings are saved in every case.
     */
    @Override public void settingsChanged()
    {
        if(mMasterSettings != null)
        {
            if(mMasterSettings.getFilterSettingsIndex() == 4)
            {
                if(iRAppData.getAppData().mIsForegroundFilterSelected)
                {
                    mActivity.blurForegroundImage();
                }
                else
                {
                    mActivity.blurBackgroundImage();
                }

                mOpenGLTask = OpenGLTask.kTaskInitFilterTarget;
            }
        }

        iRAppData.getAppData().serializeAppInfo(mActivity);
    }

    /**
     * The panel slides down by its own height over 100 ms and is removed only after the animation
     * ends. Until then mMasterSettings stays non-null, so a settings press during the slide calls
     * this method again.
     */
    private void hideSettings()
    {
        if(mMasterSettings != null)
        {
            View panel = mMasterSettings;
            int additionalSize = panel.getHeight();

            AnimationSet anim = new AnimationSet(true);

            TranslateAnimation translateAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, additionalSize);
            translateAnim.setDuration(100);
            anim.addAnimation(translateAnim);

            mMasterSettings.startAnimation(anim);

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The new Handler is bound to the looper of the current thread. The removal is
                    // posted to it and runs after this end callback has returned, not inside it.
                    Handler handler = new Handler();
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            animationEnded();
                        }
                    });
                }

                private void animationEnded()
                {
                    mContainerLayout.removeView(mMasterSettings);
                    mMasterSettings = null;
                }
            });


        }
    }
}
