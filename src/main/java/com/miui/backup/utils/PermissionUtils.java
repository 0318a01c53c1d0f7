/*
 * Static helpers that work out which runtime permissions backup and restore need, read their
 * state, and then either request them or send the user to a settings page. Lists filled in the
 * static block feed the backup and restore getters and the optional-permission intent.
 * getPermissionSatus asks a content provider for a flag, and the dialog helpers compare that flag
 * with the PERMISSION_FLAG_ constants. A flag that allows asking leads to a runtime request; a
 * denied or unknown flag leads to showGrantPermissionDialog. Consent stored in a shared preference
 * gates canRequestPermission, and several entry points return early on international builds.
 */
package com.miui.backup.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.os.Environment;

public class PermissionUtils {
    /**
     * Flag values from getPermissionSatus. GRANTED and FOREGROUND both count as held, ASK leads to
     * a runtime request, and DENIED or UNKNOW lead to the settings dialog. UNKNOW (-2) is also
     * what getPermissionSatus returns when the provider gives back no bundle.
     */
    public static final int PERMISSION_FLAG_FOREGROUND = 2;
    public static final int PERMISSION_FLAG_GRANTED = 0;
    public static final int PERMISSION_FLAG_ASK = 1;
    public static final int PERMISSION_FLAG_DENIED = -1;
    public static final int PERMISSION_FLAG_UNKNOW = -2;

    public static final int CTA_RESULT_CODE_LOCAL_CHANGE = -3;

    /**
     * Request codes passed through to requestPermissions; getRequestCodeForApp maps package and
     * feature pairs to three of them.
     */
    public static final int PERMISSION_REQEUST_CODE_READ_SMS = 1001;
    public static final int PERMISSION_REQEUST_CODE_READ_CALL_LOG = 1002;
    public static final int PERMISSION_REQEUST_CODE_WRITE_CALL_LOG = 1003;
    public static final int PERMISSION_REQEUST_CODE_READ_CONTACTS = 1004;
    public static final int PERMISSION_REQEUST_CODE_WRITE_CONTACTS = 1005;
    public static final int PERMISSION_REQEUST_CODE_STORAGE = 1006;
    public static final int PERMISSION_REQEUST_CODE_FOR_BACKUP = 1007;
    public static final int PERMISSION_REQEUST_CODE_FOR_RESTORE = 1008;
    public static final int PERMISSION_REQEUST_CODE_FOR_AUTOBACKUP = 1009;

    /**
     * Preference key read by hasPermitted. Consent counts only once saveSharedPerference has
     * stored REQUEST_AGREE (1) under it.
     */
    public static final String PERMISSION_CODE = "permission_code";
    public static final int REQUEST_AGREE = 1;
    public static final int REQUEST_REJECT = 666;
    public static final int REQUEST_CODE = 200;
    private static final String PKG_SECURITY = "com.miui.securitycenter";
    private static final String PERMISSION_PREF = "permission_pref";

    // constants for permission intent
    private static final String PERMISSION_ACTION = "miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW";
    private static final String PERMISSION_CTA_ACTION = "miui.intent.action.CTA_DECLARE";
    /**
     * Both URL templates take one argument, the default locale as language_country, built in
     * getAgreementUrl and getPrivacyUrl.
     */
    private static final String URL_MIUI_USER_AGREEMENT = "https://www.vendor.example/res/doc/eula.html?lang=%1$s";
    private static final String URL_MIUI_PRIVACY_POLICY = "https://privacy.vendor.example/all/%1$s";
    /**
     * Extra keys placed on the intent built by generatePermissionRequestIntent.
     */
    private static final String KEY_USE_NETWORK = "use_network";
    private static final String KEY_OPTIONAL_PERMISSION = "optional_perm";
    private static final String KEY_OPTIONAL_PERMISSION_DESC = "optional_perm_desc";
    private static final String KEY_RUNTIME_PERMISSION = "runtime_perm";
    private static final String KEY_RUNTIME_PERMISSION_DESC = "runtime_perm_desc";
    private static final String KEY_ALL_PURPOSE = "all_purpose";
    private static final String KEY_USER_AGREEMENT = "user_agreement";
    private static final String KEY_PRIVACY_POLICY = "privacy_policy";

    public static final String PERMISSION_WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
    public static final String PERMISSION_READ_SMS = "android.permission.READ_SMS";
    public static final String PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
    public static final String PERMISSION_READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    public static final String PERMISSION_WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG";
    public static final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String PERMISSION_MANAGE_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    public static final String PERMISSION_GROUP_STORAGE = "android.permission-group.STORAGE";

    private static final String TAG = "PermissionUtils";

    /**
     * Maps a permission to the string resource sent beside it in requestPermissions; a permission
     * with no entry gets an empty description.
     */
    private static Map<String, Integer> permissionDescMap = new HashMap<String, Integer>();
    /**
     * Sent as the optional permissions in the declaration intent. It lists the storage permission
     * group, not WRITE_EXTERNAL_STORAGE itself.
     */
    private static List<String> optionalPermissions = new ArrayList<>();
    /**
     * These static lists can be changed: the backup and restore getters remove entries from them
     * in place, so a removal lasts for the rest of the process.
     */
    private static List<String> backupPermissions = new ArrayList<>();
    private static List<String> restorePermissions = new ArrayList<>();
    private static List<String> storagePermissions = new ArrayList<>();

    static {
        permissionDescMap.put(PermissionUtils.PERMISSION_READ_CONTACTS, R.string.permission_backup_contacts);
        permissionDescMap.put(PermissionUtils.PERMISSION_WRITE_CONTACTS, R.string.permission_restore_contacts);
        permissionDescMap.put(PermissionUtils.PERMISSION_READ_SMS, R.string.permission_backup_sms);
        permissionDescMap.put(PermissionUtils.PERMISSION_READ_CALL_LOG, R.string.permission_backup_calllog);
        permissionDescMap.put(PermissionUtils.PERMISSION_WRITE_CALL_LOG, R.string.permission_restore_calllog);
        permissionDescMap.put(PermissionUtils.PERMISSION_WRITE_STORAGE, R.string.permission_backup_file);

        optionalPermissions.add(PERMISSION_GROUP_STORAGE);
        optionalPermissions.add(PERMISSION_READ_CONTACTS);
        optionalPermissions.add(PERMISSION_WRITE_CONTACTS);
        optionalPermissions.add(PERMISSION_READ_SMS);
        optionalPermissions.add(PERMISSION_READ_CALL_LOG);
        optionalPermissions.add(PERMISSION_WRITE_CALL_LOG);

        backupPermissions.add(PERMISSION_READ_CONTACTS);
        backupPermissions.add(PERMISSION_READ_SMS);
        backupPermissions.add(PERMISSION_READ_CALL_LOG);

        restorePermissions.add(PERMISSION_WRITE_CONTACTS);
        restorePermissions.add(PERMISSION_WRITE_CALL_LOG);

        storagePermissions.add(PERMISSION_WRITE_STORAGE);
    }

    private PermissionUtils() {
    }

    /**
     * Trims the shared list to what the device can use. Call log is dropped when the device is not
     * voice capable, and SMS is dropped when the messaging package is absent; the SMS check is
     * skipped for a null context. For example, a device with neither returns only READ_CONTACTS. A
     * later call cannot restore removed entries.
     */
    public static String[] getBackupPermissions(Context context) {
        if (!AppUtils.isVoiceCapable(context)) {
            backupPermissions.remove(PERMISSION_READ_CALL_LOG);
        }
        if (context!=null && !Utils.isPkgExist(context.getPackageManager(), "com.android.mms")) {
            backupPermissions.remove(PERMISSION_READ_SMS);
        }
        return backupPermissions.toArray(new String[backupPermissions.size()]);
    }

    /**
     * Drops WRITE_CALL_LOG from the shared list on a device that is not voice capable, which
     * leaves WRITE_CONTACTS alone. With a null context the list is returned unchanged.
     */
    public static String[] getRestorePermissions(Context context) {
        if (context!=null && !AppUtils.isVoiceCapable(context)) {
            restorePermissions.remove(PERMISSION_WRITE_CALL_LOG);
        }
        return restorePermissions.toArray(new String[restorePermissions.size()]);
    }

    public static String[] getStoragePermissions() {
        return storagePermissions.toArray(new String[storagePermissions.size()]);
    }

    /**
     * Builds an intent aimed at the security package's declaration screen but does not start it.
     * The intent carries the optional permissions, a purpose text and the agreement and privacy
     * URLs for the current locale.
     */
    public static Intent generatePermissionRequestIntent(Context context) {
        Intent intent = new Intent(
                PermissionUtils.PERMISSION_ACTION);
        intent.setPackage(PermissionUtils.PKG_SECURITY);

        Intent intentCTA = new Intent(PermissionUtils.PERMISSION_CTA_ACTION);
        intentCTA.setPackage(PermissionUtils.PKG_SECURITY);

        intent.putExtra(PermissionUtils.KEY_USE_NETWORK, true);
        intent.putExtra(PermissionUtils.KEY_OPTIONAL_PERMISSION, optionalPermissions.toArray(new String[optionalPermissions.size()]));

        String[] desc = new String[optionalPermissions.size()];
        intent.putExtra(PermissionUtils.KEY_OPTIONAL_PERMISSION_DESC, desc);

        // Tablets get their own purpose text resource.
        String purpose = Build.IS_TABLET ? context.getResources().getString(R.string.permission_purpose_pad) : context.getResources().getString(R.string.permission_purpose);
        intent.putExtra(PermissionUtils.KEY_ALL_PURPOSE, purpose);

        intent.putExtra(PermissionUtils.KEY_USER_AGREEMENT,
                PermissionUtils.getAgreementUrl());
        intent.putExtra(PermissionUtils.KEY_PRIVACY_POLICY,
                PermissionUtils.getPrivacyUrl());
        return intent;
    }

    /**
     * True when at least one activity resolves the intent.
     */
    private static boolean intentIsAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                0);
        return list.size() > 0;
    }

    /**
     * Uses commit, so the value is on disk before the method returns. MODE_MULTI_PROCESS makes
     * other processes reload the same preference file on their next read.
     */
    public static void saveSharedPerference(Context context, String key,
                                            int value) {
        SharedPreferences perference = context.getSharedPreferences(
                PermissionUtils.PERMISSION_PREF,
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = perference.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static int getSharedPreferenceByKey(Context context, String key) {
        SharedPreferences perference = context.getSharedPreferences(
                PermissionUtils.PERMISSION_PREF,
                Context.MODE_MULTI_PROCESS);
        // A missing key reads as -1, which never equals REQUEST_AGREE, so hasPermitted is false
        // until consent is saved.
        int result = perference.getInt(key, -1);
        return result;
    }

    public static boolean hasPermitted(Context context) {
        return PermissionUtils.REQUEST_AGREE == getSharedPreferenceByKey(
                context, PERMISSION_CODE);
    }

    private static String getAgreementUrl() {
        // For example, a language of "en" and a country of "US" give "en_US". An empty country
        // yields "en_".
        return String.format(URL_MIUI_USER_AGREEMENT, (Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));
    }

    public static String getPrivacyUrl() {
        return String.format(URL_MIUI_PRIVACY_POLICY,
                (Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));
    }

    public static void requestPermissions(Activity activity, String permission, int requestCode) {
        requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Does nothing on international builds or for null or empty input. The array handed to
     * ActivityCompat puts each permission's description text right after it: {READ_SMS} becomes
     * {READ_SMS, backup SMS text}, and an unmapped permission is followed by "". An exception
     * thrown by the request is logged and swallowed, so the caller sees no error.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        if (activity == null || permissions == null ||
                permissions.length == 0) {
            return;
        }

        List<String> perms = new ArrayList<String>();
        for (String permission : permissions) {
            perms.add(permission);
            perms.add(permissionDescMap.get(permission) == null ? ""
                    : activity.getResources().getString(permissionDescMap.get(permission)));
        }
        try {
            ActivityCompat.requestPermissions(activity,
                    perms.toArray(new String[perms.size()]), requestCode);
        } catch (Exception e) {
            LogUtils.e(TAG, "requestPermissions error", e);
        }
    }

    /**
     * Single-permission form; it returns true when that permission is not granted.
     */
    public static boolean checkSelfPermission(Activity activity, String permission) {
        return checkSelfPermission(activity, new String[]{permission});
    }

    /**
     * Returns true when at least one permission is not granted, which is the opposite of a grant
     * check, so callers such as checkAppPermission negate it. With a null activity the input is
     * returned unchanged, so {READ_SMS} with no activity gives true.
     */
    public static boolean checkSelfPermission(Activity activity, String[] permissions) {
        String[] ungrantedPermissions = getUngrantedPermissions(activity, permissions);
        return ungrantedPermissions != null && ungrantedPermissions.length > 0;
    }

    /**
     * return ungranted permissions
     * the return value may be an empty array, if all permissions are granted
     * if activity is null or permissions is null , it returns what it is
     * @param activity
     * @param permissions
     * @return
     */
    public static String[] getUngrantedPermissions(Activity activity, String[] permissions) {
        if (activity == null || permissions == null) {
            return permissions;
        }

        // Starts with every permission and removes each one that is granted. If
        // checkSelfPermission throws partway through, the permissions not yet checked stay in the
        // result as ungranted.
        ArrayList<String> notGrantedPermissions = new ArrayList<String>();

        for (String permission : permissions) {
            notGrantedPermissions.add(permission);
        }

        try {
            for (String permission : permissions) {
                int result = ActivityCompat.checkSelfPermission(activity, permission);
                if (PackageManager.PERMISSION_GRANTED == result) {
                    notGrantedPermissions.remove(permission);
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "checkSelfPermission error", e);
        }

        return notGrantedPermissions.toArray(new String[0]);
    }

    /**
     * Calls the provider method getPermissionState with the permission name and returns the int
     * under "flag". A bundle without that key gives Bundle's default of 0, which reads as GRANTED.
     * No bundle at all gives -2, which equals PERMISSION_FLAG_UNKNOW.
     */
    public static int getPermissionSatus(Context context, String permissionName){
        Uri uri = Uri.parse("content://com.lbe.security.miui.autostartmgr");
        Bundle bundle = new Bundle();
        bundle.putString("permissionName", permissionName);
        Bundle ret = context.getContentResolver().call(uri, "getPermissionState", null, bundle);
        return null == ret ? -2 : ret.getInt("flag");
    }

    /**
     * Opens the permission editor for this app's package, but only when some activity handles the
     * action; skipped on international builds.
     */
    public static void gotoPermissionManagePage(Context context) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        Intent permissionIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");

        permissionIntent.putExtra("extra_pkgname", "com.miui.backup");

        if (AppUtils.isIntentActivityExist(context, permissionIntent)) {
            context.startActivity(permissionIntent);
        }
    }

    /**
     * Opens the system all-files access settings page when it resolves; skipped on international
     * builds.
     */
    public static void gotoManageStoragePage(Context context) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);

        if (AppUtils.isIntentActivityExist(context, manageIntent)) {
            LogUtils.d(PermissionUtils.TAG, "startManagerStoragePage");
            context.startActivity(manageIntent);
        }
    }

    /**
     * Messaging maps to READ_SMS whatever the feature. Contacts feature 1 maps to READ_CALL_LOG
     * and feature 2 to READ_CONTACTS; anything else gives "". Keep this in step with
     * getRequestCodeForApp.
     */
    public static String getPermissionForApp(String pkg, int feature) {
        if ("com.android.mms".equals(pkg)) {
            return android.Manifest.permission.READ_SMS;
        } else if ("com.android.contacts".equals(pkg) &&
                1 == feature) {
            return android.Manifest.permission.READ_CALL_LOG;
        } else if ("com.android.contacts".equals(pkg) &&
                2 == feature) {
            return android.Manifest.permission.READ_CONTACTS;
        }

        return "";
    }

    /**
     * Mirrors getPermissionForApp branch for branch and returns 0 for pairs it does not map.
     */
    public static int getRequestCodeForApp(String pkg, int feature) {
        if ("com.android.mms".equals(pkg)) {
            return PERMISSION_REQEUST_CODE_READ_SMS;
        } else if ("com.android.contacts".equals(pkg) &&
                1 == feature) {
            return PERMISSION_REQEUST_CODE_READ_CALL_LOG;
        } else if ("com.android.contacts".equals(pkg) &&
                2 == feature) {
            return PERMISSION_REQEUST_CODE_READ_CONTACTS;
        }
        return 0;
    }

    /**
     * Returns true when nothing had to be shown, meaning the mapped permission counts as granted.
     * It returns false when a request or dialog was started.
     */
    public static boolean requestAppRelatedPermission(Context context, String pkg, int feature) {
        String permission = PermissionUtils.getPermissionForApp(pkg, feature);
        int requestCode = PermissionUtils.getRequestCodeForApp(pkg, feature);
        return !PermissionUtils.showGotoPermissionPageDialogIfNeed(context,
                permission, getPermissionAlertContent(context), requestCode);
    }

    /**
     * notice: if showGotoPermissionPageDialogIfNeed return true, please consider it carefully,
     * app must not do something which is forbbiden by miui, such as writing file
     * @param context
     * @param permission
     * @param content
     * @param requestCode
     * @return
     */
    public static boolean showGotoPermissionPageDialogIfNeed(Context context, String permission, String content, int requestCode) {
        // Returns true when it started a runtime request or showed the dialog, and false when the
        // flag is GRANTED or FOREGROUND. The ASK path casts context to Activity, so callers
        // reaching it must pass an Activity.
        int code = getPermissionSatus(context, permission);
        if (permission.equals(PermissionUtils.PERMISSION_MANAGE_STORAGE) &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {// on R and above, check the MANAGE_EXTERNAL_STORAGE state
            // On R and above, all-files access alone decides this permission. Without it the code
            // becomes UNKNOW, which leads to the dialog rather than a runtime request.
            code = Environment.isExternalStorageManager() ? PermissionUtils.PERMISSION_FLAG_GRANTED :
                    PERMISSION_FLAG_UNKNOW;
        }
        LogUtils.d(TAG, "PermissionStatus is:" + code);
        if (PERMISSION_FLAG_GRANTED != code && PERMISSION_FLAG_FOREGROUND != code) {
            if (PERMISSION_FLAG_ASK == code) {
                PermissionUtils.requestPermissions((Activity)context, permission, requestCode);
            } else {//Denied and Unkwon
                showGrantPermissionDialog(context, content);
            }
            return true;
        }
        return false;
    }

    public static void showGrantPermissionDialog(final Context context, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.permission_content_title);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.permission_dialog_positive_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Below R the positive button opens the app permission editor. On R and above it
                // opens the all-files access page until that access is held, and after that the app
                // permission editor.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
                    if(!Environment.isExternalStorageManager()){// if this app dont have MANAGE_EXTERNAL_STORAGE, we will open the
                        //settings page where used to request.
                        LogUtils.d(TAG, "gotoManageStoragePage");
                        PermissionUtils.gotoManageStoragePage(context);
                    } else {
                        PermissionUtils.gotoPermissionManagePage(context);
                    }
                } else {
                    PermissionUtils.gotoPermissionManagePage(context);
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * True when the permission mapped from the package and feature is granted. The cast requires
     * context to be an Activity.
     */
    public static boolean checkAppPermission(Context context, String pkg, int feature) {
        String permission = PermissionUtils.getPermissionForApp(pkg, feature);
        return !PermissionUtils.checkSelfPermission((Activity) context, permission);
    }

    /**
     * Storage is checked first, and only below R when write storage is not granted. It can return
     * true there without looking at the list. After that, any listed permission whose flag is
     * DENIED shows the generic dialog once. ASK and UNKNOW flags do not trigger the dialog here.
     */
    public static boolean showGrantPermissionDialogIfNeed(Activity activity, List<String> permissions) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return false;
        }
        if (!Build.IS_INTERNATIONAL_BUILD && PermissionUtils.checkSelfPermission(activity, PermissionUtils.getStoragePermissions()) && //Dont have rw permission
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R &&//Be compatible with Android R
                PermissionUtils.showGotoPermissionPageDialogIfNeed(activity, PermissionUtils.PERMISSION_WRITE_STORAGE,
                        activity.getResources().getString(R.string.permission_read_write_storage),
                        PermissionUtils.PERMISSION_REQEUST_CODE_STORAGE)) {
            return true;
        }
        if (permissions == null || permissions.size() == 0) {
            return false;
        }
        boolean needShowDialog = false;
        for (String permission : permissions) {
            int code = PermissionUtils.getPermissionSatus(activity, permission);
            if (PermissionUtils.PERMISSION_FLAG_DENIED == code) {
                needShowDialog = true;
            }
        }
        if (needShowDialog) {
            PermissionUtils.showGrantPermissionDialog(activity, getPermissionAlertContent(activity));
            return true;
        }
        return false;
    }

    /**
     * Builds the permissions needed for the given items, checked against
     * AppUtils.isMmsContactsApp. Messaging adds READ_SMS, contacts feature 1 adds WRITE_CALL_LOG
     * except on tablets, and contacts feature 2 adds WRITE_CONTACTS. For example, a messaging item
     * and a contacts feature 2 item give [READ_SMS, WRITE_CONTACTS]. Repeated items add repeated
     * entries.
     */
    public static List<String> getAppRelatedPermission(ArrayList<BRItem> apps) {
        List<String> permissions = new ArrayList<String>();
        if (apps == null || apps.size() == 0) {
            return permissions;
        }
        for (BRItem app : apps) {
            if (!AppUtils.isMmsContactsApp(app.packageName, app.feature)) {
                continue;
            }

            if (!AppUtils.isMmsContactsApp(app.packageName, app.feature)) {
                continue;
            }

            if ("com.android.mms".equals(app.packageName)) {
                permissions.add(PermissionUtils.PERMISSION_READ_SMS);
            } else if ("com.android.contacts".equals(app.packageName)) {
                if (1 == app.feature
                        && !Build.IS_TABLET) {
                    permissions.add(PermissionUtils.PERMISSION_WRITE_CALL_LOG);
                }
                if (2 == app.feature) {
                    permissions.add(PermissionUtils.PERMISSION_WRITE_CONTACTS);
                }
            }
        }

        return permissions;
    }

    /**
     * Requires a build that is not international and consent already saved through
     * saveSharedPerference.
     */
    public static boolean canRequestPermission(Context context) {
        return !Build.IS_INTERNATIONAL_BUILD && hasPermitted(context);
    }

    /**
     * Stops at the first DENIED flag and shows the generic dialog. The return value says whether
     * the dialog was shown, and it is false whenever canRequestPermission fails.
     */
    public static boolean showPermissionDialogIfAllow(Context context, String[] permissions) {
        if(!PermissionUtils.canRequestPermission(context)) {
            return false;
        }
        boolean needShowDialog = false;
        for (String permission : permissions) {
            int code = PermissionUtils.getPermissionSatus(context, permission);
            if (PermissionUtils.PERMISSION_FLAG_DENIED == code) {
                needShowDialog = true;
                break;
            }
        }
        if (needShowDialog) {
            PermissionUtils.showGrantPermissionDialog(context, getPermissionAlertContent(context));
        }
        return needShowDialog;
    }

    /**
     * Reads a boolean meta-data entry from the security provider package. It is false for a null
     * context, a missing package or absent meta-data.
     */
    public static boolean supportPermissionInstruction(Context context) {
        if(context == null) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo("com.lbe.security.miui", PackageManager.GET_META_DATA).applicationInfo;
            if(applicationInfo.metaData == null) {
                return false;
            }
            return applicationInfo.metaData.getBoolean("miui.supportSpecialUidControl", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Phones always get the default text. On tablets the text depends on whether the messaging
     * package is installed: app1 when present and app2 when absent. A null context gives "".
     */
    public static String getPermissionAlertContent(Context context) {
        if(context == null) {
            return "";
        }
        String content = context.getResources().getString(R.string.permission_read_write_sys_app);
        boolean isMMsExist = Utils.isPkgExist(context.getPackageManager(), "com.android.mms");
        if(Build.IS_TABLET) {
            if(!isMMsExist) {
                content = context.getResources().getString(R.string.permission_read_write_sys_app2);
            } else {
                content = context.getResources().getString(R.string.permission_read_write_sys_app1);
            }
        }
        return content;
    }

    /**
     * return true if has dialog showing
     * @param activity
     * @param permissionList
     * @param content
     * @param requestCode
     * @return
     */
    public static boolean needRequeastPermission(Activity activity, List<String> permissionList, String content, int requestCode) {
        if(activity == null) {
            return false;
        }
        String[] permissions = permissionList.toArray(new String[permissionList.size()]);
        String[] ungrantedPermissions = getUngrantedPermissions(activity, permissions);
        if(ungrantedPermissions == null || ungrantedPermissions.length <= 0) {
            return false;
        }

        boolean shouldShowDialog = false;
        for(String permissio : ungrantedPermissions) {
            int code = getPermissionSatus(activity, permissio);
            if( PERMISSION_FLAG_GRANTED == code || PERMISSION_FLAG_FOREGROUND == code) {
                continue;
            } else if(PERMISSION_FLAG_DENIED == code || PERMISSION_FLAG_UNKNOW == code) {
                shouldShowDialog = true;
            }
        }
        if(shouldShowDialog) {
            PermissionUtils.showGrantPermissionDialog(activity, content);
        } else {
            PermissionUtils.requestPermissions(activity, ungrantedPermissions, requestCode);
        }
        // True whenever something was ungranted, whichever path was taken.
        return true;
    }
}
