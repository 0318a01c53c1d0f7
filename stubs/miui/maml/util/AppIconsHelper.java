// Stand-in for the platform's miui.maml.util.AppIconsHelper: application icons kept in a timed cache.
package miui.maml.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.HashMap;

public class AppIconsHelper {
    private static final HashMap<String, Drawable> sIcons = new HashMap<String, Drawable>();
    private static final HashMap<String, Long> sLoadTimes = new HashMap<String, Long>();

    /** Loads the icon of the application, reusing a cached one younger than cacheMillis. */
    public static synchronized Drawable getIconDrawable(Context context, ApplicationInfo info,
            PackageManager pm, long cacheMillis) {
        long now = SystemClock.elapsedRealtime();
        Long loaded = sLoadTimes.get(info.packageName);
        Drawable icon = sIcons.get(info.packageName);
        if (icon == null || loaded == null || now - loaded > cacheMillis) {
            icon = info.loadIcon(pm);
            sIcons.put(info.packageName, icon);
            sLoadTimes.put(info.packageName, now);
        }
        return icon;
    }
}
