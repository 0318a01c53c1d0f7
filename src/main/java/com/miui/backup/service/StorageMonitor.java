/*
 * Watches external storage while a long operation runs and reports trouble through a
 * StorageStateListener. startMonitor checks mount state and free space up front. If both are fine
 * and a listener is given, it registers a media eject/unmount receiver and schedules a main-looper
 * message that rechecks free space every second. A low-space check or an eject/unmount broadcast
 * reports an error code and calls stopMonitor, which cancels the pending check, unregisters the
 * receiver and drops the listener.
 */
package com.miui.backup.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import miui.os.Environment;

public class StorageMonitor {

    private StorageStateListener mListener;

    public static interface StorageStateListener {
        void onError(int errCode);
    }

    /**
     * Free-space floor in bytes: 1024 * 1024 = 1,048,576, one MiB.
     */
    public static final int LOW_STORAGE_ABS_THRESHOLD = 1024 * 1024;

    /** Constants for error handling. */
    public final static int ERROR_SUCCESS = 0;
    public final static int ERROR_LOW_STORAGE = 1;
    public final static int ERROR_SDCARD_UNMOUNTED = 2;

    public static final int EVENT_CHECK_STORAGE_SPACE = 0;
    public static final int CHECK_STORAGE_SPACE_DELAY = 1000;

    /**
     * Bound to the main looper, so the periodic checks run on the UI thread, in sequence with the
     * receiver callbacks, which a receiver registered without a handler also gets on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_STORAGE_SPACE:
                    checkStorageSpace();
                    break;

                default:
                    break;
            }
        }
    };

    private Context mContext;
    /**
     * Tracks registration so stopMonitor unregisters only once; unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                mListener.onError(ERROR_SDCARD_UNMOUNTED);
            }

            // Any broadcast that reaches this receiver ends monitoring; eject and unmount also
            // report ERROR_SDCARD_UNMOUNTED first.
            stopMonitor();
        }
    };

    public StorageMonitor(Context context) {
        mContext = context;
    }

    /**
     * so far, we only consider if there have enough free space in sdcard.
     * 
     * @return true on low storage level
     */
    private boolean isStorageSpaceLow() {
        boolean result = false;

        StatFs stats = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        // Free bytes are block size times available block count; e.g. 4096-byte blocks with 200
        // available give 819,200 bytes, under the 1,048,576 floor, so storage counts as low.
        final long totalSize = stats.getBlockSizeLong();
        final long availableSize = stats.getAvailableBlocksLong();

        if (totalSize * availableSize < LOW_STORAGE_ABS_THRESHOLD) {
            result = true;
        }

        return result;
    }

    /**
     * Runs on each EVENT_CHECK_STORAGE_SPACE message: it reports low space and stops, or else
     * reschedules itself one second later, which keeps the polling loop alive until stopMonitor
     * removes the pending message.
     */
    private void checkStorageSpace() {
        if (isStorageSpaceLow()) {
            if (mListener != null) {
                mListener.onError(ERROR_LOW_STORAGE);
            }
            stopMonitor();
        } else {
            mHandler.sendEmptyMessageDelayed(EVENT_CHECK_STORAGE_SPACE,
                    CHECK_STORAGE_SPACE_DELAY);
        }
    }

    /**
     * A failed precheck returns ERROR_SDCARD_UNMOUNTED or ERROR_LOW_STORAGE and starts nothing;
     * otherwise ERROR_SUCCESS is returned, but monitoring starts only when listener is non-null.
     */
    public int startMonitor(StorageStateListener listener) {
        int result = ERROR_SUCCESS;

        if (!Environment.isExternalStorageMounted()) {
            result = ERROR_SDCARD_UNMOUNTED;
        } else if (isStorageSpaceLow()) {
            result = ERROR_LOW_STORAGE;
        } else if (listener != null) {
            mListener = listener;

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
            // intents that have data.
            filter.addDataScheme("file");
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;

            mHandler.sendEmptyMessageDelayed(EVENT_CHECK_STORAGE_SPACE,
                    CHECK_STORAGE_SPACE_DELAY);
        }

        return result;
    }

    /**
     * Can be called repeatedly or when nothing was started; removing the pending message ends the
     * polling loop.
     */
    public void stopMonitor() {
        mHandler.removeMessages(EVENT_CHECK_STORAGE_SPACE);
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }

        mListener = null;
    }
}
