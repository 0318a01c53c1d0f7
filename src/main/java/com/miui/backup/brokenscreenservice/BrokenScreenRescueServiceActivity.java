/*
 * Shows a screen for turning the broken-screen rescue service on or off, with its state kept in a
 * system property that is read and written by reflection on android.os.SystemProperties. onCreate
 * reads the property to choose the button label and fills six tip texts. onCloseServiceClick
 * builds a confirmation dialog whose OK button writes the inverted value and finishes the
 * activity. The dialog survives recreation: onSaveInstanceState stores a flag while the dialog is
 * showing, and onCreate reopens the dialog when that flag comes back.
 */
package com.miui.backup.brokenscreenservice;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.backup.utils.LogUtils;

import java.lang.reflect.Method;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.core.util.MiuixUIUtils;

public class BrokenScreenRescueServiceActivity extends AppCompatActivity {
    private ActionBar actionBar;

    private static final String TAG = "BrokenScreenRescueServiceActivity";
    private static final String SERVICE_ENABLE_PROP = "persist.sys.brokenscreenservice.disable";
    private static final String IS_SHOW_CLOSE_DIALOG = "is_show_close_dialog";
    /**
     * Last confirmation dialog built by onCloseServiceClick; onSaveInstanceState checks whether it
     * is still showing.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broken_screen_rescue_service_activity);
        // On API level 30 and above, the window's display-cutout mode is changed before the action
        // bar is set up.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.layoutInDisplayCutoutMode = 3;
            getWindow().setAttributes(localLayoutParams);
        }
        actionBar = this.getAppCompatActionBar();
        actionBar.setTitle(R.string.broken_screen_rescue_service);

        // In full-screen gesture mode, both the status bar and the navigation bar are made
        // translucent.
        if (MiuixUIUtils.isFullScreenGestureMode(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The property stores a disabled flag, so true means the service is off and the button is
        // relabelled to offer turning it on; otherwise the layout's own label stays.
        boolean disableBrokenScreenService = checkDisableBrokenScreenService();
        if (disableBrokenScreenService) {
            ((Button)findViewById(R.id.button)).setText(R.string.broken_screen_rescue_service_turn_on);
        }

        // Each tip resource is formatted with its sequence number, 1 to 6, as the first argument,
        // some followed by fixed values, and then placed in textView9 to textView14 in order.
        String string_1 = String.format(getResources().getString(R.string.broken_screen_rescue_service_tips_1), 1, 123456, 123456);
        String string_2 = String.format(getResources().getString(R.string.broken_screen_rescue_service_tips_2), 2, 1, 9);
        String string_3 = String.format(getResources().getString(R.string.broken_screen_rescue_service_tips_3), 3);
        String string_4 = String.format(getResources().getString(R.string.broken_screen_rescue_service_tips_4), 4, 20);
        String string_5 = String.format(getResources().getString(R.string.broken_screen_rescue_service_tips_5), 5);
        String string_6 = String.format(getResources().getString(R.string.broken_screen_rescue_service_tips_6), 6);

        TextView tv_1 = (TextView)findViewById(R.id.textView9);
        TextView tv_2 = (TextView)findViewById(R.id.textView10);
        TextView tv_3 = (TextView)findViewById(R.id.textView11);
        TextView tv_4 = (TextView)findViewById(R.id.textView12);
        TextView tv_5 = (TextView)findViewById(R.id.textView13);
        TextView tv_6 = (TextView)findViewById(R.id.textView14);

        tv_1.setText(string_1);
        tv_2.setText(string_2);
        tv_3.setText(string_3);
        tv_4.setText(string_4);
        tv_5.setText(string_5);
        tv_6.setText(string_6);

        // Reopens the dialog after recreation, since the flag is written only while the dialog was
        // showing; onCloseServiceClick ignores its View argument, so null is passed.
        if (savedInstanceState != null && savedInstanceState.getBoolean(IS_SHOW_CLOSE_DIALOG)) {
            if (alert == null || !alert.isShowing()) {
                onCloseServiceClick(null);
            }
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    /**
     * Reads the property by reflection, defaulting to false when it is unset. Any reflection or
     * invocation failure is logged and also yields false, so the screen then treats the service as
     * enabled.
     */
    private boolean checkDisableBrokenScreenService() {
        boolean disable = false;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method methodSet = systemPropertiesClass.getMethod("getBoolean", String.class, boolean.class);
            disable = (boolean)methodSet.invoke(null, SERVICE_ENABLE_PROP, false);
        } catch (Exception e) {
            LogUtils.e(TAG, "checkDisableBrokenScreenService failede!", e);
        }
        return disable ;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(TAG, "onSaveInstanceState");
        if (alert != null && alert.isShowing()) {
            outState.putBoolean(IS_SHOW_CLOSE_DIALOG, true);
        }
    }

    /**
     * Writes "1" for disabled and "0" for enabled. Failures are only logged, so the caller cannot
     * tell whether the write took effect.
     */
    private void setDisableBrokenScreenServiceStatus(boolean newStatus) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method methodSet = systemPropertiesClass.getMethod("set", String.class, String.class);
            methodSet.invoke(null,SERVICE_ENABLE_PROP, newStatus? "1" : "0");
        } catch (Exception e) {
            LogUtils.e(TAG, "setDisableBrokenScreenServiceStatus failede!", e);
        }
    }

    /**
     * Rereads the property on every call instead of relying on the button label, so the title and
     * message match the current stored state.
     */
    public void onCloseServiceClick(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final boolean disableBrokenScreenService = checkDisableBrokenScreenService();
        final int messageRes ;
        if (disableBrokenScreenService) {
            builder.setTitle(R.string.broken_screen_rescue_service_turn_on);
            messageRes = R.string.broken_screen_rescue_service_turn_on_confirm;
        } else {
            builder.setTitle(R.string.broken_screen_rescue_service_turn_off);
            messageRes = R.string.broken_screen_rescue_service_turn_off_confirm;
        }
        // The dialog is stored in alert before it is shown, so onSaveInstanceState can see it.
        alert = builder.setMessage(messageRes)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        LogUtils.d(TAG, disableBrokenScreenService? "Enable Broken Screen Rescue Service" : "Close Broken Screen Rescue Service");
                        // Writes the opposite of the state read when the dialog was built, then
                        // closes the dialog and the activity; e.g. a read of true (disabled)
                        // writes "0".
                        setDisableBrokenScreenServiceStatus(!disableBrokenScreenService);
                        dialog.cancel();
                        BrokenScreenRescueServiceActivity.this.finish();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        LogUtils.d(TAG, "Broken Screen Rescue Service setting canceled. disable status : " + disableBrokenScreenService);
                        // Cancel only closes the dialog and leaves the property unchanged.
                        dialog.cancel();
                    }
                }).create();
        alert.show();
    }
}
