/*
 * Builds the magic-mask options panel: a threshold seek bar and three tappable labels that choose
 * the mask edge type as 0, 1 or 2. The labels behave like one radio group, and setMaskType both
 * highlights the chosen label and stores its type in the shared app data. Unlike the brush and
 * lasso panels, nothing here calls the delegate, so changes only land in the app-data fields.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRMaskMagicSettings extends iRMaskSettings {
    public iRMaskMagicSettings(final Context context) {
        this(context, null);
    }

    public iRMaskMagicSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_magic_settings, this, true);

        SeekBar bar = ((SeekBar)findViewById(R.id.magicThresholdSeekbar));
        // Set before the listener is attached, so the starting value is not written back.
        bar.setProgress(iRAppData.getAppData().mMagicMaskThreshold);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the stored threshold changes here, and the delegate is not notified.
                iRAppData.getAppData().mMagicMaskThreshold = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        TextView solidMask = (TextView) findViewById(R.id.solidMask);
        solidMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each label passes a fixed type: solid 0, smooth 1, feathered 2.
                setMaskType(0, true);
            }
        });

        TextView smoothMask = (TextView) findViewById(R.id.smoothMask);
        smoothMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMaskType(1, true);
            }
        });

        TextView featheredMask = (TextView) findViewById(R.id.featheredMask);
        featheredMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMaskType(2, true);
            }
        });

        // Restores the highlight for the stored type when the panel is built, writing the same
        // value back unchanged.
        setMaskType(iRAppData.getAppData().mMagicMaskEdgeType, false);
    }

    private void setMaskType(int type, boolean fromUser) {
        int colorSelected = 0xF9868686;
        TextView solidMask = (TextView) findViewById(R.id.solidMask);
        TextView smoothMask = (TextView) findViewById(R.id.smoothMask);
        TextView featheredMask =(TextView) findViewById(R.id.featheredMask);
        // Each label is tested on its own, so exactly one label is highlighted for types 0 to 2,
        // while any other value clears all three and is still stored.
        if (type == 0) {
            solidMask.setBackgroundColor(colorSelected);
        } else {
            solidMask.setBackgroundColor(0x00000000);
        }

        if (type == 1) {
            smoothMask.setBackgroundColor(colorSelected);
        } else {
            smoothMask.setBackgroundColor(0x00000000);
        }

        if (type == 2 ) {
            featheredMask.setBackgroundColor(colorSelected);
        } else {
            featheredMask.setBackgroundColor(0x00000000);
        }

        // The stored type is what the constructor reads back the next time the panel is built.
        iRAppData.getAppData().mMagicMaskEdgeType = type;
    }

    /**
     * Lets the owning code set the edge type and its highlight from outside the panel.
     */
    public void setMaskType(int type) {
        setMaskType(type, false);
    }
}
