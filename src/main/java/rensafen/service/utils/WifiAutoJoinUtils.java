/*
 * Runs a one-time cleanup of the system set of Wi-Fi SSIDs excluded from auto-connect. The set's
 * size is always reported to a statistics interface, and a set of more than four entries is
 * emptied. A flag in default shared preferences marks the cleanup as done, so later calls do
 * nothing.
 */
package rensafen.service.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.MiuiSettings;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashSet;

public class WifiAutoJoinUtils {

    public static final String TAG = "RensaFen:WifiAutoJoinUtils";

    private static final int MAX_DISABLED_WIFI_AUTO_JOIN_NUM = 4;

    private static final String KEY_WIFI_AUTO_JOIN_RESTORED = "wifi_auto_join_restored";

    public static void restoreWifiAutoJoinDisabledByRensaFen(Context context) {
        if (!IsWifiAutoJoinRestored(context)) {
            HashSet<String> disableWifiSet = MiuiSettings.System.getDisableWifiAutoConnectSsid(context);
            int disabledWifiAutoJoinNum = disableWifiSet.size();
            //upload statistics: disabled auto join wifi num
            MiStatInterface.recordNumericPropertyEvent("auto_join", "disabled_wifi_auto_join_num", disabledWifiAutoJoinNum);
            // Example: five excluded SSIDs exceed the limit of four, and the whole set is cleared,
            // not only the extra one; four or fewer are left as they are.
            if (disabledWifiAutoJoinNum > MAX_DISABLED_WIFI_AUTO_JOIN_NUM) {
                Log.i(TAG, "current disable wifi auto join num is : " + disabledWifiAutoJoinNum);
                disableWifiSet.clear();
                MiuiSettings.System.setDisableWifiAutoConnectSsid(context, disableWifiSet);
                MiStatInterface.recordCountEvent("auto_join", "enabled_wifi_auto_join");
            }
            // The flag is set even when nothing was cleared, so the size check runs only once
            // until the app's preferences are cleared.
            setWifiAutoJoinRestored(context, true);
        }
    }

    private static void setWifiAutoJoinRestored(Context context, boolean isRestored) {
        Log.i(TAG, "setWifiAutoJoinRestored = " + isRestored);
        // commit writes synchronously, so the flag is stored before the method returns.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean(KEY_WIFI_AUTO_JOIN_RESTORED, isRestored).commit();
    }

    private static boolean IsWifiAutoJoinRestored(Context context) {
        boolean isWifiAutoJoinRestored = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(KEY_WIFI_AUTO_JOIN_RESTORED, false);
        Log.i(TAG, "isWifiAutoJoinRestored = " + isWifiAutoJoinRestored);
        return isWifiAutoJoinRestored;
    }

}
