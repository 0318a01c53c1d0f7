/*
 * Lists the backup directories found under the configured base directory, one row per directory
 * whose name parses as a millisecond timestamp. From that list the user can open a backup for
 * restore, start a new backup, or delete backups one at a time or in batches. prepareBackupList
 * fills mBackupList in place, and BackupAdapter, built once over that same list, draws it; every
 * change ends in refreshDataSetChanged, so the rows and the title panel stay in step. Deletion
 * runs in AsyncTasks that show progress dialog 4. Dialog 3 confirms a single row chosen by long
 * press, and dialog 5 confirms the rows checked in batch mode, while BackupService is started and
 * bound for the activity's lifetime.
 */
package com.miui.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.miui.backup.AppInitializer;
import com.miui.backup.BackupService;
import com.miui.backup.Customization;
import com.miui.backup.DbAdapter;
import com.miui.backup.R;
import com.miui.backup.SysUtils;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LocalBackupMain extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Backup root read by the listing, the size lookup and both delete tasks; it is set in
     * setContentBaseDir, which must run before setBackupList scans it.
     */
    protected File CONTENT_BASE_DIR;
    /**
     * Suffixes loaded from resources and appended after the system-data and app counts in each row
     * summary.
     */
    protected String SYSDATA_SUMMARY_TAILER;
    protected String APP_SUMMARY_TAILER;

    /**
     * Row data shared with BackupAdapter: each Hashtable holds fileName, title, summary, blockSize
     * and checked. It is cleared and refilled, never reassigned, so the adapter keeps pointing at
     * the current rows.
     */
    protected List<Hashtable<String, Object>> mBackupList = new ArrayList<Hashtable<String, Object>>();
    protected BackupAdapter mBackupListAdapter;
    /**
     * Title of the row chosen by long press, placed in front of the confirm text of dialog 3.
     */
    protected String mDelDisplayName;
    /**
     * Directory name of the row chosen by long press; DeleteBackupTask removes CONTENT_BASE_DIR
     * joined with this name.
     */
    protected String mDeleteBackupName;
    /**
     * Turns a millisecond directory name into the row title.
     */
    protected SimpleDateFormat mFormatter = new SimpleDateFormat("dd MM yyyy HH:mm:ss");

    /**
     * Kept so both delete tasks can dismiss dialog 4; managed dialogs are created once per id and
     * reused, so this stays the shown instance.
     */
    protected ProgressDialog deleteProgressDialog = null;

    /**
     * Number of rows whose checked flag is true; Done opens the batch confirm only when it is
     * above zero, and resetBackupChecked sets it back to 0.
     */
    public int mCheckCount = 0; // 记录批量删除时选中的项的个数
    private LinearLayout mTitlePanel;
    private View mBatchDeletePanel;

    /**
     * Negates locale collation so names sort in descending order; with equal-length digit names
     * the newest backup comes first, which is the row that gets the recent suffix.
     */
    private Comparator<String> mSortDescComparator = new Comparator<String>() {
        RuleBasedCollator collator = (RuleBasedCollator)Collator.getInstance();

        public int compare(String object1, String object2) {
            return- collator.compare(object1, object2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without mounted external storage the backups cannot be read, so a toast is shown and the
        // activity is asked to finish.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), R.string.sdcard_unmounted, Toast.LENGTH_SHORT).show();
            finish();
        }
        AppInitializer appInit = AppInitializer.getInstance(this);
        appInit.init();
        // initialize the local base dir.
        setContentBaseDir();
        setContentView(R.layout.local_backup_main);
        mTitlePanel = (LinearLayout) findViewById(R.id.title_panel);
        ListView lv = getListView();
        // Single-row deletion comes through mDeleteModeListener on a long press, which records the
        // row and shows dialog 3.
        lv.setOnItemLongClickListener(mDeleteModeListener);
        // The batch panel's Done and Cancel buttons share onClick with the new-backup button.
        mBatchDeletePanel = findViewById(R.id.batch_delete_panel);
        mBatchDeletePanel.findViewById(R.id.btn_done).setOnClickListener(this);
        mBatchDeletePanel.findViewById(R.id.btn_cancel).setOnClickListener(this);
        Button backup = (Button) findViewById(R.id.newBackup);
        // Hidden in the layout, whose other page has its own new-backup button.
        backup.setVisibility(View.VISIBLE);
        backup.setOnClickListener(this);
        // A plain tap either opens a restore or toggles a check, depending on batch mode.
        lv.setOnItemClickListener(this);
        // Builds the rows and the adapter once; later updates go through refreshBackupList.
        setBackupList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds with the application context, so unbinding must use that same context, which
        // onDestroy passes.
        doBindService(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans on every resume so backups made or removed in other screens show up; on first
        // launch this repeats the scan done in onCreate.
        refreshBackupList();
    }

    @Override
    protected void onDestroy() {
        doUnbindService(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the batch-delete item appears only while at
        // least one backup row exists.
        menu.clear();
        if (mBackupList.size() > 0) {
            menu.add(0, 1, 0, R.string.menu_patch_delete).setIcon(android.R.drawable.ic_menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // Item 1 enters batch mode and returns false; every other item id returns true.
        case 1:
            showBatchDeletePanel(true);
            result = false;
            break;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Dialog 3 confirms deleting the row recorded by the long-press listener; the message set
        // here is only used when the dialog is first built.
        case 3:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_backup)
                    .setMessage(mDelDisplayName + getResources().getString(R.string.delete_backup_confirm))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new DeleteBackupTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create();
            break;
        // Dialog 4 is the non-cancelable progress dialog that both delete tasks show while they
        // run.
        case 4:
            // show delete progress dialog
            deleteProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.delete_backup_process), false);
            deleteProgressDialog.setCancelable(false);
            dialog = deleteProgressDialog;
            break;
        case 5:
            // show batch delete confirm dialog
            dialog = new AlertDialog.Builder(this).setTitle(R.string.delete_backup).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.batch_delete_backup_confirm).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The batch task collects the checked rows at the moment it starts.
                            new BatchDeleteBackupTask().execute();
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create();
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        // onCreateDialog builds dialog 3 only once, so the newly chosen row's name must be written
        // into the message each time it is shown.
        case 3:
            ((AlertDialog) dialog).setMessage(mDelDisplayName
                    + getResources().getString(R.string.delete_backup_confirm));
            break;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.newBackup:
            startActivity(new Intent(this, BackupSelectActivity.class));
            break;
        case R.id.btn_done:
            // 删除已选择的备份
            if (mCheckCount > 0) {
                showDialog(5);
            }
            break;
        // Cancel leaves batch mode and clears every check.
        case R.id.btn_cancel:
            showBatchDeletePanel(false);
            break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        // Outside batch mode a tap opens the restore screen, passing the backup's directory name
        // as ext_backup.
        if (!getBatchDeleteMode()) {
            Hashtable<String, Object> hashtable = mBackupList.get(position);
            Intent intent = new Intent(this, RestoreSelectActivity.class);
            intent.putExtra("ext_backup", (String) hashtable.get("fileName"));
            startActivity(intent);
        } else {
            Hashtable<String, Object> hashtable = mBackupList.get(position);
            // In batch mode a tap flips the row's checked flag, moves mCheckCount the same way,
            // then redraws so the checkbox follows.
            if ((Boolean) hashtable.get("checked")) {
                hashtable.put("checked", new Boolean(false));
                minusCheckCount();
            } else {
                hashtable.put("checked", new Boolean(true));
                addCheckCount();
            }
            refreshDataSetChanged();
        }
    }

    /*
     * methods for batch delete
     */
    protected boolean getBatchDeleteMode() {
        return mBackupListAdapter.getBatchDeleteMode();
    }

    protected void addCheckCount() {
        this.mCheckCount++;
    }

    protected void minusCheckCount() {
        this.mCheckCount--;
    }

    /*
     * If the mBackupList is not empty, hide the mTitlePanel
     */
    protected void refreshDataSetChanged() {
        if (mBackupList.size() > 0) {
            mTitlePanel.setVisibility(View.GONE);
        } else {
            mTitlePanel.setVisibility(View.VISIBLE);
        }
        mBackupListAdapter.notifyDataSetChanged();
    }

    protected void setContentBaseDir() {
        CONTENT_BASE_DIR = Customization.BACKUP_BASE_DIR;
        SYSDATA_SUMMARY_TAILER = getResources().getString(
                R.string.backup_items_sysdata_tailer);
        APP_SUMMARY_TAILER = getResources().getString(
                R.string.backup_items_app_tailer);
    }

    /*
     * set the SimpleAdapter of the ListActivity
     */
    protected void setBackupList() {
        // Fills mBackupList before the adapter is built; the from and to arrays bind the title and
        // summary keys to the row's title and summary views.
        prepareBackupList();

        /* Now create an adapter and set it to display using our row */
        mBackupListAdapter = new BackupAdapter(this, mBackupList,
                R.layout.local_backup_item, new String[] {
                        "title",
                        "summary"
                }, new int[] {
                        android.R.id.title, android.R.id.summary
                });
        setListAdapter(mBackupListAdapter);
        refreshDataSetChanged();
    }

    /*
     * prepare data in mBackupList
     * @see #setBackupList
     */
    protected void prepareBackupList() {
        // obtain info from backups to construct the list
        List<String> listContent = getBackupList();
        // Empties the list object the adapter already holds instead of creating a new one.
        mBackupList.clear();
        for (int i = 0; i < listContent.size(); i++) {
            Hashtable<String, Object> table = new Hashtable<String, Object>();
            String fileName = (String) listContent.get(i);
            try {
                // A name that is not a decimal long throws NumberFormatException here and the
                // directory is skipped; the same catch also drops the row if parsing a .size_
                // marker in getFileSize fails.
                String showName = mFormatter.format(new Date(Long.parseLong(fileName)));
                table.put("fileName", fileName);

                File lDir = new File(CONTENT_BASE_DIR, fileName);
                long size = getFileSize(lDir);
                // Integer division truncates: 5,000,000 bytes gives sizeMB 4 and a summary
                // starting "4MB,", while 1,500,000 bytes gives sizeMB 1, which is not above 1, so
                // it shows as "1464KB,".
                long sizeMB = size / 1024 / 1024;
                long sizeKB = size / 1024;
                int[] itemCounts = getItemsCounts(lDir);

                table.put("blockSize", new Long(size));

                table.put("title", showName);
                String summary;
                if (sizeMB > 1) {
                    summary = sizeMB + "MB,";
                } else {
                    summary = sizeKB + "KB,";
                }

                if (itemCounts[0] > 0) {
                    summary += itemCounts[0] + SYSDATA_SUMMARY_TAILER;
                }

                // The comma goes in only when a system-data count was written first; for example,
                // counts 3 and 2 give "3", the system suffix, ",2" and the app suffix.
                if (itemCounts[1] > 0) {
                    summary += (itemCounts[0] > 0 ? "," : "") + itemCounts[1] + APP_SUMMARY_TAILER;
                }

                // i indexes the sorted name list, so only the first name gets the recent suffix;
                // if that name is skipped as non-numeric, no row gets it.
                if (i == 0) {
                    table.put("summary", summary
                            + getResources().getString(R.string.backup_recently));
                } else {
                    table.put("summary", summary);
                }

                /* 批量删除备份时，用来判断该项是否选中
                */
                table.put("checked", new Boolean(false));
                
            } catch (NumberFormatException nfe) {
                // not a backup directory; skip it
                continue;
            }
            mBackupList.add(table);
        }
    }

    /*
     * get all the file names in $CONTENT_BASE_DIR, sorted in descending order;
     * the names are the backup dates in milliseconds
     * @see Date#getTime()
     */
    protected List<String> getBackupList() {
        List<String> fileList = new ArrayList<String>();

        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // list empty; only subdirectories are kept.
        File[] contents = CONTENT_BASE_DIR.listFiles();
        if (contents != null) {
            for (File file : contents) {
                if (file.isDirectory()) {
                    String fileName = file.getName();
                    if (fileName != null) {
                        fileList.add(fileName);
                    }
                }
            }
        }

        Collections.sort(fileList, mSortDescComparator);
        return fileList;
    }

    /**
     * Takes the largest n among files named n.size_, so 2048.size_ and 1048576.size_ give 1048576.
     * With no such file, or a largest value of 0, it asks SysUtils.countFileSize for the directory
     * instead.
     */
    private long getFileSize(File root) {
        File[] contents = root.listFiles();
        long filesize;
        if (contents != null) {
            filesize = 0;
            for (File file : contents) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".size_")) {
                        long newsize = Long.parseLong(fileName.substring(0, fileName
                                .lastIndexOf(".size_")));
                        if (filesize < newsize) {
                            filesize = newsize;
                        }
                    }
                }
            }
            if (filesize > 0) {
                return filesize;
            }
        }

        filesize = SysUtils. countFileSize(root);

        return filesize;
    }

    /**
     * Returns {system-data count, app count} read from the backup's backup_config.db, where
     * appType 1 counts as an app and any other type as system data; a missing database gives {0,
     * 0}.
     */
    private int[] getItemsCounts(File root) {
        int[] ret = new int[] {
                0, 0
        };
        File restoreDbFile = new File(root, "backup_config.db");
        if (restoreDbFile.exists()) {
            DbAdapter dbAdapter = new DbAdapter(this, restoreDbFile.getPath());
            dbAdapter.open();

            Cursor appsCursor = dbAdapter.fetchAllApps();
            if (appsCursor != null && appsCursor.moveToFirst()) {
                while (!appsCursor.isAfterLast()) {
                    int type = appsCursor.getInt(appsCursor
                            .getColumnIndexOrThrow("appType"));
                    if (type == 1) {
                        ret[1]++;
                    } else {
                        ret[0]++;
                    }
                    appsCursor.moveToNext();
                }
            }
            appsCursor.close();
            if (dbAdapter != null) {
                dbAdapter.close();
            }
        }

        return ret;
    }

    /**
     * Rebuilds the rows in place and redraws; used on resume and after each delete.
     */
    private void refreshBackupList() {
        prepareBackupList();
        refreshDataSetChanged();
    }

    /*
     * show the batch delete panel
     */
    protected void showBatchDeletePanel(boolean isShow) {
        // Entering batch mode swaps the row icons for checkboxes; leaving it also clears every
        // flag and the count, so the next batch starts empty.
        if (isShow) {
            mBatchDeletePanel.setVisibility(View.VISIBLE);
            showDeleteOption(true);
        } else {
            mBatchDeletePanel.setVisibility(View.GONE);
            showDeleteOption(false);

            // cancel previous check options
            resetBackupChecked();
        }
    }

    private void showDeleteOption(boolean isShown) {
        // getView reads this flag for each row, so the redraw is what swaps icon and checkbox.
        mBackupListAdapter.setBatchDeleteMode(isShown);
        refreshDataSetChanged();
    }

    private void resetBackupChecked() {
        for (int i = 0; i < mBackupList.size(); i++) {
            Hashtable<String, Object> item = mBackupList.get(i);
            item.put("checked", new Boolean(false));
        }
        mCheckCount = 0;
    }

    // ------------Bind to BackupService----------------

    private boolean mIsBound = false;
    private BackupService mService = null;

    /**
     * Holds the bound BackupService while connected and clears it when the connection drops.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mService = ((BackupService.LocalBinder) service).getService();
            Log.i("LocalBackupMain", "service bounded ");
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            Log.i("LocalBackupMain", "service unbounded ");
        }
    };

    /**
     * startService keeps the service running apart from the binding, and bindService with flags 0
     * attaches without creating it; mIsBound records whether the bind call succeeded.
     */
    void doBindService(Context context) {
        // Launch Backup Service
        context.startService(new Intent(context, BackupService.class));
        mIsBound = context.bindService(new Intent().setClass(context,
                BackupService.class), mConnection, 0);
    }

    /**
     * Unbinds only after a successful bind, and clears the flag so a second call does nothing.
     */
    void doUnbindService(Context context) {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }

    // -------------delete backup---------------------------

    protected class DeleteBackupTask extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The progress dialog appears on the UI thread before the directory removal starts.
            showDialog(4);
        }

        protected Void doInBackground(Void... params) {
            // Reads mDeleteBackupName when it runs, which is the value the last long press stored.
            File backupDir = new File(CONTENT_BASE_DIR, mDeleteBackupName);
            SysUtils. deleteDir(backupDir);
            return null;
        }

        protected void onPostExecute(Void result) {
            if (deleteProgressDialog != null) {
                deleteProgressDialog.dismiss();
            }
            // Runs on the UI thread: after the progress dialog closes, the rescan drops the
            // deleted row.
            refreshBackupList();
        }
    }

    protected class BatchDeleteBackupTask extends
            AsyncTask<Void, Void, Void> {

        /**
         * Filled on the UI thread in onPreExecute, so the background loop never reads mBackupList.
         */
        private final List<String> mCheckedNames = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            for (int i = 0; i < mBackupList.size(); i++) {
                if ((Boolean) mBackupList.get(i).get("checked")) {
                    mCheckedNames.add((String) mBackupList.get(i).get("fileName"));
                }
            }
            showDialog(4);
        }

        protected Void doInBackground(Void... params) {
            // Deletes every directory whose row was checked when the task started; the rows
            // themselves are replaced by the refresh in onPostExecute.
            for (String backupName : mCheckedNames) {
                File backupDir = new File(CONTENT_BASE_DIR, backupName);
                SysUtils. deleteDir(backupDir);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (deleteProgressDialog != null) {
                deleteProgressDialog.dismiss();
            }
            // Rescans first, then leaves batch mode, which also resets the check flags and
            // mCheckCount.
            refreshBackupList();
            showBatchDeletePanel(false);
        }
    }

    /*
     * Delete mode Listener
     */
    private final AdapterView.OnItemLongClickListener mDeleteModeListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // onPreDelete always allows, so every long press records the row and opens dialog 3;
            // returning true consumes the press, so no plain click follows.
            return onPreDelete(v, position, id) && onDelete(v, position, id);
        }

        public boolean onPreDelete(View v, int position, long id) {
            return true;
        }

        public boolean onDelete(View v, int position, long id) {
            mDelDisplayName = (String) mBackupList.get(position).get("title");
            mDeleteBackupName = (String) mBackupList.get(position).get("fileName");
            showDialog(3);
            return true;
        }

    };

    /**
     * Adds to SimpleAdapter's title and summary binding a position-based background and, per row,
     * either the target image or a checkbox mirroring the row's checked flag.
     */
    protected class BackupAdapter extends SimpleAdapter {

        private boolean mBatchDeleteMode = false;

        public BackupAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // 设置列表背景 (framework drawables for single/top/bottom/middle rows)
            boolean top = (position == 0);
            boolean bot = (position == (getCount() - 1));

            if (top && bot) {
                view.setBackgroundResource(17302749);
            } else if (top) {
                view.setBackgroundResource(17302745);
            } else if (bot) {
                view.setBackgroundResource(17302747);
            } else {
                view.setBackgroundResource(17302746);
            }

            // Reads the flag from mBackupList by position, which lines up with the adapter's rows
            // because both use the same list object.
            Hashtable<String, Object> item = mBackupList.get(position);
            ImageView target = (ImageView) view.findViewById(R.id.targetImage);
            CheckBox cbView = (CheckBox) view.findViewById(R.id.backup_item_check);
            cbView.setChecked((Boolean) item.get("checked"));
            if (mBatchDeleteMode) {
                // The target image may be absent from the row layout, so it is checked for null,
                // while the checkbox is used without a check.
                if (target != null) {
                    target.setVisibility(View.GONE);
                }
                cbView.setVisibility(View.VISIBLE);
            } else {
                cbView.setVisibility(View.GONE);
                if (target != null) {
                    target.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        public void setBatchDeleteMode(boolean batchDeleteMode) {
            mBatchDeleteMode = batchDeleteMode;
        }

        public boolean getBatchDeleteMode() {
            return mBatchDeleteMode;
        }
    }

}
