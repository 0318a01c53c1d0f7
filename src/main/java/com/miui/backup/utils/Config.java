/*
 * Holds the backup app's package names, flags and storage paths, and reads and writes single
 * values in the private preferences file named by PREF_NAS_BACKUP. The static initializer builds
 * the paths once, from the external storage directory, when the class is first used. Each setter
 * stores one key through apply, which returns before the value reaches disk.
 */
package com.miui.backup.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class Config {
   public static final int BACKUP_DATABASE_VERSION = 1;
   public static String BACKUP_MANIFEST_PATH;
   public static String BACKUP_TEMPORARY_PATH;
   public static final String CONTACTS_PACKAGE_NAME = "com.android.providers.contacts";
   public static final boolean DEBUG = true;
   public static final String MESSAGE_PACKAGE_NAME = "com.android.providers.telephony";
   public static final boolean MORE_DEBUG = true;
   public static final String NAS_BACKUP_DATABASE = "backup.db";
   public static final String NAS_DEST_PATH;
   public static final String PACKAGE_NAME_BACKUP = "com.miui.backup";
   public static final String PATH_NEW_SCREENSHOTS;
   public static final String PATH_SCREENSHOTS;
   public static final String PATH_SCREEN_RECORDER;
   public static final String PREF_BACKUP = "backup_pref";
   public static final String PREF_NAS_BACKUP = "com.miui.backup.PREF_NAS_BACKUP";
   public static String STORAGE_ROOT_PATH;
   public static final int XSPACE_USERID = 999;

   static {
      String storageRoot = Environment.getExternalStorageDirectory().getPath();
      STORAGE_ROOT_PATH = storageRoot;
      BACKUP_TEMPORARY_PATH = storageRoot + File.separator + "MIUI" + File.separator + "backup_temporary";
      BACKUP_MANIFEST_PATH = BACKUP_TEMPORARY_PATH + File.separator + "manifest_temporary";
      PATH_NEW_SCREENSHOTS = "Pictures" + File.separator + "Screenshots";
      PATH_SCREENSHOTS = "DCIM" + File.separator + "Screenshots";
      PATH_SCREEN_RECORDER = "DCIM" + File.separator + "ScreenRecorder";
      NAS_DEST_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "MIUI" + File.separator + "backup" + File.separator + "AllBackup";
   }

   public static int getIntBackupSp(Context context, String key, int defaultValue) {
      // Mode 0 is Context.MODE_PRIVATE, and the file name equals PREF_NAS_BACKUP, so all six
      // accessors share one file; a missing key returns defaultValue, and a key stored with
      // another type throws ClassCastException.
      return context.getSharedPreferences("com.miui.backup.PREF_NAS_BACKUP", 0).getInt(key, defaultValue);
   }

   public static long getLongBackupSp(Context context, String key, long defaultValue) {
      return context.getSharedPreferences("com.miui.backup.PREF_NAS_BACKUP", 0).getLong(key, defaultValue);
   }

   public static String getStringBackupSp(Context context, String key, String defaultValue) {
      return context.getSharedPreferences("com.miui.backup.PREF_NAS_BACKUP", 0).getString(key, defaultValue);
   }

   public static void setIntBackupSp(Context context, String key, int value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.miui.backup.PREF_NAS_BACKUP", 0).edit();
      editor.putInt(key, value);
      editor.apply();
   }

   public static void setLongBackupSp(Context context, String key, long value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.miui.backup.PREF_NAS_BACKUP", 0).edit();
      editor.putLong(key, value);
      editor.apply();
   }

   public static void setStringBackupSp(Context context, String key, String value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("com.miui.backup.PREF_NAS_BACKUP", 0).edit();
      editor.putString(key, value);
      editor.apply();
   }
}
