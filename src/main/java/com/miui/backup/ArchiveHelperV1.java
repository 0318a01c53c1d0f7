/*
 * Builds and extracts zip archives through the zip4j library, reading and writing entry names in
 * the GBK charset. compressZipArchive adds each existing file or folder under a folder in the
 * archive that mirrors its location below a root path. decompressArchive creates the destination
 * folder. It then extracts every file entry whose canonical target stays inside that folder,
 * creating parent folders first. Failures are logged and reported as false rather than thrown.
 */
package com.miui.backup;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class ArchiveHelperV1 {
    private static final String TAG = "Backup:ArchiveHelper";

    public static void compressZipArchive(ArrayList<String> filePathList, String destPath, String sdRootPath) {
        try {
            ZipFile zipFile = new ZipFile(destPath);
            zipFile.setFileNameCharset("GBK");
            for(String filePath: filePathList){
                File file = new File(filePath);
                if(file.exists()){
                    // Example: root /base and file /base/DCIM/a.jpg give indices 5 and 10, so the
                    // folder in the archive is /DCIM; a file directly in the root gets no folder,
                    // and relPath stays null.
                    int startIndex = sdRootPath.length();
                    int endIndex = filePath.lastIndexOf(File.separator);
                    String relPath = null;
                    if(startIndex < endIndex){
                        relPath = filePath.substring(startIndex, endIndex);
                    }
                    compressZip(zipFile, file, relPath);
                }
            }
        } catch (ZipException e) {
            Log.e(TAG, "zip file error", e);
        }
    }

    private static void compressZip(ZipFile zipFile, File file, String rootFolderInZip) throws ZipException {
        ZipParameters params = new ZipParameters();
        params.setRootFolderInZip(rootFolderInZip);
        // Folders go through addFolder and files through addFile, both under the same root folder
        // in the archive.
        if(file.isDirectory()){
            zipFile.addFolder(file, params);
        }else{
            zipFile.addFile(file, params);
        }
    }

    public static boolean decompressArchive(String archivePath, String destPath){
        final File destFile = new File(destPath);
        if(!destFile.exists()){
            destFile.mkdirs();
        }
        // An empty archive path returns false, but by then the destination folder has already been
        // created.
        return !TextUtils.isEmpty(archivePath) ? decompressZipArchive(archivePath, destPath) : false;
    }

    private static boolean decompressZipArchive(String archivePath, String destPath){
        if(TextUtils.isEmpty(archivePath) || TextUtils.isEmpty(destPath)){
            return false;
        }
        final File f = new File(destPath);
        if(!f.exists()){
            f.mkdirs();
        }
        try {
            ZipFile zip = new ZipFile(archivePath);
            zip.setFileNameCharset("GBK");
            // An invalid zip returns false before anything is extracted.
            if(!zip.isValidZipFile()){
                return false;
            }
            List<FileHeader> fileHeaders = zip.getFileHeaders();
            for(FileHeader header: fileHeaders){
                // The check runs on the raw entry name, before any rewriting.
                if(!isInsideBase(destPath, new File(destPath, header.getFileName()))){
                    Log.w(TAG, "bad entry path: " + header.getFileName());
                    continue;
                }
                // Each /.. run is removed, so a/../b.txt becomes a/b.txt; this name only decides
                // which parent folder gets made, since extraction below uses the header.
                String destName = header.getFileName().replaceAll("(/[.]{2})*", "");
                File destFile = new File(destPath, destName);
                File destParent = destFile.getParentFile();
                if(!destParent.exists()){
                    destParent.mkdirs();
                }
                if(!header.isDirectory()){
                    zip.extractFile(header, destPath);
                }
            }
            // Skipped entries do not make the result false; true only means no exception was
            // raised.
            return true;
        } catch (ZipException e) {
            Log.e(TAG,"error extract zip file" + e.getMessage());
        } catch(Throwable t){
            Log.e(TAG, "error extract zip file" + t.getMessage());
        }
        return false;
    }

    private static boolean isInsideBase(String basePath, File f) throws IOException {
        String base = new File(basePath, "").getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
