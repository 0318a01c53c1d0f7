/*
 * Computes the answer at most once per process and caches it in a static field under the class
 * lock.
 */
package com.miui.backup.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Tells whether the device is a low-performance (low-memory) one, on which the lists skip
 * costly work. Read once: a device with the low-RAM flag or less than 4 GB of memory counts.
 */
public class LowMemoryUtils {
    private static final String TAG = "LowMemoryUtils";
    private static final long LOW_MEMORY_KB = 4L * 1024 * 1024;

    /**
     * Null means not computed yet; after the first call the value never changes.
     */
    private static Boolean sIsLowPerformance;

    private LowMemoryUtils() {
    }

    public static synchronized boolean isLowPerformanceDevice() {
        if (sIsLowPerformance == null) {
            long totalKb = getTotalMemoryKb();
            // The memory test runs only when the total is known: a MemTotal of 3891234 kB is below
            // 4194304 kB, so the device counts as low; a failed read gives -1, and only the flag
            // decides.
            sIsLowPerformance = android.os.SystemProperties.getBoolean("ro.config.low_ram", false)
                    || (totalKb > 0 && totalKb < LOW_MEMORY_KB);
        }
        return sIsLowPerformance;
    }

    private static long getTotalMemoryKb() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit from a line like "MemTotal:  3891234 kB", leaving
                    // 3891234, the size in kB.
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtils.w(TAG, "can't read total memory", e);
        }
        return -1;
    }
}
