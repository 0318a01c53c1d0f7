/*
 * Chooses a connector for a device from how the device was discovered, and remembers that choice
 * per device id so later calls reach the same connector.
 */
package rensafen.device.connector;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rensafen.device.connector.impl.BleP2pGroupClientConnectorImpl;
import rensafen.device.connector.impl.BonjourConnectorImpl;
import rensafen.device.connector.impl.WifiStationConnectorImpl;
import rensafen.typedef.device.Device;

public class DeviceConnectorFactory {
	private static Map<String, DeviceConnector> connectors = new HashMap<String, DeviceConnector>();

	/**
	 * Bonjour discovery takes priority, then Bp, then Ap. A device found by none of these gets
	 * null, and nothing is recorded for it.
	 */
	public static DeviceConnector getNewConnector(Context context, Device device) {
		DeviceConnector connector = null;
		if (device.isFoundInBonjour()) {
			connector = BonjourConnectorImpl.getInstance(context);
		}
		else {
			if (device.isFoundInBp()) {
				connector = BleP2pGroupClientConnectorImpl.getInstance(context);
			}
			else if (device.isFoundInAp()) {
				connector = WifiStationConnectorImpl.getInstance(context);
			}
		}
		if (connector != null) {
			connectors.put(device.getDeviceId(), connector);
		}
		return connector;
	}

	/**
	 * Returns the connector most recently chosen for this device id, or null if getNewConnector
	 * never found one.
	 */
	public static DeviceConnector getOldConnector(Device device) {
		return connectors.get(device.getDeviceId());
	}
}
