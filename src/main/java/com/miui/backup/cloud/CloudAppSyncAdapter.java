/*
 * Sync adapter whose sync run asks CloudAppService to back up automatically. On construction it
 * starts and binds the service; mService is set only once the binding connects and is cleared on
 * disconnect. A sync does nothing while mService is null or the service is not ready.
 */
package com.miui.backup.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import miui.net.MiCloudSyncAdapterBase;
import miui.net.exception.MiCloudServerException;

public class CloudAppSyncAdapter extends MiCloudSyncAdapterBase {
    private static final String TAG = CloudAppSyncAdapter.class.getSimpleName();
    protected CloudAppService mService;
    private Context mContext;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the in-process LocalBinder that CloudAppService returns for
            // non-SyncAdapter actions.
            mService = ((CloudAppService.LocalBinder) service).getService();
            Log.i(TAG, "service bounded ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.i(TAG, "service unbounded ");
        }
    };

    public CloudAppSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "brivator");
        mContext = context;
        doBindService(mContext);
    }

    protected void onPerformBrivaTorSync(Bundle extras) throws MiCloudServerException {
        // Syncs arriving before the binding connects are skipped without retry.
        if (mService != null) {
            Log.i(TAG, "[onPerformBrivaTorSync] sync current device");
            if (mService.isReady()) {
                mService.tryAutoBackup();
            }
        }
    }

    void doBindService(Context context) {
        Intent intent = new Intent(context, CloudAppService.class);
        // The service is started first because binding with flags 0 does not create it.
        context.startService(intent);
        context.bindService(intent, mConnection, 0);
    }
}
