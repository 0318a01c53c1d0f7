/*
 * Lets the user pick contacts to bring back from a list fetched through CloudBackupService, then
 * hands the chosen ones to the service and opens the progress screen. onStart binds to the
 * service, and each connection runs a FindlostTask. The task fetches an address book on a worker
 * thread, while mCallback records any error status. notifyState then shows either a retry dialog
 * or the rebuilt mContactInfos list. Row clicks and the select-all item flip ContactInfo.checked
 * and keep mCheckCount in step, which drives the menu state. restore sends the checked contacts to
 * runFindlost and passes the returned task id to ProgressPageActivity.
 */
package com.miui.milk.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.R;
import com.miui.milk.common.ContactInfo;
import com.miui.milk.control.callback.AsyncTaskCallback;
import com.miui.milk.model.ContactProtos2;
import com.miui.milk.service.CloudBackupService;
import com.miui.milk.util.SysHelpers;

import java.util.ArrayList;
import java.util.List;

public class FindlostContactSelectActivity extends ListActivity implements AdapterView.OnItemClickListener {
    private CloudBackupService mService;
    private boolean mIsBound;
    private FindlostTask mFindlostTask;
    /**
     * Written by FindlostTask.doInBackground on the worker thread and read by notifyState on the
     * UI thread once onPostExecute runs.
     */
    private ContactProtos2.AddressBook mAddressBook;
    
    private ArrayList<ContactInfo> mContactInfos;
    private TextView mEmptyView;
    /**
     * Count of checked rows, kept by onItemClick and selectAll; comparing it with the list size
     * sets whether restore is enabled and which title the select-all item shows.
     */
    private int mCheckCount = 0;
    private ContactInfoArrayAdapter mContactAdapter;
    
    /**
     * Set by mCallback during the fetch; a value above 0 makes notifyState show an error dialog
     * instead of rebuilding the list.
     */
    private int mExceptionStatus = 0;
    /**
     * Every connection builds and runs a new FindlostTask, so the contact list is fetched each
     * time the service connects.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudBackupService.CloudBinder)service).getService();
            mFindlostTask = new FindlostTask();
            mFindlostTask.execute();
        }
        // With mService null, restore does nothing and doInBackground skips the fetch.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    
    /**
     * Resets the status to 0, then stores the second element as an int only when the first is
     * "EXCEPTION" and a second element exists. {"EXCEPTION"} alone or "SUCCESS" leaves 0, so no
     * error dialog appears; the return value is always 1.
     */
    AsyncTaskCallback mCallback = new AsyncTaskCallback() {
        @Override
        public int run(String[] what) {
            mExceptionStatus = 0;
            if ("EXCEPTION".equals(what[0])) {
                if (what.length > 1) {
                    mExceptionStatus = Integer.parseInt(what[1]);
                }
            } else if ("SUCCESS".equals(what[0])) {}
            return 1;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setHomeButtonEnabled(true);
        
        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setPadding(15, 0, 15, 0);
        
        // The empty view is built in code, hidden until notifyState finds no contacts, and
        // inserted as the first child of the list's parent with centred FrameLayout params.
        mEmptyView = new TextView(this);
        mEmptyView.setTextSize(36);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText(R.string.nothing_searched);
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ViewGroup root = (ViewGroup) listView.getParent();
        root.addView(mEmptyView, 0);
        
        // The adapter is backed by this same list, so clearing or changing it and then calling
        // notifyDataSetChanged updates the rows.
        mContactInfos = new ArrayList<ContactInfo>();
        mContactAdapter = new ContactInfoArrayAdapter(this, R.layout.cloud_select_item,
                android.R.id.title, mContactInfos);
        setListAdapter(mContactAdapter);
    }
    
    /**
     * Does nothing until the service is connected, and only shows a toast while a service task is
     * running. Otherwise it gathers the checked contacts in list order, starts the task, and
     * passes its id as "TASK_ID" before closing this screen.
     */
    private void restore() {
        if (mService != null) {
            if (mService.taskIsRunning()) {
                Toast.makeText(getApplicationContext(),
                        R.string.task_running_hint, Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<ContactProtos2.Contact> contacts = new ArrayList<ContactProtos2.Contact>();
                for (ContactInfo contactInfo : mContactInfos) {
                    if (contactInfo.checked) {
                        contacts.add(contactInfo.contact);
                    }
                }
                long taskId = mService.runFindlost(contacts);
                Intent intent = new Intent(this, ProgressPageActivity.class);
                intent.putExtra("TASK_ID", taskId);
                startActivity(intent);
                finish();
            }
        }
    }
    
    /**
     * Works as a toggle: if fewer than all rows are checked, it checks every row and sets the
     * count to the total; otherwise it clears them all and sets the count to 0. With 2 of 5
     * checked, one press gives 5 and the next gives 0. On an empty list 0 is not below 0, so the
     * clear branch runs.
     */
    private void selectAll() {
        final int total = mContactInfos.size();
        boolean checked = false;
        if (mCheckCount < total) {
            mCheckCount = total;
            checked = true;
        } else {
            mCheckCount = 0;
            checked = false;
        }
        for (int i = 0; i < total; i++) {
            mContactInfos.get(i).checked = checked;
        }
        mContactAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }
    
    /**
     * Rebuilt on each invalidateOptionsMenu call. Restore (Menu.FIRST) is enabled once a row is
     * checked; the toggle (Menu.FIRST + 1) is enabled for a non-empty list and shows select_all
     * until every row is checked, then reverse_all. These ids must match onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.restore);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setEnabled(mCheckCount > 0);
        item = menu.add(Menu.NONE, Menu.FIRST + 1, 0, R.string.select_all);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        final int total = mContactInfos.size();
        item.setEnabled(total > 0);
        item.setTitle(mCheckCount < total ? R.string.select_all : R.string.reverse_all);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Menu.FIRST:
            restore();
            break;
        case Menu.FIRST + 1:
            selectAll();
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        doBindService(this);
    }
    
    @Override
    protected void onDestroy() {
        doUnbindService(this);
        super.onDestroy();
    }
    
    /**
     * Subtracts the header count to turn the list position into an index into mContactInfos, then
     * flips that row and moves the count by one in the same direction.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        position -= ((ListView) parent).getHeaderViewsCount();
        final ContactInfo info = mContactInfos.get(position);
        info.checked = !info.checked;
        if (info.checked) {
            ++mCheckCount;
        } else {
            --mCheckCount;
        }
        mContactAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }
    
    /**
     * Runs on the UI thread after the fetch. On an error it shows a dialog and returns without
     * touching the list, so the earlier rows stay. Retry starts a new task only when none exists
     * or the last one has finished, because an AsyncTask instance can run only once.
     */
    private void notifyState() {
        boolean empty = true;
        if (mExceptionStatus > 0) {
            String error = SysHelpers.getNetworkErrorString(getResources(), mExceptionStatus);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(error)
                    .setCancelable(true)
                    .setPositiveButton(R.string.retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mFindlostTask == null
                                            || mFindlostTask.getStatus() == AsyncTask.Status.FINISHED) {
                                        mFindlostTask = new FindlostTask();
                                        mFindlostTask.execute();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.button_cancel, null).create().show();
            return;
        }
        // A null address book, from a missing service or an empty result, leaves the previous list
        // in place.
        if (mAddressBook != null) {
            // new list, clear all
            mContactInfos.clear();
            ContactInfo contactInfo = null;
            for (ContactProtos2.Contact contactRes : mAddressBook.getContactList()) {
                contactInfo = new ContactInfo();
                contactInfo.contact = contactRes;
                // Uses the first Name entry whose family, middle and given parts join without
                // spaces into a non-empty string, so "A", "" and "B" give "AB". If no entry
                // qualifies, the last joined value stays; with no names at all, name is not set.
                for (ContactProtos2.Name name : contactRes.getNameList()) {
                    contactInfo.name = name.getFamilyName() + name.getMiddleName()
                            + name.getGivenName();
                    if (contactInfo.name != null && contactInfo.name.length() > 0) {
                        break;
                    }
                }
                // Summary is the first non-empty phone value; if none qualifies, the last value
                // stays.
                for (ContactProtos2.Phone phone : contactRes.getPhoneList()) {
                    contactInfo.summary = phone.getValue();
                    if (contactInfo.summary != null && contactInfo.summary.length() > 0) {
                        break;
                    }
                }
                mContactInfos.add(contactInfo);
            }
        }
        if (mContactInfos.size() != 0) {
            empty = false;
        }
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
        mContactAdapter.notifyDataSetChanged();
    }
    
    /**
     * startService runs first because bindService gets flags 0 rather than BIND_AUTO_CREATE, so
     * the binding only attaches to a running service. mIsBound records whether binding succeeded,
     * so doUnbindService unbinds only in that case.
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
     * Inflates a fresh row on every call and fills the title, summary and checkbox from
     * ContactInfo; the checkbox shows the flag that onItemClick flips.
     */
    protected class ContactInfoArrayAdapter extends ArrayAdapter<ContactInfo> {
        private final LayoutInflater mInflater;
        private final int mResourceId;
        
        public ContactInfoArrayAdapter(Context context, int resource,
                int textViewResourceId, List<ContactInfo> objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResourceId = resource;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(mResourceId, parent, false);
            
            ContactInfo info = getItem(position);
            TextView title = (TextView) view.findViewById(android.R.id.title);
            TextView summary = (TextView) view.findViewById(android.R.id.summary);
            CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            
            title.setText(info.name);
            summary.setText(info.summary);
            checkBox.setChecked(info.checked);
            
            return view;
        }
    }

    /**
     * onPreExecute shows an indeterminate, cancelable progress dialog unless one is already up.
     * doInBackground fetches through the service, and onPostExecute dismisses the dialog and calls
     * notifyState. Exceptions thrown around the dialog calls and notifyState are caught and
     * dropped.
     */
    protected class FindlostTask extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog mComputeProgressDialog;
        
        @Override
        protected void onPreExecute() {
            try {
                if (mComputeProgressDialog == null || (!mComputeProgressDialog.isShowing())) {
                    mComputeProgressDialog = ProgressDialog.show(FindlostContactSelectActivity.this,
                            "", getString(R.string.compute_delete_contact_info), true, true);
                }
            } catch (Exception e) {
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the service is gone, mAddressBook keeps its earlier value, and notifyState
            // redraws from that.
            if(mService != null) {
                mAddressBook = mService.getFindlostAddressBook(mCallback);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (mComputeProgressDialog != null && mComputeProgressDialog.isShowing()) {
                    mComputeProgressDialog.dismiss();
                }
                notifyState();
            } catch (Exception e) {
            }
        }
    }
}
