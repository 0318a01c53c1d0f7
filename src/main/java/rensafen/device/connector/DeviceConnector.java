/*
 * Contract for a transport that connects to a Device, reports its status, sends it text messages
 * and reports status changes back.
 */
package rensafen.device.connector;

import rensafen.typedef.device.Device;

public interface DeviceConnector {
	public static interface Listener {
		void onStatusChanged(String type, String description);
	}
	void setListener(Listener listener);

	String doGetStatus(Device device);

	int doConnect(Device device);

	int doDisconnect(Device device);

	int doSend(Device device, String msg);
}
