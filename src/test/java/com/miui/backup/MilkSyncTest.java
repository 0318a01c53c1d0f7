package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.milk.auto.AutoBackupPreference;
import com.miui.milk.model.SyncRootProtos.SyncRoot;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.ui.CloudBackupMain;
import com.miui.milk.ui.ProgressResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import miui.provider.Notes;

@RunWith(RobolectricTestRunner.class)
public class MilkSyncTest {
    private static final long DATE = 1700000000000L;

    /** The user is signed in on a phone with a contact, and a message, a call and a note from that contact. */
    static void signedInPhoneWithData(String user) throws Exception {
        Device.signInCloud(user);
        Device.addContact("Bob", "Stone", "5550101");
        Device.addMessageCallAndNote("5550101", "see you at noon", DATE);
    }

    /** Starts the cloud backup screen, picks "back up now" with every item ticked, and waits for the result page. */
    static Activity backUpFromCloudScreen() throws Exception {
        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        Device.click(main.findViewById(R.id.backup_now));
        Activity select = Device.nextActivity(main);
        Device.click(select.findViewById(R.id.nextButton));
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

    /** Opens "restore data" from the cloud screen and the item of the restore menu at the position. */
    static Activity restoreMenu(int item) throws Exception {
        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        Device.click(main.findViewById(R.id.restore_data));
        Activity menu = Device.nextActivity(main);
        tapRow(((ListActivity) menu).getListView(), item);
        return Device.nextActivity(menu);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static String string(int id) {
        return Device.context().getString(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 18: a cloud backup sends the phone's contacts, messages, calls and notes to the account. */
    @Test
    public void backupSendsContactsMessagesCallsAndNotes() throws Exception {
        signedInPhoneWithData("ann");

        Activity result = backUpFromCloudScreen();
        assertEquals(string(R.string.backup) + string(R.string.succeed), text(result, R.id.task_result_title));
        SyncRoot stored = Start.milkServer().stored("ann");
        assertEquals("Stone", stored.getAddressBook().getContact(0).getName(0).getFamilyName());
        assertEquals("5550101", stored.getAddressBook().getContact(0).getPhone(0).getValue());
        assertEquals("see you at noon", stored.getMmsSms().getSms(0).getBody());
        assertEquals(DATE, stored.getCalllog().getCallList().get(0).getDate());
        assertEquals("see you at noon", stored.getNote().getNoteList().get(0).getSnippet());
    }

    /** Job 18: a restore brings the account's contacts, messages, calls and notes onto a phone without them. */
    @Test
    public void restoreBringsTheDataOntoAPhoneWithoutIt() throws Exception {
        signedInPhoneWithData("cleo");
        backUpFromCloudScreen();
        Device.emptyPersonalData();

        Activity select = restoreMenu(0);
        for (int item : new int[] {0, 1, 2, 4}) {
            tapRow(((ListActivity) select).getListView(), item);
        }
        Device.click(select.findViewById(R.id.nextButton));
        Activity result = result(Device.nextActivity(select));
        assertEquals(string(R.string.restore) + string(R.string.succeed), text(result, R.id.task_result_title));
        assertEquals(Arrays.asList("Bob Stone", "5550101"), Device.rows(ContactsContract.Data.CONTENT_URI, "data1"));
        assertEquals(Arrays.asList("5550101|see you at noon"), Device.rows(Telephony.Sms.CONTENT_URI, "address", "body"));
        assertEquals(Arrays.asList("5550101|" + DATE), Device.rows(CallLog.Calls.CONTENT_URI, "number", "date"));
        assertEquals(Arrays.asList("see you at noon"), Device.rows(Notes.CONTENT_NOTE_URI, "snippet"));
    }

    /** Job 18: the backup summary shows how many contacts, calls and messages the phone and the cloud hold. */
    @Test
    public void summaryShowsThePhonesAndTheCloudsCounts() throws Exception {
        signedInPhoneWithData("dan");
        backUpFromCloudScreen();
        Device.addContact("Eve", "Hart", "5550102");

        Activity main = Start.launch(CloudBackupMain.class.getName(), null);
        Device.click(main.findViewById(R.id.account_summary));
        Activity info = Device.nextActivity(main);
        Device.waitFor("counts", () -> !text(info, R.id.contact_summary).isEmpty());
        String counts = string(R.string.local_hint) + " %d " + string(R.string.cloud_hint) + " %d";
        assertEquals(String.format(counts, 2, 1), text(info, R.id.contact_summary));
        assertEquals(String.format(counts, 1, 1), text(info, R.id.call_summary));
        assertEquals(String.format(counts, 1, 1), text(info, R.id.sms_summary));
    }

    /** Job 18: find-lost lists the contacts deleted since a backup and brings back the one picked. */
    @Test
    public void findLostListsDeletedContactsAndRestoresThePickedOne() throws Exception {
        Device.signInCloud("fay");
        Device.addContact("Bob", "Stone", "5550101");
        long eve = Device.addContact("Eve", "Hart", "5550102");
        backUpFromCloudScreen();
        Device.context().getContentResolver().delete(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, eve), null, null);
        backUpFromCloudScreen();

        ListActivity lost = (ListActivity) restoreMenu(1);
        ListView list = lost.getListView();
        Device.waitFor("lost contacts", () -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        tapRow(list, 0);
        Shadows.shadowOf(lost).clickMenuItem(Menu.FIRST);
        Activity result = result(Device.nextActivity(lost));
        assertEquals(string(R.string.restore) + string(R.string.succeed), text(result, R.id.task_result_title));
        // Eve is a new contact; the deleted one stays marked deleted, as on the platform.
        assertEquals(Arrays.asList("1|0", "2|1", "3|0"),
                Device.rows(ContactsContract.RawContacts.CONTENT_URI, "_id", "deleted"));
        assertTrue(Device.rows(ContactsContract.Data.CONTENT_URI, "raw_contact_id", "data1").contains("3|Eve Hart"));
    }

    /** Job 18: with auto backup on for some days and items, its alarm backs those items up. */
    @Test
    public void autoBackupBacksTheChosenItemsUpWhenItsAlarmGoesOff() throws Exception {
        signedInPhoneWithData("gus");
        Activity settings = Start.launch(AutoBackupPreference.class.getName(), null);
        ListView list = settings.findViewById(android.R.id.list);
        tapRow(list, 0);
        tapRow(list, 2);
        ListActivity choose = (ListActivity) Device.nextActivity(settings);
        tapRow(choose.getListView(), 0);
        tapRow(choose.getListView(), 2);
        Shadows.shadowOf(choose).clickMenuItem(Menu.FIRST);
        tapRow(list, 3);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int day = 0; day < 7; day++) {
            tapRow(days.getListView(), day);
        }
        Device.click(days.getButton(AlertDialog.BUTTON_POSITIVE));

        Device.fireNextAlarm();
        Device.waitFor("auto backup", () -> new ProgressTrackerStore(Device.context()).getLastBackupTask() != null);
        SyncRoot stored = Start.milkServer().stored("gus");
        assertEquals("Stone", stored.getAddressBook().getContact(0).getName(0).getFamilyName());
        assertEquals("see you at noon", stored.getMmsSms().getSms(0).getBody());
        assertEquals(0, stored.getCalllog().getCallList().size());
    }

    /** Job 18: a server that refuses the account's sign-in fails the backup and says why. */
    @Test
    public void refusedSignInFailsTheBackupAndSaysWhy() throws Exception {
        signedInPhoneWithData("hal");
        Start.milkServer().signOut("hal");

        Activity result = backUpFromCloudScreen();
        assertEquals(string(R.string.backup) + string(R.string.fail), text(result, R.id.task_result_title));
        ListView details = result.findViewById(android.R.id.list);
        for (int i = 0; i < details.getCount(); i++) {
            TextView detail = details.getAdapter().getView(i, null, details).findViewById(R.id.task_detail_summary);
            assertTrue(detail.getText().toString(), detail.getText().toString().startsWith(string(R.string.sc_unauthorized)));
        }
        assertEquals(0, Start.milkServer().stored("hal").getAddressBook().getContactCount());
    }
}
