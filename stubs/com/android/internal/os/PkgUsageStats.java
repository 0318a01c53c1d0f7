// Stand-in for the framework's removed com.android.internal.os.PkgUsageStats: a package's launch count, usage time and last resume time per component.
package com.android.internal.os;

import java.util.HashMap;
import java.util.Map;

public class PkgUsageStats {
    public String packageName;
    public int launchCount;
    public long usageTime;
    public Map<String, Long> componentResumeTimes;

    public PkgUsageStats(String pkgName, int count, long time, Map<String, Long> lastResumeTimes) {
        packageName = pkgName;
        launchCount = count;
        usageTime = time;
        componentResumeTimes = new HashMap<>(lastResumeTimes);
    }
}
