/*
 * Subclasses implement onStatusChanged and call startTracking and stopTracking in pairs, usually
 * tied to a page's lifecycle. The receiver holds no state of its own. Each storage broadcast only
 * triggers the callback, and the subclass then reads the current USB state, so bursts of
 * broadcasts are harmless.
 */
package com.miui.backup.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.backup.utils.LogUtils;

/**
 * Watches the storage volumes between startTracking and stopTracking and calls onStatusChanged
 * on the main thread whenever a volume is mounted, unmounted or removed. The subclass reads the
 * new USB state itself.
 */
public abstract class UsbStatusTracker {
    private static final String TAG = "UsbStatusTracker";

    private final Context mContext;
    /**
     * Makes repeated start or stop calls no-ops, so the receiver is never registered twice and
     * never unregistered while not registered, which makes unregisterReceiver throw.
     */
    private boolean mTracking;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "storage changed: " + intent.getAction() + " " + intent.getData());
            // Registered without a handler, so this runs on the main thread; keep onStatusChanged
            // short.
            onStatusChanged();
        }
    };

    public UsbStatusTracker(Context context) {
        mContext = context;
    }

    public abstract void onStatusChanged();

    public void startTracking() {
        if (mTracking) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI as their data, and a filter that names no scheme
        // matches only intents without data, so without this line nothing would arrive.
        filter.addDataScheme("file");
        mContext.registerReceiver(mReceiver, filter);
        mTracking = true;
    }

    public void stopTracking() {
        if (!mTracking) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mTracking = false;
    }
}
