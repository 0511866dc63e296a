/*
 * Base layout for the per-tool mask settings panels: subclasses build their controls, and the
 * owner sets mDelegate to receive the IMaskSettings edit callbacks.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class iRMaskSettings extends LinearLayout{
    public IMaskSettings mDelegate;

    public iRMaskSettings(Context context) {
        this(context, null);
    }

    public iRMaskSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    interface IMaskSettings {

        public void maskParamsChanging();
        public void maskParamsChanged();
        public void maskToolChanged();
    }
}
