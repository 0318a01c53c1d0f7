/*
 * Thin static wrapper over android.util.Log: each method passes its tag and message straight
 * through, and the format forms build the message first.
 */
package com.xiaomi.dist.utils;

/**
 * Logging of the dist kit, written to android.util.Log. The forms taking a format and arguments
 * build the message with String.format.
 */
public final class Log {
    private Log() {
    }

    public static void v(String tag, String format, Object... args) {
        android.util.Log.v(tag, format(format, args));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * The Throwable comes before format here because the varargs must be the last parameter.
     */
    public static void e(String tag, Throwable tr, String format, Object... args) {
        android.util.Log.e(tag, format(format, args), tr);
    }

    /**
     * Arguments are formatted only when present, so a message with no arguments is used as is;
     * v(tag, "50%") logs "50%" instead of making String.format throw on the lone '%'.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
