/*
 * Tracks which callers want discovery, drives the ServiceDiscover instances and merges what they
 * report into shared Device objects. start registers a caller's listener and starts the
 * discoverers; stop removes it and, when the last caller leaves, stops them and clears
 * DeviceManager. Each discoverer's found and lost callbacks look up or create the Device by device
 * id, update that transport's flag and connection data, and pass onDeviceFound or onDeviceLost to
 * every registered listener. A device is dropped only when no transport still reports it. Only the
 * AP discoverer is added at construction.
 */
package rensafen.service.transmitter.manipulator.discovery;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rensafen.api.transmitter.IDiscoveryListener;
import rensafen.api.transmitter.IGenericCompletionHandler;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscover;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscoveryFactory;
import rensafen.service.transmitter.manipulator.discovery.discover.ServiceDiscoveryType;
import rensafen.service.utils.SystemState;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.urn.ServiceClassType;
import rensafen.typedef.devicefactory.DeviceFactory;
import rensafen.typedef.serviceinfo.ServiceInfo;

public class DiscoveryManager {
    private static final String TAG = "DiscoveryManager";

    /**
     * Keyed by caller: a present key is what marks a caller as started, and each caller has at
     * most one listener.
     */
    private Map<String, IDiscoveryListener> discoveryListeners;
    private ArrayList<ServiceDiscover> discovers;
    private Context context;


    public DiscoveryManager(Context ctx) {
        this.discoveryListeners = new HashMap<>();
        this.discovers = new ArrayList<>();
        this.context = ctx;

        // add wires the discoverer's callbacks before it is stored, so they are in place before
        // any start call reaches it.
        add(ServiceDiscoveryFactory.create(context, ServiceClassType.AP));
    }

    /**
     * A caller that is already registered gets onFailed with code 5 and nothing else changes; the
     * return value is 0 on every path.
     */
    public int start(String caller, IGenericCompletionHandler completionHandler, IDiscoveryListener listener) {
        int ret = 0;

        if (discoveryListeners.containsKey(caller)) {
            try {
                completionHandler.onFailed(5, "discovery already started");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return ret;
        }

        discoveryListeners.put(caller, listener);

        try {
            completionHandler.onSucceed();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The sender role is saved and every discoverer is started for each newly registered
        // caller, not only for the first.
        SystemState.getInstance(context).save(SystemState.RoleType.SENDER);
        for (ServiceDiscover discover : discovers) {
            discover.start();
        }

        return ret;
    }

    /**
     * Fails with code 5 if this caller never started. Otherwise it removes the listener and, once no
     * caller remains, stops every discoverer and empties the shared device registry.
     */
    public int stop(String caller, IGenericCompletionHandler completionHandler) {
        int ret = 0;

        if (!discoveryListeners.containsKey(caller)) {
            try {
                completionHandler.onFailed(5, "discovery not start");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return ret;
        }

        discoveryListeners.remove(caller);

        try {
            completionHandler.onSucceed();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (discoveryListeners.isEmpty()) {
            for (ServiceDiscover discover : discovers) {
                discover.stop();
            }

            // No onDeviceLost is sent for the cleared devices, since by this point no listeners
            // remain.
            DeviceManager.getInstance().removeAll();
            // Pairs with the save in start, but runs only when the last caller stops.
            SystemState.getInstance(context).restore(SystemState.RoleType.SENDER);
        }

        return ret;
    }


    private boolean add(ServiceDiscover discover) {
        // In each shown implementation these callbacks run while the discoverer holds its own
        // services lock, so the handling below runs under that lock.
        discover.setListener(new ServiceDiscover.Listener() {
            @Override
            public void onServiceFound(ServiceDiscoveryType type, ServiceInfo info) {
                Log.d(TAG, "onServiceFound");

                // Devices are keyed by info.getDeviceId(), so reports from different transports
                // for the same id update one shared Device; if DeviceFactory can't build one, the
                // event is dropped.
                Device device = DeviceManager.getInstance().getDevice(info.getDeviceId());
                if (device == null) {
                    device = DeviceFactory.create(context, info);
                    if (device != null) {
                        DeviceManager.getInstance().addDevice(device);
                    }
                }

                if (device != null) {
                    // Each case records that transport's presence and copies its connection data;
                    // AP and Bonjour both write ip and port, so the latest report from either
                    // wins.
                    switch (type) {
                        case BP:
                            addBleAddress(device, info.getAddress());
                            break;

                        case AP:
                            Log.d(TAG, String.format("Found by AP: %s", device.getDeviceId()));
                            device.setFoundInAp(true);
                            device.setApSsid(info.getApSsid());
                            device.setApBssid(info.getApBssid());
                            device.setApPassword(info.getApPassowrd());
                            device.setIp(info.getIp());
                            device.setPort(info.getPort());
                            device.setDeviceHostType(info.getType());
                            break;

                        case BONJOUR:
                            Log.d(TAG, String.format("Found by Bonjour: %s", device.getDeviceId()));
                            device.setFoundInBonjour(true);
                            device.setIp(info.getIp());
                            device.setPort(info.getPort());
                            break;

                        default:
                            break;
                    }

                    // Listeners are told on every found report, including one for a device already
                    // known through another transport, so they may see the same device several
                    // times.
                    doDeviceFound(device);
                }
            }

            @Override
            public void onServiceLost(ServiceDiscoveryType type, ServiceInfo info) {
                Log.d(TAG, "onServiceLost");

                // Losses for ids not in the registry are ignored.
                Device device = DeviceManager.getInstance().getDevice(info.getDeviceId());
                if (device != null) {
                    switch (type) {
                        case BP:
                            removeBleAddress(device, info.getAddress());
                            break;

                        case AP:
                            Log.d(TAG, String.format("Lost by AP: %s", device.getDeviceId()));
                            device.setFoundInAp(false);
                            break;

                        case BONJOUR:
                            Log.d(TAG, String.format("Lost by Bonjour: %s", device.getDeviceId()));
                            device.setFoundInBonjour(false);
                            break;

                        default:
                            break;
                    }

                    // Example: a device seen by AP and Bonjour loses Bonjour; isFoundInAp is still
                    // true, so it stays. When AP is lost too, every flag is false, the device
                    // leaves the registry and listeners get onDeviceLost.
                    if (!device.isFoundInAp() && !device.isFoundInBp() && !device.isFoundInBonjour()) {
                        DeviceManager.getInstance().removeDevice(info.getDeviceId());
                        doDeviceLost(device);
                    } else {
                        Log.d(TAG, String.format("device not removed, isFoundInAp(%s), isFoundInBp(%s), isFoundInBonjour(%s)",
                                device.isFoundInAp(), device.isFoundInBp(), device.isFoundInBonjour()));
                    }
                }
            }

            @Override
            public void onServiceUpdate(ServiceDiscoveryType type, ServiceInfo info) {
                // Updates are only logged; the Device is not changed.
                Log.d(TAG, "onServiceUpdate");
            }
        });

        discovers.add(discover);

        return true;
    }

    /**
     * The first BLE sighting sets the primary address; a later one while still found in BP goes to
     * the changed-address slot and replaces whatever was there. Example: found at A, then at B,
     * gives bleAddress A and bleChangedAddress B; a third sighting at C gives A and C.
     */
    private void addBleAddress(Device device, String address) {
        if (device.isFoundInBp()) {
            Log.e(TAG, String.format("Found by BLE, address has been changed: %s -> %s", device.getBleAddress(), address));
            // add changed address
            device.setBleChangedAddress(address);
        } else {
            Log.d(TAG, String.format("Found by BLE: %s", device.getDeviceId()));
            device.setFoundInBp(true);
            device.setBleAddress(address);
        }
    }

    /**
     * Clears whichever slot holds the lost address, moves the changed address up when the primary
     * is lost, and clears the BP flag once both slots are empty. Example: with A and B stored,
     * losing A leaves B and ""; losing B then empties both, so isFoundInBp becomes false. An
     * address that matches neither slot leaves both slots as they were.
     */
    private void removeBleAddress(Device device, String address) {
        String firstAddress = device.getBleAddress();
        String secondAddress = device.getBleChangedAddress();
        if (firstAddress != null || secondAddress != null) {
            if (firstAddress != null) {
                if (firstAddress.equals(address)) {
                    Log.e(TAG, String.format("Lost BLE first address: %s", address));
                    // Slots are cleared to "" rather than null, which is why the final check uses
                    // TextUtils.isEmpty to treat both alike.
                    device.setBleAddress("");

                    // promote the changed address to the first one
                    if (!TextUtils.isEmpty(secondAddress)) {
                        device.setBleAddress(secondAddress);
                        device.setBleChangedAddress("");
                    }
                } else {
                    // The changed slot is matched only when a primary address exists, because this
                    // branch sits inside the non-null check on firstAddress.
                    if (secondAddress != null && secondAddress.equals(address)) {
                        Log.e(TAG, String.format("Lost BLE second address: %s", address));
                        device.setBleChangedAddress("");
                    }
                }
            }
        }

        if (TextUtils.isEmpty(device.getBleAddress()) && TextUtils.isEmpty(device.getBleChangedAddress())) {
            Log.d(TAG, String.format("Lost in BLE: %s", device.getDeviceId()));
            device.setFoundInBp(false);
        }
    }

    /**
     * Each listener's RemoteException is caught inside the loop, so one failing remote listener
     * doesn't stop the rest from being notified.
     */
    private synchronized void doDeviceFound(Device device) {
        Log.e(TAG, String.format("doDeviceFound: %s", device.getDeviceId()));

        for  (IDiscoveryListener listener : discoveryListeners.values()) {
            try {
                listener.onDeviceFound(device);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Notifies the same way as doDeviceFound, one listener at a time with per-listener exception
     * handling, but for losses.
     */
    private synchronized void doDeviceLost(Device device) {
        Log.e(TAG, String.format("doDeviceLost: %s", device.getDeviceId()));

        for  (IDiscoveryListener listener : discoveryListeners.values()) {
            try {
                listener.onDeviceLost(device);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }
}
