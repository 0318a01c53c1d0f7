/*
 * Static helpers for files and trees used by the backup code: recursive delete, copy, move, zip
 * extraction, recursive counting and sizing, line reading and writing, and queries run through du
 * and ls. The move helpers build on each other. startMoveDir tries File.renameTo and falls back to
 * moveFileByCopy. That maps paths by string replacement and calls copyFile(File, String), which
 * streams through copyFile(File, File) and then deletes the source. The only mutable state is the
 * static opposite-storage path.
 */
package com.miui.backup.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    private static final String TAG = "FileUtils";

    private static String sOppositeExternalStorageDirectory;

    /**
     * Matches the double quote, asterisk, colon, angle brackets, question mark, backslash and
     * vertical bar.
     */
    private static final String regEx = "[\"*:<>?\\\\|]";

    /**
     * Deletes children before their parent, since File.delete fails on a non-empty directory.
     * Delete results are not checked, so a failure shows only as the path still existing.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File item : files) {
                    deleteFile(item);
                }
            }
        }
        file.delete();
        LogUtils.d(TAG, "delete file: " + file);
    }

    /**
     * Renames a directory to a sibling with the suffix _to_delete, so /d/x becomes /d/x_to_delete
     * and the original path is free at once, then deletes that tree on AsyncTask's serial
     * executor. If the rename fails, for example because the sibling already exists, it deletes
     * synchronously, as it does for plain files.
     */
    public static void deleteFileAsync(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            final File fileToDelete = new File(file.getPath() + "_to_delete");
            if (!file.renameTo(fileToDelete)) {
                FileUtils.deleteFile(file);
                return;
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteFile(fileToDelete);
                }
            });
        } else {
            FileUtils.deleteFile(file);
        }
    }

    /**
     * Empties the directory but keeps it; subdirectories are emptied first so their own delete can
     * succeed. path must not be null.
     */
    public static void deleteContents(File path) {
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                LogUtils.d(TAG, "delete file:" + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Streams in 4096-byte blocks; the destination is truncated when opened. The finally block
     * flushes and fsyncs so the data reaches disk before close, ignoring a sync failure.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);

        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.flush();
            try {
                out.getFD().sync();
            } catch (IOException e) {
            }
            in.close();
            out.close();
        }
    }

    /**
     * Gives the byte length of the installed base APK only, or -1 if the package is not installed.
     */
    public static long predictTotalSize(PackageManager pm, String packageName) {
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return new File(pi.applicationInfo.sourceDir).length();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return -1;
    }

    /**
     * Reads next line of data from the input stream.
     *
     * @param is the input stream used to read data
     * @return the line read, or an empty string if the end of stream has been reached
     * @throws IOException if fails to read input stream
     */
    public static String readLine(InputStream is) throws IOException {
        // Each byte is cast to char, so only single-byte text comes through intact; the newline is
        // dropped but a carriage return is kept. A blank line also returns an empty string,
        // indistinguishable from end of stream.
        StringBuilder sb = new StringBuilder(80);
        while (true) {
            int ch = is.read();
            if (ch < 0) {
                break;
            }
            if (ch == '\n') {
                break;
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * Creates storePath even when there is no archive, then writes each file entry under it,
     * overwriting existing files; directories come from each file's parent rather than from
     * directory entries.
     */
    public static void unZipBakFile(File storePath, File bakPath) throws IOException {
        if (!storePath.exists()) {
            storePath.mkdirs();
        }
        if (bakPath == null) {
            return;
        }
        if (!bakPath.exists()) {
            return;
        }
        ZipFile zf = null;
        try {
            zf = new ZipFile(bakPath);
            Enumeration en = zf.entries();
            // The trailing separator makes the prefix test exact: with root /data/out/, an entry
            // resolving to /data/out2/a fails, as does any name with enough ../ to leave the root.
            String storeRoot = storePath.getCanonicalPath() + File.separator;
            while (en.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) en.nextElement();
                if (ze.isDirectory()) {
                    continue;
                }
                File outFile = new File(storePath, ze.getName());
                // skip entries that would be written outside the target directory
                if (!outFile.getCanonicalPath().startsWith(storeRoot)) {
                    LogUtils.w(TAG, "skip zip entry: " + ze.getName());
                    continue;
                }
                outFile.getParentFile().mkdirs();
                InputStream ins = null;
                OutputStream fout = null;
                try {
                    ins = zf.getInputStream(ze);
                    fout = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = ins.read(buffer)) > 0) {
                        fout.write(buffer, 0, length);
                    }
                } finally {
                    if (ins != null) {
                        ins.close();
                    }
                    if (fout != null) {
                        fout.close();
                    }
                }
            }
        } finally {
            if (zf != null) {
                zf.close();
            }
        }

    }

    /**
     * @param file the file or directory
     * @return all files if is a directory, or the file it self.
     */
    public static List<File> allFilesUnder(File file) {
        // Only non-directory files are collected; an empty directory or a missing path contributes
        // nothing.
        ArrayList<File> files = new ArrayList<>();
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File item : allFiles) {
                    files.addAll(allFilesUnder(item));
                }
            }
        } else if (file.exists()) {
            files.add(file);
        }
        return files;
    }


    public static int getFilesCount(File file) {
        int count = 0;
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File item : allFiles) {
                    count += getFilesCount(item);
                }
            }
        } else if (file.exists()) {
            count++;
        }
        return count;
    }


    /**
     * Counts an empty file as 1 byte so it still registers: a directory with a 0-byte and a
     * 10-byte file gives 11. Every visited path is logged at debug level.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File item : allFiles) {
                    size += getFileSize(item);
                }
            }
        } else if (file.exists()) {
            long s = file.length();
            size += s <= 0 ? 1 : s;
        }
        LogUtils.d(TAG, "getFileSize: " + file.getAbsolutePath() + " size:" + size);
        return size;
    }

    public static int getFilesCount(String[] paths) {
        if (paths == null) {
            return 0;
        }
        int size = 0;
        for (String item : paths) {
            size += getFilesCount(new File(item));
        }
        return size;
    }

    /**
     * Not recursive, unlike getFileSize: it adds File.length of each path as given, so missing
     * paths and empty files add 0 and a directory adds only the length the platform reports for
     * it.
     */
    public static long getFilesSize(String[] paths) {
        if (paths == null) {
            return 0;
        }
        long size = 0;
        for (String item : paths) {
            size += new File(item).length();
        }
        return size;
    }


    /**
     * Reads the first line of du -s and treats its leading digits as 1024-byte units, so 12 gives
     * 12288. A line without leading digits makes parseLong throw; that and any exec or read error
     * are logged and 0 is returned.
     */
    public static long getFilesSizeByDu(File file) {

        long size = 0;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"du", "-s", file.getAbsolutePath()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line != null) {
                Pattern p = Pattern.compile("^([0-9]*).*");
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    size = Long.parseLong(m.group(1)) * 1024;
                }
            }
            reader.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "exec du failed", e);
        }

        return size;
    }


    /**
     * @param file the file to restore
     * @return whether the file is kept when restore
     */
    public static boolean isFileValid(File file) {
        // Keeps only absolute paths under /storage/emulated/0/; because of the trailing slash,
        // that directory itself is rejected.
        String filePath = file.getAbsolutePath();
        if (!filePath.startsWith("/storage/emulated/0/")) {
            LogUtils.w(TAG, "drop files: " + filePath);
            return false;
        }
        return true;
    }

    /**
     * For a directory, each direct child is renamed into target, replacing any entry of the same
     * name, and the emptied origin stays behind; for a file, target is replaced by it. If any
     * rename fails, moveFileByCopy copies whatever remains in origin. A missing origin returns
     * true.
     */
    public static boolean startMoveDir(String oringin, String target) {
        long startTime = System.currentTimeMillis();
        LogUtils.d(TAG, "start move dir: origin = " + oringin + " target = " + target);
        File oringDir = new File(oringin);
        File targetDir = new File(target);
        boolean ret = true;
        if (oringDir.isDirectory()) {
            File[] files = oringDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    File targetFile = new File(target, file.getName());
                    if (targetFile.exists()) {
                        FileUtils.deleteFile(targetFile);
                    }
                    targetFile.getParentFile().mkdirs();
                    // The rename comes first in the && so every child is still attempted after an
                    // earlier failure.
                    ret = file.renameTo(targetFile) && ret;
                }
            }
        } else if (oringDir.exists()) {
            if (targetDir.exists()) {
                FileUtils.deleteFile(targetDir);
            }
            ret = oringDir.renameTo(targetDir);
        }
        if (!ret) {
            LogUtils.e(TAG, "move failed, start copy");
            ret = FileUtils.moveFileByCopy(oringDir, oringin, target);
        }
        LogUtils.d(TAG, "end move dir: origin = " + oringin + " target = " + target + " cost: " + (System.currentTimeMillis() - startTime) + " ret = " + ret);
        return ret;
    }

    /**
     * Each file's target is its path with every occurrence of oldLink replaced by newLink:
     * /a/src/x/y.txt with /a/src and /b becomes /b/x/y.txt. Directories stay in place, and one
     * failure makes the result false without stopping the walk.
     */
    public static boolean moveFileByCopy(File oringDir, String oldLink, String newLink) {
        boolean ret = true;
        if (oringDir.isDirectory()) {
            File[] files = oringDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    ret = moveFileByCopy(file, oldLink, newLink) && ret;
                }
            }
        } else if (oringDir.exists()) {
            String targetFilePath = oringDir.getPath().replace(oldLink, newLink);
            ret = FileUtils.copyFile(oringDir, targetFilePath);
        }
        return ret;
    }

    /**
     * Moves rather than copies: the source is deleted after the stream copy and its last-modified
     * time is set on the target. Returns false if the source is missing or the copy throws.
     */
    public static boolean copyFile(File oldFile, String targetPath) {
        if (!oldFile.exists()) {
            return false;
        }
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        long time = oldFile.lastModified();
        try {
            FileUtils.copyFile(oldFile, targetFile);
            oldFile.delete();
        } catch (IOException ex) {
            LogUtils.e(TAG, "copyFile failed", ex);
            return false;
        }
        (new File(targetPath)).setLastModified(time);
        return true;
    }

    /**
     * A null or empty argument stores the empty string, not null.
     */
    public static void setOppositeExternalStorageDirectory(String newExternalStorage) {
        if (!TextUtils.isEmpty(newExternalStorage)) {
            sOppositeExternalStorageDirectory = newExternalStorage;
        } else {
            resetOppositeExternalStorageDirectory();
        }
    }

    public static void resetOppositeExternalStorageDirectory() {
        sOppositeExternalStorageDirectory = "";
    }

    /**
     * Writes text and a line separator, creating parent directories. Returns create for a new
     * file, otherwise write, where update_mode true appends and false truncates. An IOException is
     * only printed, so the result does not report success.
     */
    static public String fileLinesWrite(String fileDir, String text, boolean update_mode) {
        String result = "write";
        FileWriter fw = null;
        PrintWriter out = null;
        try {
            File f = new File(fileDir);

            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }

            if (!f.exists()) {
                f.createNewFile();
                fw = new FileWriter(f);

                result = "create";
            } else {
                fw = new FileWriter(f, update_mode);
            }

            out = new PrintWriter(fw);
            out.println(text);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.flush();
                    fw.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * If renameTo fails the file is copied instead and the source is kept. Returns false only when
     * that copy throws.
     */
    public static boolean renameFile(File oldName, File newName) {
        boolean ret = oldName.renameTo(newName);
        if (!ret) {
            try {
                FileUtils.copyFile(oldName, newName);
            } catch (IOException e) {
                LogUtils.e(TAG, " rename file fail: " + oldName.getAbsolutePath(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * From API level P on, each regEx match becomes a hyphen, so a:b?.txt turns into a-b-.txt;
     * older levels get the name unchanged.
     */
    public static String validFileNameForAndroidR(String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fileName = fileName.replaceAll(regEx, "-");
            return fileName;
        }
        return fileName;
    }

    /**
     * Logs ls -al output line by line at info level. The argument array passes the path as one
     * argument without shell parsing. Errors are logged and swallowed.
     */
    public static void printDirInfo(File dir) {
        if (dir == null) {
            return;
        }
        try {
            String commd = "ls -al " + dir.getAbsolutePath();
            LogUtils.i(TAG, "exec " + commd);
            Process process = Runtime.getRuntime().exec(new String[]{"ls", "-al", dir.getAbsolutePath()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                LogUtils.i(TAG, "info: " + line);
            }
            reader.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "exec ls -al failed", e);
        }
    }
}
