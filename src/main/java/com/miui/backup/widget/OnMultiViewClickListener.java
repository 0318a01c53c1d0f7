/*
 * The same tap filter as OnMultiClickListener, for view clicks; each listener instance keeps its
 * own last-handled time.
 */
package com.miui.backup.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * A view click listener that ignores repeated taps: a tap that comes within MIN_CLICK_INTERVAL
 * ms of the last handled one is dropped, so onMultiClick runs once.
 */
public abstract class OnMultiViewClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;
    private long mLastClickTime;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The gap is measured from the last handled tap, so steady tapping every 300 ms runs
        // onMultiClick on every second tap.
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onMultiClick(v);
    }
}
