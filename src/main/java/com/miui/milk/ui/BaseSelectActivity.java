/*
 * Shows a checkable list with one row per entry in Constants.SYSTEM_DATA, labelled from the
 * cloud_data_label string array, and enables the Next button while at least one row is checked.
 * onCreate builds the AppInfo list and adapter, then calls the prepareUI hook that subclasses
 * override, then refreshes the list and the button. Row clicks toggle AppInfo.checked and keep
 * mCheckCount in step; selectAllData sets every row at once. The activity binds to
 * CloudBackupService in onStart and unbinds in onDestroy, so mService stays null until the
 * connection callback runs.
 */
package com.miui.milk.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.milk.common.AppInfo;
import com.miui.milk.common.Constants;
import com.miui.milk.service.CloudBackupService;

import java.util.ArrayList;
import java.util.List;

public class BaseSelectActivity extends ListActivity implements AdapterView.OnItemClickListener{
	protected TextView mTitle;
	protected TextView mSelectPrompt;
	protected ListView mContentsList;
	protected Button	mNextButton;
	protected Button	mCancelButton;
	protected ArrayList<AppInfo> mAppInfos;
	protected CloudBackupService mService;
	
	/**
	 * Labels indexed in parallel with Constants.SYSTEM_DATA, so entry i names data item i; must be
	 * loaded before prepareAdapterItems runs.
	 */
	protected CharSequence[] cloudDataLabel;
	private CharSequence[] appTypeDesc;
	
	/**
	 * True only when bindService reported success, so doUnbindService calls unbindService only for
	 * a binding that exists.
	 */
	private boolean mIsBound;
	/**
	 * Count of rows whose AppInfo.checked is true; onItemClick and selectAllData must both update
	 * it, since notifyNextButton reads only this counter and never rescans the list.
	 */
	private int mCheckCount = 0;
	
	public class AppArrayAdapter extends ArrayAdapter<AppInfo> {
        private final LayoutInflater mInflater;
        private final int mResourceId;
        private final Paint mPaint;

        public AppArrayAdapter(Context context, int resource,
                int textViewResourceId, List<AppInfo> objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResourceId = resource;
            mPaint = new Paint();
            mPaint.setTextSize(15);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = mInflater.inflate(mResourceId, parent, false);

            // A one-item list has a row that is both first and last, which takes the first branch
            // below and gets its own background.
            final boolean first = position == 0;
            final boolean last = position == getCount() - 1;

            // Background resource depends on whether the item is first or last
                if (first && last) {
                	view.setBackgroundResource(17302749);
                } else if (first) {
                	view.setBackgroundResource(17302745);
                } else if (last) {
                	view.setBackgroundResource(17302747);
                } else {
                	view.setBackgroundResource(17302746);
                }
            
            final AppInfo app = getItem(position);

            final TextView appTitle = (TextView) view.findViewById(android.R.id.title);
            final TextView appSummary = (TextView) view.findViewById(android.R.id.summary);
            final CheckBox appCheck = (CheckBox) view.findViewById(android.R.id.checkbox);
            final int maxPic = 180;
            // breakText returns how many leading characters of the name fit within 180 pixels at
            // text size 15; if 10 of 14 characters fit, the title shows those 10 followed by
            // "...".
            final int appLength = mPaint.breakText(app.name, true, maxPic, null);
            if (app.name.length() > appLength) {
                final String title = app.name.substring(0, appLength) + "...";
                appTitle.setText(title);
            } else {
                appTitle.setText(app.name);
            }
            appSummary.setText(app.summary);
            appCheck.setChecked(app.checked);
            return view;
        }

    }
	
	/**
	 * Order matters: appTypeDesc and cloudDataLabel are loaded before prepareAdapterItems reads
	 * them, and changeSelectState runs after prepareUI so that selections a subclass makes there
	 * reach the list and the Next button.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_select_list);
        mTitle = (TextView) findViewById(R.id.title);
        mSelectPrompt = (TextView) findViewById(R.id.selectPrompt);
        mContentsList = getListView();
        mContentsList.setOnItemClickListener(this);  
        mCheckCount = 0;
        appTypeDesc = getResources().getStringArray(R.array.app_type_desc);
        mNextButton = (Button) findViewById(R.id.nextButton);
        mNextButton.setEnabled(false);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();				
			}
		});
        
        cloudDataLabel = getResources().getStringArray(R.array.cloud_data_label);
        prepareAdapterItems();
        prepareUI();
        changeSelectState();
	}
	
	protected void onStart() {
		super.onStart();   
	   	// startService plus a flag-0 bind: the bind only attaches, and startService is what
	   	// creates the service if it is not already running.
	   	doBindService(this);
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onDestroy() {
		doUnbindService(this);
		super.onDestroy();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//The header views are counted.get the item real index first.
		int realIndex = position - ((ListView)parent).getHeaderViewsCount();
		// position counts header views, so with one header a click at position 3 maps to mAppInfos
		// index 2.
		AppInfo appItem = mAppInfos.get(realIndex);
		appItem.checked = !appItem.checked;
		if (appItem.checked) {
			mCheckCount++;
		} else {
			mCheckCount--;
		}
		((AppArrayAdapter)mContentsList.getAdapter()).notifyDataSetChanged();
		notifyNextButton();
	}
	
	/**
	 * Hook for subclasses to set titles, button handlers and initial selection; it runs after the
	 * adapter exists and before the first changeSelectState.
	 */
	protected void prepareUI() {
		return;
	}
	
	/**
	 * Sets every row to the same state and resets mCheckCount to the list size or 0; it does not
	 * redraw, so callers rely on a later changeSelectState. A null list leaves everything
	 * unchanged.
	 */
	protected void selectAllData(boolean select) {
		if (mAppInfos != null) {
            for (int i = 0; i < mAppInfos.size(); i++) {
                final AppInfo info = mAppInfos.get(i);
                info.checked = select;
            }
            mCheckCount = select ? mAppInfos.size():0;
        }
	}
	
	protected void changeSelectState() {
		((AppArrayAdapter)mContentsList.getAdapter()).notifyDataSetChanged();
		notifyNextButton();
	}
	
	protected void prepareAdapterItems() {
		mAppInfos = new ArrayList<AppInfo>();
	    // Every item is given type 2, so prepareSummary always takes that branch for these rows.
	    for(int i=0; i<Constants.SYSTEM_DATA.length; i++){
        	AppInfo app = new AppInfo();
        	app.name = (String) cloudDataLabel[i];
        	app.type = 2;
        	app.packageName = Constants.SYSTEM_DATA[i];
        	prepareSummary(app);
        	mAppInfos.add(app);        	
        }
        final AppArrayAdapter appsAdapter = new AppArrayAdapter(
                this, R.layout.cloud_select_item,android.R.id.title, mAppInfos);
        setListAdapter(appsAdapter);        
	}
	
	/**
	 * Types 0 and 2 take appTypeDesc[0] and type 1 takes appTypeDesc[2]; any other type leaves
	 * display and summary unset.
	 */
	protected void prepareSummary(AppInfo app) {
        switch (app.type) {
            case 0:
                app.display = app.name + appTypeDesc[0];
                app.summary = (String)appTypeDesc[0];
                return;
            case 1:
                app.display = app.name + appTypeDesc[2];
                app.summary = (String)appTypeDesc[2];
                return;
            case 2:
            	app.display = app.name + appTypeDesc[0];
                app.summary = (String)appTypeDesc[0];
                return;
        }
    }
	
	private void notifyNextButton(){
		if(mCheckCount > 0){
			mNextButton.setEnabled(true);
		}else{
			mNextButton.setEnabled(false);
		}
	}
	
    /**
     * The binder is cast to CloudBackupService.LocalBinder, so the service has to run in this
     * process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
        	mService = ((CloudBackupService.LocalBinder)service).getService();
        	Log.i("BaseSelectActivity", "service bounded ");
        }

        public void onServiceDisconnected(ComponentName className) {
        	mService = null;
        	Log.i("BaseSelectActivity", "service unbounded ");
        }
    };

    void doBindService(Context context) {
    	context.startService(new Intent(context, CloudBackupService.class));
    	mIsBound = context.bindService(new Intent().
    			setClass(context, CloudBackupService.class), mConnection, 0);
    }

    void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }  
}
