/*
 * The constants carry no data, and their declared order AP, BP, BJ gives them the ordinals 0 to 2.
 */
package rensafen.device.host;

/**
 * How a receiving host makes itself reachable: its own Wi-Fi access point, BLE advertising with a
 * Wi-Fi P2P group, or Bonjour on the current network.
 */
public enum DeviceHostType {
    AP,
    BP,
    BJ
}
