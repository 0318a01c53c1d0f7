package com.miui.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A provider of the device that Robolectric lacks (contacts, SMS, call log, notes), as SQLite
 * tables: content://AUTHORITY/TABLE[/ID], or the first table for a URI without a path. Columns that
 * a write names and the table lacks are added. As the platform's contacts provider does, raw
 * contacts and groups count a version up on each change, and a delete that no sync adapter asks
 * for only marks them deleted.
 */
final class DataProvider extends ContentProvider {
    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, data8, "
            + "data9, data10, data11, data12, data13, data14, data15";
    private static final String SYNC_COLUMNS = "account_name, account_type, sourceid, "
            + "deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1";

    private final String[] mTables;
    private SQLiteDatabase mDb;

    private DataProvider(String... tables) {
        mTables = tables;
    }

    /** Registers the providers of contacts, SMS, call log and notes on the device. */
    static void install() {
        register(ContactsContract.AUTHORITY,
                "raw_contacts (" + SYNC_COLUMNS + ", starred INTEGER DEFAULT 0)",
                "data (raw_contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0, " + DATA_COLUMNS + ")",
                "groups (" + SYNC_COLUMNS + ", title, notes, system_id, group_visible INTEGER DEFAULT 0)");
        register("sms", "sms (thread_id INTEGER DEFAULT 0, address, date INTEGER, date_sent INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 1, body, subject, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT -1, locked INTEGER DEFAULT 0, service_center)");
        register("call_log", "calls (number, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, "
                + "new INTEGER DEFAULT 1)");
        register("notes", "note (parent_id INTEGER DEFAULT 0, origin_parent_id INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 0, alert_date INTEGER DEFAULT 0, bg_color_id INTEGER DEFAULT 0, "
                + "created_date INTEGER, modified_date INTEGER, has_attachment INTEGER DEFAULT 0, snippet, "
                + "subject, stick_date INTEGER DEFAULT 0, local_modified INTEGER DEFAULT 0)",
                "data (note_id INTEGER, mime_type, created_date INTEGER, modified_date INTEGER, content, "
                + "data1 INTEGER, data2 INTEGER, data3, data4, data5)");
    }

    private static void register(String authority, String... tables) {
        DataProvider provider = new DataProvider(tables);
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : mTables) {
            mDb.execSQL("CREATE TABLE " + table.replaceFirst(" \\(", " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "));
        }
        return true;
    }

    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.isEmpty() ? mTables[0].substring(0, mTables[0].indexOf(' ')) : path.get(0);
    }

    /** The selection, narrowed to the row that the URI's id names. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    private boolean versioned(String table) {
        return columns(table).contains("version");
    }

    private Set<String> columns(String table) {
        Set<String> columns = new HashSet<String>();
        try (Cursor info = mDb.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                columns.add(info.getString(1));
            }
        }
        return columns;
    }

    private void addColumns(String table, ContentValues values) {
        Set<String> columns = columns(table);
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        addColumns(table, values);
        long id = mDb.insertOrThrow(table, "_id", values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        addColumns(table, values);
        String where = where(uri, selection);
        if (versioned(table)) {
            mDb.execSQL("UPDATE " + table + " SET version = version + 1" + (where == null ? "" : " WHERE " + where),
                    selectionArgs == null ? new String[0] : selectionArgs);
        }
        return mDb.update(table, values, where, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (versioned(table) && !"true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return update(uri, deleted, selection, selectionArgs);
        }
        return mDb.delete(table, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
