/*
 * Asks the user whether to restore cloud apps while CloudAppService checks the cloud data.
 * onCreate links the restore and don't-restore choices to mNeedRestore and updateIndicator, turns
 * sync on, then starts and binds the service. Once connected, the service connection posts message
 * 1, which starts a polling thread, and a delayed message 3, which acts as a 15-second timeout,
 * and it cancels all sync. The polling thread sends message 2 with the result, and either message
 * 2 or message 3 swaps the loading view for the content. finish() always returns RESULT_OK, asks
 * the service to sync everything and unbinds.
 */
package com.miui.backup.cloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.BackupUtils;
import com.miui.backup.R;

public class CloudQueryRestoreAppActivity extends Activity {
	private static String TAG = CloudQueryRestoreAppActivity.class.getSimpleName();

	protected CloudAppService mService;

	private Button mNextButton;
	private TextView mCustomization;
	
	private LinearLayout mRestoreIndicator;
	private LinearLayout mDontRestoreIndicator;
	private TextView mRestoreTitle;
	private TextView mDontRestoreTitle;
	
	private TextView mSummary;
	
	private boolean mNeedRestore = true;
	private LinearLayout mQueryContentLayout;
	private LinearLayout mEmptyLoadingLayout;
	private LinearLayout mRestore;
	private LinearLayout mDontRestore;
	
	/**
	 * mIsTimeout is written on the main thread and read by the polling thread, so volatile lets
	 * the loop see the timeout.
	 */
	private volatile boolean mVaild;
	private volatile boolean mIsTimeout;
	
	/**
	 * Created without an explicit Looper, so it handles messages on the thread that builds the
	 * activity, which lets the cases touch views.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            	Log.i(TAG, "query cloud app data vaildiation");
            	asyncCheckData();
            	break;
            case 2:
            	// The Boolean result comes from asyncCheckData.
            	mVaild = (Boolean)msg.obj;
            	mEmptyLoadingLayout.setVisibility(View.GONE);
            	mQueryContentLayout.setVisibility(View.VISIBLE);
            	break;
            case 3:
            	// Setting this ends the polling loop and stops it from posting message 2.
            	mIsTimeout = true;
            	Log.w(TAG, "query cloud app data vaildiation time out");
            	mSummary.setText(R.string.cloud_app_check_data_fail);
            	mEmptyLoadingLayout.setVisibility(View.GONE);
            	mQueryContentLayout.setVisibility(View.VISIBLE);
            	break;
            default:
                break;
            }
            
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_restore_cloud_app);
		
		getActionBar().setTitle(R.string.cloud_app_restore_app_and_data);
		
		mNextButton = (Button) findViewById(R.id.next);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When restore is chosen, the service marks the restore state and then syncs.
				// finish() follows and also triggers trySyncAll.
				if(mNeedRestore){
					setRestoreToLastestState();
					syncForRestoreToLastestState();
				}
				finish();
			}
		});
		
		mCustomization = (TextView) findViewById(R.id.customization);
		mCustomization.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opening customization selects the restore option even when there is no network
				// and nothing is launched.
				mNeedRestore = true;
				updateIndicator();
				if(isConnected()){
					Intent intent = new Intent(CloudQueryRestoreAppActivity.this, CloudAppBatchRestoreActivity.class);
					// Request code 1 is matched in onActivityResult, where an OK result closes
					// this screen too.
					startActivityForResult(intent, 1);
				}
				else{
					showToast(R.string.cloud_app_no_network);
				}
			}
		});
		
		mRestoreIndicator = (LinearLayout) findViewById(R.id.restore_indicator);
		mDontRestoreIndicator = (LinearLayout) findViewById(R.id.dont_restore_indicator);
		
		mRestoreTitle = (TextView) findViewById(R.id.restore_title);
		mDontRestoreTitle = (TextView) findViewById(R.id.dont_restore_title);
		
		mSummary = (TextView) findViewById(R.id.cloud_app_restore_summary);
		
		mQueryContentLayout = (LinearLayout) findViewById(R.id.query_content);
		mEmptyLoadingLayout = (LinearLayout) findViewById(R.id.empty_loading);
		// Kept INVISIBLE rather than GONE until message 2 or message 3 reveals it in place of the
		// loading layout.
		mQueryContentLayout.setVisibility(View.INVISIBLE);
		
		mRestore = (LinearLayout) findViewById(R.id.restore);
		mRestore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mNeedRestore = true;
				updateIndicator();
			}
		});
		
		mDontRestore = (LinearLayout) findViewById(R.id.dont_restore);
		mDontRestore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mNeedRestore = false;
				updateIndicator();
			}
		});
		
		enableCloudAppBackup();
		
		doBindService(this);
		
		updateIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Does nothing when finish() has already unbound, because doUnbindService checks mService
		// first.
		doUnbindService(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1 && resultCode == RESULT_OK){
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void finish() {
		// The result is OK on every exit path, whatever the user chose.
		setResult(RESULT_OK);
		trySyncAll();
		doUnbindService(this);
		super.finish();
	}
	
	void trySyncAll(){
		if(mService != null)
			mService.trySyncAll(true);
	}
	
	@Override
	public void onBackPressed() {
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only when the binder is CloudAppService's local binder, which means
			// the service runs in this process.
			mService = ((CloudAppService.LocalBinder) service).getService();
			
			mHandler.sendEmptyMessage(1);
			// 15000 ms is 15 seconds. The timeout is removed in asyncCheckData if a result arrives
			// first.
			mHandler.sendEmptyMessageDelayed(3, 15000);
			cancelAllSync();
			
			Log.i(TAG, "service bounded ");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			
			Log.i(TAG, "service unbounded ");
		}
	};
	
	void doBindService(Context context) {
		Intent intent = new Intent(context, CloudAppService.class);
		context.startService(intent);
		// Flags of 0 leave out BIND_AUTO_CREATE, so the binding relies on the startService call
		// just above having started the service.
		context.bindService(intent, mConnection, 0);
	}

	void doUnbindService(Context context) {
		if (mService != null) {
			context.unbindService(mConnection);
			mService = null;
		}
	}
	
	void asyncCheckData(){
		new Thread() {

            @Override
            public void run() {
            	Boolean ret;
            	// poll until the service reports valid data or the timeout message arrives
            	do {
            		// Returns false while the service is unbound, so polling continues until valid
            		// data is found or the timeout is reached.
            		ret = hasVaildData();
            	} while(!ret && !mIsTimeout);
            	// After a timeout nothing is posted, because message 3 has already shown the
            	// content with a failure summary.
            	if(!mIsTimeout){
            		Log.i(TAG, "cloud app data vaildiation is " + ret);
            		// Removing the pending timeout keeps message 3 from overwriting the summary
            		// after a result arrives.
            		mHandler.removeMessages(3);
            		Message msg = mHandler.obtainMessage(2, ret);
                	mHandler.sendMessage(msg);	           
            	}
            }
        }.start();
	}
	
	private void setRestoreToLastestState(){
		if(mService != null)
			mService.setRestoreToLastestState();
	}
	
	private void enableCloudAppBackup(){
		BackupUtils.setSync(this, true);
	}
	
	private boolean isConnected(){
		return BackupUtils.isConnected(this);
	}
	
	private boolean hasVaildData(){
		// Reads mService once, so the null check and the call use the same reference even if the
		// main thread clears the field meanwhile.
		CloudAppService service = mService;
		return service != null ? service.hasVaildData() : false;
	}
	
	private void cancelAllSync(){
		if(mService != null)
			mService.cancelAllSync();
	}
	
	private void syncForRestoreToLastestState(){
		if(mService != null)
			mService.syncForRestoreToLastestState();
	}
	
	private void showToast(int id){
		Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
	}
	
	// drawable ids below are MIUI framework resources
	@SuppressWarnings("deprecation")
	private void updateIndicator(){

        // Exactly one option shows as selected. Its title gets the selected state (the platform's
        // extra checked state is gone) and the other's is cleared.
        if (mNeedRestore) {
        	Drawable drawable = getResources().getDrawable(100794676);
        	mRestoreIndicator.setBackground(drawable);
        	drawable = getResources().getDrawable(100794672);
        	mDontRestoreIndicator.setBackground(drawable);
        	mRestoreTitle.setSelected(true);
        	mDontRestoreTitle.setSelected(false);
        } else {
        	Drawable drawable = getResources().getDrawable(100794671);
        	mRestoreIndicator.setBackground(drawable);
        	drawable = getResources().getDrawable(100794678);
        	mDontRestoreIndicator.setBackground(drawable);
        	mRestoreTitle.setSelected(false);
        	mDontRestoreTitle.setSelected(true);
        }
    }
}
