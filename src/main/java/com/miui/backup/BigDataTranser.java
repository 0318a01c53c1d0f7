/*
 * Stores lists of file names in a shared-preferences file as JSON strings, one list per key,
 * through Gson. The file is opened in multi-process mode on both the write and the read, so a list
 * saved in one process can be read back in another.
 */
package com.miui.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class BigDataTranser {

    public final static String PREF_LIST_FILES = "com.miui.backup.PREF_LIST_FILES";

    public static void setListFiles(Context context, String key, ArrayList<String> list) {
        SharedPreferences sp = context.getSharedPreferences(PREF_LIST_FILES, 
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(list));
        // commit writes synchronously, so the list is on disk before setListFiles returns.
        editor.commit();
    }

    public static ArrayList<String> getListFiles(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREF_LIST_FILES, 
                Context.MODE_MULTI_PROCESS);
        String listString = sp.getString(key, "");
        Gson gson = new Gson();
        return gson.fromJson(listString, ArrayList.class);
    }
}
