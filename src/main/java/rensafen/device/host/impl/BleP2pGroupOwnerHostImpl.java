/*
 * Runs a receiving host that is found over BLE and then serves a peer over a Wi-Fi P2P group it
 * owns. doStart saves the receive role state and starts the BLE server with this device's
 * capabilities. A peer's invitation then arrives in onP2pInvited, which forms the P2P group,
 * starts a new XMPP server and answers over BLE with the group's network details, ip and port. Any
 * failure on that path calls doReset, which removes the group and the server and sets the BLE
 * status back to "ready".
 */
package rensafen.device.host.impl;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import rensafen.device.host.DeviceHost;
import rensafen.service.utils.DeviceUtil;
import rensafen.service.utils.SystemState;
import rensafen.typedef.receiver.HostInfo;

import miui.ble.BleServer;
import miui.ble.BleServerFactory;
import miui.ble.message.BleStatusMessage;
import miui.ble.message.P2pInvitationRequest;
import miui.ble.message.P2pInvitationResponse;
import miui.common.DeviceCapabilities;
import miui.wifi.p2p.P2pGo;
import miui.wifi.p2p.P2pGoFactory;
import miui.xmpp.XmppServerFactory;

public class BleP2pGroupOwnerHostImpl extends BaseDeviceHost implements BleServer.Listener {

    private static final String TAG = "BleP2pGroupOwnerHostImpl";

    private WifiManager wifiManager;
    private BleServer bleServer;
    private P2pGo p2pGo;
    /**
     * Guards doStart and doStop: it becomes true only after a successful BLE start and false only
     * after a successful stop.
     */
    private boolean started;

    public BleP2pGroupOwnerHostImpl(Context context, HostInfo hostInfo, EventListener listener) {
        super(context, hostInfo, listener);

        bleServer = BleServerFactory.create(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public int doStart() {
        Log.d(TAG, "doStart");

        int ret;

        if (started) {
            Log.d(TAG, "already started");
            ret = 3;
        } else {
            // The role state is saved before starting and restored if the BLE server returns a
            // nonzero result, so a failed start is undone.
            SystemState.getInstance(context).save(SystemState.RoleType.RECEIVE);

            DeviceCapabilities caps = new DeviceCapabilities();
            caps.setVisibleEveryOne(true);
            caps.setFileStore(true);

            ret = bleServer.start(hostInfo.getDeviceId(), caps, hostInfo.getAccountId(), this);

            if (ret == 0) {
                started = true;

                DeviceUtil.enableRensaFen(context, true);
            } else {
                SystemState.getInstance(context).restore(SystemState.RoleType.RECEIVE);
            }
        }

        return ret;
    }

    @Override
    public int doStop() {
        Log.d(TAG, "doStop");

        int ret;

        // Stopping a host that is not started returns 4 without touching the BLE server; if stop
        // fails, started stays true but the role state is still restored.
        if (!started) {
            Log.d(TAG, "already stopped");
            ret = 4;
        } else {
            ret = bleServer.stop();

            if (ret == 0) {
                started = false;
            }

            SystemState.getInstance(context).restore(SystemState.RoleType.RECEIVE);
        }

        return ret;
    }

    @Override
    public int doReset() {
        Log.d(TAG, "doReset");

        // The base reset runs first, so the XMPP server is stopped and XMPP_RESET is raised before
        // the group is destroyed and BLE_RESET follows.
        super.doReset();

        if (p2pGo != null) {
            p2pGo.doDestroy();
            p2pGo = null;
        }

        if (bleServer != null) {
            BleStatusMessage status = new BleStatusMessage("ready");
            setStatus(status.toString());
        }

        getListener().onEvent(this, Event.BLE_RESET);

        return 0;
    }

    @Override
    public int setStatus(String status) {
        Log.d(TAG, String.format("setStatus: %s", status));

        bleServer.setP2pStatus(status);

        return 0;
    }

    @Override
    public void onP2pInvited(String invitation) {
        Log.e(TAG, String.format("onP2pInvited: %s", invitation));

        // Wi-Fi is switched on first when it is off; the two-second pause gives it time to come
        // up, and an interrupt only ends the wait early.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
        getListener().onEvent(this, Event.BLE_P2P_INVITED);

        P2pInvitationRequest request = new P2pInvitationRequest();
        // An invitation that cannot be parsed resets the host, which also sets the BLE status back
        // to "ready".
        if (!request.parse(invitation)) {
            Log.d(TAG, "invitation: invalid");
            doReset();
            return;
        }

        // The inviter's address is stored under this property only when the invitation carries
        // one.
        if (request.getAddress() != null && request.getAddress().length() > 0) {
            Log.i(TAG, String.format("set sys.rensafen.p2p.mac.autoaccept=%s", request.getAddress()));
            System.getProperties().setProperty("sys.rensafen.p2p.mac.autoaccept", request.getAddress());
        }

        // A new group owner is created for each invitation, and doReset destroys it.
        p2pGo = P2pGoFactory.create(context);
        if (!p2pGo.doInitialize()) {
            Log.d(TAG, "p2pGo.initialize failed");
            doReset();
            return;
        }
        String ssid = p2pGo.getNetworkName();
        String password = p2pGo.getPassphrase();
        String address = p2pGo.getAddress();
        getListener().onEvent(this, Event.BLE_P2P_GO_INIT);

        // Replaces the server from the base constructor with a new one that is started here, so
        // each invitation gets its own XMPP listener.
        xmppServer = XmppServerFactory.create(this, 0);
        xmppServer.start();
        getListener().onEvent(this, Event.XMPP_CREATED);

        // The short pause comes before the group's own ip and the listen port are read; an
        // interrupt here resets the host instead of replying.
        try {
            Thread.sleep(300); // wait for 300ms
        } catch (InterruptedException e) {
            e.printStackTrace();
            doReset();
            return;
        }

        String ip = p2pGo.getSelfIp();
        int port = xmppServer.getListenPort();

        P2pInvitationResponse response = new P2pInvitationResponse();
        response.setType(P2pInvitationResponse.Type.ACCEPT);
        // Without an inviter address, the reply carries the network name and passphrase; with one,
        // it carries the network name and the group owner's address instead of the passphrase.
        if (request.getAddress() == null) {
            response.setSsid(ssid);
            response.setPassword(password);
        } else {
            response.setSsid(ssid);
            response.setBssid(address);
        }
        response.setIp(ip);
        response.setPort(port);

        // The accept reply goes back over BLE, and the peer's later XMPP requests are handled by
        // the base class.
        bleServer.doNotifyP2pInvitationResponse(response.toString());
    }
}
