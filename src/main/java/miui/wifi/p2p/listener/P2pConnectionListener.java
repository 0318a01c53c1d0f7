/*
 * Callback contract for receiving each reported change of P2P connection status.
 */
package miui.wifi.p2p.listener;

public interface P2pConnectionListener {
    void onP2pConnectionStatusChanged(P2pConnectionStatus status);
}
