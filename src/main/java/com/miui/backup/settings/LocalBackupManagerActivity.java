/*
 * Hosts the local backup manager screen: BaseActivity provides the frame, and this subclass
 * supplies a LocalBackupManagerFragment, a theme picked by tablet orientation, the title, the
 * navigation bar styling and the action bar setup.
 */
package com.miui.backup.settings;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.miui.backup.R;
import com.miui.backup.activity.BaseActivity;
import com.miui.backup.utils.DeviceUtils;

import miuix.appcompat.app.ActionBar;

public class LocalBackupManagerActivity extends BaseActivity {
    private static final String FRAGMENT_TAB_MANAGER = "localBackupManager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets in landscape get the overlay theme and bottom menu mode 3; every other device
        // gets the plain card theme.
        if (DeviceUtils.isTabletLand(this)) {
            setTheme(R.style.RecyclerViewCardBottomDeleteThemeOverlay);
            setBottomMenuMode(3);
        } else
            setTheme(R.style.RecyclerViewCardBottomDeleteTheme);
        setTitle(R.string.local_main_backup_manager_title);
        // The navigation bar is made translucent and then tinted with the card colour resource.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.broken_screen_rescue_service_card_color));
    }

    @Override
    protected Fragment getFragment() {
        // Each call builds a new fragment.
        return new LocalBackupManagerFragment();
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            // On tablets the action bar is held at expand state 0 and cannot be resized.
            if (mIsTablet) {
                actionBar.setExpandState(0);
                actionBar.setResizable(false);
            }
        }
    }
}
