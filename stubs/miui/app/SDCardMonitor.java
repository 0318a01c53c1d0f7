// Stand-in for the platform's miui.app.SDCardMonitor: tells listeners when the shared storage is mounted or removed.
package miui.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.util.ArrayList;

public class SDCardMonitor {
    public interface SDCardStatusListener {
        void onStatusChanged(boolean insertMedia);
    }

    private static SDCardMonitor sInstance;

    private final ArrayList<SDCardStatusListener> mListeners = new ArrayList<SDCardStatusListener>();

    private SDCardMonitor(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean inserted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
                ArrayList<SDCardStatusListener> listeners;
                synchronized (mListeners) {
                    listeners = new ArrayList<SDCardStatusListener>(mListeners);
                }
                for (SDCardStatusListener l : listeners) {
                    l.onStatusChanged(inserted);
                }
            }
        }, filter);
    }

    public static synchronized SDCardMonitor getSDCardMonitor(Context context) {
        if (sInstance == null) {
            sInstance = new SDCardMonitor(context.getApplicationContext());
        }
        return sInstance;
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void addListener(SDCardStatusListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(SDCardStatusListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }
}
