/*
 * Hosts a settings panel that softens the foreground image's mask by blurring its alpha channel
 * with a radius picked on a seek bar. Releasing the bar only records the radius and flags a
 * pending blur; the work happens later, when a caller invokes runGLTask, which dispatches on that
 * flag. The first blur snapshots the foreground's alpha into an 8-bit mask, and every later blur
 * starts again from that snapshot. The result is written back into the saved pixel image, which is
 * pushed to the shared app data as the new foreground.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;
import com.jalvorix.views.iRInfoView;

public class iRMaskBlurSettings extends iRSettingsView {
    /**
     * Pending work recorded by the seek bar and consumed by runGLTask.
     */
    private static enum OpenGLTask {
        kTaskNone,
        kTaskBlur
    }

    private OpenGLTask mGLTask;

    /**
     * Alpha channel as it was at the first blur; each new radius is applied to this copy, so blurs
     * never compound.
     */
    private iRImage8Bit mMaskOrginal;
    private iRImage8Bit mMaskBlurred;
    private iRImage mImageOriginal;

    /**
     * Last radius taken from the seek bar; 0 means no blur and restores the snapshot unchanged.
     */
    private int mRadius;

    public iRMaskBlurSettings(final Context context) {
        this(context, null);
    }

    public iRMaskBlurSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mGLTask = OpenGLTask.kTaskNone;

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_blur_view, this, true);

        View transparentView = findViewById(R.id.maskBlurTransparentView);
        // Tapping the transparent area outside the panel closes it through the delegate.
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDelegate != null) {
                    mDelegate.settingsDone();
                }
            }
        });

        SeekBar maskSeekBar = ((SeekBar)findViewById(R.id.maskBlurRadiusBar));
        maskSeekBar.setProgress(0);
        maskSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The blur is deferred rather than run here, so dragging does no work until the
                // finger lifts.
                mGLTask = OpenGLTask.kTaskBlur;
                mRadius = seekBar.getProgress();
            }
        });
    }

    public void syncControls()
    {

    }

    /**
     * Each call runs at most one blur, because blurMask clears the flag once it finishes or finds
     * no mask.
     */
    public void runGLTask() {
        switch (mGLTask) {
            case kTaskBlur:
                blurMask();
                break;
            case kTaskNone:
            default:
                break;
        }
    }

    private void blurMask() {
        // With no foreground the flag stays kTaskBlur, so a later runGLTask call tries again.
        if (iRAppData.getAppData().getForeground() == null)
            return;

        iRImage newImage = iRAppData.getAppData().getForeground().getPixelRepresentation();
        byte[] pixels = newImage.getPixelBuffer().array();
        // Four bytes per pixel with alpha at offset 3; a 2x2 image gives count 16 and the loop
        // reads indices 3, 7, 11 and 15.
        int count = (int) (newImage.getSize().width * newImage.getSize().height * 4);
        // The mask is empty when every alpha byte is fully opaque
        boolean isEmpty = true;
        for (int i = 3; i < count; i += 4) {
            if ((pixels[i] & 0xff) != 0xff)
            {
                isEmpty = false;
                break;
            }
        }

        if (isEmpty) {
            iRInfoView.showInfo("No mask to blur");
            mGLTask = OpenGLTask.kTaskNone;
            return;
        }

        // The snapshot is taken only once per panel instance, and mImageOriginal is the image
        // later rewritten and handed back as the foreground.
        if (mMaskOrginal == null) {
            mMaskOrginal = new iRImage8Bit(iRAppData.getAppData().getForeground().getSize());
            mImageOriginal = iRAppData.getAppData().getForeground().getPixelRepresentation();
            mMaskOrginal.copyFromChannel(mImageOriginal, 3);
            mMaskBlurred = new iRImage8Bit(mMaskOrginal.getSize());
        }

        // Resetting from the snapshot first means a radius of 10 after a radius of 20 gives a
        // radius-10 blur, not both.
        mMaskBlurred.copyFrom(mMaskOrginal);
        if (mRadius != 0) {
            mMaskBlurred.stackBlur(mRadius);
        }
        mMaskBlurred.copyToChannel(mImageOriginal, 3);
        iRAppData.getAppData().updateForeground(mImageOriginal);
        mGLTask = OpenGLTask.kTaskNone;
    }

    public boolean hasEdits() {
        // Any nonzero radius counts as an edit, because radius 0 leaves the original mask in
        // place.
        return mRadius != 0;
    }

    @Override
    protected int getPanelHeight() {
        // The height is that of the inner panel view, which reads 0 until layout has run.
        View blurPanel = findViewById(R.id.maskPanel);
        return blurPanel.getHeight();
    }
}
