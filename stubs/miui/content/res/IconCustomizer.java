// Stand-in for the platform's miui.content.res.IconCustomizer: draws an icon at the launcher icon size, as the platform's icon style does.
package miui.content.res;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconCustomizer {
    /** The icon redrawn into a square bitmap of the launcher icon size, centred and scaled to fit. */
    public static Drawable generateIconStyleDrawable(Drawable base) {
        if (base == null) {
            return null;
        }
        Resources res = Resources.getSystem();
        int size = res.getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int width = base.getIntrinsicWidth() > 0 ? base.getIntrinsicWidth() : size;
        int height = base.getIntrinsicHeight() > 0 ? base.getIntrinsicHeight() : size;
        float scale = Math.min((float) size / width, (float) size / height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        android.graphics.Rect old = base.copyBounds();
        base.setBounds(left, top, left + w, top + h);
        base.draw(canvas);
        base.setBounds(old);
        return new BitmapDrawable(res, bitmap);
    }
}
