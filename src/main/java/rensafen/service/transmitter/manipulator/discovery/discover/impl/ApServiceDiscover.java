/*
 * Turns Wi-Fi AP scan results into ServiceInfo records and reports them through
 * ServiceDiscover.Listener. start hands the scanner a callback that skips undefined types, missing
 * ids and already-known devices, builds a ServiceInfo with the AP credentials and a fixed host
 * address, and records it by device id. A lost AP is reported only if its id was recorded. The
 * services map is guarded by its own monitor, the listener is called while that monitor is held,
 * and stop halts the scanner and forgets all records without reporting them lost.
 */
package rensafen.service.transmitter.manipulator.discovery.discover.impl;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import rensafen.device.host.impl.ApHostImpl;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscover;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscoveryType;
import rensafen.typedef.receiver.HostInfo;
import rensafen.typedef.serviceinfo.ServiceInfo;
import rensafen.typedef.serviceinfo.ServiceInfoFactory;

import miui.wifi.ap.WifiApScanner;
import miui.wifi.ap.impl.WifiApScanner2Impl;
import miui.wifi.ap.ssid.CustomSsid;

public class ApServiceDiscover implements ServiceDiscover {
    private static final String TAG = "ApServiceDiscover";

    private Context context;
    private ServiceDiscover.Listener listener;
    private ServiceDiscoveryType type = ServiceDiscoveryType.AP;

    private WifiApScanner scanner;
    private Map<String, ServiceInfo> services = new HashMap<>();


    /**
     * The scanner is a shared singleton; initialize runs with this context on every construction,
     * before the instance is kept.
     */
    public ApServiceDiscover(Context context) {
        this.context = context;

        WifiApScanner2Impl.getInstance().initialize(this.context);
        this.scanner = WifiApScanner2Impl.getInstance();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(ServiceDiscover.Listener listener) {
        this.listener = listener;
    }

    @Override
    public ServiceDiscoveryType getType() {
        return this.type;
    }

    @Override
    public void start() {
        this.scanner.start(new WifiApScanner.Listener() {
            @Override
            public void onApFound(CustomSsid ssid) {
                synchronized (services) {
                    if (ssid.getType() == HostInfo.Type.UNDEFINED) {
                        return;
                    }

                    String deviceId = ssid.getDeviceId();
                    if (deviceId == null) {
                        Log.d(TAG, "deviceId is null");
                        return;
                    }

                    // Only the first sighting of a device id is reported; later SSIDs for the same
                    // id are ignored until it is lost, so their credentials are not picked up.
                    ServiceInfo info = services.get(deviceId);
                    if (info != null) {
                        Log.d(TAG, String.format("service is exist! -> %s", deviceId));
                        return;
                    }

                    info = ServiceInfoFactory.create(context, ssid.getName(), deviceId, ssid.getDeviceModel(), ssid.getCaps(), ssid.getAccount());
                    if (info == null) {
                        Log.d(TAG, "info create failed");
                        return;
                    }

                    info.setApSsid(ssid.getSsid());
                    info.setApBssid(ssid.getBssid());
                    info.setApPassowrd(ssid.getPassword());
                    info.setType(ssid.getType());
                    // Every service found through an AP gets this same IP and port, whatever the
                    // SSID.
                    String[] address = ApHostImpl.getApAddress();
                    info.setIp(address[0]);
                    // The second element is parsed as a decimal port number.
                    info.setPort(Integer.parseInt(address[1]));

                    services.put(deviceId, info);

                    if (listener != null) {
                        listener.onServiceFound(type, info);
                    }
                }
            }

            @Override
            public void onApLost(CustomSsid ssid) {
                synchronized (services) {
                    if (ssid.getType() == HostInfo.Type.UNDEFINED) {
                        return;
                    }

                    String deviceId = ssid.getDeviceId();
                    if (deviceId == null) {
                        Log.d(TAG, "deviceId is null");
                        return;
                    }

                    // Unknown ids are ignored, so the listener only gets lost events for devices
                    // it was told were found.
                    ServiceInfo info = services.get(deviceId);
                    if (info == null) {
                        Log.d(TAG, String.format("service is not exist! -> %s", deviceId));
                        return;
                    }

                    services.remove(deviceId);

                    if (listener != null) {
                        listener.onServiceLost(type, info);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        this.scanner.stop();

        synchronized (services) {
            services.clear();
        }
    }
}
