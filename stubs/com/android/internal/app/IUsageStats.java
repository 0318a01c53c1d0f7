// Stand-in for the framework's removed com.android.internal.app.IUsageStats: answers from the framework UsageStatsManager.
package com.android.internal.app;

import android.app.ActivityThread;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.internal.os.PkgUsageStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IUsageStats {
    /** The usage of COMPONENT's package, or null when the system keeps none for it (or the caller may not read it). */
    PkgUsageStats getPkgUsageStats(ComponentName component) throws RemoteException;

    abstract class Stub implements IUsageStats {
        /** The usage service; the old binder is gone, so the app's own UsageStatsManager answers whatever BINDER is. */
        public static IUsageStats asInterface(IBinder binder) {
            // Unlike a generated AIDL asInterface, which gives null for a null binder, this always
            // returns an object, even when BINDER is null.
            final Context context = ActivityThread.currentApplication();
            return new IUsageStats() {
                @Override
                public PkgUsageStats getPkgUsageStats(ComponentName component) {
                    UsageStatsManager manager = context == null ? null
                            : (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                    if (manager == null) {
                        return null;
                    }
                    List<UsageStats> list = manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0,
                            System.currentTimeMillis());
                    if (list == null) {
                        return null;
                    }
                    long usageTime = 0;
                    Map<String, Long> resumeTimes = new HashMap<>();
                    for (UsageStats stats : list) {
                        if (!component.getPackageName().equals(stats.getPackageName())) {
                            continue;
                        }
                        usageTime += stats.getTotalTimeInForeground();
                        Long last = resumeTimes.get(stats.getPackageName());
                        if (last == null || last < stats.getLastTimeUsed()) {
                            resumeTimes.put(stats.getPackageName(), stats.getLastTimeUsed());
                        }
                    }
                    if (resumeTimes.isEmpty()) {
                        return null;
                    }
                    // The launch count is always 0 here, whereas the framework's usage service
                    // counted the package's launches.
                    return new PkgUsageStats(component.getPackageName(), 0, usageTime, resumeTimes);
                }
            };
        }
    }
}
