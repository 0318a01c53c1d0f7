/*
 * Maps WifiP2pDevice.status codes onto an enum that adds an UNDEFINED value.
 */
package miui.wifi.p2p.impl.device;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * A Wi-Fi P2P device's state, after WifiP2pDevice.status.
 */
public enum P2pDeviceStatus {
    /**
     * UNDEFINED is declared first, so each ordinal is one more than the platform code: CONNECTED
     * is ordinal 1, while WifiP2pDevice.CONNECTED is 0. Convert through retrieveStatus, not
     * ordinal().
     */
    UNDEFINED,
    CONNECTED,
    INVITED,
    FAILED,
    AVAILABLE,
    UNAVAILABLE;

    /**
     * Codes other than WifiP2pDevice's five give UNDEFINED.
     */
    public static P2pDeviceStatus retrieveStatus(int status) {
        switch (status) {
            case WifiP2pDevice.CONNECTED:
                return CONNECTED;
            case WifiP2pDevice.INVITED:
                return INVITED;
            case WifiP2pDevice.FAILED:
                return FAILED;
            case WifiP2pDevice.AVAILABLE:
                return AVAILABLE;
            case WifiP2pDevice.UNAVAILABLE:
                return UNAVAILABLE;
            default:
                return UNDEFINED;
        }
    }
}
