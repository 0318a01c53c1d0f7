/*
 * Android bound service whose binder passes start and stop on to ReceiverProxy and returns its
 * result codes unchanged.
 */
package rensafen.service.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import rensafen.api.receiver.IReceiverService;
import rensafen.typedef.receiver.HostInfo;

/**
 * Hosts the receiving side that Receiver binds to (action rensafen.api.receiver.IReceiverService):
 * start and stop make this phone a RENSAFEN host through ReceiverProxy, named after the model.
 */
public class ReceiverService extends Service {
    private static final String TAG = "ReceiverService";

    private final IReceiverService.Stub binder = new IReceiverService.Stub() {
        @Override
        public int start() {
            return getProxy().start();
        }

        @Override
        public int stop() {
            return getProxy().stop();
        }
    };

    /**
     * Asked again on every binder call rather than stored in a field; the host type is always
     * RENSAFEN, and the host name is this device's model string.
     */
    private ReceiverProxy getProxy() {
        return ReceiverProxy.getInstance(this, HostInfo.Type.RENSAFEN, Build.MODEL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return binder;
    }
}
