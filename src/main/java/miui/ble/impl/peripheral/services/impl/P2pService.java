/*
 * Exposes one characteristic for exchanging an invitation payload over a primary GATT service
 * whose UUIDs come from BleUuidDefinitions. The payload must be stored with
 * initializeCharacteristic before buildService, because only then is it copied, prefixed with its
 * length, into the characteristic. Incoming writes, which may arrive in chunks at offsets, are
 * gathered in a BleDataBuffer and handed to the Listener once complete.
 */
package miui.ble.impl.peripheral.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

import miui.ble.data.BleDataBuffer;
import miui.ble.impl.peripheral.services.BleService;
import miui.ble.uuid.BleUuidDefinitions;

public class P2pService implements BleService {
    private static final String TAG = P2pService.class.getSimpleName();
    private Listener listener;
    private byte[] p2pInvitation;
    /**
     * One buffer serves every write, whatever the characteristic UUID, and it is emptied after
     * each completed message.
     */
    private BleDataBuffer bufferInvitation = new BleDataBuffer();

    public P2pService(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean initializeCharacteristic(UUID uuid, String value) {
        // String.getBytes uses the platform default charset before delegating to the byte
        // overload.
        return initializeCharacteristic(uuid, value.getBytes());
    }

    @Override
    public boolean initializeCharacteristic(UUID uuid, byte[] value) {
        boolean ret = true;
        if (uuid.equals(BleUuidDefinitions.CHAR_P2P_INVITATION)) {
            this.p2pInvitation = value;
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public UUID getUuid() {
        return BleUuidDefinitions.SERVICE;
    }

    @Override
    public BluetoothGattService buildService() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUuidDefinitions.CHAR_P2P_INVITATION,
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE);

        if (p2pInvitation != null) {
            // The characteristic holds the length-prefixed form, while onGetCharacteristic returns
            // the raw stored bytes.
            byte[] bytes = BleDataBuffer.getBytesStartWithLength(p2pInvitation);
            characteristic.setValue(bytes);
        }

        BluetoothGattService service = new BluetoothGattService(BleUuidDefinitions.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    @Override
    public byte[] onGetCharacteristic(BluetoothDevice device, int offset, UUID uuid) {
        Log.d(TAG, "onGetCharacteristic");
        // The offset is not used, and any UUID other than the invitation yields a single zero
        // byte.
        return uuid.equals(BleUuidDefinitions.CHAR_P2P_INVITATION) ? p2pInvitation : new byte[]{0};
    }

    @Override
    public boolean onSetCharacteristic(BluetoothDevice device, int offset, UUID uuid, byte[] value) {
        Log.d(TAG, "onSetCharacteristic");
        // The listener is called only when put accepts the chunk and the buffer reports a readable
        // message. A readable message on another UUID is dropped but still clears the buffer, and
        // true is returned on every path.
        if (bufferInvitation.put(value, offset)) {
            if (bufferInvitation.isReadable()) {
                if (uuid.equals(BleUuidDefinitions.CHAR_P2P_INVITATION)) {
                    if (this.listener != null) {
                        this.listener.onReceived(device, BleUuidDefinitions.SERVICE, uuid, bufferInvitation.getData());
                    }
                }
                bufferInvitation.clear();
            }
        }
        return true;
    }
}
