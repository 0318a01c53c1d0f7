/*
 * Two static helpers wrap TelephonyManager calls so that any failure becomes a plain false: a SIM
 * check, and a mobile-data switch invoked by reflection.
 */
package miui.wifi.ap.impl.hacker.reflector;

import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches TelephonyManager members that need reflection or privileges. Failures read as "no SIM"
 * and "not changed".
 */
public class TelephonyManagerReflector {
    private static final String TAG = "TelephonyManagerReflector";

    public static boolean hasIccCard(TelephonyManager manager) {
        try {
            // A null manager short-circuits to false before hasIccCard is ever called.
            return manager != null && manager.hasIccCard();
        } catch (RuntimeException e) {
            Log.d(TAG, "hasIccCard: " + e);
            return false;
        }
    }

    public static boolean setMobileEnabled(TelephonyManager manager, boolean enabled) {
        try {
            Method m = TelephonyManager.class.getMethod("setDataEnabled", boolean.class);
            // True means setDataEnabled was invoked without throwing; the resulting data state is
            // not read back.
            m.invoke(manager, enabled);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.d(TAG, "setMobileEnabled: " + e);
            return false;
        }
    }
}
