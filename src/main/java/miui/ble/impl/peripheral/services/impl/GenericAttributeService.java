/*
 * Defines the standard Generic Attribute primary service with its Service Changed characteristic,
 * which is marked readable. Apart from buildService and getUuid, every callback returns a
 * constant: false for initialization and writes, and an empty array for reads.
 */
package miui.ble.impl.peripheral.services.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import miui.ble.impl.peripheral.services.BleService;

public class GenericAttributeService implements BleService {
    public static final UUID SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");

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
        // No setValue call follows, so the characteristic carries no initial value, and
        // initializeCharacteristic cannot add one because it returns false for every UUID.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR_SERVICE_CHANGED,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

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
