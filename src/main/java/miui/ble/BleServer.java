/*
 * Declares the host side. start advertises a device id, capabilities and account and passes
 * invitations to the listener. The host answers with doNotifyP2pInvitationResponse and publishes
 * its state with setP2pStatus until stop.
 */
package miui.ble;

import miui.common.DeviceCapabilities;

/**
 * Host side of BLE: advertises this receiver and takes Wi-Fi P2P invitations from senders. The
 * int calls return 0 on success.
 */
public interface BleServer {
    interface Listener {
        void onP2pInvited(String invitation);
    }

    int start(String deviceId, DeviceCapabilities capabilities, String account, Listener listener);

    int stop();

    String getDeviceId();

    void doNotifyP2pInvitationResponse(String response);

    void setP2pStatus(String status);
}
