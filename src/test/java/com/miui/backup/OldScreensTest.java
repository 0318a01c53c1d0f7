/*
 * Walks the older BackupActivity home page through a backup, a restore and a delete. startFrom
 * waits for a select page's action button to be enabled, taps it and returns the
 * ProgressPageActivity it opens. Each stage waits for both the files on disk and BRService's
 * preference flag to clear before the home page is launched again, so a new step never overlaps a
 * running service task.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.miui.backup.service.BRService;
import com.miui.backup.ui.BackupSelectActivity;
import com.miui.backup.ui.ProgressPageActivity;
import com.miui.backup.ui.RestoreSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /** Taps the page's action button once it is enabled and returns the progress page. */
    static Activity startFrom(Activity select) throws Exception {
        View action = select.findViewById(R.id.data_action);
        // The action stays disabled until the page has loaded its items, so tapping earlier would
        // do nothing.
        Device.waitFor("items", action::isEnabled);
        Device.click(action);
        Activity progress = Device.nextActivity(select);
        assertTrue(progress instanceof ProgressPageActivity);
        return progress;
    }

    /**
     * The older home page's new backup backs the app up into the backup folder, and the
     * backup tapped in its list restores the app's data; a long press on it and Delete remove it.
     */
    @Test
    public void oldHomeBacksUpAndRestoresPickedBackup() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Device.delete(Customization.BACKUP_BASE_DIR);
        Device.agreedBefore();
        Activity home = Start.launch(BackupActivity.class.getName(), null);
        // The new-backup control sits inside the bottom backup button and is found under the id it
        // has in R.
        Device.click(home.findViewById(R.id.bottom_backup_button).findViewById(R.id.bakcup_new_backup));
        Activity select = Device.nextActivity(home);
        assertTrue(String.valueOf(select), select instanceof BackupSelectActivity);
        Activity progress = startFrom(select);
        File dir = Customization.BACKUP_BASE_DIR;
        // The folder must exist, hold a backup with a descriptor, and the service flag must be
        // cleared, so the .bak below is complete.
        Device.waitFor("backup done", () -> dir.exists() && dir.list().length > 0
                && new File(dir.listFiles()[0], "descript.xml").exists()
                && !BRService.isServiceWorkingFromPreference(progress));
        assertTrue(new File(dir.listFiles()[0], "com.example.notes(com.example.notes).bak").length() > 0);

        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());
        home = Start.launch(BackupActivity.class.getName(), null);
        ListView list = home.findViewById(android.R.id.list);
        Device.waitFor("backup list", () -> list.getChildCount() > 0);
        // A press of 50 acts as a tap and opens the restore page for the first listed backup.
        Device.press(list.getChildAt(0), 50);
        Activity restore = Device.nextActivity(home);
        assertTrue(restore instanceof RestoreSelectActivity);
        startFrom(restore);
        Device.waitFor("restored data", data::exists);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));

        // The restore's service flag has to clear before home is launched again, or the list and
        // the delete could overlap the running task.
        Device.waitFor("restore done", () -> !BRService.isServiceWorkingFromPreference(restore));
        home = Start.launch(BackupActivity.class.getName(), null);
        ListView backups = home.findViewById(android.R.id.list);
        Device.waitFor("backup list", () -> backups.getChildCount() > 0);
        // A press of 1000 is a long press, which shows the menu holding Delete.
        Device.press(backups.getChildAt(0), 1000);
        ArrayList<View> delete = new ArrayList<>();
        // The Delete entry is found by its text, as the menu gives it no id here.
        home.getWindow().getDecorView().findViewsWithText(delete, home.getString(R.string.delete), View.FIND_VIEWS_WITH_TEXT);
        Device.click(delete.get(0));
        Device.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Both the folder and the list must be empty, so the delete has to reach the disk and the
        // screen.
        Device.waitFor("backup deleted", () -> dir.list().length == 0 && backups.getCount() == 0);
    }
}
