/*
 * Restores an app by streaming its base apk and any split apks into one PackageInstaller session,
 * committing it, and blocking until the result arrives. installApk drives the steps, and
 * sessionWriter copies each apk's bytes into the session. For local backups it goes through a temp
 * file so a background thread can check ABIs and record 32-bit-only apps. The outcome reaches the
 * waiting thread through a CountDownLatch published in a static field. The session callback counts
 * it down with the real result, and ApkInstallReceiver arms a 30-second timer that counts it down
 * as a failure.
 */
package com.miui.backup.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.miui.backup.BackupApp;
import com.miui.backup.Utils;
import com.miui.backup.restore.FileMetadata;
import com.miui.backup.service.BRItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import miuix.core.util.IOUtils;

public class RestoreUtils {
    public static final int CODE_INSTALL_FAIL = 1;
    public static final int CODE_INSTALL_RETRY = 2;
    public static final int CODE_INSTALL_SUCCESS = 0;
    private static final String TAG = "RestoreUtils";

    public static class ApkInstallReceiver extends BroadcastReceiver {
        /**
         * Latch of the most recently constructed InstallCallback; each new install replaces it.
         */
        public static CountDownLatch countDown;

        @Override 
        public void onReceive(Context context, Intent intent) {
            // Arms the timeout only while the install is pending; if onFinished already counted
            // down, the count is 0 and no timer starts.
            CountDownLatch countDownLatch = countDown;
            if (countDownLatch != null && countDownLatch.getCount() > 0) {
                // Give up waiting for the session callback after 30 seconds
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override 
                    public void run() {
                        LogUtils.d(RestoreUtils.TAG, "install cancel");
                        // Releasing the latch here leaves mInstallSuccess false, so installApk
                        // returns CODE_INSTALL_FAIL.
                        ApkInstallReceiver.countDown.countDown();
                    }
                }, 30000);
            }
        }

        /**
         * Shared with InstallCallback.onFinished, which cancels the pending timeout once the real
         * result arrives.
         */
        public static Timer mTimer;
    }

    private static class InstallCallback extends PackageInstaller.SessionCallback {
        private CountDownLatch mDoneSignal;
        private boolean mInstallSuccess;
        private final int mSessionId;

        /**
         * Built before commit, so the latch is already published when the broadcast reaches
         * ApkInstallReceiver.
         */
        public InstallCallback(int sessionId) {
            this.mSessionId = sessionId;
            this.mDoneSignal = new CountDownLatch(1);
            ApkInstallReceiver.countDown = this.mDoneSignal;
        }

        @Override 
        public void onCreated(int i) {
            LogUtils.i(RestoreUtils.TAG, "install session create");
        }

        @Override 
        public void onBadgingChanged(int i) {
            LogUtils.i(RestoreUtils.TAG, "install onBadgingChanged");
        }

        @Override 
        public void onActiveChanged(int i, boolean z) {
            LogUtils.i(RestoreUtils.TAG, "install onActiveChanged");
        }

        @Override 
        public void onProgressChanged(int i, float f) {
        }

        @Override 
        public void onFinished(int sessionId, boolean success) {
            // The callback is registered on the whole installer, so it ignores events for other
            // sessions.
            if (this.mSessionId != sessionId) {
                return;
            }
            LogUtils.i(RestoreUtils.TAG, "install finised : " + success);
            this.mInstallSuccess = success;
            // The result is stored before counting down, so the thread released from await reads
            // the final value.
            this.mDoneSignal.countDown();
            Timer timer = ApkInstallReceiver.mTimer;
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * await has no timeout of its own; only onFinished or the receiver's timer releases it.
         */
        public boolean getInstallSuccess() throws InterruptedException {
            this.mDoneSignal.await();
            return this.mInstallSuccess;
        }
    }

    /**
     * Returns CODE_INSTALL_SUCCESS only when the installer reports success for this session; every
     * other path returns CODE_INSTALL_FAIL. It blocks while waiting, and the session callback is
     * delivered on the main looper.
     */
    public static int installApk(InputStream inputStream, Context context, FileMetadata metadata, String str, BRItem bRItem, BytesReadListener bytesReadListener, boolean isNasBackup) {
        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        int sessionId;
        try {
            sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        } catch (IOException e) {
            LogUtils.i(TAG, "Sessiion create failed " + e.getMessage());
            return CODE_INSTALL_FAIL;
        }
        PackageInstaller.Session session;
        try {
            session = packageInstaller.openSession(sessionId);
        } catch (IOException e) {
            LogUtils.i(TAG, "Sessiion open failed " + e.getMessage());
            // Abandon the created session so it is not left open on the device.
            packageInstaller.abandonSession(sessionId);
            return CODE_INSTALL_FAIL;
        }
        boolean success = true;
        try {
            try {
                // An IOException here is only logged; the session is still committed, and the
                // installer's verdict decides the outcome.
                sessionWriter(inputStream, session, metadata.packageName, metadata.size, bytesReadListener, bRItem, packageManager, isNasBackup);
            } catch (IOException e) {
                LogUtils.i(TAG, "Apk install failed " + e.getMessage());
            }
            // Must run before installSplitApks, which reads the adjusted splitApkPath.
            handleNasBackupTask(bRItem, isNasBackup);
            installSplitApks(session, bRItem, packageManager, isNasBackup);
            // Registered after all bytes are written and before commit, so onFinished for this
            // session cannot be missed.
            InstallCallback installCallback = new InstallCallback(sessionId);
            packageInstaller.registerSessionCallback(installCallback, new Handler(context.getMainLooper()));
            try {
                Intent intent = new Intent(context, ApkInstallReceiver.class);
                // SDK 35 and above get a mutable PendingIntent, earlier levels an immutable one.
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // installs.
                int flags = Build.VERSION.SDK_INT >= 35
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                session.commit(PendingIntent.getBroadcast(context, 0, intent, flags).getIntentSender());
                success = waitForInstallResult(installCallback);
            } finally {
                // Unregister on every path so this callback stops receiving installer events after
                // the wait.
                packageInstaller.unregisterSessionCallback(installCallback);
            }
        } catch (Exception e) {
            // Any other exception maps to CODE_INSTALL_FAIL, such as a non-numeric split size or a
            // failed commit.
            success = false;
            LogUtils.d(TAG, "session closed failed", e);
        } finally {
            IOUtils.closeQuietly(session);
        }
        return success ? CODE_INSTALL_SUCCESS : CODE_INSTALL_FAIL;
    }

    private static boolean waitForInstallResult(InstallCallback installCallback) {
        try {
            return installCallback.getInstallSuccess();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogUtils.i(TAG, "Apk install interrupted: " + e.getMessage());
            return false;
        }
    }

    /**
     * For NAS backups splitApkPath is relative to the backup file's folder. For example,
     * "/nas/app/x.bak" with "x.split" becomes "/nas/app/x.split". A bakFilePath without a
     * separator makes substring throw, which installApk turns into CODE_INSTALL_FAIL.
     */
    private static void handleNasBackupTask(BRItem bRItem, boolean isNasBackup) {
        if (isNasBackup) {
            bRItem.splitApkPath = bRItem.bakFilePath.substring(0, bRItem.bakFilePath.lastIndexOf(File.separator)) + File.separator + bRItem.splitApkPath;
        }
    }

    private static void installSplitApks(PackageInstaller.Session session, BRItem bRItem, PackageManager packageManager, boolean isNasBackup) {
        // Does nothing unless splitApkPath names an existing regular file.
        if (bRItem.splitApkPath != null && !"".equals(bRItem.splitApkPath) && new File(bRItem.splitApkPath).exists() && new File(bRItem.splitApkPath).isFile()) {
            File file = new File(bRItem.splitApkPath);
            BufferedInputStream bufferedInputStream = null;
            try {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                // Each entry is a header line "<base64 name> <size>" followed by the split's bytes
                String readLine;
                while ((readLine = Utils.readLine(bufferedInputStream)) != null) {
                    // A header that does not split into exactly two fields stops the loop, so no
                    // later splits are written.
                    String[] split = readLine.split(" ");
                    if (split.length != 2) {
                        LogUtils.e(TAG, "unpackFiles readline is error, " + readLine);
                        break;
                    }
                    try {
                        // sessionWriter reads up to the declared size from this shared stream,
                        // leaving it at the next header. No progress listener is passed, and
                        // parseLong's NumberFormatException is not caught here.
                        sessionWriter(bufferedInputStream, session, new String(Base64.decode(split[0].getBytes(), Base64.URL_SAFE)), Long.parseLong(split[1]), null, bRItem, packageManager, isNasBackup);
                    } catch (IOException e) {
                        LogUtils.i(TAG, "split Apk install failed " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                LogUtils.i(TAG, "split Apk install failed " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(bufferedInputStream);
            }
        }
    }

    /**
     * Writes size bytes from inputStream into the session as the entry apkName. Local backups go
     * through a temp file that the ABI thread inspects while the session is written. NAS backups
     * stream inputStream directly.
     */
    private static void sessionWriter(InputStream inputStream, PackageInstaller.Session session, final String apkName, long size, BytesReadListener bytesReadListener, final BRItem brItem, final PackageManager packageManager, boolean isNasBackup) throws IOException {
        InputStream source;
        String apkTempPath;
        Thread abiThread = null;
        if (!isNasBackup) {
            // Copy the apk to a temporary file so its ABIs can be inspected
            String apkPath = brItem.bakFilePath.substring(0, brItem.bakFilePath.length() - 4) + ".apk";
            // For example, bakFilePath "/b/com.app.bak" gives apkPath "/b/com.app.apk" and
            // apkFileName "/com.app.apk", leading separator included.
            String apkFileName = apkPath.substring(apkPath.lastIndexOf(File.separator));
            // Every call for the same BRItem uses this one path, so split entries reuse it in
            // turn.
            apkTempPath = Config.BACKUP_TEMPORARY_PATH + apkFileName;
            LogUtils.d(TAG, "apkTempPath" + apkTempPath);
            byte[] buffer = new byte[32768];
            File file = new File(apkTempPath);
            // mkdir creates only the last level; on failure FileOutputStream below throws, and the
            // catch just logs it.
            if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdir()) {
                LogUtils.e(TAG, "tempFolder.getParentFile().mkdir false");
            }
            long written = 0;
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(apkTempPath);
                long remaining = size;
                int chunkSize = 32768;
                // Reads at most 32768 bytes per pass, trimming the last; for example, size 70000
                // reads 32768, 32768, then 4464.
                while (remaining > 0) {
                    if (remaining < chunkSize) {
                        chunkSize = (int) remaining;
                    }
                    int read = inputStream.read(buffer, 0, chunkSize);
                    // Stops at end of stream, so the temp file can be shorter than size.
                    if (read <= 0) {
                        LogUtils.e(TAG, "read inputStream error!size:" + read);
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    remaining -= read;
                    written += read;
                }
                outputStream.flush();
            } catch (IOException e) {
                LogUtils.e(TAG, "IOException", e);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
            LogUtils.d(TAG, "write apkTemp file end, write file size:" + written);
            // Records the app only when the apk has 32-bit ABIs but no 64-bit ones and
            // Utils.getForce32BitInstall() is false.
            abiThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Set<String> abis = AppUtils.getABIsFromApk(apkTempPath);
                    boolean is32BitOnly = AppUtils.isApk32(abis) && !AppUtils.isApk64(abis);
                    if (!is32BitOnly || Utils.getForce32BitInstall()) {
                        return;
                    }
                    BackupApp.m32BitApps.add(brItem);
                    LogUtils.d(RestoreUtils.TAG, "32bit apps name:" + brItem.packageName + "bakFile path" + brItem.bakFilePath);
                    PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkTempPath, 0);
                    if (packageArchiveInfo != null) {
                        // Icons are keyed by apkName, which for split entries is the decoded split
                        // name.
                        BackupApp.mIconMap.put(apkName, packageArchiveInfo.applicationInfo.loadIcon(packageManager));
                    }
                }
            });
            abiThread.start();
            source = new FileInputStream(apkTempPath);
        } else {
            // The caller's stream is read directly and left open, so installSplitApks can read the
            // next header from it.
            source = inputStream;
            apkTempPath = null;
        }
        OutputStream sessionOutput = null;
        try {
            // The length declared here is the expected size; the loop below stops early if the
            // source ends first.
            sessionOutput = session.openWrite(apkName, 0L, size);
            byte[] buffer = new byte[32768];
            while (size > 0) {
                long chunk = 32768;
                if (chunk >= size) {
                    chunk = size;
                }
                int read = source.read(buffer, 0, (int) chunk);
                if (read < 0) {
                    break;
                }
                if (bytesReadListener != null) {
                    bytesReadListener.onBytesRead(read);
                }
                sessionOutput.write(buffer, 0, read);
                size -= read;
                sessionOutput.flush();
            }
            // Forces the written bytes to storage before the session is committed.
            session.fsync(sessionOutput);
        } finally {
            IOUtils.closeQuietly(sessionOutput);
            // Only the temp-file stream is closed, because in NAS mode the source belongs to the
            // caller.
            if (!isNasBackup) {
                IOUtils.closeQuietly(source);
            }
            // Join before deleting so the ABI thread finishes reading the temp file first.
            if (abiThread != null) {
                try {
                    abiThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!isNasBackup && apkTempPath != null && !new File(apkTempPath).delete()) {
                LogUtils.e(TAG, "apkFile delete failed!");
            }
        }
    }
}
