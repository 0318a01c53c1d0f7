/*
 * Reads rows of the system call log into CalllogProtos2.Call messages, and turns incoming Call
 * messages into insert operations that are applied as one batch on the "call_log" authority. The
 * mDate2Number map guards against duplicates. prepareCall fills it from every existing row, and
 * each accepted prepareAdd adds its own pair, so prepareCall should run before a round of
 * prepareAdd calls. The remaining methods load single rows, report whether the log has any rows,
 * and list every row id as a string.
 */
package com.miui.milk.source.calls2;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.util.Log;

import com.miui.milk.model.CalllogProtos2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import miui.provider.ExtraContacts;

public class CallsManager {
    private ContentResolver mResolver;
    /**
     * Keys are DATE values in milliseconds. Only one number is kept per date and the last put
     * wins, so exists can match only that number.
     */
    private HashMap<Long, String> mDate2Number;
    private Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;
    private String COLUMN_ID = CallLog.Calls._ID;
    private String COLUMN_DATE = CallLog.Calls.DATE;
    private String COLUMN_NUMBER = CallLog.Calls.NUMBER;

    public CallsManager(Context context) {
        mResolver = context.getContentResolver();
        mDate2Number = new HashMap<Long, String>();
    }

    /**
     * Copies the row whose _ID equals id through setCallField. When no row matches or the query
     * returns null, an empty Call is built with every field unset.
     */
    public CalllogProtos2.Call load(long id) {
        CalllogProtos2.Call.Builder call = CalllogProtos2.Call.newBuilder();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CONTENT_URI, null, COLUMN_ID + "= ? ",
                    new String[] { String.valueOf(id) }, CallLog.Calls.DATE
                            + " DESC LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                // Columns are walked from last to first. Each recognised column sets a different
                // field, so the order does not change the result.
                for (int index = cursor.getColumnCount() - 1; index >= 0; index--) {
                    setCallField(call, cursor, index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return call.build();
    }
    
    /**
     * Only the first row matching both date and number is copied. The query has no sort order, so
     * which duplicate row is used is up to the provider.
     */
    public CalllogProtos2.Call load(long date, String number) {
        CalllogProtos2.Call.Builder call = CalllogProtos2.Call.newBuilder();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CONTENT_URI, null,
                    COLUMN_DATE + "= ? AND " + COLUMN_NUMBER + " = ? ",
                    new String[] { String.valueOf(date), number }, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int index = cursor.getColumnCount() - 1; index >= 0; index--) {
                    setCallField(call, cursor, index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return call.build();
    }

    /**
     * Returns false and leaves ops untouched when the date/number pair is already known. Otherwise
     * it records the pair before queuing, so an identical Call later in the same batch is also
     * rejected. For example, two Calls with date 1000 and number "123" give true and then false,
     * and only one insert is queued.
     */
    public boolean prepareAdd(CalllogProtos2.Call call, ArrayList<ContentProviderOperation> ops) {
        long date = call.getDate();
        String number = call.getNumber();

        if (exists(date, number)) {
            return false;
        }
        mDate2Number.put(date, number);

        Uri.Builder builder = ExtraContacts.Calls.CONTENT_URI_WITH_BACKUP.buildUpon();
        builder.appendQueryParameter("allow_voicemails", String.valueOf(true));
        ContentProviderOperation.Builder callLogBuilder = ContentProviderOperation.newInsert(builder.build());
        prepareContentProviderOperation(call, callLogBuilder);
        ContentProviderOperation rawContactOps = callLogBuilder.build();
        ops.add(rawContactOps);
        return true;
    }
    
    /**
     * Results come back in the same order as ops. RemoteException and
     * OperationApplicationException are logged and rethrown unchanged, and any other exception
     * propagates without a log entry.
     */
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws Exception {
        try {
            ContentProviderResult[] result = mResolver.applyBatch("call_log", ops);
            return result;
        } catch (RemoteException e) {
            Log.e("CallsManager", "Cannot apply contact batch ", e);
            throw e;
        } catch (OperationApplicationException e) {
            Log.e("CallsManager", "Cannot apply contact batch ", e);
            throw e;
        }

    }
    
    /**
     * Rebuilds the duplicate map from scratch. If the query returns null the map stays empty, and
     * exists then reports false for every pair.
     */
    public void prepareCall() {
        mDate2Number.clear();
        String[] cols=new String[]{ COLUMN_DATE, COLUMN_NUMBER};
        Cursor cursor = mResolver.query(CONTENT_URI, cols, null, null, null);
        if (cursor != null) {
            int dateColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_DATE);
            int numberColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NUMBER);
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            cursor.moveToFirst();
            
            while (!cursor.isAfterLast()) {
                long date = cursor.getLong(dateColumnIndex);
                String number = cursor.getString(numberColumnIndex);
                mDate2Number.put(date, number);
                cursor.moveToNext();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Maps one column onto the builder. _ID becomes luid as a decimal string, a null number leaves
     * the field unset, and columns other than the six named are ignored.
     */
    private void setCallField(CalllogProtos2.Call.Builder call, Cursor cursor, int index) {
        String columnName = cursor.getColumnName(index);
        if (columnName.equals(COLUMN_ID)) {
            call.setLuid(String.valueOf(cursor.getLong(index)));
        } else if (columnName.equals(COLUMN_NUMBER)) {
            if (cursor.getString(index) != null) {
                call.setNumber(cursor.getString(index));
            }
        } else if (columnName.equals(COLUMN_DATE)) {
            call.setDate(cursor.getLong(index));
        } else if (columnName.equals(CallLog.Calls.DURATION)) {
            call.setDuration(cursor.getInt(index));
        } else if (columnName.equals(CallLog.Calls.TYPE)) {
            call.setType(cursor.getInt(index));
        } else if (columnName.equals(CallLog.Calls.NEW)) {
            call.setNew(cursor.getInt(index));
        }
    }
    
    /**
     * Only number is guarded; date, duration, type and new are always written, using whatever
     * values the message getters return.
     */
    private void prepareContentProviderOperation(CalllogProtos2.Call call, ContentProviderOperation.Builder builder) {
        if (call.getNumber() != null) {
            builder.withValue(CallLog.Calls.NUMBER, call.getNumber()); 
        }
        builder.withValue(CallLog.Calls.DATE, call.getDate());
        builder.withValue(CallLog.Calls.DURATION, call.getDuration());
        builder.withValue(CallLog.Calls.TYPE, call.getType());
        builder.withValue(CallLog.Calls.NEW, call.getNew());
    }

    /**
     * True only when the map holds exactly this number for this date. A null number never matches,
     * because equals(null) is false.
     */
    public boolean exists(long date, String number) {
        String existNumber = mDate2Number.get(date);
        if (existNumber != null && existNumber.equals(number)) {
            return true;
        }
        return false;
    }

    
    /**
     * True when the query yields no rows, since moveToFirst fails on an empty cursor.
     */
    public boolean isEmpty() {
        String[] cols=new String[]{ COLUMN_ID};
        Cursor cur = mResolver.query(CONTENT_URI, cols, null, null, null);
        boolean empty = true;
        if (cur.moveToFirst()) {
            empty = false;
        } 
        cur.close();

        return empty;
    }

    /**
     * Returns every call-log _ID as a decimal string. The Vector is empty when the query returns
     * null or has no rows.
     */
    public Vector<String> prepareAllCallIds() {
        Vector<String> callIds = new Vector<String>();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID },
                    null, null, null);
            if (cursor == null) {
                return callIds;
            }
            int idColumnIndex = cursor.getColumnIndexOrThrow(CallLog.Calls._ID);
            cursor.moveToFirst();
    
            while(!cursor.isAfterLast()) {
                String cursorId = String.valueOf(cursor.getLong(idColumnIndex));
                callIds.add(cursorId);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return callIds;
    }


}
