/*
 * Builds parts of an Android full-backup stream: the standard text header, a package manifest
 * file, a second custom header, a trailer of zero bytes, and app data copied from a socket.
 * routeSocketDataToOutput decodes length-prefixed chunks from the socket. It reports each written
 * byte count to a listener held in a static field. getFakeBackupListener sets that field, which
 * every caller in the process shares.
 */
package com.miui.backup.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.StringBuilderPrinter;

import com.miui.backup.service.BRService;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FullBackupUtils {

    private static final String TAG = "FullBackupUtils";
    private static final int BACKUP_FILE_VERSION = 5;
    private static final String BACKUP_FILE_HEADER_MAGIC = "ANDROID BACKUP\n";
    private static final String BACKUP_MANIFEST_FILENAME = "_manifest";
    /**
     * Null means routeSocketDataToOutput reports no progress.
     */
    private static BRService.FakeBackupListenerImp mfakeBackupListenerImp;
    private static final int CERTIFICATE = 134217728;

    /**
     * Each chunk arrives as a 4-byte big-endian length followed by that many bytes; a length of
     * zero or less ends the stream. At most 64 KiB is read at a time, so a 100000-byte chunk takes
     * at least two reads, such as 65536 then 34464. End of stream before a length or inside a
     * chunk throws EOFException, and neither stream is closed here.
     */
    public static void routeSocketDataToOutput(ParcelFileDescriptor socket,
                                               OutputStream out) throws IOException {
        final int MAX_BUF_SIZE = 65536;
        FileInputStream in = new FileInputStream(socket.getFileDescriptor());
        DataInputStream dataIn = new DataInputStream(in);
        byte[] buf = new byte[MAX_BUF_SIZE];
        int curChunkLen;
        while ((curChunkLen = dataIn.readInt()) > 0) {
            while (curChunkLen > 0) {
                // read 64kb as max
                int l = dataIn.read(buf, 0, (curChunkLen > MAX_BUF_SIZE) ? MAX_BUF_SIZE : curChunkLen);
                if (l < 0) {
                    LogUtils.e(TAG, "Unexpectedly reached end of file while reading data");
                    throw new EOFException();
                }
                out.write(buf, 0, l);
                curChunkLen -= l;
                if (mfakeBackupListenerImp != null) {
                    mfakeBackupListenerImp.addCompletedSize(l);
                }
            }
        }
        LogUtils.d(TAG, " routeSocketDataToOutput end");
    }

    /**
     * Stores rather than returns the listener; passing null turns progress reporting off.
     */
    public static void getFakeBackupListener(BRService.FakeBackupListenerImp fakeBackupListenerImp) {
        mfakeBackupListenerImp = fakeBackupListenerImp;
    }

    /**
     * Overwrites a fixed file under the app's files directory with newline-separated lines and
     * returns it. The lines are: 1, the package name, its version code, the device SDK level, the
     * installer name or an empty line, and 1 or 0 for enable. They end with the signer count and
     * each signature as text. If a lookup fails, the lines gathered so far are still written,
     * which is nothing when the first lookup fails.
     */
    public static File getManifestFile(Context context, String packageName, boolean enable) {
        File manifestDir = new File(context.getFilesDir(), Config.BACKUP_MANIFEST_PATH);
        if (!manifestDir.exists()) {
            if (!manifestDir.mkdirs()) {
                LogUtils.e(TAG, "Failed to create manifest directory");
            }
        }
        File manifestFile = new File(manifestDir, BACKUP_MANIFEST_FILENAME);

        StringBuilder builder = new StringBuilder(4096);
        StringBuilderPrinter printer = new StringBuilderPrinter(builder);
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                    packageName, CERTIFICATE);
            printer.println("1");
            printer.println(packageName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                printer.println(Long.toString(pkgInfo.getLongVersionCode()));
            } else {
                printer.println(Long.toString(pkgInfo.versionCode));
            }
            printer.println(Integer.toString(Build.VERSION.SDK_INT));

            String installerName = context.getPackageManager()
                    .getInstallerPackageName(packageName);
            printer.println((installerName != null) ? installerName : "");
            printer.println(enable ? "1" : "0");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, CERTIFICATE);
                SigningInfo signinfo = info.signingInfo;
                // With no signing info or no current signers the count line is 0 and no signature
                // lines follow.
                if (signinfo == null || signinfo.getApkContentsSigners().length <= 0) {
                    printer.println("0");
                } else {
                    // ignore the history.
                    printer.println(Integer.toString(signinfo.getApkContentsSigners().length));
                    for (Signature sig : signinfo.getApkContentsSigners()) {
                        printer.println(sig.toCharsString());
                    }
                }
            } else {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                if (info.signatures == null || info.signatures.length <= 0) {
                    printer.println("0");
                } else {
                    printer.println(Integer.toString(info.signatures.length));
                    for (Signature sig : info.signatures) {
                        printer.println(sig.toCharsString());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(manifestFile);
            fileOutputStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.e(TAG, "Failed to write manifest file", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, "Failed to close manifest file", e);
                }
            }
        }
        // The modification time is pinned to epoch 0 each time the file is written.
        manifestFile.setLastModified(0);
        return manifestFile;
    }

    /**
     * Writes the four header lines of an Android backup: the magic line, version 5, then 0 and
     * none, which mark the stream as uncompressed and unencrypted, so the body that follows must
     * be in that form.
     */
    public static void writeAndroidHeader(OutputStream out) throws IOException {
        StringBuilder builder = new StringBuilder(1024);
        String pbkdf2Fallback = "none";
        builder.append(BACKUP_FILE_HEADER_MAGIC);
        builder.append(BACKUP_FILE_VERSION);
        builder.append('\n');
        builder.append('0');
        builder.append('\n');
        builder.append(pbkdf2Fallback);
        builder.append('\n');

        out.write(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void writeEndFlag(OutputStream out) throws IOException {
        // the backup file ends with 1024 zero bytes
        out.write(new byte[1024]);
    }

    /**
     * Writes a fixed first line, then 2, then the package name with a space and its label, or the
     * name alone if no label is found. Newlines in the label become spaces so it stays one line.
     * Next come verNo, then 1 and searchInfo when searchInfo is non-empty, otherwise 0.
     */
    public static void writeMiuiHeader(Context ctx, String pkgName, int verNo, String searchInfo, OutputStream fileOut) throws IOException {
        boolean needSearchInfo = !TextUtils.isEmpty(searchInfo);
        StringBuilder builder = new StringBuilder();
        builder.append("MIUI BACKUP\n");

        String appName = null;
        PackageManager packMan = ctx.getPackageManager();
        try {
            PackageInfo info = packMan.getPackageInfo(pkgName, 0);
            appName = info.applicationInfo.loadLabel(packMan).toString().replace('\n', ' ');
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        builder.append(2 + "\n");
        if (TextUtils.isEmpty(appName)) {
            builder.append(pkgName + "\n");
        } else {
            builder.append(pkgName + " " + appName + "\n");
        }
        builder.append(verNo + "\n");
        if (needSearchInfo) {
            builder.append(1 + "\n");
            builder.append(searchInfo + "\n");
        } else {
            builder.append(0 + "\n");
        }

        fileOut.write(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

}
