/*
 * Exercises the older auto-backup pages and the encryption path. The first test taps
 * AutoBackupActivity's preference rows by position to enable auto backup, choose two of three apps
 * on AutoBackupChoose and its detail page, and set a day and time. It then moves the clock two
 * days and checks the written descriptor, the job queue and the next alarm. The second test makes
 * a password through EnableEncryptActivity, runs a backup task straight on BackupService, and
 * checks that the apk.tar inside the .bak has an encrypted header and that a restore brings the
 * data back.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.miui.backup.auto.AutoBackup;
import com.miui.backup.auto.AutoBackupActivity;
import com.miui.backup.auto.AutoBackupChoose;
import com.miui.backup.auto.AutoBackupReceiver;
import com.miui.backup.ui.RestoreSelectActivity;
import com.miui.backup.winzipaes.EnableEncryptActivity;
import com.miui.backup.winzipaes.EncryptPassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class OldAutoBackupTest {

    /** Taps the row of the list once it is shown. */
    static void tapRow(ListView list, int position) {
        // Idling first lets the list lay out its adapter, and idling afterwards runs the work the
        // click posted, so callers can assert at once.
        ShadowLooper.idleMainLooper();
        // getView builds a fresh row for the position rather than using a displayed child, and the
        // position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * On the older auto-backup page, with two of three apps chosen on its choose page and
     * a day and time set, those two apps are backed up once at that time, and the next is set.
     */
    @Test
    public void autoBackupPagesBackUpTheChosenAppsOnceAtTheirTime() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Device.installApp("com.example.todo", "my todo");
        Device.installApp("com.example.games", "my games");
        Device.delete(Customization.BACKUP_BASE_DIR);
        Activity auto = Start.launch(AutoBackupActivity.class.getName(), null);
        ListView prefs = auto.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(android.R.id.list);
        // The rows are fixed by position: 0 toggles auto backup, 2 opens the choose page, 3 opens
        // the days dialog and 1 opens the time dialog, as the checks after each tap show.
        tapRow(prefs, 0);
        assertTrue(AutoBackup.getAutoBackupEnabled(auto));
        tapRow(prefs, 2);
        Activity choose = Device.nextActivity(auto);
        assertTrue(choose instanceof AutoBackupChoose);
        assertFalse(AutoBackup.isAutoBackupAllUserApp(choose));
        // Rows 3 and 4 on the choose page turn "all user apps" on and then off again, so the
        // backup is limited to the apps ticked on the detail page.
        tapRow(choose.findViewById(android.R.id.list), 3);
        assertTrue(AutoBackup.isAutoBackupAllUserApp(choose));
        tapRow(choose.findViewById(android.R.id.list), 4);
        assertFalse(AutoBackup.isAutoBackupAllUserApp(choose));
        // The apps row opens the detail page, where two of the three apps are ticked.
        tapRow(choose.findViewById(android.R.id.list), 2);
        Activity detail = Device.nextActivity(choose);
        ListView items = detail.findViewById(R.id.data_detail_list);
        // Rows are matched by their text, so the games row stays unticked whatever order the apps
        // are listed in.
        for (int i = 0; i < items.getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            List<String> texts = Start.texts(row, new ArrayList<>());
            if (texts.contains("com.example.notes") || texts.contains("com.example.todo")) {
                items.performItemClick(row, i, i);
            }
        }
        Device.click(detail.findViewById(R.id.data_detail_action));
        // Robolectric does not pass a finished activity's result back by itself, so the detail
        // page's result code and intent are delivered to the choose page here.
        Shadows.shadowOf(choose).receiveResult(detail.getIntent(), Shadows.shadowOf(detail).getResultCode(),
                Shadows.shadowOf(detail).getResultIntent());

        Calendar at = AutoBackupTest.tomorrow();
        tapRow(prefs, 3);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so Monday gives (2+5)%7 = 0 and
        // Sunday gives (1+5)%7 = 6; the index treats the dialog's first row as Monday.
        tapRow(days.getListView(), (at.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        days.getButton(Dialog.BUTTON_POSITIVE).performClick();
        tapRow(prefs, 1);
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = AutoBackupTest.find(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the time dialog's positive-button work finish before the clock is moved.
        ShadowLooper.idleMainLooper();

        File dir = Customization.BACKUP_BASE_DIR;
        // Two days carries the clock past tomorrow's chosen time, so the scheduled backup has to
        // run once.
        Start.timePasses(Duration.ofDays(2));
        AutoBackupTest.waitForBackup(dir);
        String descriptor = new String(Files.readAllBytes(new File(dir.listFiles()[0], "descript.xml").toPath()), "UTF-8");
        assertTrue(descriptor, descriptor.contains("<packageName>com.example.notes</packageName>")
                && descriptor.contains("<packageName>com.example.todo</packageName>"));
        assertFalse(descriptor, descriptor.contains("com.example.games"));
        // An empty job queue shows that nothing is still queued after the run, and the alarm below
        // shows that the next backup is set.
        assertTrue(Device.context().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(AutoBackupTest.alarms().contains(AutoBackupReceiver.ACTION_AUTO_BACKUP_TIME_UP));
    }

    /**
     * Encryption turned on with a password makes the next older-engine backup of an app
     * an encrypted one, which restores with that password.
     */
    @Test
    public void enabledEncryptionEncryptsTheNextOldBackup() throws Exception {
        Shadows.shadowOf(AccountManager.get(Device.context())).addAccount(new Account("user@example.com", "com.xiaomi"));
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Device.delete(Customization.BACKUP_BASE_DIR);
        Start.installHost();
        // What the backup page opens before the account's first encrypted backup.
        Activity generate = Robolectric.buildActivity(EnableEncryptActivity.class, new Intent()
                .putExtra(EnableEncryptActivity.GENERATE_PASSWORD, true)).setup().get();
        Device.click(generate.findViewById(R.id.enable_encrypt));
        assertTrue(EncryptPassword.isEnableEncrypt(generate));
        // The generated primary password is 16 characters long.
        assertEquals(16, EncryptPassword.getPrimaryPassword(generate).length());
        BackupService service = ((BackupService.LocalBinder) OldEngineTest.bind(
                new Intent(Device.context(), BackupService.class))).getService();
        AppInfo notes = new AppInfo();
        notes.packageName = app.packageName;
        notes.type = 1;
        notes.checked = true;
        // The flag is taken from the stored setting, so the backup encrypts only if the enable
        // button took effect.
        notes.hasEncrypt = EncryptPassword.isEnableEncrypt(generate);
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(notes);
        File backup = new File(Customization.BACKUP_BASE_DIR, "encrypted");
        // createTask's last argument is 0 here for the backup and 1 below for the restore.
        service.executeTask(BackupRestoreTaskFactory.createTask(Device.context(), apps, backup, 0));
        Device.waitFor("backup done", () -> !service.isTaskRunning());
        File bak = backup.listFiles((dir, name) -> name.endsWith(".bak"))[0];
        try (ZipFile zip = new ZipFile(bak); InputStream tar = zip.getInputStream(zip.getEntry("apk.tar"))) {
            // Forty bytes cover the Android backup header lines: format version 5, compression
            // flag 1, then AES-256 as the encryption name.
            String head = new String(tar.readNBytes(40), StandardCharsets.US_ASCII);
            assertTrue(head, head.startsWith("ANDROID BACKUP\n5\n1\nAES-256\n"));
        }

        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());
        service.executeTask(BackupRestoreTaskFactory.createTask(Device.context(),
                RestoreSelectActivity.getAllSortedAppInfos(Device.context(), backup), backup, 1));
        Device.waitFor("restored data", data::exists);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }
}
