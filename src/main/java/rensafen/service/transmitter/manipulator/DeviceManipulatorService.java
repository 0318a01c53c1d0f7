/*
 * Hosts the singleton DeviceManipulatorServiceImpl: the service initializes it with itself as
 * context on creation, hands the same binder to every client in onBind, and destroys it before the
 * service itself is torn down.
 */
package rensafen.service.transmitter.manipulator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DeviceManipulatorService extends Service {
    private static final String TAG = "DeviceManipulatorService";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Runs after super.onCreate so the service is fully set up before being passed in.
        DeviceManipulatorServiceImpl.getInstance().initialize(this);
    }

    @Override
    public void onDestroy () {
        Log.d(TAG, "onDestroy");
        DeviceManipulatorServiceImpl.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return DeviceManipulatorServiceImpl.getInstance();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
