/*
 * Backs up and restores alarms through the alarm content provider, using an Android Parcel as the
 * file format: a long count followed by each Alarm in its own parcel form. Export queries every
 * alarm ordered by time, writes them into one Parcel and saves its marshalled bytes. Import reads
 * the file back, deletes all existing alarms, inserts each decoded alarm and broadcasts a change
 * notice. The progress counters and the cancel flag are inherited from BaseController.
 */
package com.miui.milk.control.local;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlarmController extends BaseController {
    
    public AlarmController(Context context) {
        super(context);
    }

    @Override
    public void export(File outputFile) {
        // The old file is removed first, so a null cursor or a cancel leaves no file rather than
        // stale data.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        mTotalExportSize = 0;
        Cursor cursor = getAlarmsCursor();
        if (cursor == null) {
            return;
        }
        cursor.moveToFirst();
        mTotalExportSize = cursor.getCount();
        Parcel parcel = Parcel.obtain();
        // The count header tells readAlarmFromParcel how many alarms follow; an empty cursor
        // yields a file holding only a zero count, since moveToFirst fails and isAfterLast is
        // already true.
        parcel.writeLong(mTotalExportSize);
        try {
            mCurrExportIndex = 0;
            while (!cursor.isAfterLast()) {
                // Cancelling mid-loop returns at once; the finally block still closes the cursor
                // and nothing is written to disk.
                if(mCanceled)
                    return;
                Alarm alarm = new Alarm(cursor);
                alarm.writeToParcel(parcel, 0);
                cursor.moveToNext();
                mCurrExportIndex++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if(!mCanceled) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(outputFile);
                output.write(parcel.marshall());
                output.flush();
                output.close();
            } catch (IOException e) {
                Log.e("AlarmController", "Cannot export alarms ", e);
            }
        }
    }

    @Override
    public void importData(File inputFile) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(inputFile);
            byte[] data = readFully(input);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // the count is read.
            parcel.setDataPosition(0);
            input.close();
            // Import replaces all existing alarms rather than merging with them, once the file
            // has been read.
            deleteAlarms();
            // Existing rows are already gone at this point, so the provider ends up holding only
            // what this call inserts.
            readAlarmFromParcel(parcel);
            // Notify the desk clock that the alarms have changed
            Intent intent = new Intent("miui.intent.action.ALARM_CHANGED");
            intent.setPackage("com.android.deskclock");
            mContext.sendBroadcast(intent);
        } catch (IOException e) {
            Log.e("AlarmController", "Cannot import alarms ", e);
        }
    }
    
    /**
     * Reads the whole stream, sizing the buffer from available() and growing it when more bytes
     * are reported than still fit. For a 100-byte file, available() gives 100 and one read fills
     * the array. available() then gives 0, so the next read asks for 0 bytes and returns 0, ending
     * the loop.
     */
    private byte[] readFully(FileInputStream in) throws IOException {
        int available = in.available();
        
        byte[] output = new byte[available];
        int totalBytesRead = 0;
        
        while (true) {
            int bytesRead = in.read(output, totalBytesRead, output.length - totalBytesRead);
            
            if (bytesRead <= 0) {
                break;
            }
            
            totalBytesRead += bytesRead;
            available = in.available();

            if (available > output.length - totalBytesRead) {
                byte[] newOutput = new byte[totalBytesRead + available];
                System.arraycopy(output, 0, newOutput, 0, totalBytesRead);
                output = newOutput;
            }
        }
        
        return output;
    }

    private void readAlarmFromParcel(Parcel parcel) {
        mTotalImportSize = parcel.readLong();
        mCurrImportIndex = 0;
        // Decoding stops after the header's count of alarms, or early when an insert returned no
        // URI, since addAlarm then leaves the id at 0.
        while (mCurrImportIndex < mTotalImportSize) {
            Alarm alarm = new Alarm(parcel);
            addAlarm(alarm);
            if (alarm.id == 0) {
                break;
            }
            mCurrImportIndex++;
        }
    }
    
    private Cursor getAlarmsCursor() {
        return mResolver.query(Alarm.Columns.CONTENT_URI,
                Alarm.Columns.ALARM_QUERY_COLUMNS,
                null, null, "hour, minutes ASC");
    }

    private void addAlarm(Alarm alarm) {
        ContentValues values = createContentValues(alarm);
        Uri uri = mResolver.insert(Alarm.Columns.CONTENT_URI, values);
        // The id is reset first so that 0 signals a failed insert to readAlarmFromParcel;
        // otherwise it takes the new row id parsed from the returned URI.
        alarm.id = 0;
        if (uri != null) {
             alarm.id = (int) ContentUris.parseId(uri);
        }
    }
    
    private ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues(8);
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minutes);
        values.put("alarmtime", alarm.time);
        values.put("daysofweek", alarm.daysOfWeek);
        values.put("vibrate", alarm.vibrate);
        values.put("message", alarm.label);
        // A null alert is stored as the string silent rather than left empty.
        values.put("alert", alarm.alert == null ? "silent" : alarm.alert.toString());
        return values;
    }

    private void deleteAlarms() {
        mResolver.delete(Alarm.Columns.CONTENT_URI, null, null);
    }
}
