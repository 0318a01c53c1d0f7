/*
 * Reads and writes SMS bookmark rows in the bookmark content provider, mapping between cursor rows
 * and the SmsBookmark protobuf message. Rows can be loaded by _id or by the pair of bookmark date
 * and sender address. That same pair is the key exists checks, and add uses it to reject
 * duplicates before inserting. isEmpty reports whether the table holds any row at all. Both loads
 * copy columns through one mapping method, and add builds its insert values through another.
 */
package com.miui.milk.source.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.milk.model.SmsProtos;

import java.io.IOException;

/**
 * This class provides access to the content provider for sms bookmarks.
 * <p/>
 * URI: content://bookmark/smsbookmark
 */
public class SmsBookmarkManager {

    private static final String TAG = "SmsBookmarkManager";

    /**
     * Used only by the load by _id, where it also carries the appended LIMIT 1.
     */
    private static final String DEFAULT_SORT_ORDER = "date DESC";

    /**
     * These fields are protected and non-final, so a subclass can redirect the same queries to
     * another table or other columns.
     */
    protected Uri CONTENT_URI = SmsBookmark.CONTENT_URI;
    protected String COLUMN_ID = SmsBookmark.ID;
    protected String COLUMN_DATE = SmsBookmark.BOOKMARK_DATE;
    protected String COLUMN_ADDRESS = SmsBookmark.FROM_ADDR;


    protected Context mContext;
    protected ContentResolver mResolver;


    public SmsBookmarkManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public SmsProtos.SmsBookmark load(long id) {
        SmsProtos.SmsBookmark.Builder smsBookmark = SmsProtos.SmsBookmark.newBuilder();

        Cursor c = null;
        try {
            // Reads every column of the row with this _id; " LIMIT 1" is passed through the
            // sort-order argument because the query call has no limit parameter.
            c = mResolver.query(CONTENT_URI,
                    null,
                    COLUMN_ID + "= ? ",
                    new String[] {String.valueOf(id)},
                    DEFAULT_SORT_ORDER + " LIMIT 1");

            // No match leaves the builder untouched, so a message is still returned, never null.
            if (null != c && c.moveToFirst()) {
                for (int i = c.getColumnCount() - 1; i >= 0; i--) {
                    setSmsBookmarkField(smsBookmark, c, i);
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return smsBookmark.build();
    }

    public SmsProtos.SmsBookmark load(long date, String address) {
        SmsProtos.SmsBookmark.Builder smsBookmark = SmsProtos.SmsBookmark.newBuilder();

        Cursor c = null;
        try {
            // Uses the same key as exists; no sort order is given, so if several rows match, the
            // provider's first row is used.
            c = mResolver.query(CONTENT_URI,
                    null,
                    COLUMN_DATE + "= ? AND " + COLUMN_ADDRESS + " = ? ",
                    new String[] {String.valueOf(date), address},
                    null);

            if (null != c && c.moveToFirst()) {
                for (int i = c.getColumnCount() - 1; i >= 0; i--) {
                    setSmsBookmarkField(smsBookmark, c, i);
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return smsBookmark.build();
    }

    public long add(SmsProtos.SmsBookmark smsBookmark) throws IOException {
        long date = smsBookmark.getMarkDate();
        String address = smsBookmark.getAddress();

        // The date and address pair acts as the bookmark's identity. For date 1000 and address
        // "100", any stored row with date=1000 and from_address="100" makes this throw instead of
        // inserting.
        if (exists(date, address)) {
            throw new IOException("Cannot create smsBookmark which is existed in db");
        }

        ContentValues values = prepareContentValues(smsBookmark);

        Uri newContent = mResolver.insert(CONTENT_URI, values);

        // The new row's _id is the last path segment of the URI the provider returns.
        long ident = ContentUris.parseId(newContent);
        return ident;
    }

    /**
     * Maps one column onto the builder by name. Null text columns are skipped, and date, forward
     * count and status are read as numbers.
     */
    private void setSmsBookmarkField(SmsProtos.SmsBookmark.Builder smsBookmark, Cursor c, int i) {
        String name = c.getColumnName(i);
        if (name.equals(SmsBookmark.ID)) {
            long id = c.getLong(i);
            smsBookmark.setLuid(String.valueOf(id));
        } else if (name.equals(SmsBookmark.FROM_NAME) &&
                (c.getString(i) != null)) {
            smsBookmark.setFromName(c.getString(i));
        } else if (name.equals(SmsBookmark.FROM_ADDR) &&
                (c.getString(i) != null)) {
            smsBookmark.setAddress(c.getString(i));
        } else if (name.equals(SmsBookmark.SUBJECT) &&
                (c.getString(i) != null)) {
            smsBookmark.setSubject(c.getString(i));
        } else if (name.equals(SmsBookmark.BODY) &&
                (c.getString(i) != null)) {
            smsBookmark.setBody(c.getString(i));
        } else if (name.equals(SmsBookmark.BOOKMARK_DATE)) {
            long startTime = c.getLong(i);
            smsBookmark.setMarkDate(startTime);
        } else if (name.equals(SmsBookmark.FORWARD_COUNT)) {
            smsBookmark.setForward(c.getInt(i));
        } else if (name.equals(SmsBookmark.STATUS)) {
            smsBookmark.setStatus(c.getInt(i));
        }
    }

    private ContentValues prepareContentValues(SmsProtos.SmsBookmark smsBookmark) {
        ContentValues values = new ContentValues();

        if (smsBookmark.getFromName() != null) {
            values.put(SmsBookmark.FROM_NAME, smsBookmark.getFromName());
        }
        if (smsBookmark.getAddress() != null) {
            values.put(SmsBookmark.FROM_ADDR, smsBookmark.getAddress());
        }
        if (smsBookmark.getSubject() != null) {
            values.put(SmsBookmark.SUBJECT, smsBookmark.getSubject());
        }
        if (smsBookmark.getBody() != null) {
            values.put(SmsBookmark.BODY, smsBookmark.getBody());
        }
        // Date, forward count and status are written on every insert, unlike the optional text
        // fields above.
        values.put(SmsBookmark.BOOKMARK_DATE, smsBookmark.getMarkDate());
        values.put(SmsBookmark.FORWARD_COUNT, smsBookmark.getForward());
        values.put(SmsBookmark.STATUS, smsBookmark.getStatus());

        return values;
    }

    public boolean exists(long date, String address) {
        // Only _id is fetched because the answer depends only on whether any row matches.
        String[] cols = new String[] { COLUMN_ID };
        Cursor cur = mResolver.query(CONTENT_URI,
                cols,
                COLUMN_DATE + "= ? AND " + COLUMN_ADDRESS + " = ? ",
                new String[] {String.valueOf(date), address},
                null);
        boolean exists = cur.moveToFirst();
        cur.close();
        return exists;
    }

    /**
     * Queries the _id of every row with no filter and reports true when the cursor has no first
     * row.
     */
    public boolean isEmpty() {
        String[] cols = new String[] { COLUMN_ID };
        Cursor cur = mResolver.query(CONTENT_URI,
                cols,
                null,
                null,
                null);
        boolean empty = true;
        if (cur.moveToFirst()) {
            empty = false;
        }
        cur.close();
        return empty;
    }

}
