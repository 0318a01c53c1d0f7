package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.service.BRService;
import com.miui.backup.settings.LocalBackupManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    /** Runs a local backup from the Backup tab and returns the backup's folder. */
    static File backUpFromBackupTab() throws Exception {
        // The app fixes its backup folder once per process, so it may hold an earlier test's backups.
        Device.delete(Customization.BACKUP_BASE_DIR);
        Device.agreedBefore();
        Activity progress = Device.backUpFromBackupTab(Start.launch(null, null));
        File dir = Customization.BACKUP_BASE_DIR;
        Device.waitFor("backup done", () -> dir.exists() && dir.list().length > 0
                && new File(dir.listFiles()[0], "descript.xml").exists()
                && !BRService.isServiceWorkingFromPreference(progress));
        return dir.listFiles()[0];
    }

    /** Opens the Restore tab once the backup list has loaded. */
    static ListView restoreTab() throws Exception {
        return restoreTab(Start.launch(null, null));
    }

    static ListView restoreTab(Activity home) throws Exception {
        Device.tapTab(home, "Restore");
        ListView list = home.findViewById(android.R.id.list);
        Device.waitFor("backup list", () -> list.getCount() > 0);
        return list;
    }

    /** Restores the newest backup from the Restore tab and waits until the file is back. */
    static void restoreFromRestoreTab(File restored) throws Exception {
        restoreFromRestoreTab(Start.launch(null, null), restored);
    }

    /** The same from the Restore tab of the home screen given (local or NAS). */
    static void restoreFromRestoreTab(Activity home, File restored) throws Exception {
        ListView list = restoreTab(home);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity select = Device.nextActivity(home);
        View root = select.getWindow().getDecorView();
        Device.waitFor("restore items", () -> root.findViewById(R.id.action_button).isEnabled());
        Device.click(root.findViewById(R.id.action_button));
        assertTrue(Device.nextActivity(select) instanceof ProgressPageActivity);
        Device.waitFor("restored data", restored::exists);
    }

    /** Job 3: a backup picked in the Restore tab puts the app's data back. */
    @Test
    public void restoreTabBringsTheAppDataBack() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        backUpFromBackupTab();
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());

        restoreFromRestoreTab(data);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /** Job 4: a long press in the Restore tab picks a backup, and delete removes it. */
    @Test
    public void restoreTabDeletesPickedBackup() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File backup = backUpFromBackupTab();

        ListView list = restoreTab();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf((Activity) list.getContext()).clickMenuItem(R.id.delete);
        Device.confirmDialog();
        Device.waitFor("backup deleted", () -> !backup.exists() && list.getCount() == 0);
    }

    /** Job 4: the backup manager in settings deletes the backups ticked in its list. */
    @Test
    public void backupManagerDeletesTickedBackup() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File backup = backUpFromBackupTab();

        Activity manager = Start.launch(LocalBackupManagerActivity.class.getName(), null);
        RecyclerView list = manager.findViewById(R.id.local_backup_manager_list);
        Device.waitFor("backup list", () -> list.getChildCount() > 0);
        Device.click(list.getChildAt(0));
        Shadows.shadowOf(manager).clickMenuItem(R.id.delete);
        Device.confirmDialog();
        Device.waitFor("backup deleted", () -> !backup.exists());
    }

    /** Job 2: the Backup tab backs the picked app up into a folder with its descriptor. */
    @Test
    public void backupTabWritesItemFilesAndDescriptor() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        File backup = backUpFromBackupTab();
        String descriptor = new String(Files.readAllBytes(new File(backup, "descript.xml").toPath()), "UTF-8");
        assertTrue(descriptor, descriptor.contains("com.example.notes"));
        File bak = new File(backup, "com.example.notes(com.example.notes).bak");
        assertTrue(bak.length() > 0);
    }
}
