/*
 * Exercises BackupService and the backup proxy service in Robolectric. bind connects with
 * BIND_AUTO_CREATE and polls until the binder arrives. backUp runs a one-app backup task on
 * BackupService and waits for it to finish. proxyRestores acts as an outside client: it sends a
 * raw restore transaction with an observer and waits for onFinish when the restore is taken. The
 * tests cover a normal restore, low storage through ShadowStatFs, a restore requested from inside
 * onFinish, and the flash restore service that imports a call-log protobuf file.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.CallLog;

import com.miui.backup.proxy.IBackupProxy;
import com.miui.backup.proxy.IBackupProxyObserver;
import com.miui.backup.ui.ExceptionAlertActivity;
import com.miui.milk.model.CalllogProtos2;
import com.miui.milk.model.SyncRootProtos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OldEngineTest {

    /** Binds to the app's service with the intent and returns its binder. */
    static IBinder bind(Intent intent) throws Exception {
        // A one-element array lets the anonymous connection hand the binder back out, and the wait
        // below polls it until it is set.
        IBinder[] binder = new IBinder[1];
        Device.context().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Device.waitFor("service bound", () -> binder[0] != null);
        return binder[0];
    }

    /** Backs the app up with BackupService into a folder of the backup base folder and returns it. */
    static File backUp(PackageInfo app) throws Exception {
        BackupService service = ((BackupService.LocalBinder) bind(
                new Intent(Device.context(), BackupService.class))).getService();
        AppInfo notes = new AppInfo();
        notes.packageName = app.packageName;
        notes.type = 1;
        notes.checked = true;
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(notes);
        File dir = new File(Customization.BACKUP_BASE_DIR, "old engine");
        // The task runs on the service, so completion is known only by polling isTaskRunning.
        service.executeTask(BackupRestoreTaskFactory.createTask(Device.context(), apps, dir, 0));
        Device.waitFor("backup done", () -> !service.isTaskRunning());
        return dir;
    }

    /**
     * Another app binds the proxy action and asks it to restore the folder; returns whether the
     * restore was taken, and waits for the observer's onFinish, whose result it puts in `finished`.
     */
    static boolean proxyRestores(File dir, boolean[] finished) throws Exception {
        // setPackage limits the implicit intent to this app's own proxy service.
        IBinder proxy = bind(new Intent("miui.intent.action.BACKUP_PROXY_SERVICE")
                .setPackage(Device.context().getPackageName()));
        boolean[] called = new boolean[1];
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        // The interface token has to match the descriptor that the stub checks before reading the
        // arguments.
        in.writeInterfaceToken("com.miui.backup.proxy.IBackupProxy");
        in.writeString(dir.getPath());
        in.writeStrongBinder(new IBackupProxyObserver.Stub() {
            @Override
            public void onFinish(boolean succeeded) {
                finished[0] = succeeded;
                called[0] = true;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        });
        // Transaction codes count from FIRST_CALL_TRANSACTION in the interface's declaration
        // order, so +1 calls the second method, which takes a path and an observer.
        proxy.transact(IBinder.FIRST_CALL_TRANSACTION + 1, in, out, 0);
        // Rethrows any exception that the service wrote into the reply; after it, the boolean
        // result is read as an int.
        out.readException();
        boolean taken = out.readInt() == 1;
        // A refused restore never calls onFinish, so waiting happens only when the restore was
        // taken.
        if (taken) {
            Device.waitFor("restore done", () -> called[0]);
        }
        return taken;
    }

    /**
     * BackupService runs a backup task of an app into a backup folder, and another app
     * that binds it with the proxy action restores that folder, and the app's data is back.
     */
    @Test
    public void backupServiceBacksUpAndProxyRestores() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Start.installHost();
        File dir = backUp(app);
        assertTrue(new File(dir, "descript.xml").exists());
        // The descript folder must hold exactly one entry after a one-app backup.
        assertEquals(1, new File(dir, "descript").list().length);

        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());
        boolean[] succeeded = new boolean[1];
        assertTrue(proxyRestores(dir, succeeded));
        assertTrue(succeeded[0]);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /**
     * A proxy restore with 4 MB free on the data partition ends as failed and shows the error
     * page; once there is room again, the next proxy restore is taken and brings the data back.
     */
    @Test
    public void proxyRestoreOnFullStorageFailsAndTheNextRuns() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Start.installHost();
        File dir = backUp(app);
        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());
        // registerStats takes total, free and available block counts: 16 << 20 blocks in all with
        // 1024 free and available is the 4 MB the comment above gives.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 1024, 1024);
        // Starting at true means the assertFalse below proves that onFinish reported failure.
        boolean[] succeeded = {true};
        assertTrue(proxyRestores(dir, succeeded));
        assertFalse(succeeded[0]);
        // The failed restore must have started the error activity as the next activity.
        assertEquals(ExceptionAlertActivity.class.getName(), Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // With 8 << 20 free and available blocks there is room again, so the same folder is
        // restored a second time.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 8 << 20, 8 << 20);
        assertTrue(proxyRestores(dir, succeeded));
        assertTrue(succeeded[0]);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /**
     * A proxy client that asks for the next restore from the first one's onFinish has it taken,
     * and the service reports a task running until that restore has finished too.
     */
    @Test
    public void proxyRestoreAskedOnFinishRunsWhileTheServiceReportsIt() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Start.installHost();
        File dir = backUp(app);
        BackupService service = ((BackupService.LocalBinder) bind(
                new Intent(Device.context(), BackupService.class))).getService();
        // The cast relies on the bound service handing back an object that implements
        // IBackupProxy, as it does when client and service share the process.
        IBackupProxy proxy = (IBackupProxy) bind(new Intent("miui.intent.action.BACKUP_PROXY_SERVICE")
                .setPackage(Device.context().getPackageName()));
        // done[0] marks the first onFinish, done[1] holds whether the second restore was taken and
        // done[2] holds its result.
        boolean[] done = new boolean[3];
        IBackupProxyObserver second = new IBackupProxyObserver.Stub() {
            @Override
            public void onFinish(boolean succeeded) {
                done[2] = succeeded;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        assertTrue(proxy.restore(dir.getPath(), new IBackupProxyObserver.Stub() {
            @Override
            public void onFinish(boolean succeeded) throws RemoteException {
                // The second restore is requested from inside the first one's callback, while the
                // service is still ending the first task.
                done[1] = proxy.restore(dir.getPath(), second);
                done[0] = true;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        }));
        // Waiting on isTaskRunning covers the second restore, because the service has to keep
        // reporting a task until that restore also calls onFinish.
        Device.waitFor("restores done", () -> done[0] && !service.isTaskRunning());
        assertTrue(done[1]);
        assertTrue(done[2]);
    }

    /** The flash restore action restores the call log that was left in the flash folder. */
    @Test
    public void flashRestoreImportsTheCallLogLeftInPlace() throws Exception {
        Start.installHost();
        File flash = new File("/data/local/tmp/flash");
        // Records whether /data existed before, so the cleanup removes the whole tree only when
        // this test created it.
        boolean made = !new File("/data").exists();
        flash.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(flash, "calllog.store"))) {
            // Writes a SyncRoot holding one call, which is then expected to appear in the call
            // log.
            SyncRootProtos.SyncRoot.newBuilder().setVersion("1").setCalllog(CalllogProtos2.Calllog.newBuilder()
                    .addCall(CalllogProtos2.Call.newBuilder().setNumber("10086").setDate(1000).setDuration(42)
                            .setType(1).setNew(0).build())).build().writeTo(out);
        }
        try {
            Device.context().startService(new Intent("miui.intent.action.FLASH_RESTORE")
                    .setClassName(Device.context(), FlashRestoreService.class.getName()));
            // The service removes the flash folder when it is done, so the folder's absence is the
            // completion signal.
            Device.waitFor("flash restore done", () -> !flash.exists());
            try (Cursor calls = Device.context().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DURATION}, null, null, null)) {
                assertTrue(calls.moveToFirst());
                assertEquals("10086", calls.getString(0));
                assertEquals(42, calls.getInt(1));
                // A count of one shows that the single stored call was imported once and nothing
                // else was added.
                assertEquals(1, calls.getCount());
            }
        } finally {
            Device.delete(made ? new File("/data") : flash);
        }
    }
}
