/*
 * Builds the compatibility page from an intent carrying one 32-bit app item with a nonzero error,
 * then taps its open button. It checks that 32-bit install turns on, that the page finishes, and
 * that the next page is the progress page, set up to restore that same app with its error cleared.
 */
package com.miui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.miui.backup.activity.CompatibilityActivity;
import com.miui.backup.activity.ProgressPageActivity;
import com.miui.backup.service.BRItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityTest {

    /** Tapping "open compatibility" restores the failed 32-bit apps again under forced 32-bit install. */
    @Test
    public void openRestoresFailed32BitAppsAgainIn32BitMode() throws Exception {
        Start.installHost();
        BRItem app = new BRItem(2);
        app.packageName = "com.example.old";
        // The item goes in with error 1 and completedSize 10, so reading error 0 back from the
        // progress page's items shows that the page resets the item instead of passing it on
        // unchanged.
        app.error = 1;
        app.completedSize = 10;
        ArrayList<BRItem> apps = new ArrayList<>();
        apps.add(app);
        Intent intent = new Intent().putParcelableArrayListExtra("extra_32bit_apps", apps)
                .putExtra("extra_descriptor_dir", "/backup/dir").putExtra("localBackup", true);
        CompatibilityActivity page = Robolectric.buildActivity(CompatibilityActivity.class, intent).setup().get();
        // Checked before the tap, so the true read after it can only come from the button.
        assertFalse(Utils.getForce32BitInstall());

        Device.click(page.findViewById(R.id.open_compatible_button));

        assertTrue(Utils.getForce32BitInstall());
        assertTrue(page.isFinishing());
        Activity progress = Device.nextActivity(page);
        assertTrue(progress instanceof ProgressPageActivity);
        // The default of true makes this fail when the extra is absent, so it proves the page asks
        // for a restore explicitly.
        assertFalse(progress.getIntent().getBooleanExtra("extra_is_backup", true));
        ArrayList<BRItem> again = progress.getIntent().getParcelableArrayListExtra("extra_items");
        assertEquals("com.example.old", again.get(0).packageName);
        assertEquals(0, again.get(0).error);
    }
}
