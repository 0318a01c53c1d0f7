package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASBackupDataBase;
import com.miui.backup.nas.NASBackupDataCenter;
import com.miui.backup.nas.NASBackupUtils;
import com.miui.backup.nas.NASHomeActivity;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.provider.BackupProviderContract;
import com.miui.backup.utils.CheckTarIntegrityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NasBackupTest {
    private static final String NAS = com.xiaomi.dist.file.client.core.DistFileClientService.DEVICE_ID;

    /** Does what the NAS app does: reads the device list, then opens the backup screen for a device. */
    static Activity openNasHome() throws Exception {
        com.xiaomi.dist.file.client.core.DistFileClientService.setCapacity(-1);
        Device.agreedBefore();
        Start.installHost();
        Bundle args = new Bundle();
        args.putBoolean(BackupProviderContract.QUERY_NAS_DEVICE, true);
        Device.context().getContentResolver().query(AccountChangedTest.DEVICES, null, args, null).close();
        Device.waitFor("device list", () -> !AccountChangedTest.deviceList().isEmpty());
        Intent intent = new Intent("miui.intent.backup.NAS_HOME_ACTIVITY").setClass(Device.context(), NASHomeActivity.class)
                .putExtra("deviceId", NAS).putExtra("deviceName", (String) AccountChangedTest.deviceList().get(NAS));
        Activity home = Robolectric.buildActivity(NASHomeActivity.class, intent).setup().get();
        Device.waitFor("nas connected", () -> DistFileClientService.getInstance().mNASisConnected
                && DistFileClientService.getInstance().mDeviceInfo != null);
        return home;
    }

    /**
     * Starts a backup of the installed apps from the NAS screen's Backup tab, the NAS then having
     * the capacity given (below 0: its disk's); returns the progress page.
     */
    static Activity startNasBackup(long nasCapacity) throws Exception {
        Device.delete(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot());
        Activity home = openNasHome();
        com.xiaomi.dist.file.client.core.DistFileClientService.setCapacity(nasCapacity);
        return LocalBackupTest.startBackupFromBackupTab(home);
    }

    /** Waits until the NAS holds a finished backup and the task is over; returns the backup's folder. */
    static File finishedNasBackup() throws Exception {
        File share = new File(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot(), ".AllBackup");
        Device.waitFor("backup on nas", () -> share.list() != null && share.list().length > 0
                && new File(share.listFiles()[0], "end").exists() && !transferWorking());
        return share.listFiles()[0];
    }

    static File backUpToNas() throws Exception {
        startNasBackup(-1);
        return finishedNasBackup();
    }

    static int taskRows() {
        try (Cursor cursor = NASBackupDataBase.getInstance(Device.context()).getReadableDatabase()
                .query("nas_task", null, null, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The transfer service's record that a task runs (its running-list check needs a device). */
    static boolean transferWorking() {
        return Device.context().getSharedPreferences(NASBackupUtils.PREFERENCE_NAME, 0)
                .getBoolean(NASTransferService.PREF_KEY_ISWORKING, false);
    }

    /** The NAS screen's Backup tab backs an app up into the NAS folder. */
    @Test
    public void backupTabUploadsBackupToNas() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Activity progress = startNasBackup(-1);
        File backup = finishedNasBackup();
        LocalBackupTest.assertFinished(progress);
        assertTrue(new File(backup, "descript.xml").exists());
        assertTrue(new File(backup, "com.example.notes(com.example.notes).bak").length() > 0);
    }

    /** The Restore tab lists the NAS's backup, and restoring it brings the app's data back. */
    @Test
    public void restoreTabBringsDataBackFromNas() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        backUpToNas();
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());

        LocalBackupTest.startRestoreFromRestoreTab(openNasHome());
        Device.waitFor("restored data", data::exists);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /**
     * In a new process the NAS screen is first opened without a device (as the progress page's end
     * opens it); opened by the NAS app for its device then, it connects to that device.
     */
    @Test
    public void nasScreenOpenedWithoutDeviceConnectsOnceGivenOne() throws Exception {
        // A new process: no NAS device is chosen or connected yet.
        DistFileClientService.getInstance().mDeviceId = null;
        DistFileClientService.getInstance().mNASisConnected = false;
        DistFileClientService.getInstance().mDeviceInfo = null;
        Device.agreedBefore();
        Start.installHost();
        Robolectric.buildActivity(NASHomeActivity.class, new Intent(Device.context(), NASHomeActivity.class)).setup();
        openNasHome();
    }

    /** Starts a backup that stops for lack of space on the NAS; returns the progress page. */
    static Activity suspendedNasBackup() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Activity progress = startNasBackup(1000);
        Device.waitFor("suspended", () -> NASBackupDataCenter.getInstance().mTaskState
                == NASTransferService.TASK_SUSPEND_FAIL_STATE);
        return progress;
    }

    /**
     * Low space on the NAS suspends the backup of two apps; once space is freed, retry uploads
     * both to the end, and a restore brings each app's data back from them.
     */
    @Test
    public void lowNasSpaceSuspendsUntilRetry() throws Exception {
        File notes = new File(Device.installApp("com.example.notes", "my notes").applicationInfo.dataDir, "files/state.txt");
        File list = new File(Device.installApp("com.example.todo", "my list").applicationInfo.dataDir, "files/state.txt");
        Activity progress = suspendedNasBackup();
        com.xiaomi.dist.file.client.core.DistFileClientService.setCapacity(-1);
        Device.click(progress.findViewById(R.id.button_retry));
        File backup = finishedNasBackup();
        assertTrue(new File(backup, "descript.xml").exists());
        // Each .bak on the NAS is whole, and the restore finds its app's data in it.
        CheckTarIntegrityUtils.check(new File(backup, "com.example.notes(com.example.notes).bak").getPath(), null);
        CheckTarIntegrityUtils.check(new File(backup, "com.example.todo(com.example.todo).bak").getPath(), null);
        assertTrue(notes.delete() && list.delete());

        LocalBackupTest.startRestoreFromRestoreTab(openNasHome());
        Device.waitFor("restored data", () -> notes.exists() && list.exists());
        assertEquals("my notes", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
        assertEquals("my list", new String(Files.readAllBytes(list.toPath()), "UTF-8"));
    }

    /** Cancel on the progress page aborts a suspended backup: its task record goes and the NAS keeps no backup. */
    @Test
    public void cancelAbortsSuspendedBackup() throws Exception {
        Activity progress = suspendedNasBackup();
        assertEquals(1, taskRows());
        Device.click(progress.findViewById(R.id.button_cancel));
        Device.confirmDialog();
        Device.waitFor("task aborted", () -> taskRows() == 0 && !transferWorking());
        File share = new File(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot(), ".AllBackup");
        assertFalse(new File(share.listFiles()[0], "end").exists());
    }

    /** A backup whose service ended while suspended is offered again on the NAS screen and resumes to the end. */
    @Test
    public void interruptedBackupResumesToTheEnd() throws Exception {
        suspendedNasBackup();
        // The system ends the transfer service; its task stays in the nas_task table.
        Device.context().stopService(new Intent(Device.context(), NASTransferService.class));
        Device.waitFor("service ended", () -> NASBackupDataCenter.getInstance().TaskItemsSet.isEmpty());
        assertEquals(1, taskRows());
        Activity home = openNasHome();
        Device.waitFor("resume dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Device.confirmDialog();
        assertTrue(Device.nextActivity(home) instanceof ProgressPageActivity);
        File backup = finishedNasBackup();
        assertTrue(new File(backup, "com.example.notes(com.example.notes).bak").length() > 0);
    }
}
