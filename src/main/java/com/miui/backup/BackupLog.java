/*
 * Static logging helpers that prefix each tag with "Backup:", so module "Nas" logs under the tag
 * "Backup:Nas".
 */
package com.miui.backup;

import android.util.Log;

public class BackupLog {
    public static final boolean DEBUG = false;
    public static final boolean MORE_DEBUG = false;
    public static final String LOGTAG = "Backup:";

    /**
     * v and the two-argument d both log at info level, not verbose or debug; only d with a
     * Throwable logs at debug level.
     */
    public static void v(String mod, String info) {
        Log.i(LOGTAG + mod, info);
    }

    public static void d(String mod, String info) {
        Log.i(LOGTAG + mod, info);
    }

    public static void d(String mod, String info, Throwable thr) {
        Log.d(LOGTAG + mod, info, thr);
    }

    public static void i(String mod, String info) {
        Log.i(LOGTAG + mod, info);
    }

    public static void w(String mod, String info) {
        Log.w(LOGTAG + mod, info);
    }

    public static void w(String mod, String info, Throwable thr) {
        Log.w(LOGTAG + mod, info, thr);
    }

    public static void e(String mod, String info) {
        Log.e(LOGTAG + mod, info);
    }

    public static void e(String mod, String info, Throwable thr) {
        Log.e(LOGTAG + mod, info, thr);
    }
}
