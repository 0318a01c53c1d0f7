/*
 * Declares DNS-SD driven by start and stop. A BonjourListener set beforehand learns whether start
 * worked. registerService and startDiscovery return whether their request was accepted.
 */
package miui.bonjour;

import miui.bonjour.serviceinfo.BonjourServiceInfo;

/**
 * DNS-SD on the current network: announce services and find those of a type. start() must have
 * been reported through BonjourListener.onStarted before registering or discovering.
 */
public interface Bonjour {
    void setListener(BonjourListener listener);

    void start();

    void stop();

    boolean registerService(BonjourServiceInfo info);

    boolean startDiscovery(String type, BonjourServiceListener listener);
}
