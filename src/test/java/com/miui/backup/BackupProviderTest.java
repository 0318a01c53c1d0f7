package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.backup.auto.AutoBackup;
import com.miui.backup.bean.TaskItem;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.provider.BackupProvider;
import com.miui.backup.provider.BackupProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The NAS app's remote control. The provider's caller check stays in force, so the work
 * behind it runs through the steps that call() and query() hand on to.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupProviderTest {
    private static final String AUTHORITY = BackupProviderContract.BACKUP_PROVIDER_AUTHORITY;
    private static final String NAS = com.xiaomi.dist.file.client.core.DistFileClientService.DEVICE_ID;

    static BackupProvider provider() throws Exception {
        Start.installHost();
        return (BackupProvider) Device.context().getContentResolver()
                .acquireContentProviderClient(AUTHORITY).getLocalContentProvider();
    }

    /** Runs a step of the provider that call() or query() hands on to once the caller is trusted. */
    static Object behindCheck(BackupProvider provider, String step, Object... args) throws Exception {
        for (Method method : BackupProvider.class.getDeclaredMethods()) {
            if (method.getName().equals(step) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(provider, args);
            }
        }
        throw new NoSuchMethodException(step);
    }

    /** The provider's answer to one of its queries, as rows of (package,) value. */
    static MatrixCursor answer(BackupProvider provider, String step, String... columns) throws Exception {
        MatrixCursor cursor = new MatrixCursor(columns);
        behindCheck(provider, step, cursor);
        return cursor;
    }

    static int firstInt(MatrixCursor cursor, int column) {
        return cursor.moveToFirst() ? cursor.getInt(column) : -1;
    }

    @Test
    public void callerWithAnotherSignatureIsRefused() throws Exception {
        PackageInfo station = Device.installApp("com.xiaomi.station", "");
        station.signatures = new Signature[] {new Signature("30820107")};
        Shadows.shadowOf(Device.context().getPackageManager()).installPackage(station);
        BackupProvider provider = provider();
        Shadows.shadowOf(provider).setCallingPackage("com.xiaomi.station");
        Bundle extras = new Bundle();
        extras.putStringArrayList(BackupProviderContract.KEY_BACKUP_LIST, new ArrayList<>(Arrays.asList("com.example.notes")));

        assertThrows(SecurityException.class,
                () -> provider.call(AUTHORITY, BackupProviderContract.METHOD_START_BACKUP, null, extras));
        assertThrows(SecurityException.class, () -> provider.query(Uri.parse("content://" + AUTHORITY + "/"
                + BackupProviderContract.QUERY_TASK_State), null, null, null, null));
    }

    /** As the NAS app: sets its device and starts a backup of an app; returns the provider. */
    static BackupProvider startBackupAsNasApp() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Device.agreedBefore();
        Device.delete(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot());
        BackupProvider provider = provider();
        assertEquals(true, behindCheck(provider, "setDeviceInfo", NAS,
                com.xiaomi.dist.file.client.core.DistFileClientService.DEVICE_NAME));
        Device.waitFor("nas connected", () -> DistFileClientService.getInstance().mNASisConnected
                && DistFileClientService.getInstance().mDeviceInfo != null);
        assertEquals(1, firstInt(answer(provider, "queryVersion", "version"), 0));
        assertEquals(true, behindCheck(provider, "startBackup", new ArrayList<>(Arrays.asList("com.example.notes"))));
        return provider;
    }

    /** Whether the NAS's folder of the NAS app's backups holds a finished backup (its first folder). */
    static boolean holdsFinishedBackup(File share) {
        return share.list() != null && share.list().length > 0 && new File(share.listFiles()[0], "end").exists();
    }

    /**
     * As the NAS app: follows the running task through the state queries until done; they must have
     * answered it running (2) and its item at its end state (4 backed up, 8 restored).
     */
    static void followStates(BackupProvider provider, String what, int itemEndState, BooleanSupplier done) throws Exception {
        Set<Integer> taskStates = new HashSet<>();
        Set<Integer> itemStates = new HashSet<>();
        Device.waitFor(what, () -> {
            try {
                taskStates.add(firstInt(answer(provider, "queryTaskState", "task_state"), 0));
                itemStates.add(firstInt(answer(provider, "queryState", "package_name", "state"), 1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return done.getAsBoolean() && !NasBackupTest.transferWorking();
        });
        assertTrue(taskStates.toString(), taskStates.contains(2));
        assertTrue(itemStates.toString(), itemStates.contains(itemEndState));
    }

    /** The NAS app follows its backup through the queries until the NAS holds it, then lets go. */
    @Test
    public void nasAppBackupIsAnsweredFromTheRunningService() throws Exception {
        BackupProvider provider = startBackupAsNasApp();
        File share = new File(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot(), ".AppBackup");
        followStates(provider, "backup on nas", 4, () -> holdsFinishedBackup(share));
        assertTrue(new File(share.listFiles()[0], "com.example.notes(com.example.notes).bak").length() > 0);
        assertEquals(100, firstInt(answer(provider, "queryTaskProgress", "task_progress"), 0));
        // The NAS app lets go of the service at its end.
        assertEquals(true, behindCheck(provider, "releaseService"));
        assertEquals(0, DistFileClientService.getInstance().mConnectType);
    }

    /** The NAS app restores its backup: the app's data comes back, and the state queries follow the restore. */
    @Test
    public void nasAppRestoreBringsDataBack() throws Exception {
        BackupProvider provider = startBackupAsNasApp();
        File share = new File(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot(), ".AppBackup");
        Device.waitFor("backup on nas", () -> holdsFinishedBackup(share) && !NasBackupTest.transferWorking());
        File data = new File(Device.context().getPackageManager().getApplicationInfo("com.example.notes", 0).dataDir,
                "files/state.txt");
        assertTrue(data.delete());
        File descriptorDir = Device.nasAppHandsOverDescriptor(NAS, share.listFiles()[0]);
        assertEquals(true, behindCheck(provider, "startRestore",
                new ArrayList<>(Arrays.asList("com.example.notes")), descriptorDir.getPath()));
        followStates(provider, "restored data", 8, data::exists);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /** A backup stopped for lack of NAS space is answered as such, and the NAS app's stop aborts it. */
    @Test
    public void nasAppStopsSuspendedBackup() throws Exception {
        com.xiaomi.dist.file.client.core.DistFileClientService.setCapacity(1000);
        BackupProvider provider;
        try {
            provider = startBackupAsNasApp();
            Device.waitFor("suspended", () -> {
                try {
                    return firstInt(answer(provider, "queryTaskState", "task_state"), 0)
                            == NASTransferService.TASK_SUSPEND_FAIL_STATE;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            com.xiaomi.dist.file.client.core.DistFileClientService.setCapacity(-1);
        }
        // The item failed for lack of space (error 25).
        assertEquals(25, firstInt(answer(provider, "queryErrorCode", "package_name", "error_code"), 1));
        assertEquals(1, NasBackupTest.taskRows());
        assertEquals(true, behindCheck(provider, "stopBackup"));
        Device.waitFor("task aborted", () -> NasBackupTest.taskRows() == 0 && !NasBackupTest.transferWorking());
        assertEquals(true, behindCheck(provider, "releaseService"));
    }

    /**
     * The auto backup that the NAS app sets is due on a phone that runs on its battery at 90 %: it
     * is not put off as on low battery, but hands the chosen app to the NAS transfer.
     */
    @Test
    public void nasAutoBackupRunsWhenBatteryIsNotLow() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Device.installApp("com.xiaomi.station", "");
        Device.agreedBefore();
        BackupProvider provider = provider();
        assertEquals(true, behindCheck(provider, "setDeviceInfo", NAS,
                com.xiaomi.dist.file.client.core.DistFileClientService.DEVICE_NAME));
        Device.waitFor("nas connected", () -> DistFileClientService.getInstance().mNASisConnected);
        Settings.System.putInt(Device.context().getContentResolver(), AutoBackup.PREF_KEY_NAS_AUTO_BACKUP, 1);
        assertEquals(true, behindCheck(provider, "setAutoBackup", new ArrayList<>(Arrays.asList("com.example.notes")), 1));

        Start.timePasses(Duration.ofDays(2));
        Set<String> handedOver = new HashSet<>();
        Intent intent;
        while ((intent = Shadows.shadowOf((android.app.Application) Device.context()).getNextStartedService()) != null) {
            ArrayList<TaskItem> items = intent.getParcelableArrayListExtra("extra_items");
            for (int i = 0; items != null && i < items.size(); i++) {
                handedOver.add(items.get(i).packageName);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.notes")), handedOver);
    }
}
