/*
 * Maps a BleServiceType to a new service bound to the given listener; only P2P_SERVICE yields one,
 * and every other type returns null.
 */
package miui.ble.impl.peripheral.services;

import miui.ble.impl.peripheral.services.impl.P2pService;

public class BleServiceFactory {

    public static BleService create(BleServiceType bleServiceType, BleService.Listener listener) {
        BleService service = null;
        switch (bleServiceType) {
            case P2P_SERVICE:
                service = new P2pService(listener);
                break;
            default:
                break;
        }

        return service;
    }
}
