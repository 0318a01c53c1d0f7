/*
 * Gathers backup candidates from two sources: content-resolver queries against the media store
 * (queryFiles) and plain directory listings of the recorder folders (listFiles). Each yields
 * absolute paths with byte sizes and reports every accepted file to an optional listener. The
 * count methods run a one-column query on a provider and return its row count. All methods are
 * static, keep no state, and return an empty list or 0 on failure instead of throwing.
 */
package com.miui.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the user's files for a backup (images, audio, video, documents and sound recordings) as
 * (path, size) pairs from the media store and the recorder folders, and counts the messages,
 * contacts and calls on the device.
 */
public class StorageFileLoader {
    private static final String TAG = "StorageFileLoader";
    /**
     * Folders of the system sound recorder, the current one and the one older versions used.
     */
    private static final String RECORDER_PATH = "MIUI" + File.separator + "sound_recorder";
    private static final String OLD_RECORDER_PATH = "MIUI" + File.separator + "recorder";
    /**
     * Each type is matched exactly against the media store's MIME type column; other document
     * formats are not listed.
     */
    private static final String[] DOC_MIME_TYPES = {
            "text/plain",
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    };

    /**
     * Told the title of each file as it is listed.
     */
    public interface OnProgressListener {
        /**
         * Called on the thread doing the listing, once for each added file.
         */
        void onProgress(String title);
    }

    public static ArrayList<Pair<String, Long>> getImageItems(Context context, OnProgressListener listener) {
        // There is no selection, so every image row the external media store returns is
        // considered.
        return queryFiles(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, listener);
    }

    public static ArrayList<Pair<String, Long>> getAudioItems(Context context, OnProgressListener listener) {
        return queryFiles(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, listener);
    }

    public static ArrayList<Pair<String, Long>> getVideoItems(Context context, OnProgressListener listener) {
        return queryFiles(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, listener);
    }

    public static ArrayList<Pair<String, Long>> getDocItems(Context context, OnProgressListener listener) {
        StringBuilder selection = new StringBuilder();
        // Builds one "mime_type=?" clause per entry, joined with OR; with eight types that is
        // eight placeholders, matching the eight values passed as selectionArgs. Adding a type to
        // DOC_MIME_TYPES keeps both in step.
        for (int i = 0; i < DOC_MIME_TYPES.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
        }
        return queryFiles(context, MediaStore.Files.getContentUri("external"), selection.toString(),
                DOC_MIME_TYPES, listener);
    }

    /**
     * The recordings in the sound recorder's folder.
     */
    public static ArrayList<Pair<String, Long>> getRecorderFiles(Context context, OnProgressListener listener) {
        // Only regular files directly inside the folder are listed; subfolders are not entered.
        return listFiles(new File(Environment.getExternalStorageDirectory(), RECORDER_PATH), listener);
    }

    /**
     * The recordings left in the folder older recorder versions used.
     */
    public static ArrayList<Pair<String, Long>> getOldRecorderFiles(OnProgressListener listener) {
        return listFiles(new File(Environment.getExternalStorageDirectory(), OLD_RECORDER_PATH), listener);
    }

    public static long getAllSmsCount(Context context) {
        return count(context, Telephony.Sms.CONTENT_URI);
    }

    public static long getAllMmsCount(Context context) {
        return count(context, Telephony.Mms.CONTENT_URI);
    }

    public static long getAllContactCount(Context context) {
        return count(context, ContactsContract.Contacts.CONTENT_URI);
    }

    public static long getAllCallCount(Context context) {
        return count(context, CallLog.Calls.CONTENT_URI);
    }

    private static ArrayList<Pair<String, Long>> queryFiles(Context context, Uri uri, String selection,
                                                           String[] selectionArgs, OnProgressListener listener) {
        ArrayList<Pair<String, Long>> result = new ArrayList<>();
        // Index 0 is the path and index 2 the display name; the size comes from the file on disk,
        // not from column 1.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose file is gone or is not a regular file, are skipped,
                // so every result existed when it was listed.
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                result.add(new Pair<>(path, file.length()));
                if (listener != null) {
                    // The listener gets the display name, which can be null, and only for files
                    // that were added.
                    listener.onProgress(cursor.getString(2));
                }
            }
        } catch (Exception e) {
            // Any failure, including a refused query, ends the loop but keeps the pairs already
            // collected.
            Log.e(TAG, "query " + uri + " failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static ArrayList<Pair<String, Long>> listFiles(File dir, OnProgressListener listener) {
        ArrayList<Pair<String, Long>> result = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or is not a directory, which yields an
        // empty list.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isFile()) {
                result.add(new Pair<>(file.getAbsolutePath(), file.length()));
                if (listener != null) {
                    listener.onProgress(file.getName());
                }
            }
        }
        return result;
    }

    private static long count(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only _id is requested, since the count needs no other column.
            cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
            // A null cursor, like an exception below, counts as 0, so 0 does not prove the
            // provider is empty.
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            Log.e(TAG, "count " + uri + " failed", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
