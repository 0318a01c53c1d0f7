/*
 * Names the five link states, from Undefined through connecting and connected to disconnected.
 */
package miui.ble.data;

/**
 * State of a BLE link as BleClient.Listener is told it.
 */
public enum BleConnectionStatus {
    Undefined,
    Connecting,
    Connected,
    Disconnecting,
    Disconnected
}
