/*
 * Implements the Bonjour interface over Android's NsdManager, with at most one registered service
 * and one discovery at a time. start must succeed before registerService or startDiscovery will
 * act, and each of those refuses a second call until stop clears its listener. Each discovered
 * service goes through resolve. A resolve refused because another is running is parked in
 * toResolve, and each resolve that ends pulls the next parked one. Resolved services are kept by
 * name, so a lost event can hand the listener the full record. Shared state is guarded by the
 * instance lock, since NsdManager callbacks may arrive on another thread.
 */
package miui.bonjour.impl;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import miui.bonjour.Bonjour;
import miui.bonjour.BonjourListener;
import miui.bonjour.BonjourServiceListener;
import miui.bonjour.serviceinfo.BonjourServiceInfo;

/**
 * Bonjour over the platform's NsdManager. Found services are resolved before they are reported;
 * a lost service is reported with what was resolved for it.
 */
public class NsdBonjourImpl implements Bonjour {
    private static final String TAG = "NsdBonjourImpl";

    /**
     * Holds the application context, so this object does not keep a caller's activity alive.
     */
    private final Context context;
    /**
     * Set in start. It is non-null whenever started is true, because start returns before setting
     * started if it is null.
     */
    private NsdManager nsdManager;
    /**
     * May be null; every call to it is guarded by a null check.
     */
    private BonjourListener listener;
    private boolean started = false;
    /**
     * Non-null while a registration request is held; registerService refuses while it is set.
     */
    private NsdManager.RegistrationListener registration;
    private NsdManager.DiscoveryListener discovery;
    /**
     * Keyed by service name, so a second service with the same name replaces the first.
     */
    private final Map<String, BonjourServiceInfo> resolved = new HashMap<>();
    /** Found services whose resolve was refused while another resolve ran, in order found. */
    private final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();

    public NsdBonjourImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void setListener(BonjourListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // A second start does nothing and reports nothing to the listener.
        if (started) {
            return;
        }
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            Log.d(TAG, "NsdManager unavailable");
            if (listener != null) {
                listener.onStartFailed(this);
            }
            return;
        }
        // started is set only after NsdManager is found, so a failed start can be tried again.
        started = true;
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // A RuntimeException from either call is only logged, so the fields below are still reset
        // and the listener still hears onStopped.
        try {
            if (registration != null) {
                nsdManager.unregisterService(registration);
            }
            if (discovery != null) {
                nsdManager.stopServiceDiscovery(discovery);
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "stop: " + e);
        }
        registration = null;
        discovery = null;
        // With resolved emptied, a lost event after stop finds nothing and reaches no listener.
        // With toResolve emptied, the resolve chain ends.
        resolved.clear();
        toResolve.clear();
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    @Override
    public synchronized boolean registerService(BonjourServiceInfo info) {
        // Returns false before start or while a registration is held.
        if (!started || registration != null) {
            return false;
        }
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(info.getName());
        service.setServiceType(info.getType());
        service.setPort(info.getPort());
        // Each property becomes one TXT attribute of the service.
        for (Map.Entry<String, String> e : info.getProperties().entrySet()) {
            service.setAttribute(e.getKey(), e.getValue());
        }
        // These callbacks only log. A failed registration still leaves registration set, so
        // registerService keeps returning false until stop.
        registration = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "onRegistrationFailed: " + errorCode);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "onUnregistrationFailed: " + errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "onServiceRegistered: " + serviceInfo.getServiceName());
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "onServiceUnregistered: " + serviceInfo.getServiceName());
            }
        };
        // true only means the request was handed over; its outcome arrives later and appears only
        // in the log.
        nsdManager.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration);
        return true;
    }

    @Override
    public synchronized boolean startDiscovery(String type, final BonjourServiceListener serviceListener) {
        if (!started || discovery != null) {
            return false;
        }
        discovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "onStartDiscoveryFailed: " + errorCode);
                // Nothing is discovering, so a later startDiscovery may start again.
                synchronized (NsdBonjourImpl.this) {
                    // Compared with this, so a failure from an older listener cannot clear a newer
                    // one.
                    if (discovery == this) {
                        discovery = null;
                    }
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "onStopDiscoveryFailed: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "onDiscoveryStarted: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "onDiscoveryStopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Each found service is resolved before the caller hears of it; a service that
                // never resolves is never reported.
                resolve(serviceInfo, serviceListener);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                BonjourServiceInfo info;
                synchronized (NsdBonjourImpl.this) {
                    // Lookup is by name only. The entry is removed, so a service lost before it
                    // was resolved is not reported at all.
                    info = resolved.remove(serviceInfo.getServiceName());
                }
                if (info != null) {
                    // Called outside the lock, so the listener can call back into this object.
                    serviceListener.onServiceLost(NsdBonjourImpl.this, info);
                }
            }
        };
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
        return true;
    }

    /**
     * Starts one resolve. When it ends with a result, or with a failure other than a refusal,
     * resolveNext starts the next parked service.
     */
    private void resolve(final NsdServiceInfo service, final BonjourServiceListener serviceListener) {
        nsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "onResolveFailed: " + errorCode);
                // The platform may resolve one service at a time; a refused one is resolved
                // again once the running resolve ends.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    synchronized (NsdBonjourImpl.this) {
                        toResolve.add(service);
                    }
                } else {
                    resolveNext(serviceListener);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                BonjourServiceInfo info = new BonjourServiceInfo(serviceInfo.getServiceName(),
                        serviceInfo.getServiceType(), serviceInfo.getPort());
                InetAddress host = serviceInfo.getHost();
                // A service with no host gets a null ip instead of an exception.
                info.setIp(host == null ? null : host.getHostAddress());
                // TXT values arrive as bytes and are decoded as UTF-8; a key with no value keeps a
                // null value.
                for (Map.Entry<String, byte[]> e : serviceInfo.getAttributes().entrySet()) {
                    info.getProperties().put(e.getKey(),
                            e.getValue() == null ? null : new String(e.getValue(), StandardCharsets.UTF_8));
                }
                synchronized (NsdBonjourImpl.this) {
                    // Stored before the listener hears of it, so a lost event that follows the
                    // report can find the entry.
                    resolved.put(info.getName(), info);
                }
                serviceListener.onServiceFound(NsdBonjourImpl.this, info);
                // The chain moves on only after the listener has returned.
                resolveNext(serviceListener);
            }
        });
    }

    private void resolveNext(BonjourServiceListener serviceListener) {
        NsdServiceInfo next;
        synchronized (this) {
            // poll gives null on an empty queue, which ends the chain.
            next = toResolve.poll();
        }
        if (next != null) {
            // Runs outside the lock, since it calls into the platform again.
            resolve(next, serviceListener);
        }
    }
}
