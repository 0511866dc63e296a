/*
 * A top toolbar for the filter tab that inflates its buttons from a layout and decides which
 * button was hit from the touch x position alone. It splits the width into four regions.
 * Foreground and background take effect when the finger goes down. Reset and settings fire only
 * when the finger is lifted in the same region it went down in. The toolbar sends these to its
 * delegate as indices 0, 1, 5 and 6, the same numbers iRFilterTabController switches on. Button
 * looks are set by helpers that look up the views again on each call.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRFilterToolbar extends iRTopToolbar
{
    /**
     * Chains to the two-argument constructor with no attributes.
     */
    public iRFilterToolbar(Context context)
    {
        this(context, null);
    }

    public iRFilterToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filter_toolbar_view, this, true);
    }

    /**
     * The region recorded on ACTION_DOWN, checked against the release region on ACTION_UP.
     */
    private int mCurrentButtonIndex;

    /**
     * Left empty, because presses are found in onTouchEvent by position.
     */
    @Override protected void buttonPressed(int index)
    {
    }

    /**
     * On every layout pass it redraws the foreground/background highlight from the stored flag and
     * clears both pressed looks, so the toolbar matches the app data.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        setupColorsForForeground(iRAppData.getAppData().mIsForegroundFilterSelected);
        settingsPressed(false);
        resetPressed(false);
    }

    /**
     * Runs the toolbar's own handling on each event seen here and returns false, so the child
     * views still get the event.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        onTouchEvent(ev);
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent ev)
    {
        boolean handled = true;

        // The mask removes the pointer-index bits, leaving only the action type.
        int actionCode = ev.getAction() & MotionEvent.ACTION_MASK;

        int touchX = (int)ev.getX();
        int buttonIndex;

        int width = this.getWidth();

        // Regions from right to left: reset/settings area begins 52 dp from the right edge and
        // settings gets the 52 dp before that. The remaining left part is split in half. Example
        // with 1 dp = 1 px and width 400: touch x > 348 gives index 3, x > 296 gives 2, x > 148
        // gives 1, else 0.
        float resetAndSettingsButtonsLeft = width - iRAppData.getDevicePixels(52);
        float settingsButtonLeft = resetAndSettingsButtonsLeft - iRAppData.getDevicePixels(52);
        float foregroundAndBackgroundButtonsRight = settingsButtonLeft / 2.0f;

        if(touchX > resetAndSettingsButtonsLeft)
        {
            buttonIndex = 3;
        } else if(touchX > settingsButtonLeft)
        {
            buttonIndex = 2;
        } else if(touchX > foregroundAndBackgroundButtonsRight)
        {
            buttonIndex = 1;
        } else
        {
            buttonIndex = 0;
        }

        // Only a touch on the side that is not selected switches sides. Touching the side already
        // chosen sends nothing, so the controller's toggle never flips away from the side that was
        // tapped.
        if(actionCode == MotionEvent.ACTION_DOWN)
        {
            mCurrentButtonIndex = buttonIndex;

            if((iRAppData.getAppData().mIsForegroundFilterSelected && mCurrentButtonIndex == 1))
            {
                selectForeground(false);
            } else if((!iRAppData.getAppData().mIsForegroundFilterSelected && mCurrentButtonIndex == 0))
            {
                selectForeground(true);
            }

            if(mCurrentButtonIndex == 2)
            {
                resetPressed(true);
            }
            else if(mCurrentButtonIndex == 3)
            {
                settingsPressed(true);
            }
        }
        else if(actionCode == MotionEvent.ACTION_UP)
        {
            // A press that ends in a different region fires nothing. This lets the user slide off
            // a button to cancel it.
            if(mCurrentButtonIndex == buttonIndex)
            {
                if(mCurrentButtonIndex == 0 || mCurrentButtonIndex == 1)//foreground or background are handled in ACTION_DOWN
                {

                }
                else if(mCurrentButtonIndex == 2)
                {
                    delegate.toolbarButtonPressed(this, 5, false, true);
                }
                else if(mCurrentButtonIndex == 3)
                {
                    delegate.toolbarButtonPressed(this, 6, false, true);
                }
            }

            // The pressed look is cleared no matter where the finger was lifted.
            if(mCurrentButtonIndex == 2)
            {
                resetPressed(false);
            }
            else if(mCurrentButtonIndex == 3)
            {
                settingsPressed(false);
            }
        }
        else if(actionCode == MotionEvent.ACTION_CANCEL)
        {
            // A cancelled press fires nothing, but its pressed look is cleared as on release.
            resetPressed(false);
            settingsPressed(false);
        }

        return handled;
    }

    /**
     * While pressed, the button shows the glow icon on the lighter gray; otherwise it shows the
     * normal icon on the darker one. The views and drawables are fetched again each time.
     */
    protected void settingsPressed(boolean glow)
    {
        View button = findViewById(R.id.filterToolbarSettingsButton);
        ImageView buttonIcon = (ImageView)findViewById(R.id.filterToolbarSettingsIcon);

        Resources resources = getResources();
        Drawable normalDrawable = resources.getDrawable(R.drawable.settings_normal);
        Drawable glowDrawable = resources.getDrawable(R.drawable.settings_glow);

        int selectedColor = 0xff404040;
        int unselectedColor = 0xff252525;

        if(glow)
        {
            buttonIcon.setImageDrawable(glowDrawable);
            button.setBackgroundColor(selectedColor);
        }
        else
        {
            buttonIcon.setImageDrawable(normalDrawable);
            button.setBackgroundColor(unselectedColor);
        }
    }

    protected void resetPressed(boolean glow)
    {
        View button = findViewById(R.id.filterToolbarResetButton);
        ImageView buttonIcon = (ImageView)findViewById(R.id.filterToolbarResetIcon);

        Resources resources = getResources();
        Drawable normalDrawable = resources.getDrawable(R.drawable.reset_normal);
        Drawable glowDrawable = resources.getDrawable(R.drawable.reset_glow);

        int selectedColor = 0xff404040;
        int unselectedColor = 0xff252525;

        if(glow)
        {
            buttonIcon.setImageDrawable(glowDrawable);
            button.setBackgroundColor(selectedColor);
        }
        else
        {
            buttonIcon.setImageDrawable(normalDrawable);
            button.setBackgroundColor(unselectedColor);
        }
    }

    /**
     * The colors are updated before the delegate is told, with selected passed as true. That is
     * index 0 for the foreground and 1 for the background.
     */
    protected void selectForeground(boolean foreground)
    {
        setupColorsForForeground(foreground);

        if(foreground)
        {
            delegate.toolbarButtonPressed(this, 0, true, true);
        }
        else
        {
            delegate.toolbarButtonPressed(this, 1, true, true);
        }
    }

    /**
     * The chosen side gets the lighter background with blue text. The other side gets the darker
     * background with gray text.
     */
    private void setupColorsForForeground(boolean foreground)
    {
        TextView foregroundButton = (TextView)findViewById(R.id.filterForegroundButton);
        TextView backgroundButton = (TextView)findViewById(R.id.filterBackgroundButton);

        int selectedColor = 0xff404040;
        int unselectedColor = 0xff252525;
        int blue = 0xff00d0ff;
        int gray = 0xffaaaaaa;

        if(foreground)
        {
            foregroundButton.setBackgroundColor(selectedColor);
            foregroundButton.setTextColor(blue);

            backgroundButton.setBackgroundColor(unselectedColor);
            backgroundButton.setTextColor(gray);
        }
        else
        {
            foregroundButton.setBackgroundColor(unselectedColor);
            foregroundButton.setTextColor(gray);

            backgroundButton.setBackgroundColor(selectedColor);
            backgroundButton.setTextColor(blue);
        }
    }

}
