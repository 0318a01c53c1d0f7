/*
 * Exposes a cached list of NAS devices to other apps through a content provider and keeps that
 * cache up to date. Refreshes run on BackupApp.workExecutor. They start on a Wi-Fi connect or
 * disconnect broadcast, on a system settings change that comes with a different locale object, or
 * on a query that asks for one. Each refresh asks DistFileClientManager for devices, stores them
 * as JSON in the "backup_pref" shared preferences, then notifies observers of the device-list URI.
 * Queries only read that stored JSON and return it as an id-to-name map in the cursor extras. On
 * international builds the public entry points return empty results.
 */
package com.miui.backup.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.backup.BackupApp;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.utils.LogUtils;
import com.xiaomi.dist.file.client.common.model.DeviceFilter;
import com.xiaomi.dist.file.client.common.model.DeviceInfo;
import com.xiaomi.dist.file.client.kit.DistFileClientManager;
import com.xiaomi.dist.file.client.kit.utils.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import miui.os.Build;

public class BackupNasDeviceProvider extends ContentProvider {
    private static final String TAG = "BackupNasDeviceProvider";
    /**
     * Key in the "backup_pref" preferences under which setDeviceList writes the JSON list and
     * getDeviceList reads it back, so both must keep the same key and file name.
     */
    private static final String DEVICE_LIST = "device_list";
    /**
     * Method name matched in call(); passing it clears the cached device list.
     */
    private static final String METHOD_CLEAR_DEVICE_INFO_CACHE =
            "method_clear_device_info_cache";
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Code returned by sUriMatcher for the authority plus the query_device_list path; any other
     * URI gets NO_MATCH and falls into the default branches.
     */
    private static final int URI_NAS_DEVICE_LIST = 1;
    private WifiReceiver mWifiReceiver;
    /**
     * Time in milliseconds of the last query(Uri, String[], Bundle, CancellationSignal) that got
     * past the throttle, null until the first one; volatile so a write from one thread is seen by
     * the others.
     */
    private volatile Long mLastTime;
    /**
     * Locale recorded in onCreate or at the last observed change, compared by languageObserver.
     */
    private Locale mLastLocale;
    /**
     * Registered for all descendants of Settings.System, so it fires on any system setting change;
     * it compares locales with != (by reference) and refreshes only when they differ.
     */
    private final ContentObserver languageObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mLastLocale != getCurrentLocale()) {
                LogUtils.d(TAG, "local language has changed");
                mLastLocale = getCurrentLocale();
                // The refresh runs on the executor because queryNASDeviceList blocks for up to 25
                // seconds.
                BackupApp.workExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        queryNASDeviceList();
                    }
                });
            }
        }
    };

    static {
        // Static registration shared by every instance: the NAS authority plus the
        // query_device_list path maps to URI_NAS_DEVICE_LIST.
        sUriMatcher.addURI(BackupProviderContract.BACKUP_NAS_DEVICE_PROVIDER_AUTHORITY, BackupProviderContract.QUERY_DEVICE_LIST, URI_NAS_DEVICE_LIST);
    }
    @Override
    public boolean onCreate() {
        // Without a context the observer is not registered and mLastLocale stays null.
        if (getContext() != null) {
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, languageObserver);
            mLastLocale = getCurrentLocale();
        }
        // Starts the dist file client service registration; shutdown later unregisters its device
        // state listener.
        DistFileClientService.getInstance().registerDistFileClientService();
        mWifiReceiver = new WifiReceiver();
        registerWifiReceiver();
        return true;
    }
    private void registerWifiReceiver() {
        if (mWifiReceiver == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered for three actions, but WifiReceiver acts only on
        // NETWORK_STATE_CHANGED_ACTION.
        getContext().registerReceiver(mWifiReceiver, intentFilter);
    }
    @Override
    public void shutdown() {
        super.shutdown();
        // Without a context nothing can be unregistered.
        if (getContext() == null) {
            return;
        }
        getContext().getContentResolver().unregisterContentObserver(languageObserver);
        DistFileClientService.getInstance().mDistFileClientManager.unRegisterDeviceStateListener();
        if (mWifiReceiver != null) {
            getContext().unregisterReceiver(mWifiReceiver);
        }
    }
    /**
     * Resources.getSystem() gives the system-wide configuration, so the result follows the device
     * locale rather than any app-level override.
     */
    private Locale getCurrentLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor has no columns; the payload travels only in its extras bundle, so callers
        // must read getExtras() rather than rows.
        MatrixCursor cursor = new MatrixCursor(new String[]{});
        if (Build.IS_INTERNATIONAL_BUILD) {
            return cursor;
        }
        switch (sUriMatcher.match(uri)) {
            case URI_NAS_DEVICE_LIST:
                LogUtils.d(TAG, "query device list");
                try {
                    // Reads only the cached JSON and never starts a refresh, unlike the Bundle
                    // overload.
                    HashMap<String, String> deviceList = getDeviceList(BackupApp.getAppContext());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BackupProviderContract.KEY_DEVICE_LIST, deviceList);
                    cursor.setExtras(bundle);
                } catch (Exception e) {
                    LogUtils.e(TAG, "query device list error: ", e);
                }
                break;
            default:
                break;
        }
        return cursor;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        boolean isQuery = false;
        MatrixCursor cursor = new MatrixCursor(new String[]{});
        if (Build.IS_INTERNATIONAL_BUILD) {
            return cursor;
        }
        switch (sUriMatcher.match(uri)) {
            case URI_NAS_DEVICE_LIST:
                LogUtils.d(TAG, "query device list");
                // The cursor is filled before the throttle check, so a throttled call still gets
                // the cached list.
                try {
                    HashMap<String, String> deviceList = getDeviceList(BackupApp.getAppContext());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BackupProviderContract.KEY_DEVICE_LIST, deviceList);
                    cursor.setExtras(bundle);
                } catch (Exception e) {
                    LogUtils.e(TAG, "query device list error: ", e);
                }
                // Throttle repeated queries that arrive within 300 ms
                if (mLastTime != null && (System.currentTimeMillis() - mLastTime) < 300 && queryArgs != null) {
                    LogUtils.d(TAG, "query device list too fast, lastTime: " + mLastTime);
                    return cursor;
                }
                // Example: a call at t=1000 sets mLastTime=1000; a call at t=1200 with non-null
                // args returns early, with no refresh and no timestamp change; a call at t=1350
                // passes, since 350 ≥ 300. Calls with null args are never throttled but still
                // reset the timestamp.
                mLastTime = System.currentTimeMillis();
                if (queryArgs != null) {
                    // A refresh starts only when the caller sets QUERY_NAS_DEVICE to true; new
                    // results arrive later through notifyChange, so the caller has to observe the
                    // URI and query again.
                    isQuery = queryArgs.getBoolean(BackupProviderContract.QUERY_NAS_DEVICE, false);
                }
                if (isQuery) {
                    BackupApp.workExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            queryNASDeviceList();
                        }
                    });
                }
            default:
                break;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Values and selection are ignored; queryNASDeviceList calls this as a notification trigger.
     * It returns 1 after notifyChange for the device-list URI, 0 for other URIs and -1 when there
     * is no context.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return 0;
        }
        int match = sUriMatcher.match(uri);
        int count = match == URI_NAS_DEVICE_LIST ? 1 : 0;
        if (count > 0) {
            if (getContext() == null) {
                return -1;
            }
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Blocks the calling thread for up to 25 000 ms while waiting for the device list, so every
     * caller in this class submits it to workExecutor.
     */
    private void queryNASDeviceList() {
        LogUtils.d(TAG, "queryNASDeviceList start");
        DeviceFilter filter = NASBackupUtils.createDeviceFilter();
        Result<List<DeviceInfo>> deviceList = DistFileClientManager.getInstance(BackupApp.getAppContext())
                .getDeviceList(filter).await(25 * 1000L);
        // On failure the cache is cleared, so later queries return an empty map instead of the
        // previous devices.
        if (!deviceList.isSuccess()) {
            LogUtils.e(TAG, "queryNASDeviceList error: " + deviceList.getErrorCode());
            clearDeviceInfoCache();
            return;
        }

        List<DeviceInfo> data = deviceList.getData();
        // A null data list is written as "", the same as clearing the cache.
        setDeviceList(BackupApp.getAppContext(), data);
        // The URI is built from the same authority and path registered in sUriMatcher, so update
        // takes the matching branch and notifies observers.
        update(Uri.parse("content://" + BackupProviderContract.BACKUP_NAS_DEVICE_PROVIDER_AUTHORITY + "/" + BackupProviderContract.QUERY_DEVICE_LIST), null, null, null);
    }

    @Override
    public Bundle call(@NonNull String authority, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return new Bundle();
        }
        LogUtils.d(TAG, "BackupNasDeviceProvider called");
        // Only the clear-cache method has an effect here; every method then falls through to
        // super.call, whose ContentProvider default returns null.
        switch (method) {
            case METHOD_CLEAR_DEVICE_INFO_CACHE:
                clearDeviceInfoCache();
                break;
            default:
                break;
        }
        return super.call(authority, method, arg, extras);
    }

    /**
     * Being static, this can be called without a provider instance; it stores "" rather than
     * removing the key.
     */
    public static void clearDeviceInfoCache() {
        LogUtils.d(TAG, "clearDeviceInfoCache");
        setDeviceList(BackupApp.getAppContext(), null);
    }

    /**
     * A null list is stored as "", anything else as a JSON array; apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void setDeviceList(Context context, List<DeviceInfo> mList) {
        Gson gson = new Gson();
        String result = mList == null ? "" : gson.toJson(mList);
        context.getSharedPreferences("backup_pref", Context.MODE_PRIVATE)
                .edit()
                .putString(DEVICE_LIST, result)
                .apply();
    }

    /**
     * An empty or cleared cache makes Gson return null, which the null check turns into an empty
     * map. Duplicate device IDs keep the last name: [{id "a", name "X"}, {id "a", name "Y"}]
     * yields {"a": "Y"}.
     */
    private HashMap<String, String> getDeviceList(Context context) {
        String json = context.getSharedPreferences("backup_pref", Context.MODE_PRIVATE).getString(DEVICE_LIST, "");
        Gson gson = new Gson();
        List<DeviceInfo> list = gson.fromJson(json, new TypeToken<List<DeviceInfo>>() {
        }.getType());

        HashMap<String, String> deviceMap = new HashMap<>();
        if(list!=null){
            for(int i =0; i< list.size(); i++){
                deviceMap.put(((DeviceInfo) list.get(i)).getDeviceId(), ((DeviceInfo) list.get(i)).getDeviceName());
            }
        }
        return deviceMap;
    }

    /**
     * Triggers a refresh only when the network info state is exactly CONNECTED or DISCONNECTED;
     * intermediate states and the other two registered actions are ignored.
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null &&
                        (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) ||
                                networkInfo.getState().equals(NetworkInfo.State.CONNECTED))) {
                    LogUtils.d(TAG, "wifi state has changed");
                    BackupApp.workExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            queryNASDeviceList();
                        }
                    });
                }
            }
        }
    }
}
