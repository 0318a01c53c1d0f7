/*
 * Chooses the restore command for one backup entry from its type and, for type 2, from the store
 * name held in packageName. Types 0 and 1 pick a command by whether miuiVersion is set. Every
 * other case returns null, which callers must handle.
 */
package com.miui.backup;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

class RestoreCmdFactory extends BackupRestoreCmdFactory {
    /**
     * Store names handled by the generic RestoreControllerCmd; setting.store and accounts.db are
     * left out because they get their own commands below.
     */
    private static ArrayList<String> sControllerTypeList = new ArrayList<String>();
    static {
        sControllerTypeList.add("addressbook.store");
        sControllerTypeList.add("calllog.store");
        sControllerTypeList.add("sms.store");
        sControllerTypeList.add("mms.store");
        sControllerTypeList.add("note.store");
        sControllerTypeList.add("antispam.store");
        sControllerTypeList.add("deskclock.store");
    }

    @Override
    public BackupRestoreCmd createCmd(AppInfo appInfo, File curBaseDir, Context context) {
        RestoreCmd cmd = null;
        switch (appInfo.type) {
            case 0:
                // An empty or null miuiVersion keeps the type-specific command; any non-empty
                // value makes both type 0 and type 1 use RestoreUserApp.
                if (TextUtils.isEmpty(appInfo.miuiVersion)) {
                    cmd = new RestoreAppCmd(appInfo, curBaseDir, context);
                } else {
                    cmd = new RestoreUserApp(appInfo, curBaseDir, context);
                }
                break;
            case 1:
                if (TextUtils.isEmpty(appInfo.miuiVersion)) {
                    cmd = new RestoreUserAppCmd(appInfo, curBaseDir, context);
                } else {
                    cmd = new RestoreUserApp(appInfo, curBaseDir, context);
                }
                break;
            case 2:
                // Type 2 entries are matched on exact names; theme.dir and any unlisted name leave
                // cmd null.
                if (sControllerTypeList.contains(appInfo.packageName)) {
                    cmd = new RestoreControllerCmd(appInfo, curBaseDir, context);
                } else if ("com.miui.home".equals(appInfo.packageName)
                        || "com.android.launcher".equals(appInfo.packageName)) {
                    cmd = new RestoreLauncherDbCmd(appInfo, curBaseDir, context);
                } else if ("wpa_supplicant.conf".equals(appInfo.packageName)) {
                    cmd = new RestoreWifiCmd(appInfo, curBaseDir, context);
                } else if ("theme.dir".equals(appInfo.packageName)) {
                    // Themes are not restored.
                } else if ("accounts.db".equals(appInfo.packageName)) {
                    cmd = new RestoreAccountCmd(appInfo, curBaseDir, context);
                } else if ("setting.store".equals(appInfo.packageName)) {
                    cmd = new RestoreSettingCmd(appInfo, curBaseDir, context);
                }
                break;
            default:
                break;
        }
        return cmd;
    }
}
