/*
 * Lists the service kinds BleServiceFactory can be asked to create.
 */
package miui.ble.impl.peripheral.services;

public enum BleServiceType {
    DEVICE_INFO_SERVICE,
    GENERIC_ACCESS_SERVICE,
    GENERIC_ATTRIBUTE_SERVICE,
    P2P_SERVICE
}
