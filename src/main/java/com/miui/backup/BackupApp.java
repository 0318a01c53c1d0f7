package com.miui.backup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.miui.backup.service.BRItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class BackupApp extends Application {

    private static BackupApp sInstance;

    /**
     * Whether the running (or last started) task is a backup; false means a restore.
     */
    public static volatile boolean mIsBackupTask = true;
    /**
     * Whether the running task was started by the scheduled auto backup.
     */
    public static volatile boolean mIsAutoBackup;
    /**
     * App icons by package name, read from the apks of a backup.
     */
    public static final HashMap<String, Drawable> mIconMap = new HashMap<String, Drawable>();
    /**
     * The 32-bit apps of the backup being restored.
     */
    public static final ArrayList<BRItem> m32BitApps = new ArrayList<BRItem>();
    public static final ExecutorService workExecutor = Executors.newCachedThreadPool();
    /**
     * Number of this app's activities that are started (visible).
     */
    public static volatile int mForegroundActivityCounts;

    public static Context getAppContext() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new BackupAppDelegate();
    }

    private class BackupAppDelegate extends ApplicationDelegate {

        /**
         * Runs the base setup first, then initializes MiStatHelper with the application.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            sInstance = BackupApp.this;
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    mForegroundActivityCounts++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    mForegroundActivityCounts--;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
            MiStatHelper.initialize(BackupApp.this);
        }

    }
}
