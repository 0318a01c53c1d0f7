/*
 * Turns the callback-based P2pGroupOwner.open into a blocking call. doInitialize passes a listener
 * whose callbacks, holding lock, store the group details, set done and wake the caller. The caller
 * waits on the same lock until done is set or the deadline passes. The getters return those stored
 * values, so they stay null until a group has formed. doDestroy closes the owner and drops it, so
 * the next doInitialize builds a new one.
 */
package miui.wifi.p2p.impl;

import android.content.Context;
import android.util.Log;

import miui.wifi.p2p.P2pGo;
import miui.wifi.p2p.impl.device.P2pGroupOwner;

/**
 * Group owner over P2pGroupOwner: doInitialize creates the group and waits up to 15 s for it to
 * form, keeping its name, passphrase, owner address and ip.
 */
public class P2pGoImpl implements P2pGo {
    private static final String TAG = P2pGoImpl.class.getSimpleName();
    private static final long OPEN_TIMEOUT_MS = 15000;

    private final Context context;
    private P2pGroupOwner owner;
    /**
     * Guards done, opened and the four group fields, and is the monitor that the callbacks notify.
     */
    private final Object lock = new Object();
    private boolean done;
    private boolean opened;
    private String selfIp;
    private String networkName;
    private String passphrase;
    private String address;

    public P2pGoImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean doInitialize() {
        if (owner == null) {
            owner = new P2pGroupOwner(context);
        }
        synchronized (lock) {
            // Cleared before open so that an earlier call's result cannot end this wait. The
            // callback sets done under the same lock, so a result that arrives before the wait
            // starts is still seen.
            done = false;
            opened = false;
        }
        owner.open(new P2pGroupOwner.OpenListener() {
            @Override
            public void onSuccess(String ownerAddress, String groupName, String password, String mac) {
                synchronized (lock) {
                    selfIp = ownerAddress;
                    networkName = groupName;
                    passphrase = password;
                    address = mac;
                    opened = true;
                    done = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onFailure() {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                }
            }
        });
        long deadline = System.currentTimeMillis() + OPEN_TIMEOUT_MS;
        synchronized (lock) {
            while (!done) {
                // The remaining time is recomputed after every wake-up, so spurious wake-ups
                // neither end nor extend the 15 s limit.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (!opened) {
                Log.d(TAG, "group not formed");
            }
            return opened;
        }
    }

    @Override
    public boolean doDestroy() {
        if (owner != null) {
            owner.close(null);
            owner = null;
        }
        return true;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getPassphrase() {
        return passphrase;
    }

    @Override
    public String getSelfIp() {
        return selfIp;
    }
}
