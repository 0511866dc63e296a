/*
 * Shows a splash image above help and reload controls and passes button taps to the delegate. Each
 * size change schedules removeSplashScreenAnimated 200 ms later, and a flag on the shared
 * iRAppData object decides the path. The first time, the image fades out and is removed from its
 * parent, then the two buttons and two texts fade in. Once the flag is set, later runs hide any
 * image at once and make the controls opaque.
 */
package com.jalvorix.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

public class iRSplashScreenView extends LinearLayout {

    /**
     * Optional receiver of button taps; clicks are ignored while it is null.
     */
    public ISplashScreenDelegate mDelegate;

    private Button mHelpButton, mReloadButton;

    private TextView mHelpText, mReloadText;
    
    public iRSplashScreenView(Context context) {
        this(context, null);
    }

    public iRSplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated views to this layout, so the findViewById calls below search them.
        li.inflate(R.layout.splash_screen_view, this, true);
       
        // The ids must exist in the inflated layout; otherwise findViewById returns null and
        // setting the listener throws.
        mHelpButton = (Button) findViewById(R.id.splash_help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.helpButtonPressed();
                }
            }
        });
        
        mReloadButton = (Button) findViewById(R.id.splash_reload_button);
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.reloadButtonPressed();
                }
            }
        });
        
        mHelpText   = (TextView) findViewById(R.id.splash_help_text);
        mReloadText = (TextView) findViewById(R.id.splash_reload_text);
    }
    
    
    
    private void removeSplashScreenAnimated () {
        super.onFinishInflate();
        // The flag lives on shared app data, so the fade plays once across views and size changes;
        // later runs jump straight to the end state.
        if (iRAppData.getAppData().mSplashShown == true) {
            ImageView iv = (ImageView) findViewById(R.id.splash_screen_image);
            // the image is gone once the splash animation has ended
            if (iv != null)
                iv.setAlpha(0.0f);
            mHelpButton.setAlpha(1);
            mHelpText.setAlpha(1);
            mReloadButton.setAlpha(1);
            mReloadText.setAlpha(1);
        } else {
            // Set before the fade starts, so a size change during the fade takes the other branch.
            iRAppData.getAppData().mSplashShown = true;
            final ImageView iv = (ImageView) findViewById(R.id.splash_screen_image);
            AnimationSet animation = new AnimationSet(true);
            
            // Fades the image from opaque to clear over 1000 ms after a 900 ms delay, so it is
            // gone about 1.9 s after start.
            Animation anim = new AlphaAnimation(1, 0);
            anim.setStartOffset(900);
            anim.setDuration(1000);
            animation.addAnimation(anim);
            iv.startAnimation(animation); 
            
            animation.setAnimationListener(new AnimationListener() {
    
                public void onAnimationStart(Animation animation) {};
                public void onAnimationRepeat(Animation animation) {};
                public void onAnimationEnd(Animation animation) {
                    // The Handler is built on the UI thread and defers splashEnded to a later
                    // message-loop pass instead of changing the view tree inside the animation
                    // callback.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {
                            splashEnded();
                        }
                    });
                }
                
                private void splashEnded() {
                    // Remove from layout
                    ViewGroup vg = ((ViewGroup)iv.getParent());
                    vg.removeView(iv);
                    
                    // Each of the four controls gets its own 500 ms fade-in, all started at once.
                    AnimationSet animSet = new AnimationSet(true);
                    Animation anim = new AlphaAnimation(0, 1);
                    anim.setDuration(500);
                    anim.setStartOffset(0);
                    animSet.addAnimation(anim);
                    mHelpButton.startAnimation(animSet);
                    animSet.setAnimationListener(new AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            // An Animation leaves the view's alpha property untouched, so setting
                            // it to 1 keeps the control visible after the fade ends; the other
                            // three listeners do the same.
                            mHelpButton.setAlpha(1);
                        };
                        public void onAnimationRepeat(Animation animation) {};
                        public void onAnimationEnd(Animation animation) {};
                    });
                    
                    animSet = new AnimationSet(true);
                    anim = new AlphaAnimation(0, 1);
                    anim.setDuration(500);
                    anim.setStartOffset(0);
                    animSet.addAnimation(anim);
                    mReloadButton.startAnimation(animSet);
                    animSet.setAnimationListener(new AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            mReloadButton.setAlpha(1);
                        };
                        public void onAnimationRepeat(Animation animation) {};
                        public void onAnimationEnd(Animation animation) {};
                    });
                    
                    animSet = new AnimationSet(true);
                    anim = new AlphaAnimation(0, 1);
                    anim.setDuration(500);
                    animSet.addAnimation(anim);
                    anim.setStartOffset(0);
                    mHelpText.startAnimation(animSet);
                    animSet.setAnimationListener(new AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            mHelpText.setAlpha(1);
                        };
                        public void onAnimationRepeat(Animation animation) {};
                        public void onAnimationEnd(Animation animation) {};
                    });
                    
                    animSet = new AnimationSet(true);
                    anim = new AlphaAnimation(0, 1);
                    anim.setDuration(500);
                    anim.setStartOffset(0);
                    animSet.addAnimation(anim);
                    mReloadText.startAnimation(animSet);
                    animSet.setAnimationListener(new AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            mReloadText.setAlpha(1);
                        };
                        public void onAnimationRepeat(Animation animation) {};
                        public void onAnimationEnd(Animation animation) {};
                    });
                };
            });
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Wait a moment to update the splash screen.
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Runs 200 ms later on the UI thread; every size change posts another run, and those after
        // the first take the already-shown branch.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                removeSplashScreenAnimated ();
            }
        }, 200);
    }
    
    /**
     * Implemented by the owner of this view to act on the two buttons.
     */
    public interface ISplashScreenDelegate {
        void helpButtonPressed();
        void reloadButtonPressed();
    }
}
