/*
 * Reports BLE-advertised peers as ServiceInfo records through ServiceDiscover.Listener. Peers
 * whose numeric device id equals this device's id from IdUtil are skipped; each other peer gets a
 * ServiceInfo carrying its Bluetooth address, which is stored under that address and reported.
 * Losses are matched by address. The services map is guarded by its own monitor, the listener is
 * called while that monitor is held, and stop clears the records without reporting them lost.
 */
package rensafen.service.transmitter.manipulator.discovery.discover.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscover;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscoveryType;
import rensafen.service.utils.IdUtil;
import rensafen.typedef.serviceinfo.ServiceInfo;
import rensafen.typedef.serviceinfo.ServiceInfoFactory;

import miui.ble.BleDiscover;
import miui.ble.BleDiscoverFactory;
import miui.common.DeviceCapabilities;

public class BpServiceDiscover implements ServiceDiscover {
    private static final String TAG = "BpServiceDiscover";

    private Context context;
    private ServiceDiscover.Listener listener;
    private ServiceDiscoveryType type = ServiceDiscoveryType.BP;

    private BleDiscover bleDiscover;
    private Map<String, ServiceInfo> services = new HashMap<>();
    private int selfDeviceId = 0;

    public BpServiceDiscover(Context context) {
        this.context = context;
        // Computed once here and compared against each advertised id in onDeviceFound.
        this.selfDeviceId = IdUtil.generateDeviceId(context);
        this.bleDiscover = BleDiscoverFactory.create(context);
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
        this.bleDiscover.start(new BleDiscover.Listener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, DeviceCapabilities capabilities, String account, String deviceId) {
                synchronized (services) {
                    try {
                        int id = Integer.valueOf(deviceId);
                        if (id == selfDeviceId) {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return;
                    }

                    String address = device.getAddress();
                    String deviceName = device.getName();

                    // Unlike the AP and Bonjour discoverers there is no duplicate check: every
                    // sighting builds a fresh ServiceInfo, replaces the entry for that address and
                    // is reported as found again.
                    ServiceInfo info = ServiceInfoFactory.create(context, deviceName, deviceId, (byte) 0, capabilities, account);
                    if (info == null) {
                        return;
                    }

                    info.setAddress(address);

                    // Keyed by Bluetooth address rather than device id, so one device seen at two
                    // addresses has two entries, and each is lost separately.
                    services.put(address, info);
                    if (listener != null) {
                        listener.onServiceFound(type, info);
                    }
                }
            }

            @Override
            public void onDeviceUpdate(BluetoothDevice device, int rssi) {}

            @Override
            public void onDeviceLost(BluetoothDevice device) {
                synchronized (services) {
                    String address = device.getAddress();
                    ServiceInfo info = services.get(address);
                    if (info == null) {
                        return;
                    }

                    services.remove(address);
                    if (listener != null) {
                        listener.onServiceLost(type, info);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        this.bleDiscover.stop();

        synchronized (services) {
            services.clear();
        }
    }
}
