/*
 * Runs the USB flow end to end on Robolectric. A fake app with a data file is installed and a
 * drive is mounted. The Backup tab of the USB home must write the app's .bak file under
 * Customization.BASE_PATH, and the Restore tab must bring back the deleted data. The second test
 * removes the drive twice: once while home is idle, where a notice must finish home, and once
 * mid-backup, where the service must record an aborted stage and leave the drive folder empty.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miui.backup.service.BRService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UsbBackupTest {
    /**
     * This action is passed as the second argument to Start.launch to open the USB home instead of
     * the default one.
     */
    private static final String USB_HOME = "miui.intent.backup.USB_HOME_ACTIVITY";

    /** The USB home's Backup tab backs the app up onto the drive; its Restore tab brings the data back. */
    @Test
    public void usbBackupAndRestore() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Device.agreedBefore();
        File usb = Start.mountUsb();
        LocalBackupTest.assertFinished(LocalBackupTest.startBackupFromBackupTab(Start.launch(null, USB_HOME)));
        File dir = new File(usb, Customization.BASE_PATH);
        // Only the first entry under BASE_PATH is read, so the test relies on that folder holding
        // just this run's backup folder. The .bak name takes the form "package(package).bak".
        assertTrue(new File(dir.listFiles()[0], "com.example.notes(com.example.notes).bak").length() > 0);

        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        // With the file deleted, restoring must recreate it. If it does not, readAllBytes below
        // throws and the test fails.
        assertTrue(data.delete());
        LocalBackupTest.assertFinished(LocalBackupTest.startRestoreFromRestoreTab(Start.launch(null, USB_HOME)));
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /**
     * A drive pulled out while the USB home is open brings up the notice that sends the
     * user away; pulled out during a backup, it aborts the backup, which leaves nothing on the
     * drive, and the service's last notice tells of the abort.
     */
    @Test
    public void removedDriveStopsTheWorkAndTellsTheUser() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Device.agreedBefore();
        File usb = Start.mountUsb();
        Activity home = Start.launch(null, USB_HOME);
        Device.tapTab(home, "Backup");
        View button = home.findViewById(R.id.action_button);
        // Waiting for the button to be enabled first means that the disabled state checked after
        // removal comes from the removal and not from a screen that is still loading.
        Device.waitFor("backup items", button::isEnabled);
        Start.removeUsb(usb);
        assertFalse(button.isEnabled());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.new_usb_disconnect_dialog_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Pressing the notice's negative button is what must finish home.
        Device.click(((AlertDialog) notice).getButton(Dialog.BUTTON_NEGATIVE));
        assertTrue(home.isFinishing());

        // Data of four letters takes the system backup service's compression seconds, so the
        // drive goes mid-backup.
        byte[] big = new byte[2 << 20];
        // A fixed seed makes the 2 << 20 = 2,097,152 bytes the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) ('a' + random.nextInt(4));
        }
        Files.write(new File(app.applicationInfo.dataDir, "files/big.bin").toPath(), big);
        usb = Start.mountUsb();
        LocalBackupTest.startBackupFromBackupTab(Start.launch(null, USB_HOME));
        File cache = Device.context().getCacheDir();
        // A "backup_" file in the cache directory shows that the item backup has begun, so the
        // drive is removed mid-backup rather than before it starts.
        Device.waitFor("item backup", () -> cache.list((dir, name) -> name.startsWith("backup_")).length > 0);
        Start.removeUsb(usb);
        NotificationManager nm = Device.context().getSystemService(NotificationManager.class);
        Device.waitFor("backup stopped", () -> Shadows.shadowOf(nm).getNotification(BRService.NOTIFICATION_ID_FINISH) != null);
        Intent result = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(BRService.NOTIFICATION_ID_FINISH)
                .contentIntent).getSavedIntent();
        // -1 is the default for a missing extra, so a notification without a stage also fails
        // here.
        assertEquals(BRService.STAGE_ABORTED, result.getIntExtra("extra_last_workingstage", -1));
        // list() gives null for a missing folder, so the folder must still exist and be empty.
        assertEquals(0, new File(usb, Customization.BASE_PATH).list().length);
    }
}
