/*
 * Activity that lets the user choose a crop rectangle over an image and returns it as a string
 * result. It reads the image's pixel size from an intent extra and the bitmap from a private app
 * file, adds an iRScrollView for pan and zoom, and uses an iRCropView to draw the crop frame at
 * the chosen aspect ratio. A 10 ms timer copies the scroll view's offset and zoom, or the steps of
 * a running zoom animation, onto the image view and the crop view. dispatchTouchEvent routes
 * touches: a down on the aspect bar picks one of eight ratios, and an up after a down on accept or
 * cancel ends the activity with a result.
 */
package com.jalvorix.pickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.misc.iRZoomAnimator;
import com.jalvorix.jalvorix.R;
import com.jalvorix.views.iRScrollView;

import java.io.FileInputStream;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class iRCropRectPicker extends Activity implements iRScrollView.IScrollViewDelegate {

    /**
     * Extra holding the image's pixel size as "width height", parsed in onCreate.
     */
    public final static String kCropIntentSizeKey = "imageSize";
    /**
     * Result extra holding "left top width height" as four floats with five decimals each.
     */
    public final static String kCropIntentResultKey = "cropRect";
    /**
     * Name of the app-private file that onCreate opens with openFileInput and decodes. The caller
     * must write the image there before starting this activity.
     */
    public final static String kCropImageFile = "imageForCropper";

    private iRScrollView mScrollView;
    /**
     * -1 means no button, 0 means accept and 1 means cancel. It is set on a down and acted on and
     * cleared on the next up.
     */
    private int mToolbarButtonDownIndex;
    /**
     * Index 0-7 shared by getAspectRatio and getAspectTextViewAtIndex.
     */
    private int mCurrentAspectIndex;
    private Bitmap mBitmapToCrop;

    /**
     * Non-null only while a zoom animation runs; during that time refreshScreen follows it instead
     * of the scroll view.
     */
    private iRZoomAnimator mZoomAnimator;
    private Timer mInnerLoopTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.crop_activity );

        final LinearLayout scrollLayout = (LinearLayout)findViewById( R.id.crop_scroll_view_container );
        mScrollView = new iRScrollView( this );
        mScrollView.mDelegate = this;
        // Alpha 0, so the scroll view's background draws nothing.
        mScrollView.setBackgroundColor( Color.argb( 0, 130, 0, 255 ) );
        mScrollView.minZoomScale = 1.0f;
        scrollLayout.addView( mScrollView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

        mCurrentAspectIndex = 0;
        // Highlights the label for index 0, whose ratio is 0.
        selectAspectText( mCurrentAspectIndex );

        // The size is the pixel size of the image, given as "width height".

        // Read in the image into this control.
        final ImageView imageView = (ImageView)findViewById( R.id.crop_image_view );
        final String fullSizeString = getIntent().getExtras().getString( kCropIntentSizeKey );
        
        // Uses the US locale and a single-space delimiter, so "1024 768" yields 1024 and 768. A
        // missing or non-numeric part throws from nextInt.
        Scanner lineScan = new Scanner( fullSizeString );
        lineScan.useLocale( Locale.US );
        lineScan.useDelimiter( " " );
        final int imageWidth = lineScan.nextInt();
        final int imageHeight = lineScan.nextInt();

        // A failure here is only printed. mBitmapToCrop then stays null, and that null is still
        // handed to the image view.
        try {
            FileInputStream fis = openFileInput( kCropImageFile );
            mBitmapToCrop = BitmapFactory.decodeStream( fis );
            fis.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        imageView.setImageBitmap( mBitmapToCrop );
        final iRCropView cropView = (iRCropView)findViewById( R.id.crop_draw_view );
        // The crop view gets the size from the extra, not the decoded bitmap's dimensions.
        cropView.setImageSize( imageWidth, imageHeight );
        cropView.setCropRatio( getAspectRatio( mCurrentAspectIndex ) );
        mScrollView.mChildDelegate = cropView;

        // Set the scroll bounds once the crop view has been laid out.
        ViewTreeObserver vto = cropView.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener vtoListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the bounds are computed
                // once and later layouts leave them unchanged.
                cropView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

                // Make the bounding rect at this point.
                mScrollView.boundingRect = new RectF();
                // The values are copied field by field into a fresh RectF, so the scroll view does
                // not hold the object that computeBoundaryRect returned.
                RectF boundingRect = cropView.computeBoundaryRect();
                mScrollView.boundingRect.left = boundingRect.left;
                mScrollView.boundingRect.right = boundingRect.right;
                mScrollView.boundingRect.top = boundingRect.top;
                mScrollView.boundingRect.bottom = boundingRect.bottom;
            }
        };
        vto.addOnGlobalLayoutListener( vtoListener );

        // Polls every 10 ms and copies scroll or animation state into the image view on the UI
        // thread, since the scroll view does not move the image itself. It runs until onDestroy.
        mInnerLoopTimer = new Timer();
        TimerTask innerLoopTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the view work is posted to the
                // UI thread.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        refreshScreen();
                    }
                } );
            }
        };
        mInnerLoopTimer.schedule( innerLoopTask, 0, 10 );
    }

    @Override
    protected void onDestroy() {
        // Stops the polling timer so no new refresh ticks are posted after the activity is
        // destroyed.
        mInnerLoopTimer.cancel();
        super.onDestroy();
    }

    private void refreshScreen() {
        // Simply copy over the relevant properties into the image view and draw markup view.
        // Note that this does not queue up the image view's drawing as yet.
        final ImageView imageView = (ImageView)findViewById( R.id.crop_image_view );

        if (mZoomAnimator != null) {
            // Each tick takes one step from the animator.
            iRZoomAnimator.iRZoomInfo zoomInfo = mZoomAnimator.getNextZoomInfo();
            // A null zoom step means the zoom animation has finished; the next tick goes back to
            // following the scroll view directly.
            if (zoomInfo == null) {
                mZoomAnimator = null;
            }
            else {
                imageView.setTranslationX( zoomInfo.contentOffset.x );
                imageView.setTranslationY( zoomInfo.contentOffset.y );
                imageView.setScaleX( zoomInfo.zoomScale );
                imageView.setScaleY( zoomInfo.zoomScale );
            }
        }
        else {
            imageView.setTranslationX( mScrollView.contentOffset.x );
            imageView.setTranslationY( mScrollView.contentOffset.y );
            imageView.setScaleX( mScrollView.zoomScale );
            imageView.setScaleY( mScrollView.zoomScale );
        }

        // Also, copy over properties into the cropping view.
        final iRCropView cropView = (iRCropView)findViewById( R.id.crop_draw_view );
        // The crop view always follows the scroll view's zoom, even while the animator is driving
        // the image view.
        cropView.setZoomScale( mScrollView.zoomScale );
    }


    @Override
    public void zoomChanged() {
        // do nothing
    }

    /**
     * Resets the crop: selects aspect index 0, sets the crop ratio and crop zoom back, and resets
     * the crop rect. It returns true only when the scroll view's zoom is not exactly 1.0; for
     * example 2.0 gives true and 1.0 gives false.
     */
    @Override
    public boolean shouldDoubleTapZoom() {
        // Reset the cropping to the original size.
        boolean shouldDoubleTap = false;
        final iRCropView cropView = (iRCropView)findViewById( R.id.crop_draw_view );

        selectAspectText( 0 );
        cropView.setCropRatio( 0.0f );
        cropView.setZoomScale( 1.0f );
        cropView.resetZoomRect();
        if (mScrollView.zoomScale != 1.0f) {
            shouldDoubleTap = true;
        }
        else {
            shouldDoubleTap = false;
        }

        return shouldDoubleTap;
    }

    @Override
    public void animateToZoomScale(float startZoom, PointF startOffset, float endZoom, PointF endOffset) {
        // Replaces any running animation. The next timer tick starts applying the new animator's
        // steps.
        mZoomAnimator = new iRZoomAnimator( startZoom, startOffset, endZoom, endOffset, 10 );
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The superclass dispatch runs first, so the views see every event. Its return value is
        // ignored, and the method returns eventConsumed instead.
        super.dispatchTouchEvent(ev);
        boolean eventConsumed = false;

        // Masking removes the pointer-index bits. Extra-finger downs stay ACTION_POINTER_DOWN, so
        // only a first finger reaches the ACTION_DOWN branch.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final View aspectView = findViewById( R.id.crop_view_aspect );
        final View toolbarView = findViewById( R.id.crop_toolbar );

        if( action == MotionEvent.ACTION_DOWN ) {
            // Each new down clears any earlier toolbar press.
            mToolbarButtonDownIndex = -1;

            // If the touch down was over the aspect selector, mark it as touched.
            if( iRUtility.isWithinView( aspectView, ev ) ) {
                updateAspectSelector( ev );

                // Let the selected crop rect update as we're touching it. Also note that we consume the event
                // at this point so the crop rect does not rubberband.
                final iRCropView cropView = (iRCropView)findViewById( R.id.crop_draw_view );
                float cropRatio = getAspectRatio( mCurrentAspectIndex );
                cropView.setCropRatio( cropRatio );
                cropView.invalidate();
                eventConsumed = true;
            }
            // If the touch down was over one of the toolbar items, mark which one it was.
            else if( iRUtility.isWithinView( toolbarView, ev ) ) {
                findButtonPressIndex( ev );
            }
        }
        else if( action == MotionEvent.ACTION_UP ) {
            // Capture the proper cropping info.
            if( mToolbarButtonDownIndex == 0 ) {
                final iRCropView cropView = (iRCropView)findViewById( R.id.crop_draw_view );
                // Passes the scroll view's current zoom and offset along with the request.
                final RectF cropRect = cropView.getCropRect( mScrollView.zoomScale, mScrollView.contentOffset );

                // Once we've accepted, then return the crop rect info.
                final String returnedRect = String.format(
                        Locale.US, "%1.5f %1.5f %1.5f %1.5f",
                        cropRect.left,
                        cropRect.top,
                        cropRect.width(),
                        cropRect.height()
                );

                Intent resultIntent = new Intent();
                resultIntent.putExtra( kCropIntentResultKey, returnedRect );
                setResult( Activity.RESULT_OK, resultIntent );
                finish();
            }
            // Cancel was pressed, so just give up.
            else if( mToolbarButtonDownIndex == 1 ) {
                setResult( Activity.RESULT_CANCELED, null );
                finish();
            }

            mToolbarButtonDownIndex = -1;
        }

        return eventConsumed;
    }
    
    private void updateAspectSelector(MotionEvent ev) {
        // How wide is each item?
        final int x = (int)ev.getX();
        View aspectView = findViewById( R.id.crop_view_aspect );
        // The aspect bar is split into 8 equal slots; with a width of 800, x = 250 gives slot 2. A
        // bar narrower than 8 pixels makes slotWidth zero and the division throws.
        final int slotWidth = aspectView.getWidth() / 8;

        // The clamp catches the leftover pixels at the right edge. With a width of 803, slotWidth
        // is 100, so x = 802 gives 8, which is clamped to 7.
        final int selectedIndex = Math.min( x / slotWidth, 7 );
        selectAspectText( selectedIndex );
    }

    private void selectAspectText(int index) {
        // An index outside 0-7 leaves the highlight and mCurrentAspectIndex unchanged.
        if( index >= 0 && index <= 7 ) {
            final int selectedColor = getResources().getColor( R.color.lightblue );
            final int unselectedColor = getResources().getColor( R.color.white );

            // The old label is reset to white before the new one turns light blue. Passing the
            // current index therefore resets it and then re-highlights it.
            if (mCurrentAspectIndex >=0 && mCurrentAspectIndex <= 7) {
                final TextView lastAspectText = getAspectTextViewAtIndex( mCurrentAspectIndex );
                if (lastAspectText != null) {
                    lastAspectText.setTextColor( unselectedColor );
                }
            }

            final TextView currentAspectText = getAspectTextViewAtIndex( index );
            if (currentAspectText != null) {
                currentAspectText.setTextColor( selectedColor );
            }

            mCurrentAspectIndex = index;
        }
    }

    /**
     * Returns null for any index outside 0-7.
     */
    private TextView getAspectTextViewAtIndex(int index) {
        TextView returnedView = null;

        switch( index ) {
            case 0:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type1 );
                break;

            case 1:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type2 );
                break;

            case 2:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type3 );
                break;

            case 3:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type4 );
                break;

            case 4:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type5 );
                break;

            case 5:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type6 );
                break;

            case 6:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type7 );
                break;

            case 7:
                returnedView = (TextView)findViewById( R.id.crop_view_aspect_type8 );
                break;
        }

        return returnedView;
    }
    
    /**
     * Maps the eight selector slots to ratios; for example index 4 gives 16/9, about 1.778. Index
     * 0 gives 0, the same value shouldDoubleTapZoom sets on reset, and any other out-of-range
     * index gives 1.
     */
    private static float getAspectRatio(int index) {
        float returnRatio = 1.0f;

        switch( index ) {
            case 0:
                returnRatio = 0.0f;
                break;

            case 1:
                returnRatio = 1.0f;
                break;

            case 2:
                returnRatio = 3.0f / 2.0f;
                break;

            case 3:
                returnRatio = 4.0f / 3.0f;
                break;

            case 4:
                returnRatio = 16.0f / 9.0f;
                break;

            case 5:
                returnRatio = 2.0f / 3.0f;
                break;

            case 6:
                returnRatio = 3.0f / 4.0f;
                break;

            case 7:
                returnRatio = 9.0f / 16.0f;
                break;
        }

        return returnRatio;
    }
    
    /**
     * Accept is tested first, so it wins if both buttons contain the touch. A down on the toolbar
     * outside both buttons sets -1.
     */
    private void findButtonPressIndex(MotionEvent ev) {
        View acceptButton = findViewById( R.id.crop_accept );
        View cancelButton = findViewById( R.id.crop_cancel );

        if( iRUtility.isWithinView( acceptButton, ev )) {
            mToolbarButtonDownIndex = 0;
        }
        else if( iRUtility.isWithinView( cancelButton, ev ) ) {
            mToolbarButtonDownIndex = 1;
        }
        else {
            mToolbarButtonDownIndex = -1;
        }
    }
}
