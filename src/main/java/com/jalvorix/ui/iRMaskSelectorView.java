/*
 * Builds a panel where the user picks one of twelve mask tools and one of four mask view colors,
 * and hosts the settings panel for the chosen tool. The constructor inflates the layout, wires
 * each tool icon to selectMaskItem, and restores both choices from iRAppData. selectMaskItem swaps
 * the icon highlight, the name label and the embedded iRMaskSettings subclass. That panel's
 * callbacks come back through the IMaskSettings methods and go on to the inherited settings
 * delegate or to mMaskDelegate. Touches are watched in onInterceptTouchEvent, so a press on the
 * color chooser moves the button highlight and sets the static view mode in iRAppData.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRMaskSelectorView extends iRSettingsView implements iRMaskSettings.IMaskSettings{
    /**
     * Callbacks for the panel's owner: maskSelected gets the tool index after a user tap, and
     * maskToolChanged is passed on from the active settings panel.
     */
    public interface IMaskSelectorDelegate {
        public void maskSelected(int index);
        public void maskToolChanged();
    }


/**
 * Position in this array is the tool index used everywhere else: mMaskItems, the settings switch
 * in selectMaskItem and the stored mCurrentMaskTool. Tool 3 gives the label "Mask tool (Brush)".
 */
private String[] mMaskToolNames = {"Eraser",
    "Magic wand",
    "Color Range",
    "Brush",
    "Smart brush",
    "Lasso",
    "Polygon",
    "Rectangle",
    "Ellipse",
    "Linear gradient",
    "Bi-Linear gradient",
    "Radial gradient"
};

/**
 * Holds one icon per tool, in the same order as mMaskToolNames, and is filled in the constructor.
 */
private iRMaskIconView[] mMaskItems;
private Context mContext;
/**
 * Guards onLayout so the initial scroll to the selected icon runs only once.
 */
private boolean mIsListViewScrolled = false;

public IMaskSelectorDelegate mMaskDelegate;
/**
 * The settings panel now added to maskToolSettingsLayout, or null before the first selection; it
 * is replaced on every tool change.
 */
private iRMaskSettings mSettingsView;
/**
 * Selected tool index; -1 means none is selected yet.
 */
private int mCurrentSelection;
/**
 * Highlighted color button, 0 to 3, in the order checkerboard, red, green, blue.
 */
private int mCurrentButtonIndex;

@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
}

/**
 * Sizes are only known after layout, so the scroll to the restored tool happens here and not in
 * the constructor. For example, with the icon at x 900, icon width 100 and this view 800 wide, the
 * list scrolls right by 200 so the icon's right edge lines up with the view's edge.
 */
protected void onLayout (boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if(!mIsListViewScrolled) {
        // The flag is set first, so later layouts never scroll the list again, even when no scroll
        // was needed.
        mIsListViewScrolled = true;
        // Scroll once so the selected tool is visible
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.maskSelectorScrollView);
        float x = mMaskItems[mCurrentSelection].getX();
        float width = mMaskItems[mCurrentSelection].getWidth();
        if ((x +width) > getWidth()) {
            scrollView.scrollBy((int) (x + width - getWidth()), 0);
        }
    }
}


public iRMaskSelectorView(Context context) {
    this(context, null);
}

public iRMaskSelectorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;

    // Sized to match the twelve entries of mMaskToolNames.
    mMaskItems = new iRMaskIconView[12];

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.mask_selector_view, this, true);

    // Maps the stored view mode to its button index; if the mode matches no case, the index keeps
    // its default of 0.
    iRAppData.getAppData();
    switch (iRAppData.mMaskViewMode) {
        case kViewMaskCheckerBoard:
            mCurrentButtonIndex = 0;
            break;
        case kViewMaskRed:
            mCurrentButtonIndex = 1;
            break;
        case kViewMaskGreen:
            mCurrentButtonIndex = 2;
            break;
        case kViewMaskBlue:
            mCurrentButtonIndex = 3;
            break;
    }
    int selectColor = 0xF9868686;
    View button = getMaskColorButtonForIndex(mCurrentButtonIndex);
    button.setBackgroundColor(selectColor);

    // A tap on the transparent area closes the settings by calling settingsDone on the inherited
    // delegate.
    View transparentView = findViewById(R.id.maskSelectorTransparentView);
    transparentView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                mDelegate.settingsDone();
            }
        }
    });

    // Each icon is stored at its tool index and selects that index as a user action when tapped.
    // Taps do nothing while the inherited settings delegate is null.
    iRMaskIconView eraserView = (iRMaskIconView) findViewById (R.id.eraserMaskItem);
    mMaskItems[0] = eraserView;
    eraserView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(0, true);
            }
        }
    });

    iRMaskIconView magicView = (iRMaskIconView) findViewById (R.id.magicMaskItem);
    mMaskItems[1] = magicView;
    magicView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(1, true);
            }
        }
    });

    iRMaskIconView colorView = (iRMaskIconView) findViewById (R.id.colorMaskItem);
    mMaskItems[2] = colorView;
    colorView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(2, true);
            }
        }
    });

    iRMaskIconView brushView = (iRMaskIconView) findViewById (R.id.brushMaskItem);
    mMaskItems[3] = brushView;
    brushView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(3, true);
            }
        }
    });

    iRMaskIconView smartBrushView = (iRMaskIconView) findViewById (R.id.smartBrushMaskItem);
    mMaskItems[4] = smartBrushView;
    smartBrushView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(4, true);
            }
        }
    });

    iRMaskIconView lassoView = (iRMaskIconView) findViewById (R.id.lassoMaskItem);
    mMaskItems[5] = lassoView;
    lassoView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(5, true);
            }
        }
    });

    iRMaskIconView polygonView = (iRMaskIconView) findViewById (R.id.polygonMaskItem);
    mMaskItems[6] = polygonView;
    polygonView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(6, true);
            }
        }
    });

    iRMaskIconView rectView = (iRMaskIconView) findViewById (R.id.rectangleMaskItem);
    mMaskItems[7] = rectView;
    rectView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(7, true);
            }
        }
    });

    iRMaskIconView ellipseView = (iRMaskIconView) findViewById (R.id.ellipseMaskItem);
    mMaskItems[8] = ellipseView;
    ellipseView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(8, true);
            }
        }
    });

    iRMaskIconView linearView = (iRMaskIconView) findViewById (R.id.linearMaskItem);
    mMaskItems[9] = linearView;
    linearView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(9, true);
            }
        }
    });

    iRMaskIconView bilinearView = (iRMaskIconView) findViewById (R.id.bilinearMaskItem);
    mMaskItems[10] = bilinearView;
    bilinearView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(10, true);
            }
        }
    });

    iRMaskIconView radialView = (iRMaskIconView) findViewById (R.id.radialMaskItem);
    mMaskItems[11] = radialView;
    radialView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mDelegate != null) {
                selectMaskItem(11, true);
            }
        }
    });

    // Starting at -1 makes the first selectMaskItem call differ from the current value even for
    // tool 0, so the label, highlight and settings panel are all set up. The stored tool must be 0
    // to 11 or the array access fails.
    mCurrentSelection = -1;
    selectMaskItem(iRAppData.getAppData().mCurrentMaskTool, false);
    mMaskItems[mCurrentSelection].turnOn(true);


}

/**
 * Does nothing when the index is already selected. Otherwise it moves the highlight, relabels,
 * notifies mMaskDelegate only when isUser is true, and swaps in the settings panel for the new
 * tool.
 */
private void selectMaskItem(int index, boolean isUser) {
    if(mCurrentSelection != index) {
        if(mCurrentSelection >=0) {
            mMaskItems[mCurrentSelection].turnOn(false);
        }
        if(index >=0) {
            TextView maskNameLabel = (TextView) findViewById(R.id.mask_tool_name_label);
            String maskToolName = "Mask tool (" + mMaskToolNames[index] + ")";
            maskNameLabel.setText(maskToolName);
        }
        mCurrentSelection = index;
        mMaskItems[mCurrentSelection].turnOn(true);


        if(mMaskDelegate != null && isUser) {
            mMaskDelegate.maskSelected(mCurrentSelection);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.maskToolSettingsLayout);

        if(mSettingsView!= null) {
            layout.removeView(mSettingsView);
            mSettingsView = null;
        }

        // Several tools share a panel type: eraser and brush, magic wand and color range, lasso
        // and polygon, rectangle and ellipse, and the three gradients. Any other index also gets
        // gradient settings.
        switch (index) {
            case 0:
                mSettingsView = new iRMaskBrushSettings(mContext);
                break;
            case 1:
                mSettingsView = new iRMaskMagicSettings(mContext);
                break;
            case 2:
                mSettingsView = new iRMaskMagicSettings(mContext);
                break;
            case 3:
                mSettingsView = new iRMaskBrushSettings(mContext);
                break;
            case 4:
                mSettingsView = new iRMaskSmartBrushSettings(mContext);
                break;
            case 5:
                mSettingsView = new iRMaskLassoSettings(mContext);
                break;
            case 6:
                mSettingsView = new iRMaskLassoSettings(mContext);
                break;
            case 7:
                mSettingsView = new iRMaskShapeSettings(mContext);
                break;
            case 8:
                mSettingsView = new iRMaskShapeSettings(mContext);
                break;
            case 9:
                mSettingsView = new iRMaskGradientSettings(mContext);
                break;
            case 10:
                mSettingsView = new iRMaskGradientSettings(mContext);
                break;
            case 11:
                mSettingsView = new iRMaskGradientSettings(mContext);
                break;
            default:
                mSettingsView = new iRMaskGradientSettings(mContext);
                break;
        }

        // The panel reports its edits to this view, which passes them to the outer delegates.
        mSettingsView.mDelegate = this;
        layout.addView(mSettingsView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}

/**
 * Selects a tool in code; it does not call mMaskDelegate.maskSelected.
 */
public void setCurrentMask(int index) {
    selectMaskItem(index, false);
}

public int getCurrentMaskItem() {
    return mCurrentSelection;
}

@Override
public void maskParamsChanging() {
    // Passes the settings panel's events to the inherited delegate under its own method names.
    if(mDelegate != null) {
        mDelegate.settingsChanging();
    }
}

@Override
public void maskParamsChanged() {
    if(mDelegate != null) {
        mDelegate.settingsChanged();
    }
}

@Override
public void maskToolChanged() {
    // Passed to mMaskDelegate only when both the settings delegate and mMaskDelegate are set.
    if(mDelegate != null && mMaskDelegate != null) {
        mMaskDelegate.maskToolChanged();
    }
}

    /**
     * Returns 0 before the panel has been laid out, since getHeight is 0 until then.
     */
    @Override
    protected int getPanelHeight() {
        View panel = findViewById(R.id.maskSelectorPanel);
        return panel.getHeight();
    }


/**
 * Watches every touch that passes through the panel, then returns false so child views still get
 * the event and their click listeners still fire.
 */
@Override
public boolean onInterceptTouchEvent(MotionEvent ev) {
    onTouchEvent(ev);
    return false;
}

@Override
public boolean onTouchEvent(MotionEvent event) {
    // touchX is relative to this view, while the chooser hit test uses raw screen coordinates.
    int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
    int touchX = (int) event.getX();

    // The color chooser is split into four equal-width buttons
    float width = getWidth() / 4.0f;
    View chooser = this.findViewById(R.id.maskColorChooser);
    if(isWithinView(chooser, (int) event.getRawX(), (int) event.getRawY())) {
        int buttonIndex = 0;

        // Boundaries go to the lower button: with a width of 800 each quarter is 200, so touchX
        // 450 gives button 2 and touchX 200 gives button 0.
        if(touchX > 3 * width) {
            buttonIndex = 3;
        }
        else if(touchX > 2 * width) {
            buttonIndex = 2;
        }
        else if(touchX > width) {
            buttonIndex = 1;
        }

        // Only the press changes the color; move and up events in the chooser are ignored.
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                maskColorButtonPressed(buttonIndex);
                break;
        }
    }
    // Always claims the event, including touches outside the chooser.
    return true;
}

/**
 * Both edges are inclusive, and the view's screen position comes from getLocationOnScreen so it
 * can be compared with raw touch coordinates.
 */
private boolean isWithinView(View view, int xPoint, int yPoint) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int x = location[0];
    int y = location[1];
    int w = view.getWidth();
    int h = view.getHeight();

    return xPoint >= x && xPoint <= x+w && yPoint >= y && yPoint <= y+h;
}

/**
 * Clears the old button's background before painting the new one, so pressing the current button
 * still leaves it highlighted.
 */
private void maskColorButtonPressed(int index) {
    int selectColor = 0xF9868686;
    int unselectColor = 0x00000000;

    View oldButton = getMaskColorButtonForIndex(mCurrentButtonIndex);
    oldButton.setBackgroundColor(unselectColor);

    View newButton = getMaskColorButtonForIndex(index);
    newButton.setBackgroundColor(selectColor);

    mCurrentButtonIndex = index;
    // The view mode is a static field on iRAppData, so the choice is kept after this panel is gone
    // and is read back by the next constructor.
    switch (mCurrentButtonIndex) {
        case 0:
            iRAppData.getAppData();
            iRAppData.mMaskViewMode = iRAppData.MaskViewMode.kViewMaskCheckerBoard;
            break;
        case 1:
            iRAppData.getAppData();
            iRAppData.mMaskViewMode = iRAppData.MaskViewMode.kViewMaskRed;
            break;
        case 2:
            iRAppData.getAppData();
            iRAppData.mMaskViewMode = iRAppData.MaskViewMode.kViewMaskGreen;
            break;
        case 3:
            iRAppData.getAppData();
            iRAppData.mMaskViewMode = iRAppData.MaskViewMode.kViewMaskBlue;
            break;
    }
}

/**
 * Returns null for any index outside 0 to 3.
 */
private View getMaskColorButtonForIndex(int index) {
    View view = null;
    switch (index) {
        case 0:
            view = findViewById(R.id.maskCheckerBoardButton);
            break;
        case 1:
            view = findViewById(R.id.maskRedButton);
            break;
        case 2:
            view = findViewById(R.id.maskGreenButton);
            break;
        case 3:
            view = findViewById(R.id.maskBlueButton);
            break;
    }
    return view;
}

/**
 * Maps a color button index to its up-state gradient; other indices give null.
 */
private Drawable getUpButtonDrawableForIndex(int index) {
    Drawable drawable = null;
    switch (index) {
        case 0:
            drawable = getResources().getDrawable(R.drawable.translucent_gradient_up);
            break;
        case 1:
            drawable = getResources().getDrawable(R.drawable.red_gradient_up);
            break;
        case 2:
            drawable = getResources().getDrawable(R.drawable.green_gradient_up);
            break;
        case 3:
            drawable = getResources().getDrawable(R.drawable.blue_gradient_up);
            break;
    }
    return drawable;
}

/**
 * Down-state counterpart of getUpButtonDrawableForIndex, using the same index order.
 */
private Drawable getDownButtonDrawableForIndex(int index) {
    Drawable drawable = null;
    switch (index) {
        case 0:
            drawable = getResources().getDrawable(R.drawable.translucent_gradient_down);
            break;
        case 1:
            drawable = getResources().getDrawable(R.drawable.red_gradient_down);
            break;
        case 2:
            drawable = getResources().getDrawable(R.drawable.green_gradient_down);
            break;
        case 3:
            drawable = getResources().getDrawable(R.drawable.blue_gradient_down);
            break;
    }
    return drawable;
}



}
