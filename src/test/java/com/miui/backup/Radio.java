/*
 * Replaces WifiManager for every phone in the run with one shared list of access points.
 * startSoftAp puts an entry on AIR, and a scan broadcasts SCAN_RESULTS_AVAILABLE_ACTION and then
 * reports AIR. enableNetwork joins a network only while its SSID is on AIR. Because AIR is static,
 * an access point started in one place stays visible everywhere until stopSoftAp clears it.
 */
package com.miui.backup;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Wi-Fi radio of the phones in every run here (a host): a soft AP that one phone
 * starts is on the air for every phone's scans, a scan ends with SCAN_RESULTS_AVAILABLE as on a
 * device, and a station that enables a network on the air joins it. robolectric.properties names
 * it for all tests, as the app's singletons keep the WifiManager of the test that made them. No
 * address comes from here: the system property rensafen.ap.address points the transfer at this
 * machine's loopback.
 */
@Implements(WifiManager.class)
public class Radio extends ShadowWifiManager {
    /** The access points on the air, by SSID. */
    private static final Map<String, ScanResult> AIR = new ConcurrentHashMap<>();

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        // The BSSID, capabilities and frequency are the same for every AP, so only the SSID tells
        // them apart. A second start with the same SSID replaces the first.
        ScanResult ap = new ScanResult();
        ap.SSID = config.SSID;
        ap.BSSID = "02:00:00:00:00:01";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.frequency = 2437;
        AIR.put(config.SSID, ap);
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        // Clears every AP on AIR, not only the one this instance started, since AIR is shared.
        AIR.clear();
        return true;
    }

    @Implementation
    @Override
    protected boolean startScan() {
        // No scan takes place: the broadcast is sent at once, and receivers then read
        // getScanResults.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return true;
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        // Returns a copy, so callers get a snapshot and cannot change AIR.
        return new ArrayList<>(AIR.values());
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean accepted = super.enableNetwork(netId, attemptConnect);
        WifiConfiguration config = getWifiConfiguration(netId);
        // Configured SSIDs carry quotes, so "\"Net\"" is looked up as Net, while the quoted form
        // goes into the connection info. Without attemptConnect, or with no such AP on AIR, the
        // network is enabled but not joined.
        if (attemptConnect && config != null && AIR.containsKey(config.SSID.replace("\"", ""))) {
            WifiInfo joined = ShadowWifiInfo.newInstance();
            Shadows.shadowOf(joined).setSSID(config.SSID);
            Shadows.shadowOf(joined).setNetworkId(netId);
            setConnectionInfo(joined);
        }
        return accepted;
    }

    @Implementation
    protected boolean disconnect() {
        // A fresh WifiInfo replaces the joined one, so no SSID or network id remains.
        setConnectionInfo(ShadowWifiInfo.newInstance());
        return true;
    }
}
