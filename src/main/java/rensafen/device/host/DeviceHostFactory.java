/*
 * Maps a DeviceHostType to its concrete host, giving each the same context, host info and
 * listener, so callers only ever deal with the DeviceHost interface.
 */
package rensafen.device.host;

import android.content.Context;

import rensafen.device.host.impl.ApHostImpl;
import rensafen.device.host.impl.BleP2pGroupOwnerHostImpl;
import rensafen.device.host.impl.BonjourHostImpl;
import rensafen.typedef.receiver.HostInfo;

public class DeviceHostFactory {

    /**
     * Builds a new host on every call rather than reusing one, and returns null for any type
     * without a case, so callers must check the result.
     */
    public static DeviceHost create(Context context, DeviceHostType type, HostInfo hostInfo, DeviceHost.EventListener listener) {
        DeviceHost host = null;
        switch (type) {
            case AP:
                host =  new ApHostImpl(context, hostInfo, listener);
                break;
            case BP:
                host = new BleP2pGroupOwnerHostImpl(context, hostInfo, listener);
                break;
            case BJ:
                host = new BonjourHostImpl(context, hostInfo, listener);
                break;
            default:
                break;
        }

        return host;
    }
}
