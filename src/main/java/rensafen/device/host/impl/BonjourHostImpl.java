/*
 * Advertises this device as a receiving host over Bonjour. The constructor creates a Bonjour
 * instance and makes this object its listener. doStart and doStop switch it on and off, guarded by
 * the started flag. When Bonjour reports onStarted, the inherited XMPP server is started and its
 * listen port is published in a service record, together with the host's name, device id, account
 * id and capability byte.
 */
package rensafen.device.host.impl;

import android.content.Context;
import android.util.Log;

import rensafen.device.host.DeviceHost;
import rensafen.typedef.receiver.HostInfo;

import miui.bonjour.Bonjour;
import miui.bonjour.BonjourFactory;
import miui.bonjour.BonjourListener;
import miui.bonjour.serviceinfo.impl.MidropServiceInfo;
import miui.common.DeviceCapabilities;

public class BonjourHostImpl extends BaseDeviceHost implements BonjourListener {
    private static final String TAG = "BonjourHostImpl";

    private Bonjour bonjour;
    /**
     * Set as soon as start is requested and cleared as soon as stop is requested; onStartFailed
     * and onStopped do not change it.
     */
    private boolean started = false;

    public BonjourHostImpl(Context context, HostInfo hostInfo, DeviceHost.EventListener listener) {
        super(context, hostInfo, listener);
        bonjour = BonjourFactory.create(context);
        bonjour.setListener(this);
    }

    @Override
    public int doStart() {
        Log.d(TAG, "doStart");
        int result = 0;
        // A repeated start returns 3 and does not touch Bonjour; a first start returns 0.
        if (started) {
            Log.d(TAG, "already started");
            result = 3;
        } else {
            bonjour.start();
            started = true;
        }
        return result;
    }

    @Override
    public int doStop() {
        Log.d(TAG, "doStop");
        int result = 0;
        // A stop while not started returns 4 and leaves Bonjour untouched.
        if (!started) {
            Log.d(TAG, "already stopped");
            result = 4;
        } else {
            bonjour.stop();
            started = false;
        }
        return result;
    }

    @Override
    public int setStatus(String string) {
        Log.d(TAG, String.format("setStatus: %s", string));
        return 0;
    }

    @Override
    public void onStarted(Bonjour bonjour) {
        Log.d(TAG, "Bonjour onStarted");

        // The service is registered only when the XMPP server starts and reports a nonzero port;
        // either failure is only logged, so nothing is advertised.
        if (!xmppServer.start()) {
            Log.d(TAG, "xmppServer start failed");
        } else {
            int port = xmppServer.getListenPort();
            if (port == 0) {
                Log.d(TAG, "xmppServer getListenPort failed");
            } else {
                // Both flags are packed by toByte into the single capability byte that the service
                // record carries.
                DeviceCapabilities capabilities = new DeviceCapabilities();
                capabilities.setVisibleEveryOne(true);
                capabilities.setFileStore(true);

                MidropServiceInfo info = new MidropServiceInfo(hostInfo.getName(),
                        port,
                        hostInfo.getDeviceId(),
                        hostInfo.getAccountId(),
                        capabilities.toByte());
                bonjour.registerService(info);
            }

        }

    }

    @Override
    public void onStartFailed(Bonjour bonjour) {
        Log.d(TAG, "Bonjour onStartFailed");
    }

    @Override
    public void onStopped(Bonjour bonjour) {
        Log.d(TAG, "Bonjour onStopped");
    }


}
