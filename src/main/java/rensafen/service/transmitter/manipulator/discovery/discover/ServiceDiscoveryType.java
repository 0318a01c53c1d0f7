/*
 * Plain constants; each ServiceDiscover reports exactly one of them from getType.
 */
package rensafen.service.transmitter.manipulator.discovery.discover;

/**
 * The channel a receiver was found on: its Wi-Fi access point, BLE advertising or Bonjour.
 */
public enum ServiceDiscoveryType {
    AP,
    BP,
    BONJOUR
}
