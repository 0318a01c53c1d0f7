package miui.ble.impl.peripheral.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * a BleService corresponds to a service which a BleDevice provides.
 *
 */
public interface BleService {

	public interface Listener {
		/**
		 * Callback when packet received
		 * @param device the BluetoothDevice where we receive packet
		 * @param serviceUuid the UUID of the service
		 * @param characteristicUuid the UUID of the characteristic
		 * @param value the packet value
		 */
		void onReceived(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value);
	}

	/**
	 * get the service's UUID
	 * @return the UUID
	 */
    public UUID getUuid();

    /**
     * builds a BluetoothGattService from this service
     * @return a new BluetoothGattService instance
     */
    public BluetoothGattService buildService();

    /**
     * BleDevice sets the P2P invitation value through the String form and ignores the boolean
     * result.
     */
    public boolean initializeCharacteristic(UUID uuid, byte[] value);

	public boolean initializeCharacteristic(UUID uuid, String value);

    public byte[] onGetCharacteristic(BluetoothDevice device, int offset, UUID uuid);

    /**
     * BleDevice stores the written value and answers the client with success only when this
     * returns true; otherwise it answers with failure.
     */
    public boolean onSetCharacteristic(BluetoothDevice device, int offset, UUID uuid, byte[] value);

}
