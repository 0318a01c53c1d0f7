/*
 * Converts dp to pixels with the display density and reads the smallest screen width of the
 * current configuration.
 */
package com.miui.backup.utils;

import android.content.Context;

public class DensityUtil {
    private DensityUtil() {
    }

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28.
        return (int) (dp * density + 0.5f);
    }

    /**
     * The smallest screen width of the current configuration, in dp.
     */
    public static int getSwDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
