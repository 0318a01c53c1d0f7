/*
 * Saves transfer progress to a file named transfer_progress in the app's files directory and reads
 * it back as a BackupDescriptor, so an interrupted transfer can resume. restoreLastTransfering
 * loads the saved descriptor and passes it to BRService.restoreTransfering only when brState is 3
 * or 4. A file that fails to parse is deleted.
 */
package com.miui.backup.service;

import android.content.Context;

import com.miui.backup.Utils;
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.data.TransDeviceInfo;
import com.miui.backup.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RetransferUtils {

    private static final String TAG = "RetransferUtils";

    public static boolean saveProgress(Context context, int brState, long pkgTotalSize, long mediaTotalSize,
                                       ArrayList<BRItem> items, boolean isHost, String localIp,
                                       TransDeviceInfo remoteDeviceInfo, int serverPort,
                                       String localApSsid, String localApPasswd, ArrayList<String> targetDirs,
                                       long backupDir) {
        try {
            // Overwrites the same progress file on each call; the last two arguments are always ""
            // and false here.
            Utils.writeBackupDescript(context, brState, new File(getProgressFilePath(context)), pkgTotalSize,
                    mediaTotalSize, items, isHost, localIp, remoteDeviceInfo, serverPort, localApSsid,
                    localApPasswd, targetDirs, backupDir, "", false);
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "failed to saveProgress", e);
            return false;
        }
    }

    public static BackupDescriptor getProgress(Context context) {
        File file = new File(getProgressFilePath(context));
        BackupDescriptor backupDescriptor = null;
        // If the path is missing or is a directory, null is returned without logging.
        if (file.isFile()) {
            try {
                backupDescriptor = BackupDescriptor.buildFromFile(file);
            } catch (Exception e) {
                LogUtils.e(TAG, "failed to getProgress", e);
                // Deletes a file that fails to parse so later calls return null at once instead of
                // failing again.
                file.delete();
                return null;
            }
        }
        return backupDescriptor;
    }

    public static boolean restoreLastTransfering(Context context) {
        BackupDescriptor desc = getProgress(context);
        if (desc == null) {
            return false;
        }
        // only states 3 and 4 can be resumed
        if (desc.brState == 3 || desc.brState == 4) {
            BRService.restoreTransfering(context, desc);
            LogUtils.i(TAG, "restoreTransfering");
            return true;
        } else {
            return false;
        }
    }

    public static void deleteSavedProgress(Context context) {
        File file = new File(getProgressFilePath(context));
        // The delete result is ignored, so calling this with no saved file does nothing.
        file.delete();
    }

    private static String getProgressFilePath(Context context) {
        // For example, a files directory of /data/x/files gives /data/x/files/transfer_progress.
        return context.getFilesDir().getAbsolutePath() + File.separator + "transfer_progress";
    }
}
