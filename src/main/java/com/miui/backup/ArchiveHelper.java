/*
 * Writes and reads two archive formats for files under a base directory. One is a standard zip
 * built with java.util.zip. The other is a flat pack file in which each file is a text header line
 * followed by its raw bytes. The writers skip files that are missing or whose absolute path does
 * not start with the base, skip directories, and name each entry by its path relative to the base.
 * The readers recreate entries under the base, make parent directories as needed, and skip any
 * entry whose canonical path leaves the base.
 */
package com.miui.backup;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ArchiveHelper {
    private static final String TAG = "Backup:ArchiveHelper";

    public static void zipFiles(ArrayList<File> files, String basePath, String destPath)
            throws IOException {
        ZipOutputStream out = null;
        BufferedInputStream bis;
        try {
            out = new ZipOutputStream(new FileOutputStream(destPath));
            for (File f : files) {
                String path = f.getAbsolutePath();
                if (!path.startsWith(basePath) || !f.exists()) {
                    Log.w(TAG, "Not exist or bad path: " + path);
                    continue;
                }
                // Example: base /base and file /base/a/b.txt give parent /base/a, zipBase /a and
                // entry name /a/b.txt.
                String zipBase = f.getParentFile().getAbsolutePath().substring(basePath.length());
                // Directories that pass the check are neither written nor walked, so callers must
                // list each file.
                if (!f.isDirectory()) {
                    bis = null;
                    try {
                        bis= new BufferedInputStream(new FileInputStream(f));
                        String entryPath = new File(zipBase, f.getName()).getPath();
                        ZipEntry entry = new ZipEntry(entryPath);
                        out.putNextEntry(entry);
                        byte[] buffer = new byte[1024];
                        int c;
                        while ((c = bis.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, c);
                        }
                    } finally {
                        if (bis != null) {
                            bis.close();
                        }
                    }
                }
            }
        } finally {
            if (out != null) {
                // Closing the zip stream finishes the archive by writing its central directory.
                out.close();
            }
        }
    }
    
    public static void unzipFiles(File zipFile, String basePath)
            throws IOException {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped; their folders appear only as parents of the files
                // written below.
                if (!entry.isDirectory()) {
                    File f = new File(basePath, entry.getName());
                    // A skipped entry needs no draining, because getNextEntry moves past any
                    // unread data.
                    if (!isInsideBase(basePath, f)) {
                        Log.w(TAG, "Bad entry path: " + entry.getName());
                        continue;
                    }
                    // An existing file is deleted first, so the entry replaces it.
                    if (f.exists()) {
                        f.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        if (!f.getParentFile().exists()) {
                            f.getParentFile().mkdirs();
                        }
                        fos = new FileOutputStream(f);
                        byte[] buffer = new byte[1024];
                        int c;
                        // read on the zip stream returns -1 at the end of the current entry, so
                        // this copies only that entry.
                        while ((c = in.read(buffer, 0, buffer.length)) > 0) {
                            fos.write(buffer, 0, c);
                        }
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    public static void packFiles(ArrayList<File> files, String basePath, String destPath)
            throws IOException {
        OutputStream out = null;
        BufferedInputStream bis;
        try {
            out = new FileOutputStream(destPath);
            for (File f : files) {
                String path = f.getAbsolutePath();
                if (!path.startsWith(basePath) || !f.exists()) {
                    Log.w(TAG, "Not exist or bad path: " + path);
                    continue;
                }
                String pathBase = f.getParentFile().getAbsolutePath().substring(basePath.length());
                if (!f.isDirectory()) {
                    bis = null;
                    try {
                        bis= new BufferedInputStream(new FileInputStream(f));
                        String entryPath = new File(pathBase, f.getName()).getPath();
                        // Each entry is a header line "<base64 path> <size>\n" followed by the raw bytes
                        String desc = Base64.encodeToString(entryPath.getBytes(),
                                Base64.URL_SAFE).replaceAll("\n", "");
                        // The size is taken before copying, and unpackFiles reads exactly this
                        // many bytes back, so the file must not change while it is packed.
                        desc += " " + f.length() + "\n";
                        out.write(desc.getBytes());
                        byte[] buffer = new byte[1024];
                        int c;
                        while ((c = bis.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, c);
                        }
                    } finally {
                        if (bis != null) {
                            bis.close();
                        }
                    }
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static void unpackFiles(File pakFile, String basePath)
            throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(pakFile);
            String firstLine;
            while ((firstLine = readLine(is)) != null) {
                // The header splits on a space into the encoded path and the byte count; Base64
                // output holds no spaces, so the split is unambiguous.
                String ss[] = firstLine.split(" ");
                String path = new String(Base64.decode(ss[0].getBytes(), Base64.URL_SAFE));
                long size = Long.parseLong(ss[1]);
                File f = new File(basePath, path);
                boolean inside = isInsideBase(basePath, f);
                // An entry outside the base is still read below, with no output stream, so its
                // bytes are consumed and the next header lines up.
                if (!inside) {
                    Log.w(TAG, "Bad entry path: " + path);
                } else if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                FileOutputStream os = null;
                try {
                    os = inside ? new FileOutputStream(f) : null;
                    byte[] buffer = new byte[1024];
                    int c;
                    while (size > 0) {
                        // Each read asks for no more than the bytes left in this entry, so the
                        // next header is never consumed; a 2500-byte entry reads 1024, 1024 and
                        // then 452.
                        c = is.read(buffer, 0, (int) (size>buffer.length?buffer.length:size));
                        // End of stream in the middle of an entry stops the whole unpack; the
                        // finally blocks close the partly written file and leave it in place.
                        if (c < 0) {
                            Log.e(TAG, "error when unpackFiles");
                            return;
                        }
                        if (os != null) {
                            os.write(buffer, 0, c);
                        }
                        size -= c;
                    }
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Compares canonical paths so .. segments and links are resolved. The separator-terminated
     * prefix keeps /base/dir2/x from counting as inside /base/dir, while the base itself does
     * count.
     */
    private static boolean isInsideBase(String basePath, File f) throws IOException {
        String base = new File(basePath, "").getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Reads one byte per char up to a newline, which is consumed but not returned; end of stream
     * yields null, which ends the unpack loop.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder buffer = new StringBuilder(80);
        int c;
        while ((c = in.read()) > 0 && c != '\n') {
            buffer.append((char)c);
        }
        if (c < 0) {
            return null;
        }
        return buffer.toString();
    }
}
