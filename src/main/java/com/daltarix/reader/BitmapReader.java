/*
 * Decodes a bitmap stored in a disk LRU cache entry, optionally downsampled toward a requested
 * size and rotated by the EXIF orientation of the cached file. read serializes access by locking
 * on the cache object and turns IO failures into a null result, while readWithError does the work.
 * calculateInSampleSize is also used by callers that decode files directly. It relies on bounds
 * already filled in by a decode with inJustDecodeBounds set.
 */
package com.daltarix.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.daltarix.DiskLruCache;
import com.daltarix.ImageCacheUtils;
import com.daltarix.image.ext.ImageExifUtils;

import java.io.IOException;
import java.io.InputStream;

public class BitmapReader{
	public Bitmap read(DiskLruCache cache, String dkey , int width , int height, Bitmap.Config config){
		// Only IOException is caught; an OutOfMemoryError from decoding still reaches the caller.
		synchronized(cache){
			Bitmap bitmap = null;
			try{
				bitmap = readWithError(cache, dkey, width, height, config);
			}catch(IOException e){
				e.printStackTrace();
			}
			return bitmap;
		}
	}
	/**
	 * Example: a 4000x1000 image requested at 400x400 starts at round(1000/400) = 3. Since
	 * 4,000,000/9 exceeds the cap of 320,000, it rises to 4, giving 250,000 pixels. Images within
	 * both limits get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if(height > reqHeight || width > reqWidth){
			if(width > height){
				inSampleSize = Math.round((float)height / (float) reqHeight);
			}else{
				inSampleSize = Math.round((float)width / (float) reqWidth);
			}
			
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			// Keep the decoded pixel count within twice the requested area
			while(totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap){
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	public Bitmap readWithError(DiskLruCache cache, String key, int width, int height, Bitmap.Config config) throws OutOfMemoryError, IOException{
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		InputStream in = null;
		try{
			snapshot = cache.get(key);
			in = snapshot != null?snapshot.getInputStream(0):null;
			// A missing entry yields null without any decode.
			if(in == null){
				bitmap = null;
			}else if(width == 0 || height == 0){
				bitmap = BitmapFactory.decodeStream(in);
			}else{

				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				ImageCacheUtils.closeQuietly(snapshot);
				ImageCacheUtils.closeQuietly(in);
				
				// The stream was consumed by the bounds pass, so reopen it
                snapshot = cache.get(key);
                in = snapshot != null?snapshot.getInputStream(0):null;
                if(in == null){
                	bitmap = null;
                }else{
                	// The bounds from the first pass remain on options and set the sample size for
                	// the real decode.
                	options.inSampleSize = calculateInSampleSize(options, width, height);
                	options.inJustDecodeBounds = false;
                	options.inPreferredConfig = config;
                	bitmap = BitmapFactory.decodeStream(in , null, options);
					int degree = 0;
					ExifInterface exif;
					try {
						// EXIF is read from the cache's file for this key, not from the decoded
						// stream.
						exif = new ExifInterface(cache.getCacheFilePath(key));
						if (exif != null) {
							int photoOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
									ExifInterface.ORIENTATION_NORMAL);
							degree = (int) ImageExifUtils.exifOrientationToDegrees(photoOrientation);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}

                    if (degree != 0 && bitmap != null) {
                        Matrix mat = new Matrix();
                        mat.postRotate(degree);
                        Bitmap tmp = bitmap;
                        bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), mat, true);
                        // createBitmap can return the same object, so the source is recycled only
                        // when a new bitmap was made.
                        if (bitmap != tmp) {
                          tmp.recycle();
                        }
                    }
                }
			}
			
			
		}finally{
			// Closes whichever snapshot and stream are current, which after a bounds pass is the
			// reopened pair.
			ImageCacheUtils.closeQuietly(snapshot);
			ImageCacheUtils.closeQuietly(in);
		}
		return bitmap;
	}
}
