/*
 * Gives backup code access to Android's system and secure settings tables. The prepare methods
 * list every row id, the load methods turn one id into a protobuf message, and the add methods
 * write a message back through Settings.putString. Reading is keyed by row id and writing by name,
 * so the luid in a loaded message is only used to find the row again. Each query opens and closes
 * its own cursor, so the methods share nothing but the resolver and can be called in any order.
 */
package com.miui.milk.source.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.miui.milk.model.SettingProtos;

import java.util.Vector;

/**
 * Reads rows of the system and secure settings tables by _ID and writes them back by name.
 */
public class SettingManager {
    /**
     * The order of these columns fixes the indexes that loadRow reads: 0 is _ID, 1 is NAME and 2
     * is VALUE.
     */
    private static final String[] COLUMNS = {
            Settings.NameValueTable._ID, Settings.NameValueTable.NAME, Settings.NameValueTable.VALUE };

    private ContentResolver mResolver;

    public SettingManager(Context context) {
        mResolver = context.getContentResolver();
    }

    public Vector<String> prepareSystemSettingIds() {
        return prepareIds(Settings.System.CONTENT_URI);
    }

    public Vector<String> prepareSecureSettingIds() {
        return prepareIds(Settings.Secure.CONTENT_URI);
    }

    /**
     * Returns every row id as a decimal string; empty when the query yields no cursor.
     */
    private Vector<String> prepareIds(Uri uri) {
        Vector<String> ids = new Vector<String>();
        // Only _ID is projected, so getLong(0) below reads the id; an id of 42 is stored as the
        // string "42".
        Cursor cursor = mResolver.query(uri, new String[] { Settings.NameValueTable._ID },
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(String.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Returns null when no row has this id or its name is null. A null value leaves the field
     * unset.
     */
    public SettingProtos.SystemSetting loadSystemSetting(long id) {
        // row holds { id, name, value } from loadRow; the decimal id string becomes the luid.
        String[] row = loadRow(Settings.System.CONTENT_URI, id);
        if (row == null) {
            return null;
        }
        SettingProtos.SystemSetting.Builder setting = SettingProtos.SystemSetting.newBuilder();
        setting.setLuid(row[0]).setName(row[1]);
        // Generated protobuf setters throw on null, so a null VALUE column leaves the field unset
        // and hasValue() false; addSystemSetting then writes null back.
        if (row[2] != null) {
            setting.setValue(row[2]);
        }
        return setting.build();
    }

    public SettingProtos.SecureSetting loadSecureSetting(long id) {
        String[] row = loadRow(Settings.Secure.CONTENT_URI, id);
        if (row == null) {
            return null;
        }
        SettingProtos.SecureSetting.Builder setting = SettingProtos.SecureSetting.newBuilder();
        setting.setLuid(row[0]).setName(row[1]);
        if (row[2] != null) {
            setting.setValue(row[2]);
        }
        return setting.build();
    }

    /**
     * Returns { id, name, value } of the row, or null when there is no row or its name is null.
     */
    private String[] loadRow(Uri uri, long id) {
        // The id is bound as a selection argument, and only the first matching row is read.
        Cursor cursor = mResolver.query(uri, COLUMNS, Settings.NameValueTable._ID + "= ? ",
                new String[] { String.valueOf(id) }, null);
        if (cursor == null) {
            return null;
        }
        try {
            // A null NAME is treated like a missing row, because the name field cannot take null
            // and writing back needs a name.
            if (!cursor.moveToFirst() || cursor.getString(1) == null) {
                return null;
            }
            return new String[] { String.valueOf(cursor.getLong(0)), cursor.getString(1),
                    cursor.getString(2) };
        } finally {
            // The finally block closes the cursor on every path, including the early null return.
            cursor.close();
        }
    }

    /**
     * Writes the value under the setting's name. The settings provider throws for names this app
     * may not write.
     */
    public void addSystemSetting(SettingProtos.SystemSetting setting) {
        // hasValue() separates an absent value from an empty one: absent writes null, so a row
        // saved with a null VALUE is restored as null rather than as "".
        Settings.System.putString(mResolver, setting.getName(),
                setting.hasValue() ? setting.getValue() : null);
    }

    public void addSecureSetting(SettingProtos.SecureSetting setting) {
        // Same null rule as addSystemSetting; the provider refuses this write unless the app holds
        // WRITE_SECURE_SETTINGS.
        Settings.Secure.putString(mResolver, setting.getName(),
                setting.hasValue() ? setting.getValue() : null);
    }
}
