// Stand-in for the platform's permission manager app (com.lbe.security.miui): its provider tells
// the state of one of the calling app's permissions.
package com.lbe.security.miui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public class PermissionStateProvider extends ContentProvider {
    /** The flags of PermissionUtils: granted, or to be asked for. */
    private static final int FLAG_GRANTED = 0;
    private static final int FLAG_ASK = 1;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getPermissionState".equals(method)) {
            return null;
        }
        boolean granted = getContext().checkPermission(extras.getString("permissionName"),
                Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED;
        Bundle result = new Bundle();
        result.putInt("flag", granted ? FLAG_GRANTED : FLAG_ASK);
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
}
