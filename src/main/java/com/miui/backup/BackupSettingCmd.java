/*
 * Collects system settings files, a property item and the current ringtone files into the backup
 * directory, and records each of them for zipping. The settings files and the build.prop item are
 * queued on one ScriptStrategy and exist only after execute() runs, while ringtones are copied at
 * once. The chosen ringtone file names go into settings_descript.xml so they can be matched to the
 * copied files, and the base class postAction runs last.
 */
package com.miui.backup;

import android.content.Context;
import android.media.ExtraRingtoneManager;
import android.net.Uri;
import android.os.FileUtils;

import java.io.File;

class BackupSettingCmd extends BackupControllerCmd {
    BackupSettingCmd(AppInfo appInfo, File baseDir,
            Context context, String dataDirName, String description) {
        super(appInfo, baseDir, context, dataDirName, description);
    }

    @Override
    protected boolean postAction() {
        ScriptStrategy strategy = new ScriptStrategy();

        for (SystemData data : Customization.SYSTEM_APP_SETTINGS) {
            File dstFile = new File(mBaseDir, data.mFileName);

            // Each entry copies data.mFilePath to a file with the same mFileName under mBaseDir;
            // the zip item is listed now, but the file appears only once strategy.execute() runs.
            addItemToScript(strategy, 0,
                    data.mFilePath, dstFile.getAbsolutePath());

            mZipItemList.add(new ZipItem(dstFile, dstFile.getName()));
        }
        for (SystemData data : Customization.DATA_SYSTEM_PARTITION) {
            File dstFile = new File(mBaseDir, data.mFileName);
            addItemToScript(strategy, 0,
                    data.mFilePath, dstFile.getAbsolutePath());
            mZipItemList.add(new ZipItem(dstFile, dstFile.getName()));
        }

        File prefFile = new File(mBaseDir, "build.prop");
        // This item takes no source path, and its output file is added to the zip list only after
        // execute().
        addItemToScript(strategy, 13, null, prefFile.getAbsolutePath());

        File ringtone = getRingtonePath(1);
        String ringtoneName = backupRingtone(strategy, ringtone);
        File notification = getRingtonePath(2);
        String notificationName = backupRingtone(strategy, notification);
        File alarmfire = getRingtonePath(4);
        String alarmFireName = backupRingtone(strategy, alarmfire);
        File sms = getRingtonePath(8);
        String smsName = backupRingtone(strategy, sms);
        File receivedSms = getRingtonePath(16);
        String receivedSmsName = backupRingtone(strategy, receivedSms);

        strategy.execute();

        // Each name is the copied file's name, or "" when that ringtone was not copied.
        RingtoneDescript ringtoneDes = new RingtoneDescript(ringtoneName, notificationName,
                alarmFireName, smsName, receivedSmsName);
        ringtoneDes.write(mBaseDir);

        mZipItemList.add(new ZipItem(prefFile, prefFile.getName()));
        mZipItemList.add(new ZipItem(ringtoneDes.mXmlFile,
                "settings_descript.xml"));

        super.postAction();
        return true;
    }

    private String backupRingtone(ScriptStrategy strategy, File srcFile) {
        String ringtoneDstName = "";
        // Files under /system/ are skipped and give "", so only ringtones outside the system image
        // are copied; a null srcFile also gives "".
        if (srcFile != null && !srcFile.getAbsolutePath().startsWith("/system/")) {
            ringtoneDstName = srcFile.getName();
            File ringtoneDstFile = new File(mBaseDir, ringtoneDstName);
            FileUtils.copyFile(srcFile, ringtoneDstFile);
            mZipItemList.add(new ZipItem(ringtoneDstFile, ringtoneDstName));
        }
        return ringtoneDstName;
    }

    /**
     * Resolves the user's ringtone URI for this type to a path and keeps it only if the file
     * exists. Otherwise it falls back to the path of the default ringtone URI, which is not
     * checked for existence, so null is returned only when no default URI exists either.
     */
    private File getRingtonePath(int type) {
        Uri uri = ExtraRingtoneManager.getRingtoneUri(mContext, type);
        File file = null;

        if (uri != null) {
            String path = BackupUtils.getPathByUri(mContext, uri);
            file = new File(path);
            if (!file.exists()) {
                file = null;
            }
        }

        if (file == null) {
            uri = ExtraRingtoneManager.getDefaultRingtoneUri(type);
            if (uri != null) {
                file = new File(uri.getPath());
            }
        }

        return file;
    }
}
