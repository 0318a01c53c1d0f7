/*
 * Walks the settings screens from MoreSettingsActivity as a user would. Each tapped preference
 * must open the expected page or intent. The permission page's taps must leave five permissions
 * granted and shown as admitted, and the broken-screen switch must set its system property. The
 * permission-declare page must return its result codes for both buttons. Finally, turning local
 * backup off must make the launcher page finish at once.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.miui.backup.settings.GlobalPermissionDeclareActivity;
import com.miui.backup.settings.GlobalPermissionDeclareFragment;
import com.miui.backup.settings.LocalBackupManagerActivity;
import com.miui.backup.settings.MoreSettingsActivity;
import com.miui.backup.settings.PermissionDescActivity;
import com.miui.backup.widget.ValuePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** MoreSettings and the screens that it opens show readable texts, and their choices take effect. */
    @Test
    public void settingsScreensTakeEffect() throws Exception {
        // The messaging app, whose permission the permissions page lists.
        Device.installApp("com.android.mms", "messages");
        // The permission manager and browser are installed first, so the permissions page can read
        // states and the privacy link resolves to an activity.
        Start.installPermissionManager();
        Start.installBrowser();
        Device.agreedBefore();
        Activity settings = Start.launch(MoreSettingsActivity.class.getName(), null);
        // Only visible views are collected, so each of these titles must be on screen.
        assertTrue(Start.texts(settings.getWindow().getDecorView(), new ArrayList<>()).containsAll(
                Arrays.asList("Back up automatically", "Backup days", "Backup time", "Items to back up")));
        Device.tapPreference(settings, "backup_manager");
        assertTrue(Device.nextActivity(settings) instanceof LocalBackupManagerActivity);

        Device.tapPreference(settings, "key_privacy_settings");
        Activity privacy = Device.nextActivity(settings);
        // The privacy page's own preference with the same key sends a view intent for the policy
        // page.
        Device.tapPreference(privacy, "key_privacy_settings");
        Intent policy = Shadows.shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://privacy.vendor.example/all/en_US", policy.getDataString());

        Device.tapPreference(privacy, "key_permission_desc");
        Activity permissions = Device.nextActivity(privacy);
        for (String key : new String[] {"key_read_sms", "key_read_call_log", "key_write_call_log",
                "key_read_contacts", "key_write_contacts"}) {
            // Each tap makes the page ask for a permission, and allowRequestedPermissions answers
            // as the user allowing it.
            Device.tapPreference(permissions, key);
            Start.allowRequestedPermissions(permissions);
        }
        for (String permission : new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}) {
            assertEquals(permission, PackageManager.PERMISSION_GRANTED, Device.context().checkSelfPermission(permission));
        }
        // A fresh launch reads the permission states again, so the contacts entry now shows as
        // admitted.
        permissions = Start.launch(PermissionDescActivity.class.getName(), null);
        ValuePreference contacts = Device.preference(permissions, "key_read_contacts");
        assertEquals(permissions.getString(R.string.permission_admitted), contacts.getValue());

        // The settings page from the start is still used for taps after other pages were opened
        // over it.
        Device.tapPreference(settings, "key_broken_screen");
        Activity brokenScreen = Device.nextActivity(settings);
        Device.click(brokenScreen.findViewById(R.id.button));
        Device.confirmDialog();
        // Confirming the broken-screen dialog must set this system property to true.
        assertTrue(SystemProperties.getBoolean("persist.sys.brokenscreenservice.disable", false));

        Activity declare = Start.launch(GlobalPermissionDeclareActivity.class.getName(), null);
        Device.click(declare.findViewById(R.id.agree_btn1));
        // Two launches, one per button: agree returns RESULT_OK, and exit returns
        // ALTERNATIVEUI_USER_REJECT.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(declare).getResultCode());
        declare = Start.launch(GlobalPermissionDeclareActivity.class.getName(), null);
        Device.click(declare.findViewById(R.id.exit_btn1));
        assertEquals(GlobalPermissionDeclareFragment.ALTERNATIVEUI_USER_REJECT, Shadows.shadowOf(declare).getResultCode());

        // Local backup turned off: the home page closes at once.
        Device.tapPreference(settings, "backup_disable_service");
        Device.confirmDialog();
        // Waits for the confirm dialog to close before checking its effect.
        Device.waitFor("local backup off", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Launching with neither class nor action opens the launcher page, which must be finishing
        // already.
        assertTrue(Start.launch(null, null).isFinishing());
    }
}
