/*
 * Backup variant of the selection screen: it sets its own titles, preselects every data item, and
 * on Next either shows a toast while a service task is running or starts runBackup with the
 * selected items and opens ProgressPageActivity with the returned task id.
 */
package com.miui.milk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.miui.backup.R;

public class CloudBackupDataSelectActivity extends BaseSelectActivity { 

	protected void prepareUI() {
		mTitle.setText(R.string.cloud_backup_window_title);
		mSelectPrompt.setText(R.string.cloud_backup_select_prompt);
		mNextButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				long taskID = 0;
				
				if (mService != null && mService.taskIsRunning()) {
					Toast.makeText(getApplicationContext(), R.string.task_running_hint,
						    	  Toast.LENGTH_SHORT).show();
					return;
				}
				
				// If the service is not connected yet, taskID stays 0 and the progress page still
				// opens with that value.
				if (mService != null) {
					taskID = mService.runBackup(mAppInfos);
				}
				
				Intent intent = new Intent(CloudBackupDataSelectActivity.this, ProgressPageActivity.class);          	    
				intent.putExtra("TASK_ID", taskID);
				startActivity(intent);
				finish();
			}
		});
		selectAllData(true);
		
	}
}
