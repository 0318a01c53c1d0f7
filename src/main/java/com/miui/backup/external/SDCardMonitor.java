package com.miui.backup.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;

import miui.os.Environment;

/**
 * See {@link #addListener(SDCardStatusListener)}
 */
public class SDCardMonitor {

    public interface SDCardStatusListener {
        void onStatusChanged(boolean mount);
    }

    /**
     * Only reports a change of mount state. The broadcast itself only triggers a fresh check of
     * external storage.
     */
    private class SDCardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean isMount = Environment.isExternalStorageMounted();

            // mIsMount starts null, so the first broadcast always notifies. After that, repeated
            // broadcasts for the same state are dropped.
            if ((mIsMount == null) || (mIsMount.booleanValue() != isMount)) {
                mIsMount = isMount;
                for (SDCardStatusListener l : mListeners) {
                    l.onStatusChanged(mIsMount);
                }
            }
        }
    }

    protected BroadcastReceiver mReceiver;
    private Boolean mIsMount = null;

    private Context mContext;
    private HashSet<SDCardStatusListener> mListeners;

    private static SDCardMonitor mMonitor;
    private SDCardMonitor(Context context){
        mContext = context;
        mReceiver = new SDCardReceiver();
        mListeners = new HashSet<>();
    }

    /**
     * Add static listener, which will continue listening until you remove it. WARNING : it shouldn't be used
     * in activity, or it may cause memory leak. If you must use it, you can add it in the onResume() and
     * remove it in onPause(). It's recommended to add in Application class.
     */
    public void addListener(SDCardStatusListener listener) {
        // The receiver is registered only when the first listener arrives. Later listeners reuse
        // it.
        if (mListeners.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: URI. Without a data scheme the filter would not match
            // them.
            filter.addDataScheme("file");

            mContext.registerReceiver(mReceiver, filter);
        }

        // A HashSet keeps a listener once, so adding it twice still needs only one removal.
        mListeners.add(listener);
    }

    public void removeListener(SDCardStatusListener listener) {
        mListeners.remove(listener);

        // The last listener leaving unregisters the receiver. The next addListener registers it
        // again.
        if (mListeners.isEmpty()) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    public static SDCardMonitor getSDCardMonitor(Context context) {
        if (mMonitor == null) {
            // The application context is kept so this process-wide instance holds no activity.
            mMonitor = new SDCardMonitor(context.getApplicationContext());
        }
        return mMonitor;
    }

    public static boolean isSdCardAvailable() {
        return Environment.isExternalStorageMounted();
    }
}
