/*
 * Describes a primary GATT service under a custom UUID that holds one characteristic clients may
 * write to and subscribe to for notifications. buildService assembles the platform objects from
 * the two UUID constants. The other callbacks accept no initial values and answer reads and writes
 * with an empty array or false.
 */
package miui.ble.impl.peripheral.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import miui.ble.impl.peripheral.services.BleService;

public class AirdropService implements BleService {
    public static final UUID SERVICE = UUID.fromString("d0611e78-bbb4-4591-a5f8-487910ae4366");
    public static final UUID CHAR_AIRDROP = UUID.fromString("8667556c-9a37-4c91-84ed-54ee27d90049");

    /**
     * Both initializeCharacteristic overloads return false, so no characteristic here takes a
     * preset value.
     */
    @Override
    public boolean initializeCharacteristic(UUID uuid, String value) {
        return false;
    }

    @Override
    public boolean initializeCharacteristic(UUID uuid, byte[] value) {
        return false;
    }

    @Override
    public UUID getUuid() {
        return SERVICE;
    }

    @Override
    public BluetoothGattService buildService() {
        // Write and notify properties are paired with a write-only permission, so remote reads are
        // not granted.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR_AIRDROP,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    @Override
    public byte[] onGetCharacteristic(BluetoothDevice device, int offset, UUID uuid) {
        return new byte[0];
    }

    @Override
    public boolean onSetCharacteristic(BluetoothDevice device, int offset, UUID uuid, byte[] value) {
        return false;
    }
}
