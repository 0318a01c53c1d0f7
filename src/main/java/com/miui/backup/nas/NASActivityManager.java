/*
 * Tracks open activities in a static list. When the last tracked activity other than the progress
 * page is removed, it schedules a NAS disconnect 500 ms later, which runs only if BackupApp then
 * reports no foreground activity. Adding any activity clears every pending callback on the shared
 * main-thread handler, which is how a scheduled disconnect gets called off.
 */
package com.miui.backup.nas;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.miui.backup.BackupApp;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;

public class NASActivityManager {
    private static final String TAG = "NASActivityManager";
    /**
     * The list keeps duplicates: if one activity is added twice, remove drops only the first
     * match, so the list stays non-empty and no disconnect is scheduled.
     */
    private static final List<Activity> sActivityList = new LinkedList();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void addActivity(Activity activity) {
        LogUtils.d(TAG, "addActivity" + activity.getLocalClassName());
        sActivityList.add(activity);
        // Example: activity A is removed at t=0, which empties the list and posts the disconnect;
        // activity B added at t=200 ms drops that callback here, so no disconnect occurs.
        handler.removeCallbacksAndMessages(null);
    }

    public static void removeActivity(Activity activity) {
        LogUtils.d(TAG, "removeActivity" + activity.getLocalClassName());
        sActivityList.remove(activity);
        // Removing the progress page never schedules a disconnect, even when it leaves the list
        // empty.
        if (activity.getLocalClassName().equals("activity.ProgressPageActivity")) {
            LogUtils.d(TAG, "remove ProgressPageActivity ,and return ");
        } else if (sActivityList.isEmpty()) {
            // Disconnect from the NAS once no activity is left in the foreground
            handler.postDelayed(new Runnable() {
                public void run() {
                    // This counter is read when the callback runs, 500 ms later, so a foreground
                    // activity counted by BackupApp but never added here still prevents the
                    // disconnect.
                    if (BackupApp.mForegroundActivityCounts <= 0) {
                        DistFileClientService.getInstance().nasDisconnect();
                    }
                }
            }, 500);
        }
    }
}
