/*
 * Runs local backups and restores through the real screens and holds helpers that the other backup
 * tests reuse. backUpFromBackupTab empties the backup folder, taps through the Backup tab and
 * returns the one new backup folder, while startRestoreFromRestoreTab opens the first backup
 * listed in the Restore tab and returns its progress page. endOf and assertFinished then read how
 * that page ended. Each helper takes the screen the step before returned and follows the activity
 * it starts with Device.nextActivity, so they run on a freshly launched home in that order. The
 * tests check restored data, deletion from two places and the descriptor beside the .bak.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.settings.LocalBackupManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    /** Runs a local backup from the Backup tab and returns the backup's folder. */
    static File backUpFromBackupTab() throws Exception {
        // The app fixes its backup folder once per process, so it may hold an earlier test's backups.
        Device.delete(Customization.BACKUP_BASE_DIR);
        Device.agreedBefore();
        assertFinished(startBackupFromBackupTab(Start.launch(null, null)));
        // After the delete above, the backup just made is the only entry, so index 0 is its
        // folder.
        return Customization.BACKUP_BASE_DIR.listFiles()[0];
    }

    /** Starts a backup of what the home's Backup tab picks and returns the progress page. */
    static Activity startBackupFromBackupTab(Activity home) throws Exception {
        Device.tapTab(home, "Backup");
        View root = home.getWindow().getDecorView();
        // The action button is waited on until enabled, which happens once the items to back up
        // have loaded; a click before then would start nothing.
        Device.waitFor("backup items", () -> root.findViewById(R.id.action_button).isEnabled());
        Device.click(root.findViewById(R.id.action_button));
        // Confirms the first dialog that the action button opens.
        Device.confirmDialog();
        // The security notice comes once; after it the backup is asked for again.
        Device.confirmDialog();
        Device.click(root.findViewById(R.id.action_button));
        Device.confirmDialog();
        // nextActivity follows the activity that home started; the check fails if it isn't the
        // progress page.
        Activity progress = Device.nextActivity(home);
        assertTrue(progress instanceof ProgressPageActivity);
        return progress;
    }

    /** Waits until the progress page has ended; returns its title. */
    static TextView endOf(Activity progress) throws Exception {
        // The message names the page when it isn't a progress page.
        assertTrue(String.valueOf(progress), progress instanceof ProgressPageActivity);
        View finish = progress.findViewById(R.id.button_finish);
        View exit = progress.findViewById(R.id.button_exit);
        // Finish shows when the task succeeds and Exit when it fails, so waiting for either covers
        // both ends; the title then tells which.
        Device.waitFor("the end of the progress page", () -> finish.isShown() || exit.isShown());
        return progress.findViewById(R.id.progress_title);
    }

    /**
     * The progress page ends on its finished screen: title, 100 %, count and size of the items (those
     * of the backup files given, when they are), Finish.
     */
    static void assertFinished(Activity progress, File... bakFiles) throws Exception {
        assertEquals(progress.getString(R.string.new_task_finished), endOf(progress).getText().toString());
        assertEquals("100", ((TextView) progress.findViewById(R.id.progress_info)).getText().toString());
        String summary = ((TextView) progress.findViewById(R.id.progress_summary)).getText().toString();
        // The summary is a count and a size, such as "1 item, 12 B" or "2 items, 3.4 MB"; the
        // pattern accepts both forms of item and sizes in B, kB, MB or GB.
        assertTrue(summary, summary.matches("\\d+ items?, [\\d.,]+ [kKMG]?B"));
        long size = 0;
        // Sizes of the given files are summed; with none given, only the pattern above is checked.
        for (File bak : bakFiles) size += bak.length();
        if (bakFiles.length > 0) {
            // With files given, the summary must equal their count and Formatter's text for their
            // total size, e.g. one .bak gives "1 item, " followed by its formatted length.
            assertEquals(bakFiles.length + (bakFiles.length == 1 ? " item, " : " items, ")
                    + Formatter.formatFileSize(progress, size), summary);
        }
        assertTrue(progress.findViewById(R.id.button_finish).isShown());
    }

    /** Opens the Restore tab of the home screen given (local, USB or NAS) once the backup list has loaded. */
    static ListView restoreTab(Activity home) throws Exception {
        Device.tapTab(home, "Restore");
        ListView list = home.findViewById(android.R.id.list);
        // The list stays empty until the backups have loaded; at least one backup must be listed.
        Device.waitFor("backup list", () -> list.getCount() > 0);
        return list;
    }

    /** Starts a restore of the newest backup from the Restore tab of the home screen given; returns the progress page. */
    static Activity startRestoreFromRestoreTab(Activity home) throws Exception {
        ListView list = restoreTab(home);
        // Position 0 is the backup restored; performItemClick needs its child view and row id as a
        // real tap would give them.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity select = Device.nextActivity(home);
        View root = select.getWindow().getDecorView();
        // The action button is enabled only once the items to restore have loaded.
        Device.waitFor("restore items", () -> root.findViewById(R.id.action_button).isEnabled());
        Device.click(root.findViewById(R.id.action_button));
        // A permission request means the first tap stopped to ask for contacts, messages or call
        // permissions.
        if (Shadows.shadowOf(select).getLastRequestedPermission() != null) {
            // Contacts, messages and calls are restored with their permissions: the person allows them
            // and taps Restore again.
            Shadows.shadowOf(select).getNextStartedActivity();
            Start.allowRequestedPermissions(select);
            Device.click(root.findViewById(R.id.action_button));
        }
        // The progress page is started by the select page, not by home.
        Activity progress = Device.nextActivity(select);
        assertTrue(progress instanceof ProgressPageActivity);
        return progress;
    }

    /** A backup picked in the Restore tab puts the app's data and the contacts back. */
    @Test
    public void restoreTabBringsTheAppDataBack() throws Exception {
        // installApp returns the app's PackageInfo; the app's data sits in files/state.txt under
        // its data folder.
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Device.addContact("Ann", "Lee", "5550100");
        File backup = backUpFromBackupTab();
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());
        // Deleting every raw contact only marks the one row deleted: its deleted column reads 1
        // and the row stays.
        Device.context().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        assertEquals(Arrays.asList("1"), Device.rows(ContactsContract.RawContacts.CONTENT_URI, "deleted"));

        // A new home screen is launched for the restore.
        Activity progress = startRestoreFromRestoreTab(Start.launch(null, null));
        assertFinished(progress);
        // Each item counts once: the app with its .bak's size, the contacts with the page's 1000 B a record.
        assertEquals("2 items, " + Formatter.formatFileSize(progress,
                        new File(backup, "com.example.notes(com.example.notes).bak").length() + 1000),
                ((TextView) progress.findViewById(R.id.progress_summary)).getText().toString());
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        // After restore the single row reads deleted 0, so the contact was revived rather than
        // added as a second row.
        assertEquals(Arrays.asList("0"), Device.rows(ContactsContract.RawContacts.CONTENT_URI, "deleted"));
    }

    /** A long press in the Restore tab picks a backup, and delete removes it. */
    @Test
    public void restoreTabDeletesPickedBackup() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File backup = backUpFromBackupTab();

        ListView list = restoreTab(Start.launch(null, null));
        // The long-press listener is called directly, which picks the backup and brings up the
        // delete action.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Idling the main looper lets the picked state and its menu appear before delete is
        // clicked.
        ShadowLooper.idleMainLooper();
        // The list's context is the home activity, whose menu holds delete.
        Shadows.shadowOf((Activity) list.getContext()).clickMenuItem(R.id.delete);
        Device.confirmDialog();
        // Both the folder and the list's row must be gone.
        Device.waitFor("backup deleted", () -> !backup.exists() && list.getCount() == 0);
    }

    /** The backup manager in settings deletes the backups ticked in its list. */
    @Test
    public void backupManagerDeletesTickedBackup() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File backup = backUpFromBackupTab();

        // The settings backup manager is launched by its class name.
        Activity manager = Start.launch(LocalBackupManagerActivity.class.getName(), null);
        RecyclerView list = manager.findViewById(R.id.local_backup_manager_list);
        // The RecyclerView has no child views until its rows are bound, so the test waits for one.
        Device.waitFor("backup list", () -> list.getChildCount() > 0);
        // Clicking the row ticks that backup for delete.
        Device.click(list.getChildAt(0));
        Shadows.shadowOf(manager).clickMenuItem(R.id.delete);
        Device.confirmDialog();
        Device.waitFor("backup deleted", () -> !backup.exists());
    }

    /**
     * The Backup tab backs the picked app up into a folder with its descriptor, which gives
     * the size of its file; the finished page counts that file.
     */
    @Test
    public void backupTabWritesItemFilesAndDescriptor() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        // The same steps as backUpFromBackupTab, done inline so the progress page stays at hand
        // for checking the .bak's size.
        Device.delete(Customization.BACKUP_BASE_DIR);
        Device.agreedBefore();
        Activity progress = startBackupFromBackupTab(Start.launch(null, null));
        // Waiting for the end first means the backup folder and .bak are complete before they are
        // listed and measured.
        endOf(progress);
        File backup = Customization.BACKUP_BASE_DIR.listFiles()[0];
        File bak = new File(backup, "com.example.notes(com.example.notes).bak");
        // The finished page must count exactly this one .bak, at its size.
        assertFinished(progress, bak);
        String descriptor = new String(Files.readAllBytes(new File(backup, "descript.xml").toPath()), "UTF-8");
        assertTrue(descriptor, descriptor.contains("com.example.notes"));
        assertTrue(bak.length() > 0);
        // The descriptor records the .bak's exact length in bytes in bakFileSize.
        assertTrue(descriptor, descriptor.contains("<bakFileSize>" + bak.length() + "</bakFileSize>"));
    }
}
