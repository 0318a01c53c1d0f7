/*
 * Restore selection screen: after the user picks items on the shared selection screen, the next
 * button starts a restore through the bound service and opens the progress page with the returned
 * task id, or shows a hint if a task is already running.
 */
package com.miui.milk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.miui.backup.R;

public class CloudRestoreDataSelectActivity extends BaseSelectActivity {

    @Override
    protected void prepareUI() {
        mTitle.setText(R.string.cloud_restore_window_title);
        mSelectPrompt.setText(R.string.cloud_restore_select_prompt);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                long taskId = 0;
                if (mService != null && mService.taskIsRunning()) {
                    Toast.makeText(getApplicationContext(), R.string.task_running_hint, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // With no connected service, no restore starts and the progress page opens
                    // with task id 0.
                    if (mService != null) {
                        taskId = mService.runRestore(mAppInfos);
                    }
                    Intent intent = new Intent(CloudRestoreDataSelectActivity.this, ProgressPageActivity.class);
                    intent.putExtra("TASK_ID", taskId);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
