/*
 * Shows a transparent overlay on the activity's top frame layout that offers a save and a share
 * button. The constructor inflates the layout, wires both buttons and calls show, so building the
 * view also displays it with a fade-and-grow animation. A button press records the chosen action
 * in actionType and starts the fade-out. When that animation ends, the view removes itself from
 * its parent and then asks the activity to save or share. A single-finger release outside the
 * panel also fades the view out, but actionType stays 0, so no action runs.
 */
package com.jalvorix.shadow;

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
import com.jalvorix.jalvorix.R;

public class iRExportMinimalView extends LinearLayout {
    /**
     * 0 means no action, 1 save to gallery, 2 share; it is read only after the hide animation has
     * finished.
     */
    private int actionType = 0;
    /**
     * Pointer count of the most recent touch event; it is only used inside onTouchEvent.
     */
    private int touchCount;

    public iRExportMinimalView(Context context, MainActivity activity){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.export_minimal_view, this, true);

        setBackgroundColor(Color.argb(0, 0, 0, 0));

        Button saveButton = (Button) findViewById(R.id.export_minimal_save_button);
        // Kept so the anonymous listeners can reach the view, since this inside them is the
        // listener.
        final iRExportMinimalView exportView = this;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportView.hideAnimated();
                // Setting the action after starting the hide is enough, because animationEnded
                // reads it only after the animation ends and a further handler post.
                exportView.actionType = 1;
            }
        });

        Button shareButton = (Button) findViewById(R.id.export_minimal_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportView.hideAnimated();
                exportView.actionType = 2;
            }
        });

        // Attaching happens here, so the caller need not add the view itself.
        show(activity);
    }

    /**
     * Fades from transparent to opaque while scaling from 90% to full size over 150 ms, pivoting
     * at the horizontal centre and 20% down from the top.
     */
    private  void showAnimated(){
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(150);
        set.addAnimation(animation);
        animation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.2f);
        animation.setDuration(150);
        set.addAnimation(animation);
        startAnimation(set);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Reverse of showAnimated: fades out while shrinking to 90% about the same pivot, then tears
     * the view down and runs the recorded action.
     */
    private void hideAnimated() {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(150);
        set.addAnimation(animation);

        animation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.2f);
        animation.setDuration(150);
        set.addAnimation(animation);

        startAnimation(set);
        final iRExportMinimalView exportView = this;
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Posting defers removal to a later message on the looper of the thread running
                // the callback, so the view is not detached while its own animation callback is
                // still running.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationEnded();
                    }
                });

            }

            private void animationEnded() {
                // A second hide that ends after the first has removed the view finds a null
                // parent; the first teardown has already acted, so this one does nothing.
                ViewGroup parent = (ViewGroup)getParent();
                if (parent == null) {
                    return;
                }
                parent.removeView(exportView);

                // Runs after removal; case 0, a dismissal by an outside tap, falls to default and
                // does nothing.
                switch(actionType){
                    case 1:
                        MainActivity.getActivity().saveToGallery();
                        break;

                    case 2:
                        MainActivity.getActivity().sharePhoto();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void show(MainActivity activity){
        // Cleared so a view dismissed by an outside tap does not repeat an action chosen before.
        actionType = 0;
        // The activity must contain topFrameLayout and it must be a FrameLayout, otherwise the
        // cast or addView fails.
        FrameLayout layout = (FrameLayout)activity.findViewById(R.id.topFrameLayout);
        // With MATCH_PARENT for both dimensions the overlay covers the whole frame and
        // receives every touch in it.
        layout.addView(this, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        showAnimated();
    }

    /**
     * Consumes every event, including ACTION_DOWN so the later ACTION_UP arrives, which keeps
     * touches from reaching views underneath; events with more than one pointer are swallowed
     * without dispatch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        touchCount = event.getPointerCount();

        if(touchCount != 1){
            return true;
        }

        if(actionCode == MotionEvent.ACTION_DOWN){
            this.touchesBegan(event);
        } else if (actionCode == MotionEvent.ACTION_MOVE){
            this.touchesMoved(event);
        } else if (actionCode == MotionEvent.ACTION_UP){
            this.touchesEnded(event);
        }

        return true;
    }

    private void touchesBegan(MotionEvent me){

    }

    private void touchesMoved(MotionEvent me){

    }

    private void touchesEnded(MotionEvent me){
        Rect exportPanelRect = new Rect();
        View v = findViewById(R.id.export_panel_view);
        v.getHitRect(exportPanelRect);
        // getHitRect gives the panel's bounds in its parent's coordinates and getX/getY are
        // relative to this view, so the test matches when the panel's parent is this view; e.g. a
        // release at (10, 10) against a panel rect of (50, 200)-(650, 900) lies outside and hides
        // the overlay.
        if (!exportPanelRect.contains((int) me.getX(), (int) me.getY())) {
               hideAnimated();
        }
    }
}
