package com.jalvorix.masks;

import android.content.Context;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.generic.iRSize;
import com.jalvorix.gpuutil.iRGLImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Undo history kept as numbered files "mask<n>" in app storage; files from tail to head are undo
 * states and files after head are redo states. The three indices persist in "maskHistory".
 */
public class iRMaskHistory {
	private int mUndoHeadIndex;
	private int mUndoTailIndex;
	private int mNumberOfRedo;
	private static int kMaxUndoLevels = 20;
	
	
	// resetWithImage
	//============================================================
	// the first history entry is the alpha channel of the image
	public void resetWithImage(Context context, iRGLImage image) {
		// Clearing files first keeps stale masks above the new head from being picked up later as
		// redo states.
		deleteAll(context);
		// Head starts at -1 so the commit below stores the first mask as "mask0" with zero undo
		// steps.
		mUndoHeadIndex = -1;
		mUndoTailIndex = 0;
		mNumberOfRedo = 0;
				
		iRImage origImage = image.getPixelRepresentation();
		iRImage8Bit mask = new iRImage8Bit(origImage.getSize());
		mask.copyFromChannel(origImage, 3);
		
		commitAction(context, mask);
	}
	
	public void deleteAll(Context context) {
		File file;
		
		file = context.getFileStreamPath("maskHistory");
		file.delete();		// ignore return value
		
		// delete the mask files one by one from the oldest kept (the tail, as files below it were
		// trimmed) until one cannot be deleted
		boolean deletedOK=true;
		for (int i=mUndoTailIndex; deletedOK==true; i++) {
			deletedOK = context.getFileStreamPath("mask"+i).delete();
		}
	}
	
	
	// commitAction (save mask to phone, update current index, reset redo)
	//============================================================
	public boolean commitAction(Context context, iRImage8Bit mask) {	
		// The new mask goes one past the current head, overwriting any redo file at that index.
		mUndoHeadIndex++;
		String maskName;
		boolean retValue=true;
		File file;

		maskName = "mask" + mUndoHeadIndex;
		mask.serialize(context, maskName);
		
		// free up an undo slot by trimming the tail
		// kMaxUndoLevels is the total that the user can undo
		if (numberOfUndo() > kMaxUndoLevels) {
			maskName = "mask" + mUndoTailIndex;
			file = context.getFileStreamPath(maskName);
			file.delete();		// ignore return value
			mUndoTailIndex++;
		}

		// if any levels beyond the head exist in the undo redo buffer, clear those out
		for (int i=0; i < kMaxUndoLevels; i++) {
			maskName = "mask" + (mUndoHeadIndex + i + 1);
			file = context.getFileStreamPath(maskName);
			if (file.exists()) 
				file.delete();		// ignore return value
		}
		
		mNumberOfRedo = 0;
		
		serialize(context);
		
		return retValue;
	}
	
	
	public int numberOfUndo() {
		return mUndoHeadIndex - mUndoTailIndex;
	}

	public int numberOfRedo() {
		return mNumberOfRedo;
	}

	
	// UNDO
	//============================================================
	// step the head back and read the mask stored at the new head
	public boolean undo(Context context, iRImage8Bit mask) {
		File file;
		String maskName;
		boolean retValue=false;
		
		// Undo is only allowed while the head is past the tail; the tail file is the oldest state
		// kept.
		if (mUndoTailIndex < mUndoHeadIndex) {
			mUndoHeadIndex--;
			
			maskName = "mask" + mUndoHeadIndex;
			file = context.getFileStreamPath(maskName);
			
			// If the file is missing, the head has already moved back but the redo count and saved
			// indices are not updated.
			if (file.exists()) {
				mask.deserialize(context, maskName);
				mNumberOfRedo++;
				serialize(context);
				retValue=true;
			}			
		}
		
		return retValue;
	}
	
	// REDO
	//============================================================
	public boolean redo(Context context, iRImage8Bit mask) {
		File file;
		String maskName;
		boolean retValue;

		// Redo relies on the file after the head existing, not on mNumberOfRedo.
		maskName = "mask" + (mUndoHeadIndex+1);
		file = context.getFileStreamPath(maskName);
		
		if (!file.exists())
			return false;
		
		mask.deserialize(context, maskName);
		
		mUndoHeadIndex++;
		mNumberOfRedo--;
		retValue=true;
		
		serialize(context);
		
		return retValue;
	}
	
	
	// SERIALIZE and DESERIALIZE
	//============================================================
	public boolean serialize(Context context) {
		boolean retValue=false;
		
		try {
			DataOutputStream dos;
			FileOutputStream out;

			// Each call rewrites the file with three ints in order head, tail, redo; deserialize
			// must read them in the same order.
			out = context.openFileOutput("maskHistory", Context.MODE_PRIVATE);
			dos = new DataOutputStream(out);
			
			dos.writeInt(mUndoHeadIndex);
			dos.writeInt(mUndoTailIndex);		
			dos.writeInt(mNumberOfRedo);

			dos.close();
			retValue = true;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retValue;
	}

	public boolean deserialize(Context context) {
		boolean retValue=false;

		try {
			DataInputStream dis;
			FileInputStream in;
			in = context.openFileInput("maskHistory");
			dis = new DataInputStream(in);

			mUndoHeadIndex = dis.readInt();
			mUndoTailIndex = dis.readInt();
			mNumberOfRedo = dis.readInt();

			dis.close();
			retValue = true;
		} catch (Exception e) {
			// indices get reset
			mUndoHeadIndex=-1;
			mUndoTailIndex=0;
			e.printStackTrace();
		}
			
		return retValue;
	}
	

	public iRImage8Bit readCurrentMask(Context context) {
		String currentMaskName;
		File file;
		iRImage8Bit image = null;

		currentMaskName = "mask" + mUndoHeadIndex;

		file = context.getFileStreamPath(currentMaskName);
		
		if (!file.exists())
			return image;

		
		// The 1x1 size is only a placeholder; deserialize is expected to supply the real contents.
		image = new iRImage8Bit(new iRSize(1.f,1.f));

		image.deserialize(context, currentMaskName);

		return image;

	}

	public File getCurrentMaskFile(Context context) {
		String currentMaskName;
		File file;
		
		currentMaskName = "mask" + mUndoHeadIndex;
		file = context.getFileStreamPath(currentMaskName);
		
		if (!file.exists())
			file=null;

		return file;
	}

	public String getCurrentMaskFile() {
		String currentMaskName;
		
		currentMaskName = "mask" + mUndoHeadIndex;
	
		return currentMaskName;
	}
}
