/*
 * Checks that an account-change broadcast empties the device list the backup provider serves. The
 * test first fills that list with a flagged query and waits until it is non-empty, so an empty
 * list afterwards can only come from the broadcast.
 */
package com.miui.backup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.miui.backup.provider.BackupProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountChangedTest {
    static final Uri DEVICES = Uri.parse("content://" + BackupProviderContract.BACKUP_NAS_DEVICE_PROVIDER_AUTHORITY
            + "/" + BackupProviderContract.QUERY_DEVICE_LIST);

    /** The NAS devices as the NAS app reads them from the provider. */
    static Map<?, ?> deviceList() {
        // Try-with-resources closes the cursor before the caller uses the map, which is read from
        // the cursor's extras under KEY_DEVICE_LIST rather than from its rows.
        try (Cursor cursor = Device.context().getContentResolver().query(DEVICES, null, null, null, null)) {
            return (Map<?, ?>) cursor.getExtras().getSerializable(BackupProviderContract.KEY_DEVICE_LIST);
        }
    }

    /** A change of the signed-in accounts clears the cached NAS devices. */
    @Test
    public void accountChangeClearsNasDeviceCache() throws Exception {
        Start.installHost();
        Bundle args = new Bundle();
        args.putBoolean(BackupProviderContract.QUERY_NAS_DEVICE, true);
        // This query only starts the work: its cursor is closed at once, and the list is read
        // later through deviceList.
        Device.context().getContentResolver().query(DEVICES, null, args, null).close();
        Device.waitFor("device list", () -> !deviceList().isEmpty());

        Device.context().sendBroadcast(new Intent(AccountChangedReceiver.ACTION_POST_CHANGED));
        Device.waitFor("device cache cleared", () -> deviceList().isEmpty());
    }
}
