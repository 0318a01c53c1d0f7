/*
 * Joins a given access point as a station and later removes it, all through one WifiManager.
 * doInitialize must run first: it fetches the manager and switches Wi-Fi on, and every other
 * method uses that manager. doConnect keeps the id of the network it adds in networkId;
 * doDisconnect disables that network and doDestroy removes it, then resets the id to -1.
 */
package miui.wifi.ap.impl;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Joins a host's access point through WifiManager and waits until this phone is associated with
 * it. Codes: 0 done, 1 Wi-Fi unavailable, 2 network not accepted, 3 not joined in time.
 */
public class WifiStationImpl implements miui.wifi.ap.WifiStation {
    private static final String TAG = "WifiStationImpl";
    private static final long CONNECT_TIMEOUT_MS = 15000;
    private static final long POLL_MS = 200;

    private final Context context;
    private WifiManager wifiManager;
    /**
     * Stays -1 until addNetwork succeeds. A failed addNetwork also leaves it negative, so
     * doDisconnect and doDestroy then skip the platform calls.
     */
    private int networkId = -1;

    public WifiStationImpl(Context context) {
        this.context = context;
    }

    @Override
    public int doInitialize() {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return 1;
        }
        // setWifiEnabled is only called when Wi-Fi is off; a radio that is already on returns 0 at
        // once.
        if (!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(true)) {
            Log.d(TAG, "enable wifi failed");
            return 1;
        }
        return 0;
    }

    /**
     * WifiConfiguration reads a double-quoted SSID or key as plain text, so Home is sent as
     * "Home".
     */
    private static String quoted(String s) {
        return "\"" + s + "\"";
    }

    @Override
    public int doConnect(String ssid, String bssid, String password) {
        Log.d(TAG, String.format("doConnect: %s %s", ssid, bssid));
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(ssid);
        if (bssid != null && bssid.length() > 0) {
            config.BSSID = bssid;
        }
        if (password == null || password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = quoted(password);
        }
        networkId = wifiManager.addNetwork(config);
        if (networkId < 0 || !wifiManager.enableNetwork(networkId, true)) {
            Log.d(TAG, "network not accepted");
            return 2;
        }
        // Polls every 200 ms for up to 15 s, about 75 checks. The join counts once the current
        // connection reports the new network id, or the same SSID in the quoted form getSSID uses
        // for a text name. An interrupt ends the wait early with code 3.
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && (info.getNetworkId() == networkId || quoted(ssid).equals(info.getSSID()))) {
                return 0;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.d(TAG, "not joined in time");
        return 3;
    }

    @Override
    public int doDisconnect() {
        if (wifiManager != null && networkId >= 0) {
            wifiManager.disableNetwork(networkId);
            wifiManager.disconnect();
        }
        return 0;
    }

    @Override
    public int doDestroy() {
        if (wifiManager != null && networkId >= 0) {
            wifiManager.removeNetwork(networkId);
        }
        networkId = -1;
        return 0;
    }
}
