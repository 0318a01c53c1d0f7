/*
 * Builds and updates the backup and restore notifications, all on one low-importance channel that
 * init creates once per process. Each method that creates a Notification.Builder stores it in the
 * static mBuilder. The update methods later rewrite that last builder with the progress from
 * NASBackupDataCenter and repost it under NOTIFICATION_ID_WORKING. getIntent picks the tap target:
 * a plain component intent, a settings embed deep link on large screens, or an external deep-link
 * page for one connection type. The build methods wrap that target in a PendingIntent, adding
 * task-result extras where needed.
 */
package com.miui.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.local.LocalHomeActivity;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASHomeActivity;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.usb.UsbHomeActivity;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.DensityUtil;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.LogUtils;

import java.lang.reflect.Method;

public class NotificationUtils {

    /**
     * These notification IDs borrow string resource IDs, which are unique per resource, so the
     * seven IDs never collide.
     */
    public static final int NOTIFICATION_ID_WAITING = R.string.auto_backup;  // fake id
    public static final int NOTIFICATION_ID_SUSPEND = R.string.auto_backup_all_user_apps;  // fake id
    public static final int NOTIFICATION_ID_WORKING = R.string.apps_and_data_item_desc;  // fake id
    public static final int NOTIFICATION_ID_FINISH = R.string.apps_item_desc;  // fake id
    public static final int NOTIFICATION_ID_SELECTING = R.string.app_name;  // fake id
    public static final int NOTIFICATION_ID_UNBIND = R.string.auto_backup_only_wifi;  // fake id
    public static final int NOTIFICATION_ID_NAS_APP = R.string.auto_backup_choose;  // fake id

    private static final String ACTION_PROGRESS = "miui.intent.backup.PROGRESS_PAGE_ACTIVITY";
    private static final String ACTION_LOCAL_HOME = "miui.intent.backup.LOCAL_HOME_ACTIVITY";
    private static final String ACTION_NAS_HOME = "miui.intent.backup.NAS_HOME_ACTIVITY";
    private static final String ACTION_USB_HOME = "miui.intent.backup.USB_HOME_ACTIVITY";
    /**
     * Shared builder of the most recent notification. createNotification and
     * buildNasAppWorkingNotification replace it; the update methods, buildWaitingNotification and
     * the suspend and cancel builders read it. It is null until one of the replacing methods first
     * runs.
     */
    private static Notification.Builder mBuilder;

    /**
     * Passed to the reflected NotificationChannel constructor; the value 2 equals the platform's
     * low importance level, so the channel posts without sound.
     */
    private static final int IMPORTANCE_LOW = 2;
    private final static String NOTIFICATION_CHANNEL_ID = "com.miui.backup";
    /**
     * Becomes true after the first channel attempt, even if that attempt failed and was logged, so
     * init does its work at most once per process.
     */
    private static boolean sHasInit = false;
    private static final String TAG = "NotificationUtils";

    /**
     * Synchronized so two threads posting their first notification at the same time cannot both
     * create the channel. Each method that creates a builder calls this first.
     */
    private synchronized static void init(Context context) {
        if (sHasInit) {
            return;
        }
        createNotificationChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name));
        sHasInit = true;
    }

    private static void createNotificationChannel(NotificationManager notificationManager,
                                                  String notificationChannelId,
                                                  String notificationChannelName) {
        // NotificationChannel exists only above N_MR1, that is from API 26, so it is created
        // through reflection. Any failure is logged and swallowed, and later notifications are
        // then posted without a registered channel.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            try {
                Class<?> notificationChannel = Class.forName("android.app.NotificationChannel");
                Object channel = notificationChannel.getConstructor(String.class, CharSequence.class,
                        int.class).newInstance(notificationChannelId,
                        notificationChannelName, IMPORTANCE_LOW);
                Method createNotificationChannel = NotificationManager.class.getMethod(
                        "createNotificationChannel",
                        notificationChannel);
                createNotificationChannel.invoke(notificationManager, channel);
            } catch (Exception e) {
                LogUtils.e(TAG, "createNotificationChannel", e);
            }
        }
    }

    /**
     * Uses the same reflection for Builder.setChannelId. From API 26 a notification must name a
     * channel to be shown, so every built notification is tied to NOTIFICATION_CHANNEL_ID.
     */
    private static void setChannelId(Notification.Builder builder, String channelId) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            try {
                Method mSetChannelId = Notification.Builder.class.getMethod("setChannelId", String.class);
                mSetChannelId.invoke(builder, channelId);
            } catch (Exception e) {
                LogUtils.e(TAG, "setChannelId error.", e);
            }
        }
    }

    /**
     * Rewrites the last built notification as a running task. The title and label follow
     * BackupApp.mIsBackupTask, and the text puts the percentage after the label, or before it on
     * right-to-left layouts. For example, a backup at progress 42 reads "<label> : 42%", or "42% :
     * <label>" in RTL. If no notification has been built yet, the method returns without posting.
     */
    public static void updateTaskNotificationProgress(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int title = BackupApp.mIsBackupTask ? R.string.notification_backup_content : R.string.notification_restore_content;
        int titleContent = BackupApp.mIsBackupTask ? R.string.notif_backup_title : R.string.notif_restore_title;
        if (mBuilder == null) {
            return;
        }
        mBuilder.setContentTitle(context.getString(titleContent));
        String titleName = context.getString(title);
        String content;
        if (Utils.isRtl(context)) {
            content = NASBackupDataCenter.getInstance().getTaskProgress() + "% : " + titleName;
        } else {
            content = titleName + " : " + NASBackupDataCenter.getInstance().getTaskProgress() + "%";
        }
        mBuilder.setContentText(content);
        // The maximum is 100 and the bar is not indeterminate, so getTaskProgress is treated as a
        // percentage.
        mBuilder.setProgress(100, NASBackupDataCenter.getInstance().getTaskProgress(), false);
        // Posting under NOTIFICATION_ID_WORKING replaces whatever notification that ID currently
        // shows.
        notificationManager.notify(NOTIFICATION_ID_WORKING, mBuilder.build());
    }

    /**
     * Auto-backup variant: the text is only the percentage, for example "42%", and the title, icon
     * and tap target stay as the last builder set them. It reads mBuilder without a null check, so
     * a notification must have been built first.
     */
    public static void updateAutoBackupNotificationProgress(Context context) {
        mBuilder.setContentText(NASBackupDataCenter.getInstance().getTaskProgress() + "%");
        mBuilder.setProgress(100, NASBackupDataCenter.getInstance().getTaskProgress(), false);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_WORKING, mBuilder.build());
    }

    /**
     * Resolves the resource IDs and delegates to the String overload. A description of 0 becomes
     * an empty string, which the delegate treats as no content text; its own init call then
     * returns early.
     */
    public static Notification createNotification(Context context, int title, int description,
                                                  PendingIntent pendingIntent, boolean autoCancel) {
        init(context);
        return createNotification(context, context.getString(title),
                description == 0 ? "" : context.getString(description),
                pendingIntent, autoCancel);
    }

    /**
     * Creates a fresh builder, stores it in mBuilder and builds it, so later update calls edit
     * this notification. It locks the class, the same lock as init. A null or empty description
     * leaves the content text unset.
     */
    public static synchronized Notification createNotification(Context context, String title, String description,
                                                               PendingIntent pendingIntent, boolean autoCancel) {
        init(context);
        mBuilder = new Notification.Builder(context);
        // International builds use a separate small-icon resource.
        if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
            mBuilder.setSmallIcon(R.drawable.notifi_small_icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.new_icon);
        }
        mBuilder.setContentTitle(title);
        if (!TextUtils.isEmpty(description)) {
            mBuilder.setContentText(description);
        }
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(autoCancel);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            setChannelId(mBuilder, NOTIFICATION_CHANNEL_ID);
        }
        return mBuilder.build();
    }

    /**
     * Builds the working notification for tasks started from an external app. Tapping it opens
     * that app's backup page through a fixed deep-link URI. The small icon is that package's
     * application icon, or this app's icon when the package is missing or its drawable is null. It
     * also replaces mBuilder and starts at "0%", so the update methods move its progress.
     */
    public static Notification buildNasAppWorkingNotification(Context context) {
        init(context);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("xiaomi_station://detail?page=XMApplicationBackupPage"));
        // SINGLE_TOP reuses the target activity if it is already on top instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PackageManager pm = context.getPackageManager();
        mBuilder = new Notification.Builder(context);
        Drawable drawable = null;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.xiaomi.station", 0);
            drawable = applicationInfo.loadIcon(pm);

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "name not found exception", e);
            drawable = context.getDrawable(R.drawable.new_icon);
        }
        if (drawable == null) {
            mBuilder.setSmallIcon(R.drawable.new_icon);
        } else {
            // Converted to an Icon because setSmallIcon accepts a resource ID or an Icon, not a
            // Drawable.
            Icon icon = AppUtils.drawableToIcon(drawable);
            mBuilder.setSmallIcon(icon);
        }
        // FLAG_IMMUTABLE is used without FLAG_UPDATE_CURRENT, so an existing equivalent
        // PendingIntent with request code 0 is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentTitle(context.getString(R.string.nas_notification_title));
        mBuilder.setContentText("0%");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            setChannelId(mBuilder, NOTIFICATION_CHANNEL_ID);
        }
        return mBuilder.build();
    }

    /**
     * While the NAS transfer service is running, started by the external app or marked in the
     * saved preference, the current builder is rebuilt unchanged. That keeps a running task's
     * title and progress from being replaced by the waiting text. If no builder exists yet, it
     * falls through and creates a new waiting notification.
     */
    public static Notification buildWaitingNotification(Context context, Class activity) {
        if (NASTransferService.isNASTransferServiceRunningByNASApp(context)
                || NASTransferService.isNASServiceWorkingFromPreference(context)) {
            if (mBuilder != null) {
                return mBuilder.build();
            }
        }
        Intent intent = getIntent(context, activity);
        return createNotification(context, context.getString(R.string.backup_notification_title),
                null, PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                false);
    }

    /**
     * Error codes 11, 12 and 18 each pick a reason line, and 18 has tablet and phone variants. Any
     * other code leaves the reason empty, so the notification shows only a title.
     */
    public static Notification buildSuspendNotification(Context context, Class activity,
                                                        int errCode) {
        String resson = "";
        if (errCode == 11) {
            resson = context.getString(R.string.notification_device_disconnect_content);
        } else if (errCode == 12) {
            resson = context.getString(R.string.notification_low_memory_content);
        } else if (errCode == 18) {
            resson = context.getString(miui.os.Build.IS_TABLET
                    ? R.string.nas_task_progress_item_low_memory_error_pad
                    : R.string.nas_task_progress_item_low_memory_error_phone);
        }
        int title = BackupApp.mIsBackupTask ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title;
        Intent intent = getIntent(context, activity);
        // The extras carry the progress-page title resource, the backup or restore flag and the
        // NAS flag; EXTRA_TYPE is fixed at 6, as in the cancel and finish builders.
        intent.putExtra(ExtraIntent.EXTRA_TITLE, title);
        intent.putExtra(ExtraIntent.EXTRA_IS_BACKUP, BackupApp.mIsBackupTask);
        intent.putExtra(ExtraIntent.IS_NAS_BACKUP, true);
        intent.putExtra(ExtraIntent.EXTRA_TYPE, 6);
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent gets
        // these extras, since extras are not compared. The newest task state therefore wins.
        Notification notification = createNotification(context,
                context.getString(BackupApp.mIsBackupTask ? R.string.notification_backup_suspend : R.string.notification_restore_suspend),
                resson,
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                false);
        // The progress goes onto the shared builder after the notification was built, so it shows
        // in later rebuilds from mBuilder, such as buildWaitingNotification or the update methods.
        mBuilder.setProgress(100, NASBackupDataCenter.getInstance().getTaskProgress(), false);
        return notification;
    }

    /**
     * Returns the tap target for an activity class. A class other than the four mapped to implicit
     * actions gets a plain explicit intent, returned early without the isNotification extra.
     */
    public static Intent getIntent(Context context, Class activity) {
        String action = null;
        if (activity.equals(ProgressPageActivity.class)) {
            action = ACTION_PROGRESS;
        } else if (activity.equals(LocalHomeActivity.class)) {
            action = ACTION_LOCAL_HOME;
        } else if (activity.equals(NASHomeActivity.class)) {
            action = ACTION_NAS_HOME;
        } else if (activity.equals(UsbHomeActivity.class)) {
            action = ACTION_USB_HOME;
        } else {
            return new Intent(context, activity);
        }
        // A large screen means a smallest width of at least 600 dp, a tablet build, or
        // DeviceUtils.isFoldNoFlip(). For example, a 720 dp screen qualifies and a 400 dp phone
        // does not.
        boolean isLargeScreen = DensityUtil.getSwDp(context) >= 600 || miui.os.Build.IS_TABLET || DeviceUtils
                .isFoldNoFlip();
        Intent intent = null;
        // Connection type 1 overrides the layout check and always opens the external deep-link
        // page.
        if (DistFileClientService.getInstance().mConnectType == 1) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("xiaomi_station://detail?page=XMApplicationBackupPage"));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (!isLargeScreen || TextUtils.isEmpty(action)) {
            intent = new Intent(context, activity);
        } else {
            // On large screens the target opens through the settings embed deep link. The inner
            // intent holds only the implicit action and is passed as an intent-scheme URI extra.
            // For example, ProgressPageActivity on a 720 dp screen with connection type 0 wraps
            // ACTION_PROGRESS.
            Intent innerIntent = new Intent(action);
            intent = new Intent("android.settings.SETTINGS_EMBED_DEEP_LINK_ACTIVITY");
            intent.replaceExtras(innerIntent);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("android.provider.extra.SETTINGS_EMBEDDED_DEEP_LINK_INTENT_URI",
                    innerIntent.toUri(
                        Intent.URI_INTENT_SCHEME));
        }
        // Marks the launch as coming from a notification; callers add their own extras on top of
        // this one.
        intent.putExtra("isNotification", true);
        return intent;
    }

    /**
     * Builds the end-of-task notification. Codes 11, 12, 18 and 19 each choose a reason line, and
     * getFinishNotificationTitle turns those codes and 3 into a failed title. For connection types
     * 1 and 2, tapping opens the external deep-link page without result extras. Otherwise the
     * result-page intent carries the last state, stage and error code.
     */
    public static Notification buildCancelNotification(Context context,
                                                       Class activity, int lastTaskState,
                                                       int lastStage, int lastErrCode) {
        String resson = "";
        if (lastErrCode == 11) {
            resson = context.getString(R.string.notification_wifi_disconnect_content);
        } else if (lastErrCode == 12) {
            resson = context.getString(R.string.notification_low_memory_content);
        } else if (lastErrCode == 18) {
            resson = context.getString(miui.os.Build.IS_TABLET
                    ? R.string.nas_low_storage_pad_title
                    : R.string.nas_low_storage_phone_title);
        } else if (lastErrCode == 19) {
            resson = context.getString(R.string.notification_unbind_account_content);
        }
        int progressTitle = BackupApp.mIsBackupTask ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title;
        int title = getFinishNotificationTitle(BackupApp.mIsBackupTask, lastErrCode);
        String finishTitle = context.getResources().getString(title);
        PendingIntent pendingIntent = null;
        if (DistFileClientService.getInstance().mConnectType == 1
                || DistFileClientService.getInstance().mConnectType == 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("xiaomi_station://detail?page=XMApplicationBackupPage"));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                    .FLAG_IMMUTABLE);
        } else {
            Intent intent = getIntent(context, activity);
            // The "action" extra is an extra, not the Intent's action. The three extra_last_* keys
            // are literal strings, so the reading page must use the same spellings.
            intent.putExtra("action", "com.miui.backup.activity.ACTION_VIEW_BRRESULT");
            intent.putExtra(ExtraIntent.EXTRA_TITLE, progressTitle);
            intent.putExtra(ExtraIntent.EXTRA_IS_BACKUP, BackupApp.mIsBackupTask);
            intent.putExtra(ExtraIntent.EXTRA_TYPE, 6);
            intent.putExtra("extra_last_task_state", lastTaskState);
            intent.putExtra("extra_last_workingstage", lastStage);
            intent.putExtra("extra_last_errcode", lastErrCode);
            intent.putExtra(ExtraIntent.IS_NAS_BACKUP, true);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE);
        }
        // autoCancel is true here, so the notification disappears when tapped, unlike the finish
        // notification.
        Notification notification = createNotification(context,
                finishTitle,
                resson, pendingIntent, true);
        // As in buildSuspendNotification, the progress lands on the shared builder after building.
        mBuilder.setProgress(100, NASBackupDataCenter.getInstance().getTaskProgress(), false);
        return notification;
    }

    /**
     * Always builds a fresh notification, even while a NAS transfer runs, unlike
     * buildWaitingNotification. Its builder then becomes mBuilder for the update methods.
     */
    public static Notification buildWorkingNotification(Context context, Class activity) {
        Intent intent = getIntent(context, activity);
        return createNotification(context, context.getString(R.string.backup_notification_title),
                null, PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                false);
    }

    /**
     * Uses the same tap-target logic and extras as buildCancelNotification. The title is only the
     * backup or restore word and the text is the completion title, whatever lastErrCode is. The
     * notification does not auto-cancel.
     */
    public static Notification buildFinishNotification(Context context, Class activity,
                                                       int lastTaskState, int lastStage, int lastErrCode) {
        int title = BackupApp.mIsBackupTask ? R.string.notif_backup_complete_title : R.string.notif_restore_complete_title;
        int progressTitle = BackupApp.mIsBackupTask ? R.string.nas_backup_progress_title : R.string.nas_restore_progress_title;
        int titleContent = BackupApp.mIsBackupTask ? R.string.backup : R.string.restore;
        PendingIntent pendingIntent = null;
        if (DistFileClientService.getInstance().mConnectType == 1
                || DistFileClientService.getInstance().mConnectType == 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("xiaomi_station://detail?page=XMApplicationBackupPage"));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                    .FLAG_IMMUTABLE);
        } else {
            Intent intent = getIntent(context, activity);
            intent.putExtra("action", "com.miui.backup.activity.ACTION_VIEW_BRRESULT");
            intent.putExtra(ExtraIntent.EXTRA_TITLE, progressTitle);
            intent.putExtra(ExtraIntent.EXTRA_IS_BACKUP, BackupApp.mIsBackupTask);
            intent.putExtra(ExtraIntent.EXTRA_TYPE, 6);
            intent.putExtra("extra_last_task_state", lastTaskState);
            intent.putExtra("extra_last_workingstage", lastStage);
            intent.putExtra("extra_last_errcode", lastErrCode);
            intent.putExtra(ExtraIntent.IS_NAS_BACKUP, true);
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return createNotification(context, context.getString(titleContent),
                context.getString(title),
                pendingIntent, false);
    }

    /**
     * The PendingIntent does not use FLAG_UPDATE_CURRENT, so an existing matching one with request
     * code 0 keeps its earlier extras.
     */
    public static Notification buildNasAppNotification(Context context, Class activity) {
        Intent intent = getIntent(context, activity);
        return createNotification(context, context.getString(R.string.backup_notification_title),
                null, PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE), false);
    }

    /**
     * Uses the unbind-account string as the title and sets no content text.
     */
    public static Notification buildNasBackupFailedNotification(Context context, Class activity) {
        Intent intent = getIntent(context, activity);
        return createNotification(context, context.getString(R.string.notification_unbind_account_content),
                null, PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE), false);
    }

    /**
     * Codes 19, 11, 12, 18 and 3 give a failed title; any other code, including 0, gives the
     * completion title. For example, a backup with code 12 gets backup_failed, and a restore with
     * code 0 gets notif_restore_complete_title.
     */
    private static int getFinishNotificationTitle(boolean isBackup, int errcode) {
        if (errcode == 19
                || errcode == 11
                || errcode == 12
                || errcode == 18
                || errcode == 3) {
            return isBackup ? R.string.backup_failed : R.string.restore_failed;
        }
        return isBackup ? R.string.notif_backup_complete_title :
                R.string.notif_restore_complete_title;
    }
}
