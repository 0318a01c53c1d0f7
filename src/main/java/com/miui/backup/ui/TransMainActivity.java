/*
 * Decides where the mover flow starts and lets the user pick a role. On creation it checks whether
 * the backup service is both marked working in preferences and actually running. If it is, the
 * activity jumps to the transfer screen or the progress screen and finishes; otherwise the two
 * role buttons lead to showing a QR code (receiver) or scanning one (sender). The layout is always
 * set. A non-primary user gets a dialog; otherwise the user notice check runs, with the update
 * check as its callback, unless a redirect already happened.
 */
package com.miui.backup.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;
import android.widget.Button;

import com.miui.backup.MiStatHelper;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.service.BRService;
import com.miui.backup.service.TransFileServiceUtils;

import java.util.List;

import miui.app.Activity;

/**
 * Mi mover main activity.
 * In this activity, user can choose which role to be.
 */
public class TransMainActivity extends Activity {
    private Button mBtnSender, mBtnReceiver;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_receiver:
                    Intent intent = new Intent(TransMainActivity.this, ShowQRCodeActivity.class);
                    startActivity(intent);
                    // Finishing after the start removes this chooser from the back stack, so Back
                    // from the next screen does not return here.
                    finish();
                    MiStatHelper.recordCountEvent("category_mi_mover_receiver", "click_im_receiver");
                    break;
                case R.id.btn_sender:
                    Intent scanActivity = new Intent(TransMainActivity.this, ScanQRCodeActivity.class);
                    startActivity(scanActivity);
                    finish();
                    MiStatHelper.recordCountEvent("category_mi_mover_sender", "click_im_sender");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records whether a redirect to a running-transfer screen happened, so the notice and
        // update check below is skipped in that case.
        boolean finished = false;

        // Both the stored flag and a live service with this class name are required before
        // treating a backup as in progress.
        if (BRService.isServiceWorkingFromPreference(this) && isServiceRunning("com.miui.backup.service.BRService")) {
            // If the file-transfer service is also working, the transfer screen is shown;
            // otherwise only the backup service is up and the progress page is shown.
            if (TransFileServiceUtils.isServiceWorkingFromPreference(this) && isServiceRunning("com.miui.backup.service.TransFileService")) {
                Intent intent = new Intent(this, TransActivity.class);
                startActivity(intent);
                finished = true;
                finish();
            } else {
                Intent intent = new Intent(this, ProgressPageActivity.class);
                startActivity(intent);
                finished = true;
                finish();
            }
        }

        setContentView(R.layout.trans_main_activity);
        initUI();

        // User id 0 is the device's primary user; any other user gets the multi-user dialog, even
        // after a redirect above.
        if (UserHandle.myUserId() != 0) {
            PrivacyModeDialog dialog = new PrivacyModeDialog(getString(R.string.multi_user_mode_dialog_title),
                    getString(R.string.multi_user_mode_dialog_message));
            dialog.show(getFragmentManager(), PrivacyModeDialog.FRAG_TAG);
        } else if (!finished) {
            CTADialog.checkUserNotice(this, new Runnable() {

                @Override
                public void run() {
                    Utils.checkUpdate(TransMainActivity.this);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the page end in onPause, so each visible period of this screen is recorded
        // once.
        MiStatHelper.recordPageStart(this, "TransMainActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatHelper.recordPageEnd();
    }

    private boolean isServiceRunning(String name) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks at up to 1000 running services and matches on both this app's package and the
        // given class name; no match gives false.
        List<ActivityManager.RunningServiceInfo> service = manager.getRunningServices(1000);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo s : service) {
            if (s.service.getPackageName().equals(getPackageName())
                    && s.service.getClassName().equals(name)) {
                return true;
            }
        }
        return isRunning;
    }

    private void initUI() {
        mBtnSender = (Button) findViewById(R.id.btn_sender);
        mBtnReceiver = (Button) findViewById(R.id.btn_receiver);

        mBtnReceiver.setOnClickListener(mOnClickListener);
        mBtnSender.setOnClickListener(mOnClickListener);
    }
}
