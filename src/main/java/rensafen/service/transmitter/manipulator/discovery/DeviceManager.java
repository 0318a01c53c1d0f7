/*
 * Holds one process-wide map from device id to Device, shared by the discovery code that adds,
 * looks up and removes devices as transports report them. The instance is created lazily under a
 * class-level lock, and each map operation is synchronized on that single instance.
 */
package rensafen.service.transmitter.manipulator.discovery;

import java.util.HashMap;
import java.util.Map;

import rensafen.typedef.device.Device;

public class DeviceManager {
    private static DeviceManager instance = null;
    private static Object classLock = DeviceManager.class;

    private Map<String, Device> devices;

    private DeviceManager() {
        this.devices = new HashMap<>();
    }


    public static DeviceManager getInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new DeviceManager();
            }

            return instance;
        }
    }

    public synchronized Device getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized void addDevice(Device device) {
        // A device whose id is already present replaces the earlier entry.
        devices.put(device.getDeviceId(), device);
    }

    public synchronized void removeDevice(String deviceId) {
        devices.remove(deviceId);
    }

    public synchronized void removeAll() {
        devices.clear();
    }
}
