/*
 * Android bound service that owns one HttpFileServerProxy for its whole lifetime, created in
 * onCreate and stopped in onDestroy. Every onBind returns a new FileServerServiceImpl that wraps
 * this proxy together with the package named in the binding intent.
 */
package rensafen.service.transmitter.fileserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Hosts the file server that FileServer binds to (action rensafen.api.transmitter.IFileServerService).
 * All callers share one HTTP server; each binding is told apart by the package it named.
 */
public class FileServerService extends Service {
    private static final String TAG = "FileServerService";

    private HttpFileServerProxy proxy;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        proxy = new HttpFileServerProxy(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stops the shared server for every bound caller at once when the service goes away.
        proxy.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return new FileServerServiceImpl(intent.getPackage(), proxy);
    }
}
