package com.miui.backup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.service.BRService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    /** Runs a local backup from the Backup tab and returns the backup's folder. */
    static File backUpFromBackupTab() throws Exception {
        Device.agreedBefore();
        BackupApp.mIsBackupTask = true;
        Activity home = Start.launch(null, null);
        View root = home.getWindow().getDecorView();
        Device.waitFor("backup items", () -> root.findViewById(R.id.action_button).isEnabled());
        Device.click(root, "action button");
        Device.confirmDialog();
        // The security notice comes once; after it the backup is asked for again.
        Device.confirmDialog();
        Device.click(root, "action button");
        Device.confirmDialog();
        Activity progress = Device.nextActivity(home);
        assertTrue(progress instanceof ProgressPageActivity);
        File dir = Customization.BACKUP_BASE_DIR;
        Device.waitFor("backup done", () -> dir.exists() && dir.list().length > 0
                && new File(dir.listFiles()[0], "descript.xml").exists()
                && !BRService.isServiceWorkingFromPreference(progress));
        return dir.listFiles()[0];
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
