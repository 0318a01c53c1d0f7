/*
 * Manages contact groups in the Android contacts provider, mapping between group rows and the
 * Group protobuf message. load and loadByTitle each read a single row, by _id or by title within
 * an account, and copy the recognised columns into a Group; both return null when nothing matches.
 * add inserts one group through a one-operation batch and returns its new _id. The isSync flag is
 * fixed at construction and shared by these methods: it is sent as the caller-is-sync-adapter
 * parameter on inserts, and when it is true the message's guid is kept out of the source id
 * column.
 */
package com.miui.milk.source.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.miui.milk.model.ContactProtos.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the content provider for Contact Group.
 * <p/>
 * URI: content://com.android.contacts/groups
 * The internal storage ID field is provided by the BaseColumns abstract class.
 */
public class GroupManager {

    private static final String TAG = "GroupManager";

    protected Uri CONTENT_URI = Groups.CONTENT_URI;

    protected String COLUMN_ID = Groups._ID;
    protected String COLUMN_ACCOUNT_TYPE = Groups.ACCOUNT_TYPE;
    protected String COLUMN_ACCOUNT_NAME = Groups.ACCOUNT_NAME;
    protected String COLUMN_DELETED = Groups.DELETED;

    protected Context mContext;
    protected ContentResolver mResolver;
    /**
     * When true, inserts are marked as coming from a sync adapter and the guid is not written to
     * SOURCE_ID.
     */
    private boolean mIsSync = false;

    public GroupManager(Context context, boolean isSync) {
        mContext = context;
        mResolver = context.getContentResolver();
        mIsSync = isSync;
    }

    /**
     * Loads the group corresponding to the given local unique ID. If there is
     * no group corresponding to the given local unique ID then null object is
     * returned.
     */
    public Group load(long luid) {
        Log.i(TAG, "Loading group: " + luid);

        Group.Builder group = Group.newBuilder();
        Cursor c = null;
        try {
            // A null projection reads every column; no sort order is given because _id matches at
            // most one row.
            c = mResolver.query(CONTENT_URI,
                    null,
                    COLUMN_ID + "= ? ",
                    new String[] {String.valueOf(luid)},
                    null);

            if (null != c && c.moveToFirst()) {
                for (int i = c.getColumnCount() - 1; i >= 0; i--) {
                    setGroupField(group, c, i);
                }
            } else {
                // Returning inside the try block still runs the finally block, so the cursor is
                // closed on this path too.
                return null;
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return group.build();
    }

    /**
     * Adds a group to content provider. If the insert fails, an
     * IOException is thrown.
     */
    public long add(Group group, Account account) throws IOException {
        Log.i(TAG, "Saving group");

        ArrayList<ContentProviderOperation> operationList  = new ArrayList<ContentProviderOperation>();

        // The flag is sent as the query parameter "true" or "false" on the insert URI, and the
        // contacts provider reads it to decide whether the change comes from a sync adapter.
        Uri uri = CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync))
                        .build();

        Builder builder = ContentProviderOperation.newInsert(uri);
        // With an account, the group is tied to that account's type and name. Without one, both
        // columns are written as null, which is the unassigned case that loadByTitle matches with
        // "is null".
        if (account != null) {
            builder = builder.withValue(COLUMN_ACCOUNT_TYPE, account.type)
                              .withValue(COLUMN_ACCOUNT_NAME, account.name);
        } else {
            builder = builder.withValue(COLUMN_ACCOUNT_TYPE, null)
                             .withValue(COLUMN_ACCOUNT_NAME, null);
        }

        ContentValues values = prepareContentValues(group);

        // withValues adds the group fields to the same insert; prepareContentValues never sets the
        // account columns, so nothing set above is overwritten.
        builder.withValues(values);

        operationList.add(builder.build());

        long ident = 0;

        try {
            // The batch holds exactly one insert, so ret[0] is its result and carries the URI of
            // the new row.
            ContentProviderResult[] ret = mResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            Uri newContent = ret[0].uri;

            ident = ContentUris.parseId(newContent);
        } catch (Exception e) {
            Log.e(TAG, "Cannot create group ", e);
            throw new IOException("Cannot create group in db");
        }

        return ident;
    }

    protected ContentValues prepareContentValues(Group group) {
        ContentValues values = new ContentValues();
        // During sync the guid is left out, so SOURCE_ID is written only for non-sync inserts.
        if (!mIsSync && group.getGuid() != null) {
            values.put(Groups.SOURCE_ID, group.getGuid());
        }
        if (group.getTitle() != null) {
            values.put(Groups.TITLE, group.getTitle());
        }
        if (group.getNotes() != null) {
            values.put(Groups.NOTES, group.getNotes());
        }
        if (group.getSystemId() != null) {
            values.put(Groups.SYSTEM_ID, group.getSystemId());
        }
        // Visibility is written on every insert, unlike the optional string fields above.
        values.put(Groups.GROUP_VISIBLE, group.getGroupVisible());
        return values;
    }


    /**
     * Finds a non-deleted group with exactly this title in the given account, or among groups with
     * no account when account is null. Returns null for a null title or when no row matches.
     */
    public Group loadByTitle(String title, Account account) {
        if (title == null) {
            return null;
        }

        Group.Builder group = Group.newBuilder();

        Cursor c = null;
        try {
            StringBuffer where = new StringBuffer();
            // For a null account the clause reads "account_name is null AND account_type is null
            // AND deleted=0 AND title= ? " and takes one argument; otherwise the two account
            // columns take placeholders.
            if (account == null) {
                where.append(COLUMN_ACCOUNT_NAME)
                     .append(" is null ").append(" AND ")
                     .append(COLUMN_ACCOUNT_TYPE)
                     .append(" is null ").append(" AND ");
            } else {
                where.append(COLUMN_ACCOUNT_NAME)
                     .append("= ? ").append(" AND ")
                     .append(COLUMN_ACCOUNT_TYPE)
                     .append("= ? ").append(" AND ");
            }

            where.append(COLUMN_DELETED)
                 .append("=")
                 .append("0")
                 .append(" AND ")
                 .append(ContactsContract.Groups.TITLE)
                 .append("= ? ");


            List<String> params = new ArrayList<String>();
            // The arguments must follow placeholder order: name, type, then title. For an account
            // with name "a" and type "t" and the title "Work", that gives ["a", "t", "Work"].
            if (account != null) {
                params.add(account.name);
                params.add(account.type);
            }
            params.add(title);

            // No sort order is given, so if several groups match, the first row the provider
            // returns is used.
            c = mResolver.query(CONTENT_URI,
                    null,
                    where.toString(),
                    params.toArray(new String[params.size()]),
                    null);

            if (null != c && c.moveToFirst()) {
                for (int i = c.getColumnCount() - 1; i >= 0; i--) {
                    setGroupField(group, c, i);
                }
            } else {
                return null;
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return group.build();
    }

    /**
     * Copies one cursor column into the builder by name. Null strings for source id, title, notes
     * and system id are skipped so those message fields stay unset, while version and deleted are
     * copied as integers whenever they are present.
     */
    private void setGroupField(Group.Builder group, Cursor c, int i) {
        String name = c.getColumnName(i);
        if (name.equals(Groups._ID)) {
            long id = c.getLong(i);
            group.setLuid(String.valueOf(id));
        }  else if ((name.equals(Groups.SOURCE_ID) &&
                (c.getString(i) != null))) {
            group.setGuid(c.getString(i));
        } else if (name.equals(Groups.VERSION)) {
            group.setVersion(c.getInt(i));
        } else if (name.equals(Groups.DELETED)) {
            group.setDeleted(c.getInt(i));
        } else if ((name.equals(Groups.TITLE) &&
                (c.getString(i) != null))) {
            group.setTitle(c.getString(i));
        } else if ((name.equals(Groups.NOTES) &&
                (c.getString(i) != null))) {
            group.setNotes(c.getString(i));
        } else if ((name.equals(Groups.SYSTEM_ID) &&
                (c.getString(i) != null))) {
            group.setSystemId(c.getString(i));
        }
    }
}
