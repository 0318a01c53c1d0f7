/*
 * Declares the group-client side of Wi-Fi Direct: setup, teardown, connecting to an owner by
 * address and name, and reporting this device's address and IP.
 */
package miui.wifi.p2p;

import miui.wifi.p2p.listener.P2pConnectionListener;

/**
 * P2P Group Client
 *
 */
public interface P2pGc {

    void setListener(P2pConnectionListener listener);

    boolean doInitialize();

    boolean doDestroy();

    String getDeviceAddress();

    boolean doConnect(String goAddress, String goName);

    boolean doDisconnect();

    String getSelfIp();
}
