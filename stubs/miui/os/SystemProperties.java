// Stand-in for the platform's miui.os.SystemProperties: reads system properties through the framework.
package miui.os;

public class SystemProperties {
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
