// Stand-in for the platform's miuix DeviceHelper: tells whether the current window is a wide (tablet-sized) screen.
package miuix.os;

import android.content.Context;

public class DeviceHelper {
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }
}
