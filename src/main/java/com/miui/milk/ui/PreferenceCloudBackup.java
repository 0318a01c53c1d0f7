/*
 * Drives the cloud backup home screen: it loads a preference layout, starts and binds the local
 * backup service while visible, and routes taps on the backup and restore entries to the next
 * screen. On each resume it reopens the progress tracker store and re-reads account info, pushing
 * the nickname and last-backup time into the custom title preference. The cached account token
 * decides whether a tap opens account sign-in or goes on, and the bound service, once connected,
 * decides whether a running task sends the user to the progress page instead. Menu items reset
 * per-type trackers through the service or write a sync host into shared preferences.
 */
package com.miui.milk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.miui.backup.AppInitializer;
import com.miui.backup.R;
import com.miui.milk.common.Constants;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.storage.ProgressTask;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.util.AccountUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PreferenceCloudBackup extends PreferenceActivity {

	private CheckBoxPreference mAutoBackup;
	private TitleCustomPreference mTitleCustom;
	private PreferenceScreen mRestoreData;
	private Resources mRes;

	private AccountUtil.AccountInfo mAccountInfo;
	private ProgressTrackerStore mProgressTrackerStore;

	/**
	 * Formats the last-backup timestamp as two-digit day and month, four-digit year, then 24-hour
	 * hours and minutes; it is used only from showNicknameOrLogin.
	 */
	private SimpleDateFormat mFormatter = new SimpleDateFormat(
			"dd MM yyyy HH:mm");

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so every use
	 * checks it first; while null, the menu resets do nothing and taps never see a running task.
	 */
	private CloudBackupService mService;
	/**
	 * Records whether bindService succeeded, so doUnbindService only releases a connection that
	 * was actually made.
	 */
	private boolean mIsBound;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is local, so its IBinder can be cast to the
			// concrete binder class to reach the service object.
			mService = ((CloudBackupService.LocalBinder)service).getService();
			Log.i(LOGTAG, "service bounded ");
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared so later taps and menu items treat the service as absent rather than call
			// into a dead object.
			mService = null;
			Log.i(LOGTAG, "service unbounded ");

		}
	};
	private static final String LOGTAG = "PreferenceCloudBackup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppInitializer appInit = AppInitializer.getInstance(this);
		appInit.init();

		addPreferencesFromResource(R.xml.preference_cloud_backup_main);
		mAutoBackup = (CheckBoxPreference) findPreference("auto_backup");
		mTitleCustom = (TitleCustomPreference) findPreference("title_custom");
		mRestoreData = (PreferenceScreen) findPreference("restore_data");

		// Non-null placeholder so onPreferenceTreeClick can read its fields before onResume
		// replaces it through showNicknameOrLogin.
		mAccountInfo = new AccountUtil.AccountInfo();

		mRes = getResources();
		// Localized prompt texts are copied into static Constants fields, so they reflect the
		// locale of the most recent onCreate.
		Constants.PROMPT_READING = mRes.getString(R.string.prompt_reading);
		Constants.PROMPT_SENDING = mRes.getString(R.string.prompt_sending);
		Constants.PROMPT_WRITING = mRes.getString(R.string.prompt_writing);

		mProgressTrackerStore = new ProgressTrackerStore(this);
	}

	/**
	 * Order matters here: the store is reopened before showNicknameOrLogin reads the last backup
	 * task from it.
	 */
	@Override
	protected void onResume() {
		// bind service
		doBindService(this.getApplicationContext());

		// refresh the connection
		if (mProgressTrackerStore != null)
			mProgressTrackerStore.close();

		mProgressTrackerStore = new ProgressTrackerStore(this);

		showNicknameOrLogin();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unbinds on the application context, the same context doBindService bound with, since a
		// connection must be released on the context that made it.
		doUnbindService(this.getApplicationContext());
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true; unknown ids fall to default and return false so the framework
		// can process them.
		boolean ret = true;
		switch(item.getItemId()) {

		case R.id.menu_reset_contact:
			if (mService != null) {
				mService.resetAddressBookTracker();
				Toast.makeText(getApplicationContext(), R.string.ok_reset, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_reset_calllog:
			if (mService != null) {
				mService.resetCalllogTracker();
				Toast.makeText(getApplicationContext(), R.string.ok_reset, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_reset_sms:
			if (mService != null) {
				mService.resetSmsTracker();
				Toast.makeText(getApplicationContext(), R.string.ok_reset, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_reset_task:
			if (mService != null) {
				mService.resetTaskDb();
				Toast.makeText(getApplicationContext(), R.string.ok_reset, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_debug_host:
		{
			// The debug and formal host items both overwrite the same sync_host key in the
			// SyncPref file; commit writes synchronously before the toast is shown.
			SharedPreferences.Editor sharedPrefEditor = getSharedPreferences("SyncPref", 0).edit();
			sharedPrefEditor.putString("sync_host", "http://devhost.example:8080/service/");
			sharedPrefEditor.commit();
			Toast.makeText(getApplicationContext(), R.string.menu_debug_host, Toast.LENGTH_SHORT).show();
		}
			break;
		case R.id.menu_formal_host:
		{
			SharedPreferences.Editor sharedPrefEditor = getSharedPreferences("SyncPref", 0).edit();
			sharedPrefEditor.putString("sync_host", "https://sync.example:7443/service/");
			sharedPrefEditor.commit();
			Toast.makeText(getApplicationContext(), R.string.menu_formal_host, Toast.LENGTH_SHORT).show();
		}
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Re-reads account info on each call; a null nickname counts as signed out, and the
	 * last-backup line is set only when signed in and the store returns a task, otherwise the
	 * title keeps its earlier last-backup text.
	 */
	private void showNicknameOrLogin() {

		// prepare the account info: nickname and token
		mAccountInfo = AccountUtil.getAccountInfo(PreferenceCloudBackup.this);

		if (mAccountInfo.nickname == null) { // no login
			mTitleCustom.setHasAccount(false);
		} else {
			mTitleCustom.setHasAccount(true);
			mTitleCustom.setAccountName(mAccountInfo.nickname);

			ProgressTask task = mProgressTrackerStore.getLastBackupTask();
			if (task != null) {
				// The Date constructor treats task.date as milliseconds since the epoch.
				long date = task.date;
				mTitleCustom.setlastBackup(mRes
						.getString(R.string.last_backup_hint)
						+ mFormatter.format(new Date(date)));
			}
		}

		// Forces the title preference to rebind so onBindView applies the fields just set.
		mTitleCustom.notifyContentsChanged();
	}

	/**
	 * Both backup_now and restore_data follow one decision: no token opens account sign-in, a
	 * connected service with a running task opens the progress page, otherwise backup opens data
	 * selection and restore opens the restore menu. Keys compare ignoring case, and every tap also
	 * reaches the superclass.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		String key = preference.getKey();

		if ("backup_now".equalsIgnoreCase(key) == true) {

			if (mAccountInfo.token == null) {
				AccountUtil.addAccount(this);
			} else {

				if (mService != null && mService.taskIsRunning()) { // start the task page

					Intent intent = new Intent(this, ProgressPageActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, CloudBackupDataSelectActivity.class);
					startActivity(intent);
				}
			}
		}
		else if ("restore_data".equalsIgnoreCase(key) == true) {
			if (mAccountInfo.token == null) {
				AccountUtil.addAccount(this);
			} else {
				if (mService != null && mService.taskIsRunning()) { // start the task page

					Intent intent = new Intent(this, ProgressPageActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, PreferenceCloudRestore.class);
					startActivity(intent);
				}
			}
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Each numbered dialog shows the same running-task message; OK opens the progress page, while
	 * Cancel opens backup selection for id 1, restore selection for id 2 and nothing for id 3. Any
	 * other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog alert = null;

		switch (id) {

		case 1: // task running, offer backup data selection
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(R.string.task_running_dialog)
					.setCancelable(true)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int which) {
									Intent intent = new Intent(PreferenceCloudBackup.this,
											ProgressPageActivity.class);

									startActivity(intent);
								}
							}).setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent(PreferenceCloudBackup.this,
									CloudBackupDataSelectActivity.class);
							startActivity(intent);
						}
					});

			alert = dialogBuilder.create();
			break;
		}

		case 2: // task running, offer restore data selection
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(R.string.task_running_dialog)
					.setCancelable(true)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							Intent intent = new Intent(PreferenceCloudBackup.this,
									ProgressPageActivity.class);

							startActivity(intent);
						}
					}).setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent(PreferenceCloudBackup.this,
									CloudRestoreDataSelectActivity.class);
							startActivity(intent);
						}
					});
			alert = dialogBuilder.create();
			break;
		}

		case 3: // task running, cancel does nothing
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage(R.string.task_running_dialog)
					.setCancelable(true)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int which) {
									Intent intent = new Intent(PreferenceCloudBackup.this,
											ProgressPageActivity.class);

									startActivity(intent);
								}
							}).setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			
			alert = dialogBuilder.create();
			break;
		}
		
		default:
			alert = null;

		}

		return alert;

	}

	/**
	 * startService comes first so the service runs independently of this binding; with bind flags
	 * of 0 the bind itself does not create the service.
	 */
	void doBindService(Context context) {
		// Establish a connection with the service, using an explicit
		// class name.
		context.startService(new Intent(context, CloudBackupService.class));

		mIsBound = context.bindService(new Intent().setClass(context,
				CloudBackupService.class), mConnection, 0);
	}

	void doUnbindService(Context context) {
		if (mIsBound) {
			// Detach our existing connection.
			context.unbindService(mConnection);
			mIsBound = false;
		}
	}
}
