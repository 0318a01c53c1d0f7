/*
 * Runs the receiving host in access-point mode. doStart saves the receive role, builds a WPA-PSK
 * hotspot configuration from the host info and device capabilities, turns the hotspot on and then
 * starts the XMPP server; each failure undoes the steps before it. doStop undoes the same steps in
 * reverse order. The started flag guards both methods, so a repeated call returns early with code
 * 3 or 4; 0 means success and 5 a failed start. Incoming XMPP requests reach onReceived, which
 * handles one action itself and passes the rest to the base host.
 */
package rensafen.device.host.impl;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import rensafen.service.utils.SystemState;
import rensafen.typedef.receiver.HostInfo;
import miui.common.DeviceCapabilities;
import miui.wifi.ap.impl.hacker.reflector.WifiManagerReflector;
import miui.wifi.ap.ssid.CustomSsid;
import miui.xmpp.XmppServer;
import miui.xmpp.XmppServerFactory;
import miui.xmpp.message.Iq;

/**
 * Makes this phone reachable through its own Wi-Fi access point: the AP's name carries the host
 * info (CustomSsid), and senders that join it reach the XMPP server at getApAddress(), where
 * ApServiceDiscover looks for it. AP_START or AP_START_ERROR tells the outcome of doStart.
 */
public class ApHostImpl extends BaseDeviceHost {
    private static final String TAG = "ApHostImpl";

    /**
     * Host and port of a host's XMPP server on its access point: 192.168.43.1:8181, or the
     * "host:port" that the system property rensafen.ap.address gives (such as this machine's
     * loopback).
     */
    public static String[] getApAddress() {
        return System.getProperty("rensafen.ap.address", "192.168.43.1:8181").split(":");
    }

    private static int getXmppPort() {
        // Parses the second part, 8181 by default; a port that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(getApAddress()[1]);
    }

    private WifiManager wifiManager;
    /**
     * True only between a successful doStart and the next doStop; it keeps either method from
     * running twice in a row.
     */
    private boolean started = false;

    public ApHostImpl(Context context, HostInfo hostInfo, EventListener listener) {
        super(context, hostInfo, listener);
        // The server is created in the constructor already; doStart creates it again only if the
        // field is null at that point.
        this.xmppServer = XmppServerFactory.create(this, getXmppPort());
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public int doStart() {
        Log.d(TAG, "doStart");
        if (started) {
            Log.d(TAG, "already started");
            return 3;
        }
        // The role is saved before the hotspot is touched, so every failure path below has to
        // restore it.
        SystemState.getInstance(context).save(SystemState.RoleType.RECEIVE);
        DeviceCapabilities caps = new DeviceCapabilities();
        caps.setVisibleEveryOne(true);
        caps.setFileStore(true);
        // These flags are encoded into the SSID together with the host info; 5G support comes from
        // the Wi-Fi hardware.
        caps.setSupportWifi5G(wifiManager.is5GHzBandSupported());
        CustomSsid ssid = CustomSsid.create(hostInfo, caps);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid.getSsid();
        config.preSharedKey = ssid.getPassword();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        if (xmppServer == null) {
            xmppServer = XmppServerFactory.create(this, getXmppPort());
        }
        // The hotspot comes up before the server starts listening; if it fails, nothing else has
        // been started yet, so only the role is restored.
        if (!WifiManagerReflector.setWifiApEnabled(wifiManager, config, true)) {
            Log.d(TAG, "setWifiApEnabled failed: " + ssid.getSsid());
            SystemState.getInstance(context).restore(SystemState.RoleType.RECEIVE);
            onEvent(Event.AP_START_ERROR);
            return 5;
        }
        // If the server does not start, the hotspot that is already on is switched off before the
        // role is restored, which leaves the phone as it was before the call.
        if (!xmppServer.start()) {
            Log.d(TAG, "xmppServer start failed");
            WifiManagerReflector.setWifiApEnabled(wifiManager, null, false);
            SystemState.getInstance(context).restore(SystemState.RoleType.RECEIVE);
            onEvent(Event.AP_START_ERROR);
            return 5;
        }
        started = true;
        onEvent(Event.AP_START);
        return 0;
    }

    @Override
    public int doStop() {
        Log.d(TAG, "doStop");
        if (!started) {
            Log.d(TAG, "already stopped");
            return 4;
        }
        // Copies the field into a local so that the null check and stop act on the same reference.
        XmppServer server = xmppServer;
        if (server != null) {
            server.stop();
        }
        // The hotspot goes down after the server has stopped, and then the role saved in doStart
        // is restored.
        WifiManagerReflector.setWifiApEnabled(wifiManager, null, false);
        SystemState.getInstance(context).restore(SystemState.RoleType.RECEIVE);
        started = false;
        onEvent(Event.AP_STOP);
        return 0;
    }

    @Override
    public int setStatus(String status) {
        // Only logs the status; the value is not kept, and 0 is always returned.
        Log.d(TAG, String.format("setStatus: %s", status));
        return 0;
    }

    /**
     * A sender that moved to the 5G band tells so with "swiched_wifi_5g"; the download then
     * continues there. Everything else is handled as by any host.
     */
    @Override
    public void onReceived(XmppServer server, String ip, int port, Iq iq) {
        if ("swiched_wifi_5g".equals(iq.getAction())) {
            onEvent(Event.AP_SWITCHED_WIFI_5G);
            return;
        }
        super.onReceived(server, ip, port, iq);
    }
}
