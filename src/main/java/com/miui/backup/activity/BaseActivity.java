/*
 * Base activity for the backup screens, which sets up the window, orientation, action bar and an
 * optional content fragment in onCreate before a subclass's own onCreate code continues. On first
 * creation it can launch a permission screen and a permission-declaration screen, and both launch
 * paths are re-checked in onNewIntent. Their results come back through onActivityResult, which may
 * store consent, retry the request or finish the activity. Subclasses must implement
 * initActionBarTab and can override needShowCTAPage, needShowAlternativeUi, getFragment and
 * onCTAPermissionAgreed, which default to doing nothing.
 */
package com.miui.backup.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.miui.backup.Utils;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.DeviceUtils;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.PermissionUtils;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.LayoutUiModeHelper;
import miuix.autodensity.IDensity;
import miuix.os.DeviceHelper;

public abstract class BaseActivity extends AppCompatActivity implements IDensity {
    /**
     * Static and mutable, so one value is shared by every activity, starting from the system
     * tablet flag.
     */
    public static boolean mIsTablet = Build.IS_TABLET;
    private static final String TAG = "BaseActivity";
    /**
     * Set from the "extra_is_backup" extra in onCreate, and true when the activity has no intent
     * or the extra is absent.
     */
    protected boolean mShowBackupTab = true;
    private static int GLOBAL_PERMISSION_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(attributes);
        }
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
        setLightStatus();
        // The permission screen is only launched on first creation, not when the activity is
        // rebuilt from saved state.
        if (savedInstanceState == null) {
            if (needShowCTAPage()) {
                checkPermission();
            }
        }
        if (savedInstanceState == null) {
            if (needShowAlternativeUi()) {
                showAlternativeUi();
            }
        }
        // Rotation is free on tablets and on fold devices that allow rotation for the current
        // configuration; every other device is locked to portrait.
        if (BaseActivity.mIsTablet || AppUtils.supportRotateForFoldDevice(getResources().getConfiguration())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        if (intent != null) {
            mShowBackupTab = intent.getBooleanExtra("extra_is_backup", true);
        }
        if (AppUtils.isInFullWindowGestureMode(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // initActionBarTab is called here, inside super.onCreate, so a subclass implementation
        // runs before the rest of that subclass's onCreate body.
        setTitleResizable();
        initActionBarTab();
        // On recreation the fragment manager restores the fragments itself, so a new one is only
        // inserted the first time; getFragment returning null leaves the content area empty.
        if (savedInstanceState == null) {
            Fragment fragment = getFragment();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * set light status bar when not in night mode
     */
    private void setLightStatus() {
        if (!Utils.isNightMode() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!PermissionUtils.hasPermitted(this)) {
            checkPermission();
        }
        if (Utils.shouldShowAlternativeUi(this)) {
            showAlternativeUi();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutUiModeHelper.autoSetLayoutUiMode(this);
    }

    private void setTitleResizable() {
        ActionBar actionBar = getAppCompatActionBar();
        boolean isWideScreen = DeviceHelper.isWideScreen(getApplicationContext());
        // This only applies on fold devices: wide screens get expand state 0 and narrow ones get
        // 1.
        if (actionBar != null && DeviceUtils.isFold()) {
            actionBar.setExpandState(isWideScreen ? 0 : 1);
        }
    }

    public abstract void initActionBarTab();

    protected boolean isLockScreenSecure() {
        return Utils.isLockscreenSecure(this);
    }

    protected boolean needShowCTAPage() {
        return false;
    }

    protected boolean needShowAlternativeUi() {
        return false;
    }

    public void checkPermission() {
        // International builds skip the permission screen entirely, and it is also skipped when no
        // activity can handle the intent; the result comes back under request code 200.
        if (Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        Intent intent = PermissionUtils.generatePermissionRequestIntent(this);
        if (AppUtils.isIntentActivityExist(this, intent)) {
            startActivityForResult(intent, 200);
        }
    }

    public void showAlternativeUi() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.miui.backup",
                "com.miui.backup.settings.GlobalPermissionDeclareActivity"
        ));
        startActivityForResult(intent, GLOBAL_PERMISSION_REQUEST_CODE);
    }

    public void checkBackupPermission() {
        String[] requestList = PermissionUtils.getBackupPermissions(this);
        // Permissions are requested with code 1000 only when showPermissionDialogIfAllow returns
        // false and both PermissionUtils checks pass.
        if (!PermissionUtils.showPermissionDialogIfAllow(this, requestList)) {
            if (PermissionUtils.canRequestPermission(this)
                    && PermissionUtils.checkSelfPermission(this, requestList)) {
                PermissionUtils.requestPermissions(this, requestList, 1000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For code 200, result 1 stores permission_code = 1 before calling the agreed hook, -3
        // launches the request again while permission is still missing, and 666 closes the
        // activity; any other result is ignored.
        if (requestCode == 200) {
            switch (resultCode) {
                case 1:
                    PermissionUtils.saveSharedPerference(this,
                            "permission_code",
                            1);
                    onCTAPermissionAgreed();
                    break;
                case -3:
                    if (!PermissionUtils.hasPermitted(this)) {
                        checkPermission();
                    }
                    break;
                case 666:
                    finish();
                    break;
                default:
                    break;
            }
        } else if (requestCode == GLOBAL_PERMISSION_REQUEST_CODE) {
            // The declaration screen closes this activity as well when it returns 1000.
            if (resultCode == 1000) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        LogUtils.d(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onCTAPermissionAgreed() {
    }

    protected Fragment getFragment() {
        return null;
    }

    @Override
    public boolean shouldAdaptAutoDensity() {
        return true;
    }
}
