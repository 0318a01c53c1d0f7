package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.milk.auto.AutoBackupPreference;
import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.ui.CloudBackupMain;
import com.miui.milk.ui.CloudRestoreMain;
import com.miui.milk.ui.ProgressResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import miui.provider.Notes;

// Text is measured as on a phone, so what fits on the screen is what a person sees.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MilkSyncTest {
    private static final long DATE = 1700000000000L;

    /** The user is signed in on a phone with a contact, and a message, a call and a note from that contact. */
    static void signedInPhoneWithData(String user) throws Exception {
        Device.signInCloud(user);
        Device.addContact("Bob", "Stone", "5550101");
        Device.addMessageCallAndNote("5550101", "see you at noon", DATE);
    }

    /** Starts the cloud backup screen, taps "back up" with every item ticked, and waits for the result page. */
    static Activity backUpFromCloudScreen() throws Exception {
        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        tap(main, string(R.string.start_backup));
        Activity select = Device.nextActivity(main);
        tap(select, string(R.string.button_next));
        return result(Device.nextActivity(select));
    }

    /** The result page that the progress page opens once its task has ended. */
    static Activity result(Activity progress) throws Exception {
        // The progress page looks at its task every half second.
        Device.waitFor("task done", () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Shadows.shadowOf(progress).peekNextStartedActivity() != null;
        });
        Activity result = Device.nextActivity(progress);
        assertTrue(result instanceof ProgressResultActivity);
        return result;
    }

    /** Taps "restore data" on the cloud screen and the line of the restore menu that shows the text. */
    static Activity restoreMenu(String line) throws Exception {
        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        tap(main, string(R.string.restore_data));
        Activity menu = Device.nextActivity(main);
        tap(menu, line);
        return Device.nextActivity(menu);
    }

    /** Taps the middle of the view where the screen shows it, as a finger does. */
    static void tap(View view) {
        Device.press(view, 0);
    }

    /** Taps what shows the text in the page's window (a button, a row, an action of its bar). */
    static void tap(Activity page, String text) {
        tap(page.getWindow().getDecorView(), text);
    }

    static void tap(View window, String text) {
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                tap(view);
                return;
            }
        }
        throw new AssertionError("nothing on screen shows " + text);
    }

    static String string(int id) {
        return Device.context().getString(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A cloud backup sends the phone's contacts, messages, calls and notes to the account. */
    @Test
    public void backupSendsContactsMessagesCallsAndNotes() throws Exception {
        signedInPhoneWithData("ann");

        Activity result = backUpFromCloudScreen();
        assertEquals(string(R.string.backup_finished), text(result, R.id.task_result_title));
        SyncRoot stored = Start.milkServer().stored("ann");
        assertEquals("Stone", stored.getAddressBook().getContact(0).getName(0).getFamilyName());
        assertEquals("5550101", stored.getAddressBook().getContact(0).getPhone(0).getValue());
        assertEquals("see you at noon", stored.getMmsSms().getSms(0).getBody());
        assertEquals(DATE, stored.getCalllog().getCallList().get(0).getDate());
        assertEquals("see you at noon", stored.getNote().getNoteList().get(0).getSnippet());
    }

    /** A restore brings the account's contacts, messages, calls and notes onto a phone without them. */
    @Test
    public void restoreBringsTheDataOntoAPhoneWithoutIt() throws Exception {
        signedInPhoneWithData("cleo");
        backUpFromCloudScreen();
        Device.emptyPersonalData();

        Activity select = restoreMenu(string(R.string.restore_data));
        for (String item : new String[] {"Contacts", "Call log", "Messages", "Notes"}) {
            tap(select, item);
        }
        tap(select, string(R.string.button_next));
        Activity result = result(Device.nextActivity(select));
        assertEquals(string(R.string.restore_finished), text(result, R.id.task_result_title));
        assertEquals(Arrays.asList("Bob Stone", "5550101"), Device.rows(ContactsContract.Data.CONTENT_URI, "data1"));
        assertEquals(Arrays.asList("5550101|see you at noon"), Device.rows(Telephony.Sms.CONTENT_URI, "address", "body"));
        assertEquals(Arrays.asList("5550101|" + DATE), Device.rows(CallLog.Calls.CONTENT_URI, "number", "date"));
        assertEquals(Arrays.asList("see you at noon"), Device.rows(Notes.CONTENT_NOTE_URI, "snippet"));
    }

    /** A restore of the call log onto a phone that kept only the later call brings the earlier one back. */
    @Test
    public void restoreBringsBackTheCallsThatThePhoneLost() throws Exception {
        signedInPhoneWithData("ivy");
        Device.addMessageCallAndNote("5550102", "call me back", DATE + 60000);
        backUpFromCloudScreen();
        Device.context().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date = ?",
                new String[] {String.valueOf(DATE)});

        Activity select = restoreMenu(string(R.string.restore_data));
        tap(select, "Call log");
        tap(select, string(R.string.button_next));
        Activity result = result(Device.nextActivity(select));
        assertEquals(string(R.string.restore_finished), text(result, R.id.task_result_title));
        assertEquals(Arrays.asList("5550102|" + (DATE + 60000), "5550101|" + DATE),
                Device.rows(CallLog.Calls.CONTENT_URI, "number", "date"));
    }

    /**
     * Another app opens the restore screen for contacts; it lists the cloud backup with its
     * date and count, and restores it once the person confirms.
     */
    @Test
    public void restoreScreenOfAnotherAppListsTheBackupWithItsDateAndRestoresIt() throws Exception {
        signedInPhoneWithData("eli");
        backUpFromCloudScreen();
        Device.emptyPersonalData();

        Intent open = new Intent().setClassName(Device.context(), CloudRestoreMain.class.getName())
                .putExtra("cloud_restore_type", "ADDRESSBOOK");
        Activity restore = Robolectric.buildActivity(CloudRestoreMain.class, open).setup().get();
        tap(restore, string(R.string.button_next));
        Device.waitFor("backup listed", () -> !text(restore, R.id.last_backup_info).isEmpty());
        String listed = text(restore, R.id.last_backup_info);
        assertTrue(listed, listed.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertTrue(listed, listed.endsWith(" " + Device.context().getString(R.string.total_num, 1)));
        tap(restore, string(R.string.start_restore));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.button_ok));
        Activity result = result(Device.nextActivity(restore));
        assertEquals(string(R.string.restore_finished), text(result, R.id.task_result_title));
        assertEquals(Arrays.asList("Bob Stone", "5550101"), Device.rows(ContactsContract.Data.CONTENT_URI, "data1"));
    }

    /** A note deleted on the phone since a backup is deleted from the cloud by the next backup. */
    @Test
    public void backupDeletesInTheCloudTheNoteDeletedOnThePhone() throws Exception {
        signedInPhoneWithData("ida");
        backUpFromCloudScreen();
        Device.context().getContentResolver().delete(Notes.CONTENT_NOTE_URI, null, null);

        backUpFromCloudScreen();
        assertEquals(0, Start.milkServer().stored("ida").getNote().getNoteCount());
    }

    /** The backup summary shows how many contacts, calls and messages the phone and the cloud hold. */
    @Test
    public void summaryShowsThePhonesAndTheCloudsCounts() throws Exception {
        signedInPhoneWithData("dan");
        backUpFromCloudScreen();
        Device.addContact("Eve", "Hart", "5550102");

        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        tap(main, "dan");
        Activity info = Device.nextActivity(main);
        Device.waitFor("counts", () -> !text(info, R.id.contact_summary).isEmpty());
        String counts = string(R.string.local_hint) + " %d " + string(R.string.cloud_hint) + " %d";
        assertEquals(String.format(counts, 2, 1), text(info, R.id.contact_summary));
        assertEquals(String.format(counts, 1, 1), text(info, R.id.call_summary));
        assertEquals(String.format(counts, 1, 1), text(info, R.id.sms_summary));
    }

    /** The cloud screen opens while the server is slow to answer, then shows the last backup's date. */
    @Test
    public void cloudScreenOpensWhileTheServerIsSlowThenShowsTheLastBackup() throws Exception {
        signedInPhoneWithData("kim");
        backUpFromCloudScreen();

        CountDownLatch held = Start.milkServer().hold();
        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        held.countDown();
        String date = new SimpleDateFormat("dd MM yyyy").format(new Date());
        Device.waitFor("last backup", () -> text(main, R.id.last_backup_time).endsWith(date));
    }

    /** Find-lost lists the contacts deleted since a backup and brings back the one picked. */
    @Test
    public void findLostListsDeletedContactsAndRestoresThePickedOne() throws Exception {
        Device.signInCloud("fay");
        Device.addContact("Bob", "Stone", "5550101");
        long eve = Device.addContact("Eve", "Hart", "5550102");
        backUpFromCloudScreen();
        Device.context().getContentResolver().delete(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, eve), null, null);
        backUpFromCloudScreen();

        ListActivity lost = (ListActivity) restoreMenu(string(R.string.findlost_contact));
        ListView list = lost.getListView();
        Device.waitFor("lost contacts", () -> list.getChildCount() > 0);
        assertEquals(1, list.getCount());
        tap(list.getChildAt(0));
        tap(lost, string(R.string.restore));
        Activity result = result(Device.nextActivity(lost));
        assertEquals(string(R.string.restore_finished), text(result, R.id.task_result_title));
        // Eve is a new contact; the deleted one stays marked deleted, as on the platform.
        assertEquals(Arrays.asList("1|0", "2|1", "3|0"),
                Device.rows(ContactsContract.RawContacts.CONTENT_URI, "_id", "deleted"));
        assertTrue(Device.rows(ContactsContract.Data.CONTENT_URI, "raw_contact_id", "data1").contains("3|Eve Hart"));
    }

    /** With auto backup on for some days and items, its alarm backs those items up, each time it goes off. */
    @Test
    public void autoBackupBacksTheChosenItemsUpWhenItsAlarmGoesOff() throws Exception {
        signedInPhoneWithData("gus");
        Activity settings = Start.launch(AutoBackupPreference.class.getName(), null);
        tap(settings, string(R.string.auto_backup));
        tap(settings, string(R.string.auto_backup_choose));
        Activity choose = Device.nextActivity(settings);
        tap(choose, "Contacts");
        tap(choose, "Messages");
        tap(choose, Device.context().getString(android.R.string.ok));
        tap(settings, "Days of the week");
        View days = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String day : new DateFormatSymbols().getWeekdays()) {
            if (!day.isEmpty()) {
                tap(days, day);
            }
        }
        tap(days, Device.context().getString(android.R.string.ok));

        Device.fireNextAlarm();
        Device.waitFor("auto backup", () -> new ProgressTrackerStore(Device.context()).getLastBackupTask() != null);
        SyncRoot stored = Start.milkServer().stored("gus");
        assertEquals("Stone", stored.getAddressBook().getContact(0).getName(0).getFamilyName());
        assertEquals("see you at noon", stored.getMmsSms().getSms(0).getBody());
        assertEquals(0, stored.getCalllog().getCallList().size());

        // Once the backup is handed off, the auto backup service lets the cloud service go, and
        // the next day's alarm backs up again.
        Device.waitFor("cloud service unbound", () -> !Start.isBound(CloudBackupService.class.getName()));
        Device.addContact("Eve", "Hart", "5550102");
        Device.fireNextAlarm();
        Device.waitFor("second auto backup", () -> Start.milkServer().stored("gus").getAddressBook().getContactCount() == 2);
    }

    /** A server that refuses the account's sign-in fails the backup and says why. */
    @Test
    public void refusedSignInFailsTheBackupAndSaysWhy() throws Exception {
        signedInPhoneWithData("hal");
        Start.milkServer().signOut("hal");

        Activity result = backUpFromCloudScreen();
        assertEquals(string(R.string.backup_failed), text(result, R.id.task_result_title));
        ListView details = result.findViewById(android.R.id.list);
        for (int i = 0; i < details.getCount(); i++) {
            TextView detail = details.getAdapter().getView(i, null, details).findViewById(R.id.task_detail_summary);
            assertTrue(detail.getText().toString(), detail.getText().toString().startsWith(string(R.string.sc_unauthorized)));
        }
        assertEquals(0, Start.milkServer().stored("hal").getAddressBook().getContactCount());
    }
}
