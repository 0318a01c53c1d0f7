/*
 * Backs up one installed user app as a full-backup tar that includes its APK, listed in the zip as
 * "apk.tar". preAction saves the current default input method setting, and postAction writes it
 * back before the base class post-processing runs.
 */
package com.miui.backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethod;

import java.io.File;
import java.util.List;

class BackupUserAppCmd extends BackupAppCmd {
    private String mDefaultIME; //default input method of IME

    public BackupUserAppCmd(AppInfo pkg, File baseDir, PackageInfo pkgInfo,
            Context context) {
        super(pkg, baseDir, pkgInfo, context);
    }

    @Override
    protected String getLabel() {
        return mPM.getApplicationLabel(mPkgInfo.applicationInfo).toString();
    }


    @Override
    protected boolean preAction() {
        //get default IME
        Intent intent = new Intent(InputMethod.SERVICE_INTERFACE);
        intent.setPackage(mAppInfo.packageName);
        // Any non-null result, even an empty list, causes the current default to be saved;
        // postAction writes it back whenever it is non-null.
        List<ResolveInfo> services = mPM.queryIntentServices(intent, 0);
        if (services != null) {
            mDefaultIME = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
        }
        return super.preAction();
    }

    @Override
    protected void genStrategy() {
        // Without package info, no strategy is created and nothing is added to the zip list.
        if (mPkgInfo != null) {
            File srcFileFile = new File(mPkgInfo.applicationInfo.sourceDir);
            mStrategy = new BackupUserAppStrategy(srcFileFile,
                    mDstFile, mPkgInfo.packageName, true);
            mZipItemList.add(new ZipItem(mDstFile, "apk.tar"));
        }
    }

    @Override
    protected String getApkCopyName() {
        //get user app name
        String apkCopyName = "";
        String apkSrc = mPkgInfo.applicationInfo.sourceDir;
        // For example, "/data/app/com.example-1/pkg.apk" gives a begin index of 9 and an end index
        // of 23, so the name becomes "/com.example-1.apk" with the leading slash kept; any other
        // layout returns "".
        if (apkSrc.endsWith("/pkg.apk")) {
            int apkDirPathEndIndex = apkSrc.indexOf("/pkg.apk");
            int apkDirPathBeginIndex = apkSrc.lastIndexOf("/", apkDirPathEndIndex - 1);
            apkCopyName = apkSrc.substring(apkDirPathBeginIndex, apkDirPathEndIndex) + ".apk";
        }

        return apkCopyName;
    }

    @Override
    protected boolean postAction() {
        if (mDefaultIME != null) {
            Settings.Secure.putString(mContext.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD,
                    mDefaultIME);
        }

        return super.postAction();
    }
}
