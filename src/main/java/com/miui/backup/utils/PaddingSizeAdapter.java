/*
 * Both setters compute one extra padding from the activity's current window width and write it to
 * the view's start and end padding. setPaddingLrAdd keeps each view's first-seen padding in a
 * weak, shared map, so repeated calls stay idempotent. The map is keyed by view and never cleared
 * by hand.
 */
package com.miui.backup.utils;

import android.app.Activity;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Widens the left and right padding of page content on wide windows, so rows do not stretch
 * across a tablet or unfolded screen. The extra padding grows with the window width.
 */
public class PaddingSizeAdapter {
    /**
     * Weak keys let an entry disappear once its view is garbage-collected; each value holds the
     * view's start and end padding as first seen.
     */
    private static final Map<View, int[]> sOriginalPadding = new WeakHashMap<>();

    private PaddingSizeAdapter() {
    }

    /**
     * Adds the extra padding to the view's own left and right padding. The view's own padding
     * is remembered on the first call, so calling again (e.g. on a recycled row) does not add
     * twice.
     */
    public static void setPaddingLrAdd(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        int[] original;
        // The map is static and a WeakHashMap is not thread-safe, so the read and the insert are
        // done under one lock.
        synchronized (sOriginalPadding) {
            original = sOriginalPadding.get(view);
            if (original == null) {
                original = new int[]{view.getPaddingStart(), view.getPaddingEnd()};
                sOriginalPadding.put(view, original);
            }
        }
        int extra = getExtraPadding(activity);
        // At a window width of 700 dp the extra is 28 dp; at density 3 that is 84 px, so an
        // original start padding of 16 px becomes 100 px.
        view.setPaddingRelative(original[0] + extra, view.getPaddingTop(),
                original[1] + extra, view.getPaddingBottom());
    }

    /**
     * Sets the left and right padding to the extra padding alone.
     */
    public static void setPaddingLrNormal(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        int extra = getExtraPadding(activity);
        // Because this method never records the view in the map, a later setPaddingLrAdd on the
        // same view takes the padding set here as the view's own.
        view.setPaddingRelative(extra, view.getPaddingTop(), extra, view.getPaddingBottom());
    }

    private static int getExtraPadding(Activity activity) {
        int widthDp = activity.getResources().getConfiguration().screenWidthDp;
        int extraDp;
        // Widths below 600 dp get no extra, 600 to 839 dp get 28 dp, and 840 dp or more get 56 dp.
        if (widthDp >= 840) {
            extraDp = 56;
        } else if (widthDp >= 600) {
            extraDp = 28;
        } else {
            extraDp = 0;
        }
        return DensityUtil.dip2px(activity, extraDp);
    }
}
