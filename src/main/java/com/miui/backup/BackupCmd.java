/*
 * Base backup command. It packs a list of queued files, plus the item description as descript.xml,
 * into one .bak archive in the base directory. Subclasses fill the list in genStrategy and call
 * zipBackupFile from postAction. Encrypted data items go through an AES zip writer keyed by the
 * primary password, and everything else through a plain ZipOutputStream. Each source file is
 * deleted once it is packed.
 */
package com.miui.backup;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.miui.backup.winzipaes.EncryptPassword;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterJCA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The backup command.
 * 
 * Writes the item description and zips it together with the backed-up files.
 * 
 */
public class BackupCmd extends BackupRestoreCmd {

    /**
     * Files queued by subclasses; each one is zipped under its entry name and then deleted.
     */
    protected ArrayList<ZipItem> mZipItemList;
    protected BackupItemDescript mBackupItemDescript;

    public BackupCmd(AppInfo appInfo, File baseDir, Context cxt) {
        super(appInfo, baseDir, cxt);
        mRunningInfo.isBackup = true;
        mZipItemList = new ArrayList<ZipItem>();
    }

    protected File mDstFile;
    protected PackageInfo mPkgInfo;

    protected void zipBackupFile() {
        // Only data items (type 2) with encryption on use AES. App backups are zipped plainly even
        // when encryption is set.
        if (mAppInfo.hasEncrypt &&
                mAppInfo.type == 2) {// encrypted data items are zipped with AES.
            zipBackupFileEncrypt();
        } else {
            zipBackupFileWithoutEncrypt();
        }
    }

    private void zipBackupFileWithoutEncrypt() {
        File bakFile = new File(mBaseDir, getLabel() + ".bak");
        // If the label-named archive exists and package info is known, the package name is used
        // instead, e.g. Notes.bak taken gives <package>.bak.
        if (bakFile.exists() && mPkgInfo != null) {
            bakFile = new File(mBaseDir, mPkgInfo.packageName + ".bak");
        }
        ZipOutputStream zipOutputStream = null;
        // Nothing is written if the chosen archive already exists, so an existing archive is never
        // overwritten here.
        if (!bakFile.exists()) {
            try {
                bakFile.createNewFile();
                zipOutputStream = new ZipOutputStream(new FileOutputStream(bakFile));
                zipContent(zipOutputStream);
            } catch (IOException e) {
                // zipContent declares no IOException, so errors here come from creating the file
                // or opening its stream; the archive file is then removed.
                bakFile.delete();
            } finally {
                if (zipOutputStream != null) {
                    try {
                        zipOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void zipBackupFileEncrypt() {
        File bakFile = new File(mBaseDir, getLabel() + ".bak");
        if (bakFile.exists() && mPkgInfo != null) {
            bakFile = new File(mBaseDir, mPkgInfo.packageName + ".bak");
        }
        if (!bakFile.exists()) {
            try {
                bakFile.createNewFile();
                TempFileAesZipFileEncrypter enc = new TempFileAesZipFileEncrypter(bakFile);
                zipContent(enc);
                enc.close();
            } catch (IOException e) {
                // Any I/O error, while creating the file or adding entries, deletes the archive.
                bakFile.delete();
            }
        }
    }

    private void zipContent(ZipOutputStream zipOutputStream) {
        // The description goes in first, and only if postAction built it and its XML file exists.
        if (mBackupItemDescript != null && mBackupItemDescript.mXmlFile.exists()) {
            SysUtils.zip(zipOutputStream, mBackupItemDescript.mXmlFile, "descript.xml");
        }

        for (ZipItem zipItem : mZipItemList) {
            if (null != zipItem.mFile && zipItem.mFile.exists()) {
                SysUtils.zip(zipOutputStream, zipItem.mFile, zipItem.mEntryName);
                // Each source file is deleted right after packing, so the archive becomes its only
                // copy.
                zipItem.mFile.delete();
            }
        }
    }

    private void zipContent(TempFileAesZipFileEncrypter enc) throws IOException {
        // Every entry, the description included, is encrypted with the same primary password.
        String password = EncryptPassword.getPrimaryPassword(mContext);
        if (mBackupItemDescript != null && mBackupItemDescript.mXmlFile.exists()) {
            enc.add(mBackupItemDescript.mXmlFile, "descript.xml", password);
        }

        for (ZipItem zipItem : mZipItemList) {

            if (null != zipItem.mFile && zipItem.mFile.exists()) {
                // Files larger than 10M are added through a temp file.
                if (zipItem.mFile.length() <= 10 * 1024 * 1024) {
                    enc.add(zipItem.mFile, zipItem.mEntryName, password);
                } else {
                    enc.addWithTempFile(zipItem.mFile, zipItem.mEntryName, password);
                }
                zipItem.mFile.delete();
            }
        }
    }

    /**
     * The AES zip writer with addWithTempFile: the plain add deflates the whole file in memory,
     * this one deflates it into a temporary zip file beside the backup and encrypts its entry from
     * there.
     */
    static class TempFileAesZipFileEncrypter extends AesZipFileEncrypter {
        /**
         * Scratch zip beside the archive, e.g. a.bak gives a.bak.tmp. Each addWithTempFile call
         * writes it again and deletes it.
         */
        private final File mTempFile;

        TempFileAesZipFileEncrypter(File zipFile) throws IOException {
            super(zipFile, new AESEncrypterJCA());
            mTempFile = new File(zipFile.getPath() + ".tmp");
        }

        /**
         * Deflates the file into the scratch zip, then add(ZipFile, password) encrypts that entry
         * into the archive. The stream is closed before the ZipFile is opened, so the scratch zip
         * is complete when read.
         */
        void addWithTempFile(File file, String entryName, String password) throws IOException {
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(mTempFile));
            try {
                SysUtils.zip(zipOutputStream, file, entryName);
            } finally {
                zipOutputStream.close();
            }
            ZipFile zipFile = new ZipFile(mTempFile);
            try {
                add(zipFile, password);
            } finally {
                zipFile.close();
                // The scratch file is deleted even if the add fails.
                mTempFile.delete();
            }
        }
    }

    /**
     * Pairs a file on disk with the entry name it gets in the archive.
     */
    static class ZipItem {
        public File mFile;
        public String mEntryName;

        public ZipItem(File file, String entryName) {
            mFile = file;
            mEntryName = entryName;
        }
    }

}
