/*
 * Routes backup data operations to one of two version-specific implementations, picked once when
 * the class loads based on the cloud SDK version. Every public operation first checks isSupport.
 * It throws IllegalStateException when no implementation applies or the chosen one reports no
 * support, so callers should check isSupport before calling. Results and checked exceptions pass
 * through from the implementation unchanged.
 */
package brivator.compat.v18.backup;

import android.content.Context;

import com.xiaomi.micloudsdk.utils.MiCloudSdkBuild;

import miui.cloud.util.DeviceFeatureUtils;

public class CloudBackupInstalldManagerCompat {
    /**
     * Set only in the static block. It is null on SDK versions below 33, which makes every
     * operation unsupported.
     */
    private static ICloudBackupInstalldManagerCompat sCloudBackupInstalldManagerImpl;

    static {
        // Checks the newest version first: version 36 takes the V35 branch, 34 takes the V33
        // branch, and 32 leaves the field null.
        if (MiCloudSdkBuild.CURRENT_VERSION >= 35) {
            sCloudBackupInstalldManagerImpl = new CloudBackupInstalldManagerCompat_V35();
        } else if (MiCloudSdkBuild.CURRENT_VERSION >= 33) {
            sCloudBackupInstalldManagerImpl = new CloudBackupInstalldManagerCompat_V33();
        } else {
            sCloudBackupInstalldManagerImpl = null;
        }
    }

    public static boolean isSupport() {
        return sCloudBackupInstalldManagerImpl != null && sCloudBackupInstalldManagerImpl.isSupport();
    }

    public static boolean isFileChangeCheckSupport() {
        // Needs both base support and the device feature flag, and returns false if either is
        // missing.
        return isSupport() && DeviceFeatureUtils.hasDeviceFeature("support_file_change_check");
    }

    public static void moveData(Context context, String packageName, String fromDir, String toDir, String processName, int uid, boolean compress, int flags, boolean calcScans, long timeoutInMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }
        sCloudBackupInstalldManagerImpl.moveData(context, packageName, fromDir, toDir, processName, uid, compress, flags, calcScans, timeoutInMillis);
    }

    public static ScanInfo getDataFileInfo(Context context, String processName, long timeoutInMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }
        return sCloudBackupInstalldManagerImpl.getDataFileInfo(context, processName, timeoutInMillis);
    }

    public static ListDataDirResult listDataDir(Context context, String processName, long duTotalSize, int duMaxCount, long timeoutInMillis) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }
        return sCloudBackupInstalldManagerImpl.listDataDir(context, processName, duTotalSize, duMaxCount, timeoutInMillis);
    }
}
