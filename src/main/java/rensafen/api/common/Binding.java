/*
 * Base class that binds one Android service and lets a caller wait for the binder. bind issues
 * bindService once. Off the main thread it then waits on the connection object until
 * onServiceConnected sets bound or five seconds pass. unbind withdraws the request. Subclasses get
 * the binder through the two abstract hooks, which the connection callbacks and unbind call.
 */
package rensafen.api.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Base of the service clients: binds to the service of a package that answers the interface name
 * as its intent action, and counts as bound once the binder has arrived.
 */
public abstract class Binding {
    private static final String TAG = "Binding";
    private static final long CONNECT_TIMEOUT_MS = 5000;

    private final Context context;
    /**
     * True from the moment bindService accepts the request until unbind. It stops bind from
     * sending a second request and tells unbind whether there is anything to release.
     */
    private boolean requested = false;
    /**
     * volatile because the connection callbacks write it while other threads read it in bind's
     * wait loop and in isBound.
     */
    private volatile boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The subclass hook runs before bound turns true, so a caller woken in bind already
            // finds the binder stored. The lock here is the connection object, not the Binding, so
            // a thread that holds bind's lock while it waits does not block this callback.
            Binding.this.onServiceConnected(name, service);
            synchronized (this) {
                bound = true;
                notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            Binding.this.onServiceDisconnected(name);
        }
    };

    public Binding(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract void onServiceConnected(ComponentName name, IBinder service);

    protected abstract void onServiceDisconnected(ComponentName name);

    /**
     * Off the main thread this waits up to CONNECT_TIMEOUT_MS for the service to connect and
     * returns whether it did; on the main thread, where the connection can only arrive later, it
     * returns whether the request was accepted. A request already made is not repeated.
     */
    protected synchronized boolean bind(String packageName, String serviceName) {
        if (!requested) {
            Intent intent = new Intent(serviceName);
            intent.setPackage(packageName);
            requested = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!requested) {
                Log.w(TAG, "bindService failed: " + serviceName);
            }
        }
        if (!requested || Looper.myLooper() == Looper.getMainLooper()) {
            return requested;
        }
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        synchronized (connection) {
            while (!bound) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    connection.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (!bound) {
            Log.w(TAG, "service not connected: " + serviceName);
        }
        return bound;
    }

    /**
     * Returns false when nothing was bound.
     */
    public synchronized boolean unbind() {
        if (!requested) {
            return false;
        }
        context.unbindService(connection);
        requested = false;
        if (bound) {
            bound = false;
            // unbindService does not call onServiceDisconnected, so the hook is called here with a
            // null name; subclasses must accept null.
            onServiceDisconnected(null);
        }
        return true;
    }

    public boolean isBound() {
        return bound;
    }
}
