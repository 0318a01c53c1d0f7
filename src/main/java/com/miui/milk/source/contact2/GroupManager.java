/*
 * Reads, writes and lists contact groups through the contacts provider's groups table. The load
 * methods query one row and copy the recognised columns into a Group protobuf builder through
 * setGroupField. prepareAdd and prepareUpdate never touch the provider themselves: they append
 * insert or update operations to a list the caller owns, and that list takes effect only when
 * passed to applyBatch. The sync flag fixed at construction is attached to every write URI, while
 * exists, isEmpty and the two prepareAll methods run lighter id or title queries.
 */
package com.miui.milk.source.contact2;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.miui.milk.model.ContactProtos2.Group;
import com.miui.milk.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Handle Group related tasks.
 */

public class GroupManager {

    /**
     * Protected and non-final so a subclass can point the queries at another table or other column
     * names.
     */
    protected Uri CONTENT_URI = ContactsContract.Groups.CONTENT_URI;
    protected String COLUMN_ID = ContactsContract.Groups._ID;
    protected String COLUMN_ACCOUNT_TYPE = ContactsContract.Groups.ACCOUNT_TYPE;
    protected String COLUMN_ACCOUNT_NAME = ContactsContract.Groups.ACCOUNT_NAME;
    /**
     * The deleted column is also written literally as "deleted= 0" in prepareAllGroupIds and
     * prepareAllGroup, so changing COLUMN_DELETED alone does not change those two queries.
     */
    protected String COLUMN_SOURCE_ID = "sourceid";
    protected String COLUMN_DELETED = "deleted";
    protected ContentResolver mResolver;
    /**
     * Sent as the caller_is_syncadapter query parameter on insert and update URIs. With true, the
     * provider treats the write as coming from a sync adapter, for example by not marking the row
     * dirty.
     */
    private boolean mIsSync = false;

    public GroupManager(Context context, boolean isSync) {
        mResolver = context.getContentResolver();
        this.mIsSync = isSync;
    }

    /**
     * load group via group id.
     *
     * @param groupId group id
     * @return the group, or null if it cannot be found
     */
    public Group load(long groupId) {
        Group.Builder group = Group.newBuilder();
        Cursor cursor = null;
        try {
            // A null projection returns every column, so setGroupField sees them all and ignores
            // the ones it does not map.
            cursor = mResolver.query(CONTENT_URI, null, COLUMN_ID + "= ? ",
                    new String[] {
                        String.valueOf(groupId)
                    }, null);
            // A null cursor and a query with no matching row both yield null rather than an empty
            // Group.
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
                setGroupField(group, cursor, i);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return group.build();
    }

    /**
     * Add new group into contacts provider.
     *
     * @param group group
     * @param account account information
     * @param operations contentprovider operations
     */
    public void prepareAdd(Group group, Account account, ArrayList<ContentProviderOperation> operations) {
        // The flag is appended as the text "true" or "false".
        Uri uri = CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync))
                .build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                uri);
        // With no account both account columns are stored as null, which is the form loadByTitle
        // and exists match with IS NULL.
        if (account != null) {
            builder = builder.withValue(COLUMN_ACCOUNT_TYPE, account.type).withValue(
                    COLUMN_ACCOUNT_NAME, account.name);
        } else {
            builder = builder.withValue(COLUMN_ACCOUNT_TYPE, null).withValue(COLUMN_ACCOUNT_NAME,
                    null);
        }
        // These values hold only group fields, never account columns, so they cannot overwrite the
        // account values set above.
        ContentValues values = prepareContentValues(group);
        builder.withValues(values);
        // Only queued: nothing reaches the provider until this list is passed to applyBatch.
        operations.add(builder.build());
    }
    /**
     * Update certain group.
     *
     * @param groupId group id
     * @param group group information
     * @param account account information
     * @param operations content provider operations
     */
    public void prepareUpdate(long groupId,
            Group group, Account account, ArrayList<ContentProviderOperation> operations) {
        Uri uri = CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(mIsSync))
                .build();
        // The row is matched by _ID alone, so the group's stored account columns are left as they
        // are.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                uri)
                .withSelection(COLUMN_ID + "= ? ",
                        new String[] {
                            String.valueOf(groupId)
                        });
        ContentValues values = prepareContentValues(group);
        builder.withValues(values);
        operations.add(builder.build());
    }

    /**
     * Apply operations in batch.
     *
     * @param operations operations
     * @return results of the applied operations
     * @throws RemoteException thrown while applying operations
     * @throws OperationApplicationException thrown while applying operations
     */
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws Exception {
        // Both checked failures are logged and rethrown unchanged, and any other exception
        // propagates without a log line.
        try {
            return mResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.e("GroupManager", "Cannot apply group batch ",
                    e);
            throw e;
        } catch (OperationApplicationException e) {
            Log.e("GroupManager", "Cannot apply group batch ",
                    e);
            throw e;
        }
    }

    /**
     * process group.
     *
     * @param group input
     * @return values for the group row
     */
    protected ContentValues prepareContentValues(Group group) {
        // prepare contentvalues.
        ContentValues values = new ContentValues();
        // Title, notes and system id are added only when the getter returns non-null.
        // group_visible is always written, so an update always sets visibility to the group's
        // value.
        if (group.getTitle() != null) {
            values.put(Groups.TITLE, group.getTitle());
        }
        if (group.getNotes() != null) {
            values.put(Groups.NOTES, group.getNotes());
        }
        if (group.getSystemId() != null) {
            values.put(Groups.SYSTEM_ID, group.getSystemId());
        }
        values.put(Groups.GROUP_VISIBLE, group.getGroupVisible());
        return values;
    }

    /**
     * load group via group title.
     */
    public Group loadByTitle(String title, Account account) {
        // A null title returns null without querying.
        if (title == null) {
            return null;
        }
        Group.Builder group = Group.newBuilder();
        Cursor cursor = null;
        try {
            // The selection matches a non-deleted group with this title in the given account. For
            // example, an account with name "n" and type "t" gives "account_name= ?  AND
            // account_type= ?  AND deleted=0 AND title= ? ", while a null account uses "is null"
            // for both account columns.
            StringBuffer selection = new StringBuffer();
            if (account == null) {
                selection.append(COLUMN_ACCOUNT_NAME).append(" is null ").append(" AND ");
                selection.append(COLUMN_ACCOUNT_TYPE).append(" is null ").append(" AND ");
            } else {
                selection.append(COLUMN_ACCOUNT_NAME).append("= ? ").append(" AND ");
                selection.append(COLUMN_ACCOUNT_TYPE).append("= ? ").append(" AND ");
            }
            selection.append(COLUMN_DELETED).append("=").append("0").append(" AND ");
            selection.append(Groups.TITLE).append("= ? ");
            // The arguments must follow the placeholder order: account name, then account type,
            // then title. A null account adds only the title.
            List<String> selectArgs = new ArrayList<String>();
            if (account != null) {
                selectArgs.add(account.name);
                selectArgs.add(account.type);
            }
            selectArgs.add(title);

            cursor = mResolver.query(CONTENT_URI, null, selection.toString(),
                    selectArgs.toArray(new String[selectArgs.size()]), null);

            // Only the first row is read. No sort order is given, so if several non-deleted groups
            // share the title in one account, which one is returned depends on the provider.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
                setGroupField(group, cursor, i);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return group.build();
    }

    /**
     * Copies column i into the builder according to its name. _ID becomes the luid as a decimal
     * string, so 42 becomes "42", and version, deleted and group_visible are read as ints. Text
     * columns are set only when non-null because protobuf setters throw on null, and any other
     * column is ignored.
     */
    private void setGroupField(Group.Builder group, Cursor cursor,
            int i) {
        String columnName = cursor.getColumnName(i);
        if (columnName.equals(Groups._ID)) {
            group.setLuid(String.valueOf(cursor.getLong(i)));
        } else if (columnName.equals("version")) {
            group.setVersion(cursor.getInt(i));
        } else if (columnName.equals("deleted")) {
            group.setDeleted(cursor.getInt(i));
        } else if (columnName.equals(Groups.TITLE)) {
            if (cursor.getString(i) != null) {
                group.setTitle(cursor.getString(i));
            }
        } else if (columnName.equals(Groups.NOTES)) {
            if (cursor.getString(i) != null) {
                group.setNotes(cursor.getString(i));
            }
        } else if (columnName.equals(Groups.SYSTEM_ID)) {
            if (cursor.getString(i) != null) {
                group.setSystemId(cursor.getString(i));
            }
        } else if (columnName.equals(Groups.GROUP_VISIBLE)) {
            group.setGroupVisible(cursor.getInt(i));
        }
    }

    /**
     * decide if a group exist in this account.
     */

    public boolean exists(long id, Account account) {
        // Applies the same account and deleted filter as loadByTitle, but on _ID. It returns true
        // only for a non-deleted row owned by the given account, or by no account when account is
        // null.
        Cursor cursor = null;
        try {
            StringBuffer selection = new StringBuffer();
            if (account == null) {
                selection.append(COLUMN_ACCOUNT_NAME).append(" is null ").append(" AND ");
                selection.append(COLUMN_ACCOUNT_TYPE).append(" is null ").append(" AND ");
            } else {
                selection.append(COLUMN_ACCOUNT_NAME).append("= ? ").append(" AND ");
                selection.append(COLUMN_ACCOUNT_TYPE).append("= ? ").append(" AND ");
            }
            selection.append(COLUMN_DELETED).append("=").append("0").append(" AND ");
            selection.append(COLUMN_ID).append("= ? ");
            List<String> selectArgs = new ArrayList<String>();
            if (account != null) {
                selectArgs.add(account.name);
                selectArgs.add(account.type);
            }
            selectArgs.add(String.valueOf(id));
            // Only _ID is projected, because the caller needs just the presence of a row.
            cursor = mResolver.query(CONTENT_URI, new String[] {
                COLUMN_ID
            },
                    selection.toString(),
                    selectArgs.toArray(new String[selectArgs.size()]), null);
            // moveToFirst returns true exactly when at least one row matched.
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * There is no account or deleted filter, so a row flagged deleted but not yet removed still
     * counts as existing.
     */
    public boolean exists(long id) {
        Cursor cursor = null;
        try {
            StringBuffer selection = new StringBuffer();
            selection.append(COLUMN_ID).append("= ? ");
            List<String> selectArgs = new ArrayList<String>();
            selectArgs.add(String.valueOf(id));
            cursor = mResolver.query(CONTENT_URI, new String[] {
                COLUMN_ID
            },
                    selection.toString(),
                    selectArgs.toArray(new String[selectArgs.size()]), null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The query has no selection, so rows flagged deleted also make the table count as non-empty.
     */
    public boolean isEmpty() {
        String[] cols = new String[] {
            COLUMN_ID
        };
        Cursor cur = mResolver.query(CONTENT_URI, cols, null, null, null);
        boolean ret = cur.moveToFirst() ? false : true;
        cur.close();
        return ret;
    }

    /**
     * Returns the ids of non-deleted groups as decimal strings in provider order, or an empty
     * Vector if the query returns no cursor.
     */
    public Vector<String> prepareAllGroupIds() {
        Vector<String> vec = new Vector<String>();
        Cursor cursor = null;
        String cursorId = null;
        try {
            // This query uses ContactsContract.Groups.CONTENT_URI directly rather than the
            // CONTENT_URI field, so a subclass override of that field does not affect it.
            cursor =
                    mResolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {
                        ContactsContract.Groups._ID
                    },
                            "deleted= 0 ",
                            null, null);
            if (cursor == null) {
                return vec;
            }
            final int idColumnIndex =
                    cursor.getColumnIndexOrThrow(ContactsContract.Groups._ID);
            // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cursorId = String.valueOf(cursor.getLong(idColumnIndex));
                vec.add(cursorId);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vec;
    }

    /**
     * Maps each non-deleted group's title to its id. When two groups share a title, for example in
     * two accounts, put overwrites, so the row read last wins. A null title is stored under the
     * null key.
     */
    public HashMap<String, String> prepareAllGroup() {
        HashMap<String, String> hashMapGroup = new HashMap<String, String>();
        Cursor cursor = null;
        String cursorId = null;
        String cursorTitle = null;

        try {
            cursor =
                    mResolver.query(CONTENT_URI,
                            new String[] {
                                    ContactsContract.Groups._ID, ContactsContract.Groups.TITLE
                            }, "deleted= 0 ",
                            null,
                            null);
            if (cursor == null) {
                return hashMapGroup;
            }
            final int idColumnIndex =
                    cursor.getColumnIndexOrThrow(ContactsContract.Groups._ID);
            final int titleColumnIndex =
                    cursor.getColumnIndexOrThrow(ContactsContract.Groups.TITLE);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cursorId = String.valueOf(cursor.getLong(idColumnIndex));
                cursorTitle = cursor.getString(titleColumnIndex);
                hashMapGroup.put(cursorTitle, cursorId);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hashMapGroup;
    }

    /**
     * Serialises a Group that holds only the title and passes those bytes to MD5.MD5_32. Two
     * groups with equal titles therefore give the same result, whatever their notes, visibility or
     * ids.
     */
    public String getGroupMD5(Group group) {
        Group.Builder builder = Group.newBuilder();
        builder.setTitle(group.getTitle());
        byte[] byteTitle = builder.build().toByteArray();

        return MD5.MD5_32(byteTitle);
    }
}
