/*
 * Declares the sender-side BLE client. doConnect takes a listener for link state, doSendRequest
 * and doWaitingResponse exchange one request and its reply, and doDisconnect ends the link.
 */
package miui.ble;

import miui.ble.data.BleConnectionStatus;

/**
 * Client side of a BLE link to one receiving host: connect, write one request, wait for its
 * answer. The int calls return 0 on success.
 */
public interface BleClient {
    interface Listener {
        void onBleConnectionStatusChanged(BleConnectionStatus status);
    }

    int doConnect(String deviceId, Listener listener);

    int doDisconnect();

    int doSendRequest(String deviceId, String request);

    String doWaitingResponse();
}
