/*
 * Produces a downscaled, EXIF-rotated thumbnail of a local image file for a loader that works
 * through the BaseImage contract. The constructor chosen picks the sizing rule: a target width and
 * height, or a maximum pixel count. getBitmap first tries the disk cache under a key built from
 * path and size, and decodes the file only on a miss, storing that result. It then rotates the
 * bitmap by the file's EXIF orientation on every call. processImageView only hands the result to
 * an optional listener and does not touch the view itself.
 */
package com.daltarix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.daltarix.ImageCache;
import com.daltarix.image.ext.ImageExifUtils;
import com.daltarix.reader.BitmapReader;

public class ThumbnailImage implements BaseImage{

	private String origPath;
	private int width;
	private int height;
	/**
	 * Selects the sizing rule that getBitmap and getMemCacheKey follow; in pixel-count mode width
	 * and height stay 0.
	 */
	private int mode;
	private int px;
	private static final int MODE_WITDH_HEIGHT = 0;
	private static final int MODE_PX = 1;
	/**
	 * Placeholder returned by getLoadingBitmap; stays null unless a caller assigns it.
	 */
	public Bitmap loadingImage = null;
	private CompletedListener listener;
	/**
	 * Receives results from processImageView once set through setCompletedListener.
	 */
	public static interface CompletedListener{
		public void onComplete(ImageView imageView , Bitmap bitmap);
	}
	public ThumbnailImage(String path, int px) {
		super();
		this.origPath = path;
		this.px = px;
		this.mode = MODE_PX;
	}
	public ThumbnailImage(String path, int width, int height) {
		super();
		this.origPath = path;
		this.width = width;
		this.height = height;
		this.mode = MODE_WITDH_HEIGHT;
	}
	@Override
	public String getMemCacheKey() {
		// Example: a 200 by 100 request gives "thumbnail" + path + "-200X100", so the same file at
		// another size or in another mode is cached separately.
		if(mode == MODE_WITDH_HEIGHT){
			return "thumbnail" + origPath + "-" + width + "X" + height;
		}else{
			return "thumbnail" + origPath + "-" + px;
		}
	}

	@Override
	public String getDiskCacheKey() {
		// The disk key is derived from the memory key, so it also differs per mode and size.
		return HttpImage.diskKey(getMemCacheKey());
	}

	@Override
	public Bitmap getBitmap(Context context, ImageCache cache) {
		// In pixel-count mode width and height are 0, so BitmapReader decodes the cached entry
		// whole, without sampling.
		Bitmap target = cache.getBitmapFromDiskCache(getDiskCacheKey() , width , height, null);
		if(target == null){
			if(mode == MODE_WITDH_HEIGHT){
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(origPath , options);

                options.inJustDecodeBounds = false;
                // Bounds from the first pass set the sample size, and the second decode reads the
                // file at that reduced scale.
                options.inSampleSize = BitmapReader.calculateInSampleSize(options, width, height);

            	target =  BitmapFactory.decodeFile(origPath , options);
			}else{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				final BitmapFactory.Options result = options;
				BitmapFactory.decodeFile(origPath , result);
				int origWidth = result.outWidth;
				int origHeight = result.outHeight;
				// Halve until the pixel count fits, then step back once so the
				// decoded image is not smaller than needed.
				int sampleSize = 0;
				// Example: a 4000x3000 image with px 1,000,000 halves to 2000x1500 and then
				// 1000x750, so sampleSize reaches 2 and steps back to 1, and the decode runs at
				// inSampleSize 2.
				while(origWidth * origHeight > px){
					origWidth /= 2;
					origHeight /= 2;
					sampleSize ++;
				}
				if(sampleSize > 0){
					sampleSize -- ;
					origWidth *= 2;
					origHeight *= 2;
				}
				try{
					final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
					decodeOptions.inSampleSize = (int) Math.pow(2, sampleSize);
					target = BitmapFactory.decodeFile(origPath , decodeOptions);
					// A decode still above px is scaled by the square root of the ratio so its
					// area lands near px: 3,000,000 pixels against 1,000,000 gives about 0.577,
					// roughly 1155x866.
					if(target != null && target.getWidth() * target.getHeight() > px){
						double s = Math.pow(1.0 * px / (target.getWidth() * target.getHeight()), 0.5);
						Matrix matrix = new Matrix();
						matrix.postScale((float)s, (float)s);
						target = Bitmap.createBitmap(target, 0, 0, target.getWidth(), target.getHeight(),matrix, true);
					}
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					return null;
				}
                
			}
			// Caching happens before rotation, so the stored bitmap keeps the file's stored
			// orientation and is rotated again on each read.
			cache.addBitmapToDiskCache(getDiskCacheKey(), target);
		}
        int degree = 0;
        // Any failure while reading EXIF leaves degree at 0, and the bitmap is returned unrotated.
        try{
            android.media.ExifInterface exif = new android.media.ExifInterface(origPath);
            if (exif != null) {
                int photoOrientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL);
                degree = (int) ImageExifUtils.exifOrientationToDegrees(photoOrientation);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        if(target != null && degree != 0){
        	Matrix mat = new Matrix();
        	mat.postRotate(degree);
        	target = Bitmap.createBitmap(target, 0, 0, target.getWidth(), target.getHeight(), mat, true);
        }
		return target;
	}

	@Override
	public Bitmap getLoadingBitmap() {
		return loadingImage;
	}

	@Override
	public void processImageView(ImageView target, Bitmap bm) {
		// Without a listener the bitmap is not delivered anywhere.
		if(listener != null)
			listener.onComplete(target, bm);
	}
	public void setCompletedListener(CompletedListener listener){
		this.listener = listener;
	}
}
