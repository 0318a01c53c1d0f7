/*
 * Shows the outcome of one backup or restore task, whose id arrives in the launching intent's
 * "TASK_ID" extra. showResultPage reads the task and its detail rows from ProgressTrackerStore. It
 * sets the header image, background and title from the task's status and type, and hands the
 * detail rows to ResultArrayAdapter, which builds one list row per item. Progress and finished
 * notifications are cleared whenever the page resumes, and the two finished ones are cleared again
 * when it is destroyed.
 */
package com.miui.milk.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.BackupUtils;
import com.miui.backup.R;
import com.miui.milk.storage.ProgressTask;
import com.miui.milk.storage.ProgressTaskDetail;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;
import java.util.List;

public class ProgressResultActivity extends Activity {
    /**
     * Assigned in onCreate, which always runs before onResume and onDestroy, so the cancel calls
     * there never see it unset.
     */
    private NotificationManager mNM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_result);
        Button finish = (Button) findViewById(R.id.button_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }

        });
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        showResultPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // String resource ids serve as the notification ids, so they must match whatever id the
        // notifications were posted under; cancelling an id that is not showing does nothing.
        mNM.cancel(R.string.backup_progress);
        mNM.cancel(R.string.restore_progress);
        mNM.cancel(R.string.backup_finished);
        mNM.cancel(R.string.restore_finished);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the finished notifications are cancelled here, so a progress notification posted
        // after the last resume is left in place.
        mNM.cancel(R.string.backup_finished);
        mNM.cancel(R.string.restore_finished);
    }

    private void showResultPage() {
        LinearLayout result = (LinearLayout) findViewById(R.id.task_result);
        ImageView resultImage = (ImageView) findViewById(R.id.task_result_image);
        TextView resultTitle = (TextView) findViewById(R.id.task_result_title);
        TextView resultSummary = (TextView) findViewById(R.id.task_result_summary);
        // A missing extra reads as 0, and any id of 0 or below skips loading, leaving the page as
        // inflated from the layout with no adapter on the list.
        long taskId = getIntent().getLongExtra("TASK_ID", 0);
        if (taskId > 0) {
            // The store is closed at the end of this block whether or not the task was found, so
            // both reads from it must happen before that close.
            ProgressTrackerStore store = new ProgressTrackerStore(this);
            ProgressTask task = store.getTaskById(taskId);
            if (task != null) {
                // status 2: task finished successfully
                if (task.status == 2) {
                    resultImage.setImageResource(R.drawable.result_succeed);
                    result.setBackgroundResource(R.drawable.result_succeed_bg);
                } else {
                    resultImage.setImageResource(R.drawable.result_fail);
                    result.setBackgroundResource(R.drawable.result_fail_bg);
                }

                // type 1: backup, type 2: restore
                if (task.type == 1) {
                    // A type other than 1 or 2 leaves the layout's default title, though the
                    // image, background and summary are still set.
                    resultTitle.setText(task.status == 2 ? R.string.backup_finished : R.string.backup_failed);
                } else if (task.type == 2) {
                    resultTitle.setText(task.status == 2 ? R.string.restore_finished : R.string.restore_failed);
                }
                resultSummary.setText(BackupUtils.getShowNameFromDate(this, task.date));

                // Details are looked up by the stored task's own id rather than the raw extra.
                ArrayList<ProgressTaskDetail> details = store.getTaskDetails(task.id);
                ResultArrayAdapter adapter = new ResultArrayAdapter(this, R.layout.progress_result_item, android.R.id.title, details);
                ListView list = (ListView) findViewById(android.R.id.list);
                list.setAdapter(adapter);
            }
            store.close();
        }
    }

    public class ResultArrayAdapter extends ArrayAdapter<ProgressTaskDetail> {
        private final LayoutInflater mInflater;
        private final int mResourceId;

        public ResultArrayAdapter(Context context, int resource, int textViewResourceId, List<ProgressTaskDetail> objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(mResourceId, parent, false);
                // The summary view's original colours are saved once per new row, so a recycled
                // row that was turned red can be restored.
                v.setTag(((TextView) v.findViewById(R.id.task_detail_summary)).getTextColors());
            }

            TextView taskName = (TextView) v.findViewById(R.id.task_detail_title);
            TextView detail = (TextView) v.findViewById(R.id.task_detail_summary);
            ProgressTaskDetail taskDetail = getItem(position);
            taskName.setText(taskDetail.title);
            // The colour is reset before every bind because the failure branch turns it red;
            // without the reset, a reused row from a failed item would show a later success in
            // red.
            detail.setTextColor((ColorStateList) v.getTag());
            switch (taskDetail.status) {
            case 2:
                StringBuffer status = new StringBuffer();
                if (taskDetail.type == 1) {
                    // For a backup the three counts are joined with ";", so newCount 3,
                    // updateCount 1 and deleteCount 0 give new label + "3;" + update label + "1;"
                    // + delete label + "0". A restore shows only newCount.
                    status.append(getString(R.string.backup_new) + taskDetail.newCount + ";");
                    status.append(getString(R.string.backup_update) + taskDetail.updateCount + ";");
                    status.append(getString(R.string.backup_delete) + taskDetail.deleteCount);
                } else if (taskDetail.type == 2) {
                    status.append(getString(R.string.restore_counts) + taskDetail.newCount);
                }
                detail.setText(status.toString());
                break;
            case -2:
            case 0:
            case 1:
                // Statuses -2, 0 and 1 take this failure path: the message comes from statusCode,
                // followed by counts in parentheses. A backup leaves out the update count, so code
                // 408 with 5 new and 0 deleted reads timeout text + "(" + new label + "5;" +
                // delete label + "0)".
                String errorString = SysHelpers.getNetworkErrorString(getResources(), taskDetail.statusCode);
                StringBuffer errorStatus = new StringBuffer();
                errorStatus.append(errorString);
                errorStatus.append("(");
                if (taskDetail.type == 1) {
                    errorStatus.append(getString(R.string.backup_new) + taskDetail.newCount + ";");
                    errorStatus.append(getString(R.string.backup_delete) + taskDetail.deleteCount);
                } else if (taskDetail.type == 2) {
                    errorStatus.append(getString(R.string.restore_counts) + taskDetail.newCount);
                }
                errorStatus.append(")");
                detail.setText(errorStatus.toString());
                detail.setTextColor(
                        getResources().getColor(android.R.color.holo_red_dark));
                break;
            default:
                // Any other status value, including ones added later, is shown as cancelled.
                detail.setText(R.string.task_canceled);
                break;
            }
            return v;
        }

    }
}
