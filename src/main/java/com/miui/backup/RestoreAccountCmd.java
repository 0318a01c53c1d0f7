/*
 * Restores the accounts database along with the email app's data, then re-activates the email
 * app's device admin when its databases were replaced. The parent's preAction unpacks the backup
 * archive into the cache directory. genStrategy points an AccountRestore at either that cache or
 * the base directory. action restores email data before calling importAccount. Email data comes
 * from the unpacked archive (an apk plus database files in the cache), or, when no archive exists,
 * from a plain com.android.email folder under the base directory.
 */
package com.miui.backup;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class RestoreAccountCmd extends RestoreControllerCmd {
    private File mEmailFile;

    public RestoreAccountCmd(AppInfo appInfo, File curBaseDir, Context context) {
        super(appInfo, curBaseDir, context);
    }

    @Override
    protected boolean preAction() {
        super.preAction();
        // This is only a path in the cache; action checks whether an apk was actually unpacked
        // there.
        mEmailFile = new File(mCacheDir, "apk.tar");
        return true;
    }

    @Override
    protected void genStrategy() {
        File file = mBaseDir;
        // When the .bak archive existed, preAction has already unpacked it into mCacheDir, so the
        // strategy reads from there; otherwise the backup is read in place.
        if (mBackupFile.exists()) {
            file = mCacheDir;
        }
        mStrategy = new AccountRestore(mContext, mBaseDir, file, mAppInfo.packageName, mAppInfo.packageName);
    }

    @Override
    protected boolean action() {
        super.action();
        AccountRestore controllerStrategy = (AccountRestore)mStrategy;
        if (controllerStrategy.canRestore()) {
            PackageInfo pkgInfo = BackupUtils.getPkgInfo(mContext, "com.android.email");
            boolean needRefreshDeviceAdmin = false;
            // Both branches require the email app to be installed; without it only the account
            // import below runs.
            if (mBackupFile.exists() && pkgInfo != null) {
                if (mEmailFile.exists()) {
                    ResotreUserAppStrategy restoreStrategy = new ResotreUserAppStrategy(mEmailFile);
                    restoreStrategy.execute();
                }
                // Email and exchange are stopped after any reinstall and before their databases
                // are overwritten.
                forceStop(pkgInfo.packageName);
                forceStop("com.android.exchange");
                needRefreshDeviceAdmin = restoreEmailDatabases(pkgInfo.applicationInfo.uid);
            } else if (pkgInfo != null) {
                forceStop(pkgInfo.packageName);
                forceStop("com.android.exchange");
                ScriptStrategy strategy = new ScriptStrategy();
                File file = new File(mBaseDir, "com.android.email");
                String dataDir = pkgInfo.applicationInfo.dataDir;
                // The live data directory is wiped and then filled from the backup folder; the
                // permission pass below lists this same directory, so it must run only after
                // strategy has executed.
                rmData(dataDir, false);
                addItemToScript(strategy, 1, file.getAbsolutePath(), dataDir);
                strategy.execute();
                ScriptStrategy strategy2 = new ScriptStrategy();
                int uid = pkgInfo.applicationInfo.uid;
                changePermission(strategy2, dataDir, 751, uid, uid);
                int index = dataDir.indexOf("com.android.email");
                // For a dataDir such as /data/data/com.android.email, this prefix is /data/data/.
                String targetDirPrefix = dataDir.substring(0, index);
                changePermissionRecursively(strategy2, new File(dataDir), uid,
                        "com.android.email", targetDirPrefix);
                strategy2.execute();
            }
            controllerStrategy.importAccount();
            if (needRefreshDeviceAdmin) {
                // Re-registers the email app's PolicyAdmin receiver as an active admin; any lookup
                // or parse failure leaves deviceAdminInfo null, and the step is skipped without
                // error.
                DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName cn = new ComponentName("com.android.email",
                        "com.android.email.SecurityPolicy$PolicyAdmin");
                ActivityInfo ai = null;
                try {
                    ai = mContext.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException ignore) {
                }
                ResolveInfo ri = new ResolveInfo();
                ri.activityInfo = ai;
                DeviceAdminInfo deviceAdminInfo = null;
                try {
                    if (ai != null) {
                        deviceAdminInfo = new DeviceAdminInfo(mContext, ri);
                    }
                } catch (XmlPullParserException ignore) {
                } catch (IOException ignore) {
                }
                if (deviceAdminInfo != null) {
                    dpm.setActiveAdmin(deviceAdminInfo.getComponent(), true);
                }
            }

        }
        return true;
    }

    /**
     * For each entry in Customization.EMAIL_DATABASE_DATA whose cached copy exists, the current
     * file at mFilePath is deleted at once, and the copy plus a 660 mode owned by uid are queued.
     * Returns true if at least one entry was queued, and executes the script even when none was.
     */
    protected boolean restoreEmailDatabases(int uid) {
        boolean needRestore = false;
        ScriptStrategy strategy = new ScriptStrategy();
        for (int i = 0; i < Customization.EMAIL_DATABASE_DATA.length; i++) {
            SystemData data = Customization.EMAIL_DATABASE_DATA[i];
            File file = new File(mCacheDir, data.mFileName);
            if (file.exists()) {
                rmData(data.mFilePath, true);
                addItemToScript(strategy, 11, file.getAbsolutePath(), data.mFilePath);
                changePermission(strategy, data.mFilePath, 660, uid, uid);
                needRestore = true;
            }
        }
        strategy.execute();
        return needRestore;
    }
}
