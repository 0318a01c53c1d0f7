/*
 * Stops tethering of a given type through ConnectivityManager's stopTethering, which is looked up
 * by reflection on every call.
 */
package miui.wifi.ap.impl.hacker.reflector;

import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the hidden tethering methods of ConnectivityManager by reflection; returns false where
 * the platform refuses.
 */
public class ConnectivityManagerReflector {
    private static final String TAG = "ConnectivityManagerReflector";

    /**
     * type 0 is ConnectivityManager.TETHERING_WIFI.
     */
    public static boolean stopTethering(ConnectivityManager manager, int type) {
        try {
            Method m = ConnectivityManager.class.getMethod("stopTethering", int.class);
            // Exceptions thrown inside stopTethering arrive wrapped in InvocationTargetException
            // and are caught below. True only means the call returned, not that tethering stopped.
            m.invoke(manager, type);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.d(TAG, "stopTethering: " + e);
            return false;
        }
    }
}
