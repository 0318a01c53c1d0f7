/*
 * Connects to a device in two stages: it asks over BLE for access-point details, joins that Wi‑Fi
 * network as a station, then opens an XMPP session to the IP and port in the BLE reply and passes
 * host status messages on to the listener. doGetStatus uses the same BLE connect-and-request
 * steps, but only reads one status string and then disconnects. BLE discovery is paused for the
 * length of doConnect and doGetStatus and resumed on every return path. The BLE client, the
 * station and the XMPP client live in fields across calls, and reset tears them all down,
 * including when the XMPP server drops the session.
 */
package rensafen.device.connector.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import rensafen.device.connector.DeviceConnector;
import rensafen.typedef.device.Device;
import rensafen.typedef.xmpp.HostStatus;

import miui.ble.BleClient;
import miui.ble.BleClientFactory;
import miui.ble.data.BleConnectionStatus;
import miui.ble.impl.discover.BleDiscovery;
import miui.ble.message.BleGetStatusRequest;
import miui.ble.message.BleGetStatusResponse;
import miui.ble.message.P2pInvitationRequest;
import miui.ble.message.P2pInvitationResponse;
import miui.wifi.ap.WifiStation;
import miui.wifi.ap.impl.WifiStationImpl;
import miui.xmpp.XmppClient;
import miui.xmpp.XmppClientFactory;
import miui.xmpp.XmppClientListener;
import miui.xmpp.message.Iq;
import miui.xmpp.message.Message;

/**
 * One instance serves as the connector and also as the BLE and XMPP callback target, because it
 * passes itself to both clients.
 */
public class BleP2pLegacyStationConnectorImpl implements DeviceConnector,
        BleClient.Listener, XmppClientListener {

    private static final String TAG = BleP2pLegacyStationConnectorImpl.class.getSimpleName();
    /**
     * Passed as the timeout argument to xmppClient.connect.
     */
    private static final int XMPP_TIMEOUT = 5000;
    /**
     * Maximum number of BLE connect attempts before a connect or status call gives up.
     */
    private static final int BLE_CONNECT_RETRY = 3;
    private static BleP2pLegacyStationConnectorImpl instance = null;
    private static Object classLock = BleP2pLegacyStationConnectorImpl.class;

    private DeviceConnector.Listener listener;
    private Context context;
    private WifiStation station;
    private BleClient bleClient;
    private XmppClient xmppClient;

    /**
     * Lazily creates the single shared instance under the class lock. Only the context from the
     * first call is kept; later contexts are ignored.
     */
    public static BleP2pLegacyStationConnectorImpl getInstance(Context context) {

        synchronized (classLock) {
            if (instance == null) {
                instance = new BleP2pLegacyStationConnectorImpl(context);
            }
            return instance;
        }
    }

    private BleP2pLegacyStationConnectorImpl(Context context) {

        this.context = context;
    }

    @Override
    public void setListener(DeviceConnector.Listener listener) {

        this.listener = listener;
    }

    @Override
    public String doGetStatus(Device device) {
        Log.i(TAG, "doConnect");
        BleDiscovery.getInstance().pause();

        long time_start = System.currentTimeMillis();

        String mac = null;

        // The BLE client is created on first use and then reused by later calls, because reset
        // disconnects it but leaves the field set.
        if (bleClient == null) {
            bleClient = BleClientFactory.create(context);
        }

        int result = 0;
        // Stops at the first attempt that returns 0. If all three attempts fail, result keeps the
        // last nonzero code.
        for (int i = 0; i < BLE_CONNECT_RETRY; ++i) {
            Log.d(TAG, String.format("connecting ble device (%d) ...", i));
            result = bleClient.doConnect(getBleAddress(device), this);

            if (result == 0) {
                break;
            }
        }

        // Each failure branch tears down, resumes discovery and returns null, since mac is still
        // null at that point.
        if (result != 0) {
            Log.d(TAG, "bleClient doConnect failed");
            reset();
            BleDiscovery.getInstance().resume();
            return mac;
        }

        BleGetStatusRequest request = new BleGetStatusRequest();
        if (bleClient.doSendRequest(getBleAddress(device), request.toString()) != 0) {
            Log.d(TAG, "doSendRequest failed");
            reset();
            BleDiscovery.getInstance().resume();
            return mac;
        }

        String invitationResponse = bleClient.doWaitingResponse();
        if (invitationResponse == null) {
            Log.d(TAG, "doWaitingResponse failed");
            reset();
            BleDiscovery.getInstance().resume();
            return mac;
        }

        BleGetStatusResponse response = new BleGetStatusResponse();
        if (!response.parse(invitationResponse)) {
            Log.d(TAG, "invitationResponse: invalid");
            reset();
            BleDiscovery.getInstance().resume();
            return mac;
        }

        // The string returned to the caller is the status field of the parsed response.
        mac = response.getStatus();

        // The BLE link is closed here only on success; the failure branches close it through
        // reset.
        bleClient.doDisconnect();

        long time_end = System.currentTimeMillis();

        Log.e(TAG, String.format("doConnect ok, [%d ms]", time_end - time_start));

        BleDiscovery.getInstance().resume();

        return mac;
    }

    @Override
    public int doConnect(Device device) {

        Log.i(TAG, "doConnect");
        BleDiscovery.getInstance().pause();

        long time_start = System.currentTimeMillis();

        if (bleClient == null) {

            bleClient = BleClientFactory.create(context);
        }

        int result = 0;
        for (int i = 0; i < BLE_CONNECT_RETRY; ++i) {
            Log.d(TAG, String.format("connecting ble device (%d) ...", i));
            result = bleClient.doConnect(getBleAddress(device), this);

            if (result == 0) {
                break;
            }
        }
        if (result != 0) {
            Log.d(TAG, "bleClient doConnect failed");
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        P2pInvitationRequest request = new P2pInvitationRequest();
        result = bleClient.doSendRequest(getBleAddress(device), request.toString());
        if (result != 0) {
            Log.d(TAG, "doSendRequest failed");
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        String invitationResponse = bleClient.doWaitingResponse();
        if (invitationResponse == null) {
            Log.d(TAG, "doWaitingResponse failed");
            // A missing response, an unparsable response and a Reject all return the same 5003
            // code.
            result = 5003;
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        // Parse invitation response
        P2pInvitationResponse response = new P2pInvitationResponse();
        if (!response.parse(invitationResponse)) {
            Log.d(TAG, "invitationResponse: invalid");
            result = 5003;
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        if (response.getType() == P2pInvitationResponse.Type.REJECT) {
            Log.d(TAG, "invitationResponse: Reject");
            result = 5003;
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        // The BLE link can be closed before the Wi‑Fi join, because the SSID, BSSID, password, IP
        // and port are already held in response.
        bleClient.doDisconnect();

        // Start connecting to ap if no error occurs
        if (station == null) {

            station = new WifiStationImpl(context);
        }

        // The station object may be reused from an earlier call, but it is initialized again on
        // every connect.
        result = station.doInitialize();
        if (result != 0) {
            Log.d(TAG, "station.initialize failed");
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        // The SSID arrives with escaped bytes and is decoded before use. If decoding fails, null
        // is passed on.
        String ssid = getSsid(response.getSsid());
        result = station.doConnect(ssid, response.getBssid(), response.getPassword());
        if (result  != 0) {
            Log.d(TAG, "station.doConnect failed");
            // Any nonzero station result is reported as 5004, so the station's own code is lost.
            result = 5004;
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        // Start connecting to xmpp server
        xmppClient = XmppClientFactory.create(this);
        if (!xmppClient.connect(response.getIp(), response.getPort(), XMPP_TIMEOUT)) {
            Log.d(TAG, "XmppClient connect failed");
            result = 6002;
            reset();
            BleDiscovery.getInstance().resume();
            return result;
        }

        long time_end = System.currentTimeMillis();
        Log.e(TAG, String.format("doConnect ok, [%d ms]", time_end - time_start));

        BleDiscovery.getInstance().resume();

        // result is 0 here, because the station connect succeeded.
        return result;
    }

    /**
     * Prefers the changed BLE address when it is non-empty. For example, address A with an empty
     * changed address gives A, and address A with changed address B gives B.
     */
    private String getBleAddress(Device device) {
        String mac = device.getBleAddress();
        String changedMac = device.getBleChangedAddress();
        if (!TextUtils.isEmpty(changedMac))
            mac = changedMac;
        return mac;
    }
    @Override
    public int doDisconnect(Device device) {

        Log.i(TAG, "doDisconnect");
        int result;

        // Returns 1011 when no BLE client exists. Otherwise it disconnects and drops the client,
        // so the next call creates a fresh one.
        if (bleClient == null) {
            result = 1011;
        } else {
            result = bleClient.doDisconnect();
            bleClient = null;
        }
        return result;
    }

    @Override
    public int doSend(Device device, String message) {

        // Returns 0 when the XMPP send succeeds and 6001 when it fails.
        return xmppClient.send(message) ? 0 : 6001;
    }

    @Override
    public void onBleConnectionStatusChanged(BleConnectionStatus connectionStatus) {
        Log.i(TAG, "onBleConnectionStatusChanged");

        if (listener == null) {
            Log.d(TAG, "listener is null");
        }
    }

    @Override
    public void onDisconnect(XmppClient client) {
        Log.d(TAG, "onDisconnected");
        // A dropped XMPP session also disconnects the station and the BLE link.
        reset();
    }

    @Override
    public void onReceived(XmppClient client, Iq iq) {
        Log.e(TAG, "onReceived");
        Log.d(TAG, iq.toString());
    }

    // Receive messages from hosts
    @Override
    public void onReceived(XmppClient client, Message message) {
        Log.e(TAG, "onReceived");
        Log.d(TAG, message.toString());

        if (listener == null) {

            Log.d(TAG, "listener is null");
        } else {

            // The message body is parsed. Only DOWNLOADING and RECEPTION are passed to the
            // listener, as the type name plus the detail string; every other type is just logged.
            HostStatus parser = new HostStatus();
            HostStatus.Type status = parser.parse(new String(message.getBody()));
            switch (status) {

                case DOWNLOADING:

                    listener.onStatusChanged(status.toString(),
                            parser.getDownloading().toString());
                    break;

                case RECEPTION:

                    listener.onStatusChanged(status.toString(),
                            parser.getReception().toString());
                    break;

                default:
                    Log.d(TAG, "invalid status");
                    break;
            }
        }
    }

    /**
     * Synchronized on this instance, so a teardown from an XMPP callback and one from a failing
     * connect run one after the other. The fields are not cleared, so the next doConnect reuses
     * the same BLE client and station objects.
     */
    private synchronized void reset() {

        Log.d(TAG, "reset");

        if (xmppClient != null) {
            xmppClient.disconnect();
        }

        if (station != null) {
            station.doDisconnect();
            station.doDestroy();
        }

        if (bleClient != null) {
            bleClient.doDisconnect();
        }

        Log.d(TAG, "reset OK");
    }

    // The original SSID received
    // xxxx\\xe6\\xb5\\x8b\\xe8\\xaf\\x95\\xe4\\xb8\\xad\\xe6
    private String getSsid(String ssid) {

        // Format into
        // xxxx%e6%b5%8b%e8%af%95%e4%b8%ad%e6
        String format = ssid.replace("%", "%25").replace("+", "%2B").replace("\\x", "%");

        // Literal "%" and "+" are escaped first, so URLDecoder keeps them as characters rather
        // than reading them as an escape or a space: "50%" becomes "50%25" and decodes back to
        // "50%", and "a+b" becomes "a%2Bb" and decodes back to "a+b". Only after that does each
        // "\x" become "%", so the hex pairs decode as UTF-8 bytes.
        String decodedSsid = null;
        try {
            // Use 'utf-8' for 'Codeset'
            decodedSsid = URLDecoder.decode(format, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null if URLDecoder throws UnsupportedEncodingException for the "utf-8" charset name.
        return decodedSsid;
    }
}
