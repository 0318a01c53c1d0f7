/*
 * Logging facade that prefixes every tag with Backup: and sends each message to both
 * android.util.Log and one shared ExLogger. The single-message debug, info and warning calls also
 * prepend the thread id, in logcat only. Warnings and every call with a throwable go to ExLogger's
 * error method whatever their level. Verbose reaches logcat only, when VERBOSE is loggable for the
 * prefix tag.
 */
package com.miui.backup.utils;

import android.util.Log;

import com.miui.backup.utils.log.ExLogger;

public class LogUtils {

    private static final String TAG = "Backup:";
    /**
     * Read once when the class loads, so changing the log property later does not affect this
     * process.
     */
    private static final boolean ENABLE_LOG_V = Log.isLoggable(TAG, Log.VERBOSE);
    private static final boolean ENABLE_LOG_D =true;
    private static final boolean ENABLE_LOG_W = true;

    private static final ExLogger sExLogger = ExLogger.getInstance();

    private LogUtils() {
        // Prevent this class from being instantiated
        throw new UnsupportedOperationException("You shall never create LogUtils instance");
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + tag, msg);
        sExLogger.e(TAG + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(TAG + tag, msg, tr);
        sExLogger.e(TAG + tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (ENABLE_LOG_W) {
            Log.w(TAG + tag, "Thread:" + Thread.currentThread().getId() + " " + msg);
            sExLogger.e(TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (ENABLE_LOG_W) {
            Log.w(TAG + tag, msg, tr);
            sExLogger.e(TAG + tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {

            Log.i(TAG + tag, "Thread:" + Thread.currentThread().getId() + " " + msg);

            sExLogger.i(TAG + tag, msg);

    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(TAG + tag, msg, tr);
        sExLogger.e(TAG + tag, msg, tr);
    }

    public static void d(String tag, String msg) {

        Log.d(TAG + tag, "Thread:" + Thread.currentThread().getId() + " " + msg);
        sExLogger.d(TAG + tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {

            Log.d(TAG + tag, msg, tr);
            sExLogger.e(TAG + tag, msg, tr);

    }

    public static void v(String tag, String msg) {
        if (ENABLE_LOG_V) {
            Log.v(TAG + tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (ENABLE_LOG_V) {
            Log.v(TAG + tag, msg, tr);
        }
    }
}
