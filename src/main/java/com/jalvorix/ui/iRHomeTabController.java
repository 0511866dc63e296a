/*
 * Runs the home tab: it turns toolbar indices 0 to 6 into gallery import, camera capture, export,
 * mask load, mask save, session delete and info. Most of the work is passed to mActivity. This
 * class checks the shared iRAppData first to decide whether to act at once, ask through an
 * AlertDialog, or just show a message. Gallery import views are kept after they are made and shown
 * again on later presses.
 */
package com.jalvorix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalvorix.exportimport.iRImportView;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.superimpose.iRInfoActivity;
import com.jalvorix.views.iRInfoView;

public class iRHomeTabController extends iRTabController
{
    /**
     * One import view for when there is no background and one for when there is. They differ only
     * in the last constructor argument: true for the first, false for the second.
     */
    iRImportView mImportBackgroundView;
    iRImportView mImportBothView;

    public iRHomeTabController(Context context)
    {
        super(context);
    }

    /**
     * Any index outside 0 to 6 is ignored.
     */
    @Override public void toolbarButtonPressed(iRTopToolbar toolbar, int index, boolean selected, boolean enabled)
    {
        switch (index)
        {
            case 0:
                onPickFromGallery();
                break;

            case 1:
                onPickFromCamera();
                break;

            case 2:
                onExport();
                break;

            case 3:
                onLoadMask();
                break;

            case 4:
                onSaveMask();
                break;

            case 5:
                onDeleteSession();
                break;

            case 6:
                onInfo();
                break;
        }
    }

    /**
     * With no background yet, the camera fills the background right away. Otherwise a dialog lets
     * the user choose Foreground (positive button), Background (neutral button) or Cancel.
     */
    private void onPickFromCamera()
    {
        if(iRAppData.getAppData().getBackground() == null)
        {
            mActivity.onBackgroundFromCamera();
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

            // set title
            alertDialog.setTitle("Load photo from camera");

            // set dialog message
            alertDialog
                    .setMessage("Which photo you want to load from camera?");

            // A local class that handles the clicks. Each button gets its own instance, and
            // onClick chooses what to do from the button id it is given.
            class alertDialogOnClickListener implements android.content.DialogInterface.OnClickListener
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEUTRAL:
                            mActivity.onBackgroundFromCamera();
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            mActivity.onForegroundFromCamera();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE,  "Foreground", new alertDialogOnClickListener());
            alertDialog.setButton(android.content.DialogInterface.BUTTON_NEUTRAL,  "Background", new alertDialogOnClickListener());
            alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,  "Cancel", new alertDialogOnClickListener());
            // show it
            alertDialog.show();
        }
    }

    /**
     * The first press of each kind only builds its import view. Later presses call show on the
     * stored one.
     */
    private void onPickFromGallery()
    {
        if(iRAppData.getAppData().getBackground() == null)
        {
            //If there is no background, just load the image
            if(mImportBackgroundView == null)
            {
                mImportBackgroundView = new iRImportView(MainActivity.getActivity(), MainActivity.getActivity(), true);
            }
            else
            {
                mImportBackgroundView.show(MainActivity.getActivity());
            }
        }
        else
        {
            if(mImportBothView == null)
            {
                mImportBothView = new iRImportView(MainActivity.getActivity(), MainActivity.getActivity(), false);
            }
            else
            {
                mImportBothView.show(MainActivity.getActivity());
            }
        }
    }

    private void onExport()
    {
        mActivity.exportImage();
    }

    private void onLoadMask()
    {
        mActivity.loadMask();
    }

    /**
     * A mask can only be saved once a foreground exists; otherwise a short message is shown and
     * nothing else happens.
     */
    private void onSaveMask()
    {
        if(iRAppData.getAppData().getForeground() == null)
        {
            iRInfoView.showInfo("No foreground to save");
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

            // set title
            alertDialog.setTitle("Save to mask library");

            // set dialog message
            alertDialog
                    .setMessage("Do you want to save the current masked foreground into the MaskLibrary?");

            class alertDialogOnClickListener implements android.content.DialogInterface.OnClickListener
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            mActivity.saveMask();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE,  "Save", new alertDialogOnClickListener());
            alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,  "Cancel", new alertDialogOnClickListener());
            // show it
            alertDialog.show();
        }

    }

    /**
     * With neither a foreground nor a background loaded, this does nothing and shows no dialog.
     */
    private void onDeleteSession()
    {
        if(iRAppData.getAppData().getForeground() != null || iRAppData.getAppData().getBackground() != null)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

            // set title
            alertDialog.setTitle("Delete session");

            // set dialog message
            alertDialog
                    .setMessage("Are you sure you want to delete the current session?");

            class alertDialogOnClickListener implements android.content.DialogInterface.OnClickListener
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Only the positive button deletes; Cancel closes the dialog without
                            // doing anything else.
                            mActivity.deleteSession();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE,  "Delete", new alertDialogOnClickListener());
            alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,  "Cancel", new alertDialogOnClickListener());
            // show it
            alertDialog.show();
        }
    }

    /**
     * Opens the info screen as a separate activity, started from mActivity.
     */
    private void onInfo()
    {
        Intent i = new Intent(mActivity, iRInfoActivity.class);
        mActivity.startActivity(i);
    }
}
