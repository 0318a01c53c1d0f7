/*
 * Keeps one process-wide binding to the IDirParse service in the file explorer package. The
 * binding is asynchronous: init only starts it, and mService is set later on the main thread when
 * the connection arrives, so getService right after init may still return null and callers must
 * handle that. init and close are synchronized and guarded by mBound so repeated calls bind or
 * unbind at most once.
 */
package com.miui.backup.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.fileexplorer.service.IDirParse;
import com.miui.backup.utils.LogUtils;

/**
 * Binds the file manager's IDirParse service, which lists app folders on the SD card for the size
 * getters. init binds, getService returns the interface once connected (null before or when the
 * file manager is absent) and close unbinds.
 */
public class DirParseSDK {
    private static final String TAG = "DirParseSDK";
    private static final String FILE_EXPLORER_PACKAGE = "com.android.fileexplorer";
    private static final String ACTION_DIR_PARSE = "com.android.fileexplorer.service.IDirParse";

    private static DirParseSDK sInstance;

    private final Context mContext;
    /**
     * Volatile because the connection callbacks write it on the main thread while getService reads
     * it from any thread without the lock.
     */
    private volatile IDirParse mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IDirParse.Stub.asInterface(service);
            LogUtils.d(TAG, "onServiceConnected " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process dies; the binding stays, so a later
            // onServiceConnected can set the service again.
            mService = null;
            LogUtils.d(TAG, "onServiceDisconnected " + name);
        }
    };

    private DirParseSDK(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized DirParseSDK getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DirParseSDK(context);
        }
        return sInstance;
    }

    public synchronized void init() {
        if (mBound) {
            return;
        }
        Intent intent = new Intent(ACTION_DIR_PARSE);
        intent.setPackage(FILE_EXPLORER_PACKAGE);
        try {
            // mBound is true only when bindService accepted the request; after a SecurityException
            // it stays false so a later init tries again.
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtils.e(TAG, "bind dir parse service failed", e);
        }
    }

    public IDirParse getService() {
        return mService;
    }

    public synchronized void close() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        // onServiceDisconnected is not called on unbind, so the reference is cleared here.
        mService = null;
    }
}
