/*
 * Turns the soft access point on or off and reads its state through WifiManager methods found by
 * reflection. setWifiApEnabled first tries setWifiApEnabled(WifiConfiguration, boolean). It falls
 * back to startSoftAp or stopSoftAp only when that method does not exist. Any other failure ends
 * at false without trying the fallback.
 */
package miui.wifi.ap.impl.hacker.reflector;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the hidden soft-AP methods of WifiManager by reflection. Where the platform lacks them
 * or refuses, setWifiApEnabled returns false and getWifiApState returns -1.
 */
public class WifiManagerReflector {
    private static final String TAG = "WifiManagerReflector";

    /** WifiManager.WIFI_AP_STATE_DISABLED and WIFI_AP_STATE_ENABLED. */
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    public static boolean setWifiApEnabled(WifiManager manager, WifiConfiguration config, boolean enabled) {
        try {
            Method m = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The reflected Boolean is unboxed here. A null return would throw
            // NullPointerException, which the RuntimeException branch turns into false.
            return (Boolean) m.invoke(manager, config, enabled);
        } catch (NoSuchMethodException e) {
            return setSoftApEnabled(manager, config, enabled);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.d(TAG, "setWifiApEnabled: " + e);
            return false;
        }
    }

    /**
     * Newer platforms start and stop the soft AP with startSoftAp and stopSoftAp instead.
     */
    private static boolean setSoftApEnabled(WifiManager manager, WifiConfiguration config, boolean enabled) {
        try {
            // stopSoftAp takes no arguments, so the configuration is passed only when enabling.
            Object done = enabled
                    ? WifiManager.class.getMethod("startSoftAp", WifiConfiguration.class).invoke(manager, config)
                    : WifiManager.class.getMethod("stopSoftAp").invoke(manager);
            return (Boolean) done;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.d(TAG, "setWifiApEnabled: " + e);
            return false;
        }
    }

    public static int getWifiApState(WifiManager manager) {
        try {
            Method m = WifiManager.class.getMethod("getWifiApState");
            return (Integer) m.invoke(manager);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.d(TAG, "getWifiApState: " + e);
            // -1 lies outside the two state constants above, so callers can tell a failed read
            // from a real state.
            return -1;
        }
    }
}
