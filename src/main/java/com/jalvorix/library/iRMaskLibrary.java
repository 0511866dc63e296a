package com.jalvorix.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.superimpose.iRAppData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * The saved masks. Each entry is a folder under "MaskLibrary" in the app's private files, named by
 * the time it was saved, holding the unmasked full-size foreground, its mask in iRImage8Bit's
 * serialized form and the icon for the browser. Entries are listed newest first by folder name, so
 * an index means the same entry in every instance; the browser and the loader each make their own.
 */
public class iRMaskLibrary {

    private static final String kLibraryFolder = "MaskLibrary";
    private static final String kImageFile = "image.jpg";
    private static final String kMaskFile = "mask.dat";
    private static final String kIconFile = "icon.png";
    // Written by iRAppData.createMaskIcon just before saveCurrentMask.
    private static final String kMaskIconFile = "maskIcon.png";
    // iRImage8Bit.serialize writes only into the files-dir root; the mask goes there first and is
    // then moved into the entry.
    private static final String kTempMaskFile = "libraryMask.tmp";

    private File mLibraryFolder;
    private File[] mEntries;

    public iRMaskLibrary(Context context) {
        // The folder is not created here. The first saveCurrentMask creates it through mkdirs, and
        // until then listFiles returns null and the library is empty.
        mLibraryFolder = new File(context.getFilesDir(), kLibraryFolder);
        readEntries();
    }

    private void readEntries() {
        ArrayList<File> entries = new ArrayList<File>();
        File[] files = mLibraryFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                }
            }
        }
        // Plain files at the top level are ignored. File order compares path strings, which for
        // timestamp names of equal digit count matches numeric order, so the reverse sort puts the
        // newest save at index 0.
        mEntries = entries.toArray(new File[entries.size()]);
        Arrays.sort(mEntries, Collections.<File>reverseOrder());
    }

    public int getMaskCount() {
        return mEntries.length;
    }

    /**
     * Saves the current foreground and mask as a new entry. Runs on the GL thread: the mask is read
     * from the foreground texture when the history has no file for it.
     */
    public boolean saveCurrentMask(Context context) {
        Bitmap foreground = iRAppData.getAppData().getHighResForegroundImage(context);
        if (foreground == null) {
            return false;
        }

        // Millisecond timestamps name the folders. If the name is taken, the time is bumped by 1
        // ms until it is free, so two saves in the same millisecond both get an entry.
        long timeStamp = System.currentTimeMillis();
        File entry = new File(mLibraryFolder, Long.toString(timeStamp));
        while (entry.exists()) {
            timeStamp++;
            entry = new File(mLibraryFolder, Long.toString(timeStamp));
        }

        boolean success = entry.mkdirs();
        if (success) {
            try {
                // The mask replaces the alpha on loading, so JPEG loses nothing that is used.
                FileOutputStream output = new FileOutputStream(new File(entry, kImageFile));
                success = foreground.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();

                // The mask is only written if the image was. A false here leaves success false,
                // and the entry is removed below.
                success = success && saveMask(context, new File(entry, kMaskFile));

                File icon = context.getFileStreamPath(kMaskIconFile);
                // A missing icon does not fail the save. The entry is kept and getMaskIconAtIndex
                // then has nothing to decode.
                if (success && icon.exists()) {
                    iRUtility.copy(icon, new File(entry, kIconFile));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                success = false;
            }

            // A half-written entry is deleted, so every listed folder has both its image and its
            // mask.
            if (!success) {
                iRUtility.deleteFileOrFolder(entry);
            }
        }

        // Re-read even on failure. After a successful save the new entry is index 0 and every
        // older entry moves to the next index.
        readEntries();
        return success;
    }

    // The history holds the mask in the foreground's current flip, while the full-size image is
    // stored unflipped, so a flipped mask is turned back before it is stored.
    private boolean saveMask(Context context, File destination) throws Exception {
        iRAppData appData = iRAppData.getAppData();
        boolean flipHorizontal = appData.mFlipFGHorizontal;
        boolean flipVertical = appData.mFlipFGVertical;
        File maskFile = appData.getMaskHistory().getCurrentMaskFile(context);

        // An unflipped history file is already in the stored orientation, so it is copied as it
        // is.
        if (maskFile != null && !flipHorizontal && !flipVertical) {
            iRUtility.copy(maskFile, destination);
            return true;
        }

        iRImage8Bit mask;
        if (maskFile != null) {
            mask = new iRImage8Bit(new iRSize(1, 1));
            if (!mask.deserialize(maskFile)) {
                return false;
            }
        }
        else {
            iRGLImage image = appData.getForeground();
            mask = new iRImage8Bit(image.getSize());
            // Channel 3 of the RGBA read-back is alpha, which holds the mask when the history has
            // no file for it.
            mask.copyFromChannel(image.getPixelRepresentation(), 3);
        }

        mask.flip(flipHorizontal, flipVertical);
        if (!mask.serialize(context, kTempMaskFile)) {
            return false;
        }
        // Both files are under the app's files directory, so this is a rename, and a failed rename
        // fails the save.
        return context.getFileStreamPath(kTempMaskFile).renameTo(destination);
    }

    /**
     * filePaths[0] gets the image path and filePaths[1] the mask path; both are null for an index
     * outside the library.
     */
    public boolean getMaskAtIndex(Context context, int index, String[] filePaths) {
        // filePaths must have room for at least two elements.
        if (index < 0 || index >= mEntries.length) {
            filePaths[0] = null;
            filePaths[1] = null;
            return false;
        }
        filePaths[0] = new File(mEntries[index], kImageFile).getAbsolutePath();
        filePaths[1] = new File(mEntries[index], kMaskFile).getAbsolutePath();
        return true;
    }

    // null when the entry has no icon.
    public Bitmap getMaskIconAtIndex(int index) {
        return BitmapFactory.decodeFile(new File(mEntries[index], kIconFile).getAbsolutePath());
    }

    // The date and time the entry was saved.
    public String getMaskNameAtIndex(int index) {
        // Folder names must be decimal numbers; any other name makes parseLong throw.
        long timeStamp = Long.parseLong(mEntries[index].getName());
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timeStamp));
    }

    public boolean deleteMaskAtIndex(int index) {
        // Every later entry's index drops by one after this.
        boolean success = iRUtility.deleteFileOrFolder(mEntries[index]);
        readEntries();
        return success;
    }
}
