/*
 * Declares a scanner whose listener, given at start, hears of access points appearing and
 * disappearing, each parsed as a CustomSsid, until stop.
 */
package miui.wifi.ap;

import miui.wifi.ap.ssid.CustomSsid;

/**
 * Watches Wi-Fi scan results for receiving hosts' access points.
 */
public interface WifiApScanner {
    interface Listener {
        void onApFound(CustomSsid ssid);

        void onApLost(CustomSsid ssid);
    }

    void start(Listener listener);

    void stop();
}
