package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.CallLog;

import com.miui.backup.proxy.IBackupProxyObserver;
import com.miui.milk.model.CalllogProtos2;
import com.miui.milk.model.SyncRootProtos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OldEngineTest {

    /** Binds to the app's service with the intent and returns its binder. */
    static IBinder bind(Intent intent) throws Exception {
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

    /**
     * Job 15: BackupService runs a backup task of an app into a backup folder, and another app
     * that binds it with the proxy action restores that folder, and the app's data is back.
     */
    @Test
    public void backupServiceBacksUpAndProxyRestores() throws Exception {
        PackageInfo app = Device.installApp("com.example.notes", "my notes");
        Start.installHost();
        BackupService service = ((BackupService.LocalBinder) bind(
                new Intent(Device.context(), BackupService.class))).getService();
        AppInfo notes = new AppInfo();
        notes.packageName = app.packageName;
        notes.type = 1;
        notes.checked = true;
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(notes);
        File dir = new File(Customization.BACKUP_BASE_DIR, "old engine");
        service.executeTask(BackupRestoreTaskFactory.createTask(Device.context(), apps, dir, 0));
        Device.waitFor("backup done", () -> !service.isTaskRunning());
        assertTrue(new File(dir, "descript.xml").exists());
        assertEquals(1, new File(dir, "descript").list().length);

        File data = new File(app.applicationInfo.dataDir, "files/state.txt");
        assertTrue(data.delete());
        IBinder proxy = bind(new Intent("miui.intent.action.BACKUP_PROXY_SERVICE")
                .setPackage(Device.context().getPackageName()));
        boolean[] finished = new boolean[2];
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        in.writeInterfaceToken("com.miui.backup.proxy.IBackupProxy");
        in.writeString(dir.getPath());
        in.writeStrongBinder(new IBackupProxyObserver.Stub() {
            @Override
            public void onFinish(boolean succeeded) {
                finished[0] = true;
                finished[1] = succeeded;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        });
        proxy.transact(IBinder.FIRST_CALL_TRANSACTION + 1, in, out, 0);
        out.readException();
        assertEquals(1, out.readInt());
        Device.waitFor("restore done", () -> finished[0]);
        assertTrue(finished[1]);
        assertEquals("my notes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /** Job 15: the flash restore action restores the call log that was left in the flash folder. */
    @Test
    public void flashRestoreImportsTheCallLogLeftInPlace() throws Exception {
        Start.installHost();
        File flash = new File("/data/local/tmp/flash");
        boolean made = !new File("/data").exists();
        flash.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(flash, "calllog.store"))) {
            SyncRootProtos.SyncRoot.newBuilder().setVersion("1").setCalllog(CalllogProtos2.Calllog.newBuilder()
                    .addCall(CalllogProtos2.Call.newBuilder().setNumber("10086").setDate(1000).setDuration(42)
                            .setType(1).setNew(0).build())).build().writeTo(out);
        }
        try {
            Device.context().startService(new Intent("miui.intent.action.FLASH_RESTORE")
                    .setClassName(Device.context(), FlashRestoreService.class.getName()));
            Device.waitFor("flash restore done", () -> !flash.exists());
            try (Cursor calls = Device.context().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DURATION}, null, null, null)) {
                assertTrue(calls.moveToFirst());
                assertEquals("10086", calls.getString(0));
                assertEquals(42, calls.getInt(1));
                assertEquals(1, calls.getCount());
            }
        } finally {
            Device.delete(made ? new File("/data") : flash);
        }
    }
}
