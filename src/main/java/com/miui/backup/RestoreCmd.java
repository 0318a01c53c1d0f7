/*
 * Base for restore commands: it keeps a temporary cache directory for unpacked archives and offers
 * helpers that queue file operations on a ScriptStrategy. preAction creates the cache directory
 * and postAction deletes it, so subclasses must use unpacked files between those two calls. Most
 * helpers only queue items, which take effect when the caller executes the strategy; rmData
 * instead runs its own script at once. changePermissionRecursively walks a backup tree and queues
 * a mode and owner for the matching path under a target prefix.
 */
package com.miui.backup;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class RestoreCmd extends BackupRestoreCmd {
    protected File mCacheDir;
    protected File mDescriptFile;

    public RestoreCmd(AppInfo appInfo, File curBaseDir, Context context) {
        super(appInfo, curBaseDir, context);
        mRunningInfo.isBackup = false;
        mCacheDir = new File(mContext.getCacheDir(), "tmp");
    }

    /**
     * Queues three items for the same path: the mode, the owner uid and the group uid. Each is
     * passed as decimal text, so a mode of 751 becomes the string "751".
     */
    protected void changePermission(ScriptStrategy strategy, String targetFilePath, int mode, int ownUid, int grpUid) {
        addItemToScript(strategy, 4, "" + mode, targetFilePath);
        addItemToScript(strategy, 6, "" + ownUid, targetFilePath);
        addItemToScript(strategy, 5, "" + grpUid, targetFilePath);
    }

    /**
     * Runs its own script immediately, so the removal is finished before any item the caller
     * queues later; isFile selects which operation is used.
     */
    protected boolean rmData(String dataDir, boolean isFile) {
        ScriptStrategy strategy = new ScriptStrategy();
        addItemToScript(strategy, isFile ? 2 : 3, dataDir, null);
        strategy.execute();
        return strategy.isSucceeded();
    }

    protected boolean pkgExists(String packageName) {
        PackageInfo pkgInfo = BackupUtils.getPkgInfo(mContext, packageName);
        return (pkgInfo != null);
    }

    protected void prepareRestorePreferences(ScriptStrategy strategy, String packageName, String prefFileName, String oriPrefPath, File targetDir) {
        PackageInfo pkgInfo = BackupUtils.getPkgInfo(mContext, packageName);
        if (pkgInfo != null) {
            File prefFile = new File(targetDir, prefFileName);
            prepareRestoreFile(strategy, 660, prefFile, oriPrefPath, pkgInfo.applicationInfo.uid);
        }
    }

    /**
     * Does nothing when the backup file is missing, leaving the current file untouched. Otherwise
     * the current file is deleted now, and the copy plus its mode and owner are queued.
     */
    protected void prepareRestoreFile(ScriptStrategy strategy, int mode, File file, String oriPrefPath, int uid) {
        if (file.exists()) {
            rmData(oriPrefPath, true);
            addItemToScript(strategy, 0, file.getPath(), oriPrefPath);
            changePermission(strategy, oriPrefPath, mode, uid, uid);
        }
    }

    protected void changePermissionRecursively(ScriptStrategy strategy, File restoreDataDir, int uid, String packageName, String targetDirPrefix) {
        changePermissionRecursively(strategy, restoreDataDir, uid, packageName, null, targetDirPrefix);
    }

    protected void changePermissionRecursively(ScriptStrategy strategy, File restoreDataDir, int uid, String packageName,
                                               String oldPackageName, String targetDirPrefix) {
        // listFiles returns null for a missing or unreadable directory, in which case nothing is
        // queued.
        File[] files = restoreDataDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    int mode = 777;
                    int index;
                    int ownerUid = uid;
                    String targetFilePath;
                    String fileName = f.getAbsolutePath();
                    // These tests run on the whole absolute path, so matching text anywhere in it,
                    // including in the backup base directory, selects 771. The lib rule applies
                    // only when none of them matched.
                    if (fileName.contains("shared_prefs")
                            || fileName.contains("databases")
                            || fileName.contains("cache/")
                            || fileName.contains("files")) {
                        mode = 771;
                    } else if ("lib".equals(f.getName())) {
                        mode = 755;
                        ownerUid = 1000;
                    }

                    // Example: <base>/pkg/databases with packageName pkg gives pkg/databases, and
                    // with prefix /data/data/ the target becomes /data/data/pkg/databases. When
                    // the new name is absent from the path, the old name's segment is used and
                    // renamed to the new name.
                    index = fileName.lastIndexOf(packageName);
                    if (index >= 0) {
                        targetFilePath = targetDirPrefix + fileName.substring(index);
                    } else {
                        index = fileName.lastIndexOf(oldPackageName);
                        targetFilePath = targetDirPrefix + fileName.substring(index).replace(oldPackageName, packageName);
                    }
                    changePermission(strategy, targetFilePath, mode, ownerUid, ownerUid);
                    changePermissionRecursively(strategy, f, uid, packageName, oldPackageName, targetDirPrefix);
                } else if (f.isFile()) {
                    int mode = 660;
                    int index;
                    int ownerUid = uid;
                    String targetFilePath;
                    String fileName = f.getAbsolutePath();
                    // Order decides the mode: /lib/ wins over everything, and any path containing
                    // cache/, such as files/cache/x, gets 600 before the files/ test is reached.
                    if (fileName.contains("/lib/")) {
                        mode = 755;
                        ownerUid = 1000;
                    } else if (fileName.contains("shared_prefs/webviewCache/")
                            || fileName.contains("cache/webviewCache/")
                            || fileName.contains("files/cache/")
                            || fileName.contains("cache/")) {
                        mode = 600;
                    } else if (fileName.contains("databases/")
                            || fileName.contains("shared_prefs/")
                            || fileName.contains("files/")) {
                        mode = 660;
                    }

                    // Matching /pkg/ with its slashes and taking the text from index+1 turns
                    // <base>/pkg/pkg/files/a into pkg/files/a. lastIndexOf picks the innermost
                    // segment when the name repeats.
                    index = fileName.lastIndexOf("/" + packageName + "/");
                    if (index >= 0) {
                        targetFilePath = targetDirPrefix + fileName.substring(index + 1);
                    } else {
                        index = fileName.lastIndexOf("/" + oldPackageName + "/") + 1;
                        targetFilePath = targetDirPrefix + fileName.substring(index).replace(oldPackageName, packageName);
                    }
                    changePermission(strategy, targetFilePath, mode, ownerUid, ownerUid);
                }
            }
        }
    }


    /**
     * Unpacks backupFile into mCacheDir, decrypting it instead when the entry is encrypted and of
     * type 2. Returns false when the file is missing or a zip, I/O, argument or format error
     * occurs; mDescriptFile is set only on success.
     */
    protected boolean unZipBackupFile(File backupFile) {
        boolean ret = false;
        ZipFile zipFile = null;
        if (backupFile.exists()) {
            try {
                if (mAppInfo.hasEncrypt && mAppInfo.type == 2) {
                    SysUtils.decryptAesZipFile(mContext, mCacheDir, backupFile);
                } else {
                    zipFile = new ZipFile(backupFile);
                    SysUtils.unzip(mContext, zipFile, mCacheDir);
                }
                mDescriptFile = new File(mCacheDir, "descript.xml");
                ret = true;
            } catch (ZipException ex) {
            } catch (IOException ex) {
            } catch (IllegalArgumentException ex) {
            } catch (DataFormatException ex) {
            } finally {
                // Only the plain zip path opens a ZipFile, so it is closed here whether unzip
                // succeeded or threw.
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected boolean preAction() {
        if (!mCacheDir.exists()) {
            mCacheDir.mkdir();
        }
        return super.preAction();
    }

    @Override
    protected boolean postAction() {
        if (mCacheDir.exists()) {
            SysUtils.deleteDir(mCacheDir);
        }
        return super.postAction();
    }
}
