/*
 * Restores a package from a backup file by passing it to the system BackupManager, converting
 * version 1 files into the version 2 layout first; backup, acquire and release only delegate. For
 * version 1, restorePackage unzips the old file into a temporary directory, and
 * transFromV1ToV2File writes a new temporary file that is then restored and deleted. A system app
 * with a descriptor and store file gets a text header followed by a deflated tar stream, fed from
 * a pipe by a reader thread. Otherwise the old apk.tar is copied after a shorter header. The
 * temporary-file fields and mBakFile carry per-restore state between restorePackage and the
 * helpers, so overlapping restores on one instance would share them.
 */
package com.miui.backup.service;

import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.StringBuilderPrinter;

import com.miui.backup.Customization;
import com.miui.backup.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import miui.app.backup.BackupManager;
import miui.app.backup.BackupMeta;
import miui.app.backup.FullBackupProxy;
import miui.app.backup.IBackupServiceStateObserver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BRManager {
    private static final String TAG = "Backup:BRManager";
    /**
     * The three temporary names are siblings under the same temp root, so the manifest never sits
     * inside the unzip directory that tarAttaches lists and is not tarred a second time as an
     * attachment.
     */
    private static final String TMP_TRANS_DIR = "_tmp_trans_dir";
    private static final String TMP_BAK_FILE = "_tmp_bak_file";
    private static final String TMP_MANIFEST = "_manifest";

    private BackupManager mBackupManager;
    private Context mContext;

    /**
     * Set and cleared by restorePackage; the temporary paths are nulled in its finally block so
     * each call starts without leftover state.
     */
    private File mTmpTransDir;
    private File mTmpBakFile;
    /**
     * Left set after restorePackage returns; tarAttaches reads its parent directory to find
     * attachment folders stored beside the original backup file.
     */
    private File mBakFile;

    BRManager(Context context) {
        mContext = context;
        mBackupManager = BackupManager.getBackupManager(context);
    }

    public boolean acquire(IBackupServiceStateObserver listener) {
        return mBackupManager.acquire(listener);
    }

    public void release(IBackupServiceStateObserver listener) {
        mBackupManager.release(listener);
    }

    /**
     * Only non-system apps have their APK included, as the negated isSystemApp check decides.
     */
    public void backupPackage(String packageName, int feature, String secret, String encryptedSecret,
            BackupManager.BackupRestoreListener listener) {
        // System apps are backed up without their APK
        mBackupManager.backupPackage(packageName, feature, secret, encryptedSecret,
                !Utils.isSystemApp(mContext, packageName), true, listener);
    }

    /**
     * Every failure is reported through the listener rather than thrown. An unknown version gives
     * code 4 and starts no restore. For example, a version 1 file is unzipped into _tmp_trans_dir
     * and rewritten to _tmp_bak_file, and that file is what restoreFile reads.
     */
    public void restorePackage(String packageName, int feature, String secret, String path,
            BackupManager.BackupRestoreListener listener) {
        ParcelFileDescriptor restorefd = null;
        try {
            mBakFile = new File(path);

            int bakver = Utils.getBakFileVersion(mBakFile);
            switch (bakver) {
                case 1:
                    // The unzip target directory must exist before Utils.unZipBakFile writes into
                    // it.
                    mTmpTransDir = new File(Customization.getTransTempBackupRootPath(), TMP_TRANS_DIR);
                    if (!mTmpTransDir.exists()) {
                        mTmpTransDir.mkdirs();
                    }
                    mTmpBakFile = new File(Customization.getTransTempBackupRootPath(), TMP_BAK_FILE);
                    transFromV1ToV2File(packageName, feature, mTmpTransDir, mTmpBakFile, path);
                    // If the conversion wrote no file, for instance because apk.tar was missing,
                    // opening it throws FileNotFoundException, which is reported as code 1.
                    restorefd = ParcelFileDescriptor.open(mTmpBakFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    break;
                case 2:
                    restorefd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                    break;
                default:
                    Log.w(TAG, "unknown version");
                    if (listener != null) {
                        listener.onError(packageName, feature, 4);
                    }
            }
            // restorefd stays null only in the unknown-version branch, where the error has already
            // been reported.
            if (restorefd != null) {
                mBackupManager.restoreFile(restorefd, secret, true, listener);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            if (listener != null) {
                // Failures reach the listener as code 1.
                listener.onError(packageName, feature, 1);
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException", e);
            if (listener != null) {
                listener.onError(packageName, feature, 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
            if (listener != null) {
                listener.onError(packageName, feature, 1);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
            // Restores the interrupt flag, which the catch cleared, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            if (listener != null) {
                listener.onError(packageName, feature, 1);
            }
        } finally {
            // Runs for version 2 files too, where both temporary fields may still be null.
            Utils.deleteFile(mTmpTransDir);
            Utils.deleteFile(mTmpBakFile);
            mTmpTransDir = null;
            mTmpBakFile = null;

            if (restorefd != null) {
                try {
                    restorefd.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }
    }

    /**
     * A system app with a descriptor gets the full tar-based layout, or the three-part fallback if
     * its store file is absent. Any other app's apk.tar is copied after the header. The manifest
     * written along the way is deleted however the conversion ends.
     */
    private void transFromV1ToV2File(String packageName, int feature, File tmpCacheDir,
            File tmpBakFile, String oldBakFilePath) throws IOException, XmlPullParserException,
            PackageManager.NameNotFoundException, InterruptedException {
        File tmpManifest = new File(Customization.getTransTempBackupRootPath(), TMP_MANIFEST);

        try {
            Utils.unZipBakFile(tmpCacheDir, new File(oldBakFilePath));
            if (Utils.isSystemApp(mContext, packageName)) {
                File descriptor = new File(tmpCacheDir, "descript.xml");
                if (descriptor.exists()) {
                    // The descriptor is read as a flat map from element name to its text. The old
                    // format supplies only the version and device values, so the remaining meta
                    // fields are fixed at 0 or 1.
                    HashMap<String, String> fromXml = fomartToMapFromXml(descriptor);
                    BackupMeta meta = new BackupMeta();
                    meta.packageName = packageName;
                    meta.feature = feature;
                    meta.miuiVersion = fromXml.get("miuiVersion");
                    meta.appVersionCode = 0;
                    meta.appVersionName = "0";
                    meta.createTime = 0;
                    meta.deviceName = fromXml.get("device");
                    meta.metaVersion = 1;
                    meta.version = 1;

                    // Store and attachments are kept in the same directory
                    File store = new File(tmpCacheDir, fromXml.get("appPackage"));
                    // Only a store name that resolves under the unzip directory is used, so a name
                    // such as "../x" drops into the fallback branch instead.
                    if (isInsideDir(tmpCacheDir, store) && store.exists()) {
                        PackageInfo pi = mContext.getPackageManager().getPackageInfo(packageName,
                                PackageManager.GET_SIGNATURES);
                        // The manifest must exist on disk before buildFormattedFileSysApp, which
                        // tars it as the first entry.
                        writeAppManifest(pi, new File(Customization.getTransTempBackupRootPath(), TMP_MANIFEST));
                        buildFormattedFileSysApp(packageName, feature, tmpCacheDir, tmpBakFile, tmpManifest,
                                store, meta);
                    } else {
                        Log.v(TAG, "error, there's no store file build as 3 part");
                        // Fall back to a single apk.tar
                        store = new File(tmpCacheDir, "apk.tar");
                        if (store.exists()) {
                            buildFormattedFileSysAppAs3Part(packageName, feature, tmpBakFile, store);
                        } else {
                            Log.w(TAG, "error, there's no apk.tar");
                        }
                    }
                } else {
                    Log.w(TAG, "error, there's no descript.xml");
                }
            } else {
                File store = new File(tmpCacheDir, "apk.tar");
                if (store.exists()) {
                    buildFormattedFile3Part(packageName, feature, tmpBakFile, store);
                } else {
                    Log.w(TAG, "error, there's no apk.tar");
                }
            }
        } finally {
            Utils.deleteFile(tmpManifest);
        }
    }

    /**
     * Compares canonical paths with a trailing separator added to the base. For dir /a/t, the file
     * /a/t2/x fails because it does not start with "/a/t/", while /a/t/x passes. The directory
     * itself also fails, since "/a/t" does not start with "/a/t/".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns an empty map for a null or missing file. Text is stored under the most recently
     * opened element. A repeated element name keeps its last text, and a parent element can end up
     * mapped to the whitespace before its first child.
     */
    private HashMap<String, String> fomartToMapFromXml(File file) throws IOException, XmlPullParserException {
        HashMap<String, String> ret = new HashMap<String, String>();
        if (file != null && (file.exists())) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                XmlPullParser parser = null;

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                parser.setInput(fis, "UTF-8");
                int type;

                // skip to the first start tag
                while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {

                }

                String curNode = null;
                // An END_TAG resets curNode, so text between a closing tag and the next opening
                // tag is ignored.
                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            curNode = parser.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            curNode = null;
                            break;
                        case XmlPullParser.TEXT:
                            String v = parser.getText();
                            if (curNode != null) {
                                ret.put(curNode, v);
                            }
                        default:
                            break;
                    }

                    type = parser.next();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }

        return ret;
    }

    /**
     * Writes one value per line: format version 1, package name, version code, current SDK level,
     * and the installer (empty if none). Then come a 0, the signature count and each signature as
     * a char string. A null signature array writes a count of 0 and nothing after it.
     */
    private void writeAppManifest(PackageInfo pkg, File manifestFile) throws IOException {
        StringBuilder builder = new StringBuilder(4096);
        StringBuilderPrinter printer = new StringBuilderPrinter(builder);

        // write out the manifest version
        printer.println(Integer.toString(1));

        // package stanza
        printer.println(pkg.packageName);
        printer.println(Integer.toString(pkg.versionCode));
        printer.println(Integer.toString(Build.VERSION.SDK_INT));

        String installerName = mContext.getPackageManager().getInstallerPackageName(pkg.packageName);
        if (installerName == null) {
            installerName = "";
        }
        printer.println(installerName);
        printer.println("0"); // has no global hierarchy

        if (pkg.signatures == null) {
            printer.println("0");
        } else {
            printer.println(Integer.toString(pkg.signatures.length));
            for (Signature sig : pkg.signatures) {
                printer.println(sig.toCharsString());
            }
        }

        // write it out to the designated file
        FileOutputStream outstream = null;
        try {
            outstream = new FileOutputStream(manifestFile);
            // Encodes with the platform default charset, unlike the UTF-8 headers written by the
            // build methods.
            outstream.write(builder.toString().getBytes());
        } finally {
            if (outstream != null) {
                outstream.close();
            }
        }
    }

    /**
     * Writes a five-line UTF-8 header (the magic line, format 2, package name, feature, 0) and
     * then copies the store bytes unchanged. For example, package p with feature 3 gives the
     * header lines after the magic as "2", "p", "3", "0".
     */
    private void buildFormattedFile3Part(String packageName, int feature, File dst, File store)
            throws IOException {
        OutputStream out = null;
        FileInputStream in = null;
        try {
            out = new FileOutputStream(dst);

            StringBuilder headerbuf = new StringBuilder(1024);

            headerbuf.append("MIUI BACKUP\n");
            headerbuf.append("2\n");

            headerbuf.append(packageName + '\n');
            headerbuf.append(String.valueOf(feature) + '\n');
            headerbuf.append(String.valueOf(0) + '\n');

            byte[] header = headerbuf.toString().getBytes("UTF-8");

            out.write(header);

            in = new FileInputStream(store);
            byte[] buffer = new byte[1024];
            int len;
            // Copying stops at end of stream, when read returns -1.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    private void buildFormattedFileSysAppAs3Part(String packageName, int feature, File dst,
            File store) throws IOException, InterruptedException {
        buildFormattedFile3Part(packageName, feature, dst, store);
    }

    /**
     * Writes the same five-line header as the three-part form, followed by a backup header
     * declaring version 2, compressed and unencrypted, all uncompressed. Everything after that
     * passes through the deflater. Tar data produced by FullBackupProxy goes into the pipe's write
     * end. A reader thread drains the read end into the deflater, and the main thread waits for it
     * before closing.
     */
    private void buildFormattedFileSysApp(String packageName, int feature, File bakFileRootPath,
            File dst, File manifest, File store, BackupMeta meta) throws IOException,
            InterruptedException {
        OutputStream out = null;
        ParcelFileDescriptor[] mParcelPipes = null;
        final AtomicBoolean latch = new AtomicBoolean(false);
        try {
            out = new FileOutputStream(dst);

            StringBuilder headerbuf = new StringBuilder(1024);

            headerbuf.append("MIUI BACKUP\n");
            headerbuf.append("2\n");

            headerbuf.append(packageName + '\n');
            headerbuf.append(String.valueOf(feature) + '\n');
            headerbuf.append(String.valueOf(0) + '\n');

            // android backup header, version 2
            headerbuf.append("ANDROID BACKUP\n");
            headerbuf.append(2);
            headerbuf.append('\n');

            // compressed
            headerbuf.append("1" + '\n');

            // no encryption
            headerbuf.append("none" + '\n');

            byte[] header = headerbuf.toString().getBytes("UTF-8");

            out.write(header);

            // Wrapping only after the header is written keeps the header readable in plain text
            // while the tar data is compressed. Sync flush is enabled.
            out = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION), true);
            mParcelPipes = ParcelFileDescriptor.createPipe();
            final ParcelFileDescriptor read = mParcelPipes[0];
            final ParcelFileDescriptor write = mParcelPipes[1];
            final OutputStream finalOut = out;
            // copies the length-prefixed chunks from the pipe into the compressed output
            new Thread() {
                public void run() {
                    // The reader holds the latch monitor for its whole run, so the main thread's
                    // synchronized block cannot proceed until the reader has finished or is
                    // waiting.
                    synchronized (latch) {
                        FileInputStream fileInput = null;
                        DataInputStream dataInput = null;
                        try {
                            fileInput = new FileInputStream(read.getFileDescriptor());
                            dataInput = new DataInputStream(fileInput);

                            byte[] buffer = new byte[32768];
                            int chunkTotal;
                            // Each chunk is an int length followed by that many bytes. A length of
                            // zero or less ends the loop, which the main thread uses as the
                            // terminator.
                            while ((chunkTotal = dataInput.readInt()) > 0) {
                                while (chunkTotal > 0) {
                                    int toRead = (chunkTotal > buffer.length) ? buffer.length
                                            : chunkTotal;
                                    // read may return fewer bytes than requested, so the remaining
                                    // count is reduced by the actual number read. A 40000-byte
                                    // chunk takes at least two reads, of 32768 bytes and then
                                    // 7232.
                                    int nRead = dataInput.read(buffer, 0, toRead);
                                    finalOut.write(buffer, 0, nRead);
                                    chunkTotal -= nRead;
                                }
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "IOException", e);
                        } finally {
                            if (fileInput != null) {
                                try {
                                    fileInput.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "IOException", e);
                                }
                            }
                            if (dataInput != null) {
                                try {
                                    dataInput.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "IOException", e);
                                }
                            }
                            // Setting the flag and notifying in the finally block wakes the main
                            // thread even after an IOException, so it is not left waiting forever.
                            latch.set(true);
                            latch.notify();
                        }
                    }
                }
            }.start();

            // Tar entries go out in a fixed order: manifest, meta, store, then attachments.
            FullBackupDataOutput fbdo = new FullBackupDataOutput(write);

            // manifest
            FullBackupProxy.backupToTar(packageName, null, null, manifest.getParent(),
                    manifest.getAbsolutePath(), fbdo);
            // meta
            meta.writeToTar(mContext, fbdo);
            // store
            FullBackupProxy.backupToTar(packageName, BackupManager.DOMAIN_BAK, null,
                    store.getParent(), store.getAbsolutePath(), fbdo);
            // attaches
            tarAttaches(packageName, feature, bakFileRootPath, store, fbdo);

            // a zero-length chunk ends the stream
            FileOutputStream output = null;
            try {
                // Four zero bytes make readInt return 0, which ends the reader loop.
                output = new FileOutputStream(mParcelPipes[1].getFileDescriptor());
                output.write(new byte[] {
                        0, 0, 0, 0
                });
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            synchronized (latch) {
                // Looping on the flag covers a reader that finished before wait was reached, as
                // well as spurious wakeups.
                while (!latch.get()) {
                    latch.wait();
                }
            }
        } finally {
            // Closing the deflater stream finishes compression and closes the destination file;
            // this happens only after the reader has stopped writing to it.
            if (out != null) {
                out.close();
            }
            if (mParcelPipes != null) {
                mParcelPipes[0].close();
                mParcelPipes[1].close();
            }
        }
    }

    /**
     * Attachments are taken from the unzip directory, except for two specific packages (the second
     * only for feature 2), whose attachments come from a folder beside the original backup file.
     * Only top-level entries are listed. The descriptor and any entry with the store's name are
     * skipped. A missing folder makes listFiles return null, and then nothing is added.
     */
    private void tarAttaches(String packageName, int feature, File bakFileRootPath, File store,
            FullBackupDataOutput fbdo) {
        // Notes and MMS attachments are kept next to the backup file
        if ("com.miui.notes".equals(packageName)) {
            bakFileRootPath = new File(mBakFile.getParent(), "note_attach");
        } else if ("com.android.mms".equals(packageName)
                && 2 == feature) {
            bakFileRootPath = new File(mBakFile.getParent(), "mms_attach");
        }

        File[] attaches = bakFileRootPath.listFiles();
        if (attaches != null) {
            for (File file : attaches) {
                if (!file.getName().equals("descript.xml")
                        && !file.getName().equals(store.getName())) {
                    FullBackupProxy.backupToTar(packageName, BackupManager.DOMAIN_ATTACH, null,
                            file.getParent(), file.getAbsolutePath(), fbdo);
                }
            }
        }
    }

    /**
     * Whether the system backup service can back up an app without its data.
     */
    public static boolean supportSkippingData() {
        // Answers from BackupManagerHelper; nothing in this class depends on the result.
        return BackupManagerHelper.supportSkippingData();
    }
}
