/*
 * Implements the Wi-Fi Direct client role as one process-wide object that turns the
 * callback-driven P2pGroupClient into blocking calls. doInitialize creates the client, clears any
 * group left from before, starts discovery and waits up to one second for this device's status.
 * Discovery callbacks keep the group-owner table and myStatus current for later calls. doConnect
 * looks the target up in that table, waiting up to 20 seconds for it to appear, then connects and
 * waits up to 12 seconds for an IP. Each wait uses a shared object's monitor with wait/notify, and
 * doConnect relies on the client that doInitialize creates.
 */
package miui.wifi.p2p.impl;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import miui.wifi.p2p.P2pGc;
import miui.wifi.p2p.impl.device.P2pDeviceStatus;
import miui.wifi.p2p.impl.device.P2pGroupClient;
import miui.wifi.p2p.listener.P2pConnectionListener;
import miui.wifi.p2p.listener.P2pConnectionStatus;

public class P2pGcImpl implements P2pGc {
    private static final String TAG = P2pGcImpl.class.getSimpleName();

    /**
     * Created by the first getInstance call and kept for the life of the class, so the Context
     * passed to later calls is ignored.
     */
    private static P2pGcImpl instance = null;

    /**
     * Monitor guarding lazy creation; it is the class object itself, the same lock a static
     * synchronized method would take.
     */
    private static Object classLock = P2pGcImpl.class;

    private Context context = null;

    /**
     * Shared with the discovery and disconnect callbacks; its monitor is what doInitialize and
     * doDisconnect wait on.
     */
    private ThisDeviceStatus myStatus = new ThisDeviceStatus();

    /**
     * Filled by discovery callbacks; its monitor both guards the map and carries the wake-up
     * signal doConnect waits for.
     */
    private GroupOwners groupOwners = new GroupOwners();

    /**
     * Non-null between doInitialize and doDestroy; a second doInitialize uses this to skip setup.
     */
    private P2pGroupClient p2pGroupClient = null;

    /**
     * Only told of disconnects, through the connection listener that doConnect installs.
     */
    private P2pConnectionListener p2pConnectionListener = null;

    private P2pGcImpl(Context context) {
        this.context = context;
    }

    public static P2pGcImpl getInstance(Context context) {
        synchronized (classLock) {
            if (null == instance) {
                instance = new P2pGcImpl(context);
            }
            return instance;
        }
    }

    @Override
    public void setListener(P2pConnectionListener listener) {
        p2pConnectionListener = listener;
    }

    /**
     * Returns true only when this device reported AVAILABLE before the wait ended; a repeat call
     * skips setup and just reports the stored status. Example: discovery failing sets FAILED, so
     * the result is false without waiting out the second.
     */
    @Override
    public synchronized boolean doInitialize() {
        Log.e(TAG, "doInitialize");
        long start = System.currentTimeMillis();

        if (null != p2pGroupClient) {
            Log.d(TAG, "already initialized");
        }
        else {
            p2pGroupClient = new P2pGroupClient(context);
            // Removes a group left formed from an earlier session before discovery starts, waiting
            // at most 1000 ms for each step.
            resetP2pStatusIfNecessary(p2pGroupClient, 1000);
            p2pGroupClient.startDiscovery(new P2pGroupClient.CompletedHandler() {

                @Override
                public void onSucceed() {
                    Log.d(TAG, "startDiscovery onSucceed");
                }

                @Override
                public void onFailed() {
                    Log.d(TAG, "startDiscovery onFailed");
                    // Waking the waiter lets doInitialize return false at once instead of sleeping
                    // out the full second.
                    synchronized(myStatus) {
                        myStatus.status = P2pDeviceStatus.FAILED;
                        // Notify is sent only while doInitialize is inside its wait, which it
                        // flags by setting waiting under this same monitor.
                        if (myStatus.waiting) {
                            myStatus.notify();
                        }
                    }
                }
            }, new P2pGroupClient.DeviceListener() {
                @Override
                public void onThisDeviceStatusChanged(WifiP2pDevice device) {
                    Log.d(TAG, "onThisDeviceAvailable");
                    synchronized(myStatus) {
                        // Maps the framework's integer status to P2pDeviceStatus; this status and
                        // address are what doInitialize and getDeviceAddress read.
                        myStatus.status = P2pDeviceStatus.retrieveStatus(device.status);
                        myStatus.deviceAddress = device.deviceAddress;
                        if (myStatus.waiting) {
                            myStatus.notify();
                        }
                    }
                }

                @Override
                public void onDeviceFound(WifiP2pDevice device) {
                    Log.d(TAG, "onDeviceFound");
                    synchronized (groupOwners) {
                        groupOwners.put(device);
                        // Wakes doConnect only once the owner it asked for matches by address or
                        // name, so unrelated discoveries don't end its 20-second wait early.
                        if (groupOwners.getWaitingGroupOwner() != null &&
                            groupOwners.isFound(groupOwners.getWaitingGroupOwner())) {
                            groupOwners.notify();
                        }
                    }
                }

                @Override
                public void onDeviceLost(WifiP2pDevice device) {
                    Log.d(TAG, "onDeviceLost");
                    synchronized (groupOwners) {
                        groupOwners.remove(device);
                    }
                }

                @Override
                public void onDeviceUpdate(WifiP2pDevice device) {
                    Log.d(TAG, "onDeviceUpdate");
                    synchronized (groupOwners) {
                        // Same wake-up rule as onDeviceFound, because an update can be the first
                        // report of a device as a group owner and so add it to the table.
                        groupOwners.update(device);
                        if (groupOwners.getWaitingGroupOwner() != null &&
                            groupOwners.isFound(groupOwners.getWaitingGroupOwner())) {
                            groupOwners.notify();
                        }
                    }
                }
            });

            // get status
            synchronized(myStatus) {
                // A callback may already have set the status during startDiscovery; otherwise wait
                // up to one second, and a timeout leaves UNDEFINED, giving false.
                if (myStatus.status != P2pDeviceStatus.UNDEFINED) {
                    Log.d(TAG, "status is not undefined");
                }
                else {
                    // Set inside the monitor before wait releases it, so a callback running during
                    // the wait sees it and notifies.
                    myStatus.waiting = true;
                    try {
                        myStatus.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    myStatus.waiting = false;
                }
            }

        }

        boolean ret = (myStatus.status == P2pDeviceStatus.AVAILABLE) ? true : false;

        long end = System.currentTimeMillis();
        Log.e(TAG, String.format("doInitialize -> %s [%d ms]",
                                 Boolean.toString(ret), end-start));

        return ret;
    }

    /**
     * Flag shared with the info and disconnect callbacks; its monitor carries their wake-up.
     */
    private class P2pConnection {
        public boolean isConnected = false;
    }

    /**
     * Asks for the current connection info and, if a group is already formed, disconnects and
     * waits for the reply; each wait is bounded by timeout and an interrupt abandons the reset.
     * The info is requested through the p2pGroupClient field and the disconnect goes through
     * p2pGc, which doInitialize passes as that same object.
     */
    private void resetP2pStatusIfNecessary(final P2pGroupClient p2pGc, int timeout) {
        Log.d(TAG, "resetP2pStatusIfNecessary");
        final P2pConnection connection = new P2pConnection();
        p2pGroupClient.requestConnectionInfo(new P2pGroupClient.P2pConnectionInfoListener() {
            @Override
            public void onP2pConnectionInfoAvailable(WifiP2pInfo info) {
                Log.e(TAG, "P2p groupFormed: " + info.groupFormed);
                Log.e(TAG, "P2p isGroupOwner: " + info.isGroupOwner);
                Log.e(TAG, "P2p groupOwnerAddress: " + info.groupOwnerAddress);
                synchronized (connection) {
                    if (info.groupFormed) {
                        connection.isConnected = true;
                    }
                    // Notified whether or not a group exists, so the waiter can continue before
                    // the timeout when there is nothing to reset.
                    connection.notify();
                }
            }
        });

        synchronized (connection) {
            try {
                connection.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

        // A timeout with no reply leaves isConnected false, so no disconnect is tried.
        if (connection.isConnected) {

            Log.d(TAG, "P2p is connected, must reset ...");

            p2pGc.disconnect(new P2pGroupClient.DisconnectListener() {
                // Success and failure both just end the wait; the outcome is not checked and the
                // reset goes on either way.
                @Override
                public void onSuccess() {
                    synchronized (connection) {
                        connection.notify();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    synchronized (connection) {
                        connection.notify();
                    }
                }
            });
            synchronized (connection) {
                try {
                    connection.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // wait for reset stable
            try {
                Thread.sleep(300);
            } catch (InterruptedException e ) {
                // An interrupt during the pause is only logged, and the reset still counts as
                // done.
                e.printStackTrace();
            }
            Log.d(TAG, "P2p reset OK.");
        }
    }

    /**
     * Stops discovery and forgets the owners and status so a later doInitialize starts fresh; the
     * stored address and IP are left as they were. Returns true even when not initialized.
     */
    @Override
    public synchronized boolean doDestroy() {
        Log.e(TAG, "doDestroy");

        if (null != p2pGroupClient) {
            p2pGroupClient.stopDiscovery();
            p2pGroupClient = null;

            groupOwners.clear();
            myStatus.status = P2pDeviceStatus.UNDEFINED;
        }

        return true;
    }

    /**
     * Null until the first this-device status callback has arrived.
     */
    @Override
    public String getDeviceAddress() {
        return myStatus.deviceAddress;
    }

    /**
     * Filled in by connection callbacks and read after the wait; its monitor is doConnect's
     * wake-up.
     */
    private class ConnectResult {
        public boolean connected = false;
        public String ip = null;
    }

    /**
     * Returns true when the owner already shows CONNECTED, or when onConnected fires within 12
     * seconds of an accepted connect request. Example: an owner unseen at the call, discovered
     * after 5 s and connecting 3 s later, gives true after about 8 s.
     */
    @Override
    public synchronized boolean doConnect(String goAddress, String goName) {
        Log.e(TAG, String.format("doConnect to %s (%s)",
                                 goAddress, goName));
        long start = System.currentTimeMillis();

        final ConnectResult result = new ConnectResult();

        WifiP2pDevice groupOner = groupOwners.getGroupOwner(goAddress, goName);
        // An owner already connected needs no listener and no connect request.
        if (null != groupOner && groupOner.status == WifiP2pDevice.CONNECTED) {
            Log.e(TAG, "groupOwners isConnected");
            result.connected = true;
        }
        else tryConnect: {
            if (null == groupOner) {
                // wait for groupOwners discover
                synchronized(groupOwners) {
                    Log.d(TAG, "waiting GroupOwner...");
                    // Registered under the groupOwners monitor before wait releases it, so
                    // discovery callbacks can test new devices against it.
                    groupOwners.setWaitingGroupOwner(new GroupOwner(goAddress, goName));
                    try {
                        // An interrupt abandons the attempt; a plain timeout falls through to the
                        // lookup below.
                        groupOwners.wait(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break tryConnect;
                    }
                    // Cleared so later discoveries stop notifying.
                    groupOwners.setWaitingGroupOwner(null);
                }
            }

            // Checked again because the wait may have ended by timeout rather than by a match.
            if (null == groupOner && !groupOwners.isFound(goAddress, goName)) {
                Log.e(TAG, "GroupOwner not found");
                break tryConnect;
            }

            // The listener is replaced on each call; onDisconnected can also fire long after this
            // wait, and then it reaches the app listener.
            p2pGroupClient.setConnectionListener(new P2pGroupClient.ConnectionListener() {
                @Override
                public void onConnected(String myip) {
                    Log.d(TAG, String.format("onConnected, selfIp: %s", myip));
                    // Written outside the result monitor; this is the value getSelfIp returns.
                    myStatus.ip = myip;
                    synchronized (result) {
                        result.connected = true;
                        result.ip = myip;
                        result.notify();
                    }
                }

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected");
                    synchronized (result) {
                        result.connected = false;
                        result.notify();
                    }

                    if (null != p2pConnectionListener) {
                        p2pConnectionListener.onP2pConnectionStatusChanged(P2pConnectionStatus.DISCONNECTED);
                    }
                }
            });
            // Re-reads the table since the owner may have been found during the wait; the address
            // sent is the device's own, which differs from goAddress when it matched by name.
            WifiP2pDevice target = (null != groupOner) ? groupOner : groupOwners.getGroupOwner(goAddress, goName);
            int ret = p2pGroupClient.connect(null != target ? target.deviceAddress : goAddress, new P2pGroupClient.CompletedHandler() {
                @Override
                public void onSucceed() {
                    Log.e(TAG, "connect onSucceed");
                }

                @Override
                public void onFailed() {
                    Log.e(TAG, "connect onFailed");
                    synchronized (result) {
                        result.connected = false;
                        result.notify();
                    }
                }
            });
            // Any non-zero return counts as failure and skips the wait.
            if (ret != 0) {
                Log.e(TAG, "doConnect failed");
            }
            else {
                synchronized (result) {
                    try {
                        // Ended by onConnected, onDisconnected, the failed handler or an
                        // interrupt; after 12 s with none, connected stays false.
                        result.wait(12000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        long end = System.currentTimeMillis();
        Log.e(TAG, String.format("doConnect -> %s [%d ms]",
                (result.connected ? "connected" : "connect failed"), end-start));

        return result.connected;
    }

    /**
     * Waits for the disconnect reply or 12 s, then sets status to UNDEFINED; when not initialized
     * nothing is sent and the full 12 s pass. Returns true in every case.
     */
    @Override
    public synchronized boolean doDisconnect() {
        Log.e(TAG, "doDisconnect");

        if (null != p2pGroupClient) {
            p2pGroupClient.disconnect(new P2pGroupClient.DisconnectListener() {
                @Override
                public void onSuccess() {
                    Log.e(TAG, "doDisconnect onSuccess");
                    synchronized(myStatus) {
                        myStatus.notify();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "doDisconnect onFailure");
                    synchronized(myStatus) {
                        myStatus.notify();
                    }
                }
            });
        }
        synchronized(myStatus) {
            try {
                myStatus.wait(12000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After this a repeat doInitialize, which skips setup, returns false until a status
        // callback reports AVAILABLE.
        myStatus.status = P2pDeviceStatus.UNDEFINED;

        return true;
    }

    @Override
    public String getSelfIp() {
        return myStatus.ip;
    }

    /**
     * ThisDeviceStatus
     */
    private class ThisDeviceStatus {
        /**
         * True only during doInitialize's wait, so status callbacks notify only then.
         */
        public boolean    waiting = false;
        public P2pDeviceStatus status = P2pDeviceStatus.UNDEFINED;
        public String     ip     = null;
        public String     deviceAddress;
    }

    /**
     * Address-and-name key that doConnect registers while it waits for an owner to be discovered.
     */
    private class GroupOwner {
        private String address = null;
        private String name    = null;

        public GroupOwner(String address, String name) {
            this.address = address;
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * GroupOwners
     */
    private class GroupOwners {
        /**
         * Non-null only during doConnect's wait for discovery.
         */
        private GroupOwner waitingGo = null;
        /**
         * Keyed by device address and holding only devices that reported themselves as group
         * owner.
         */
        private Map<String, WifiP2pDevice> gos = new HashMap<String, WifiP2pDevice>();

        public GroupOwner getWaitingGroupOwner() {
            return waitingGo;
        }

        public void setWaitingGroupOwner(GroupOwner go) {
            waitingGo = go;
        }

        public void put(WifiP2pDevice go) {
            if (go.isGroupOwner()) {
                gos.put(go.deviceAddress, go);
            }
        }

        /**
         * Replaces the entry under the same key; a report of a device that is no longer an owner
         * is ignored, so its old entry stays.
         */
        public void update(WifiP2pDevice go) {
            if (go.isGroupOwner()) {
                gos.remove(go.deviceAddress);
                gos.put(go.deviceAddress, go);
            }
        }

        public void remove(WifiP2pDevice go) {
            if (go.isGroupOwner()) {
                gos.remove(go.deviceAddress);
            }
        }

        public void clear() {
            gos.clear();
        }

        /**
         * Tries the exact address first, then the first device whose name equals goName; among
         * equal names the HashMap's order decides, and a null name disables the fallback. Example:
         * asking for "aa" named "TV" while the table holds only "bb" named "TV" returns the "bb"
         * device.
         */
        public WifiP2pDevice getGroupOwner(String goAddress, String goName) {
            WifiP2pDevice go = null;

            go = gos.get(goAddress);
            if (null == go && null != goName) {
                for (WifiP2pDevice device : gos.values()) {
                    if (goName.equals(device.deviceName)) {
                        go = device;
                        Log.e(TAG, String.format("address is not equal(%s != %s), but name is equal: %s(%s)",
                                goAddress, go.deviceAddress, goName, go.deviceName));
                        break;
                    }
                }
            }

            Log.e(TAG, String.format("getGroupOwner(%s %s): %s",
                    goAddress, goName, Boolean.toString(null == go ? false : true)));
            return go;
        }

        /**
         * Delegates to getGroupOwner, so a name match with a different address also counts as
         * found.
         */
        public boolean isFound(GroupOwner groupOwner) {
            return null == this.getGroupOwner(groupOwner.getAddress(),
                                              groupOwner.getName()) ? false : true;
        }

        public boolean isFound(String goAddress, String goName) {
            return null == this.getGroupOwner(goAddress, goName) ? false : true;
        }
    }
}
