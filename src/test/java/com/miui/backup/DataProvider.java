/*
 * Stands in for the device's personal-data providers with one SQLite file per authority. install
 * picks each file's folder with dataFolder. register then wipes the file, builds a provider over
 * its table specs and attaches it, which runs onCreate to create the tables and views before the
 * resolver is pointed at the provider. Every query, insert, update and delete opens the file, maps
 * the URI to a table with table and to a row filter with where, and closes the file again. Writes
 * first widen the table with addColumns, update bumps version where the table has one, and delete
 * becomes an update of deleted for such tables.
 */
package com.miui.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A provider of the device that Robolectric lacks (contacts, SMS, call log, notes), as SQLite
 * tables: content://AUTHORITY/TABLE[/ID], or the first table for a URI without a path; contacts, as on a
 * device, are the raw contacts that are not deleted. Columns that a write names and the table lacks are
 * added. As the platform's contacts provider does, raw
 * contacts and groups count a version up on each change, and a delete that no sync adapter asks
 * for only marks them deleted. As the device's own agents do, each keeps its data in the data folder of
 * the system app that the backup items name (contacts and call log: com.android.contacts, messages:
 * com.android.mms), so that a backup of that package holds the records and its restore brings them back.
 */
final class DataProvider extends ContentProvider {
    /**
     * Columns with no declared type, so SQLite stores each value with the type it was given.
     */
    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, data8, "
            + "data9, data10, data11, data12, data13, data14, data15";
    /**
     * deleted and version are what update and delete look for: a table holding version counts
     * changes and soft-deletes rows.
     */
    private static final String SYNC_COLUMNS = "account_name, account_type, sourceid, "
            + "deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1";

    /**
     * Opened afresh on every call and never held between calls.
     */
    private final File mFile;
    /**
     * Each entry is either "name (columns)" for a table or "name AS SELECT ..." for a view; the
     * first entry's name is the table for a URI with no path.
     */
    private final String[] mTables;

    private DataProvider(File file, String... tables) {
        mFile = file;
        mTables = tables;
    }

    /** Registers the providers of contacts, SMS, call log and notes on the device, each with no records. */
    static void install() {
        // Contacts and call log share this folder, so both databases sit in the one package's
        // data.
        File contacts = new File(dataFolder("com.android.contacts", true), "databases");
        // The view gets no _id of its own from onCreate, because views skip the replaceFirst, so
        // its _id is the raw contact's id and soft-deleted rows drop out of it.
        register(ContactsContract.AUTHORITY, new File(contacts, "contacts2.db"),
                "raw_contacts (" + SYNC_COLUMNS + ", starred INTEGER DEFAULT 0)",
                "data (raw_contact_id INTEGER, mimetype, is_primary INTEGER DEFAULT 0, " + DATA_COLUMNS + ")",
                "groups (" + SYNC_COLUMNS + ", title, notes, system_id, group_visible INTEGER DEFAULT 0)",
                "contacts AS SELECT _id, starred FROM raw_contacts WHERE deleted = 0");
        // With a single table, a URI of the authority alone resolves to sms.
        register("sms", new File(dataFolder("com.android.mms", true), "databases/mmssms.db"), "sms (thread_id INTEGER DEFAULT 0, address, date INTEGER, date_sent INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 1, body, subject, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT -1, locked INTEGER DEFAULT 0, service_center)");
        register("call_log", new File(contacts, "calllog.db"), "calls (number, date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, "
                + "new INTEGER DEFAULT 1)");
        // With install false, no package is registered for notes; the folder path is still
        // returned and used.
        register("notes", new File(dataFolder("com.miui.notes", false), "databases/notes.db"), "note (parent_id INTEGER DEFAULT 0, origin_parent_id INTEGER DEFAULT 0, "
                + "type INTEGER DEFAULT 0, alert_date INTEGER DEFAULT 0, bg_color_id INTEGER DEFAULT 0, "
                + "created_date INTEGER, modified_date INTEGER, has_attachment INTEGER DEFAULT 0, snippet, "
                + "subject, stick_date INTEGER DEFAULT 0, local_modified INTEGER DEFAULT 0)",
                "data (note_id INTEGER, mime_type, created_date INTEGER, modified_date INTEGER, content, "
                + "data1 INTEGER, data2 INTEGER, data3, data4, data5)");
    }

    /** The data folder of the app, installed as a system app when asked and missing. */
    private static File dataFolder(String pkg, boolean install) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The cache dir's parent is this app's data folder and that folder's parent holds every
        // app's folder, so the result is a sibling folder named pkg/data, the same layout
        // Device.installApp uses.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile().getParentFile(),
                pkg + "/data");
        try {
            // An app already installed keeps its own dataDir, so data written there stays with
            // that package.
            return new File(pm.getApplicationInfo(pkg, 0).dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            if (install) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
                // The APK path is only a path under the system root; no file is written there.
                info.applicationInfo.sourceDir = new File(Environment.getRootDirectory(), pkg + ".apk").getPath();
                info.applicationInfo.dataDir = folder.getPath();
                // Registering the package makes later getApplicationInfo calls find this dataDir
                // instead of throwing.
                Shadows.shadowOf(pm).installPackage(info);
            }
            // Returned whether or not the package was just installed, so callers always get a
            // folder, though it may not exist yet.
            return folder;
        }
    }

    private static void register(String authority, File file, String... tables) {
        // Deleting the old file gives every install empty tables and also keeps onCreate's plain
        // CREATE TABLE from hitting tables that already exist.
        file.delete();
        file.getParentFile().mkdirs();
        DataProvider provider = new DataProvider(file, tables);
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // attachInfo runs onCreate, so the tables exist before the provider is registered.
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        // From here, content resolver calls on this authority reach this instance.
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Override
    public boolean onCreate() {
        try (SQLiteDatabase db = open()) {
            for (String table : mTables) {
                // A table spec gains an id first, so "sms (thread_id ...)" becomes "CREATE TABLE
                // sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id ...)"; a view spec is run
                // as written after CREATE VIEW.
                db.execSQL(table.contains(" AS SELECT ") ? "CREATE VIEW " + table
                        : "CREATE TABLE " + table.replaceFirst(" \\(", " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "));
            }
        }
        return true;
    }

    /** The database is open only during a call, so a restore of its file is what the next call reads. */
    private SQLiteDatabase open() {
        // Every caller closes the handle in try-with-resources.
        return SQLiteDatabase.openOrCreateDatabase(mFile, null);
    }

    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // The first path segment names the table, so .../raw_contacts/5 gives raw_contacts; with
        // no path, the name before the first space of the first spec is used, for example
        // raw_contacts.
        return path.isEmpty() ? mTables[0].substring(0, mTables[0].indexOf(' ')) : path.get(0);
    }

    /** The selection, narrowed to the row that the URI's id names. */
    private static String where(Uri uri, String selection) {
        // A URI with fewer than two segments names a table but no row.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // parseId reads the last segment, so .../sms/7 gives "_id = 7".
        String id = "_id = " + ContentUris.parseId(uri);
        // The parentheses keep an OR inside the caller's selection from escaping the id test; for
        // example "read = 0" becomes "(read = 0) AND _id = 7".
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    private static boolean versioned(SQLiteDatabase db, String table) {
        // Only tables built with SYNC_COLUMNS have version, here raw_contacts and groups, or any
        // table a write has widened with that key.
        return columns(db, table).contains("version");
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<String>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                columns.add(info.getString(1));
            }
        }
        return columns;
    }

    private static void addColumns(SQLiteDatabase db, String table, ContentValues values) {
        Set<String> columns = columns(db, table);
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                // Added with no type, so the new column takes values as given, and later reads in
                // the same table see it.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try (SQLiteDatabase db = open();
                Cursor rows = db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder)) {
            MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int type = rows.getType(i);
                    // Each value keeps its SQLite type, so integers come back as Long; NULL falls
                    // through to getString, which gives null.
                    row[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) rows.getDouble(i)
                            : type == Cursor.FIELD_TYPE_BLOB ? rows.getBlob(i) : rows.getString(i);
                }
                copy.addRow(row);
            }
            return copy;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        try (SQLiteDatabase db = open()) {
            // Widening first means a key the schema lacks adds a column rather than making the
            // insert fail.
            addColumns(db, table, values);
            // The _id null-column hack lets an empty ContentValues still insert a row of defaults,
            // as Device.addContact does; insertOrThrow throws rather than returning -1.
            long id = db.insertOrThrow(table, "_id", values);
            // Dropping the query removes parameters such as caller_is_syncadapter, and the new id
            // is appended, for example .../raw_contacts becomes .../raw_contacts/1.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        try (SQLiteDatabase db = open()) {
            addColumns(db, table, values);
            if (versioned(db, table)) {
                // The version bump runs first with the same filter and arguments, so each matched
                // row goes from 1 to 2 and so on; an empty array stands in when there are no
                // arguments because execSQL takes an array.
                db.execSQL("UPDATE " + table + " SET version = version + 1" + (where == null ? "" : " WHERE " + where),
                        selectionArgs == null ? new String[0] : selectionArgs);
            }
            // The count is of rows matched by the filter.
            return db.update(table, values, where, selectionArgs);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        try (SQLiteDatabase db = open()) {
            // Unless the URI has caller_is_syncadapter=true, a versioned row is only marked: it
            // goes through update, so it also gets deleted = 1 and one more version, and it stays
            // in raw_contacts while leaving the contacts view.
            if (versioned(db, table) && !"true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                return update(uri, deleted, selection, selectionArgs);
            }
            // Rows of tables without version, and every row a sync adapter deletes, are removed
            // outright.
            return db.delete(table, where(uri, selection), selectionArgs);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
