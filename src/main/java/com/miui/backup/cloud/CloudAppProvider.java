/*
 * An empty content provider whose only role is to exist for the sync adapter's authority: it
 * reports a successful start and answers every query or change with nothing.
 */
package com.miui.backup.cloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The authority that CloudAppService's sync adapter syncs (res/xml/cloud_app_syncadapter.xml). The
 * sync framework only runs an adapter whose authority has a provider; the cloud app data itself is
 * kept by CloudDataCenter, so this provider holds no rows.
 */
public class CloudAppProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // True tells the platform the provider has loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no cursor and no type, so callers must handle null; insert gives no URI, and
        // delete and update report 0 rows.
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
