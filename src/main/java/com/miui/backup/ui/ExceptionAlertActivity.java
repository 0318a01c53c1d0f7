/*
 * Shows an alert for a stopped task, with its title and message taken from intent extras, and
 * closes when OK is tapped. A missing or empty title falls back to a string resource.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.miui.backup.R;

public class ExceptionAlertActivity extends Activity {
    public static final String EXCEPTION_TITLE_EXTRA = "exception_title";
    public static final String EXCEPTION_MESSAGE_EXTRA = "exception_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns the screen on so the alert can be seen even if the device was asleep when it
        // launched.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        String title = getIntent().getStringExtra(EXCEPTION_TITLE_EXTRA);
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.task_stopped_exception);
        }
        String message = getIntent().getStringExtra(EXCEPTION_MESSAGE_EXTRA);
        new AlertDialog.Builder(ExceptionAlertActivity.this)
            .setTitle(title)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The activity sets no content of its own, so finishing it here ends it
                    // together with the dialog.
                    finish();
                }
            })
            .setMessage(message)
            .show();
    }
}
