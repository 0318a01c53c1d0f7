package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ListView;
import android.view.View;

import com.miui.backup.cloud.CloudAppBackupSettingActivity;
import com.miui.backup.cloud.CloudAppBatchRestoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CloudHost.PackageParser.class, CloudHost.InstallerSession.class})
public class CloudAppBackupTest {

    @After
    public void stopServer() {
        CloudHost.stopServer();
    }

    /**
     * Signs in, turns cloud app backup on in its settings screen and lets the sync framework sync;
     * returns the cloud folder of the app's backup once it is complete there.
     */
    static File backUpBySync(File cloud, Account user) throws Exception {
        Activity settings = Start.launch(CloudAppBackupSettingActivity.class.getName(), null);
        View loading = settings.findViewById(R.id.loading);
        Device.waitFor("cloud app settings", () -> loading.getVisibility() == View.GONE);
        Device.click(settings.findViewById(R.id.sync_enable_layout));
        CloudHost.sync(user);
        File pkg = new File(cloud, "app_data/com.example.notes-1-0");
        Device.waitFor("backup in the cloud", () -> pkg.list() != null && pkg.list().length == 1
                && new File(pkg.listFiles()[0], "integrity_flag").exists());
        return pkg.listFiles()[0];
    }

    /** Job 19: a sync backs the app's APK and data up to the cloud file service. */
    @Test
    public void syncBacksTheAppUp() throws Exception {
        CloudHost.newProcess();
        Device.installApp("com.example.notes", "my notes");
        File cloud = CloudHost.startServer();
        Account user = CloudHost.signIn();
        File backup = backUpBySync(cloud, user);
        assertEquals("apk of com.example.notes",
                new String(Files.readAllBytes(new File(backup, "com.example.notes.apk").toPath()), "UTF-8"));
        assertTrue(new File(backup, "com.example.notes_data.zip").length() > 0);
        assertTrue(new File(backup, "com.example.notes_data_info.xml").length() > 0);
    }

    /**
     * Job 19: on the phone without the app, the batch restore screen lists the app's cloud backup,
     * and restore brings its APK and data back.
     */
    @Test
    public void batchRestoreScreenBringsTheAppBack() throws Exception {
        CloudHost.newProcess();
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        File cloud = CloudHost.startServer();
        backUpBySync(cloud, CloudHost.signIn());
        Device.uninstallApp(app);

        Activity restore = Start.launch(CloudAppBatchRestoreActivity.class.getName(), null);
        Button button = restore.findViewById(R.id.restore);
        ListView list = restore.findViewById(R.id.selected_device_pkg_list);
        Device.waitFor("cloud apps listed", () -> button.isEnabled() && list.getCount() == 1);
        Device.click(button);
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        Device.waitFor("app restored", data::exists);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        assertEquals("apk of com.example.notes", new String(Files.readAllBytes(
                new File(Device.context().getPackageManager().getApplicationInfo("com.example.notes", 0).sourceDir)
                        .toPath()), "UTF-8"));
    }
}
