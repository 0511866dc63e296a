/*
 * Static helpers for an Android app: file copying, listing and deletion, image decoding and
 * resizing, raw pixel persistence, analytics logging and touch hit-testing. The two
 * decodeBitmapFileWithMaxSize overloads share one pipeline: read only the image bounds, fit them
 * to a maximum dimension with getMaxSizeForMaxDim, pick a power-of-two sample size with
 * calculateInSampleSize, then decode and retry with doubled sampling after OutOfMemoryError before
 * a final rotate-and-scale. savePixels/readPixels and saveBitmap/readBitmap use the same
 * private-file layout: two big-endian ints for width and height, then width*height*4 pixel bytes.
 * Failures go to Flurry through notifyException, and the fileNotFound flag is static state shared
 * by all callers of the Uri decoder.
 */
package com.jalvorix.generic;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class iRUtility {

    /**
     * Reset to false at the start of each Uri-based decode and set to true only when that decode
     * cannot open the Uri, so callers read it right after the call returns null.
     */
    public static boolean fileNotFound = false;

	public static void copy(File src, File dst) throws IOException {
		// The input stream is opened before the try, so if the destination cannot be created the
		// finally block still closes the source.
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// A single transferTo may move fewer bytes than the size, so very large files can be
			// copied short.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			inStream.close();
			if (outStream != null)
				outStream.close();
		}
	}
	public static void listFilesIn(File file)
	{
		File[] filesInFolder = file.listFiles();

		// Logs the entry count and then each name at warning level under the tag "Files".
		long len = filesInFolder.length;
		Log.w("Files","Size: "+ len);
		for(int i = 0; i< len; i++){
			Log.w("Files", "FileName:" + filesInFolder[i].getName());
		}
	}
	public static boolean fileExists(Context context, String filename) {
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput writes in savePixels and saveBitmap.
		File file = context.getFileStreamPath(filename);
		return file != null && file.exists();
	}
	public static boolean deleteFileOrFolder(File fileOrDirectory)
	{
		// Children are deleted depth-first because a directory can only be deleted once it is
		// empty; the first failure stops the walk and returns false, leaving what was already
		// deleted gone.
		if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
				if (!deleteFileOrFolder(child)) {
					return false;
				}
			}
		}
		return fileOrDirectory.delete();
	}
	public static iRSize getMaxSizeForMaxDim (int maxDim, iRSize arbitrarySize)
	{
		iRSize finalSize = new iRSize (arbitrarySize);
        // Only shrinks: when the larger side is already at or below maxDim, the copy is returned
        // unchanged. Example: 4000x3000 with maxDim 2048 gives width 2048 and height
        // 2048*3000/4000 = 1536.
        int largeDim = (int) Math.max (arbitrarySize.width, arbitrarySize.height);
        if (largeDim > maxDim)
        {
            // A square image takes the else branch, which gives the same result because both sides
            // end up at maxDim.
            if (arbitrarySize.width > arbitrarySize.height)
            {
                finalSize.width = Math.round (maxDim);
                finalSize.height = Math.round (finalSize.width * arbitrarySize.height / arbitrarySize.width);
            }
            else
            {
                finalSize.height = Math.round (maxDim);
                finalSize.width = Math.round (finalSize.height * arbitrarySize.width / arbitrarySize.height);
            }
		}
		return finalSize;
	}

	public static long availableMemory(Context context) 
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes; dividing by 1048576 gives whole mebibytes, truncated.
		long availableMegs = mi.availMem / 1048576L;
		return availableMegs;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Example: 4000x3000 with a request of 1000x750 gives halves 2000x1500; 2000>1000 and
	    // 1500>750 double the size to 2, then 1000>1000 fails, so 2 is returned and the decode is
	    // 2000x1500, still no smaller than requested.
	    if (height > reqHeight || width > reqWidth)
	    {
	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ( ((halfHeight / inSampleSize) > reqHeight)
	               && ((halfWidth / inSampleSize) > reqWidth) )
	        	inSampleSize *= 2;
	    }
	    return inSampleSize;
	}

	/***
	 * Rect.right contains rectangle width, Rect.bottom rectangle height
	 * @param context
	 * @param uri
	 * @return Rect containing bitmap dimensions
	 */
	private static Rect getBitmapBounds(Context context, Uri uri) 
	{
		// A new Rect has left and top at 0, so width() and height() equal the right and bottom
		// values set here.
		Rect bounds = new Rect();
		InputStream is = null;
		try 
		{
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds makes decodeStream fill only outWidth and outHeight without
			// allocating pixels.
			options.inJustDecodeBounds = true;  
			BitmapFactory.decodeStream(is, null, options);
			bounds.right = options.outWidth;
			bounds.bottom = options.outHeight;
		}
		catch (FileNotFoundException e) 
		{
			// On a missing Uri the Rect stays 0x0; the caller then goes on and hits the same
			// FileNotFoundException when it reopens the stream, which sets fileNotFound.
			e.printStackTrace();
		}
		finally
		{
			closeStream(is);
		}
		return bounds;
	}

	private static void closeStream(Closeable stream)
	{
		if (stream != null) 
		{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static  Bitmap decodeBitmapFileWithMaxSize(Context context, Uri uri, int maxSize, int orientation) {
			fileNotFound = false;
			Rect bounds = getBitmapBounds(context, uri);
			if (bounds != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inDither = false;
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				InputStream is = null;
				iRSize size = getMaxSizeForMaxDim(maxSize, new iRSize(bounds.width(), bounds.height()));
				// calculateInSampleSize reads outWidth and outHeight, so the real bounds are put
				// back into the fresh options first.
				options.outWidth = bounds.width();
				options.outHeight = bounds.height();

				// Calculate inSampleSize:
				options.inSampleSize = calculateInSampleSize(options, (int) size.width, (int) size.height);
				// Decode bitmap with inSampleSize set

				options.inJustDecodeBounds = false;
				Bitmap bitmap = null;
				// Tries sample sizes doubling up to 32, for example 1, 2, 4, 8, 16, 32; if the
				// computed start is already above 32 no decode runs and null is returned.
				while (options.inSampleSize <= 32) {
					try {
						is = context.getContentResolver().openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(is, null, options);

						if (bitmap != null) {
							Matrix rotationMatrix = new Matrix();
							// Rotation is applied first and the scale after it; the scale brings
							// the sampled bitmap, which can still exceed maxSize, down to exactly
							// the fitted size.
							rotationMatrix.postRotate(orientation);
							iRSize bitmap_size = new iRSize(bitmap.getWidth(), bitmap.getHeight());
							iRSize finalSize = getMaxSizeForMaxDim(maxSize, bitmap_size);
							float scaleWidth = finalSize.width / bitmap.getWidth();
							float scaleHeight = finalSize.height / bitmap.getHeight();
							rotationMatrix.postScale(scaleWidth, scaleHeight);
							int bitmap_h = bitmap.getHeight();
							int bitmap_w = bitmap.getWidth();
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap_w, bitmap_h, rotationMatrix, true);
							return bitmap;
						}
					} catch (OutOfMemoryError e) {
						// retried below with a larger sample size
					} catch (FileNotFoundException e) {
						// Returning from inside the try still runs the finally block, so the
						// stream is closed on this path too.
						fileNotFound = true;
						return null;
					} catch (Exception ex) {
						Map<String,String> themap = new HashMap<String, String>();
						// Collects texture-size and OpenGL loop values from the main activity plus
						// the maxSize passed in, so the Flurry event shows the limits in force
						// when loading failed.
						String details = "MAX_TEXTURE_SIZE = " + iRAppData.kMaxTextureSize
								+ " max texture A = " + MainActivity.getActivity().maxTextureSizeComputedA
								+ " max texture B = " + MainActivity.getActivity().maxTextureSizeComputedB
								+ " OpenGL loop A " + MainActivity.getActivity().openGLLoopCountA
								+ " OpenGL loop B " + MainActivity.getActivity().openGLLoopCountB
								+ " OpenGL state " + MainActivity.getActivity().openGLLoopState
								+ " Before call A " + MainActivity.getActivity().maxTextureBeforeCall
								+ " Before call B " + MainActivity.getActivity().maxImageSizeBeforeCall
								+ " After call " + maxSize
								+ " Ex = " + ex.getLocalizedMessage();
						themap.put("Details", details);
						FlurryAgent.logEvent("Load content exception", themap);
						return null;
					} finally {
						closeStream(is);
					}
					// Reached after an OutOfMemoryError or a null decode; coarser sampling
					// quarters the pixel count of the next attempt.
					options.inSampleSize *= 2;
				}
				return bitmap;
			}
			return null;

		}

    public static Bitmap decodeBitmapFileWithMaxSize(String fileName, int maxSize,int orientation)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, which the
        // sizing steps below read.
        BitmapFactory.decodeFile(fileName, options);
        iRSize size = getMaxSizeForMaxDim(maxSize, new iRSize(options.outWidth, options.outHeight));
        options.inSampleSize = calculateInSampleSize(options, (int)size.width, (int)size.height);
        options.inJustDecodeBounds = false;
        Bitmap resultImg = null;


        // Same retry scheme as the Uri overload: doubling sample sizes up to 32, with null if no
        // attempt succeeds.
        while(options.inSampleSize <= 32) {
            try
            {
                resultImg = BitmapFactory.decodeFile(fileName, options);

                if (resultImg != null)
                {
                    //rotate, and resize again
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    iRSize finalSize = getMaxSizeForMaxDim(maxSize, new iRSize(resultImg.getWidth(), resultImg.getHeight()));
                    float scaleX = finalSize.width / resultImg.getWidth();
                    float scaleY = finalSize.height / resultImg.getHeight();
                    matrix.postScale(scaleX, scaleY);
                    resultImg = Bitmap.createBitmap(resultImg, 0, 0, resultImg.getWidth(), resultImg.getHeight(), matrix, true);
                    return resultImg;
                }
            }
            catch (OutOfMemoryError e)
            {
                // retried below with a larger sample size
            }
            // Reached after an OutOfMemoryError or a null decode from decodeFile.
            options.inSampleSize *= 2;
        }

        return resultImg;
    }

   	public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) //already with max size
	{
		// Scale factors map the current size to the given target, so the aspect ratio changes if
		// the target does not keep it; filtering is on in createBitmap.
		float scaleWidth = width / bitmap.getWidth();
		float scaleHeight = height / bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

    public static Bitmap scaleBitmapToMinimumSize(Bitmap bitmap) //scale some input bitmap so that it can be properly applied to the textures
    {
        final int minDim = 1024;

            // A bitmap with either side already at 1024 or more is returned as the same object,
            // not a copy.
            if (bitmap.getWidth() >= minDim || bitmap.getHeight() >= minDim)
                return bitmap;

        iRSize maxSize = new iRSize(bitmap.getWidth(), bitmap.getHeight());

        // The longer side is scaled up to 1024 and the other keeps the ratio: 512x256 becomes
        // 1024x512, a scale of 2 on both axes.
        if (bitmap.getWidth() > bitmap.getHeight())
        {
            maxSize.width = minDim;
            maxSize.height = ((float) bitmap.getHeight() / bitmap.getWidth()) * minDim;
        }
        else
        {
            maxSize.height = minDim;
            maxSize.width = ((float) bitmap.getWidth() / bitmap.getHeight()) * minDim;
        }

        float scaleWidth = maxSize.width / bitmap.getWidth();
        float scaleHeight = maxSize.height / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

	public static void savePixels(iRImage pixels, Context context, String filename)
	{
		ByteBuffer byteBuffer = pixels.getPixelBuffer();
		// The byte count written is width*height*4, four bytes per pixel, taken from the backing
		// array of the image's buffer.
		int pixelCount = (int)(pixels.getSize().width * pixels.getSize().height);

		FileOutputStream stream = null;
		try
		{
			stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			DataOutputStream oStream = new DataOutputStream(stream);

			//first, write the size
			oStream.writeInt((int)pixels.getSize().width);
			oStream.writeInt((int)pixels.getSize().height);

			//then, write all pixels
			oStream.write(byteBuffer.array(), 0, pixelCount*4);

			// Errors are only reported to analytics; the caller gets no signal that the file was
			// not written.
			oStream.close();
		}
		catch (Exception e)
		{
			iRUtility.notifyException("Ex save pixels", e);
		}
		finally
		{
			closeStream(stream);
		}
	}

	public static  iRImage readPixels(Context context,String filename)
	{
		FileInputStream stream = null;
		try
		{
			// Expects the layout written by savePixels: width, height, then the pixel bytes.
			stream = context.openFileInput(filename);
			DataInputStream iStream = new DataInputStream(stream);

			//first, read the size
			int width = iStream.readInt();
			int height = iStream.readInt();
			iRSize size = new iRSize(width, height);

			// The new image's buffer is sized from the stored dimensions, and the pixel bytes are
			// read straight into its backing array.
			iRImage pixels = new iRImage(size);
			ByteBuffer byteBuffer = pixels.getPixelBuffer();

			//then, read all pixels
			iStream.read(byteBuffer.array());

			iStream.close();

			return pixels;
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, is sent to analytics and the method falls
			// through to return null.
			iRUtility.notifyException("Ex read pixels", e);
		}
		finally
		{
			closeStream(stream);
		}

		return null;
	}
	
	public static void saveBitmap(Bitmap bitmap, Context context, String filename)
	{
		// Four bytes per pixel matches the ARGB_8888 bitmaps that readBitmap creates.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
		int pixelCount = bitmap.getWidth() * bitmap.getHeight();

		try
		{
			bitmap.copyPixelsToBuffer(byteBuffer);
		}
		catch (Exception e)
		{
			// If the copy fails, only the stack trace is printed and the buffer, still
			// zero-filled, is written to the file as it is.
			e.printStackTrace();
		}

		FileOutputStream stream = null;
		try
		{
			stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			DataOutputStream oStream = new DataOutputStream(stream);

			//first, write the size
			oStream.writeInt(bitmap.getWidth());
			oStream.writeInt(bitmap.getHeight());

			//then, write all pixels
			oStream.write(byteBuffer.array(), 0, pixelCount*4);

			oStream.close();
		}
		catch (Exception e)
		{
			iRUtility.notifyException("Ex save bitmap", e);
		}
		finally
		{
			closeStream(stream);
		}
	}

	public static Bitmap readBitmap(Context context,String filename)
	{
		FileInputStream stream = null;
		try
		{
			stream = context.openFileInput(filename);
			DataInputStream iStream = new DataInputStream(stream);

			//first, read the size
			int width = iStream.readInt();
			int height = iStream.readInt();
			iRSize size = new iRSize(width, height);

			int pixelCount = (int)(size.width * size.height);
			// Sized from the stored dimensions at four bytes per pixel, matching what saveBitmap
			// wrote.
			ByteBuffer byteBuffer = ByteBuffer.allocate(pixelCount*4);

			//then, read all pixels
			iStream.read(byteBuffer.array());

			iStream.close();

			// The buffer was filled from position 0 and never flipped, so
			// copyPixelsFromBuffer reads it from the start.
			Bitmap bitmap = Bitmap.createBitmap(width, height,  Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(byteBuffer);

			return bitmap;
		}
		catch (Exception e)
		{
			iRUtility.notifyException("Ex read bitmap", e);
		}
		finally
		{
			closeStream(stream);
		}

		return null;
	}

	public static void notifyLinkFailed(String message)
	{
		Map<String,String> themap = new HashMap<String, String>();
		themap.put("name", message);
		// The message is sent under the key "name" of an event whose title is fixed.
		FlurryAgent.logEvent("Linker failed : ", themap);
	}

    public static void notifyException (String name, Exception ex){

        Map<String, String> themap = new HashMap<String, String>();

        // Only the localized message goes to Flurry, not the stack trace, under the event name the
        // caller passes in.
        themap.put("Exception", ex.getLocalizedMessage());

        FlurryAgent.logEvent(name, themap);


    }

    public static boolean isWithinView (View view, MotionEvent event)
    {
        // Raw coordinates are screen-relative, which matches getLocationOnScreen in the overload
        // below.
        return isWithinView(view, (int)event.getRawX(), (int)event.getRawY());
    }

    public static boolean isWithinView (View view, int xPoint, int yPoint)
    {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        // Both edges are inclusive, so a point at exactly x + w or y + h counts as inside.
        return (xPoint >= x && xPoint <= x + w && yPoint >= y && yPoint <= y + h);
    }

}
