/*
 * Tracks one CloudBackupService task and shows its overall percentage and a per-item status list,
 * all read from ProgressTrackerStore. onResume binds to the service and starts a loop on mHandler
 * that refreshes every 500 ms. Each refresh reads the running task, or else the task already shown
 * or the one named by the "TASK_ID" extra. When that task reaches status 2, -1 or -2, or the bound
 * service drops, mFinished is set. The next refresh then opens ProgressResultActivity for that
 * task and closes this screen. The cancel button asks for confirmation, then blocks the screen
 * with a dialog while the service cancels.
 */
package com.miui.milk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.storage.ProgressTask;
import com.miui.milk.storage.ProgressTaskDetail;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;
import java.util.List;

import miui.v5.widget.CircleProgressView;

public class ProgressPageActivity extends Activity {
    /**
     * Static, so every instance shares it; mConnection sets and clears it.
     */
    private static CloudBackupService sService;
    /**
     * Type of the latest task read: 1 selects the backup strings and 2 the restore strings.
     */
    private int mType;
    /**
     * Copied from the task only once tracking has finished; onBackPressed sends a cancel request
     * when it is 0.
     */
    private int mStatus;
    /**
     * Id of the task last shown, set by showProgress and 0 until then; while it is 0 and no task
     * is running, updateProgressBar falls back to mIntentTaskId.
     */
    private long mTaskId;
    private long mIntentTaskId;
    
    private ProgressTrackerStore mProgressStore;
    private TextView mProgressInfo;
    private TextView mProgressTitle;
    private TextView mProgressSummary;
    private Button mButtonCancel;
    private ArrayList<ProgressTaskDetail> mTaskDetails;
    private ProgressItemArrayAdapter mProgressItemAdapter;
    /**
     * Once true, queueNextRefresh stops polling and hands off to the result screen.
     */
    private boolean mFinished;
    protected ProgressDialog mCancelProgressDialog;
    
    private boolean mIsBound;

    /**
     * Each update message refreshes the screen and queues the next one 500 ms later, forming the
     * polling loop.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS_BAR:
                updateProgressBar();
                queueNextRefresh(500);
                break;
            }
        }
    };

    private static final int MSG_UPDATE_PROGRESS_BAR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.progress_page);
        
        mProgressInfo = (TextView) findViewById(R.id.progress_info);
        mProgressTitle = (TextView) findViewById(R.id.progress_title);
        mProgressSummary = (TextView) findViewById(R.id.progress_summary); 
        
        mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 picks the backup strings and type 2 the restore strings for both the
                // confirmation and the progress message.
                int cancelDialogTitle = 0;
                final int progressDialogMessage;
                if (mType == 1) {
                    cancelDialogTitle = R.string.task_cloud_backup_cancel_dialog;
                    progressDialogMessage = R.string.task_backup_cancel_progress;
                } else if (mType == 2) {
                    cancelDialogTitle = R.string.task_restore_cancel_dialog;
                    progressDialogMessage = R.string.task_restore_cancel_progress;
                } else {
                    progressDialogMessage = 0;
                }
                new AlertDialog.Builder(ProgressPageActivity.this)
                        .setMessage(cancelDialogTitle)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // After confirmation, a non-cancelable dialog stays up
                                        // until queueNextRefresh or onDestroy dismisses it; the
                                        // cancel request goes out only if the service is
                                        // connected.
                                        mCancelProgressDialog = ProgressDialog.show(
                                                ProgressPageActivity.this,
                                                "",
                                                getString(progressDialogMessage),
                                                false);
                                        mCancelProgressDialog.setCancelable(false);
                                        if (sService != null)
                                            sService.cancelService();
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel, null)
                        .create().show();
            }
        });
        
        mTaskDetails = new ArrayList<ProgressTaskDetail>();
        mProgressItemAdapter = new ProgressItemArrayAdapter(this,
                R.layout.progress_item, android.R.id.title, mTaskDetails);
        ListView progressList = (ListView) findViewById(R.id.progress_list);
        progressList.setAdapter(mProgressItemAdapter);
        
        // Opened here and closed in onDestroy.
        mProgressStore = new ProgressTrackerStore(this);
        
        Intent intent = getIntent();
        // 0 means the caller named no task.
        mIntentTaskId = intent.getLongExtra("TASK_ID", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        doBindService(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        queueNextRefresh(0);
        if (sService != null) {
            sService.switchToForeground();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!mFinished && sService != null) {
            sService.switchToBackground();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeMessages(MSG_UPDATE_PROGRESS_BAR);
        doUnbindService(this);
        mProgressStore.close();
        if (mCancelProgressDialog != null && mCancelProgressDialog.isShowing()) {
            mCancelProgressDialog.dismiss();
            mCancelProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (sService != null) {
            if (sService.taskIsRunning()) {
                return;
            }
            if (mStatus == 0) {
                sService.cancelService();
            }
        }
        super.onBackPressed();
    }
    
    /**
     * While not finished, replaces any pending update with one after delay, so only one is ever
     * queued. Once finished, it dismisses the cancel dialog and starts the result screen with
     * mTaskId, using CLEAR_TOP. Since updates call this after refreshing, the hand-off happens on
     * the same tick that sets mFinished.
     */
    private void queueNextRefresh(long delay) {
        if (!mFinished) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS_BAR);
            mHandler.removeMessages(MSG_UPDATE_PROGRESS_BAR);
            mHandler.sendMessageDelayed(msg, delay);
        } else {
            if (mCancelProgressDialog != null && mCancelProgressDialog.isShowing()) {
                mCancelProgressDialog.dismiss();
            }
            Intent intent = new Intent(this, ProgressResultActivity.class);
            intent.putExtra("TASK_ID", mTaskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Prefers the store's running task. If there is none and a task was already shown, it reloads
     * that one and marks it finished on status 2, -1 or -2; status 2 also asks CloudBackupFragment
     * to refresh. If nothing was shown yet, it loads the intent's task, and showProgress then
     * records its id, so later ticks take the first branch.
     */
    private void updateProgressBar() {
        ProgressTask task = mProgressStore.getRunningTask();
        if (task == null) {
            if (mTaskId > 0) {
                task = mProgressStore.getTaskById(mTaskId);
                if (task != null && (task.status == 2
                        || task.status == -1
                        || task.status == -2)) {
                    mFinished = true;
                }
                // data changed, we need a refresh
                if (task != null && task.status == 2) {
                    CloudBackupFragment.setNeedRefresh(true);
                }
            } else if (mTaskId == 0 && mIntentTaskId > 0) {
                task = mProgressStore.getTaskById(mIntentTaskId);
            }
        }
        if (task != null) {
            mType = task.type;
            // While bound, a service reference that is still null counts as finished, as do the
            // terminal statuses.
            if (mIsBound && (sService == null 
                    || task.status == 2
                    || task.status == -1
                    || task.status == -2)) {
                mFinished = true;
            }
            // A finished task keeps its status for onBackPressed and hides the summary; otherwise
            // the cancel label follows the type.
            if (mFinished) {
                mStatus = task.status;
                mProgressSummary.setVisibility(View.GONE);
            } else {
                if (mType == 1) {
                    mButtonCancel.setText(R.string.cloud_app_backup_cancel);
                } else if (mType == 2) {
                    mButtonCancel.setText(R.string.cloud_app_restore_cancel);
                }
            }
            
            showProgress(task);
        }
    }
    
    /**
     * The percentage is current * 100 / max in integer division, stays 0 unless both values are
     * positive, is capped at 100, and is forced to 100 for status 2. With current 3 and max 8,
     * that gives 300 / 8 = 37, shown as "37% ".
     */
    private void showProgress(ProgressTask task) {
        mTaskId = task.id;
        int progress = 0;
        if (task.max > 0 && task.current > 0)
            progress = task.current * 100 / task.max;
        if (progress > 100 || task.status == 2)
            progress = 100;
        StringBuilder sb = new StringBuilder();
        if (task.description != null) {
            sb.append(task.description);
            sb.append(' ');
        }
        sb.append(progress);
        sb.append("% ");
        
        mProgressInfo.setText(progress + "% ");
        if (mType == 1) {
            mProgressTitle.setText(R.string.progress_backup_hint);
        } else if (mType == 2) {
            mProgressTitle.setText(R.string.progress_restore_hint);
        }
        
        // The detail list is replaced from the store on every tick; a null result leaves it empty.
        ArrayList<ProgressTaskDetail> taskDetails = mProgressStore
                .getTaskDetails(mTaskId);
        mTaskDetails.clear();
        if (taskDetails != null) {
            mTaskDetails.addAll(taskDetails);
        }
        mProgressItemAdapter.notifyDataSetChanged();
    }
    
    /**
     * Switches the service to the foreground only when the connection arrives while the screen is
     * resumed, which covers binding that completes after onResume.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = ((CloudBackupService.CloudBinder)service).getService();
            if (sService != null && isResumed()) {
                sService.switchToForeground();
            }
            Log.i("ProgressPageActivity", "service bounded ");
        }
        public void onServiceDisconnected(ComponentName className) {
            sService = null;
            Log.i("ProgressPageActivity", "service unbounded ");
        }
    };
    
    /**
     * Starts the service before binding because flags 0 omit BIND_AUTO_CREATE; mIsBound also feeds
     * the finish check in updateProgressBar.
     */
    void doBindService(Context context) {
        Intent service = new Intent(context, CloudBackupService.class);
        context.startService(service);
        mIsBound = context.bindService(service, mConnection, 0);
    }
    
    void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }
    /**
     * Reuses convertView and sets the row by status: 0 pending, -1 canceled, 1 percentage text
     * with the circle progress, 2 finished with the success image, -2 failed with an error text.
     */
    public class ProgressItemArrayAdapter extends ArrayAdapter<ProgressTaskDetail> {
        private final LayoutInflater mInflater;
        private final int mResourceId;
        
        public ProgressItemArrayAdapter(Context context, int resource,
                int textViewResourceId, List<ProgressTaskDetail> objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResourceId = resource;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            if (view == null) {
                view = mInflater.inflate(mResourceId, parent, false);
            }
            
            ProgressTaskDetail task = getItem(position);
            TextView title = (TextView) view.findViewById(android.R.id.title);
            CircleProgressView progress = (CircleProgressView) view.findViewById(R.id.task_item_progress);
            TextView info = (TextView) view.findViewById(R.id.task_item_status_info);
            ImageView status = (ImageView) view.findViewById(R.id.task_item_status_image);
            
            title.setText(task.title);
            switch (task.status) {
            case 0:
                progress.setVisibility(View.GONE);
                info.setText(R.string.task_pending);
                status.setVisibility(View.GONE);
                break;
            case -1:
                progress.setVisibility(View.GONE);
                info.setText(R.string.task_canceled);
                status.setVisibility(View.GONE);
                break;
            case 1:
                // Same integer percentage as showProgress, without the cap: current 1 of max 4
                // gives 25, after the description and a space when present.
                int percent = 0;
                if (task.max > 0 && task.current > 0)
                    percent = task.current * 100 / task.max;
                StringBuilder sb = new StringBuilder();
                if (task.description != null) {
                    sb.append(task.description);
                    sb.append(' ');
                }
                sb.append(percent);
                sb.append("% ");
                info.setText(sb.toString());
                
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(percent);
                status.setVisibility(View.GONE);
                break;
            case 2:
                progress.setVisibility(View.GONE);
                StringBuffer sb1 = new StringBuffer();
                sb1.append(getString(R.string.task_finished));
                sb1.append(" ");
                info.setText(sb1.toString());
                
                status.setImageResource(R.drawable.progress_succeed);
                status.setVisibility(View.VISIBLE);
                break;
            case -2:
                StringBuffer sb2 = new StringBuffer();
                sb2.append(getString(R.string.task_failed));
                sb2.append(" : ");
                // The failure text comes from the item's statusCode through
                // SysHelpers.getNetworkErrorString, after the failed label and " : ".
                sb2.append(SysHelpers.getNetworkErrorString(getResources(),
                        task.statusCode));
                progress.setVisibility(View.GONE);
                info.setText(sb2.toString());
                
                status.setVisibility(View.GONE);
                break;
            }
            return view;
        }
    }
}
