/*
 * Holds the static helpers the tests call to set up and operate the emulated phone. installApp
 * writes an app's APK and data under a folder beside this app's own, registers the package, and
 * registers storage stats counted from those files; uninstallApp undoes this. Personal data goes
 * through the content resolver to the providers that DataProvider.install registers, so
 * emptyPersonalData simply reinstalls them. The tap, press and dialog helpers feed input on the
 * main thread and then advance the main looper. waitFor keeps idling it and sleeping until a
 * condition holds, which peerReceives relies on to bring the receiving peer up in order.
 */
package com.miui.backup;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import rensafen.api.receiver.ReceiverManager;
import rensafen.service.receiver.ReceiverProxy;
import rensafen.typedef.receiver.HostInfo;

import miui.provider.Notes;

/** What the tests put on the device and how they drive it, as a person would. */
final class Device {
    private Device() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a user app with an APK, an icon and one data file (none when data is null). */
    static PackageInfo installApp(String pkg, String data) throws IOException {
        // The root is a sibling of this app's data folder, the same parent that
        // DataProvider.dataFolder uses, with base.apk and a data folder inside.
        File root = new File(context().getCacheDir().getParentFile().getParentFile(), pkg);
        File apk = write(new File(root, "base.apk"), "apk of " + pkg);
        if (data != null) {
            // The file's byte count is what countStorage later reports as dataBytes.
            write(new File(root, "data/files/state.txt"), data);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.dataDir = new File(root, "data").getPath();
        // The uid falls in 10000 to 10999; a hashCode of -12345 gives a remainder of -345, made
        // 345 by abs, so the uid is 10345.
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
        // Matches the volume UUID under which countStorage registers the stats.
        info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        Shadows.shadowOf(context().getPackageManager()).installPackage(info);
        // Runs after the files are written, so the stats carry their real sizes.
        countStorage(info);
        // As on a phone, every app has an icon.
        Shadows.shadowOf(context().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        return info;
    }

    /** Uninstalls the app: its APK and data are gone, and the system tells the apps so. */
    static void uninstallApp(PackageInfo app) {
        Shadows.shadowOf(context().getPackageManager()).removePackage(app.packageName);
        // The APK's parent folder is the app's root, so its APK and data go together.
        delete(new File(app.applicationInfo.sourceDir).getParentFile());
        // Sent so that receivers registered for package removal react as on a real phone.
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", app.packageName, null)));
    }

    /** The system's storage stats of the app, counted from its files. */
    private static void countStorage(PackageInfo info) throws IOException {
        StorageStats stats = new StorageStats();
        // The APK's length in bytes, for example the bytes of "apk of " plus the package name.
        stats.codeBytes = new File(info.applicationInfo.sourceDir).length();
        // An app installed without data has no data folder, so its dataBytes stay 0.
        if (new File(info.applicationInfo.dataDir).exists()) {
            try (Stream<Path> files = Files.walk(Paths.get(info.applicationInfo.dataDir))) {
                // Only regular files count; directories add 0.
                stats.dataBytes = files.mapToLong(path -> path.toFile().isFile() ? path.toFile().length() : 0).sum();
            }
        }
        Shadows.shadowOf(context().getSystemService(StorageStatsManager.class)).addStorageStats(
                StorageManager.UUID_DEFAULT, info.packageName, UserHandle.SYSTEM, stats);
    }

    static void delete(File file) {
        // Children go first because File.delete removes only empty folders; listFiles is null for
        // a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static File write(File file, String text) throws IOException {
        // Creates the missing parent folders and overwrites any file already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as UTF-8, so the file's length equals the encoded byte count.
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** The user has agreed to the permission page and allowed access to all files before. */
    static void agreedBefore() {
        // commit rather than apply, so the value is on disk before the page starts and reads it.
        context().getSharedPreferences("permission_pref", Context.MODE_PRIVATE).edit()
                .putInt("permission_code", 1).commit();
        // Allowed for this process's own uid and package, which is what a check by the app itself
        // looks up.
        Shadows.shadowOf(context().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time, 60 seconds, independent of looper time.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Each round hands on started services and drains the main looper before the condition
            // is checked, so work posted to the main thread is done by then.
            Start.deliverStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The pause lets background threads make progress between rounds.
            Thread.sleep(20);
        }
    }

    /** Touches the middle of the view where the screen shows it, for the time, as a finger does. */
    static void press(View view, long millis) {
        Rect shown = new Rect();
        // getGlobalVisibleRect gives only the part on screen, so a partly scrolled view is touched
        // at the middle of what is shown.
        assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(shown));
        // Touches go to the root view, so hit testing picks the target as it would for a finger.
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        // Looper time advances by the hold time between down and up, so a long hold lets
        // long-press timers fire.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Both events share the down time, which ties them into one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                shown.exactCenterX(), shown.exactCenterY(), 0));
        // Advancing 300 ms after the lift lets handlers posted on release run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps the view; taps come apart as a person's do, so no double-tap guard drops one. */
    static void click(View view) throws InterruptedException {
        Thread.sleep(600);
        view.performClick();
        // A frame passes, so what the tap changed is laid out.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the action bar's tab that shows the text. */
    static void tapTab(Activity activity, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // Only the action bar is searched, so the same text elsewhere on the page cannot match.
        activity.findViewById(androidx.appcompat.R.id.action_bar_container)
                .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // FIND_VIEWS_WITH_TEXT matches text that contains the query ignoring case, so only an
            // exact label is taken here.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                // Climbs to the nearest clickable ancestor, since the label itself usually does
                // not take clicks.
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                click(view);
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Taps the row of the preference with the key on the page's preference screen. */
    static void tapPreference(Activity page, String key) {
        // If the key is missing, preference returns null and this call throws.
        preference(page, key).performClick();
        // Idling runs what the click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    static <T extends Preference> T preference(Activity page, String key) {
        // The page must be a FragmentActivity whose preference fragment sits in
        // android.R.id.content.
        return ((PreferenceFragmentCompat) ((FragmentActivity) page).getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Presses the positive button of the dialog on top. */
    static void confirmDialog() throws InterruptedException {
        Thread.sleep(600);
        // The latest dialog shown must be an androidx AlertDialog for the cast below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Another phone with this app, ready to receive: the receiver API starts its receiver service,
     * and its user, on the main thread as its screen, accepts each send request into the folder
     * (or refuses it) and ends the download once every file is in.
     */
    static void peerReceives(File folder, boolean accept) throws Exception {
        ReceiverProxy peer = ReceiverProxy.getInstance(context(), HostInfo.Type.RENSAFEN, Build.MODEL);
        AtomicBoolean up = new AtomicBoolean();
        // Paths and listeners are all set before the receiver is opened, so no event arrives
        // unhandled.
        peer.setDownloadPath(folder.getPath());
        peer.setDownloadCachePath(new File(folder, ".cache").getPath());
        // onApStart sets the flag on the main thread, which waitFor's looper idling lets run.
        peer.setApEventListener(onScreen(ReceiverProxy.IApEventListener.class, "onApStart", () -> up.set(true)));
        // Whether requests are accepted is fixed here, once for every request of this peer.
        peer.setXmppEventListener(onScreen(ReceiverProxy.IXmppEventListener.class, "onSendFileRequest",
                accept ? peer::acceptDownload : peer::rejectDownload));
        peer.setDownloadListener(onScreen(ReceiverProxy.Listener.class, "onDownloadFinished", peer::finishDownload));
        ReceiverManager.getInstance().initialize(context());
        ReceiverManager.getInstance().open();
        // start is called only after the receiver service is bound.
        waitFor("receiver service", () -> ReceiverManager.getReceiver().isBound());
        ReceiverManager.getReceiver().start();
        waitFor("access point up", up::get);
    }

    /** The other phone stops receiving: its access point and XMPP server go away. */
    static void peerLeaves() {
        // Skipped when no receiver exists or it never bound, so calling this after a failed or
        // absent peerReceives is harmless.
        if (ReceiverManager.getReceiver() != null && ReceiverManager.getReceiver().isBound()) {
            ReceiverManager.getReceiver().stop();
            ReceiverManager.getInstance().close();
        }
    }

    /** A listener that runs the action on the main thread when the method is called, and ignores the rest. */
    private static <T> T onScreen(Class<T> type, String method, Runnable action) {
        // Only the named method acts; every call returns null.
        return listener(type, (proxy, called, args) -> {
            if (called.getName().equals(method)) {
                // Posting rather than running makes the action happen on the main thread when the
                // test next idles the looper.
                new Handler(Looper.getMainLooper()).post(action);
            }
            return null;
        });
    }

    /** A listener of the interface whose calls all go to the handler. */
    static <T> T listener(Class<T> type, InvocationHandler handler) {
        // Built with the interface's own class loader, so the proxy can implement it.
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** The page that the activity opened, shown. */
    static Activity nextActivity(Activity from) throws Exception {
        return Start.follow(from);
    }

    /** The person signs in to the cloud account on the phone, as the account app does it. */
    static void signInCloud(String user) throws Exception {
        Start.installPersonalData();
        Account account = new Account(user, "com.xiaomi");
        AccountManager accounts = AccountManager.get(context());
        Shadows.shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "nickname", user);
        // The same token is stored as user data and forms the first part of the auth token.
        String token = Start.milkServer().signIn(user);
        accounts.setUserData(account, "token", token);
        // Sign-in gives the account its cloud service token with the token's security key.
        accounts.setAuthToken(account, "micloud", token + "," + UUID.randomUUID());
    }

    /** The clock reaches the next alarm that the app has set, and the alarm goes off. */
    static void fireNextAlarm() {
        ShadowAlarmManager alarms = Shadows.shadowOf(context().getSystemService(AlarmManager.class));
        // Only the earliest alarm fires, one per call.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) {
            throw new AssertionError("no alarm set");
        }
        alarms.fireAlarm(alarm);
        // Idling runs what the alarm's delivery posted.
        ShadowLooper.idleMainLooper();
    }

    /** The phone's contacts, messages, calls and notes are gone, as on a new phone. */
    static void emptyPersonalData() {
        // Reinstalling wipes each database file and recreates empty tables and new provider
        // instances.
        DataProvider.install();
    }

    /** Saves a contact with a given and a family name and a mobile number in the phone's contacts. */
    static long addContact(String given, String family, String phone) throws Exception {
        Start.installPersonalData();
        // Empty values still give a row, through the _id null-column hack in DataProvider.insert,
        // and its id comes from the returned URI's last segment.
        Uri contact = context().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI,
                new ContentValues());
        long id = Long.parseLong(contact.getLastPathSegment());
        // For StructuredName, data1 is the display name, data2 the given name and data3 the family
        // name.
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", id,
                "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "data1", given + " " + family, "data2", given, "data3", family);
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", id,
                "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", phone, "data2", 2);
        return id;
    }

    /** Puts a received text message, a missed call and a note on the phone. */
    static void addMessageCallAndNote(String number, String text, long date) throws Exception {
        // Type 1 is MESSAGE_TYPE_INBOX, a received message.
        insert(Telephony.Sms.CONTENT_URI, "address", number, "body", text, "date", date, "type", 1);
        // Type 3 is MISSED_TYPE.
        insert(CallLog.Calls.CONTENT_URI, "number", number, "date", date, "duration", 0, "type", 3);
        Uri note = insert(Notes.CONTENT_NOTE_URI, "type", 0, "snippet", text, "created_date", date,
                "modified_date", date);
        // The note's id, read from its URI, links the data row to the note.
        insert(Notes.CONTENT_DATA_URI, "note_id", Long.parseLong(note.getLastPathSegment()),
                "mime_type", "vnd.android.cursor.item/text_note", "content", text, "created_date", date,
                "modified_date", date);
    }

    private static Uri insert(Uri table, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            // Every value is stored as text; columns declared INTEGER convert numeric text such as
            // "2" to an integer by SQLite affinity, while untyped columns keep the text.
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        return context().getContentResolver().insert(table, values);
    }

    /** The rows of the phone's table, each as its columns' text joined with "|". */
    static ArrayList<String> rows(Uri table, String... columns) {
        ArrayList<String> rows = new ArrayList<>();
        // With no selection or order, every row comes back in the provider's order.
        try (android.database.Cursor cursor = context().getContentResolver().query(table, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < columns.length; i++) {
                    // A null value in a later column shows as the text null.
                    row.append('|').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * The NAS app hands the backup on the NAS over for a restore: its descriptor, in the phone's
     * folder of that NAS device, named as the backup on the NAS. Returns that folder.
     */
    static File nasAppHandsOverDescriptor(String device, File backupOnNas) throws IOException {
        // The folder is the NAS temp path, then the device, then the backup's folder name.
        File folder = new File(com.miui.backup.nas.NASBackupUtils.NAS_BACKUP_LOCAL_TEMP_PATH + File.separator + device,
                backupOnNas.getName());
        folder.mkdirs();
        String descriptor = com.miui.backup.nas.NASBackupUtils.DESCRIPTOR_XML;
        // Without a copy option, Files.copy throws if the descriptor is already there, so each
        // hand-over needs a fresh folder.
        Files.copy(new File(backupOnNas, descriptor).toPath(), new File(folder, descriptor).toPath());
        return folder;
    }
}
