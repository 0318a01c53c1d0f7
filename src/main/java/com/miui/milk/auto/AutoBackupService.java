/*
 * Performs an automatic backup each time it is started, by starting and binding CloudBackupService
 * and handing it the cloud app list once connected. The connection callback stores the service
 * reference, triggers runBackup, then stops this service so onDestroy unbinds. A run is skipped
 * when no network is available, when the Wi-Fi-only setting is on and Wi-Fi is missing, or while
 * the cloud service already has a task running.
 */
package com.miui.milk.auto;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miui.milk.common.AppInfo;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;

public class AutoBackupService extends Service {
    /**
     * This flag is set only once a connection is made, so doUnbindService skips unbinding when
     * binding never completed.
     */
    private boolean mIsBoundCloud;

    private CloudBackupService mCloudService;
    private ServiceConnection mCloudConnection = new ServiceConnection() {
        public void onServiceConnected(
                ComponentName className,
                IBinder binder) {
            CloudBackupService.CloudBinder cloudBinder = (CloudBackupService.CloudBinder) binder;
            mCloudService = cloudBinder.getService();
            Log.i("AutoBackupService", "cloud service bounded ");
            mIsBoundCloud = true;
            // The backup starts here because the service reference exists only after the
            // connection is made. Once it is handed off, this service stops, and onDestroy
            // unbinds, so the next start binds anew and is connected again.
            runBackup();
            stopSelf();
        }

        public void onServiceDisconnected(
                ComponentName className) {
            // The bound flag is left set here, so onDestroy still unbinds the connection.
            mCloudService = null;
            Log.i("AutoBackupService", "cloud service unbounded ");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Other components cannot bind to this service; it only accepts start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        doUnbindService(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("AutoBackupService", "on start AutoBackupService");
        doBindService(this);
        // Each start command binds again. START_STICKY asks the system to restart the service if
        // it is killed before the backup is handed off.
        return START_STICKY;
    }

    private void runBackup() {
        Log.i("AutoBackupService", "run auto backup action");
        if (SysHelpers.isNetworkAvailable(this)) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // With the Wi-Fi-only setting off, which is its default, any available network is
            // enough; with it on, a missing Wi-Fi connection skips this run.
            if ((prefs.getBoolean("auto_backup_only_wifi", false))
                    && (!SysHelpers.isWifiAvailable(this))) {
                Log.i("AutoBackupService", "auto backup only wifi but no wifi");
            } else {
                // An existing task is not interrupted; this run is dropped rather than queued.
                if ((mCloudService == null)
                        || (mCloudService.taskIsRunning())) {
                    return;
                }
                ArrayList<AppInfo> cloudApps = SysHelpers
                        .getCloudApp(this);
                mCloudService.runAutoBackup(cloudApps);
            }
        }
    }

    void doBindService(Context context) {
        Intent localIntent = new Intent(context, CloudBackupService.class);
        // The service is started first because bindService with flags 0 does not create it, so
        // binding only attaches to the running instance.
        context.startService(localIntent);
        Intent intent = new Intent().setClass(context,
                CloudBackupService.class);
        context.bindService(intent, mCloudConnection, 0);
    }

    void doUnbindService(Context context) {
        if (mIsBoundCloud) {
            context.unbindService(mCloudConnection);
            mIsBoundCloud = false;
        }
    }
}
