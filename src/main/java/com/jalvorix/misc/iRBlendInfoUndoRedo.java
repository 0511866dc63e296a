/*
 * Keeps an undo/redo history of blend settings as text entries, shared through one instance
 * created when the class loads. The last undo entry is treated as the current state. commitAction
 * appends a new state unless it matches that entry. undo moves the current state to the redo list
 * and returns the entry beneath it, and redo moves the newest redo entry back. Every change
 * rewrites both lists to app-private files, which the constructor reads back so the history
 * survives restarts.
 */
package com.jalvorix.misc;

import android.content.Context;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRGLUtil;
import com.jalvorix.superimpose.MainActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class iRBlendInfoUndoRedo {
    private ArrayList<String> mUndoList;
    private ArrayList<String> mRedoList;

    /**
     * Holds the last committed settings; whenever an undo entry exists, commitAction reloads this
     * from it before comparing.
     */
    iRBlendInfo mLastBlendInfo = new iRBlendInfo();

    /**
     * Built during class initialisation, so MainActivity.getActivity() must already return a
     * usable activity the first time this class is touched; the constructor reads the saved files
     * through it.
     */
    private static iRBlendInfoUndoRedo singleton = new iRBlendInfoUndoRedo();
    /**
     * When the undo list reaches this size, the oldest entry is dropped before the new one is
     * added.
     */
    private static int kMaxBlendInfoUndoRedoSteps = 40;
    private static final String kBlendInfoUndoFileName = "blendInfoUndoArray";
    private static final String kBlendInfoRedoFileName = "blendInfoRedoArray";

    public static iRBlendInfoUndoRedo getInstance() {
        return singleton;
    }

    private iRBlendInfoUndoRedo() {
        //recover state
        deserialize();
    }

    public void commitAction(iRBlendInfo blendInfo) {

        if (mUndoList != null && mUndoList.size() > 0) {
            String str_lastBlendInfo = mUndoList.get(mUndoList.size() - 1);
            // The entry is parsed back from its text, so the comparison uses values as stored,
            // rounded to five decimals.
            iRBlendInfo lastBlendInfo = blendInfoFromString(str_lastBlendInfo);
            mLastBlendInfo.CopyFrom(lastBlendInfo);
        }

        if (!blendInfo.equalsTo(mLastBlendInfo)) {
            //commit action
            mLastBlendInfo.CopyFrom(blendInfo);

            if (mUndoList == null)
                mUndoList = new ArrayList<>();
            if (mUndoList.size() == kMaxBlendInfoUndoRedoSteps)
            {
                mUndoList.remove(0);
            }

            // A new state discards everything that was undone, and the null list also makes
            // serialize delete the redo file.
            mRedoList = null;
            String s = stringFromBlendInfo(blendInfo);
            mUndoList.add(s);

            serialize();
        }
    }

    public boolean undo(iRBlendInfo blendInfo) {
        boolean ret = false;

        // Two entries are needed because the top one is the current state; e.g. undo [A, B, C]
        // becomes [A, B], redo becomes [C], and B is returned.
        if (mUndoList != null && mUndoList.size() >= 2) {
            String infoStr = mUndoList.get(mUndoList.size() - 1);
            mUndoList.remove(mUndoList.size() - 1);

            if (mRedoList == null)
                mRedoList = new ArrayList<>();
            mRedoList.add(infoStr);

            infoStr = mUndoList.get(mUndoList.size() - 1);

            if (infoStr != null) {
                iRBlendInfo outBlendInfo = blendInfoFromString(infoStr);
                blendInfo.CopyFrom(outBlendInfo);
                ret = true;

                serialize();
            }
        }

        return ret;
    }

    public boolean redo(iRBlendInfo blendInfo) {
        boolean ret = false;

        // Continuing the undo example, redo returns C and restores undo [A, B, C] with an empty
        // redo list.
        if (mRedoList != null && mRedoList.size() != 0) {
            // redo action

            String infoStr = mRedoList.get(mRedoList.size() - 1);
            iRBlendInfo outBlendInfo = blendInfoFromString(infoStr);
            blendInfo.CopyFrom(outBlendInfo);
            mRedoList.remove(mRedoList.size() - 1);

            if (mUndoList == null)
                mUndoList = new ArrayList<>();
            mUndoList.add(infoStr);
            ret = true;

            serialize();
        }

        return ret;
    }

    public int numberOfUndo() {
        return mUndoList == null ? 0 : mUndoList.size();
    }

    public int numberOfRedo() {
        return mRedoList == null ? 0 : mRedoList.size();
    }

    public void reset() {
        mUndoList = null;
        mRedoList = null;
        // Alpha and blend mode are left as they were; with no undo entry, the next commit compares
        // against these zeroed values.
        mLastBlendInfo._scale.x = 0.0f;
        mLastBlendInfo._scale.y = 0.0f;
        mLastBlendInfo._offset.x = 0.0f;
        mLastBlendInfo._offset.y = 0.0f;
        mLastBlendInfo._angle = 0.0f;

        serialize();
    }

    private String stringFromBlendInfo(iRBlendInfo blendInfo) {
        // Locale.US fixes the decimal point so blendInfoFromString, using the same locale, can
        // parse the text back; e.g. mode 2, alpha 0.5 and angle 1.2 start as "2 0.50000 1.20000".
        String s = String.format(Locale.US, "%d %1.5f %1.5f %1.5f %1.5f %1.5f %1.5f",
                iRGLUtil.convertBlendModeToInt(blendInfo._blendMode),
                blendInfo._alpha,
                blendInfo._angle,
                blendInfo._offset.x,
                blendInfo._offset.y,
                blendInfo._scale.x,
                blendInfo._scale.y);

        return s;
    }

    private iRBlendInfo blendInfoFromString(String infoStr) {

        int intBlendMode;
        iRBlendInfo blendInfo = new iRBlendInfo();

        Scanner scanner = new Scanner(infoStr);
        scanner.useLocale(Locale.US);
        scanner.useDelimiter(" ");

        intBlendMode = scanner.nextInt();
        blendInfo._blendMode = iRGLUtil.convertIntToBlendMode(intBlendMode);
        blendInfo._alpha = scanner.nextFloat();
        blendInfo._angle = scanner.nextFloat();
        blendInfo._offset.x = scanner.nextFloat();
        blendInfo._offset.y = scanner.nextFloat();
        blendInfo._scale.x = scanner.nextFloat();
        blendInfo._scale.y = scanner.nextFloat();

        return blendInfo;
    }

    private void serialize() {

        try {
            // A null list deletes its file instead of writing one, so deserialize later leaves
            // that list null.
            if (mUndoList == null) {
                MainActivity.getActivity().deleteFile(kBlendInfoUndoFileName);
            }
            else {
                FileOutputStream fos = MainActivity.getActivity().openFileOutput(kBlendInfoUndoFileName, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(mUndoList);
                os.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Kept in its own try so a failure on the undo file still lets the redo file be written.
        try {
            if (mRedoList == null) {
                MainActivity.getActivity().deleteFile(kBlendInfoRedoFileName);
            }
            else {
                FileOutputStream fos = MainActivity.getActivity().openFileOutput(kBlendInfoRedoFileName, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(mRedoList);
                os.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deserialize() {
        if (iRUtility.fileExists(MainActivity.getActivity(), kBlendInfoUndoFileName)) {
            try {
                FileInputStream fis = MainActivity.getActivity().openFileInput(kBlendInfoUndoFileName);
                ObjectInputStream is = new ObjectInputStream(fis);

                // A read failure is only printed, which leaves the list null as if no history had
                // been saved.
                mUndoList = (ArrayList) is.readObject();
                is.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (iRUtility.fileExists(MainActivity.getActivity(), kBlendInfoRedoFileName)) {
            try {
                FileInputStream fis = MainActivity.getActivity().openFileInput(kBlendInfoRedoFileName);
                ObjectInputStream is = new ObjectInputStream(fis);

                mRedoList = (ArrayList) is.readObject();
                is.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
