/*
 * Main cloud backup screen: it shows either a sign-in prompt or the signed-in account's nickname
 * with the last backup date, and sends the backup, restore and account taps to other activities.
 * On creation it sets up the app and views, and copies prompt strings into Constants. A background
 * task then fetches the last backup date from the metadata server into the "SyncPref" preferences
 * and redraws the screen. Each resume starts and binds CloudBackupService, and once connected,
 * mService lets taps check for a running task and lets menu items reset trackers. Account state is
 * re-read from AccountUtil on each redraw and each menu preparation, and taps act on the most
 * recent read.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.AppInitializer;
import com.miui.backup.R;
import com.miui.milk.common.Constants;
import com.miui.milk.control.cloud.MetadataCloudController;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.storage.ProgressTrackerStore;
import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudBackupMain extends Activity implements View.OnClickListener {

    private TextView mAccountNameView;
    private TextView mAccountActionView;
    private ImageView mLoginImageView;
    private TextView mWelcomeView;
    private TextView mHint1View;
    private TextView mHint2View;
    private TextView mNetworkStatusView;
    private TextView mNetworkConnView;
    private TextView mLastBackupTimeView;
    private TextView mLastBackupSummaryView;
    private Button mBackupNow;
    private Button mRestoreData;
    private LinearLayout mAccountSummary;
    /**
     * Snapshot of the account from the last AccountUtil read; a null token means no signed-in
     * account, and onClick acts on whichever snapshot was read most recently.
     */
    private AccountUtil.AccountInfo mAccountInfo;
    /**
     * Set when the bound service connects and cleared if it disconnects; every use checks for null
     * because taps can arrive before the binding completes.
     */
    private CloudBackupService mService;
    /**
     * True only when bindService returned true, so doUnbindService skips unbinding when the bind
     * was refused.
     */
    private boolean mIsBound;
    private Resources mRes;
    /**
     * Renders the stored backup time as day, month and year separated by spaces.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd MM yyyy");
    /**
     * The "SyncPref" preferences; this class stores "last_backup_time" in milliseconds here and,
     * from the host menu items, "sync_host".
     */
    private SharedPreferences mSharedPref;
    
    private ProgressTrackerStore mProgressTrackerStore;
    
    private final static String TAG = "CloudBackupMain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The app-wide initializer runs before the layout, views and store below are built.
        AppInitializer appInit = AppInitializer.getInstance(this);
        appInit.init();

        setContentView(R.layout.cloud_backup_main);
        mLoginImageView = (ImageView) findViewById(R.id.login_image);
        mAccountNameView = (TextView) findViewById(R.id.account_name);
        mAccountActionView = (TextView) findViewById(R.id.account_action);
        mWelcomeView = (TextView) findViewById(R.id.welcome);
        mHint1View = (TextView) findViewById(R.id.hint1);
        mHint2View = (TextView) findViewById(R.id.hint2);
        mNetworkStatusView = (TextView) findViewById(R.id.network_status);
        mNetworkConnView = (TextView) findViewById(R.id.network_conn);
        mLastBackupTimeView = (TextView) findViewById(R.id.last_backup_time);
        mLastBackupSummaryView = (TextView) findViewById(R.id.last_backup_summary);
        mBackupNow = (Button) findViewById(R.id.backup_now);
        mRestoreData = (Button) findViewById(R.id.restore_data);
        mBackupNow.setOnClickListener(this);
        mRestoreData.setOnClickListener(this);
        mAccountSummary = (LinearLayout) findViewById(R.id.account_summary);
        mAccountSummary.setOnClickListener(this);
        mAccountInfo = new AccountUtil.AccountInfo();
        mRes = getResources();
        // Copies localized prompt strings into static fields of Constants, so code that has no
        // Context can read them; they are filled from the current resources each time this
        // activity is created.
        Constants.PROMPT_READING = mRes.getString(R.string.prompt_reading);
        Constants.PROMPT_SENDING = mRes.getString(R.string.prompt_sending);
        Constants.PROMPT_WRITING = mRes.getString(R.string.prompt_writing);
        // This first store is closed and replaced on every resume.
        mProgressTrackerStore = new ProgressTrackerStore(this);
        mSharedPref = this.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
        // get last backup time off the UI thread, then show it
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Called for its effect of storing a fresh "last_backup_time" in the preferences,
                // which showNicknameOrLogin reads back afterwards.
                getLastBackupTime();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after the fetch, so the views show the newly stored date;
                // onResume may already have drawn them with the older cached value.
                showNicknameOrLogin();
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        // Starts and binds the service on every resume, through the application context to match
        // the unbind in onDestroy.
        doBindService(getApplicationContext());
        
        // Closes the store opened earlier, in onCreate or a previous resume, before replacing it,
        // so only the newest instance stays open.
        if (mProgressTrackerStore != null) {
            mProgressTrackerStore.close();
        }
        mProgressTrackerStore = new ProgressTrackerStore(this);
        
        // Draws from the cached backup time; the fetch started in onCreate redraws again once it
        // finishes.
        showNicknameOrLogin();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        doUnbindService(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown and the account is re-read, so it offers login
        // when there is no token and logout otherwise; the ids Menu.FIRST and Menu.FIRST + 1 are
        // handled in onOptionsItemSelected.
        menu.clear();
        mAccountInfo = AccountUtil.getAccountInfo(this);
        if (mAccountInfo.token == null) {
            menu.add(0, Menu.FIRST, 0, R.string.account_login).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(0, Menu.FIRST + 1, 0, R.string.account_logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor sharedPrefEditor;
        switch (item.getItemId()) {
            case Menu.FIRST:
                AccountUtil.addAccount(this);
                return true;
            case Menu.FIRST + 1:
                // Dialog id 4 is the logout confirmation built in onCreateDialog.
                showDialog(4);
                return true;
            case R.id.menu_reset_contact:
                // Without a connected service the reset is skipped with no toast, yet the item
                // still counts as handled; the three reset items below follow the same pattern.
                if (mService != null) {
                    mService.resetAddressBookTracker();
                    Toast.makeText(getApplicationContext(), R.string.ok_reset,
                            Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.menu_reset_calllog:
                if (mService != null) {
                    mService.resetCalllogTracker();
                    Toast.makeText(getApplicationContext(), R.string.ok_reset,
                            Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.menu_reset_sms:
                if (mService != null) {
                    mService.resetSmsTracker();
                    Toast.makeText(getApplicationContext(), R.string.ok_reset,
                            Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.menu_reset_task:
                if (mService != null) {
                    mService.resetTaskDb();
                    Toast.makeText(getApplicationContext(), R.string.ok_reset,
                            Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.menu_debug_host:
                // commit writes synchronously, so "sync_host" is stored before the toast appears.
                sharedPrefEditor = this.getSharedPreferences("SyncPref", Context.MODE_PRIVATE).edit();
                sharedPrefEditor.putString("sync_host", "http://debug.example:8080/sync/");
                sharedPrefEditor.commit();
                Toast.makeText(getApplicationContext(), R.string.menu_debug_host, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.menu_formal_host:
                // Same as the debug host item, but stores the formal host value.
                sharedPrefEditor = this.getSharedPreferences("SyncPref", Context.MODE_PRIVATE).edit();
                sharedPrefEditor.putString("sync_host", "https://backup.example:7443/sync/");
                sharedPrefEditor.commit();
                Toast.makeText(getApplicationContext(), R.string.menu_formal_host, Toast.LENGTH_SHORT).show();
                return true;
        }
        return false;
    }
    
    /**
     * When the network is available, this reads metadata from the server and caches its last date
     * in "last_backup_time". It returns the cached value, or 0 if none was ever stored. It runs off
     * the UI thread.
     */
    private long getLastBackupTime() {
        // Without a network the cached value is returned unchanged.
        if (SysHelpers.isNetworkAvailable(CloudBackupMain.this)) {
            // read last backup time from metadata server
            MetadataCloudController mdc = new MetadataCloudController(this);
            // Reads with a null argument; a null result leaves the cached time untouched.
            MetadataProtos.Metadata metadata = mdc.read(null);
            if (metadata != null) {
                // Only a present, positive date replaces the cache, so a missing or zero server
                // value never erases an earlier backup time.
                if (metadata.hasLastDate() && metadata.getLastDate() > 0) {
                    SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
                    sharedPrefEditor.putLong("last_backup_time", metadata.getLastDate());
                    sharedPrefEditor.commit();
                    Log.i(TAG, "new last backup time : " + metadata.getLastDate());
                }
            }
        }
        // Falls back to 0 when nothing was stored, which showNicknameOrLogin treats as no backup
        // yet.
        return mSharedPref.getLong("last_backup_time", 0);
    }

    /**
     * Re-reads the account and switches between two layouts. With no nickname, the sign-in prompt
     * and hints show, and the network and backup rows are hidden. With a nickname, the name shows,
     * along with either the network warning when offline or the last backup rows when online.
     */
    private void showNicknameOrLogin() {
        mAccountInfo = AccountUtil.getAccountInfo(this);
        if (mAccountInfo.nickname == null) {
            mLoginImageView.setImageResource(R.drawable.account_unlogin);
            mAccountNameView.setText(R.string.account_unlogin);
            mAccountActionView.setText(R.string.account_login);
            mWelcomeView.setVisibility(View.VISIBLE);
            mHint1View.setVisibility(View.VISIBLE);
            mHint2View.setVisibility(View.VISIBLE);
            mNetworkStatusView.setVisibility(View.GONE);
            mNetworkConnView.setVisibility(View.GONE);
            mLastBackupTimeView.setVisibility(View.GONE);
            mLastBackupSummaryView.setVisibility(View.GONE);
        } else {
            mLoginImageView.setImageResource(R.drawable.account_login);
            mAccountNameView.setText(mAccountInfo.nickname);
            mAccountActionView.setText(R.string.backup_info);
            mWelcomeView.setVisibility(View.GONE);
            mHint1View.setVisibility(View.GONE);
            mHint2View.setVisibility(View.GONE);
            
            if (SysHelpers.isNetworkAvailable(CloudBackupMain.this)) {
                mNetworkStatusView.setVisibility(View.GONE);
                mNetworkConnView.setVisibility(View.GONE);
                // last backup time
                long lastBackupTime = mSharedPref.getLong("last_backup_time", 0);
                // A stored 0 means no date is known, so the welcome text replaces the date and
                // summary.
                if (lastBackupTime > 0) {
                    String backupTime = mFormatter.format(new Date(lastBackupTime));
                    mLastBackupTimeView.setText(mRes.getString(R.string.last_backup_hint) + backupTime);
                    // Whole days since the backup, using integer division: a backup 3.5 days ago
                    // gives (now - last) / 86,400,000 = 3, so partial days are dropped.
                    long since = (System.currentTimeMillis() - lastBackupTime) / (24 * 60 * 60 * 1000);
                    mLastBackupSummaryView.setText(mRes.getString(R.string.time_past_you) + since
                            + mRes.getString(R.string.day_unit) + mRes.getString(R.string.un_cloud_backup));
                } else {
                    mLastBackupTimeView.setText(mRes.getString(R.string.welcome_cloud_backup));
                    mLastBackupSummaryView.setText(mRes.getString(R.string.cloud_backup_for));
                }
                // Made visible in both branches because the signed-out layout or the offline
                // branch may have hidden these rows earlier.
                mLastBackupTimeView.setVisibility(View.VISIBLE);
                mLastBackupSummaryView.setVisibility(View.VISIBLE);
            } else {
                mNetworkStatusView.setVisibility(View.VISIBLE);
                mNetworkConnView.setVisibility(View.VISIBLE);
                mLastBackupTimeView.setVisibility(View.GONE);
                mLastBackupSummaryView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each case first checks the token from the last account read; without one it starts the
        // add-account flow instead of the requested action.
        switch (view.getId()) {
            case R.id.account_summary:
                if (mAccountInfo.token == null) {
                    AccountUtil.addAccount(this);
                } else {
                    Intent intent = new Intent(this, CloudBackupInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.backup_now:
                if (mAccountInfo.token == null) {
                    AccountUtil.addAccount(this);
                } else {
                    // When the service is connected and busy, the progress page opens instead of a
                    // new selection; if the service is not yet connected, the selection screen
                    // opens.
                    if (mService != null && mService.taskIsRunning()) {
                        Intent intent = new Intent(this, ProgressPageActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, CloudBackupDataSelectActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.restore_data:
                if (mAccountInfo.token == null) {
                    AccountUtil.addAccount(this);
                } else {
                    // Same routing as backup, but when idle it opens the restore preferences
                    // screen.
                    if (mService != null && mService.taskIsRunning()) {
                        Intent intent = new Intent(this, ProgressPageActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, PreferenceCloudRestore.class);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Builds dialogs by id: 4 confirms logout, while 1, 2 and 3 say a task is running and offer
     * the progress page. Those three differ only in their cancel action: backup selection,
     * nothing, or restore selection. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 4:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.logout_dialog).setCancelable(true)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Account account = AccountUtil.getAccount(CloudBackupMain.this);
                                // When no account is found, confirming does nothing.
                                if (account != null) {
                                    AccountManager amgr = AccountManager.get(CloudBackupMain.this);
                                    // Removal is asynchronous; with a null handler the callback
                                    // runs on the main thread, so it may update the views
                                    // directly.
                                    amgr.removeAccount(account, new AccountManagerCallback<Boolean>() {
                                        public void run(AccountManagerFuture<Boolean> future) {
                                            // Any of the caught exceptions leaves failed true, so
                                            // the screen is redrawn only after a confirmed
                                            // removal.
                                            boolean failed = true;
                                            try {
                                                failed = !future.getResult();
                                            } catch (OperationCanceledException e) {
                                            } catch (IOException e) {
                                            } catch (AuthenticatorException e) {
                                            }
                                            if (!failed) {
                                                // Re-reads the account so the layout reflects the
                                                // removal.
                                                showNicknameOrLogin();
                                            }
                                        }
                                    }, null);
                                }
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                dialog = builder.create();
                break;
            case 1:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.task_running_dialog)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(CloudBackupMain.this, ProgressPageActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(CloudBackupMain.this,
                                        CloudBackupDataSelectActivity.class);
                                startActivity(intent);
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.task_running_dialog)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(CloudBackupMain.this, ProgressPageActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                dialog = builder.create();
                break;
            case 2:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.task_running_dialog)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(CloudBackupMain.this, ProgressPageActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(CloudBackupMain.this,
                                        CloudRestoreDataSelectActivity.class);
                                startActivity(intent);
                            }
                        });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Receives the service's local binder; the cast requires the service to return
     * CloudBackupService.LocalBinder, which works only within this process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudBackupService.LocalBinder) service).getService();
            Log.i(TAG,"service bounded ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the service's process ends unexpectedly, not on unbind;
            // clearing the field sends later taps down their no-service paths.
            mService = null;
            Log.i(TAG,"service unbounded ");
        }
    };

    /**
     * startService keeps the service running apart from this binding; with bind flags of 0 the
     * bind does not create the service itself, so the start call before it matters.
     */
    void doBindService(Context context) {
        context.startService(new Intent(context, CloudBackupService.class));
        mIsBound = context.bindService(new Intent().setClass(context, CloudBackupService.class), mConnection, 0);
    }

    void doUnbindService(Context context) {
        // unbindService throws for a connection that is not registered, so the flag restricts it
        // to a successful bind and is cleared afterwards so a second call does nothing.
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
