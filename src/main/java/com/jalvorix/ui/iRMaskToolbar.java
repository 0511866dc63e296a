package com.jalvorix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

/**
 * Mask tab toolbar: undo, redo, clear, invert, magnify, blur and settings, in that order.
 * iRTopToolbar maps touches to these seven columns. The magnify button glows while the
 * foreground-only view mode is on.
 */
public class iRMaskToolbar extends iRTopToolbar
{
    /**
     * Zero-based column of magnify in the undo, redo, clear, invert, magnify order. It has to
     * follow the layout if the buttons move.
     */
    private static final int kMagnifyButtonIndex = 4;

    public iRMaskToolbar(Context context)
    {
        this(context, null);
    }

    public iRMaskToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mask_toolbar_view, this, true);
        setBackgroundColor(0xff252525);
    }

    /**
     * The other tabs turn the view mode off without touching this toolbar, so the magnify button
     * is brought in line each time the toolbar is shown again.
     */
    @Override
    public void willBecomeVisible()
    {
        showMagnifyState();
    }

    @Override
    protected void buttonPressed(int index)
    {
        if(index == kMagnifyButtonIndex)
        {
            // This runs from the toolbar's intercept, before the button's own ACTION_UP turns it
            // off, so the glow is set once that event is through.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    showMagnifyState();
                }
            });
        }
    }

    private void showMagnifyState()
    {
        // mButtons is filled on the first layout pass; until then the button keeps its unlit look.
        if(mButtons != null)
        {
            // Set from iRAppData's flag rather than toggled, so it can run both after a tap and
            // from willBecomeVisible.
            mButtons[kMagnifyButtonIndex].turnOn(iRAppData.mViewModeForeground);
        }
    }
}
