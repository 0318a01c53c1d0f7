/*
 * Tests cloud app backup end to end against a local cloud file server from CloudHost.
 * turnOnAndSync makes a new process, installs the app, starts the server with a given capacity,
 * signs in, turns sync on in the settings screen and runs one sync. cloudBackup then waits for a
 * complete backup folder. The restore tests uninstall the apps and drive the batch restore screen,
 * the exported query screen or the detail screen. The APKs involved are the text files that Device
 * writes ("apk of PACKAGE").
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.cloud.CloudAppBackupSettingActivity;
import com.miui.backup.cloud.CloudAppBatchRestoreActivity;
import com.miui.backup.cloud.CloudAppRestoreDetailActivity;
import com.miui.backup.cloud.CloudQueryRestoreAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Restore installs APKs through PackageInstaller sessions and reads them through
 * getPackageArchiveInfo; these two shadows make both work on the APKs that Device writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CloudHost.PackageParser.class, CloudHost.InstallerSession.class})
public class CloudAppBackupTest {

    @After
    public void stopServer() {
        // Runs even when a test fails, so no server outlives its test.
        CloudHost.stopServer();
    }

    /**
     * A phone with the app, signed in, on which the user turns cloud app backup on in its settings
     * screen and the sync framework then syncs. Returns the settings screen.
     */
    static Activity turnOnAndSync(File[] cloud, long cloudSpace) throws Exception {
        // Comes first, so that singletons and threads left over from an earlier test cannot act on
        // this test's server.
        CloudHost.newProcess();
        Device.installApp("com.example.notes", "my notes");
        // The returned value is the server's folder. The method returns the settings screen, so
        // the folder goes back to the caller through the array.
        cloud[0] = CloudHost.startServer();
        // The tests pass Long.MAX_VALUE for room to spare, or 0 to make the upload fail.
        CloudHost.server().setCapacity(cloudSpace);
        Account user = CloudHost.signIn();
        Activity settings = Start.launch(CloudAppBackupSettingActivity.class.getName(), null);
        View loading = settings.findViewById(R.id.loading);
        // Waits until the loading view is gone, so the click lands on the loaded screen.
        Device.waitFor("cloud app settings", () -> loading.getVisibility() == View.GONE);
        Device.click(settings.findViewById(R.id.sync_enable_layout));
        // Returns when the adapter reports the sync finished. Files may still be arriving at that
        // point, so callers use cloudBackup to wait for the upload.
        CloudHost.sync(user);
        return settings;
    }

    /** The cloud folder of the app's backup, once it is complete there. */
    static File cloudBackup(File cloud, String app) throws Exception {
        File pkg = new File(cloud, "app_data/" + app + "-1-0");
        // The folder must hold exactly one backup subfolder, and that subfolder must contain
        // integrity_flag. Only then is it treated as complete and returned.
        Device.waitFor("backup in the cloud", () -> pkg.list() != null && pkg.list().length == 1
                && new File(pkg.listFiles()[0], "integrity_flag").exists());
        return pkg.listFiles()[0];
    }

    /** A sync backs the app's APK and data up to the cloud file service. */
    @Test
    public void syncBacksTheAppUp() throws Exception {
        File[] cloud = new File[1];
        turnOnAndSync(cloud, Long.MAX_VALUE);
        File backup = cloudBackup(cloud[0], "com.example.notes");
        // The APK in the cloud must be byte for byte the text that Device wrote for the app.
        assertEquals("apk of com.example.notes",
                new String(Files.readAllBytes(new File(backup, "com.example.notes.apk").toPath()), "UTF-8"));
        assertTrue(new File(backup, "com.example.notes_data.zip").length() > 0);
        assertTrue(new File(backup, "com.example.notes_data_info.xml").length() > 0);
    }

    /**
     * On the phone without the app, the batch restore screen lists the app's cloud backup,
     * and restore brings its APK and data back.
     */
    @Test
    public void batchRestoreScreenBringsTheAppBack() throws Exception {
        File[] cloud = new File[1];
        turnOnAndSync(cloud, Long.MAX_VALUE);
        cloudBackup(cloud[0], "com.example.notes");
        // The package info is taken before the uninstall, because its dataDir is still needed
        // afterwards.
        PackageInfo app = Device.context().getPackageManager().getPackageInfo("com.example.notes", 0);
        Device.uninstallApp(app);

        Activity restore = Start.launch(CloudAppBatchRestoreActivity.class.getName(), null);
        Button button = restore.findViewById(R.id.restore);
        ListView list = restore.findViewById(R.id.selected_device_pkg_list);
        // Ready once the restore button is enabled and the list shows the one backed-up app.
        Device.waitFor("cloud apps listed", () -> button.isEnabled() && list.getCount() == 1);
        Device.click(button);
        NotificationManager notifications = Device.context().getSystemService(NotificationManager.class);
        // The success notification is looked up by the id R.string.cloud_app_restore_success,
        // under which it must be posted.
        Device.waitFor("restored notice", () -> Shadows.shadowOf(notifications)
                .getNotification(R.string.cloud_app_restore_success) != null);
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        // The reinstalled APK at the new sourceDir has to be the same text, installed through the
        // InstallerSession shadow.
        assertEquals("apk of com.example.notes", new String(Files.readAllBytes(new File(Device.context()
                .getPackageManager().getApplicationInfo("com.example.notes", 0).sourceDir).toPath()), "UTF-8"));
    }

    /**
     * On the phone without the apps, another app opens the query screen for a result; its
     * Next, with the restore option chosen, restores both apps with their data from the cloud.
     */
    @Test
    public void queryScreenOpenedByAnotherAppRestoresTheApps() throws Exception {
        File[] cloud = new File[1];
        // Installed before the sync, so that both apps get backed up.
        PackageInfo diary = Device.installApp("com.example.diary", "my diary");
        turnOnAndSync(cloud, Long.MAX_VALUE);
        cloudBackup(cloud[0], "com.example.notes");
        cloudBackup(cloud[0], "com.example.diary");
        PackageManager pm = Device.context().getPackageManager();
        PackageInfo notes = pm.getPackageInfo("com.example.notes", 0);
        Device.uninstallApp(notes);
        Device.uninstallApp(diary);

        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        Intent open = new Intent().setClassName(Device.context(), CloudQueryRestoreAppActivity.class.getName());
        // Another app can open this screen only if the activity is exported.
        assertTrue(pm.resolveActivity(open, 0).activityInfo.exported);
        opener.startActivityForResult(open, 1);
        Activity query = Device.nextActivity(opener);
        View options = query.findViewById(R.id.query_content);
        // The options view is shown once the cloud data has been checked.
        Device.waitFor("cloud data checked", () -> options.getVisibility() == View.VISIBLE);
        assertEquals(query.getString(R.string.cloud_app_restore_summary),
                ((TextView) query.findViewById(R.id.cloud_app_restore_summary)).getText().toString());
        Device.click(query.findViewById(R.id.dont_restore));
        // Both options are clicked with restore last, so Next goes ahead with restore chosen.
        Device.click(query.findViewById(R.id.restore));
        Device.click(query.findViewById(R.id.next));
        // Next sets RESULT_OK for the opener.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(query).getResultCode());
        for (PackageInfo app : new PackageInfo[] {notes, diary}) {
            File data = new File(app.applicationInfo.dataDir, "files/state.txt");
            // The restore may go on after the result is set, so the test waits for each app's data
            // file in turn.
            Device.waitFor("data of " + app.packageName, () -> data.exists());
        }
        assertEquals("my notes", new String(Files.readAllBytes(new File(notes.applicationInfo.dataDir,
                "files/state.txt").toPath()), "UTF-8"));
        assertEquals("my diary", new String(Files.readAllBytes(new File(diary.applicationInfo.dataDir,
                "files/state.txt").toPath()), "UTF-8"));
    }

    /**
     * The app's row in the settings screen opens its details, whose delete removes the
     * backup from the cloud.
     */
    @Test
    public void detailScreenRemovesTheBackupFromTheCloud() throws Exception {
        File[] cloud = new File[1];
        Activity settings = turnOnAndSync(cloud, Long.MAX_VALUE);
        File backup = cloudBackup(cloud[0], "com.example.notes");
        ListView list = settings.findViewById(R.id.list);
        // Waits for more than one child and then clicks the second one, which is the app's row.
        Device.waitFor("app row", () -> list.getChildCount() > 1);
        Device.click(list.getChildAt(1));
        Activity detail = Device.nextActivity(settings);
        assertTrue(detail instanceof CloudAppRestoreDetailActivity);
        Device.click(detail.findViewById(R.id.delete_data));
        // Confirms the delete dialog.
        Device.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // A device record named after the backup folder also holds the app; both it and the backup
        // must disappear.
        File device = new File(cloud[0], "devices/" + backup.getName() + "/com.example.notes-1-0");
        Device.waitFor("backup removed", () -> !backup.exists() && !device.exists());
    }

    /**
     * When the cloud space is full the upload fails; no complete backup is left there and
     * the app is kept for another try.
     */
    @Test
    public void fullCloudFailsTheUploadAndKeepsTheAppForRetry() throws Exception {
        File[] cloud = new File[1];
        // With zero capacity the upload cannot succeed.
        turnOnAndSync(cloud, 0);
        // The service's --stat dump shows the retry count once the failure has been recorded for
        // another try.
        Device.waitFor("retry recorded", () -> CloudHost.dumpsys().contains("lastRetryCnt: 1"));
        // listFiles() is null if the folder was never made. Any backup folder that does exist must
        // lack integrity_flag, so no backup looks complete.
        File[] backups = new File(cloud[0], "app_data/com.example.notes-1-0").listFiles();
        for (int i = 0; backups != null && i < backups.length; i++) {
            assertFalse(new File(backups[i], "integrity_flag").exists());
        }
    }
}
