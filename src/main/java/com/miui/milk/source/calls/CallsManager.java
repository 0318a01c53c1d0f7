/*
 * Reads and writes entries in the Android call log through a ContentResolver, converting between
 * cursor rows and the Call protobuf message. load fetches one row by its _id and copies each
 * recognised column into a Call builder. add refuses a call whose date and number already match a
 * stored row, then inserts the values built from the message and returns the new row id. exists is
 * the duplicate check that add relies on, and it can also be called on its own.
 */
package com.miui.milk.source.calls;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.miui.milk.model.CalllogProtos.Call;
import com.miui.milk.model.CalllogProtos.Call.CallType;

import java.io.IOException;

/**
 * This class provides access to the content provider for CallLog.
 * <p/>
 * URI: CallLog.Calls.CONTENT_URI
 * The internal storage ID field is provided by the BaseColumns abstract class.
 */
public class CallsManager {

    private static final String TAG = "CallsManager";

    /**
     * Newest-first order; load appends a LIMIT clause to this string, so it must stay a plain
     * ORDER BY expression.
     */
    private static final String DEFAULT_SORT_ORDER = "date DESC";

    /**
     * These fields are protected and non-final, so a subclass can point the same queries at
     * another table or other columns.
     */
    protected Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;
    protected String COLUMN_ID = CallLog.Calls._ID;
    protected String COLUMN_DATE = CallLog.Calls.DATE;
    protected String COLUMN_NUMBER = CallLog.Calls.NUMBER;


    protected Context mContext;
    protected ContentResolver mResolver;


    public CallsManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public Call load(long id) {
        Call.Builder call = Call.newBuilder();

        Cursor c = null;
        try {
            // A null projection reads every column of the row with this _id; " LIMIT 1" is passed
            // through the sort-order argument because the query call has no separate limit
            // parameter.
            c = mResolver.query(CONTENT_URI,
                    null,
                    COLUMN_ID + "= ? ",
                    new String[] {String.valueOf(id)},
                    DEFAULT_SORT_ORDER + " LIMIT 1");

            // When no row matches, nothing is set on the builder before build(), so a message is
            // still returned rather than null.
            if (null != c && c.moveToFirst()) {
                // Column order does not matter here: each recognised column sets a different
                // field, and setCallField ignores the rest.
                for (int i = c.getColumnCount() - 1; i >= 0; i--) {
                    setCallField(call, c, i);
                }
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return call.build();
    }

    public long add(Call call) throws IOException {
        Log.i(TAG, "Saving call");

        String dateStr = call.getDate();
        // The message holds the date as a decimal string of milliseconds; a non-numeric string
        // makes Long.parseLong throw NumberFormatException before any query runs.
        long date = Long.parseLong(dateStr);
        String number = call.getNumber();

        // Duplicates are keyed on the exact date and number. For example, date "1000" and number
        // "100" match only a stored row with date=1000 and number=100, and such a call is rejected
        // rather than inserted twice.
        if (exists(date, number)) {
            throw new IOException("Cannot create call in db");
        }

        ContentValues values = prepareContentValues(call);

        Uri newContent = mResolver.insert(CONTENT_URI, values);

        // The provider returns the new row's URI, and parseId reads its trailing numeric segment
        // as the _id.
        long ident = ContentUris.parseId(newContent);
        return ident;
    }

    /**
     * Copies one cursor column into the builder by matching its name against the CallLog column
     * names. A null number is skipped, and the date is turned back into a string to match how add
     * reads it.
     */
    private void setCallField(Call.Builder call, Cursor c, int i) {
        String name = c.getColumnName(i);
        if (name.equals(CallLog.Calls._ID)) {
            long id = c.getLong(i);
            call.setLuid(String.valueOf(id));
        } else if ((name.equals(CallLog.Calls.NUMBER) &&
                (c.getString(i) != null))) {
            call.setNumber(c.getString(i));
        } else if (name.equals(CallLog.Calls.DATE)) {
            long startTime = c.getLong(i);
            call.setDate(String.valueOf(startTime));
        } else if (name.equals(CallLog.Calls.DURATION)) {
            call.setDuration(c.getInt(i));
        } else if (name.equals(CallLog.Calls.TYPE)) {
            // valueOf maps the stored integer to the CallType constant that has that protocol
            // number.
            CallType type = CallType.valueOf(c.getInt(i));
            call.setType(type);
        } else if (name.equals(CallLog.Calls.NEW)) {
            call.setNew(c.getInt(i));
        }
    }

    private ContentValues prepareContentValues(Call call) {
        ContentValues values = new ContentValues();
        if (call.getNumber() != null) {
            values.put(CallLog.Calls.NUMBER, call.getNumber());
        }
        if (call.getDate() != null) {
            values.put(CallLog.Calls.DATE, call.getDate());
        }
        values.put(CallLog.Calls.DURATION, call.getDuration());
        // The type is stored as its enum number, the reverse of the valueOf lookup in
        // setCallField.
        values.put(CallLog.Calls.TYPE, call.getType().getNumber());
        values.put(CallLog.Calls.NEW, call.getNew());
        return values;
    }

    public boolean exists(long date, String number) {
        // Only _id is projected because the check needs nothing more than whether a row exists.
        String[] cols = new String[] { COLUMN_ID };
        Cursor cur = mResolver.query(CONTENT_URI,
                cols,
                COLUMN_DATE + "= ? AND " + COLUMN_NUMBER + " = ? ",
                new String[] {String.valueOf(date), number},
                null);
        boolean exists = cur.moveToFirst();
        cur.close();
        return exists;
    }
}
