/*
 * Backs up and restores text messages through the SMS content provider. On the backup side,
 * prepareAllSmsIds lists row ids and load(id) maps each row's columns by name onto an
 * SmsProtos.Sms. On the restore side, state lives in the instance: mDateAddress and mOperations
 * are filled by prepareSms and add, then read and emptied by apply. Neither collection is
 * synchronized, so a single restore pass belongs on one thread.
 */
package com.miui.milk.source.sms;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony;
import android.util.Log;

import com.miui.milk.model.SmsProtos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Reads and writes the system SMS provider. add() only queues an insert; apply() writes the queued
 * inserts in one batch. Duplicates are found by date and address in mDateAddress, which prepareSms
 * fills from the provider and add extends, so prepareSms runs before a series of adds.
 */
public class SmsManager {
    private static final String TAG = "SmsManager";

    private ContentResolver mResolver;
    /**
     * Holds a key(date, address) for every message already in the provider or already queued; it
     * is used only to skip duplicates and is never written anywhere.
     */
    private HashSet<String> mDateAddress;
    /**
     * Inserts waiting for apply(). Both apply and prepareSms clear it, so calling prepareSms
     * between add and apply discards the queued messages.
     */
    private ArrayList<ContentProviderOperation> mOperations;
    private Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;
    private String COLUMN_ID = Telephony.Sms._ID;
    private String COLUMN_DATE = Telephony.Sms.DATE;
    private String COLUMN_ADDRESS = Telephony.Sms.ADDRESS;

    public SmsManager(Context context) {
        mResolver = context.getContentResolver();
        mDateAddress = new HashSet<String>();
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    /**
     * Returns the message with this _ID, or null when no row matches.
     */
    public SmsProtos.Sms load(long id) {
        return loadOne(COLUMN_ID + "= ? ", new String[] { String.valueOf(id) });
    }

    /**
     * Returns the first message with this date and address, or null when none matches.
     */
    public SmsProtos.Sms load(long date, String address) {
        // Matches exact equality on both columns, the same pair that key() joins for the duplicate
        // check.
        return loadOne(COLUMN_DATE + "= ? AND " + COLUMN_ADDRESS + " = ? ",
                new String[] { String.valueOf(date), address });
    }

    private SmsProtos.Sms loadOne(String where, String[] args) {
        Cursor cursor = null;
        try {
            // A null projection returns every column, and setSmsField picks out the columns it
            // knows by name.
            cursor = mResolver.query(CONTENT_URI, null, where, args, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            SmsProtos.Sms.Builder sms = SmsProtos.Sms.newBuilder();
            // Columns are walked from last to first; the order does not matter because each known
            // column sets a different field.
            for (int index = cursor.getColumnCount() - 1; index >= 0; index--) {
                setSmsField(sms, cursor, index);
            }
            return sms.build();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies one column into the builder; other columns and null text are skipped.
     */
    private void setSmsField(SmsProtos.Sms.Builder sms, Cursor cursor, int index) {
        String name = cursor.getColumnName(index);
        // Numeric columns are set without a null check, unlike the text columns below.
        if (name.equals(COLUMN_ID)) {
            sms.setLuid(String.valueOf(cursor.getLong(index)));
        } else if (name.equals(COLUMN_DATE)) {
            sms.setDate(cursor.getLong(index));
        } else if (name.equals(Telephony.Sms.DATE_SENT)) {
            sms.setDateSent(cursor.getLong(index));
        } else if (name.equals(Telephony.Sms.TYPE)) {
            sms.setType(cursor.getInt(index));
        } else if (name.equals(Telephony.Sms.READ)) {
            sms.setRead(cursor.getInt(index));
        } else if (name.equals(Telephony.Sms.SEEN)) {
            sms.setSeen(cursor.getInt(index));
        } else if (name.equals(Telephony.Sms.STATUS)) {
            sms.setStatus(cursor.getInt(index));
        } else if (name.equals(Telephony.Sms.LOCKED)) {
            sms.setLocked(cursor.getInt(index));
        } else if (cursor.getString(index) != null) {
            if (name.equals(COLUMN_ADDRESS)) {
                sms.setAddress(cursor.getString(index));
            } else if (name.equals(Telephony.Sms.BODY)) {
                sms.setBody(cursor.getString(index));
            } else if (name.equals(Telephony.Sms.SUBJECT)) {
                sms.setSubject(cursor.getString(index));
            } else if (name.equals(Telephony.Sms.SERVICE_CENTER)) {
                sms.setServiceCenter(cursor.getString(index));
            }
        }
    }

    /**
     * Rebuilds the duplicate set from the provider and drops any queued inserts.
     */
    public void prepareSms() {
        // Both collections are cleared first, so a second prepareSms starts from the provider's
        // current rows rather than from adds made in an earlier pass.
        mDateAddress.clear();
        mOperations.clear();
        Cursor cursor = mResolver.query(CONTENT_URI, new String[] { COLUMN_DATE, COLUMN_ADDRESS },
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The projection order makes index 0 the date and index 1 the address.
                    mDateAddress.add(key(cursor.getLong(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static String key(long date, String address) {
        // Joins date and address with '|': date 1500 and address "555" give "1500|555", and a null
        // address becomes the text "null".
        return date + "|" + address;
    }

    /**
     * True when a message with this date and address is known from prepareSms or an earlier add.
     */
    public boolean exists(long date, String address) {
        return mDateAddress.contains(key(date, address));
    }

    /**
     * Queues an insert of the message. Returns false, queuing nothing, for a known date and
     * address.
     */
    public boolean add(SmsProtos.Sms sms) {
        long date = sms.getDate();
        String address = sms.getAddress();
        // The key is recorded before the insert is queued, so a second message with the same date
        // and address in this pass is also rejected.
        if (exists(date, address)) {
            return false;
        }
        mDateAddress.add(key(date, address));

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI);
        builder.withValue(COLUMN_ADDRESS, address);
        builder.withValue(COLUMN_DATE, date);
        if (sms.hasDateSent()) {
            builder.withValue(Telephony.Sms.DATE_SENT, sms.getDateSent());
        }
        builder.withValue(Telephony.Sms.TYPE, sms.getType());
        // Type, body, read, seen and locked are always written; unset protobuf fields give their
        // defaults, for example an empty body.
        builder.withValue(Telephony.Sms.BODY, sms.getBody());
        if (sms.hasSubject()) {
            builder.withValue(Telephony.Sms.SUBJECT, sms.getSubject());
        }
        builder.withValue(Telephony.Sms.READ, sms.getRead());
        builder.withValue(Telephony.Sms.SEEN, sms.getSeen());
        // A missing status is written as -1 rather than as the getter's default.
        builder.withValue(Telephony.Sms.STATUS, sms.hasStatus() ? sms.getStatus() : -1);
        builder.withValue(Telephony.Sms.LOCKED, sms.getLocked());
        if (sms.hasServiceCenter()) {
            builder.withValue(Telephony.Sms.SERVICE_CENTER, sms.getServiceCenter());
        }
        mOperations.add(builder.build());
        return true;
    }

    /**
     * Writes the queued inserts in one batch against the "sms" authority and empties the queue.
     * Each result URI has the outcome as its first path segment and the row id as its second, as
     * the callers read it: a plain content://sms/ID from the provider becomes
     * content://sms/inserted/ID. A failed batch is logged and gives an empty result.
     */
    public ContentProviderResult[] apply() {
        // Starting from an empty array means an empty queue or a failed batch returns length 0,
        // never null.
        ContentProviderResult[] result = new ContentProviderResult[0];
        if (mOperations.isEmpty()) {
            return result;
        }
        try {
            // "sms" is the authority of CONTENT_URI, so the batch reaches the same provider that
            // the queries read.
            result = mResolver.applyBatch("sms", mOperations);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot apply sms batch ", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Cannot apply sms batch ", e);
        }
        // The queue is cleared whether or not the batch succeeded; the keys added by add stay in
        // mDateAddress either way.
        mOperations.clear();
        for (int i = 0; i < result.length; i++) {
            Uri uri = result[i].uri;
            // Only URIs with one path segment are rewritten; the last segment, the row id, is kept
            // and "inserted" is placed before it.
            if (uri != null && uri.getPathSegments().size() == 1) {
                result[i] = new ContentProviderResult(CONTENT_URI.buildUpon()
                        .appendPath("inserted").appendPath(uri.getLastPathSegment()).build());
            }
        }
        return result;
    }

    /**
     * True when the SMS provider has no rows.
     */
    public boolean isEmpty() {
        // Only _ID is projected and no value is read, because moveToFirst alone shows whether a
        // row exists; a null cursor counts as empty.
        Cursor cur = mResolver.query(CONTENT_URI, new String[] { COLUMN_ID }, null, null, null);
        boolean empty = true;
        if (cur != null) {
            empty = !cur.moveToFirst();
            cur.close();
        }
        return empty;
    }

    /**
     * Returns every message id as a decimal string; empty when the query yields no cursor.
     */
    public Vector<String> prepareAllSmsIds() {
        Vector<String> smsIds = new Vector<String>();
        Cursor cursor = mResolver.query(CONTENT_URI, new String[] { COLUMN_ID }, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    smsIds.add(String.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return smsIds;
    }
}
