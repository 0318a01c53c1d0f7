/*
 * Receives discovery events for one service type, each with the Bonjour instance that produced it.
 */
package miui.bonjour;

import miui.bonjour.serviceinfo.BonjourServiceInfo;

/**
 * Found services come resolved, with address, port and properties; a lost one comes as it was
 * found.
 */
public interface BonjourServiceListener {
    void onServiceFound(Bonjour bonjour, BonjourServiceInfo info);

    void onServiceLost(Bonjour bonjour, BonjourServiceInfo info);
}
