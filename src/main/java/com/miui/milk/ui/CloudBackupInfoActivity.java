/*
 * Displays local and cloud item counts for contacts, call log, SMS and Wi-Fi, the last backup
 * time, and a logout button. onCreate starts ComputeBackupInfoTask: onPreExecute shows progress
 * dialog 4 and resets CloudBackupInfo, doInBackground fills CloudBackupInfo with the IMSI, cloud
 * metadata, stored number ids and local counts, and onPostExecute dismisses the dialog and calls
 * refreshUI, which reads only those fields. The last backup date from the cloud is cached in the
 * "SyncPref" preferences so it can be shown when the metadata lacks one. Logout goes through
 * dialog 1, which removes the account and closes the activity on success.
 */
package com.miui.milk.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.milk.control.cloud.MetadataCloudController;
import com.miui.milk.control.cloud.WifiCloudController;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CloudBackupInfoActivity extends Activity implements View.OnClickListener {
	private TextView mStoreName;
	private TextView mContactSummary;
	private TextView mCallSummary;
	private TextView mSmsSummary;
	private TextView mWifiSummary;

	private TextView mLastBackupTime;
	private TextView mLastBackupSummary;
	private Button mLogout;
	private LinearLayout mSelectStoreTitle;
	private LinearLayout mSwitchStore;
	private Resources mRes;
	protected ProgressDialog computeProgressDialog;
	/**
	 * Formats as two-digit day, two-digit month and four-digit year separated by spaces.
	 */
	protected SimpleDateFormat mFormatter = new SimpleDateFormat("dd MM yyyy");

	private SharedPreferences mSharedPref;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRes = this.getResources();
		setContentView(R.layout.cloud_backup_info);

		mSelectStoreTitle = (LinearLayout)findViewById(R.id.select_store_title);
		mSwitchStore = (LinearLayout)findViewById(R.id.switch_store);
		mStoreName = (TextView) findViewById(R.id.store_name);

		mContactSummary = (TextView) findViewById(R.id.contact_summary);
		mCallSummary = (TextView) findViewById(R.id.call_summary);
		mSmsSummary = (TextView) findViewById(R.id.sms_summary);
		mWifiSummary = (TextView) findViewById(R.id.wifi_summary);

		mLastBackupTime = (TextView) findViewById(R.id.last_backup_time);
		mLastBackupSummary = (TextView) findViewById(R.id.last_backup_summary);

		mLogout = (Button) findViewById(R.id.account_logout);
		mLogout.setOnClickListener(this);

		mSharedPref = getSharedPreferences("SyncPref",
				Context.MODE_PRIVATE);
		new ComputeBackupInfoTask().execute();
	}

	/**
	 * Only the logout button is wired to this listener; it opens the confirmation dialog built for
	 * id 1.
	 */
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.account_logout:
			showDialog(1);
			break;
		}
	}

	/**
	 * Must run after ComputeBackupInfoTask finishes, since it reads CloudBackupInfo fields that
	 * the task fills; when metadata was read it compares local and cloud counts, otherwise it
	 * shows cloud values as unknown.
	 */
	public void refreshUI() {		
		if (CloudBackupInfo.networkAvailable) {
			String storeName = CloudBackupInfo.currentIMSI;
			String unknown = mRes.getString(R.string.unknown_name);
			long remoteContactCount = 0;
			long remoteCallCount = 0;
			long remoteSmsCount = 0;
			long remoteWifiCount = 0;
			// Container type 1 supplies the contact (resource type 1) and Wi-Fi (resource type 4)
			// counts; type 2 containers are per number, and only the one whose resourceId equals
			// the current IMSI supplies call (type 2) and SMS (type 3) counts. If a type repeats,
			// the last resource read wins.
			for (MetadataProtos.Container container : CloudBackupInfo.metadata.getContainerList()) {
				if (container.getType() == 1) {
                    for (MetadataProtos.Resource res : container.getResourceList()) {
                        if (res.getType() == 1) {
                        	remoteContactCount = res.getCounts();
                        }else if(res.getType() == 4){
                        	remoteWifiCount = res.getCounts();
                        }
                    }

                } else if (container.getType() == 2) {
                    if (container.getResourceId().equals(storeName)) {
                    	if (container.getName() != null && container.getName().length() > 0) {
                    		// A non-empty container name replaces the unknown_name text and is
                    		// used as the store name label below.
                    		unknown = container.getName();
                    	}
                        for (MetadataProtos.Resource res : container.getResourceList()) {
                            if (res.getType() == 2) {
                            	remoteCallCount = res.getCounts();
                            } else if (res.getType() == 3) {
                            	remoteSmsCount = res.getCounts();
                            }
                        }
                    }

                }
            }

			mContactSummary.setText(genSummary(CloudBackupInfo.localContactCount, false, remoteContactCount));
			mCallSummary.setText(genSummary(CloudBackupInfo.localCallCount,false, remoteCallCount));
			mSmsSummary.setText(genSummary(CloudBackupInfo.localSmsCount, false, remoteSmsCount));
			mWifiSummary.setText(genSummary(CloudBackupInfo.localWifiCount, false, remoteWifiCount));
			
			// Every branch here hides the store title and switch views; only the branch for
			// several numbers, or a single number other than the current IMSI, also sets the store
			// name text.
			if (CloudBackupInfo.numberIds != null && CloudBackupInfo.numberIds.size() != 0) {
				if (CloudBackupInfo.numberIds.contains(CloudBackupInfo.currentIMSI) && CloudBackupInfo.numberIds.size() == 1) {
					//no need to switch number.
					mSelectStoreTitle.setVisibility(View.GONE);
					mSwitchStore.setVisibility(View.GONE);		
				}else {
					//has multi numbers;
					mSelectStoreTitle.setVisibility(View.GONE);
					mSwitchStore.setVisibility(View.GONE);
					mStoreName.setText(unknown);
				}
			}else {
				//no number stored in the cloud
				mSelectStoreTitle.setVisibility(View.GONE);
				mSwitchStore.setVisibility(View.GONE);
			}
			if (CloudBackupInfo.metadata.hasLastDate() && CloudBackupInfo.metadata.getLastDate() > 0) {
				String timeStr = mFormatter.format(new Date(
						CloudBackupInfo.metadata.getLastDate()));
				mLastBackupTime.setText(timeStr);
				// Whole days by integer division of elapsed milliseconds by 86400000; a backup 36
				// hours ago gives 129600000 / 86400000 = 1 day.
				long day = (System.currentTimeMillis() - CloudBackupInfo.metadata.getLastDate())
						/ 86400000L;
				mLastBackupSummary.setText(mRes.getString(R.string.time_past)
						+ day + mRes.getString(R.string.day_unit));
				// Caching the cloud date lets the else branch below show it on later visits when
				// the metadata has no positive date.
				SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
				sharedPrefEditor.putLong("last_backup_time",
						CloudBackupInfo.metadata.getLastDate());
				sharedPrefEditor.commit();
				Log.i("CloudBackupInfoActivity", "new last backup time : " + CloudBackupInfo.metadata.getLastDate());
			} else {
				// A stored value of 0 means no date was ever cached, which shows the unbackup
				// text.
				long lastBackupDate = mSharedPref.getLong(
						"last_backup_time", 0);
				if (lastBackupDate > 0) {
					String timeStr = mFormatter.format(new Date(
							lastBackupDate));
					mLastBackupTime.setText(timeStr);
					long day = (System.currentTimeMillis() - lastBackupDate)
							/ 86400000L;
					mLastBackupSummary.setText(mRes
							.getString(R.string.time_past)
							+ day + mRes.getString(R.string.day_unit));
				} else {
					mLastBackupTime.setText(mRes.getString(R.string.unbackup));
					mLastBackupSummary.setText("");
				}
			}
		} else {
			//hide the storename part
			mSelectStoreTitle.setVisibility(View.GONE);
			mSwitchStore.setVisibility(View.GONE);

			mContactSummary.setText(genSummary(CloudBackupInfo.localContactCount, true, 0));
			mCallSummary.setText(genSummary(CloudBackupInfo.localCallCount,true, 0));
			mSmsSummary.setText(genSummary(CloudBackupInfo.localSmsCount, true, 0));
			mWifiSummary.setText(genSummary(CloudBackupInfo.localWifiCount, true, 0));
			mLastBackupTime.setText(mRes.getString(R.string.unknown_hint));
			mLastBackupSummary.setText("");
		}	

	}

	/**
	 * Builds "<local_hint> N <cloud_hint> M" with single spaces; a local count of 12 and a cloud
	 * count of 30 gives "<local_hint> 12 <cloud_hint> 30", and when unknown is true the
	 * unknown_hint text replaces M.
	 */
	private String genSummary(int localsize, boolean unknown, long remoteSize) {
		StringBuffer buf = new StringBuffer();
		buf.append(mRes.getString(R.string.local_hint));
		buf.append(" ");
		buf.append(localsize);
		buf.append(" ");
		buf.append(mRes.getString(R.string.cloud_hint));
		buf.append(" ");
		if (unknown) {
			buf.append(mRes.getString(R.string.unknown_hint));
		} else {
			buf.append(remoteSize);
		}

		return buf.toString();
	}
	
	protected class ComputeBackupInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(4);
			// Clears results from any earlier run so refreshUI never mixes old and new values.
			CloudBackupInfo.reset();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			MetadataCloudController mcController = new MetadataCloudController(
					CloudBackupInfoActivity.this);
			// The IMSI is read whether or not a network is available; refreshUI matches per-number
			// containers against it.
			CloudBackupInfo.currentIMSI = mcController.getIMSI();
			if (SysHelpers.isNetworkAvailable(CloudBackupInfoActivity.this)) {
				CloudBackupInfo.networkAvailable = true;
				ArrayList<MetadataProtos.ResourceType> requestTypeList = new ArrayList<MetadataProtos.ResourceType>();
		        requestTypeList.add(MetadataProtos.ResourceType.CONTACT);
		        requestTypeList.add(MetadataProtos.ResourceType.CALLLOG);
		        requestTypeList.add(MetadataProtos.ResourceType.SMS);
		        requestTypeList.add(MetadataProtos.ResourceType.WIFI);
		        CloudBackupInfo.metadata = mcController.read(requestTypeList);
		        // With null metadata the flag is cleared so refreshUI takes the offline branch,
		        // and numberIds keeps whatever reset left it as.
		        if (CloudBackupInfo.metadata == null) {
		        	//something wrong when reading metadata
		        	//treat it as unavailable
		        	CloudBackupInfo.networkAvailable = false;
		        }else {
		        	ArrayList<String> numberIds = new ArrayList<String>();
		        	for (MetadataProtos.Container container : CloudBackupInfo.metadata.getContainerList()) {
						// Type 2 containers are the per-number ones, so their resourceIds are the
						// numbers stored in the cloud.
						if (container.getType() == 2) {
							numberIds.add(container.getResourceId());
						}
					}
		        	CloudBackupInfo.numberIds = numberIds;
		        }
			}		
			// Local counts are gathered even when offline, because the offline summaries still
			// show them.
			CloudBackupInfo.localContactCount = getLocalSize(ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.RawContacts._ID);
			CloudBackupInfo.localCallCount = getLocalSize(CallLog.Calls.CONTENT_URI,
					CallLog.Calls._ID);
			CloudBackupInfo.localSmsCount = getLocalSize(Telephony.Sms.CONTENT_URI,
					Telephony.Sms._ID);
			WifiCloudController wcController = new WifiCloudController(CloudBackupInfoActivity.this);
			CloudBackupInfo.localWifiCount = wcController.calculateSyncSize();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
         // computeProgressDialog is assigned only when onCreateDialog(4) builds it, so it is
         // checked before dismissing.
         if (computeProgressDialog != null) {
            computeProgressDialog.dismiss();
         }
 		refreshUI();
		}		
	}
	
	/**
	 * Id 1 builds the logout confirmation and id 4 the progress dialog used by
	 * ComputeBackupInfoTask; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder
					.setMessage(R.string.logout_dialog)
					.setCancelable(true)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Account account = AccountUtil
											.getAccount(CloudBackupInfoActivity.this);
									if (account != null) {
										AccountManager
												.get(CloudBackupInfoActivity.this)
												.removeAccount(
														account,
														new AccountManagerCallback<Boolean>() {
															public void run(
																	AccountManagerFuture<Boolean> future) {
																// The activity closes only when removal reports
																// true; a false result or any of the three caught
																// exceptions leaves it open with no message. With a
																// null handler the callback runs on the main thread,
																// so calling finish here is allowed.
																boolean hasError = true;
																try {
																	if (future
																			.getResult()) {
																		hasError = false;
																	}
																} catch (OperationCanceledException e) {
																} catch (IOException e) {
																} catch (AuthenticatorException e) {
																}

																if (!hasError) {
																	finish();
																}
															}
														}, null);
									}
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							});
			dialog = alertBuilder.create();
			break;
		case 4:
            // The dialog is indeterminate and cancelable; cancelling it only closes the dialog,
            // and the task still runs and calls refreshUI.
            computeProgressDialog = ProgressDialog.show(this, "", getResources()
            		.getString(R.string.compute_backup_info), true, true);
            dialog = computeProgressDialog;
            break;			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Counts rows by querying only the id column; a null cursor or any exception from the query
	 * gives 0, and the finally block closes the cursor on every path.
	 */
	public int getLocalSize(Uri uri, String idColumn) {
		Cursor c = null;
		int size = 0;
		try {
			c = getContentResolver().query(uri, new String[] { idColumn }, null,
					null, null);
			if (c != null) {
				size = c.getCount();
			}
		} catch (Exception e) {
			size = 0;
		} finally {
			if (c != null)
				c.close();
		}

		return size;
	}


}
