/*
 * Each channel implementation is given a context and a listener and is then started and stopped.
 * Every callback names its channel through ServiceDiscoveryType, so one listener can serve several
 * discovers.
 */
package rensafen.service.transmitter.manipulator.discovery.discover;

import android.content.Context;

import rensafen.typedef.serviceinfo.ServiceInfo;

/**
 * Finds receivers over one channel and reports each one found or lost as a ServiceInfo.
 */
public interface ServiceDiscover {
    interface Listener {
        void onServiceFound(ServiceDiscoveryType type, ServiceInfo info);

        void onServiceLost(ServiceDiscoveryType type, ServiceInfo info);

        void onServiceUpdate(ServiceDiscoveryType type, ServiceInfo info);
    }

    void setContext(Context context);

    void setListener(Listener listener);

    ServiceDiscoveryType getType();

    void start();

    void stop();
}
