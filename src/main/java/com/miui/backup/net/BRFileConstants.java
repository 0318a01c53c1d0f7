/*
 * Shared settings for the transfer code: the port range the server tries, the metadata size cap,
 * the bind retry count, logging switches, the cache and log directories, and a stream buffer size
 * chosen from a file's length.
 */
package com.miui.backup.net;

import android.util.Log;

import com.miui.backup.Customization;

import io.netty.handler.logging.LogLevel;

import java.io.File;

public class BRFileConstants {

    public static final int START_PORT = 57000 + 383;
    public static final int END_PORT = 57000 + 386;
    public static final long MAX_META_SIZE = 1024 * 1024;
    public static final int MAX_TRY_TIMES = 3;

    private static final long MAX_SIZE_OF_SMALL_FILE = 4 * 1024 * 1024;

    private static final int BUFFER_SIZE_OF_BIG_FILE = 64 * 1024;

    private static final int BUFFER_SIZE_OF_SMALL_FILE = 8 * 1024;

    public static final boolean IS_DEBUG = true;
    public static final boolean IS_VERBOSE = false;
    public static final LogLevel NETTY_LOG_LEVEL = LogLevel.INFO;
    private static File sLogRootDir;
    private static final int LOG_LEVEL = Log.DEBUG;

    /**
     * Lengths over 4 MB get a 64 KB buffer and the rest get 8 KB, so a 5 MB file gets 65536 bytes
     * and a file of exactly 4 MB gets 8192.
     */
    public static int getBufferSize(long size) {
        return size > MAX_SIZE_OF_SMALL_FILE ? BUFFER_SIZE_OF_BIG_FILE : BUFFER_SIZE_OF_SMALL_FILE;
    }

    public static String getCacheRootPath() {
        return Customization.getTransTempBackupRootPath();
    }

    /**
     * The log directory is a "log" folder beside the cache root, in the same parent; it is
     * remembered after the first call and recreated whenever it is missing.
     */
    public static String getLogRootPath() {
        if (sLogRootDir == null) {
            sLogRootDir = new File(new File(getCacheRootPath()).getParent() + File.separator + "log");
        }
        if (!sLogRootDir.exists()) {
            sLogRootDir.mkdirs();
        }
        return sLogRootDir.getPath();
    }
}
