/*
 * Hosts the more-settings screen on top of BaseActivity: it sets the title, empties the shared
 * selection in LargeDataHolder, supplies a MoreSettingsFragment and sets up the action bar. Two
 * overrides feed BaseActivity's checks: the CTA page is wanted while PermissionUtils reports no
 * permission, and the alternative UI follows Utils.shouldShowAlternativeUi.
 */
package com.miui.backup.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.activity.BaseActivity;
import com.miui.backup.bean.LargeDataHolder;
import com.miui.backup.utils.PermissionUtils;

import miuix.appcompat.app.ActionBar;

public class MoreSettingsActivity extends BaseActivity {
    private static final String FRAGMENT_TAB_SETTINGS = "moreSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_more_settings_label);
        // Any item selection left in the shared singleton is cleared each time the activity is
        // created.
        LargeDataHolder.getInstance().clearSelectedItem();
    }

    @Override
    protected Fragment getFragment() {
        return new MoreSettingsFragment();
    }

    @Override
    public void initActionBarTab() {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            if (mIsTablet) {
                actionBar.setExpandState(0);
                if (mIsTablet)
                    actionBar.setResizable(false);
            }
        }
    }

    @Override
    protected boolean needShowCTAPage() {
        // Stays true until PermissionUtils.hasPermitted reports consent for this context.
        return !PermissionUtils.hasPermitted(this);
    }

    @Override
    protected boolean needShowAlternativeUi() {
        return Utils.shouldShowAlternativeUi(this);
    }

}
