/*
 * Records Wi-Fi, hotspot, mobile data and connected-network state before a session and puts them
 * back afterwards, as one process-wide object. save takes the snapshot only while no role is held
 * and then tags it with the caller's role. restore acts only for that same role, turns the hotspot
 * off and then resets the object. Calls must pair save and restore with matching roles. Because
 * restore clears the singleton, the next getInstance builds a fresh one.
 */
package rensafen.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import miui.wifi.ap.impl.hacker.reflector.ConnectivityManagerReflector;
import miui.wifi.ap.impl.hacker.reflector.TelephonyManagerReflector;
import miui.wifi.ap.impl.hacker.reflector.WifiManagerReflector;

public class SystemState {
    private static final String TAG = "SystemState";

    private static SystemState instance = null;
    private static Object classLock = SystemState.class;
    private WifiManager wfManager;
    private ConnectivityManager connectManager;
    private TelephonyManager tpyManger;
    private boolean wifiEnabled;
    private boolean wifiApEnabled;
    private boolean dataEnabled;
    private boolean saveMobileData;
    private RoleType roleType = RoleType.UNKNOWN;
    /**
     * -1 means no network was recorded; restore reconnects only when this is 0 or more.
     */
    private int networkId = -1;
    private Context context;

    public enum RoleType {
        UNKNOWN, SENDER, RECEIVE
    }

    private SystemState(Context context) {
        this.context = context;
        wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        tpyManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static SystemState getInstance(Context context) {
        synchronized (classLock) {
            if (instance == null) {
                // The context is kept as passed, not replaced by the application context.
                instance = new SystemState(context);
            }
            return instance;
        }
    }

    public void save(SystemState.RoleType role) {
        save(false, role);
    }

    /**
     * [If you want to recover the mobile network, you should save it first! ]
     *
     * @param saveMobileData whether to save the mobile network
     */
    public void save(boolean saveMobileData, SystemState.RoleType role) {
        Log.d(TAG, "save");
        // Only the first save of a session takes the snapshot. A later save with another role just
        // replaces the role, so restore then answers to the newer role and the first snapshot is
        // kept.
        if (roleType == RoleType.UNKNOWN) {
            wifiEnabled = wfManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
            // 13: wifi AP enabled
            wifiApEnabled = WifiManagerReflector.getWifiApState(wfManager) == 13;
            // A network id is recorded only when Wi-Fi was on at save time.
            if (wifiEnabled && wfManager.getConnectionInfo() != null) {
                networkId = wfManager.getConnectionInfo().getNetworkId();
            }

            dataEnabled = isMobileEnable();
            this.saveMobileData = saveMobileData;
        }

        roleType = role;
        Log.d(TAG, "save wifiEnabled:" + wifiEnabled);
        Log.d(TAG, "save wifiApEnabled:" + wifiApEnabled);
        Log.d(TAG, "save mobile data:" + dataEnabled);
    }

    public boolean isMobileEnable() {
        return connectManager.getMobileDataEnabled();
    }

    public void restore(SystemState.RoleType role) {
        restore(true, role);
    }

    /**
     * [Mobile data is only restored if it was saved with save(true, role) ]
     *
     * @param enabledMobileData not used
     */
    public void restore(boolean enabledMobileData, SystemState.RoleType role) {
        Log.d(TAG, "restore");

        // A restore for a role other than the one last saved does nothing. This includes SENDER or
        // RECEIVE when nothing was saved, since roleType is then UNKNOWN.
        if (roleType != role) {
            return;
        }

        // Wi-Fi on/off is set back only on API level 23 and below; newer releases skip this step.
        if (Build.VERSION.SDK_INT <= 23 && wfManager.isWifiEnabled() != wifiEnabled) {
            wfManager.setWifiEnabled(wifiEnabled);
        }

        if (networkId >= 0) {
            wfManager.enableNetwork(networkId, true);
        }

        // Mobile data is switched back on only if save(true, role) saw it on and it is now off; it
        // is never switched off here.
        if (saveMobileData && dataEnabled && !isMobileEnable()) {
            TelephonyManagerReflector.setMobileEnabled(tpyManger, true);
            Log.d(TAG, "restore data:" + dataEnabled);
        }

        // The hotspot is switched off on every restore that passes the role check, whatever
        // wifiApEnabled recorded; the call used depends on the API level.
        if (Build.VERSION.SDK_INT <= 23) {
            WifiManagerReflector.setWifiApEnabled(wfManager, null, false);
        } else {
            ConnectivityManagerReflector.stopTethering(connectManager, 0);
        }

        Log.d(TAG, "restore wifiEnabled:" + wifiEnabled);
        Log.d(TAG, "restore wifiApEnabled:" + wifiApEnabled);

        // Clearing the singleton and the service handles means this object must not be used again;
        // getInstance builds a new one.
        instance = null;
        context = null;
        wfManager = null;
        connectManager = null;
        tpyManger = null;
        roleType = SystemState.RoleType.UNKNOWN;

    }
}
