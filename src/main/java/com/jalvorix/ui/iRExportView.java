/*
 * Shows an overlay with four export choices, added full screen to the activity's top frame layout,
 * and fades and scales its panel in. A button press records an action code and animates the panel
 * out. When that hide animation ends, the overlay removes itself from its parent and the recorded
 * code picks which MainActivity export method runs. mButtonClicked lets only the first accepted
 * press count per showing, and show resets both flags so the same instance can be shown again. A
 * single-finger release outside the panel also hides it, with action code 0, so nothing runs.
 */
package com.jalvorix.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;
import com.jalvorix.views.iRInfoView;

public class iRExportView extends LinearLayout {
    /**
     * Action chosen by the accepted button: 0 means dismiss only, 1 save to gallery, 2 share, 3
     * drop shadow, 4 masked PNG; it is read only in animationEnded, after the overlay is removed.
     */
    private int actionType = 0;
    /**
     * Set by the first accepted press so further taps during the 150 ms hide cannot start another
     * hide or overwrite actionType; cleared by show.
     */
    private boolean mButtonClicked = false;

    public iRExportView(final Context context, final MainActivity mainActivity) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.export_view, this, true);
        // Alpha 0 makes the full-screen overlay invisible while it still receives the touches that
        // onTouchEvent consumes.
        this.setBackgroundColor(Color.argb(0x00, 0, 0, 0));

        Button saveButton = (Button)findViewById(R.id.export_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mButtonClicked) {
                    mButtonClicked = true;
                    hideAnimated();
                    // Assigning after hideAnimated is fine because the value is read only when the
                    // animation ends, through a posted Runnable.
                    actionType = 1;
                }
            }
        });

        Button shareButton = (Button)findViewById(R.id.export_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mButtonClicked) {
                    mButtonClicked = true;
                    hideAnimated();
                    actionType = 2;
                }
            }
        });

        Button shadowButton = (Button)findViewById(R.id.export_drop_shadow);
        shadowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shadow and PNG export need a foreground; without one an info message appears,
                // the panel stays open and mButtonClicked is left false so another button still
                // works.
                if (iRAppData.getAppData().getForeground() == null) {
                    iRInfoView.showInfo("No foreground to drop shadow");
                }
                else if (!mButtonClicked) {
                    mButtonClicked = true;
                    hideAnimated();
                    actionType = 3;
                }
            }
        });

        Button pngButton = (Button)findViewById(R.id.export_save_mask);
        pngButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (iRAppData.getAppData().getForeground() == null) {
                    iRInfoView.showInfo("No foreground to create PNG");
                }
                else if (!mButtonClicked) {
                    mButtonClicked = true;
                    hideAnimated();
                    actionType = 4;
                }
            }
        });

        // Creating an instance puts it on screen immediately.
        this.show(mainActivity);
    }

    private void showAnimated() {
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(150);
        animSet.addAnimation(alphaAnim);
        // Scales from 90% to full size around the horizontal centre and 30% down the panel, over
        // the same 150 ms as the fade; AnimationSet(true) gives both one shared interpolator.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.3f);
        scaleAnim.setDuration(150);
        animSet.addAnimation(scaleAnim);
        View animView = findViewById(R.id.export_panel_view);
        animView.startAnimation(animSet);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Reference to the overlay for the anonymous listener below, where this names the listener.
     */
    final View exportView = this;

    private void hideAnimated() {
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(150);
        animSet.addAnimation(alphaAnim);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.3f);
        scaleAnim.setDuration(150);
        animSet.addAnimation(scaleAnim);
        View animView = findViewById(R.id.export_panel_view);
        animView.startAnimation(animSet);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Posting runs removal and the export action on a later pass of the current
                // thread's message loop instead of inside the animation callback.
                new Handler().post(new Runnable() {
                    public void run() {
                        animationEnded();
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

            void animationEnded() {
                // A second hide that ends after the first has removed the view finds a null
                // parent; the first teardown has already acted, so this one does nothing.
                ViewGroup viewGroup = (ViewGroup) getParent();
                if (viewGroup == null)
                    return;
                // The overlay is removed before the export method runs, so that method works with
                // the panel already gone.
                viewGroup.removeView(exportView);

                // Code 0, left by an outside tap, matches no case, so the overlay just closes.
                switch (actionType) {
                    case 1:
                        MainActivity.getActivity().saveToGallery();
                        break;
                    case 2:
                        MainActivity.getActivity().sharePhoto();
                        break;
                    case 3:
                        MainActivity.getActivity().dropShadow(false);
                        break;
                    case 4:
                        MainActivity.getActivity().saveMaskedPNG();
                        break;
                }
            }
        });
    }

    public void show(final MainActivity mainActivity) {
        // Resetting lets a reused instance accept a press and keeps it from replaying the previous
        // action.
        mButtonClicked = false;
        actionType = 0;
        FrameLayout tfl = (FrameLayout)mainActivity.findViewById(R.id.topFrameLayout);
        // addView fails if this view still has a parent, so show is called again only after
        // animationEnded has removed it.
        tfl.addView(this, MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
        showAnimated();
    }

    private int touchCount;

    public boolean onTouchEvent(MotionEvent touchEvent) {
        int action = touchEvent.getAction() & MotionEvent.ACTION_MASK;
        // Only single-pointer events reach the handlers; multi-touch events are still consumed.
        touchCount = touchEvent.getPointerCount();
        if (touchCount == 1) {
            if (action == MotionEvent.ACTION_DOWN)
                touchesBegan(touchEvent);
            else if (action == MotionEvent.ACTION_MOVE)
                touchesMoved(touchEvent);
            else if (action == MotionEvent.ACTION_UP) {
                touchesEnded(touchEvent);
            }
        }
        // Returning true for every event keeps touches from reaching views beneath the overlay and
        // ensures the later UP of a gesture is delivered here.
        return true;
    }

    private void touchesBegan(MotionEvent touchEvent) {
    }

    private void touchesMoved(MotionEvent touchEvent) {
    }

    private void touchesEnded(MotionEvent touchEvent) {
        Rect rect = new Rect();

        View v = findViewById(R.id.export_panel_view);
        // The panel's hit rectangle is compared with the event position in this overlay's
        // coordinates; a release inside the panel does nothing, leaving it to the buttons.
        v.getHitRect(rect);

        // a tap outside the panel dismisses it
        if (!rect.contains((int) touchEvent.getX(), (int) touchEvent.getY()))
            hideAnimated();
    }
}
