/*
 * Static helpers used by backup and restore: recursive deletion and size counting of file trees,
 * free-space checks on external storage and the data partition, notifications and launcher message
 * broadcasts, alarm scheduling, and zip packing and extraction, including AES-encrypted archives.
 * The class holds no state besides its size constants, so its methods can be called in any order.
 * Packing goes from zip(File, File) to zip(ZipOutputStream, File, String), which writes each file
 * as an uncompressed entry. Extraction goes through unzip and extractEntry, and both unzip
 * overloads close the ZipFile they are given. The two trigger-time methods return wall-clock
 * milliseconds in the form setAlarm takes.
 */
package com.miui.backup;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miui.backup.settings.SettingsWeekdayPreference;
import com.miui.backup.winzipaes.EncryptPassword;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.impl.AESDecrypter;
import de.idyl.winzipaes.impl.AESDecrypterJCA;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import miui.os.Environment;

public class SysUtils {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. enoughBackupSpaceOnSdCard starts its requirement at
     * this value, as headroom above the apps' predicted sizes.
     */
    public static final long BACKUP_SDCARD_EXCEPTION_LIMIT = 10 * 1024 * 1024;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public static final long BACKUP_SDCARD_BASE_WARNING_LIMIT = 50 * 1024 * 1024;

    /**
     * 10,485,760 bytes, the same value as the backup limit above.
     */
    public static final long RESTORE_DATA_EXCEPTION_LIMIT = 10 * 1024 * 1024;

    /**
     * 52,428,800 bytes, the same value as the backup warning limit above.
     */
    public static final long RESTORE_DATA_BASE_WARNING_LIMIT = 50 * 1024 * 1024;

    /**
     * Empties dirname depth first. Each subdirectory is emptied before its own delete, because
     * File.delete fails on a non-empty directory. dirname itself stays, and failed deletes are
     * ignored. When listFiles returns null (not a directory, or unreadable), nothing happens.
     */
    public static void deleteContents(File dirname) {
        File[] files = dirname.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Walks the tree like deleteContents, but each entry is first renamed to its absolute path
     * with the current millisecond clock appended as digits, and then the renamed path is deleted.
     * If the rename fails, delete targets a path that does not exist and the entry stays where it
     * is.
     */
    public static void deleteRenameContents(File dirname) {
        File[] files = dirname.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRenameContents(file);
                }

                File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(to);
                to.delete();
            }
        }
    }

    /**
     * Contents go first so that the final delete meets an empty directory. deleteRenameDir below
     * does the same with the renaming walk.
     */
    public static void deleteDir(File dirname){
        deleteContents(dirname);
        dirname.delete();
    }

    public static void deleteRenameDir(File dirname) {
        deleteRenameContents(dirname);
        File to = new File(dirname.getAbsolutePath() + System.currentTimeMillis());
        dirname.renameTo(to);
        to.delete();
    }

    /**
     * Sums lengths recursively. A non-null listFiles means a directory, and its children's totals
     * are added up; otherwise the entry's own length is used. An empty directory gives 0, and a
     * missing file gives 0 through File.length.
     */
    public static long countFileSize(File fsEntry) {
        long totalSize = 0, filesSize = 0;
        File[] files = fsEntry.listFiles();
        if (files != null) {
            for (File file : files) {
                filesSize = countFileSize(file);
                totalSize += filesSize;
            }
        } else {
            totalSize = fsEntry.length();
        }
        return totalSize;
    }

    /**
     * Returns the part of the first matching file name before the suffix; for example, suffix
     * ".size_" and file "1234.size_" give "1234". Only regular files are checked. listFiles order
     * is not defined, so with several matches any one of them may win. A null directory, an empty
     * suffix or no match gives "".
     */
    public static String getFileSuffix(File dirname, String suffix) {
        if (TextUtils.isEmpty(suffix) || dirname == null) {
            return "";
        }
        File[] files = dirname.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    if (fileName.endsWith(suffix)) {
                        // The name ends with suffix, so lastIndexOf finds that trailing occurrence
                        // even when the suffix also appears earlier in the name.
                        return fileName.substring(0, fileName.lastIndexOf(suffix));
                    }
                }
            }
        }
        return "";
    }

    /**
     * Prefers a recorded size. Among files named "<number>.size_", the largest number wins; for
     * example, "4096.size_" and "8192.size_" give 8192. When no such file holds a positive number,
     * the tree is measured with countFileSize instead. A prefix that is not a decimal long makes
     * Long.parseLong throw NumberFormatException.
     */
    public static long getFileSize(File dirname) {
        long v = 0;
        File[] files = dirname.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".size_")) {
                        final long newsize = Long.parseLong(
                                fileName.substring(0, fileName.lastIndexOf(".size_")));
                        if (v < newsize) {
                            v = newsize;
                        }
                    }
                }
            }
        }

        if (v > 0) {
            return v;
        }

        return countFileSize(dirname);
    }

    /**
     * Only a size strictly below the free bytes on external storage passes. With 4096-byte blocks
     * and 1000 available blocks, 4,096,000 bytes are free, so size 4,095,999 passes and 4,096,000
     * fails.
     */
    public static boolean isStorageSpaceEnough(long size) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return (size < blockSize * availableBlocks);
    }

    /**
     * Free bytes are the block size times the available blocks. enoughSpaceOnSdCard compares
     * against this value.
     */
    public static long getAvailableStorageSpace () {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    /**
     * Used bytes are (total blocks - available blocks) * block size, so blocks reserved away from
     * apps count as used.
     */
    public static long getUsedStorageSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return (totalBlocks - availableBlocks) * blockSize;
    }

    /**
     * Sends one APPLICATION_MESSAGE_UPDATE broadcast per launcher activity of packageName, naming
     * the activity as "package/activityClass". With show true, the broadcast also carries a blank
     * message text and the resource name of R.drawable.in_progress as its background. With show
     * false, it carries only the component name. An empty package name, or a package with no
     * launcher activity, sends nothing.
     */
    public static void showBubble(Context context, String packageName, boolean show) {
          if (!TextUtils.isEmpty(packageName)) {
              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.addCategory(Intent.CATEGORY_LAUNCHER);
              intent.setPackage(packageName);

              List<ResolveInfo> results =
                  context.getPackageManager().queryIntentActivities(intent, 0);
              if (results != null) {
                  for (ResolveInfo r : results) {
                      String name = r.activityInfo.name;
                      if (!TextUtils.isEmpty(name)) {
                          Intent updateIntent =
                              new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
                          updateIntent.putExtra("android.intent.extra.update_application_component_name",
                                  packageName + "/" + name);
                          if (show) {
                              updateIntent.putExtra("android.intent.extra.update_application_message_text", " ");
                              updateIntent.putExtra("android.intent.extra.update_application_message_text_background",
                                      context.getResources().getResourceName(R.drawable.in_progress));
                          }
                          context.sendBroadcast(updateIntent);
                        }
                    }
                }
            }
    }
    /**
     * Turns a null or empty device id from the default TelephonyManager into "".
     */
    public static String getIMEI() {
        TelephonyManager tm = TelephonyManager.getDefault();
        String imei = tm.getDeviceId();
        return (TextUtils.isEmpty(imei)) ? ""
                : imei;
    }

    /**
     * Posts a notification under id, and NotificationManager.notify replaces any earlier
     * notification with the same id. An ongoing notification is not auto-cancelled; a normal one
     * is removed when tapped. largeIcon is decoded only when it is a positive resource id, which
     * lets the overload below skip it by passing -1.
     */
    public static void showNotification(Context context, int largeIcon,
            int smallIcon, String ticker, String title, String text,
            PendingIntent PI, boolean ongoing, int id) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(smallIcon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(!ongoing);
        builder.setOngoing(ongoing);
        builder.setContentIntent(PI);
        Notification n = builder.getNotification();
        if(largeIcon > 0){
            n.largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        }
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, n);
    }

    public static void showNotification(Context context, int smallIcon,
            String ticker, String title, String text, PendingIntent PI,
            boolean ongoing, int id) {
        showNotification(context, -1, smallIcon, ticker, title, text, PI, ongoing, id);
    }

    /**
     * Writes srcFile into out as one uncompressed STORED entry. Such an entry needs its size and
     * CRC set before putNextEntry, so the file is read twice: once only to feed the checksum, then
     * again to copy its bytes. Returns true once the copy finishes; any exception is swallowed and
     * gives false. The entry and out are left open: the caller owns out, and the entry is finished
     * by the next putNextEntry or when out is closed.
     */
    public static boolean zip(ZipOutputStream out, File srcFile, String entryName) {
        boolean flag = false;
        CheckedInputStream ch = null;
        BufferedInputStream in = null;
        try {
            byte[] buffer = new byte[4096];
            int b = 0;
            CRC32 crc32 = new CRC32();
            // first pass computes the CRC needed for a STORED entry
            ch = new CheckedInputStream(new BufferedInputStream(
                    new FileInputStream(srcFile), 8 * 1024), crc32);
            // Reading to the end is what drives the CRC32; the bytes themselves are discarded.
            while (ch.read(buffer) != -1) {
            }
            ZipEntry entry = new ZipEntry(entryName);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(srcFile.length());
            entry.setCrc(crc32.getValue());
            out.putNextEntry(entry);
            in = new BufferedInputStream(new FileInputStream(srcFile), 8 * 1024);
            while ((b = in.read(buffer)) != -1) {
                out.write(buffer, 0, b);
            }
            flag = true;
        } catch (Exception e) {
        } finally {
            try {
                if (ch != null) {
                    ch.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return flag;
    }

    /**
     * Zips a file or a directory tree into desFileName, overwriting it. A directory contributes
     * only its regular files, under paths relative to it, so empty subdirectories are absent from
     * the archive. A single file is stored under its bare name. A null or missing source returns
     * false without creating the archive.
     */
    public static boolean zip(File desFileName, File srcFile) {
        if (null == srcFile || !srcFile.exists()) {
            return false;
        }

        boolean flag = false;
        if (srcFile.isDirectory()) {
            ArrayList<File> filesName = new ArrayList<File>();
            getAllFilesFromFolder(srcFile, filesName);
            ArrayList<String> filePath = new ArrayList<String>();
            ArrayList<String> fileNames = new ArrayList<String>();
            final int basLen = srcFile.getAbsolutePath().length();
            for (File f : filesName) {
                String fileName = f.getAbsolutePath();
                filePath.add(fileName);
                // basLen + 1 drops the source path and its separator; for example, source
                // /sdcard/b and file /sdcard/b/x/y.db give entry "x/y.db".
                fileNames.add(fileName.substring(basLen + 1, fileName.length()));
            }

            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(desFileName));
                File tempFile = null;
                for (int i = 0; i < filePath.size(); i++) {
                    if (null != filePath.get(i)) {
                        tempFile = new File(filePath.get(i));
                        // A file removed since the listing is skipped and does not change flag.
                        if (tempFile.exists()) {
                            // The first file that fails stops the loop and leaves flag false. An
                            // empty directory leaves it false.
                            flag = zip(out, tempFile, fileNames.get(i));
                            if (!flag) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                flag = false;
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                }
            }
        } else {
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(desFileName));
                flag = zip(out, srcFile, srcFile.getName());
            } catch (IOException e) {
                flag = false;
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                }
            }
        }

        return flag;
    }

    /**
     * Collects regular files depth first. Directories are walked but are never added themselves.
     */
    static private void getAllFilesFromFolder(File folder,
                 ArrayList<File> filesName) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    getAllFilesFromFolder(f, filesName);
                } else {
                    filesName.add(f);
                }
            }
        }
    }

    /**
     * Starts from today at hour:minutes and moves to tomorrow when that minute is the current one
     * or already past. For example, at 14:30 both 09:00 and 14:30 become tomorrow at that time,
     * with seconds and milliseconds zeroed. DaysOfWeek, built from repeat, then returns a day
     * count for that candidate. A positive count is added on top, so a count of 2 after a move to
     * tomorrow puts the alarm three days from today.
     */
    public static long calculateTriggerTime(int repeat, int hour, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        final int nowHour = c.get(Calendar.HOUR_OF_DAY);
        final int nowMinutes = c.get(Calendar.MINUTE);

        if (hour < nowHour || (hour == nowHour && minutes <= nowMinutes)) {
            c.add(Calendar.DAY_OF_YEAR, 1); //set for tomorrow
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        final SettingsWeekdayPreference.DaysOfWeek daysOfWeek = new SettingsWeekdayPreference.DaysOfWeek(repeat);
        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            // Calendar.add on DAY_OF_WEEK moves the date by whole days, rolling over months and
            // years.
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }

        return c.getTimeInMillis();
    }

    /**
     * The NAS auto backup runs days days from today at hour:minutes; 0 days means today, or
     * tomorrow once that time has passed.
     */
    public static long calculateNasTaskTriggerTime(int days, int hour, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        final int nowHour = c.get(Calendar.HOUR_OF_DAY);
        final int nowMinutes = c.get(Calendar.MINUTE);
        // The day is bumped only when days is non-positive and the time has passed. At 18:00, days
        // 0 with 08:00 gives tomorrow 08:00, while days 2 gives 08:00 two days ahead whatever the
        // clock says. Math.max makes a negative days value that is not bumped behave like 0.
        if (days <= 0 && (hour < nowHour || (hour == nowHour && minutes <= nowMinutes))) {
            days = 1;
        }
        c.add(Calendar.DAY_OF_YEAR, Math.max(days, 0));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Schedules a one-shot RTC_WAKEUP alarm, which wakes the device at the wall-clock time and
     * fires a broadcast of a bare Intent(action) with request code 0. FLAG_CANCEL_CURRENT drops
     * any existing matching PendingIntent, and set replaces an alarm with an equal PendingIntent.
     * Calling again for the same action therefore replaces the earlier alarm.
     */
    public static void setAlarm(Context context, String action, long atTimeInMillis) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, pi);
    }

    /**
     * Rebuilds a PendingIntent that matches the one setAlarm uses (same action, request code 0),
     * which AlarmManager.cancel needs in order to find the scheduled alarm.
     */
    public static void cancelAlarm(Context context, String action) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
                action), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }

    /**
     * Decrypts every entry of the AES zip source into target, with the password EncryptPassword
     * returns for the source's parent directory. Each entry's canonical path must start with
     * target's canonical path plus a separator. The first entry that resolves elsewhere, such as
     * "../x", aborts with IOException, and entries extracted before it stay written.
     */
    public static void decryptAesZipFile(Context context, File target, File source)
            throws IOException, DataFormatException {
        String password = EncryptPassword.getCurrentPassword(context, source.getParentFile());
        AESDecrypter decrypter = new AESDecrypterJCA();
        AesZipFileDecrypter aesDecryptor = new AesZipFileDecrypter(source, decrypter);
        List<ExtZipEntry> entryList = aesDecryptor.getEntryList();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps the prefix check exact: without it, a target of /a/b would
        // also accept /a/bc/file.
        if (!targetPath.endsWith(File.separator)) {
            targetPath = targetPath + File.separator;
        }

        for (ExtZipEntry entry : entryList) {
            File entryFile = new File(target, entry.getName());
            if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
            aesDecryptor.extractEntryWithTmpFile(entry, entryFile, password);
        }
    }

    /**
     * Copies src over dst, truncating dst first. Returns false when opening, reading or writing
     * throws, and leaves any partial dst in place. Close failures are ignored and do not change
     * the result.
     */
    public static boolean copy(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch(IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Returns the text after the last '/'; for example, "/sdcard/a.zip" gives "a.zip". A path
     * without '/' gives "" rather than itself, and a trailing '/' also gives "".
     */
    public static String getNameFromFilepath(String filepath) {
        final int pos = filepath.lastIndexOf('/');
        if (pos != -1) {
            return filepath.substring(pos + 1);
        }
        return "";
    }

    /**
     * True when the external storage has more than size bytes free.
     */
    public static boolean enoughSpaceOnSdCard(long size) {
        return getAvailableStorageSpace() > size;
    }

    /**
     * True when the data partition has more than size bytes free.
     */
    public static boolean enoughSpaceOnData(long size) {
        StatFs stat = new StatFs(android.os.Environment.getDataDirectory().getAbsolutePath());
        return stat.getAvailableBytes() > size;
    }

    /**
     * Whether the external storage can take a backup of the given apps: their predicted sizes
     * (apk size; unknown ones count 0) plus BACKUP_SDCARD_EXCEPTION_LIMIT must fit.
     */
    public static boolean enoughBackupSpaceOnSdCard(Context context, ArrayList<AppInfo> apps) {
        // Starts with the headroom, then adds each app's predicted size when it is positive. For
        // example, one app of 30 MiB and one of unknown size need 40 MiB in all. A null list needs
        // only the headroom.
        long need = BACKUP_SDCARD_EXCEPTION_LIMIT;
        if (apps != null) {
            for (AppInfo app : apps) {
                long size = Utils.predictTotalSize(context.getPackageManager(), app.packageName);
                if (size > 0) {
                    need += size;
                }
            }
        }
        return enoughSpaceOnSdCard(need);
    }

    /**
     * Writes the script into Customization.EXEC_FILE and runs it with sh, waiting for it to end.
     * Returns the exit code, or -1 when it could not be run.
     */
    public static int runExecSh(String script) {
        File execFile = Customization.EXEC_FILE;
        FileOutputStream out = null;
        try {
            // The script file is overwritten on each call and closed before sh starts, so its
            // content is flushed by the time sh reads it.
            out = new FileOutputStream(execFile);
            out.write(script.getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.e("SysUtils", "Error writing " + execFile, e);
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    android.util.Log.e("SysUtils", "close failed", e);
                }
            }
        }
        try {
            // The array form runs sh with the file path as one argument, without shell word
            // splitting of the path. waitFor blocks the calling thread until sh exits, and an
            // interruption returns -1.
            Process process = Runtime.getRuntime().exec(new String[]{"sh", execFile.getPath()});
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            android.util.Log.e("SysUtils", "Unable to run " + execFile, e);
            return -1;
        }
    }

    /**
     * Extracts every entry of the zip into dir, keeping the entry paths. Entries that would land
     * outside dir are skipped.
     */
    public static void unzip(Context context, ZipFile zipFile, File dir) throws IOException {
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // An entry whose canonical path is not inside dir, such as "../x" or one resolving
                // to dir itself, is skipped without notice. decryptAesZipFile aborts in the same
                // case.
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Directory entries are created here. File entries get their missing parents in
                // extractEntry, so archives without directory entries still extract.
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    extractEntry(zipFile, entry, target);
                }
            }
        } finally {
            // The ZipFile is closed on every path, including exceptions, so callers must not use
            // it afterwards.
            zipFile.close();
        }
    }

    /**
     * Extracts the one entry named entryName into dir under destName. Nothing is written when
     * the zip has no such entry.
     */
    public static void unzip(Context context, ZipFile zipFile, String entryName, String destName, File dir)
            throws IOException {
        try {
            // The entry's own folders inside the zip play no part; only destName under dir decides
            // where its bytes go.
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry != null && !entry.isDirectory()) {
                extractEntry(zipFile, entry, new File(dir, destName));
            }
        } finally {
            // Closes the ZipFile whether or not the entry was found.
            zipFile.close();
        }
    }

    /**
     * Streams one entry to target, creating missing parent directories and overwriting an existing
     * file. Both streams are closed in finally. A failed mkdirs shows up as the exception from
     * FileOutputStream.
     */
    private static void extractEntry(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = zipFile.getInputStream(entry);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
