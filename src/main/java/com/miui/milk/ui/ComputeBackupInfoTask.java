/*
 * Loads cloud backup metadata and local item counts in the background and shares the results
 * through static CloudBackupInfo fields. onPreExecute may show a cancellable progress dialog.
 * doInBackground reads the cloud metadata and counts local contacts, call log, SMS and notes.
 * onPostExecute dismisses the dialog, calls the RefreshBackupInfo listener and routes error codes
 * to account screens. The inner CallBack records the error code reported during the cloud read,
 * and cancelling the dialog resets the shared data and shuts down the controller's HTTP transport.
 */
package com.miui.milk.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.miui.backup.R;
import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.control.cloud.MetadataCloudController;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.source.note.NoteManager;
import com.miui.milk.transport.HttpTransport;
import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;
import java.util.List;

class ComputeBackupInfoTask extends AsyncTask<Void, Void, Void> {
    private Activity mActivity;
    protected ProgressDialog mComputeProgressDialog;
    private RefreshBackupInfo mRefreshBackupInfo;
    private boolean mShowDialog;
    private MetadataCloudController mcController;
    /**
     * Status code reported through CallBack during the read; 0 means none, and 401 and 412 trigger
     * account intents after the task.
     */
    private int mErrorStatusCode;
    private CallBack mCallBack;

    public ComputeBackupInfoTask(Activity activity, RefreshBackupInfo refreshBackupInfo, boolean showDialog) {
        mActivity = activity;
        mRefreshBackupInfo = refreshBackupInfo;
        mShowDialog = showDialog;
        mCallBack = new CallBack();
    }

    @Override
    protected void onPreExecute() {
        try {
            // Shows the dialog only when requested and none is already showing; exceptions are
            // swallowed so a dialog failure doesn't stop the task.
            if (mShowDialog && (mComputeProgressDialog == null || !mComputeProgressDialog.isShowing())) {
                mComputeProgressDialog = ProgressDialog.show(mActivity,
                        "",
                        mActivity.getString(R.string.compute_backup_info),
                        true, true);
                mComputeProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface paramDialogInterface) {
                        // Cancelling resets the shared CloudBackupInfo, tells the listener, and
                        // shuts down the HTTP transport of a controller still in use.
                        paramDialogInterface.dismiss();
                        CloudBackupInfo.reset();
                        if (mRefreshBackupInfo != null) {
                            mRefreshBackupInfo.cancel();
                        }
                        if (mcController != null) {
                            HttpTransport t = mcController.getHttpTransport();
                            if (t != null) {
                                t.shutDown();
                            }
                        }
                    }
                });
                mComputeProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field lets a later onPreExecute or dismissDialog see that
                        // no dialog is up.
                        mComputeProgressDialog = null;
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Without a network nothing is read or counted, yet onPostExecute still calls the listener
        // with the shared data left as it was.
        if (SysHelpers.isNetworkAvailable(mActivity)) {
            mErrorStatusCode = 0;
            mcController = new MetadataCloudController(mActivity);

            // The current IMSI becomes the default chosen number, which the restore screen uses to
            // pick the telephony container.
            CloudBackupInfo.currentIMSI = mcController.getIMSI();
            CloudBackupInfo.chooseNumber = CloudBackupInfo.currentIMSI;

            // The network is checked again before the read; the local counts below are taken
            // either way.
            if (SysHelpers.isNetworkAvailable(mActivity)) {
                ArrayList<MetadataProtos.ResourceType> requestTypeList = new ArrayList<MetadataProtos.ResourceType>();
                requestTypeList.add(MetadataProtos.ResourceType.CONTACT);
                requestTypeList.add(MetadataProtos.ResourceType.CALLLOG);
                requestTypeList.add(MetadataProtos.ResourceType.SMS);
                requestTypeList.add(MetadataProtos.ResourceType.WIFI);
                requestTypeList.add(MetadataProtos.ResourceType.NOTE);
                // Requests five resource types; a null result leaves numberIds from an earlier run
                // unchanged.
                CloudBackupInfo.metadata = mcController.read(requestTypeList, mCallBack);
                if (CloudBackupInfo.metadata != null) {
                    List<MetadataProtos.Container> containerList = CloudBackupInfo.metadata.getContainerList();
                    ArrayList<String> numberIds = new ArrayList<String>();
                    for (MetadataProtos.Container container : containerList) {
                        // type 2 is a telephony container
                        if (container.getType() == 2)
                            numberIds.add(container.getResourceId());
                    }
                    CloudBackupInfo.numberIds = numberIds;
                }
            }
            // Index 0 counts contacts not flagged deleted, index 1 call log rows, index 2 SMS rows
            // and index 4 notes; index 3 is not written here.
            CloudBackupInfo.localResourceCount[0] = getLocalSizeBeyondDeleted(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED);
            CloudBackupInfo.localResourceCount[1] = getLocalSize(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID);
            CloudBackupInfo.localResourceCount[2] = getLocalSize(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID);
            NoteManager nm = new NoteManager(mActivity);
            CloudBackupInfo.localResourceCount[4] = nm.getLocalNoteCount();
        }
        return null;
    }

    /**
     * Dismisses the dialog only when it is showing, ignoring any exception.
     */
    public void dismissDialog() {
        try {
            if (mComputeProgressDialog != null && mComputeProgressDialog.isShowing()) {
                mComputeProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The dismiss listener also sets mComputeProgressDialog to null.
            if (mComputeProgressDialog != null && mComputeProgressDialog.isShowing()) {
                mComputeProgressDialog.dismiss();
            }
            // Dropping the controller makes a later cancel skip the transport shutdown.
            mcController = null;
            if (mRefreshBackupInfo != null) {
                mRefreshBackupInfo.refreshBackupInfo();
            }
            // 401 sends the account-expired intent in a new task with the account attached; 412
            // opens nickname binding only when an account exists. Any exception here is swallowed.
            if (mErrorStatusCode == 401) {
                Intent i = new Intent("android.intent.account.expired");
                Account account = AccountUtil.getXiaomiAccount(mActivity);
                i.putExtra("account", account);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mActivity.startActivity(i);
            } else if(mErrorStatusCode == 412){
                Account account = AccountUtil.getXiaomiAccount(mActivity);
                if(account != null){
                    Intent intentAccountSettings = new Intent("android.settings.XIAOMI_ACCOUNT_BIND_NICKNAME");
                    intentAccountSettings.putExtra("account", account);
                    mActivity.startActivity(intentAccountSettings);
                }
            }
        } catch (Exception e) {
        }
    }

    private class CallBack implements AsyncTaskCallback {
        /**
         * Only EXCEPTION callbacks record a code, parsed from the second parameter; a non-numeric
         * value throws NumberFormatException out of run.
         */
        public int run(String[] parameters) {
            if ("EXCEPTION".equals(parameters[0]))
                mErrorStatusCode = Integer.parseInt(parameters[1]);
            return 0;
        }
    }

    /**
     * Counts all rows at uri with a one-column projection; a null cursor or any query exception
     * gives 0, and a cursor that was opened is closed in finally.
     */
    private int getLocalSize(Uri uri, String projection) {
        int count = 0;
        Cursor c = null;
        try {
            c = mActivity.getContentResolver().query(uri, new String[] { projection }, null,
                    null, null);
            if (c != null)
                count = c.getCount();
        } catch (Exception e) {
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    /**
     * Works like getLocalSize but with the selection deleted = 0, so rows flagged deleted are left
     * out; for example, 10 raw contacts with 3 deleted gives 7.
     */
    private int getLocalSizeBeyondDeleted(Uri uri, String projection, String deleted) {
        int count = 0;
        Cursor c = null;
        try {
            c = mActivity.getContentResolver().query(uri, new String[] { projection },
                    deleted + " = 0", null, null);
            if (c != null)
                count = c.getCount();
        } catch (Exception e) {
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    public int getErrorStatusCode() {
        return mErrorStatusCode;
    }

    /**
     * Listener for the task: refreshBackupInfo is called from onPostExecute, and cancel from the
     * dialog's cancel listener.
     */
    public interface RefreshBackupInfo {
        public void refreshBackupInfo();

        public void cancel();
    }
}
