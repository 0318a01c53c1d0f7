/*
 * Gathers the fixed names, paths and limits used for NAS backup and restore, plus static helpers
 * that share no state. Local paths are built once at class initialization from the external
 * storage directory. Remote paths are relative names resolved under the connected device's
 * absolute path. The helpers map an error code to a string resource, check for low battery, format
 * byte counts in 1000-based units, build the device filter for the distributed file client, and
 * delete temporary backup directories on the remote device or on local storage.
 */
package com.miui.backup.nas;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;

import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.dfs.NASVFileOperationUtils;
import com.miui.backup.service.BRService;
import com.miui.backup.utils.FileUtils;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.kit.manager.VFile;

import java.io.File;
import java.util.List;

public class NASBackupUtils {
    private static final String TAG = "NASBackupUtils";

    public static final String DESCRIPTOR_XML = "descript.xml";
    public static final String KEY_LAST_NAS_TRANSFER_DEVICE_ID = "last_nas_transfer_device_id";
    public static final String KEY_LAST_NAS_TRANSFER_DEVICE_NAME = "last_nas_transfer_device_name";
    public static final String KEY_LAST_NAS_IS_BACKUP_TASK = "last_nas_is_backup_task";
    public static final String PREFERENCE_NAME = "com.miui.backup.service.NASTransferService_preferences";
    /**
     * Resolves to <external storage>/MIUI/backup/AllBackup; the temp path below is its sibling
     * AllBackupTemp, where the local cleanup helpers delete.
     */
    public static final String NAS_BACKUP_LOCAL_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "MIUI" + File.separator + "backup" + File.separator + "AllBackup";
    public static final String NAS_BACKUP_LOCAL_TEMP_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "MIUI" + File.separator + "backup" + File.separator + "AllBackupTemp";
    public static final String NAS_BACKUP_DEST_PATH = ".AllBackup";
    public static final String NAS_APP_BACKUP_DEST_PATH = ".AppBackup";
    public static final int CONCURRENT_TRANSFER_NUM = 6;
    public static final String NAS_BACKUP_TEMP = ".AllBackup" + File.separator + ".";

    public static final String END_FILE = "end";
    public static final String RESTORING_FILE = "restoring";
    public static final long SYSTEM_NEED_SIZE = 1000000000;

    public static final String NAS_STATION_SHA1 = "1da20e2bdfa678ae888e81e5ca0ec4744ebbbbbd";
    public static final String NAS_STATION_MD5 = "d52e033c39b6f47a0248b2505a2d6a91";

    public static int getNasTaskErrorString(boolean isBackup, int errCode) {
        // Codes above 10 come from NASTransferService's table, and 10 and below go to BRService
        // with 3 for backup and 4 for restore. For example, (true, 12) uses NASTransferService and
        // (false, 5) asks BRService for (4, 5).
        if (errCode > 10) {
            return NASTransferService.getErrorStringRes(errCode);
        } else {
            return BRService.getErrStringRes(isBackup ? 3 : 4, errCode);
        }
    }

    /**
     * Returns true only when not charging and at 10% or less. Every other case returns false, e.g.
     * discharging at 90%. The log line is written on every call.
     */
    public static boolean lowBattery(Context context) {
        LogUtils.d(TAG, "phone in lowBattery");
        BatteryManager batteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int cap_val = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        int chargeResult = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        if (chargeResult != BatteryManager.BATTERY_STATUS_CHARGING
                && cap_val <= 10) {
            return true;
        }
        return false;
    }

    public static String formatSize(long size) {
        // Uses powers of 1000 rather than 1024 and two decimals, with the separator following the
        // default locale. For example, 999 gives 999.00B, 1536000 gives 1.54MB and 2500000000
        // gives 2.50GB.
        float tempSize = (float) size;
        if (tempSize < 1000) {
            return String.format("%.2f", tempSize) + "B";
        }
        if (tempSize < 1000000) {
            return String.format("%.2f", tempSize / 1000) + "KB";
        }
        if (tempSize < 1000000000) {
            return String.format("%.2f", tempSize / 1000000) + "MB";
        }
        return String.format("%.2f", tempSize / 1000000000) + "GB";
    }

    public static DeviceFilter createDeviceFilter() {
        DeviceFilter filter = new DeviceFilter();
        filter.setDeviceTypeFilter(20);
        filter.setMediumTypeFilter(128, 65536, 262144);
        filter.setTrustedTypeFilter(1);
        return filter;
    }

    public static void cleanupNasTempDir(String rootFileName) {
        // Does nothing unless both a client and device info are present on DistFileClientService.
        if (DistFileClientService.getInstance().mDistFileClient == null ||
                DistFileClientService.getInstance().mDeviceInfo == null) {
            return;
        }
        LogUtils.d(TAG, "cleanupNasTempDir path: " + NAS_BACKUP_DEST_PATH + File.separator + rootFileName);
        VFile nasBackupDir = DistFileClientService.getInstance().mDistFileClient.getVFile(
                DistFileClientService.getInstance().mDeviceInfo.getAbsolutePath() + File.separator + NAS_BACKUP_DEST_PATH
        );
        // Lists the remote .AllBackup directory under the device's absolute path and removes every
        // child whose display name equals rootFileName. A failed rmdir is not logged and does not
        // stop the loop.
        List<VFile> childFiles = NASVFileOperationUtils.list(nasBackupDir, 1);
        for (int i = 0; i < childFiles.size(); i++) {
            if (childFiles.get(i).getDisplayName().equals(rootFileName)) {
                LogUtils.d(TAG, "cleanupNasTempDir getDisplayName equal rootFileName");
                if (NASVFileOperationUtils.rmdir(childFiles.get(i), 1)) {
                    LogUtils.d(TAG, "cleanupNasTempDir rmdir success");
                }
            }
        }
    }

    public static void cleanupLocalNasTempDir(String rootFileName, String pkgName) {
        // Targets only the one package folder <temp>/<rootFileName>/<pkgName>, leaving its
        // siblings and the root folder in place.
        FileUtils.deleteFile(new File(NAS_BACKUP_LOCAL_TEMP_PATH + File.separator + rootFileName + File.separator + pkgName));
    }

    public static void cleanupLocalTempDir() {
        // Passes the whole AllBackupTemp directory to FileUtils.deleteFile, rather than a single
        // package folder as cleanupLocalNasTempDir does.
        FileUtils.deleteFile(new File(NAS_BACKUP_LOCAL_TEMP_PATH));
    }
}
