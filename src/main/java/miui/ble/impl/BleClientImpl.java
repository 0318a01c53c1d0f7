/*
 * Drives a BLE client connection to a discovered device and exchanges invitation strings over one
 * characteristic. doConnect starts a connection through a connector registered in BleDiscovery. It
 * then blocks on connectionState until the state listener reports a disconnect or the
 * service-discovery listener reports the service, which is found after the Connected callback asks
 * for discovery. doSendRequest writes a request string, and doWaitingResponse blocks on
 * invitationResponse until the subscribed characteristic delivers a reply. Both need a prior
 * successful doConnect, because the write needs a Connected connector and the reply arrives
 * through the subscription made while connecting.
 */
package miui.ble.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import miui.ble.BleClient;
import miui.ble.data.BleConnectionStatus;
import miui.ble.impl.connector.BleConnector;
import miui.ble.impl.discover.BleDiscovery;
import miui.ble.uuid.BleUuidDefinitions;

public class BleClientImpl implements BleClient {
    private static final String TAG = BleClientImpl.class.getSimpleName();
    /**
     * Both values are milliseconds passed to Object.wait, so a connect or a reply wait gives up
     * after 12 seconds.
     */
    private static final int DEFAULT_CONNECTING_TIMEOUT = 12000;
    private static final int DEFAULT_RESPONSE_TIMEOUT = 12000;

    private Context context;
    private BleClient.Listener listener;
    
    /**
     * Set by doConnect and cleared on disconnect, so that doDisconnect knows which connector to
     * close.
     */
    private String deviceId;
    private ConnectionState connectionState;
    private InvitationResponse invitationResponse;
    
    public BleClientImpl(Context context) {
        this.connectionState = new ConnectionState();
        this.invitationResponse = new InvitationResponse();
        this.context = context;
    }
    
    @Override
    public int doConnect(String deviceId, Listener listener) {
        Log.e(TAG, String.format("doConnect: %s", deviceId));
        long startTime = System.currentTimeMillis();
        this.listener = listener;
        this.deviceId = deviceId;

        // Connectors are shared per device id through the BleDiscovery singleton, and one is
        // created and registered if none exists.
        BleConnector connector = BleDiscovery.getInstance().getConnector(deviceId);
        if (connector == null) {
            connector = new BleConnector(context);
            BleDiscovery.getInstance().addConnector(deviceId, connector);
        }

        BleConnector.State connectorState = connector.getState();
        // Only an idle connector may be reused, and any other state returns 1010 without touching
        // it.
        if (connectorState != BleConnector.State.Disconnected) {
            Log.d(TAG, String.format("connector is not disconnected: %s",
                    connectorState.toString()));
            return 1010;
        }

        // Reset before connecting so that a timeout with no callback leaves state Disconnected and
        // serviceFound false, which leads to the cleanup below.
        connectionState.state = BleConnector.State.Disconnected;
        connectionState.serviceFound = false;
        
        connector.setStateChangedListener(stateChangedListener);
        
        BluetoothDevice bluetoothDevice = BleDiscovery.getInstance().getDevice(deviceId);
        int errCode = connector.connect(bluetoothDevice);
        if (errCode != 0) {
            Log.d(TAG, "connector connect failed");
            return errCode;
        }

        Log.i(TAG, "doConnect -> waiting ...");
        // The wait ends on a notify from the Disconnected callback or from onServiceFound, or when
        // the timeout passes.
        synchronized (connectionState) {
            try {
                connectionState.wait(DEFAULT_CONNECTING_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return 1011;
            }
        }
        long endTime = System.currentTimeMillis();
        Log.e(TAG, String.format("doConnect -> = %s [%dms]", connectionState.state.toString(),
                (endTime - startTime)));

        int result;
        // Success means the service was found, not only that the link came up, so a link without
        // discovered services returns 1011.
        if (connectionState.serviceFound) {
            result = 0;
        } else {
            result = 1011;
        }

        // Any outcome other than Connected resets the connector and drops it from the registry, so
        // the next doConnect starts with a new one.
        if (connectionState.state != BleConnector.State.Connected) {
            connector.reset();
            BleDiscovery.getInstance().removeConnector(deviceId);
        }
        return result;
    }
    
    private BleConnector.StateChangedListener stateChangedListener = new BleConnector.StateChangedListener() {
        @Override
        public void onStateChanged(final BleConnector connector, BleConnector.State state) {
            Log.d(TAG, String.format("onStateChanged: %s", state.toString()));

            // Service discovery starts on every Connected report, and its result wakes doConnect,
            // not this callback.
            if (state == BleConnector.State.Connected) {
                connector.discoverService(serviceDiscoveryListener);
            }

            BleConnectionStatus status = BleConnectionStatus.Undefined;
            switch (state) {
                case Connected:
                    status = BleConnectionStatus.Connected;
                    break;
                case Connecting:
                    status = BleConnectionStatus.Connecting;
                    break;
                case Disconnected:
                    status = BleConnectionStatus.Disconnected;
                    // Dropping the connector and clearing deviceId here makes later sends and
                    // disconnects return 1011.
                    BleDiscovery.getInstance().removeConnector(connector.getDeviceId());
                    deviceId = null;
                    break;
                case Disconnecting:
                    status = BleConnectionStatus.Disconnecting;
                    break;
            }

            if (listener != null) {
                listener.onBleConnectionStatusChanged(status);
            }
            
            // Only Disconnected wakes doConnect from this callback, while Connecting and
            // Disconnecting only reach the listener.
            switch (state) {
                case Disconnected:
                    synchronized(connectionState) {
                        connectionState.state = state;
                        connectionState.notify();
                    }
                    break;
            }
        }
    };
    
    private BleConnector.ServiceDiscoveryListener serviceDiscoveryListener = new BleConnector.ServiceDiscoveryListener() {
        @Override
        public void onServiceFound(BleConnector connector, List<BluetoothGattService> services) {
            Log.d(TAG, "onServiceFound");
            // A failed subscription is only logged, so doConnect still succeeds but no reply will
            // reach doWaitingResponse.
            int errCode = connector.subscribeCharacteristic(BleUuidDefinitions.SERVICE,
                    BleUuidDefinitions.CHAR_P2P_INVITATION, p2pInvitationResponseListener);
            if (errCode != 0) {
                Log.d(TAG, "subscribeCharacteristic failed");
            }

            synchronized (connectionState) {
                connectionState.state = BleConnector.State.Connected;
                connectionState.serviceFound = true;
                connectionState.notify();
            }
        }
    };
    
    private BleConnector.CharacteristicChangedListener p2pInvitationResponseListener = new BleConnector.CharacteristicChangedListener() {
        @Override
        public void onCharacteristicChanged(UUID service, UUID characteristic, byte[] value) {
            // The reply bytes are decoded with the platform default charset, the same charset
            // request.getBytes() uses in doSendRequest.
            String response = new String(value);
            Log.d(TAG, String.format("onP2pInvitationResponse: %s", response));
            synchronized (invitationResponse) {
                invitationResponse.succeed = true;
                invitationResponse.response = response;
                // A reply that arrives while no one is waiting is still stored for the next
                // doWaitingResponse to return.
                if (invitationResponse.waiting) {
                    invitationResponse.notify();
                }
            }
        }
    };

    @Override
    public int doDisconnect() {
        Log.e(TAG, String.format("doDisconnect: %s", deviceId));
        int errCode = 0;

        // Needs the device id left by a successful doConnect, and returns 1011 without it.
        if (deviceId == null) {
            Log.d(TAG, "not connected");
            return 1011;
        }

        BleConnector connector = BleDiscovery.getInstance().getConnector(deviceId);
        if (connector == null) {
            Log.d(TAG, "connector not exist");
            return 1011;
        }

        BleConnector.State connectorState = connector.getState();
        if (connectorState != BleConnector.State.Connected) {
            Log.d(TAG, "connector is not connected");
            return 1011;
        }

        // Removes the connector and clears deviceId at once, without waiting for the Disconnected
        // callback.
        connector.disconnect();
        BleDiscovery.getInstance().removeConnector(deviceId);
        deviceId = null;
        return errCode;
    }
    
    @Override
    public int doSendRequest(String deviceId, String request) {
        Log.e(TAG, String.format("doSendRequest: %s", request));
        int errCode = 0;

        // Looks the connector up by the id passed in, not by the stored deviceId.
        BleConnector connector = BleDiscovery.getInstance().getConnector(deviceId);
        if (connector == null) {
            Log.d(TAG, "connector not exist");
            return 1011;
        }

        BleConnector.State connectorState = connector.getState();
        if (connectorState != BleConnector.State.Connected) {
            Log.d(TAG, String.format("connector is not connected: %s",
                    connectorState.toString()));
            return 1011;
        }

        // The write is asynchronous, so the 0 returned means only that it was issued, and its
        // outcome is only logged.
        connector.write(BleUuidDefinitions.SERVICE, BleUuidDefinitions.CHAR_P2P_INVITATION,
                request.getBytes(), new BleConnector.CharacteristicWriteListener() {

                    @Override
                    public void onSucceed() {
                        Log.d(TAG, "write onSucceed");
                    }

                    @Override
                    public void onFailed(int errCode, String description) {
                        Log.d(TAG, String.format("write onFailed: %d %s", errCode, description));
                    }
                });

        return errCode;
    }


    /**
     * Shared between the characteristic callback and doWaitingResponse, and also the monitor they
     * synchronize on.
     */
    private class InvitationResponse {
        public boolean succeed;
        public boolean waiting;
        public String response;
    }

    /**
     * Monitor and result holder for doConnect, written by the two listeners under its lock.
     */
    private class ConnectionState {
        public BleConnector.State state;
        public boolean serviceFound;
    }

    /**
     * Returns the last stored reply, or null if none has come. The wait ends on a notify, a
     * timeout or an interrupt, and after an interrupt it still returns whatever is stored.
     */
    @Override
    public String doWaitingResponse() {
        Log.e(TAG, "doWaitingResponse");
        long startTime = System.currentTimeMillis();
        // Set before waiting so that the characteristic callback knows whether to notify.
        invitationResponse.waiting = true;

        synchronized (invitationResponse) {
            try {
                invitationResponse.wait(DEFAULT_RESPONSE_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        invitationResponse.waiting = false;
        long endTime = System.currentTimeMillis();
        Log.e(TAG, String.format("doWaitingResponse -> %s [%d ms]",
                invitationResponse.response, (endTime - startTime)));
        return invitationResponse.response;
    }
}
