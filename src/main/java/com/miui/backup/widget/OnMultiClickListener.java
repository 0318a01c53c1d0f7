/*
 * Wraps a dialog button listener so that quick repeat taps reach onMultiClick only once; the time
 * of the last handled tap is kept per listener instance.
 */
package com.miui.backup.widget;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * A dialog button listener that ignores repeated taps: a tap that comes within
 * MIN_CLICK_INTERVAL ms of the last handled one is dropped, so onMultiClick runs once.
 */
public abstract class OnMultiClickListener implements DialogInterface.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;
    private long mLastClickTime;

    public abstract void onMultiClick(DialogInterface dialog, int which);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long now = SystemClock.elapsedRealtime();
        // Zero means nothing handled yet. elapsedRealtime is monotonic, so wall-clock changes do
        // not matter. Taps at 1000, 1300 and 1600 ms are handled, dropped and handled, since 1600
        // - 1000 = 600 is at least 500.
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        // Only handled taps move the window; dropped taps do not extend it.
        mLastClickTime = now;
        onMultiClick(dialog, which);
    }
}
