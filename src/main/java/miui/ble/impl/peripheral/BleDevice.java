/*
 * Runs a Bluetooth LE peripheral. The constructor creates the P2P service with its invitation
 * characteristic set to "ready" and keeps it in services, keyed by the string form of its UUID.
 * start checks the adapter, opens a GATT server that registers each stored service, then begins
 * connectable advertising. stop closes the server and stops advertising, and both return 0 or an
 * error code. While the device runs, gattServerCallback answers client reads and hands writes to
 * the service found by UUID. notifyCharacteristic pushes values to a client chunk by chunk, paced
 * by onNotificationSent through the shared notificationSent flag and this object's monitor.
 */
package miui.ble.impl.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import miui.ble.data.BleAdvertiseData;
import miui.ble.data.BleDataBuffer;
import miui.ble.data.BleManufacturerData;
import miui.ble.data.BleScanResponseData;
import miui.ble.impl.peripheral.services.BleService;
import miui.ble.impl.peripheral.services.BleServiceFactory;
import miui.ble.impl.peripheral.services.BleServiceType;
import miui.ble.uuid.BleUuidDefinitions;

public class BleDevice {

    private static final String TAG = BleDevice.class.getSimpleName();

    /**
     * Null when the device has no Bluetooth adapter; start checks this and returns 1006.
     */
    private BluetoothAdapter bluetoothAdapter;

    private Context context;

    private BluetoothManager bluetoothManager;

    /**
     * Obtained in start and reused by stopAdvertising, which must hand it the same
     * advertiseCallback.
     */
    private BluetoothLeAdvertiser bleAdvertiser;

    /**
     * Keyed by the service UUID's string form; the write callback looks services up by the same
     * key, taken from the written characteristic's parent service.
     */
    private Map<String, BleService> services = new HashMap<String, BleService>();

    /**
     * Opened by startGattServer and closed by stop; the callbacks and notifyCharacteristic all
     * send through it, so they rely on start having succeeded.
     */
    private BluetoothGattServer gattServer;

    /**
     * Set only after every step of start has passed, and cleared by stop; it makes a second start
     * return 3 and a stop before any start return 4.
     */
    private boolean started;

    /**
     * Set by onNotificationSent; notifyCharacteristic waits for it before sending the next chunk.
     */
    private boolean notificationSent;

    /**
     * Reads are answered from the values stored on the characteristic and descriptor objects,
     * which accepted writes overwrite, so a client reads back what was last accepted.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status,
                int newState) {
            super.onConnectionStateChange(device, status, newState);
            // The status is checked first: any non-success status is logged as an error whatever
            // newState says, and the connected branch falls back to the address when the remote
            // device reports no name.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Error when connecting:: " + status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from device");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                String name = device.getName();
                if (name == null) {
                    name = device.getAddress();
                }
                Log.v(TAG, "Connected from device: " + name);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Log.d(TAG, "Device tried to read characteristic: " + characteristic.getUuid());
            // The whole stored value is returned and the request's offset is only echoed, not used
            // to slice it; an accepted write in onCharacteristicWriteRequest replaces that value.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
                    responseNeeded, offset, value);
            Log.d(TAG, String.format(
                    "Device tried to write characteristic: %s, length: %d",
                        characteristic.getUuid(), value.length));
            // Only a write the matching service accepts updates the stored value and gets a
            // success response. An unknown service or a rejected write leaves the value unchanged
            // and gets a failure response.
            String uuid = characteristic.getService().getUuid().toString();
            if (uuid != null) {
                // Same key scheme as the constructor's services.put, so only services in this map
                // can accept writes; as only the P2P service is stored, a write to any other
                // service gets a failure response.
                BleService service = services.get(uuid);
                if (service != null && service.onSetCharacteristic(device, offset,
                        characteristic.getUuid(), value)) {
                    characteristic.setValue(value);
                    if (responseNeeded) {
                        // The reply echoes the value just stored.
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                                offset, characteristic.getValue());
                    }
                } else if (responseNeeded) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE,
                            offset, null);
                }
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            Log.d(TAG, "Device tried to read description");
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
                    responseNeeded, offset, value);
            Log.d(TAG, "Device tried to write description");
            // Every descriptor write is stored and acknowledged with success without consulting
            // any service, so, for instance, a client enabling notifications through a descriptor
            // always succeeds.
            descriptor.setValue(value);
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        value);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            // Locks the same monitor notifyCharacteristic waits on; the status is not checked, so
            // a failed delivery still releases the waiting sender and the next chunk goes out.
            synchronized (BleDevice.this) {
                notificationSent = true;
                BleDevice.this.notifyAll();
            }
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.v(TAG, "startAdvertising failed: " + errorCode);

            // Each known failure code only gets a log line; nothing is retried, and start, which
            // has already returned, does not learn of the failure.
            switch (errorCode) {
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    Log.w(TAG, "App was already advertising");
                    break;
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    Log.d(TAG, "status_advDataTooLarge");
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    Log.d(TAG, "status_advTooManyAdvertisers");
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    Log.d(TAG, "status_advInternalError");
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    Log.d(TAG, "status_advFeatureUnsupported");
                    break;
                default:
                    Log.wtf(TAG, "Unhandled error: " + errorCode);
                    break;
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.v(TAG, "startAdvertising succeed");
            Log.e(TAG, "bluetoothAdapter.getAddress(): " + bluetoothAdapter.getAddress());
        }
    };

    /**
     * Only builds the service map; nothing is opened or advertised until start. The factory maps
     * the P2P type to a P2pService bound to the listener.
     */
    public BleDevice(Context context, BleService.Listener listener) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        BleService p2pService = BleServiceFactory.create(BleServiceType.P2P_SERVICE, listener);
        p2pService.initializeCharacteristic(BleUuidDefinitions.CHAR_P2P_INVITATION, "ready");
        services.put(p2pService.getUuid().toString(), p2pService);
    }

    /**
     * Updates the invitation characteristic through the stored service and returns 0, or 1013 if
     * nothing is stored under the string form of BleUuidDefinitions.SERVICE.
     */
    public int setP2pStatus(String value) {
        int err = 0;
        BleService p2pService = services.get(BleUuidDefinitions.SERVICE.toString());
        if (p2pService == null) {
            err = 1013;
        } else {
            p2pService.initializeCharacteristic(BleUuidDefinitions.CHAR_P2P_INVITATION, value);
        }
        return err;
    }

    public int start(BleAdvertiseData adverData, BleScanResponseData respData) {
        int err = 0;
        // The do-while(false) lets each failed check break out with its own code and skip the
        // rest; for example a disabled adapter gives 1007 and leaves started false, so start can
        // be called again.
        do {
            if (started) {
                Log.d(TAG, "ble device already started");
                err = 3;
                break;
            }

            if (bluetoothAdapter == null) {
                Log.d(TAG, "ble not supported");
                err = 1006;
                break;
            }

            if (!bluetoothAdapter.isEnabled()) {
                Log.d(TAG, "ble disabled");
                err = 1007;
                break;
            }

            // Advertising as a peripheral needs multiple-advertisement support; both this check
            // and a null advertiser give 1008.
            if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                Log.d(TAG, "ble advertising not supported");
                err = 1008;
                break;
            }

            bleAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (bleAdvertiser == null) {
                Log.d(TAG, "getBluetoothLeAdvertiser failed");
                err = 1008;
                break;
            }

            if (!startGattServer()) {
                Log.d(TAG, "startGattServer failed");
                err = 1015;
                break;
            }

            BleManufacturerData manufacturerData = new BleManufacturerData();
            // Advertising starts asynchronously and reports through advertiseCallback, so start
            // returns 0 even if advertising later fails; only the log shows that failure.
            startAdvertising(manufacturerData, adverData, respData);

            started = true;
        } while (false);

        return err;
    }

    public int stop() {
        int err = 0;
        do {
            if (!started) {
                err = 4;
                break;
            }

            // clean up
            started = false;
            // The server is closed before advertising stops.
            stopGattServer();
            stopAdvertising();
        } while (false);

        return err;
    }

    public String getAddress() {
        return bluetoothAdapter.getAddress();
    }

    private boolean startGattServer() {
        boolean ok = false;
        // gattServerCallback is bound here, so every client request on this server is handled by
        // it.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (gattServer != null) {
            // Each service builds a fresh BluetoothGattService; a null from openGattServer returns
            // false before any service is added, and start turns that into 1015.
            for (BleService service : services.values()) {
                gattServer.addService(service.buildService());
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Requires an open GATT server, so call it only after a successful start. Null arguments or an
     * unknown service or characteristic are logged and dropped. It blocks until the client has
     * confirmed each chunk, so it must not run on the thread that delivers the server callbacks.
     */
    public void notifyCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID charUuid, byte[] value) {
        if (device == null) {
            Log.d(TAG, "device is null");
            return;
        }

        if (value == null) {
            Log.d(TAG, "value is null");
            return;
        }

        // Looks the service up among those registered in startGattServer, by UUID object rather
        // than the string key used in services.
        BluetoothGattService gattService = gattServer.getService(serviceUuid);
        if (gattService == null) {
            Log.d(TAG, "Service is null");
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(charUuid);
        if (characteristic == null) {
            Log.d(TAG, "Characteristic is null");
            return;
        }
        // send the length-prefixed value in segments of at most 18 bytes
        int offset = 0;
        // The length prefix added by BleDataBuffer travels in the first chunk; with a prefixed
        // array of 40 bytes the loop sends 18, 18, then 4 bytes, and ends when offset reaches 40.
        byte[] byteArray = BleDataBuffer.getBytesStartWithLength(value);
        while (offset < byteArray.length) {
            int length = 18;
            int reservedLength = byteArray.length - offset;
            if (reservedLength < length) {
                length = reservedLength;
            }
            byte[] pkt = new byte[length];
            System.arraycopy(byteArray, offset, pkt, 0, pkt.length);
            offset += pkt.length;
            // The same characteristic object is reused for every chunk, so afterwards it holds
            // only the last chunk. Passing true requests confirmation from the client, and the
            // next chunk goes out only once onNotificationSent has reported this one. A chunk
            // the server refuses ends the value there.
            characteristic.setValue(pkt);
            synchronized (this) {
                // The flag is cleared and the notification sent while this thread holds the
                // monitor, and onNotificationSent needs that monitor to set the flag, so a
                // confirmation that arrives before wait is not lost: it is seen once wait releases
                // the lock.
                notificationSent = false;
                if (!gattServer.notifyCharacteristicChanged(device, characteristic, true)) {
                    Log.d(TAG, "notifyCharacteristicChanged failed");
                    return;
                }
                while (!notificationSent) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting abandons the remaining chunks.
                        return;
                    }
                }
            }
        }
    }

    private void stopGattServer() {
        gattServer.close();
    }

    private void startAdvertising(BleManufacturerData manufacturerData,
                                          BleAdvertiseData adverdata,
                                          BleScanResponseData respData) {
        // adverdata and respData are dereferenced here, so start needs both to be non-null.
        Log.d(TAG, String.format("startAdvertising: %s", adverdata.getAccount()));
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        // Connectable, so centrals that find the advertisement can reach the GATT server opened
        // just before.
        settingsBuilder.setConnectable(true);

        AdvertiseData.Builder adverDataBuilder = new AdvertiseData.Builder();
        // service data mode
        ParcelUuid miuiParcelUuid = new ParcelUuid(BleUuidDefinitions.SERVICEDATA_MIUI);
        // The advertisement carries adverdata's bytes as service data under SERVICEDATA_MIUI, and
        // the scan response carries respData's bytes under SERVICEDATA_DEVICEID.
        adverDataBuilder.addServiceData(miuiParcelUuid, adverdata.getData());

        AdvertiseData.Builder respDataBuilder = new AdvertiseData.Builder();
        ParcelUuid deviceParcelUuid = new ParcelUuid(BleUuidDefinitions.SERVICEDATA_DEVICEID);
        respDataBuilder.addServiceData(deviceParcelUuid, respData.getData());

        bleAdvertiser.startAdvertising(settingsBuilder.build(), adverDataBuilder.build(), respDataBuilder.build(), advertiseCallback);
    }

    private void stopAdvertising() {
        // The callback object identifies which advertising to stop, so it must be the one given to
        // startAdvertising.
        bleAdvertiser.stopAdvertising(advertiseCallback);
    }
}
