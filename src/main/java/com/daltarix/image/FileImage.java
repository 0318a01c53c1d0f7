/*
 * Loads a bitmap from a local file path, optionally downsampled toward a requested size, turned by
 * its EXIF orientation and passed through an optional filter. getBitmap calls the static
 * decodeFile and then applies the filter. getMemCacheKey combines path, size and filter id, so
 * differently sized or filtered loads of one file get separate entries. getDiskCacheKey throws, so
 * only the memory key is usable.
 */
package com.daltarix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.daltarix.BitmapFilter;
import com.daltarix.ImageCache;
import com.daltarix.image.ext.ImageExifUtils;

import java.io.IOException;

public class FileImage implements BaseImage {
	
	public String filePath;
	
	public int width,height;
	
	public BitmapFilter filter = null;
	
	public Bitmap loadingBitmap = null;
	
	public android.graphics.Bitmap.Config config;
	
	public FileImage(String filepath,int width,int height,Bitmap.Config config){
		this.filePath = filepath;
		this.width = width;
		this.height = height;
		this.config = config;
	}
	
	/**
	 * Width and height of 0 make decodeFile skip sampling and decode the file at full size.
	 */
	public FileImage(String filepath){
		this(filepath,0,0,null);
	}
	
	public FileImage(String filepath,int w,int h){
		this(filepath,w,h,null);
	}

	@Override
	public Bitmap getBitmap(Context context,ImageCache cache) {
		
		Bitmap bitmap = null;
		try {
			// An IOException here, including the one raised for out-of-memory, is printed and
			// leaves bitmap null, so the filter is skipped and null is returned.
			bitmap = decodeFile(filePath,width,height);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (bitmap != null && filter != null){
			bitmap = filter.filter(bitmap, context);
		}
		
		return bitmap;
	}

	@Override
	public String getMemCacheKey() {
		// Example: path /a.jpg at 100x200 with no filter gives "/a.jpg-100X200".
		return filePath + "-" + width + "X" + height + (filter == null ? "" : "#" + filter.getId());
	}

	@Override
	public String getDiskCacheKey() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}
	
	@Override
	public void processImageView(ImageView imageView, Bitmap bitmap) {
	}
	
	public static Bitmap decodeFile(String filePath,int width,int height) throws IOException{
		try{
			Bitmap cropBitmap = null;
			
			// Both dimensions must be positive, otherwise the file is decoded unscaled.
			if (width > 0 && height > 0){
				int scale = 1;
				
				BitmapFactory.Options mBitmapOptionsCache = new BitmapFactory.Options();
				
				mBitmapOptionsCache.inJustDecodeBounds = true;
				// This pass only fills outWidth and outHeight, without allocating pixels.
				BitmapFactory.decodeFile(filePath, mBitmapOptionsCache);
				
				int imageWidth = mBitmapOptionsCache.outWidth;
				int imageHeight = mBitmapOptionsCache.outHeight;

				// halve the sample size until the image is no more than 1.5x the requested size
				while (imageWidth > width * 1.5 && imageHeight > height * 1.5){
					// Example: a 4000x3000 image requested at 500x500 halves to 2000x1500 (scale
					// 2), then 1000x750 (scale 4), and stops because 750 is not above 750.
					imageWidth = imageWidth >> 1;
					imageHeight = imageHeight >> 1;
					scale = scale << 1;
				}
				
				mBitmapOptionsCache.inSampleSize = scale;

				mBitmapOptionsCache.inJustDecodeBounds = false;
				
				// The second pass decodes real pixels using the computed sample size.
				cropBitmap = BitmapFactory.decodeFile(filePath, mBitmapOptionsCache);
				
			} else {
				cropBitmap = BitmapFactory.decodeFile(filePath, null);
			}
			
			Bitmap rotateBitmap = null;
			
			if (cropBitmap == null){
				rotateBitmap = null;
			}else{
				// rotate according to the EXIF orientation tag
				int orientation = 0;
				try {
					// If EXIF cannot be read, the exception is caught and orientation stays 0,
					// leaving the bitmap as decoded.
					final ExifInterface exif = new ExifInterface(filePath);
					
					if (exif != null) {
						final int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						orientation = (int)ImageExifUtils.exifOrientationToDegrees(exifOrientation);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				// createBitmap may return the source itself for an identity matrix, so the source
				// is only recycled when a new bitmap was made.
				rotateBitmap = Bitmap.createBitmap(cropBitmap, 0, 0,cropBitmap.getWidth(), cropBitmap.getHeight(), matrix, true);
				
				if (rotateBitmap != cropBitmap){
					cropBitmap.recycle();
				}
			}
			
			return rotateBitmap;
			
		}catch(OutOfMemoryError e){
			// Out-of-memory during decoding or rotation is turned into an IOException, the one
			// checked type getBitmap handles.
			throw new IOException("decode file out of memory");
		}
	}
}
