// Stand-in for the platform's miuix MiuixUIUtils: navigation bar facts from the framework's resources.
package miuix.core.util;

import android.content.Context;
import android.content.res.Resources;

public class MiuixUIUtils {
    /** True when the system navigates by gestures (the framework's navigation bar mode 2) instead of buttons. */
    public static boolean isFullScreenGestureMode(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_navBarInteractionMode", "integer", "android");
        return id > 0 && res.getInteger(id) == 2;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
