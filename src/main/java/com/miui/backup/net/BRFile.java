/*
 * Describes one transferred file by path, length and CRC32 sum, and converts that description to
 * and from a JSON header with the keys path, length and crcsum. valueOf(File) builds it from a
 * local file and sets both the path and the real path. valueOf(String) rebuilds it from JSON,
 * which carries no real path. generateCachePath then assigns a unique cache file location derived
 * from the path's last name segment.
 */
package com.miui.backup.net;

import android.util.Log;

import com.miui.backup.util.FileChecksum;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class BRFile {
    private static final String TAG = "BRFile";

    /**
     * Shared counter appended to cache file names. incrementAndGet gives each call a distinct
     * number across threads, and the first number issued is 2.
     */
    private static final AtomicLong ORDER_GENERATOR = new AtomicLong(1);
    private static final String JSON_KEY_PATH = "path";
    private static final String JSON_KEY_LENGTH = "length";
    private static final String JSON_KEY_CRCSUM = "crcsum";

    private String mPath;
    private String mRealPath;
    private long mLength;
    private long mCRCSum;
    // ephemeral state
    private volatile String mCachePath;

    /**
     * Returns null when the file is missing or its checksum cannot be computed, so callers must
     * check the result for null. The length is read after the checksum.
     */
    public static BRFile valueOf(File file) {
        BRFile brFile = null;
        if (!file.exists()) {
            Log.e(TAG, "File not found: " + file.getPath());
        } else {
            long crcSum;
            try {
                crcSum = FileChecksum.crc32(file);
            } catch (IOException e) {
                Log.e(TAG, "Fail to compute CRC sum: " + file.getPath(), e);
                return brFile;
            }
            brFile = new BRFile();
            brFile.setPath(file.getAbsolutePath());
            brFile.setRealPath(file.getAbsolutePath());
            brFile.setLength(file.length());
            brFile.setCRCSum(crcSum);
        }
        return brFile;
    }

    /**
     * Returns null on malformed JSON or when any of the three keys is missing, because getString
     * and getLong throw JSONException in those cases. The real path stays null.
     */
    public static BRFile valueOf(String jsonText) {
        BRFile brFile = null;
        try {
            JSONObject obj = new JSONObject(jsonText);

            brFile = new BRFile();
            brFile.setPath(obj.getString(JSON_KEY_PATH));
            brFile.setLength(obj.getLong(JSON_KEY_LENGTH));
            brFile.setCRCSum(obj.getLong(JSON_KEY_CRCSUM));
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse BRFile from json", e);
            brFile = null;
        }
        return brFile;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getRealPath() {
        return mRealPath;
    }

    public void setRealPath(String realPath) {
        mRealPath = realPath;
    }

    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public long getCRCSum() {
        return mCRCSum;
    }

    public void setCRCSum(long crcsum) {
        mCRCSum = crcsum;
    }

    /**
     * Places the cache file under BRFileConstants.getCacheRootPath().
     */
    public void generateCachePath() {
        generateCachePath(BRFileConstants.getCacheRootPath());
    }

    /**
     * Uses only the final name segment of mPath plus the counter. For example, the path
     * /a/b/photo.jpg with counter value 5 gives root/photo.jpg.5, so files with the same name from
     * different folders still get distinct cache names.
     */
    public void generateCachePath(String cacheRootPath) {
        File f = new File(mPath);
        String cacheFileName = f.getName() + '.' + ORDER_GENERATOR.incrementAndGet();
        mCachePath = new File(cacheRootPath, cacheFileName).getPath();
    }

    public String getCachePath() {
        return mCachePath;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[BRFile: path=%s, length=%d, crcsum=%d]",
                mPath, mLength, mCRCSum);
    }

    /**
     * Returns null if building the JSON fails. The real path and the cache path are not written.
     */
    public String toJson() {
        String jsonText = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put(JSON_KEY_PATH, mPath);
            obj.put(JSON_KEY_LENGTH, mLength);
            obj.put(JSON_KEY_CRCSUM, mCRCSum);
            jsonText = obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Fail to build json", e);
        }
        return jsonText;
    }
}
