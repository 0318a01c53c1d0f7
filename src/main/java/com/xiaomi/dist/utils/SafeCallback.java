/*
 * Runs an ExceptionRunnable on the calling thread and logs any Exception it throws instead of
 * letting it propagate; callback does both steps in one call.
 */
package com.xiaomi.dist.utils;

import android.util.Log;
import java.util.Objects;

public final class SafeCallback implements Runnable {
    private static final String TAG = "SafeCallback";
    private final ExceptionRunnable mCallback;

    public SafeCallback(ExceptionRunnable callback) {
        mCallback = callback;
        // A null callback throws here, so run never sees null.
        Objects.requireNonNull(callback);
    }

    @Override
    public void run() {
        try {
            mCallback.run();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void callback(ExceptionRunnable runnable) {
        new SafeCallback(runnable).run();
    }

    @FunctionalInterface
    public interface ExceptionRunnable {
        void run() throws Exception;
    }
}
