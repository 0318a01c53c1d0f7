/*
 * Runs the scheduled automatic backup as a JobScheduler job in one of two modes, local or NAS,
 * chosen by AutoBackup.getNasBackupTask. onStartJob first runs the checks in
 * checkPreStartAutoBackupService. For NAS, it then configures the shared DistFileClientService
 * instance and starts and binds NASTransferService with the chosen package items. For local, it
 * hands a list of BRItem to BRService.startBackupCommand instead. The actual work runs in those
 * services, so the job reports itself finished at once and reschedules. The static helpers keep
 * one pending job per ID and read the enabled flags, hour, minute and date from AutoBackup on each
 * call.
 */
package com.miui.backup.auto;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.SysUtils;
import com.miui.backup.Utils;
import com.miui.backup.bean.BRServiceDataHolder;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.service.BRItem;
import com.miui.backup.service.BRService;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.winzipaes.EncryptPassword;

import java.util.ArrayList;
import java.util.List;

public class AutoBackupService extends JobService {
    private static final String TAG = "Backup:AutoBackupService";

    /**
     * Separate IDs keep the local and NAS jobs independent, so cancelling or replacing one leaves
     * the other scheduled.
     */
    public static final int JOB_ID_AUTO_BACKUP = 101;
    private static final int JOB_ID_NAS_AUTO_BACKUP = 103;

    /**
     * getAutoBackupItems walks dataset indices from 0 up to MAX_DATASET_INDEX, and index 1 is the
     * only one that can expand to all user apps.
     */
    private static final int INDEX_USER_APP = 1;
    private static final int MAX_DATASET_INDEX = INDEX_USER_APP;

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtils.w(TAG, "AutoBackupService onStartJob");

        if (!checkPreStartAutoBackupService()) {
            return false;
        }
        boolean nasAutoBackupTaskFlag = AutoBackup.getNasBackupTask(this);

        LogUtils.w(TAG, "AutoBackupService start backup command");
        BRServiceDataHolder.getInstance().clearState();
        if (nasAutoBackupTaskFlag) {
            // The NAS task needs both a device ID and a device name; if either is missing, the job
            // stops before any service is touched.
            LogUtils.d(TAG, "bind nas autoBackupItems");
            // auto-backup task will not start if deviceId is null
            String nasAutoBackupDeviceId = AutoBackup.getNasAutoBackupDeviceId(this);
            String nasAutoBackupDeviceName = AutoBackup.getNasAutoBackupDeviceName(this);
            if (TextUtils.isEmpty(nasAutoBackupDeviceId) || TextUtils.isEmpty(nasAutoBackupDeviceName)) {
                LogUtils.d(TAG, "nas auto backup: deviceId or deviceName is empty");
                return false;
            }

            // The singleton is registered, given the device ID and name, initialized, and only
            // then given connect type 2. The BackupApp static flags are set before the transfer
            // service is started.
            DistFileClientService.getInstance().registerDistFileClientService();
            LogUtils.e(TAG, "auto bindNasTransferService deviceId: " + nasAutoBackupDeviceId);
            DistFileClientService.getInstance().setDeviceId(nasAutoBackupDeviceId);
            DistFileClientService.getInstance().mDeviceName = nasAutoBackupDeviceName;
            DistFileClientService.getInstance().initDistFileClientService();
            DistFileClientService.getInstance().mConnectType = 2;
            BackupApp.mIsAutoBackup = true;
            BackupApp.mIsBackupTask = true;

            ArrayList<TaskItem> autoBackupItems = getNASAutoBackupItems(this);
            for (int i = 0; i < autoBackupItems.size(); i++) {
                LogUtils.d(TAG, "bind nas autoBackupItems: " + autoBackupItems.get(i).packageName);
            }

            // Start NASTransferService
            startForegroundService(new Intent(this, NASTransferService.class));

            // The service is started in the foreground and then bound, with the items carried as
            // intent extras. A failed bind is only logged, and the job still reschedules below.
            if (!bindNASTransferService(false, true, autoBackupItems)) {
                LogUtils.e(TAG, "auto bindNasTransferService failed");
            }

        } else {
            // Don't backup if we're already busy
            boolean busy = NASTransferService.isNASServiceWorkingFromPreference(this)
                    || BRService.isServiceWorkingFromPreference(this);
            if (busy) {
                return false;
            }

            ArrayList<BRItem> autoBackupItems = getAutoBackupItems(this);
            // Whether the backup is encrypted follows the EncryptPassword setting at the moment
            // the job runs.
            BRService.startBackupCommand(this, autoBackupItems, EncryptPassword.isEnableEncrypt(this), true, 1, true);
        }

        // Schedule the next run
        scheduleAutobackupJob(this);

        // Returning false tells JobScheduler that no work remains on this job, because the backup
        // now runs in the services started above.
        return false;
    }


    /**
     * Checks run in this order: the package required for NAS, the enabled switch, Wi-Fi for NAS,
     * then battery and busy state for NAS. A local task only goes through the enabled check. Any
     * failure returns false, so onStartJob exits without rescheduling.
     */
    private boolean checkPreStartAutoBackupService() {
        boolean isNASAutoBackupTask = AutoBackup.getNasBackupTask(this);
        if (isNASAutoBackupTask && !AppUtils.isAppInstalled(this, "com.xiaomi.station")) {
            LogUtils.e(TAG, "com.xiaomi.station is not installed, return");
            return false;
        }

        if (!autoBackupEnabled(isNASAutoBackupTask)) {
            return false;
        }

        if (!isWifiEnabled(this) && isNASAutoBackupTask) {
            return false;
        }

        // Low battery or a running NAS transfer cancels the NAS job outright, writes 1 as the
        // backup date and updates the NAS settings, rather than just skipping this one run.
        if ((NASBackupUtils.lowBattery(this) || NASTransferService.isNASServiceWorkingFromPreference(this))
                && isNASAutoBackupTask) {
            cancelNASAutoBackupJob(this);
            AutoBackup.setAutoBackupDate(BackupApp.getAppContext(), 1);
            AutoBackup.updateNASBackupSettings(BackupApp.getAppContext());
            return false;
        }

        return true;
    }

    /**
     * Reports whether a Wi-Fi network is available, not whether it is connected. A missing
     * ConnectivityManager counts as no Wi-Fi.
     */
    private boolean isWifiEnabled(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * A disabled switch also cancels the matching job, so the schedule stops firing until
     * something reschedules it.
     */
    private boolean autoBackupEnabled(boolean isNASAutoBackupTask) {
        boolean enabled;
        if (isNASAutoBackupTask) {
            enabled = AutoBackup.getNASAutoBackupEnabled(this);
            if (!enabled) {
                LogUtils.w(TAG, "nas auto backup is disable!");
                AutoBackupService.cancelNASAutoBackupJob(this);
                return false;
            }
        } else {
            enabled = AutoBackup.getAutoBackupEnabled(this);
            if (!enabled) {
                LogUtils.w(TAG, "auto backup is disable!");
                AutoBackupService.cancelAutobackupJob(this);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an intent with the backup flag, the item list and the save-instance flag, then binds
     * with BIND_AUTO_CREATE. items must be an ArrayList, because it is cast for
     * putParcelableArrayListExtra. Both connection callbacks only log. The method returns the
     * result of bindService.
     */
    private boolean bindNASTransferService(boolean isSaveInstance,
                                           boolean isBackup, List<TaskItem> items) {
        // auto nas service

        ServiceConnection nasServiceConnection;
        Intent intent = new Intent(this,
                NASTransferService.class);
        LogUtils.d(TAG, "bind NASTransferService in BackupProvider");
        intent.putExtra("extra_is_backup", isBackup);
        intent.putParcelableArrayListExtra("extra_items", (ArrayList<? extends Parcelable>) items);
        intent.putExtra("extra_save_instance", isSaveInstance);
        nasServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.d(TAG, "bind NASTransferService success !!!");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.d(TAG, "bind NASTransferService failed !!!");
            }
        };
        boolean isSuccessBind = bindService(intent, nasServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (!isSuccessBind) {
            LogUtils.e(TAG, "Error: bind NASTransferService failed !!!");
            return false;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks JobScheduler not to reschedule a job that was stopped.
        return false;
    }

    public static void cancelAutobackupJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID_AUTO_BACKUP);
    }

    public static void cancelNASAutoBackupJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID_NAS_AUTO_BACKUP);
    }

    /**
     * Minimum latency and override deadline are the same value, so the job runs at that moment,
     * and setPersisted keeps it across reboots. Scheduling under JOB_ID_AUTO_BACKUP replaces any
     * pending job with that ID. The logged result is 1 when it equals JobScheduler.RESULT_SUCCESS.
     */
    private static void addScheduleJob(Context context, long latencyMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_AUTO_BACKUP,
                new ComponentName(context.getPackageName(), AutoBackupService.class.getName()));
        builder.setMinimumLatency(latencyMillis);
        builder.setOverrideDeadline(latencyMillis);
        builder.setPersisted(true);
        int result = scheduler.schedule(builder.build());
        LogUtils.w(TAG, "schedule result:" + result);
    }
    /**
     * Works like addScheduleJob but under the NAS job ID, so a local and a NAS job can be pending
     * at the same time.
     */
    private static void addNASScheduleJob(Context context, long latencyMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_NAS_AUTO_BACKUP,
                new ComponentName(context.getPackageName(), AutoBackupService.class.getName()));
        builder.setMinimumLatency(latencyMillis);
        builder.setOverrideDeadline(latencyMillis);
        builder.setPersisted(true);
        int result = scheduler.schedule(builder.build());
        LogUtils.w(TAG, "schedule result:" + result);
    }

    /**
     * The job is always cancelled first, so when the switch is off or the date setting is 0,
     * nothing is left pending. Latency is the time from now to the trigger: a trigger at 02:00
     * computed at 22:00 gives 4 hours, or 14,400,000 ms.
     */
    public static void scheduleAutobackupJob(Context context) {
        LogUtils.w(TAG, "scheduleAutobackupJob");
        cancelAutobackupJob(context);

        boolean enabled = AutoBackup.getAutoBackupEnabled(context);
        if (enabled) {
            int hour = AutoBackup.getAutoBackupHour(context);
            int minute = AutoBackup.getAutoBackupMinute(context);
            int date = AutoBackup.getAutoBackupDate(context);
            LogUtils.w(TAG, "hour:" + hour + ",minute:" + minute + ",date:" + date);
            if (date == 0) {
                return;
            }

            long triggerTime = SysUtils.calculateTriggerTime(date, hour, minute);
            long latencyMillis = triggerTime - System.currentTimeMillis();
            LogUtils.w(TAG, "triggerTime:" + triggerTime + ",minLatencyMillis:" + latencyMillis);

            addScheduleJob(context, latencyMillis);
        }
    }

    /**
     * Unlike the local version, there is no check for a date of 0, and the trigger comes from
     * calculateNasTaskTriggerTime, though it reads the same hour, minute and date settings.
     */
    public static void scheduleNASAutoBackupJob(Context context) {
        LogUtils.w(TAG, "scheduleNASAutobackupJob");
        cancelNASAutoBackupJob(context);

        boolean enabled = AutoBackup.getNASAutoBackupEnabled(context);
        if (enabled) {
            int date = AutoBackup.getAutoBackupDate(context);
            int hour = AutoBackup.getAutoBackupHour(context);
            int minute = AutoBackup.getAutoBackupMinute(context);
            long triggerTime = SysUtils.calculateNasTaskTriggerTime(date, hour, minute);
            long latencyMillis = triggerTime - System.currentTimeMillis();
            LogUtils.w(TAG, "triggerTime:" + triggerTime + ",minLatencyMillis:" + latencyMillis);

            addNASScheduleJob(context, latencyMillis);
        } else {
            LogUtils.d(TAG, "switch not open");
        }
    }

    /**
     * Collects items for dataset indices 0 and 1. With the all-user-apps option, index 1 is built
     * from every installed package that Utils.isBRUserApp accepts, with feature -1 and a predicted
     * total size. Otherwise the stored list for the index is used, and a null list adds nothing.
     */
    private ArrayList<BRItem> getAutoBackupItems(Context context) {
        ArrayList<BRItem> autoBackupItems = new ArrayList<BRItem>();

        for (int index = 0; index <= MAX_DATASET_INDEX; index++) {
            ArrayList<BRItem> items = null;
            if ((index == INDEX_USER_APP)
                    && AutoBackup.isAutoBackupAllUserApp(context)) {
                items = new ArrayList<BRItem>();
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                BRItem item = null;

                for (PackageInfo pkg : packages) {
                    if (Utils.isBRUserApp(context, pkg)) {
                        item = new BRItem(Utils.getBRItemType(pkg.packageName, -1));
                        item.packageName = pkg.packageName;
                        item.feature = -1;
                        item.totalSize = Utils.predictTotalSize(pm, item.packageName);
                        items.add(item);
                    }
                }
            } else {
                items = AutoBackup.getAutoBackupPackages(context, index);
            }

            if (items != null) {
                autoBackupItems.addAll(items);
            }
        }

        return autoBackupItems;
    }
    private ArrayList<TaskItem> getNASAutoBackupItems(Context context) {
        List<String> nasAutoBackupItems = AutoBackup.getNASAutoBackupPackages(context);
        return initBackupTaskItemByPackageName(nasAutoBackupItems);
    }

    /**
     * Keeps only installed packages whose name appears in packageNames. Listed names that are not
     * installed are dropped, and the result follows the installed-package order rather than the
     * list order. Each TaskItem gets its position as its id string: "0", "1", and so on.
     */
    private ArrayList<TaskItem> initBackupTaskItemByPackageName(List<String> packageNames) {
        LogUtils.d(TAG, "initBackupTaskItemByPackageName");
        ArrayList<TaskItem> backupTaskItems = new ArrayList<>();
        PackageManager pm = BackupApp.getAppContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        ArrayList<BRItem> backupItems = new ArrayList<BRItem>();
        for (PackageInfo pkg : packages) {
            if (!packageNames.contains(pkg.packageName)) {
                continue;
            }
            BRItem item = new BRItem();
            item.type = 2;
            item.packageName = pkg.packageName;
            Pair<Long, Long> pair = Utils.getPackageSize(BackupApp.getAppContext(), pm, item.packageName, false);
            // The backup size is the sum of the two parts that getPackageSize returns, so parts of
            // 30 and 70 give 100, and the total size gets the same value.
            item.bakFileSize = pair.first + pair.second;
            item.totalSize = item.bakFileSize;
            // Apps that Customization.isSkipDataApp matches get feature 100, and all others get
            // feature 102.
            if (Customization.isSkipDataApp(pkg.packageName)) {
                item.feature = 100;
            } else {
                item.feature = 102;
            }
            backupItems.add(item);
        }
        for (int i = 0; i < backupItems.size(); i++) {
            backupTaskItems.add(new TaskItem(backupItems.get(i), String.valueOf(i)));
        }
        return backupTaskItems;
    }
}
