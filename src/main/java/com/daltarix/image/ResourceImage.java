/*
 * Supplies a bitmap decoded from an app resource, optionally filtered. It offers no disk caching,
 * no placeholder and no view handling.
 */
package com.daltarix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.daltarix.BitmapFilter;
import com.daltarix.ImageCache;

public class ResourceImage implements BaseImage {

    public int resId = 0;
    
    public BitmapFilter filter = null;
    
    public ResourceImage(int _resId) {
        resId = _resId;
    }
    
    /**
     * The key is the resource id, plus the filter when one is set.
     */
    public String getMemCacheKey() {
        if (filter == null) {
            return String.valueOf(resId);
        }
        return resId + "#" + filter.getId();
    }
    
    /**
     * Resource images are never written to disk, so this key has no meaning and callers must not
     * request it.
     */
    public String getDiskCacheKey() {
        throw new UnsupportedOperationException();
    }
    
    public Bitmap getBitmap(Context context, ImageCache cache) {
        // Resource id 0 is never a valid Android resource, so it is treated as no image.
        if (resId == 0) {
            return null;
        }
        // Decodes at the resource's own size; the cache argument is not used.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bm != null && filter != null) {
            bm = filter.filter(bm, context);
        }
        return bm;
    }
    
    public void processImageView(ImageView mImageView, Bitmap bm) {
    }
    
    /**
     * Null means no placeholder is shown.
     */
    public Bitmap getLoadingBitmap() {
        return null;
    }
}
