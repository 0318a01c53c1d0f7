/*
 * Hosts GlobalPermissionDeclareFragment in the window's content view and configures the window
 * around it. It lets content use the display cutout on Android R and later, and it locks the
 * screen to portrait unless the device is a tablet or a foldable that allows rotation. The
 * navigation bar becomes translucent only in full-window gesture mode and is made opaque
 * otherwise. The back key does nothing on this screen.
 */
package com.miui.backup.settings;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.miui.backup.utils.AppUtils;

import miuix.appcompat.app.AppCompatActivity;

public class GlobalPermissionDeclareActivity extends AppCompatActivity {
    private static final String FRAGMENT_TAB_SETTINGS = "GlobalPermissionDeclareActivity";
    private static final String TAG_FRAGMENT = "GlobalPermissionDeclareFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // let content extend into the display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(layoutParams);

        }

        // On recreation the fragment manager restores the fragment that already exists, so adding
        // one only on a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            createFragment();
        }

        // init screen orientation
        if (!miui.os.Build.IS_TABLET && !AppUtils.supportRotateForFoldDevice(getResources().getConfiguration())) {
            // Portrait is locked only when the device is neither a tablet nor a foldable whose
            // current configuration allows rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // translucent navigation bar in full-screen gesture mode
        if (AppUtils.isInFullWindowGestureMode(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    private void createFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        GlobalPermissionDeclareFragment fragment = new GlobalPermissionDeclareFragment();
        // The fragment is added without a tag, directly into android.R.id.content.
        transaction.add(android.R.id.content, fragment, null);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back presses are consumed without calling super, so the back key never finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {
    }
}
