/*
 * Provides a content provider whose only active entry point is call(). The method name
 * method_register_nas_dist_file_service starts the dist file client service registration, the same
 * step BackupNasDeviceProvider takes in onCreate. Query, insert, delete, update and getType return
 * null or 0, and shutdown releases the device state listener.
 */
package com.miui.backup.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.utils.LogUtils;

import miui.os.Build;

public class MonkeyTestProvider extends ContentProvider {
    private static final String TAG = "MonkeyTestProvider";
    /**
     * The only method name call() acts on; any other name just reaches super.call.
     */
    private static final String METHOD_REGISTER_NAS_DIST_FILE_SERVICE =
            "method_register_nas_dist_file_service";
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(@NonNull String authority, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // International builds get an empty bundle and no registration.
        if (Build.IS_INTERNATIONAL_BUILD) {
            return new Bundle();
        }
        LogUtils.d(TAG, "MonkeyTestProvider called");
        switch (method) {
            case METHOD_REGISTER_NAS_DIST_FILE_SERVICE:
                registerNasDistFileService();
                break;
        }
        // Returns the base ContentProvider result, which is null by default.
        return super.call(authority, method, arg, extras);
    }

    private void registerNasDistFileService() {
        DistFileClientService.getInstance().registerDistFileClientService();
    }

    @Override
    public void shutdown() {
        // Skips the unregister when the service's manager is null; super.shutdown runs in either
        // case.
        if (DistFileClientService.getInstance().mDistFileClientManager != null) {
            DistFileClientService.getInstance().mDistFileClientManager.unRegisterDeviceStateListener();
        }
        super.shutdown();
    }
}
