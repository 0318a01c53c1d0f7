// Stand-in for the platform's miuix DeviceUtils: rates the device from its memory and CPU cores.
package miuix.device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
    private static final long GB = 1024L * 1024 * 1024;

    /** 0 low end, 1 middle, 2 high end, -1 when the memory size can't be read. */
    public static int getDeviceLevel() {
        long mem = totalMemory();
        if (mem <= 0) {
            return -1;
        }
        int cores = Runtime.getRuntime().availableProcessors();
        if (mem < 4 * GB || cores < 4) {
            return 0;
        }
        return mem < 8 * GB || cores < 8 ? 1 : 2;
    }

    /** Only the maker's lite builds of stock Android are such; a device without that build is not. */
    public static boolean isLiteV1Stock() {
        return false;
    }

    private static long totalMemory() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // falls through to unknown
        }
        return -1;
    }
}
