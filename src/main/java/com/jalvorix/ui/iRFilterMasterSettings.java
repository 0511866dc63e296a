/*
 * A settings panel with five filter section buttons, indices 0 to 4, above a container that holds
 * one sub-settings view at a time. Choosing a section highlights its button, removes whatever
 * sub-view is present, builds a fresh one for the new index, and resizes the control panel to that
 * sub-view's height plus a 50-unit margin with a short slide. The selected index is static, so a
 * new instance opens on the section last chosen; initedWithParentSize builds that first sub-view.
 * The class is its sub-views' delegate: it hides its section selector while a change is under way,
 * restores it afterwards, and passes changing and changed on to its own delegate.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRFilterMasterSettings extends iRSettingsView implements iRSettingsView.ISettingsDelegate {
    /**
     * Static, so every instance shares it and reopens on the last chosen section; values 0 to 4
     * follow the order of the five section buttons.
     */
    private static int mCurrentButtonIndex = 0;

    /**
     * Each field holds the last view built for its section; at most the one for the current index
     * sits in the container.
     */
    iRBECFilterSettings mBECSettings = null;
    iRRGBFilterSettings mRGBSettings = null;
    iRHSIFilterSettings mHSISettings = null;
    iREffectFilterSettings mEffectSettings = null;
    iRBlurFilterSettings mBlurSettings = null;

    public iRFilterMasterSettings(Context context) {
        this(context, null);
    }

    public iRFilterMasterSettings(Context context, AttributeSet attributeSet ) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filter_settings_master_layout, this, true);

        View view = findViewById(R.id.masterTransparentView);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A tap on the transparent area ends the settings through the delegate, when one
                // is set.
                if (mDelegate != null)
                    mDelegate.settingsDone();
            }
        });

        view = findViewById(R.id.filterBEC);
        // Lets the anonymous listeners below call back into this instance.
        final iRFilterMasterSettings filterSettings = this;
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                filterSettings.clickFilterIndex(0);
            }
        });

        view = findViewById(R.id.filterColor);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                filterSettings.clickFilterIndex(1);
            }
        });

        view = findViewById(R.id.filterHSI);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                filterSettings.clickFilterIndex(2);
            }
        });

        view = findViewById(R.id.filterEffects);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                filterSettings.clickFilterIndex(3);
            }
        });

        view = findViewById(R.id.filterBlur);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                filterSettings.clickFilterIndex(4);
            }
        });
    }

    @Override
    protected int getPanelHeight() {
        return (int)iRAppData.getDevicePixels(250.0f);
    }

    public void clickFilterIndex(int index) {
        // Pressing the already selected section does nothing, so its sub-view is not rebuilt.
        if (index != mCurrentButtonIndex) {
            View newView = null;

            // Index must be 0 to 4, as the five listeners pass; any other value leaves newView
            // null.
            switch (index) {
                case 0: newView = findViewById(R.id.filterBEC);
                    break;
                case 1: newView = findViewById(R.id.filterColor);
                    break;
                case 2: newView = findViewById(R.id.filterHSI);
                    break;
                case 3: newView = findViewById(R.id.filterEffects);
                    break;
                case 4: newView = findViewById(R.id.filterBlur);
                    break;
            }

            View oldView = null;

            switch (mCurrentButtonIndex) {
                case 0: oldView = findViewById(R.id.filterBEC);
                    break;
                case 1: oldView = findViewById(R.id.filterColor);
                    break;
                case 2: oldView = findViewById(R.id.filterHSI);
                    break;
                case 3: oldView = findViewById(R.id.filterEffects);
                    break;
                case 4: oldView = findViewById(R.id.filterBlur);
                    break;
            }

            // Selected buttons get a grey with alpha 0xf9; 0x000000 has alpha 0, so the previous
            // button becomes fully transparent.
            int selectColor = 0xf9868686;
            int unselectColor = 0x000000;
            newView.setBackgroundColor(selectColor);
            oldView.setBackgroundColor(unselectColor);

            mCurrentButtonIndex = index;
            switchToSection(mCurrentButtonIndex);
        }
    }

    private void switchToSection(int index) {
        LinearLayout ll = (LinearLayout)findViewById(R.id.filterSettingsLayout);

        // Each cached sub-view is removed; removing one that is not a child of the container has
        // no effect.
        if (mBECSettings != null)
            ll.removeView(mBECSettings);
        if (mRGBSettings != null)
            ll.removeView(mRGBSettings);
        if (mHSISettings != null)
            ll.removeView(mHSISettings);
        if (mEffectSettings != null)
            ll.removeView(mEffectSettings);
        if (mBlurSettings != null)
            ll.removeView(mBlurSettings);

        iRSettingsView settingsView = null;

        switch (index) {
            case 0:
                mBECSettings = new iRBECFilterSettings(MainActivity.getActivity());
                settingsView = mBECSettings;
                break;
            case 1:
                mRGBSettings = new iRRGBFilterSettings(MainActivity.getActivity());
                settingsView = mRGBSettings;
                break;
            case 2:
                mHSISettings = new iRHSIFilterSettings(MainActivity.getActivity());
                settingsView = mHSISettings;
                break;
            case 3:
                mEffectSettings = new iREffectFilterSettings(MainActivity.getActivity());
                settingsView = mEffectSettings;
                break;
            case 4:
                mBlurSettings = new iRBlurFilterSettings(MainActivity.getActivity());
                settingsView = mBlurSettings;
                break;
        }

        // Routes the new sub-view's callbacks back to this panel.
        settingsView.mDelegate = this;
        ll.addView(settingsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ll = (LinearLayout)findViewById(R.id.filterControlPanel);

        int margin = (int)iRAppData.getDevicePixels(50.0f);
        // For example, a sub-view reporting 300 with a margin of 100 gives a destHeight of 400.
        int destHeight = settingsView.getPanelHeight() + margin;

        // slide the resized panel in from its previous height
        int height = ll.getHeight();
        AnimationSet animationSet = new AnimationSet(true);
        // height is read before the new layout params, so it is the old height: going from 250 to
        // 400 starts the panel offset by 150 and slides it back to 0, and shrinking gives a
        // negative start.
        TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, destHeight - height, 0.0f);
        translate.setDuration(100);
        animationSet.addAnimation(translate);
        // The width is fixed to the panel's current measured width.
        ll.setLayoutParams(new LinearLayout.LayoutParams(ll.getWidth(), destHeight));
        ll.startAnimation(animationSet);
    }

    @Override
    public void initedWithParentSize(int parentWidth, int parentHeight) {
        // Only the width is used; the height comes from the sub-view.
        initWithCurrentSection(parentWidth);
    }

    private void initWithCurrentSection(int width) {
        // References are cleared without removing anything, so the container is expected to hold
        // no sub-view yet when this runs.
        mBECSettings = null;
        mRGBSettings = null;
        mHSISettings = null;
        mEffectSettings = null;
        mBlurSettings = null;

        iRSettingsView settingsView = null;

        switch (mCurrentButtonIndex) {
            case 0:
                mBECSettings = new iRBECFilterSettings(MainActivity.getActivity());
                settingsView = mBECSettings;
                break;
            case 1:
                mRGBSettings = new iRRGBFilterSettings(MainActivity.getActivity());
                settingsView = mRGBSettings;
                break;
            case 2:
                mHSISettings = new iRHSIFilterSettings(MainActivity.getActivity());
                settingsView = mHSISettings;
                break;
            case 3:
                mEffectSettings = new iREffectFilterSettings(MainActivity.getActivity());
                settingsView = mEffectSettings;
                break;
            case 4:
                mBlurSettings = new iRBlurFilterSettings(MainActivity.getActivity());
                settingsView = mBlurSettings;
                break;
        }

        View newView = null;

        switch (mCurrentButtonIndex) {
            case 0: newView = findViewById(R.id.filterBEC);
                break;
            case 1: newView = findViewById(R.id.filterColor);
                break;
            case 2: newView = findViewById(R.id.filterHSI);
                break;
            case 3: newView = findViewById(R.id.filterEffects);
                break;
            case 4: newView = findViewById(R.id.filterBlur);
                break;
        }

        int selectColor = 0xf9868686;
        int unselectColor = 0x000000;
        // All five highlights are reset before the current one is set, since the static index may
        // point at any section.
        findViewById(R.id.filterBEC).setBackgroundColor(unselectColor);
        findViewById(R.id.filterColor).setBackgroundColor(unselectColor);
        findViewById(R.id.filterHSI).setBackgroundColor(unselectColor);
        findViewById(R.id.filterEffects).setBackgroundColor(unselectColor);
        findViewById(R.id.filterBlur).setBackgroundColor(unselectColor);
        newView.setBackgroundColor(selectColor);

        settingsView.mDelegate = this;
        LinearLayout ll = (LinearLayout)findViewById(R.id.filterSettingsLayout);
        ll.addView(settingsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ll = (LinearLayout)findViewById(R.id.filterControlPanel);

        int margin = (int)iRAppData.getDevicePixels(50.0f);
        int destHeight = settingsView.getPanelHeight() + margin;
        // Sized from the passed width, without the slide that switchToSection plays.
        ll.setLayoutParams(new LinearLayout.LayoutParams(width, destHeight));
    }

    /**
     * Forwards to every sub-view built so far, attached or not.
     */
    public void syncControls() {
        if (mBECSettings != null)
            mBECSettings.syncControls();
        if (mRGBSettings != null)
            mRGBSettings.syncControls();
        if (mHSISettings != null)
            mHSISettings.syncControls();
        if (mEffectSettings != null)
            mEffectSettings.syncControls();
        if (mBlurSettings != null)
            mBlurSettings.syncControls();
    }

    @Override
    public void settingsDone() {

    }

    @Override
    public void settingsWillChange() {
        // While a sub-view starts changing, the section selector is hidden and the panel
        // background cleared.
        hideControls();
    }

    @Override
    public void settingsChanging() {
        // Forwarded without a null check, so mDelegate must be set before any sub-view reports
        // changes.
        mDelegate.settingsChanging();
    }

    @Override
    public void settingsChanged() {
        showControls();
        // Restores the selector and panel background before telling the delegate the change is
        // complete.
        mDelegate.settingsChanged();
    }

    private void hideControls() {
        View controlsView = findViewById(R.id.filterSectionSelector);
        controlsView.setVisibility(View.INVISIBLE);
        LinearLayout ll = (LinearLayout)findViewById(R.id.filterControlPanel);
        Drawable drawable = getResources().getDrawable(R.color.clear);
        ll.setBackground(drawable);
    }

    public void showControls() {
        View controlsView = findViewById(R.id.filterSectionSelector);
        controlsView.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout)findViewById(R.id.filterControlPanel);
        Drawable drawable = getResources().getDrawable(R.drawable.panel_drawable);
        ll.setBackground(drawable);
    }

    public int getFilterSettingsIndex() {
        return mCurrentButtonIndex;
    }
}
