/*
 * Base fragment for the cloud backup screens. It binds to CloudBackupService while the fragment is
 * alive and starts a ComputeBackupInfoTask to fetch backup info when an account token exists and
 * the network is up. It receives results through refreshUI, the account-login callback and cancel.
 * refreshUI shows a retry dialog whenever there is no network or an error is reported, and it
 * dismisses that dialog once metadata has arrived. Backup and restore hand the selected AppInfo
 * list to the bound service and open ProgressPageActivity with the returned task ID.
 */
package com.miui.milk.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.ui.ExceptionAlertActivity;
import com.miui.milk.common.AppInfo;
import com.miui.milk.common.Constants;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;

public class CloudBaseFragment extends Fragment implements AccountManagerCallback<Bundle>,
        ComputeBackupInfoTask.RefreshBackupInfo{

    private Toast mToast;

    protected Activity mActivity;

    protected View mLogoutLayout;

    protected View mLoginLayout;

    protected Dialog mNetWorkErrorDialog;

    protected ComputeBackupInfoTask mComputeBackupInfoTask;

    /**
     * Posted to the view queue after a failed retry, so the fresh refreshUI runs only after the
     * dialog's click handler has returned.
     */
    protected Runnable refreshRunnable = new Runnable() {
        public void run() {
            refreshUI(false);
        }
    };

    private boolean mIsBound = false;

    /**
     * Stays null until the connection callback arrives; while it is null, backup and restore still
     * open the progress page, with task ID 0.
     */
    private CloudBackupService mService = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudBackupService.CloudBinder) service).getService();
            Log.i("CloudBaseFragment", "service bounded ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.i("CloudBaseFragment", "service unbounded ");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the options-menu callbacks in subclasses are called at all.
        setHasOptionsMenu(true);
        this.mActivity = getActivity();
        // The shared prompt strings are loaded from resources each time a cloud fragment is
        // created.
        Constants.PROMPT_READING = getString(R.string.prompt_reading);
        Constants.PROMPT_SENDING = getString(R.string.prompt_sending);
        Constants.PROMPT_WRITING = getString(R.string.prompt_writing);

        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the shared state before going back, so no stale metadata reaches the next screen.
     */
    public void leave() {
        CloudBackupInfo.reset();
        getActivity().onBackPressed();
    }

    protected boolean retryComputeBackupInfo() {
        return retryComputeBackupInfo(true);
    }

    /**
     * Returns true only when a fetch task was started. Otherwise it refreshes at once, which
     * reports an error whenever metadata is null and so shows the retry dialog.
     */
    protected boolean retryComputeBackupInfo(boolean force) {
        boolean ready = false;
        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        if (accountInfo.token != null && SysHelpers.isNetworkAvailable(mActivity)) {
            mComputeBackupInfoTask = new ComputeBackupInfoTask(mActivity, this, force);
            mComputeBackupInfoTask.execute();
            ready = true;
        } else {
            refreshBackupInfo();
        }
        return ready;
    }

    /**
     * Returns true after opening the low-space alert, and callers then skip their action.
     */
    protected boolean isSdcardLimit() {
        // require 10 MB of free space on the data partition
        if (!SysUtils.enoughSpaceOnData(10485760L)) {
            Intent intent = new Intent(mActivity, ExceptionAlertActivity.class);
            String message = getString(R.string.data_no_enough_space);
            intent.putExtra("exception_message", message);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Account-manager callback after adding an account: the menu is rebuilt for the new login
     * state, and a forced fetch starts if a token is now present.
     */
    public void run(AccountManagerFuture<Bundle> future) {
        if (future.isDone()) {
            // Update menu visible
            mActivity.invalidateOptionsMenu();
            AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
            if (accountInfo.token != null) {
                mComputeBackupInfoTask = new ComputeBackupInfoTask(mActivity, this, true);
                mComputeBackupInfoTask.execute();
            }
        }
    }

    public void cancel() {
        leave();
    }

    /**
     * Missing metadata is treated as an error, so the dialog appears when a fetch yields nothing.
     */
    public void refreshBackupInfo() {
        refreshUI(CloudBackupInfo.metadata == null);
    }

    /**
     * With network and no error, an open dialog is dismissed only once metadata exists. Otherwise
     * a new dialog is built unless one is already showing, using the task's error text when its
     * status code is above zero and the no-network text otherwise. The return value only reports
     * whether metadata is present.
     */
    public boolean refreshUI(boolean error) {
        boolean ready = false;
        if (SysHelpers.isNetworkAvailable(mActivity) && !error) {
            if (mNetWorkErrorDialog != null && CloudBackupInfo.metadata != null) {
                mNetWorkErrorDialog.dismiss();
                mNetWorkErrorDialog = null;
            }
        } else if (mNetWorkErrorDialog == null || !mNetWorkErrorDialog.isShowing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
            String errorString = getString(R.string.no_network);
            if (mComputeBackupInfoTask != null) {
                int errorStatusCode = mComputeBackupInfoTask.getErrorStatusCode();
                if (errorStatusCode > 0) {
                    errorString = SysHelpers.getNetworkErrorString(getResources(), errorStatusCode);
                }
            }

            dialogBuilder.setMessage(errorString)
                    .setCancelable(true)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // If no task can start (no token or no network), the dialog reference
                            // is dropped and a refresh is posted, which builds a new dialog if the
                            // problem remains.
                            boolean canretry = retryComputeBackupInfo();
                            if (!canretry) {
                                mNetWorkErrorDialog = null;
                                mLogoutLayout.post(refreshRunnable);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            leave();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            leave();
                        }
                    });
            mNetWorkErrorDialog = dialogBuilder.create();
            mNetWorkErrorDialog.show();
        }
        return CloudBackupInfo.metadata != null ? ready = true : false;
    }

    protected void showToast(int resId) {
        // A single Toast is reused and cancelled before its text changes, so quick repeated calls
        // replace the message instead of queueing several.
        if (mToast == null) {
            mToast = Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT);
        } else {
            mToast.cancel();
            mToast.setText(resId);
        }
        mToast.show();
    }

    public void onResume() {
        // Binding comes before the refresh so the service connection is requested as early as
        // possible.
        doBindService(mActivity);
        refreshUI(false);
        super.onResume();
    }

    public void onDestroy() {
        // Unbinding, clearing shared state and cancelling the fetch together leave nothing running
        // after the fragment is destroyed.
        doUnbindService(mActivity);
        CloudBackupInfo.reset();

        cleanup();
        super.onDestroy();
    }

    protected void cleanup() {
        // Only an unfinished task is cancelled: its dialog is dismissed first, then cancel(true)
        // lets the running work be interrupted.
        if (mComputeBackupInfoTask != null
                && mComputeBackupInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            mComputeBackupInfoTask.dismissDialog();
            mComputeBackupInfoTask.cancel(true);
            mComputeBackupInfoTask = null;
        }
    }

    /**
     * Hook for subclasses; restore() calls it directly or after confirmation.
     */
    public void doRestore() {
    }

    /**
     * This method does not check whether a task is already running; restore() makes that check
     * before calling doRestore.
     */
    protected void doRestore(ArrayList<AppInfo> infos) {
        long taskID = 0;
        if (mService != null) {
            taskID = mService.runRestore(infos);
        }
        Intent intent = new Intent(mActivity, ProgressPageActivity.class);
        intent.putExtra("TASK_ID", taskID);
        startActivity(intent);
    }

    protected void doBackup(ArrayList<AppInfo> infos) {
        // A backup is refused while the service reports a running task.
        if (mService != null && mService.taskIsRunning()) {
            Toast.makeText(mActivity, R.string.task_running_hint, Toast.LENGTH_SHORT).show();
        } else {
            long taskID = 0;
            if (mService != null) {
                taskID = mService.runBackup(infos);
            }
            Intent intent = new Intent(mActivity, ProgressPageActivity.class);
            intent.putExtra("TASK_ID", taskID);
            startActivity(intent);
        }
    }

    protected void restore(boolean checkContact) {
        if (!SysHelpers.isNetworkAvailable(mActivity)) {
            showToast(R.string.no_network);
        } else if (mService != null && mService.taskIsRunning()) {
            Toast.makeText(mActivity, R.string.task_running_hint, Toast.LENGTH_SHORT).show();
        } else {
            // Restoring contacts first asks for confirmation, and doRestore runs only when the
            // user presses OK.
            if (checkContact) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                dialogBuilder.setTitle(R.string.restore_contact).setIconAttribute(
                        android.R.attr.alertDialogIcon).setMessage(R.string.restore_contact_content)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doRestore();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null);

                Dialog dialog = dialogBuilder.create();
                dialog.show();
            } else {
                doRestore();
            }
        }
    }

    void doBindService(Context context) {
        Intent i = new Intent(context, CloudBackupService.class);
        // The service is started before binding, so it keeps running after unbind; with flags 0,
        // binding attaches to that started instance.
        context.startService(i);
        // Records whether binding succeeded, so doUnbindService unbinds only a live connection.
        mIsBound = context.bindService(i, mConnection, 0);
    }

    void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
