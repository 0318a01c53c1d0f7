/*
 * Every level method formats one line on the caller's thread and posts it to a single background
 * HandlerThread. That thread opens, writes and closes the file for each line. The one instance is
 * created lazily and lives for the process, and its thread is never stopped.
 */
package com.miui.backup.utils.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a copy of the app's log in a file on external storage, so a user's log can be read
 * after a failed backup or restore. Lines are written on a background thread; the file is
 * started again when it grows past MAX_SIZE.
 */
public class ExLogger {
    private static final String TAG = "ExLogger";
    private static final String LOG_DIR = "MIUI/debug_log/backup";
    private static final String LOG_FILE = "backup_log.txt";
    private static final long MAX_SIZE = 5L * 1024 * 1024;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ExLogger sInstance;

    private final Handler mHandler;
    private final SimpleDateFormat mDateFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private ExLogger() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // One looper thread runs the writes in the order they were posted, so lines from one
        // caller stay in order and the file is never written concurrently.
        mHandler = new Handler(thread.getLooper());
    }

    public static ExLogger getInstance() {
        if (sInstance == null) {
            synchronized (ExLogger.class) {
                if (sInstance == null) {
                    sInstance = new ExLogger();
                }
            }
        }
        return sInstance;
    }

    public void d(String tag, String msg) {
        write("D", tag, msg, null);
    }

    public void i(String tag, String msg) {
        write("I", tag, msg, null);
    }

    public void e(String tag, String msg) {
        write("E", tag, msg, null);
    }

    public void e(String tag, String msg, Throwable tr) {
        write("E", tag, msg, tr);
    }

    private void write(String level, String tag, String msg, Throwable tr) {
        final StringBuilder line = new StringBuilder();
        // SimpleDateFormat is not thread-safe and callers may log from any thread, so formatting
        // is serialized on the formatter itself.
        synchronized (mDateFormat) {
            line.append(mDateFormat.format(new Date()));
        }
        // Produces lines like "<time> E/Tag: message", with the time taken when the call was made,
        // not when the line is written.
        line.append(' ').append(level).append('/').append(tag).append(": ").append(msg);
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            // The full stack trace follows on its own lines, before the final newline.
            line.append('\n').append(sw);
        }
        line.append('\n');
        // File I/O is kept off the caller's thread; the line is written later, in posting order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                append(line.toString());
            }
        });
    }

    private void append(String text) {
        File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        // If the folder cannot be created, the line is dropped without a trace.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, LOG_FILE);
        // Once the file has reached 5 MB (5242880 bytes), the next write opens it in overwrite
        // mode, so it starts again holding only that line.
        boolean append = !file.exists() || file.length() < MAX_SIZE;
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
        } catch (IOException e) {
            // A failed write goes only to logcat, since writing it to this file could fail the
            // same way.
            Log.w(TAG, "write log failed: " + e.getMessage());
        }
    }
}
