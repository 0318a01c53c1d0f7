/*
 * Maps a ServiceClassType to a newly built ServiceDiscover: AP to Wi-Fi AP scanning, BP to BLE
 * discovery and BONJOUR to Bonjour discovery. For any other value the result stays null and null
 * is returned.
 */
package rensafen.service.transmitter.manipulator.discovery.discover;

import android.content.Context;

import rensafen.service.transmitter.manipulator.discovery.discover.impl.ApServiceDiscover;
import rensafen.service.transmitter.manipulator.discovery.discover.impl.BjServiceDiscover;
import rensafen.service.transmitter.manipulator.discovery.discover.impl.BpServiceDiscover;
import rensafen.typedef.device.urn.ServiceClassType;

public class ServiceDiscoveryFactory {
    public static ServiceDiscover create(Context context, ServiceClassType type) {
        ServiceDiscover discover = null;

        switch (type) {
            case AP:
                discover = new ApServiceDiscover(context);
                break;

            case BP:
                discover = new BpServiceDiscover(context);
                break;

            case BONJOUR:
                discover = new BjServiceDiscover(context);
                break;
        }

        return discover;
    }
}
