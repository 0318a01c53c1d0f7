/*
 * Turns a list of local file URIs into a serialized file list for sending. Each existing file is
 * registered with the transmitter's file server and described by name, size, served URI, preview
 * URI and path. The total size of the described files is written into the file receiver's receive
 * data before the list is returned. Helpers sum the file sizes for a URI list and find a cached
 * thumbnail by file name.
 */
package rensafen.service.transmitter.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rensafen.api.transmitter.TransmitterManager;
import rensafen.api.transmitter.device.xiaomi.FileReceiver;
import rensafen.typedef.xmpp.FileInfo;
import rensafen.typedef.xmpp.FileInfoParser;

public class SenderFileUtils {

    private static final String TAG = SenderFileUtils.class.getName();
    private static final String NORMAL_PATH = "normalPath";

    /**
     * Returns "" when the list is null, empty, or no entry is accepted. It skips URIs that are
     * null, point to no existing file, or get no URI from the file server. Example: with three
     * URIs where the second file is missing, the list has two entries and totalBytes is the sum of
     * those two sizes.
     */
    public static String convertUriToString(FileReceiver fileReceiver, List<Uri> uriList, String thumbnailCachePath) {
        Log.d(TAG, "convertUriToString");
        if (uriList == null) {
            Log.d(TAG, "uriList is null");
            return "";
        }
        if (uriList.isEmpty()) {
            Log.d(TAG, "uriList is Empty");
            return "";
        }
        long totalBytes = 0;
        List<FileInfo> files = new ArrayList<>();
        for (Uri uri : uriList) {
            if (uri == null) {
                continue;
            }
            String path = uri.getPath();
            Log.d(TAG, "uri: " + uri);
            // A non-empty normalPath query parameter is reported as the file path in place of the
            // URI path; the file that is served is still the one at the URI path.
            String specialPath = uri.getQueryParameter(NORMAL_PATH);
            if (TextUtils.isEmpty(specialPath)) {
                specialPath = path;
            }
            File f = new File(path);
            if (!f.exists()) {
                Log.d(TAG, "file not exist");
                continue;
            }
            String fileServerUri = TransmitterManager.getFileServer().addFile(path);
            if (fileServerUri == null) {
                Log.d(TAG, "file server addFile: null");
                continue;
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(f.getName());
            fileInfo.setSize(getFileSize(f));
            fileInfo.setUri(fileServerUri);
            fileInfo.setPreview(fileServerUri);
            fileInfo.setFilePath(specialPath);

            // Only the first accepted entry can get a thumbnail preview, and only when it is a
            // photo and a file of the same name sits in the thumbnail cache directory; otherwise
            // the preview stays the served file URI.
            if (files.size() == 0 && fileInfo.isPhoto()) {
                String thumbnailPath = getThumbnailPath(thumbnailCachePath, f.getName());
                if (!TextUtils.isEmpty(thumbnailPath)) {
                    String thumbnailUri = TransmitterManager.getFileServer().addFile(thumbnailPath);
                    fileInfo.setPreview(thumbnailUri);
                }
            }
            files.add(fileInfo);
            totalBytes += fileInfo.getSize();
        }
        if (files.isEmpty()) {
            Log.d(TAG, "uriList is null");
            return "";
        }
        // fileReceiver is used only here, once at least one file has been accepted.
        fileReceiver.getReceiveData().setTotalBytes(totalBytes);
        return FileInfoParser.toString(files);
    }

    /**
     * Returns 0 for a file that does not exist at the time of the check.
     */
    private static long getFileSize(File f) {
        long fileS = 0;
        if (f.exists()) {
            fileS = f.length();
        }
        return fileS;
    }

    /**
     * Sums the lengths of existing files. A null or empty list gives 0, and null URIs and missing
     * files add nothing.
     */
    public static long getFileSize(List<Uri> uris) {
        long totalByte = 0;
        if (uris == null || uris.isEmpty()) {
            return totalByte;
        }
        List<FileInfo> files = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            String path = uri.getPath();
            File f = new File(path);
            if (!f.exists()) {
                continue;
            }
            totalByte += getFileSize(f);
        }
        return totalByte;
    }

    /**
     * Looks for fileName directly inside the cache directory and returns its absolute path.
     * Returns null when the directory string is null or empty or no such file exists.
     */
    public static String getThumbnailPath(String thumbnailCachePath, String fileName) {
        String thumbnailPath = null;
        if (!TextUtils.isEmpty(thumbnailCachePath)) {
            File thumbnailFile = new File(thumbnailCachePath, fileName);
            if (thumbnailFile.exists()) {
                thumbnailPath = thumbnailFile.getAbsolutePath();
            }
        }
        return thumbnailPath;
    }
}
