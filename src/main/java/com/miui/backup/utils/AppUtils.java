/*
 * Static helpers shared by the backup screens and services: they query the system backup service
 * through a lazily fetched binder, size contact and message backup items from StorageFileLoader
 * counts, disable or suspend packages through reflective platform calls, read native library
 * folders from APK archives, and keep views above the navigation bar. Most methods take a Context
 * and keep no state. The exceptions are the cached backup binder, the last-click time used by
 * isFastClick, and the navigationHeight cache that getNavigationBarHeight reads and fills.
 * disablePackageLocked builds on setAppState and isProcessExist, and setAppSuspend builds on
 * setAppSuspended and forceStopPackage.
 */
package com.miui.backup.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.ReflectUtils;
import com.miui.backup.StorageFileLoader;
import com.miui.backup.Utils;
import com.miui.backup.service.BRItem;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import miui.app.backup.BackupManager;
import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.core.util.MiuixUIUtils;
import miuix.core.util.SystemProperties;

public class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * Evaluated once, when the class loads, from the log level set for the AppUtils tag.
     */
    public static final boolean MORE_DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    public static final String BACKUP_MODE = "backupMode";
    public static final int LOCAL_BACKUP = 0;
    public static final int USB_BACKUP = 1;
    public static final int NAS_BACKUP = 3;
    /**
     * Cached binder proxy for the system backup service, filled by the first getBackupManager call
     * and reused afterwards.
     */
    private static IBackupManager sBackupManager = null;

    /**
     * Looks the service up by Context.BACKUP_SERVICE through ServiceManager and wraps it with
     * IBackupManager.Stub.asInterface; the lookup runs while holding the class lock.
     */
    private static IBackupManager getBackupManager() {
        if (sBackupManager == null) {
            synchronized (AppUtils.class) {
                sBackupManager = IBackupManager.Stub.asInterface(ServiceManager.getService(Context.BACKUP_SERVICE));
            }
        }
        return sBackupManager;
    }

    /**
     * A binder failure is logged and reported as no password, so callers go on as if none were
     * set.
     */
    public static boolean hasBackupPassword() {
        try {
            return getBackupManager().hasBackupPassword();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "Unable to communicate with backup manager");
            return false;
        }
    }


    /**
     * The positive button starts the activity for the SET_BACKUP_PASSWORD action and the negative
     * button only dismisses; a null context shows nothing and logs an error instead.
     */
    public static void showCancelBackupPasswordDialog(final Context context, int message) {
        if (null != context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_backup_password_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("miui.intent.action.SET_BACKUP_PASSWORD");
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.dialog_backup_password_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            LogUtils.e(TAG, "showCancelBackupPasswordDialog:this activity is null");
        }

    }

    /**
     * Falls back to a name parsed from the backup file path only when the feature lookup returns
     * null.
     */
    public static String getBRItemAppName(Context context, BRItem item) {
        String appName = Utils.getFeatureName(context, item.packageName, item.feature);
        if (appName == null) {
            // use the feature name as title
            appName = Utils.getFeatureNameFromBakFileName(item.bakFilePath);
        }
        return appName;
    }

    /**
     * True only for feature 1 or 2 of com.android.contacts or com.android.mms, the same four pairs
     * that updateItemTotalSize fills from StorageFileLoader counts.
     */
    public static boolean isMmsContactsApp(String packagename, int feature) {
        if ("com.android.contacts".equals(packagename) && (feature == 1 || feature == 2))
            return true;
        if ("com.android.mms".equals(packagename) && (feature == 1 || feature == 2))
            return true;

        return false;

    }

    /**
     * For the contact and message features totalSize becomes a record count, not a byte size, and
     * it becomes 0 when the data cannot come from this device; any other item keeps its totalSize
     * unchanged.
     */
    public static void updateItemTotalSize(Context context, BRItem item) {
        if ("com.android.mms".equals(item.packageName)) {
            if (!Utils.isPkgExist(context.getPackageManager(), "com.android.mms")) {
                item.totalSize = 0;
                return;
            }
        }
        if ("com.android.contacts".equals(item.packageName)) {
            if (!Utils.isPkgExist(context.getPackageManager(), "com.android.contacts")) {
                item.totalSize = 0;
                return;
            }
        }

        // This item is zeroed only when both it and com.android.mms are installed; if
        // com.android.mms is missing, its size is left as it was.
        if ("com.google.android.apps.messaging".equals(item.packageName)) {
            if (Utils.isPkgExist(context.getPackageManager(), "com.android.mms")) {
                if (Utils.isPkgExist(context.getPackageManager(), "com.google.android.apps.messaging")) {
                    item.totalSize = 0;
                    return;
                }
            }
        }

        // The feature number picks the counter: com.android.mms 1 uses getAllSmsCount and 2 uses
        // getAllMmsCount, com.android.contacts 2 uses getAllContactCount and 1 uses
        // getAllCallCount. Example: an mms item with feature 2 gets the MMS count.
        if ("com.android.mms".equals(item.packageName) && 1 == item.feature) {
            item.totalSize = StorageFileLoader.getAllSmsCount(context);
            LogUtils.d(TAG, "短信的数量为:" + item.totalSize);
        } else if ("com.android.mms".equals(item.packageName) && 2 == item.feature) {
            item.totalSize = StorageFileLoader.getAllMmsCount(context);
            LogUtils.d(TAG, "彩信的数量为:" + item.totalSize);
        } else if ("com.android.contacts".equals(item.packageName) && 2 == item.feature) {
            item.totalSize = StorageFileLoader.getAllContactCount(context);
            LogUtils.d(TAG, "联系人的数量为:" + item.totalSize);
        } else if ("com.android.contacts".equals(item.packageName) && 1 == item.feature) {
            item.totalSize = StorageFileLoader.getAllCallCount(context);
            LogUtils.d(TAG, "通话记录的数量为:" + item.totalSize);
        }
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static boolean isTelephonyDisabled() {
        // Reads the ro.radio.noril system property, which counts as false when unset.
        return SystemProperties.getBoolean("ro.radio.noril", false);
    }
    /**
     * Non-tablets always give false. On a tablet, a package in the Customization pad list gives
     * true; otherwise, when telephony is disabled, the Customization RIL list decides. Example: a
     * tablet with ro.radio.noril true and a package only in the RIL list gives true.
     */
    public static boolean isPadDisableApps(String packageName) {
        if (!Build.IS_TABLET) {
            return false;
        } else {
            if (Customization.isPadDisableApp(packageName)) {
                return true;
            } else if (isTelephonyDisabled()){
                return Customization.isRilDisableApp(packageName);
            }
        }
        return false;
    }

    private static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Time of the previous isFastClick call, shared by every caller in the process.
     */
    private static long sLastClickTime = 0;

    /**
     * True when the previous call was at most 500 ms ago; the current time is always stored, so
     * every tap in a steady burst is reported as fast. Example: calls at 1000 and 1400 ms make the
     * second true, and a third at 2000 ms gives false. Math.abs also treats a clock set back by
     * under 500 ms as fast.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        boolean result = Math.abs(time - sLastClickTime) <= MIN_CLICK_DELAY_TIME;
        sLastClickTime = time;
        return result;
    }

    /**
     * Used together with isLargeScreen by supportRotateForFoldDevice; the property defaults to 0.
     */
    public static boolean isFold() {
        return SystemProperties.getInt("persist.sys.muiltdisplay_type", 0) == 2;
    }


    /**
     * Compares only the size bits of screenLayout against SCREENLAYOUT_SIZE_LARGE, so an XLARGE
     * configuration gives false.
     */
    public static boolean isLargeScreen(Configuration configuration) {
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
               Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when at least one activity resolves the intent; null arguments, or any exception from
     * the query, give false.
     */
    public static boolean isIntentActivityExist(Context context, Intent intent) {
        boolean result = false;
        if (context == null || intent == null) {
            return result;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (list != null && list.size() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the open-enter and open-exit animation ids from the theme's windowAnimationStyle, as
     * first and second; each is -1 when the theme does not define it. Both ids are read before
     * recycle, after which the TypedArray must not be used.
     */
    public static Pair<Integer, Integer> getSystemDefaultEnterAnim(Activity activity) {
        TypedArray activityTypedArray = activity.obtainStyledAttributes(null,
                new int[]{android.R.attr.activityOpenEnterAnimation,
                android.R.attr.activityOpenExitAnimation}, android.R.attr.windowAnimationStyle,
                0);
        int enterAnimationId = activityTypedArray.getResourceId(0, -1);
        int exitAnimationId = activityTypedArray.getResourceId(1, -1);
        activityTypedArray.recycle();
        return new Pair<>(enterAnimationId, exitAnimationId);
    }

    /**
     * Needs both the large size class and isFold; a null configuration gives false.
     */
    public static boolean supportRotateForFoldDevice(Configuration configuration) {
        if (configuration == null) {
            return false;
        }

        return isLargeScreen(configuration) && isFold();
    }

    /**
     * The disable flow waits 300 ms after the state change, then polls up to 5 more times at 300
     * ms each.
     */
    private static final int WAITING_TIME = 300;
    private static final String FORCE_FSG_NAV_BAR = "force_fsg_nav_bar";
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * 1.disablePackage
     * 2.waiting for killing process
     */
    public static void disablePackageLocked(Context context, String packageName, int userId) {
        setAppState(context, packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            userId);
        sleepQuietly(WAITING_TIME);
        // Only for the Customization WECHAT_PKG_NAME and QQ_PKG_NAME packages, the running
        // processes are checked up to 5 times for an exact match with the package name, sleeping
        // after each check that still finds it. The method returns whether or not the process
        // ends, so the caller's thread blocks for at most about 1.8 s (300 + 5 × 300 ms).
        if (Customization.WECHAT_PKG_NAME.equals(packageName) || Customization.QQ_PKG_NAME.equals(
            packageName)) {
            int count = 0;
            while (count++ < MAX_RETRY_COUNT) {
                if (isProcessExist(context, packageName)) {
                    LogUtils.w(TAG, "process: " + packageName + " still exits, waiting!!!");
                    sleepQuietly(WAITING_TIME);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Changes the enabled state through the package manager returned by AppGlobals, with the
     * caller's package passed as the source. An uninstalled package is left alone. An ENABLED
     * request is skipped unless the current state is exactly COMPONENT_ENABLED_STATE_DISABLED, so
     * a package in the default or user-disabled state is not touched. Failures are logged, not
     * thrown.
     */
    public static void setAppState(Context context, String packageName, int targetState,
        int userId) {
        if (!isAppInstalled(context, packageName)) {
            return;
        }
        if (targetState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            PackageManager pm = context.getPackageManager();
            int currentState = pm.getApplicationEnabledSetting(packageName);
            if (currentState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                LogUtils.i(TAG,
                    String.format("skip setAppState, %s targetState: %d currentState: %s",
                        packageName, targetState, currentState));
                return;
            }
        }
        LogUtils.i(TAG, "setAppState :" + packageName + " state:" + targetState);
        try {
            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            Object packageManagerObj = ReflectUtil.callStaticObjectMethod(appGlobalsClass,
                "getPackageManager", new Class[] {});
            if (packageManagerObj == null) {
                LogUtils.e(TAG, "PackageManager is null!");
                return;
            }
            // The set call happens only when the package manager reports the package available;
            // the cast unboxes the reflective result.
            boolean isPackageAvailable = (boolean) ReflectUtil.callObjectMethod(packageManagerObj,
                "isPackageAvailable", new Class[] {String.class, int.class}, packageName, 0);
            if (isPackageAvailable) {
                ReflectUtil.callObjectMethod(packageManagerObj, "setApplicationEnabledSetting",
                    new Class[] {String.class, int.class, int.class, int.class, String.class},
                    packageName, targetState, 0, 0, context.getPackageName());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "setAppState failed: ", e);
        }
    }

    /**
     * An interrupt ends the sleep early and is printed, not rethrown, and Thread.sleep has already
     * cleared the thread's interrupt flag by then.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing ActivityManager or a null process list counts as not running.
     */
    public static boolean isProcessExist(Context ctx, String processName) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        if (lists == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : lists) {
            if (processName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVoiceCapable(Context context) {
        // Non-tablets always count as voice capable; tablets count only when ro.radio.noril is
        // false or unset. The context is not read.
        return !Build.IS_TABLET || !SystemProperties.getBoolean("ro.radio.noril", false);
    }

    public static void fullGc() {
        // Pending finalizers run before the collection request, so objects they release can be
        // reclaimed by it.
        System.runFinalization();
        System.gc();
    }

    public static boolean needHideBrokenScreen(Context context) {
        // True on a tablet that does not have com.android.mms installed.
        return Build.IS_TABLET && !isAppInstalled(context, "com.android.mms");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null or empty name gives false without a lookup; NameNotFoundException leaves info
        // null, which also gives false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
        return info != null;
    }

    public static boolean isInFullWindowGestureMode(Context context) {
        // Only the value 1 counts, and a missing setting reads as 0.
        return Settings.Global.getInt(context.getContentResolver(), FORCE_FSG_NAV_BAR, 0) == 1;
    }

    /**
     * A targetState of COMPONENT_ENABLED_STATE_DISABLED suspends the package and then force-stops
     * it; any other state unsuspends it. The contact and telephony providers are never touched,
     * and uninstalled packages are skipped. An ENABLED request is skipped when the package is not
     * suspended now. Nothing changes below API level 29 (Q), because currentState stays false
     * there and the suspend branch is not entered.
     */
    public static void setAppSuspend(Context context, String packageName, int targetState,
        int userId) {
        // not suspend the providers of contact and call-log
        if (packageName.equals("com.android.providers.contacts") || packageName.equals(
            "com.android.providers.telephony")) {
            LogUtils.i(TAG, "skip setAppSuspend, packageName = " + packageName);
            return;
        }
        if (!Utils.isAppInstalled(context, packageName)) {
            return;
        }
        if (targetState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            PackageManager pm = context.getPackageManager();
            boolean currentState = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    // If the package is gone by now, currentState stays false and the request is
                    // skipped.
                    currentState = pm.isPackageSuspended(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.e(TAG, "get suspend state NameNotFound " + packageName);
                }
            }
            if (!currentState) {
                LogUtils.i(TAG,
                    String.format("skip setAppSuspend, %s targetState: %d currentState: %s",
                        packageName, targetState, currentState));
                return;
            }
        }
        LogUtils.i(TAG, "setAppSuspend :" + packageName + " state:" + targetState);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (targetState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    setAppSuspended(context, packageName, true);
                    forceStopPackage(context, packageName);
                } else {
                    setAppSuspended(context, packageName, false);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "setAppSuspend failed: ", e);
        }
    }

    /**
     * Reaches PackageManager.setPackagesSuspended by reflection, using the overload that takes
     * String[], boolean, two PersistableBundles and a SuspendDialogInfo. Suspending builds a
     * SuspendDialogInfo through its nested Builder, with the set_app_suspend string as its
     * message. Unsuspending passes null for the bundles and the dialog info. Reflection errors
     * reach the caller, and setAppSuspend catches them.
     */
    public static void setAppSuspended(Context context, String packageName, boolean suspend)
        throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        PackageManager pm = context.getPackageManager();
        Class<?> pmClass = PackageManager.class;
        Class<?> suspendClass = Class.forName("android.content.pm.SuspendDialogInfo");
        Method method = pmClass.getDeclaredMethod("setPackagesSuspended",
                new Class[]{String[].class, boolean.class, PersistableBundle.class, PersistableBundle.class, suspendClass});
        method.setAccessible(true);
        if (suspend) {
            Class<?> suspendBuilderClass = ReflectUtils.getChildClass("android.content.pm.SuspendDialogInfo", "Builder");
            Object obj = ReflectUtils.getConstructor(suspendBuilderClass, new Class[]{}, new Object[] {});
            if (suspendBuilderClass != null) {
                Method setMessageMethod = suspendBuilderClass.getMethod("setMessage", String.class);
                obj = setMessageMethod.invoke(obj, context.getResources().getString(R.string.set_app_suspend));
                Method buildMethod = suspendBuilderClass.getMethod("build");
                obj = buildMethod.invoke(obj);
                method.invoke(pm, new String[]{packageName}, suspend, null, null, obj);
            }
        } else {
            method.invoke(pm, new String[]{packageName}, suspend, null, null, null);
        }
        LogUtils.d(TAG, "setAppSuspended " + suspend);
    }

    /**
     * Reaches ActivityManager.forceStopPackage by reflection; any failure, including one thrown
     * inside the call, is printed and swallowed.
     */
    public static void forceStopPackage(Context context, String packageName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            Method method = am.getClass().getMethod("forceStopPackage", String.class);
            method.setAccessible(true);
            //调用 forceStopPackage(包名)
            method.invoke(am, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty set counts as 32-bit compatible. Otherwise the result is true when some
     * entry is a suffix of armeabi, x86 or armeabi-v7a, so the exact folder names match. Example:
     * {"arm64-v8a"} gives false here and true in isApk64.
     */
    public static boolean isApk32(Set<String> abis) {
        if (abis == null || abis.isEmpty()) {
            return true;
        } else {
            for (String abi : abis) {
                if ("armeabi".endsWith(abi) || "x86".endsWith(abi) || "armeabi-v7a".endsWith(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test against arm64-v8a, x86_64 and mips64. Example: an APK whose only native folder is
     * armeabi-v7a gives false here.
     */
    public static boolean isApk64(Set<String> abis) {
        if (abis == null || abis.isEmpty()) {
            return true;
        } else {
            for (String abi : abis) {
                if ("arm64-v8a".endsWith(abi) || "x86_64".endsWith(abi) || "mips64".endsWith(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each .so file under lib/, the text between the first and last slash is added, so
     * lib/arm64-v8a/libfoo.so adds arm64-v8a. Entries containing ../ are skipped. An APK with no
     * .so files gives an empty set, which isApk32 and isApk64 both accept; an archive that cannot
     * be read gives null.
     */
    public static Set<String> getABIsFromApk(String apkPath) {
        try (ZipFile apkFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = apkFile.entries();
            Set<String> supportedABIs = new HashSet<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                if (entryName.contains("../")) {
                    continue;
                }
                if (entryName.startsWith("lib/") && !entry.isDirectory() && entryName.endsWith(
                    ".so")) {
                    String supportedABI = entryName.substring(entryName.indexOf("/") + 1,
                        entryName.lastIndexOf("/"));
                    supportedABIs.add(supportedABI);
                }
            }
            return supportedABIs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a dialog that cannot be cancelled, and returns true, only when Build.IS_MIUI is true
     * and the backup service reports it is busy. A null context gives false, and so does a failed
     * idle query, because idle defaults to true.
     */
    public static boolean serviceNotIdleDialog(Context context) {
        if (context == null) {
            return false;
        }

        boolean isBackupServiceIdle = true;
        try {
            isBackupServiceIdle = BackupManager.getBackupManager(context).isServiceIdle();
        } catch (RemoteException e) {
            LogUtils.e(TAG, "error message=" + e);
        }
        LogUtils.w(TAG, "isBackupManagerIdle " + isBackupServiceIdle);
        // check if the service is in use
        if (!Build.IS_MIUI || isBackupServiceIdle) {
            return false;
        }

        String runningPackage = null;
        runningPackage = BackupManager.getBackupManager(context.getApplicationContext()).getCurrentRunningPackage();
        LogUtils.d(TAG, "runningPackage " + runningPackage);

        String summary = null;
        // The message names the app now being processed when its label resolves; an unknown
        // package or an empty label falls back to the generic cannot_use_mi_backup_summary text.
        if (runningPackage != null) {
            try {
                PackageManager pm = context.getPackageManager();
                String appName = pm.getApplicationLabel(pm.getApplicationInfo(runningPackage,
                        PackageManager.GET_META_DATA)).toString();
                // if failed to get the appName, we show the default tips
                if (!TextUtils.isEmpty(appName)) {
                    summary = String.format(
                            context.getResources().getString(R.string.cannot_use_backup_summary),
                            appName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.d(TAG, "Package is not found");
            }
        }

        if (summary == null) {
            summary = context.getResources().getString(R.string.cannot_use_mi_backup_summary);
        }

        // The only button is neutral and has no listener, so all it does is close the dialog.
        AlertDialog dialog =
                new AlertDialog.Builder(context,
                        miuix.appcompat.R.style.AlertDialog_Theme_DayNight).setCancelable(
                        false).setTitle(R.string.cannot_use_backup_title).setMessage(
                        summary).setNeutralButton(R.string.user_know_button_text, null).create();
        dialog.show();
        return true;
    }

    /**
     * First non-zero navigation bar height seen by getNavigationBarHeight, kept for the life of
     * the process and used when later insets report zero.
     */
    public static int navigationHeight = 0;

    /**
     * Returns the bottom margin that keeps target above the navigation bar and, on the insets
     * path, also sets it on target, whose layout params must be LinearLayout.LayoutParams. A null
     * activity returns marginBottom. A positive result from the API 35 path wins. Next, when
     * getNavigationVisible is true, the plain margin is returned and target is left as it was.
     * Otherwise the root navigation-bar insets decide.
     */
    public static int getNavigationBarHeight(Activity activity, View target, int marginBottom) {
        if (activity == null) {
            return marginBottom;
        }
        int marginBottomSDK35 = getMarginBottomSDK35(activity, target, marginBottom);
        if (marginBottomSDK35 > 0) {
            return marginBottomSDK35;
        }
        if (getNavigationVisible(activity)) {
            return marginBottom;
        }
        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(
                activity.findViewById(android.R.id.content));
        int currentNavigationHeight = navigationHeight;
        WindowInsetsCompat wic;
        if (windowInsetsCompat != null) {
            wic = windowInsetsCompat;
            int top = wic.getInsets(WindowInsetsCompat.Type.navigationBars()).top;
            int bottom = wic.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // The absolute difference of top and bottom is used, so a bottom bar of 48 px with top
            // 0 gives 48; with marginBottom 16 the method returns 64.
            int newValue = top - bottom;
            int absValue = Math.abs(newValue);
            if (absValue > 0) {
                currentNavigationHeight = absValue;
                if (navigationHeight == 0) {
                    navigationHeight = absValue;
                }
            }
        }
        if (target != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)target.getLayoutParams();
            layoutParams.bottomMargin = currentNavigationHeight + marginBottom;
            target.setLayoutParams(layoutParams);
        }
        return currentNavigationHeight + marginBottom;
    }

    /**
     * On API 35 and above, installs a listener that, on every insets dispatch, sets target's
     * bottom margin to the system-bar and cutout bottom inset plus the margin, ignoring
     * visibility. It then returns the MiuixUIUtils navigation bar height plus the margin straight
     * away. Below API 35 it returns 0 and leaves target alone, which sends getNavigationBarHeight
     * to its other checks.
     */
    private static int getMarginBottomSDK35(Activity activity, View target, int marginBottomFinal) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (target != null) {
                target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(view);
                        if (windowInsetsCompat == null) {
                            return windowInsets;
                        }
                        Insets in = windowInsetsCompat.getInsetsIgnoringVisibility(
                                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)target.getLayoutParams();
                        layoutParams.bottomMargin = in.bottom + marginBottomFinal;
                        target.setLayoutParams(layoutParams);
                        // The insets are returned unchanged, so the rest of the dispatch still
                        // sees them.
                        return windowInsets;
                    }
                });
            }
            return MiuixUIUtils.getNavigationBarHeight(activity) + marginBottomFinal;
        }
        return 0;
    }

    /**
     * The framework integer is looked up by name at runtime, and only the value 0 gives true.
     */
    private static boolean getNavigationVisible(Context context) {
        int interactionMode;
        int resourceId = context.getResources().getIdentifier("config_navBarInteractionMode",
                "integer", "android");
        interactionMode = context.getResources().getInteger(resourceId);
        return interactionMode == 0;
    }

    /**
     * The QQ_PKG_NAME package is checked first, then WECHAT_PKG_NAME. Each counts only when the
     * caller's flag is set, the package is installed now, and its external data folder in
     * StorageManagerCompat exists with at least one entry. listFiles is null-checked because it
     * returns null on an I/O error.
     */
    public static boolean wechatQQhasInstalledAndUsed(Context context, boolean isQQInstalled,
        boolean isWXinstalled) {

        if (isQQInstalled && AppUtils.isAppInstalled(context, Customization.QQ_PKG_NAME)) {
            File dir = new File(StorageManagerCompat.EXTERNAL_ANDROID_DATA_QQ);
            if (dir.exists() && dir.isDirectory() && dir.listFiles() != null && dir.listFiles()
                .length > 0) {
                return true;
            }
        }

        if (isWXinstalled && AppUtils.isAppInstalled(context, Customization.WECHAT_PKG_NAME)) {
            File dir = new File(StorageManagerCompat.EXTERNAL_ANDROID_DATA_WECHAT);
            if (dir.exists() && dir.isDirectory() && dir.listFiles() != null && dir.listFiles()
                .length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps that bitmap in
     * an Icon, so the drawable needs a positive intrinsic width and height.
     */
    public static Icon drawableToIcon(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return Icon.createWithBitmap(bitmap);
    }
}
