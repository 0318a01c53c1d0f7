/*
 * Holds one alarm of the desk clock's content provider and moves it between a query cursor and a
 * Parcel. The cursor constructor depends on the column order of Columns.ALARM_QUERY_COLUMNS. The
 * Parcel constructor and writeToParcel must use the same order as each other, which differs from
 * the cursor order: in a Parcel, enabled comes right after id.
 */
package com.miui.milk.control.local;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.BaseColumns;

/**
 * One alarm of the desk clock provider, read from its cursor and written to and read from a
 * Parcel in one fixed field order.
 */
public final class Alarm {

    public static class Columns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.deskclock/alarm");

        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        public static final String DAYS_OF_WEEK = "daysofweek";
        public static final String ALARM_TIME = "alarmtime";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String MESSAGE = "message";
        public static final String ALERT = "alert";

        /** The Alarm(Cursor) constructor reads the columns in this order. */
        public static final String[] ALARM_QUERY_COLUMNS = {
                _ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME, ENABLED, VIBRATE, MESSAGE, ALERT };
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public int daysOfWeek;
    public long time;
    public boolean vibrate;
    public String label;
    /** Null for a silent alarm, which the provider stores as "silent". */
    public Uri alert;

    /**
     * Reads the current row of a cursor queried with Columns.ALARM_QUERY_COLUMNS.
     */
    public Alarm(Cursor c) {
        // The indexes follow ALARM_QUERY_COLUMNS. Adding or reordering a column there shifts every
        // index below.
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = c.getInt(3);
        time = c.getLong(4);
        // Flags are stored as integers, and only exactly 1 counts as true, so a stored 2 reads as
        // false.
        enabled = c.getInt(5) == 1;
        vibrate = c.getInt(6) == 1;
        label = c.getString(7);
        String alertString = c.getString(8);
        // Both a null column and the text "silent" become null. A silent alarm therefore goes into
        // a Parcel as null and comes back as null; the "silent" text itself is not kept.
        alert = (alertString == null || "silent".equals(alertString)) ? null : Uri.parse(alertString);
    }

    /**
     * Reads an alarm written by writeToParcel.
     */
    public Alarm(Parcel p) {
        id = p.readInt();
        // Each read must match writeToParcel step for step: id, enabled, hour, minutes, days,
        // time, vibrate, label, alert. A change in one method without the other shifts every later
        // field.
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = p.readInt();
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        String alertString = p.readString();
        alert = alertString == null ? null : Uri.parse(alertString);
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek);
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        // A null alert is written as a null string, and the Parcel constructor turns it back into
        // null.
        p.writeString(alert == null ? null : alert.toString());
    }
}
