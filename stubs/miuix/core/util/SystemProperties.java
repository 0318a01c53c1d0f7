// Stand-in for the platform's miuix SystemProperties: reads and writes system properties through the framework.
package miuix.core.util;

public class SystemProperties {
    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }

    public static void set(String key, boolean value) {
        android.os.SystemProperties.set(key, String.valueOf(value));
    }
}
