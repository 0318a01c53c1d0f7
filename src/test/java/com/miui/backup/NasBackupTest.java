package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.dfs.DistFileClientService;
import com.miui.backup.nas.NASHomeActivity;
import com.miui.backup.nas.NASTransferService;
import com.miui.backup.provider.BackupProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NasBackupTest {
    private static final String NAS = com.xiaomi.dist.file.client.core.DistFileClientService.DEVICE_ID;

    /** Does what the NAS app does: reads the device list, then opens the backup screen for a device. */
    static Activity openNasHome() throws Exception {
        Device.agreedBefore();
        Start.installHost();
        Uri devices = Uri.parse("content://" + BackupProviderContract.BACKUP_NAS_DEVICE_PROVIDER_AUTHORITY
                + "/" + BackupProviderContract.QUERY_DEVICE_LIST);
        Bundle args = new Bundle();
        args.putBoolean(BackupProviderContract.QUERY_NAS_DEVICE, true);
        Device.context().getContentResolver().query(devices, null, args, null).close();
        HashMap<?, ?>[] list = new HashMap<?, ?>[1];
        Device.waitFor("device list", () -> {
            try (Cursor cursor = Device.context().getContentResolver().query(devices, null, null, null, null)) {
                list[0] = (HashMap<?, ?>) cursor.getExtras().getSerializable(BackupProviderContract.KEY_DEVICE_LIST);
            }
            return !list[0].isEmpty();
        });
        Intent intent = new Intent("miui.intent.backup.NAS_HOME_ACTIVITY").setClass(Device.context(), NASHomeActivity.class)
                .putExtra("deviceId", NAS).putExtra("deviceName", (String) list[0].get(NAS));
        Activity home = Robolectric.buildActivity(NASHomeActivity.class, intent).setup().get();
        Device.waitFor("nas connected", () -> DistFileClientService.getInstance().mNASisConnected
                && DistFileClientService.getInstance().mDeviceInfo != null);
        return home;
    }

    /** Job 7: the NAS screen's Backup tab backs an app up into the NAS folder. */
    @Test
    public void backupTabUploadsBackupToNas() throws Exception {
        Device.installApp("com.example.notes", "my notes");
        Activity home = openNasHome();
        Device.tapTab(home, "Backup");
        View root = home.getWindow().getDecorView();
        Device.waitFor("backup items", () -> root.findViewById(R.id.action_button).isEnabled());
        Device.click(root.findViewById(R.id.action_button));
        Device.confirmDialog();
        Device.confirmDialog();
        Device.click(root.findViewById(R.id.action_button));
        Device.confirmDialog();
        Activity progress = Device.nextActivity(home);
        assertTrue(progress instanceof ProgressPageActivity);
        File share = new File(com.xiaomi.dist.file.client.core.DistFileClientService.shareRoot(progress), ".AllBackup");
        Device.waitFor("backup on nas", () -> share.list() != null && share.list().length > 0
                && new File(share.listFiles()[0], "end").exists());
        File backup = share.listFiles()[0];
        assertTrue(new File(backup, "descript.xml").exists());
        assertTrue(new File(backup, "com.example.notes(com.example.notes).bak").length() > 0);
    }
}
