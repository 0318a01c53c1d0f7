/*
 * Restores saved Wi-Fi networks. preAction finds the backed-up supplicant file, turns Wi-Fi off,
 * clears the old data, counts the networks in the file and queues it for the settings app's path.
 * postAction sets the file's mode and owner, turns Wi-Fi back on and tells the settings app the
 * restore finished. The network count serves as the finished size, shown in pieces.
 */
package com.miui.backup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class RestoreWifiCmd extends RestoreCmd {

    /**
     * Count of lines starting with "network={" in the restored file, reported as the finished
     * size.
     */
    private int mTotalSize;

    public RestoreWifiCmd(AppInfo appInfo, File backupPath, Context context) {
        super(appInfo, backupPath, context);
    }

    @Override
    protected boolean preAction() {
        // The parent's result is not checked.
        super.preAction();
        // A plain file named after the package in mBaseDir is used as is. Otherwise name.bak is
        // unpacked and the file is looked up in mCacheDir under the last path part of dataDir.
        File wifiFile = new File(mBaseDir, mAppInfo.packageName);
        if ( !wifiFile.exists() ) {
            wifiFile = new File(mBaseDir, mAppInfo.name + ".bak");
            if ( wifiFile.exists() ) {
                unZipBackupFile(wifiFile);
                String fileName = BackupUtils.getFileNameFromPath(mAppInfo.dataDir);
                wifiFile = new File(mCacheDir, fileName);
            }
            // When the fallback lookup finds no non-empty file, the method returns false before
            // Wi-Fi or the old data are touched.
            if ( wifiFile == null || !wifiFile.exists() || wifiFile.length() <= 0 ) return false;
        }

        boolean result = false;
        // Wi-Fi is turned off and the old data removed before the file is read. If anything below
        // throws, the method returns false with Wi-Fi still off.
        enableWifi(false);
        rmData(mAppInfo.dataDir, true);
        try {
            BufferedReader br = new BufferedReader(new FileReader(wifiFile));
            String line = null;
            do {
                line = br.readLine();
                // A file with three "network={" lines gives mTotalSize 3. Blank lines and the null
                // at end of file are skipped by isEmpty.
                if ( !TextUtils.isEmpty(line) && line.startsWith("network={") ) {
                    mTotalSize++;
                }
            } while(line != null);
            br.close();      
            ScriptStrategy strategy = new ScriptStrategy();
            // Item 0 is queued with the restored file and the settings app's wpa_supplicant.conf
            // path; it only runs at execute.
            addItemToScript(strategy, 0, wifiFile.getPath(), "/data/data/com.android.settings/wpa_supplicant.conf");
            strategy.execute();
            result = true;
        } catch ( Exception e ) {
        }
        return result;
    }

    @Override
    protected long getFinishedSize() {
        return mTotalSize;
    }

    @Override
    protected String formatFinishedSize(long value) {
        return BackupUtils.getCommaFormat(value);
    }

    @Override
    protected String getUnit() {
        return mContext.getResources().getString(R.string.unit_piece);
    }

    @Override
    protected boolean postAction() {
        ScriptStrategy strategy = new ScriptStrategy();
        // Mode 600 and owner and group 1000 are set on that path before Wi-Fi is turned back on.
        changePermission(strategy, "/data/data/com.android.settings/wpa_supplicant.conf", 600, 1000, 1000);
        strategy.execute();
        enableWifi(true);
        Intent intent = new Intent("android.intent.action.RESTORE_FINISH");
        intent.setPackage("com.android.settings");
        mContext.sendBroadcast(intent);
        return super.postAction();
    }

    private void enableWifi(boolean enable) {
        WifiManager wfm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wfm.setWifiEnabled(enable);
    }

}
