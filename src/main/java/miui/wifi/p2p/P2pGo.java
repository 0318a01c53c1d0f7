/*
 * Declares group-owner setup, teardown, and queries for address, network name, passphrase and IP.
 */
package miui.wifi.p2p;

/**
 * P2P Group Owner
 *
 */
public interface P2pGo {

    boolean doInitialize();

    boolean doDestroy();

    String getAddress();

    String getNetworkName();

    String getPassphrase();

    String getSelfIp();
}
