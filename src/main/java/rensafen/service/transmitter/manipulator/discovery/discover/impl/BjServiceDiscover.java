/*
 * Discovers peers advertising _rensafen._tcp over Bonjour and reports them through
 * ServiceDiscover.Listener. start registers a BonjourListener whose onStarted begins discovery
 * with serviceListener. A found service must carry a name and deviceId, caps and account
 * properties that pass validation; only then is a ServiceInfo with its IP and port recorded under
 * the deviceId string and reported. Losses are reported only for a recorded id whose IP matches.
 * The services map is guarded by its own monitor, the listener is called while that monitor is
 * held, and stop halts Bonjour and forgets all records without reporting them lost.
 */
package rensafen.service.transmitter.manipulator.discovery.discover.impl;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscover;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscoveryType;
import rensafen.typedef.serviceinfo.ServiceInfo;
import rensafen.typedef.serviceinfo.ServiceInfoFactory;

import miui.bonjour.Bonjour;
import miui.bonjour.BonjourFactory;
import miui.bonjour.BonjourListener;
import miui.bonjour.BonjourServiceListener;
import miui.bonjour.serviceinfo.BonjourServiceInfo;
import miui.common.DeviceCapabilities;

public class BjServiceDiscover implements ServiceDiscover {
    private static final String TAG = "BjServiceDiscover";

    private Context context;
    private ServiceDiscover.Listener listener;
    private ServiceDiscoveryType type = ServiceDiscoveryType.BONJOUR;

    private Bonjour bonjour;
    private Map<String, ServiceInfo> services = new HashMap<>();
    /**
     * Services whose deviceId parses to this value are skipped in onServiceFound.
     */
    private int selfDeviceId = 0;

    private BonjourServiceListener serviceListener = new BonjourServiceListener() {
        @Override
        public void onServiceFound(Bonjour bonjour, BonjourServiceInfo bonjourServiceInfo) {
            synchronized (services) {
                String name = bonjourServiceInfo.getName();
                if (name == null) {
                    return;
                }

                String strDeviceId = bonjourServiceInfo.getProperties().get("deviceId");
                if (strDeviceId == null) {
                    Log.d(TAG, "deviceId is null");
                    return;
                }

                try {
                    // The id must be a decimal integer; a value such as "abc" is logged and the
                    // service is dropped.
                    int id = Integer.valueOf(strDeviceId);
                    if (id == selfDeviceId) {
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                String strCaps = bonjourServiceInfo.getProperties().get("caps");
                if (strCaps == null) {
                    Log.d(TAG, "capabilities is null");
                    return;
                }

                int cap = 0;
                try {
                    // caps is read as hexadecimal, and only the low 8 bits survive the cast below.
                    // Example: "1A3" parses to 419 and becomes byte 0xA3, which is -93; "ff"
                    // becomes -1.
                    cap = Integer.parseInt(strCaps, 16);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                byte caps = (byte) cap;

                DeviceCapabilities capabilities = new DeviceCapabilities();
                // If DeviceCapabilities rejects the byte, the service is dropped.
                if (!capabilities.parse(caps)) {
                    Log.d(TAG, "invalid capabilities");
                    return;
                }

                String account = bonjourServiceInfo.getProperties().get("account");
                if (account == null) {
                    Log.d(TAG, "account is null");
                    return;
                }

                // Duplicates are detected on the raw property string, so "7" and "07" count as
                // different ids even though both pass the numeric check above.
                ServiceInfo info = services.get(strDeviceId);
                if (info != null) {
                    Log.d(TAG, String.format("service is exist! -> %s", strDeviceId));
                    return;
                }

                // The fourth argument is (byte) 0 here, where the AP path passes the SSID's device
                // model.
                info = ServiceInfoFactory.create(context, name, strDeviceId, (byte) 0, capabilities, account);
                if (info == null) {
                    Log.d(TAG, "info create failed");
                    return;
                }

                info.setIp(bonjourServiceInfo.getIp());
                info.setPort(bonjourServiceInfo.getPort());

                services.put(strDeviceId, info);

                if (listener != null) {
                    listener.onServiceFound(type, info);
                }
            }
        }

        @Override
        public void onServiceLost(Bonjour bonjour, BonjourServiceInfo bonjourServiceInfo) {
            synchronized (services) {
                String strDeviceId = bonjourServiceInfo.getProperties().get("deviceId");
                // Losses without a deviceId property are ignored.
                if (strDeviceId != null) {
                    ServiceInfo info = services.get(strDeviceId);
                    if (info == null) {
                        Log.d(TAG, String.format("ServiceInfo not found, deviceId: %s", strDeviceId));
                        return;
                    }

                    // A loss for a known id reported from a different IP is ignored, so the record
                    // made at the first sighting is kept.
                    if (!info.getIp().equals(bonjourServiceInfo.getIp())) {
                        Log.d(TAG, String.format("ServiceInfo not found, ip: %s", bonjourServiceInfo.getIp()));
                        return;
                    }

                    services.remove(strDeviceId);

                    if (listener != null) {
                        listener.onServiceLost(type, info);
                    }
                }
            }
        }
    };

    public BjServiceDiscover(Context context) {
        this.context = context;
        this.bonjour = BonjourFactory.create(context);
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
        // Discovery of _rensafen._tcp starts only once Bonjour reports it has started; a failed
        // start is only logged.
        this.bonjour.setListener(new BonjourListener() {
            @Override
            public void onStarted(Bonjour bonjour) {
                Log.d(TAG, "onDownloadPrepare");
                bonjour.startDiscovery("_rensafen._tcp", serviceListener);
            }

            @Override
            public void onStartFailed(Bonjour bonjour) {
                Log.d(TAG, "onStartFailed");
            }

            @Override
            public void onStopped(Bonjour bonjour) {
                Log.d(TAG, "onStopped");
            }
        });

        this.bonjour.start();
    }

    @Override
    public void stop() {
        this.bonjour.stop();

        synchronized (services) {
            services.clear();
        }
    }
}
