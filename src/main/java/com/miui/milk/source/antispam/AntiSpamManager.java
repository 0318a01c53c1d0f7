/*
 * Reads and writes the blacklist, whitelist and keyword tables of the telephony extra provider,
 * converting rows to and from AntiSpamProtos entries. The constructor loads each table into an
 * in-memory set, and the Add methods use these sets to skip entries already present. Adding a
 * number to one list also deletes it from the other list when the cached set for that list holds
 * it. The get methods query the provider afresh on each call and never use the sets.
 */
package com.miui.milk.source.antispam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.milk.model.AntiSpamProtos;

import java.util.HashSet;
import java.util.Vector;

import miui.provider.ExtraTelephony;
import miui.telephony.PhoneNumberUtils;

/**
 * manager of antispam function.
 */
public class AntiSpamManager {

    protected ContentResolver mResolver;
    /**
     * The number sets hold display_number values and the keyword set holds data values as read at
     * construction. No method here adds to or removes from them, so rows written later are not
     * seen by the duplicate checks.
     */
    private HashSet<String> mBlackSet;
    private HashSet<String> mWhiteSet;
    private HashSet<String> mKeyWords;

    public AntiSpamManager(Context context) {
        mResolver = context.getContentResolver();
        mBlackSet = new HashSet<String>();
        mWhiteSet = new HashSet<String>();
        mKeyWords = new HashSet<String>();
        initList(mBlackSet, ExtraTelephony.Blacklist.CONTENT_URI, "display_number");
        initList(mWhiteSet, ExtraTelephony.Whitelist.CONTENT_URI, "display_number");
        initKeyword();
    }
    
    
    /**
     * Copies every value of one column into the given set. A null cursor leaves the set empty, and
     * repeated values collapse into one set entry.
     */
    private void initList(HashSet<String> set, Uri uri, String coloumName) {
        Cursor cursor = null;
        try {
            cursor = mResolver.query(uri, new String[] { coloumName }, null, null, null);
            if (cursor == null) {
                return;
            }

            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(coloumName));
                set.add(number);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Loads keywords the way initList loads numbers, reading the data column into mKeyWords.
     */
    private void initKeyword() {
        Cursor cursor = null;
        try {
            cursor = mResolver.query(ExtraTelephony.Keyword.CONTENT_URI, 
                    new String[] { "data" }, null, null, null);

            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex("data"));
                mKeyWords.add(number);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one BlacklistEntry per row, using display_number as the entry id; a null cursor gives
     * an empty vector.
     */
    public Vector<AntiSpamProtos.BlacklistEntry> getAllBlacklist() {
        Vector<AntiSpamProtos.BlacklistEntry> list = new Vector<AntiSpamProtos.BlacklistEntry>();

        Cursor cursor = null;
        try {
            cursor = mResolver.query(ExtraTelephony.Blacklist.CONTENT_URI, new String[] { "display_number",
                    "notes", "state" }, null, null, null);
            if (cursor == null) {
                return list;
            }

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("display_number"));
                String notes = cursor.getString(cursor.getColumnIndex("notes"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                AntiSpamProtos.BlacklistEntry.Builder builder = AntiSpamProtos.BlacklistEntry.newBuilder();
                builder.setId(id);
                // Empty or null notes are left unset on the builder, since a generated protobuf
                // setter rejects null.
                if (!TextUtils.isEmpty(notes)) {
                    builder.setNotes(notes);
                }
                builder.setState(state);
                list.add(builder.build());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Works like getAllBlacklist but also copies the isdisplay and vip values from each row.
     */
    public Vector<AntiSpamProtos.WhitelistEntry> getAllWhitelist() {
        Vector<AntiSpamProtos.WhitelistEntry> list = new Vector<AntiSpamProtos.WhitelistEntry>();

        Cursor cursor = null;
        try {
            cursor = mResolver.query(ExtraTelephony.Whitelist.CONTENT_URI, new String[] { "display_number", "notes",
                    "state", "isdisplay", "vip" }, null, null, null);
            if (cursor == null) {
                return list;
            }

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("display_number"));
                String notes = cursor.getString(cursor.getColumnIndex("notes"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                int isdisplay = cursor.getInt(cursor.getColumnIndex("isdisplay"));
                int vip = cursor.getInt(cursor.getColumnIndex("vip"));
                AntiSpamProtos.WhitelistEntry.Builder builder = AntiSpamProtos.WhitelistEntry.newBuilder();
                builder.setId(id);
                if (!TextUtils.isEmpty(notes)) {
                    builder.setNotes(notes);
                }

                builder.setState(state);
                builder.setIsdisplay(isdisplay);
                builder.setVip(vip);
                list.add(builder.build());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public Vector<AntiSpamProtos.KeywordEntry> getAllKeywords() {
        Vector<AntiSpamProtos.KeywordEntry> list = new Vector<AntiSpamProtos.KeywordEntry>();

        Cursor cursor = null;
        try {
            cursor = mResolver.query(ExtraTelephony.Keyword.CONTENT_URI, 
                    new String[] { "data" }, null, null, null);

            if (cursor == null) {
                return list;
            }

            while (cursor.moveToNext()) {
                // Index 0 is the data column, the only one in the projection; empty keywords are
                // skipped rather than exported.
                String keyword = cursor.getString(0);
                if (!TextUtils.isEmpty(keyword)) {
                    AntiSpamProtos.KeywordEntry.Builder builder = AntiSpamProtos.KeywordEntry.newBuilder();
                    builder.setKeyword(keyword);
                    list.add(builder.build());
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;

    }

    /**
     * Inserts a blacklist row when the id is non-empty and its dialable form is not in mBlackSet.
     * It returns true in that case whatever insert returned. The stored number is the dialable
     * form, not the raw id.
     */
    public boolean AddBlacklist(AntiSpamProtos.BlacklistEntry blacklistEntry) {
        boolean result = false;
        String id = blacklistEntry.getId();
        String notes = blacklistEntry.getNotes();
        int state = blacklistEntry.getState();
        // An empty id returns false without touching the provider.
        if (!TextUtils.isEmpty(id)) {
            String number = PhoneNumberUtils.PhoneNumber.getDialableNumber(id);
            if (!mBlackSet.contains(number)) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("notes", notes);
                values.put("state", state);
                mResolver.insert(ExtraTelephony.Blacklist.CONTENT_URI, values);
                // remove duplicate in whitelist
                if (mWhiteSet.contains(number)) {
                    removeWhitelist(number);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Mirrors AddBlacklist for the whitelist: the dialable number is checked against mWhiteSet,
     * the row also carries isdisplay and vip, and the number is deleted from the blacklist when
     * mBlackSet holds it.
     */
    public boolean AddWhitelist(AntiSpamProtos.WhitelistEntry whitelistEntry) {
        boolean result = false;
        String id = whitelistEntry.getId();
        String notes = whitelistEntry.getNotes();
        int state = whitelistEntry.getState();
        int isdisplay = whitelistEntry.getIsdisplay();
        int vip = whitelistEntry.getVip();
        if (!TextUtils.isEmpty(id)) {
            String number = PhoneNumberUtils.PhoneNumber.getDialableNumber(id);
            if (!mWhiteSet.contains(number)) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("notes", notes);
                values.put("state", state);
                values.put("isdisplay", isdisplay);
                values.put("vip", vip);
                mResolver.insert(ExtraTelephony.Whitelist.CONTENT_URI, values);
                if (mBlackSet.contains(number)) {
                    removeBlacklist(number);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Keywords are compared and stored verbatim, without the number normalising the list methods
     * apply. True means a row insert was attempted.
     */
    public boolean AddKeyword(AntiSpamProtos.KeywordEntry keywordEntry) {
        boolean result = false;
        String keyword = keywordEntry.getKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            if (!mKeyWords.contains(keyword)) {
                ContentValues values = new ContentValues();
                values.put("data", keyword);
                mResolver.insert(ExtraTelephony.Keyword.CONTENT_URI, values);
                result = true;
            }

        }

        return result;
    }

    /**
     * Deletes every blacklist row whose display_number equals the argument. The number is passed
     * as a bound selection argument, so it is not parsed as part of the SQL.
     */
    public void removeBlacklist(String number) {
        String where = "display_number" + "= ? ";
        String[] selectionArgs = new String[] { number };
        mResolver.delete(ExtraTelephony.Blacklist.CONTENT_URI, where, selectionArgs);

    }

    /**
     * Whitelist counterpart of removeBlacklist; AddBlacklist calls it with the dialable number.
     */
    public void removeWhitelist(String number) {
        String where = "display_number" + "= ? ";
        String[] selectionArgs = new String[] { number };
        mResolver.delete(ExtraTelephony.Whitelist.CONTENT_URI, where, selectionArgs);

    }

}
