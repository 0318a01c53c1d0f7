/*
 * Declares the station lifecycle: initialize, connect by SSID, BSSID and password, disconnect,
 * destroy.
 */
package miui.wifi.ap;

/**
 * Joins this phone to one access point as a Wi-Fi station. Each call returns 0 on success.
 */
public interface WifiStation {
    int doInitialize();

    int doConnect(String ssid, String bssid, String password);

    int doDisconnect();

    int doDestroy();
}
