/*
 * Lists the backup directories found under the base backup directory, lets the user open one for
 * restore, start a new backup, switch encryption on or off, and delete several backups at once.
 * refreshBackupList reads each subdirectory name from getBackupList and builds a row map for it.
 * It tries getTableFromXml first and falls back to getTableFromDb, then sorts the rows by title in
 * descending order. mBackupList is shared by the adapter, the click handler and the delete task,
 * and row positions index it directly. Refresh runs when the activity is created, on every resume
 * through onStatusChanged, on SD card status changes, and after a batch delete. onActivityCreated
 * must create the adapter before its first refresh, because refreshing notifies that adapter.
 */
package com.miui.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.backup.AppInitializer;
import com.miui.backup.BackupDescript;
import com.miui.backup.BackupItemDescript;
import com.miui.backup.BackupUtils;
import com.miui.backup.Customization;
import com.miui.backup.DbAdapter;
import com.miui.backup.R;
import com.miui.backup.SysUtils;
import com.miui.backup.auto.AutoBackupActivity;
import com.miui.backup.winzipaes.EnableEncryptActivity;
import com.miui.backup.winzipaes.EncryptPassword;
import com.miui.milk.util.AccountUtil;
import com.miui.milk.util.SysHelpers;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import miui.app.SDCardMonitor;
import miui.v5.widget.EditableListView;

public class LocalBackupFragment extends ListFragment implements
        AdapterView.OnItemClickListener, SDCardMonitor.SDCardStatusListener {
    /**
     * Option menu ids, added in onPrepareOptionsMenu and dispatched in onOptionsItemSelected.
     */
    private static final int MENU_NEW_BACKUP = 1;
    private static final int MENU_AUTO_BACKUP = 2;
    private static final int MENU_ENABLE_ENCRYPT = 3;
    // menu id outside the app's resource package
    private static final int MENU_BATCH_DELETE = 101384262;

    /**
     * Cached in onCreate and used afterwards for dialogs, intents and the database adapter,
     * including from the delete task's callbacks.
     */
    private Activity mActivity;
    private EditableListView mEditableListView;
    private LinearLayout mBackupBg;
    private ImageView mTitleImage;
    private TextView mSummaryText;
    private ImageButton mEncryptIndicator;

    /**
     * One map per backup directory, with the keys failed, fileName, title, blockSize, summary and
     * encrypt. The same list instance backs the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<Hashtable<String, Object>> mBackupList;
    private BackupAdapter mBackupListAdapter;
    private SDCardMonitor mSdCardMonitor;
    /**
     * Partial wake lock that is acquired only for the duration of a batch delete.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        setHasOptionsMenu(true);
        // Created here and kept for the fragment's lifetime, because the adapter built later holds
        // this exact reference.
        mBackupList = new ArrayList<Hashtable<String, Object>>();
        mSdCardMonitor = SDCardMonitor.getSDCardMonitor(mActivity);
        PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while directories are deleted with the screen off.
        // The class name serves as the lock tag.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

        AppInitializer appInit = AppInitializer.getInstance();
        // Application setup runs before any backup directory is listed.
        appInit.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        // ListFragment requires this layout to contain a list with the id android.R.id.list.
        View view = inflater.inflate(R.layout.local_backup_main, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        mBackupBg = (LinearLayout) view.findViewById(R.id.backup_bg);
        mTitleImage = (ImageView) view.findViewById(R.id.title_image);
        mSummaryText = (TextView) view.findViewById(R.id.summary);
        final Button newBackup = (Button) view.findViewById(R.id.bakcup_new_backup);
        newBackup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                newBackup();

            }
        });
        mEncryptIndicator = (ImageButton) view.findViewById(R.id.bakcup_start_encrypt);
        mEncryptIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Encrypt();
                
            }
        });

        // The cast requires that list in the layout to be an EditableListView.
        mEditableListView = (EditableListView) getListView();
        mEditableListView.setOnItemClickListener(this);
        // Multiple modal choice makes a long press start an action mode, and ModeCallback supplies
        // that mode's menu.
        mEditableListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        ModeCallback modeCallBack = new ModeCallback(mEditableListView);
        mEditableListView.setMultiChoiceModeListener(modeCallBack);

        // The from/to arrays bind the title and summary keys of each map. BackupAdapter.getView
        // then replaces the bound title with a display name.
        mBackupListAdapter = new BackupAdapter(mActivity,
                mBackupList,
                R.layout.local_backup_item,
                new String[] { "title", "summary" },
                new int[] { android.R.id.title, android.R.id.summary });

        mEditableListView.setAdapter(mBackupListAdapter);

        // First fill of the list. The adapter must already exist because refreshBackupList calls
        // notifyDataSetChanged on it.
        refreshBackupList();
    }

    private void enableEncrypt() {
        // Enabling requires a network connection. Without one, only a toast appears and no screen
        // is started.
        if (!SysHelpers.isNetworkAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(mActivity, EnableEncryptActivity.class);
        intent.putExtra("enable_encrypt", true);
        // Request code 100 is matched in onActivityResult to recognise the result of this screen.
        startActivityForResult(intent, 100);

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the enable flow shows the confirmation. The lock indicator
        // itself is refreshed in onResume when the fragment returns.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.already_enable_encrypt)
                            .setMessage(R.string.enable_encrypt_summery2)
                            .setNeutralButton(R.string.enable_encrypt_ok, null)
                            .create().show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered here and removed in onPause, so SD card callbacks arrive only
        // while the fragment is resumed.
        mSdCardMonitor.addListener(this);

        // refresh view
        onStatusChanged(true);
        // Re-reads the stored encryption setting, so a change made on another screen shows once
        // this fragment resumes.
        updateEncryptIndicator();
    }
    
    private void updateEncryptIndicator() {
        // Lock icon when encryption is enabled, unlock icon otherwise.
        if (EncryptPassword.isEnableEncrypt(mActivity)) {
            mEncryptIndicator.setImageResource(R.drawable.backup_lock);
        } else {
            mEncryptIndicator.setImageResource(R.drawable.backup_unlock);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSdCardMonitor.removeListener(this);
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is rebuilt from scratch each time it is prepared, for example after
        // invalidateOptionsMenu in onStatusChanged. Without clearing, the items would be added
        // again on every pass.
        menu.clear ();
        // Without an available SD card, all three items are added but disabled.
        boolean isSdcardAvailable = SDCardMonitor.isSdCardAvailable();
        MenuItem newItem = menu.add(Menu.NONE, MENU_NEW_BACKUP, Menu.NONE, R.string.button_backup);
        newItem.setEnabled(isSdcardAvailable);

        newItem = menu.add(Menu.NONE, MENU_AUTO_BACKUP, Menu.NONE, R.string.auto_backup_setting);
        newItem.setEnabled(isSdcardAvailable);

        // The title names the action the item would perform: disable when encryption is on, enable
        // when it is off.
        int encryptTitle = R.string.enable_encrypt_title;
        if (EncryptPassword.isEnableEncrypt(mActivity)) {
            encryptTitle = R.string.disable_encrypt_title;
        }
        newItem = menu.add(Menu.NONE, MENU_ENABLE_ENCRYPT, Menu.NONE, encryptTitle);
        newItem.setEnabled(isSdcardAvailable);
    }

    /**
     * Returns true only when the account flow was started instead of the backup screen.
     * onOptionsItemSelected passes this value through, so opening the backup screen returns false
     * from that handler.
     */
    private boolean newBackup() {
        boolean isAddAccountAction = false;
        // an encrypted backup needs a Xiaomi account
        if (TextUtils.isEmpty(EncryptPassword.getXiaomiAccount(mActivity))
                && EncryptPassword.isEnableEncrypt(mActivity)) {
            // When encryption is on but no account is stored, the account screen opens and the
            // backup selection screen is not started.
            AccountUtil.addAccount(mActivity, null);
            isAddAccountAction = true;
        } else {
            Intent intent = new Intent(mActivity, BackupSelectActivity.class);
            startActivity(intent);
        }

        return isAddAccountAction;
    }
    
    /**
     * Switches the encryption setting. Disabling is stored immediately, while enabling goes
     * through enableEncrypt, which may stop at the network check. The indicator is read again
     * right away, and onResume refreshes it after the enable screen returns.
     */
    private void Encrypt() {
        if (EncryptPassword.isEnableEncrypt(mActivity)) {
            EncryptPassword.enableEncrypt(mActivity, false);
        } else {
            enableEncrypt();
        }
        updateEncryptIndicator();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case MENU_NEW_BACKUP:
                return newBackup();

            case MENU_AUTO_BACKUP:
                startActivity(new Intent(mActivity, AutoBackupActivity.class));
                return true;

            case MENU_ENABLE_ENCRYPT:
                Encrypt();
                return true;

            default:
                // Unknown ids return false so other handlers can process them.
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mBackupList directly because the adapter is backed by that list.
        Hashtable<String, Object> item = mBackupList.get(position);

        // A failed backup cannot be restored, so it only shows an error dialog.
        boolean isFailed = (Boolean) item.get("failed");
        if (!isFailed) {
            Intent intent = new Intent(mActivity, RestoreSelectActivity.class);

            // The restore screen receives the directory name and its size in bytes as computed
            // during the refresh.
            intent.putExtra("ext_backup",
                    (String) item.get("fileName"));
            intent.putExtra("ext_size",
                    (Long) item.get("blockSize"));

            startActivity(intent);

        } else {
            AlertDialog confirm = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.backup_error)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage(R.string.delete_failed_backup_confirm)
                    .setNeutralButton(R.string.button_ok, null)
                    .create();
            confirm.show();
        }

    }

    @Override
    public void onStatusChanged(boolean mount) {
        // The mount argument is not used. refreshBackupList and the lines below query the card
        // state themselves.
        refreshBackupList();

        if (SDCardMonitor.isSdCardAvailable()) {
            mSummaryText.setText(R.string.backup_empty_info);
        } else {
            // string resource outside the app's resource package
            mSummaryText.setText(101450150);
        }
        // Triggers onPrepareOptionsMenu again, so the enabled state of the items follows the card
        // state.
        mActivity.invalidateOptionsMenu();
    }

    private String convertOldTitle(String title) {
        String ret = title;
        try {
            int lastIndex = title.length() - 1;
            if (Character.isDigit(title.charAt(lastIndex))) {
                return ret;
            }

            StringBuilder titleBuilder = new StringBuilder();
            int dateField = 0;
            for (int i = 0; i < lastIndex; ++i) {
                char ch = title.charAt(i);
                // the third separator becomes '_', all others '-'
                if (!Character.isDigit(ch)) {
                    // The post-increment makes only the third non-digit (field index 2) become
                    // '_'. Every other non-digit becomes '-'.
                    if (dateField++ == 2) {
                        titleBuilder.append("_");
                    } else {
                        titleBuilder.append("-");
                    }
                } else {
                    titleBuilder.append(ch);
                }

            }
            ret = titleBuilder.toString();
        } catch (Exception e) {
            // nothing to do
        }

        return ret;

    }

    private String getSummary(String fileName,
            long blockSize,
            int systemAppCount,
            int userAppCount) {

        // Decimal units with integer division. For example, 1,500,000 bytes gives 1 MB, which is
        // not greater than 1, so the text is "1500KB:". 2,500,000 bytes gives "2MB:".
        long blockSizeMb = blockSize / (1000 * 1000);
        long blockSizeKb = blockSize / 1000;
        String summary;
        if (blockSizeMb > 1) {
            summary = blockSizeMb + "MB:";
        } else {
            summary = blockSizeKb + "KB:";
        }

        // Counts are appended only when positive, so a backup with no items shows just the size
        // part.
        if (systemAppCount > 0) {
            summary += systemAppCount + getString(R.string.backup_items_sysdata_tailer);
        }

        if (userAppCount > 0) {
            summary += userAppCount + getString(R.string.backup_items_app_tailer);
        }
        // A directory name with the auto_backup prefix adds the auto-backup label.
        if (fileName.startsWith("auto_backup")) {
            summary += "," + getString(R.string.auto_backup);
        }

        return summary;
    }

    /**
     * Fallback for directories without descriptor data. BackupUtils.getProgress returning 2 drops
     * the directory entirely, and returning 1 makes the row failed. A missing or empty
     * backup_config.db (null counts) also makes the row failed.
     */
    private Hashtable<String, Object> getTableFromDb(String fileName) {
        File lDir = new File(Customization.BACKUP_BASE_DIR, fileName);

        int progress = BackupUtils.getProgress(lDir);

        if (progress == 2) {
            return null;
        }

        Hashtable<String, Object> retTable = new Hashtable<String, Object>();

        String titleDate = convertOldTitle(fileName);
        boolean hasError = false;
        if (progress == 1) {
            hasError = true;
        }

        int[] itemCounts = null;
        if (!hasError) {
            itemCounts = getItemsCounts(lDir);
            if (itemCounts == null) {
                hasError = true;
            }
        }
        // The size on disk is measured for failed rows too. Their summary ignores it.
        long blockSize = SysUtils.getFileSize(lDir);

        String summary = getString(R.string.backup_failed);
        if (!hasError) {
            summary = getSummary(fileName,
                    blockSize,
                    itemCounts[0],
                    itemCounts[1]);
        }

        retTable.put("failed", hasError);
        retTable.put("fileName", fileName);
        retTable.put("title", titleDate);
        retTable.put("blockSize", blockSize);
        retTable.put("summary", summary);
        // Rows built from the database are never marked encrypted, so they never show the lock
        // icon.
        retTable.put("encrypt", false);

        return retTable;
    }

    /**
     * Reads the backup-level descriptor first. If that fails, it sums the per-item XML files in
     * the descript subdirectory. It returns null when neither source exists, which makes the
     * caller try getTableFromDb.
     */
    private Hashtable<String, Object> getTableFromXml(String fileName) {
        File backupDir = new File(Customization.BACKUP_BASE_DIR, fileName);
        File descriptDir = new File(backupDir, "descript");

        // load descript information
        BackupDescript backupDescript = new BackupDescript();
        boolean hasDescriptInfo = backupDescript.readBackup(backupDir);

        String titleDate = fileName;
        boolean hasEncrypt = false;
        long blockSize = 0;
        int systemAppCount = 0;
        int userAppCount = 0;
        if (hasDescriptInfo) {
            titleDate = backupDescript.mDate;

            // A malformed number throws NumberFormatException. refreshBackupList catches it and
            // skips this directory without trying the database fallback.
            blockSize = Long.valueOf(backupDescript.mSize);
            systemAppCount = Integer.valueOf(backupDescript.mSysAppCount);
            userAppCount = Integer.valueOf(backupDescript.mApkCount);
            hasEncrypt = backupDescript.mHasEncrypt;
        } else {
            if (descriptDir.exists()) {
                // listFiles returns null for a non-directory or on an I/O error. An empty array
                // still counts as descriptor info and yields a row with zero size and zero counts.
                File[] xmlFiles = descriptDir.listFiles();
                if (xmlFiles != null) {
                    hasDescriptInfo = true;
                    for (File xmlFile : xmlFiles) {
                        BackupItemDescript appItem = new BackupItemDescript();
                        appItem.read(xmlFile);

                        blockSize += Long.valueOf(appItem.mSize);
                        // Type 1 counts as a user app and every other type as a system app, the
                        // same split that getItemsCounts uses for appType.
                        if (appItem.getType() == 1) {
                            userAppCount++;
                        } else {
                            systemAppCount++;
                        }
                    }
                }
            }
        }

        if (!hasDescriptInfo) {
            return null;
        }

        Hashtable<String, Object> retTable = new Hashtable<String, Object>();

        retTable.put("failed", false);
        retTable.put("fileName", fileName);
        retTable.put("title", titleDate);
        retTable.put("blockSize", blockSize);
        String summary = getSummary(fileName, blockSize, systemAppCount, userAppCount);

        retTable.put("summary", summary);
        retTable.put("encrypt", hasEncrypt);

        return retTable;

    }

    private void refreshBackupList() {
        try {
            // Cleared before the card check, so an unavailable card leaves an empty list in the
            // adapter.
            mBackupList.clear();

            if (!SDCardMonitor.isSdCardAvailable()) {
                mBackupListAdapter.notifyDataSetChanged();
                return;
            }

            List<String> listContent = getBackupList();

            Hashtable<String, Object> retTable;
            for (int i = 0; i < listContent.size(); i++) {
                String fileName = listContent.get(i);

                // The catch covers one directory only, so a malformed entry drops just its own
                // row.
                try {
                    retTable = getTableFromXml(fileName);
                    if (retTable == null) {
                        retTable = getTableFromDb(fileName);
                    }

                    if (retTable != null) {
                        mBackupList.add(retTable);
                    }
                } catch (NumberFormatException e) {
                    // do nothing
                }

            }
            // After sorting, the first row is the newest by title. It gets the "recently" tail
            // unless it failed.
            if (mBackupList.size() > 0) {
                Collections.sort(mBackupList, mSortDescComparator);
                Hashtable<String, Object> blockWrapper = mBackupList.get(0);
                boolean hasError = (Boolean) blockWrapper.get("failed");
                if (!hasError) {
                    String summary = (String) blockWrapper.get("summary");
                    blockWrapper.put("summary", summary + getString(R.string.backup_recently));
                }
            }

        } catch (SQLException e) {
            // A database error drops every row, not only the failing directory.
            mBackupList.clear();
        }

        mBackupListAdapter.notifyDataSetChanged();
        if (mBackupList.size() > 0) {
            // The background image shows whether any backup row exists, failed rows included.
            mBackupBg.setBackgroundResource(R.drawable.backuped_bg);
        } else {
            mBackupBg.setBackgroundResource(R.drawable.unbackuped_bg);
        }
    }

    /**
     * Sorts titles in descending order using the default locale's collator, by negating its
     * result. For example, "12-34-56_79" comes before "12-34-56_78". Every title stored by the
     * table builders is a String, which the collator's Object overload requires.
     */
    private Comparator<Hashtable<String, Object>> mSortDescComparator = new Comparator<Hashtable<String, Object>>() {
        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();

        @Override
        public int compare(Hashtable<String, Object> object1, Hashtable<String, Object> object2) {
            return -collator.compare(object1.get("title"), object2.get("title"));
        }
    };

    /**
     * Only subdirectories with non-empty names are returned. A missing or unreadable base
     * directory makes listFiles return null, which yields an empty list.
     */
    private List<String> getBackupList() {
        List<String> fileList = new ArrayList<String>();

        File[] fileArray = Customization.BACKUP_BASE_DIR.listFiles();

        if (fileArray != null) {
            for (File file : fileArray) {
                if (file.isDirectory()) {
                    String fileName = file.getName();
                    if (!TextUtils.isEmpty(fileName)) {
                        fileList.add(fileName);
                    }
                }
            }
        }

        return fileList;
    }

    /**
     * Returns {system count, user count} from the appType column. It returns null when the
     * database file is absent or has no rows. An exception during reading is swallowed, and the
     * counts gathered so far are returned, or null if none were.
     */
    private int[] getItemsCounts(File root) {
        int[] ret = null;

        File restoreDbFile = new File(root, "backup_config.db");
        if (restoreDbFile.exists()) {
            DbAdapter dbAdapter = new DbAdapter(mActivity, restoreDbFile.getPath());
            Cursor cursor = null;
            try {
                dbAdapter.open();
                cursor = dbAdapter.fetchAllApps();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (ret == null) {
                            // The array is allocated on the first row only, so an empty table
                            // leaves the result null and getTableFromDb marks the row failed.
                            ret = new int[] { 0, 0 };
                        }
                        int appType = cursor.getInt(cursor.getColumnIndexOrThrow("appType"));

                        if (appType == 1) {
                            ret[1]++; // user app count
                        } else {
                            ret[0]++; // system app count
                        }

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                // do nothing
            } finally {

                // Both the cursor and the database are closed on every path, whether or not
                // reading succeeded.
                if (cursor != null) {
                    cursor.close();
                }

                if (dbAdapter != null) {
                    dbAdapter.close();
                }
            }
        }

        return ret;
    }

    /**
     * Item ids equal positions and are declared stable. getCheckedItemIds therefore returns
     * positions, which BatchDeleteBackupTask uses as indexes into mBackupList.
     */
    private class BackupAdapter extends
            SimpleAdapter {

        public BackupAdapter(Context context,
                List<? extends Map<String, ?>> data,
                int resource,
                String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the title and summary texts. The lines below then adjust icons,
            // the title and the summary style.
            View item = super.getView(position, convertView, parent);
            Hashtable<String, Object> backupItem = mBackupList.get(position);

            TextView title = (TextView) item.findViewById(android.R.id.title);
            TextView summary = (TextView) item.findViewById(android.R.id.summary);

            ImageView targetImage = (ImageView) item.findViewById(R.id.targetImage);
            ImageView arrowImage = (ImageView) item.findViewById(R.id.arrowImage);

            // In action mode, both the lock icon and the arrow are hidden, whatever the row's
            // encryption state.
            boolean isActionMode = mEditableListView.isInActionMode();
            if (isActionMode) {
                targetImage.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
            } else {
                arrowImage.setVisibility(View.VISIBLE);
                boolean isEncrypt = (Boolean) backupItem.get("encrypt");
                if (!isEncrypt) {
                    targetImage.setVisibility(View.GONE);
                } else {
                    targetImage.setVisibility(View.VISIBLE);
                }
            }
            String titleStr = (String) backupItem.get("title");
            try {
                // Shows the name BackupUtils derives from the title. If that throws, the raw title
                // stays.
                titleStr = BackupUtils.getShowNameFromFileName(mActivity, titleStr);
            } catch (Exception e) {
                // do nothing
            }

            title.setText(titleStr);

            // set color and tailer string
            boolean isFailed = (Boolean) backupItem.get("failed");
            // Non-failed rows have their text appearance reset, because a recycled convertView may
            // still carry the red color of a failed row.
            if (!isFailed) {
                // style resource outside the app's resource package
                summary.setTextAppearance(getActivity(), 101515300);
            } else {
                summary.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }

            return item;
        }

    }

    /**
     * onPreExecute acquires the wake lock and shows a progress dialog that cannot be cancelled.
     * doInBackground deletes the checked directories. onPostExecute dismisses the dialog, releases
     * the lock, ends the action mode and refreshes the list.
     */
    private class BatchDeleteBackupTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mDeleteProgressDialog;
        private long[] mCheckedIds;
        private ActionMode mActionMode;

        public BatchDeleteBackupTask(ActionMode actionMode, long[] checkedIds) {
            super();

            this.mCheckedIds = checkedIds;
            this.mActionMode = actionMode;
        }

        @Override
        protected void onPreExecute() {
            try {
                mWakeLock.acquire();
                mDeleteProgressDialog = ProgressDialog.show(mActivity, "",
                        getString(R.string.delete_backup_process), false, false);
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<File> deleteDirList = new ArrayList<File>();
            Hashtable<String, Object> backupItem;
            // Directory names are resolved from the positions before anything is deleted, so every
            // lookup sees the list as it stood when the items were checked.
            for (int i = 0; i < mCheckedIds.length; i++) {
                backupItem = mBackupList.get((int) mCheckedIds[i]);
                String backupName = (String) backupItem.get("fileName");
                File backupDir = new File(Customization.BACKUP_BASE_DIR, backupName);
                deleteDirList.add(backupDir);
            }

            for (File file : deleteDirList) {
                SysUtils.deleteDir(file);
            }

            mCheckedIds = null;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mDeleteProgressDialog != null) {
                    mDeleteProgressDialog.dismiss();
                }
                // Releasing a wake lock that is not held throws, so this check covers the case
                // where acquire failed in onPreExecute.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                // Ending the action mode restores the normal row icons before the list is rebuilt.
                mActionMode.finish();

                // Rebuilding from disk removes the deleted directories from the list and re-sorts
                // the rest.
                refreshBackupList();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Supplies the action-mode menu for multi-selection and handles its actions.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private EditableListView mListView;

        public ModeCallback(EditableListView listView) {
            super();
            this.mListView = listView;
        }

        private void checkAll(boolean checkAll) {
            if (checkAll) {
                mListView.checkAll();
            } else {
                mListView.uncheckAll();
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // button1 ends the action mode. button2 checks every row, or unchecks them all
                // when all are already checked.
                case android.R.id.button1:
                    mode.finish();
                    break;

                case android.R.id.button2:
                    checkAll(!mListView.isAllChecked());
                    break;

                case MENU_BATCH_DELETE:
                    // These ids are row positions, because BackupAdapter returns the position as
                    // the id.
                    final long[] checkedIds = mEditableListView.getCheckedItemIds();

                    // When nothing is checked, the delete action does nothing.
                    if (checkedIds != null && checkedIds.length > 0) {
                        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.delete)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setMessage(getString(R.string.batch_delete_backup_confirm, checkedIds.length))
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The mode is handed to the task so that it can finish the
                                        // mode after deleting.
                                        new BatchDeleteBackupTask(mode, checkedIds).execute();
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, null)
                                .create();
                        dialog.show();
                    }
                    break;

                default:
                    break;
            }

            // Returns true for every item, including unknown ids, so each click is treated as
            // handled.
            return true;
        }

        /**
         * Adds the single batch-delete item, always shown as an action.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // title and icon resources outside the app's resource package
            MenuItem item = menu.add(Menu.NONE, MENU_BATCH_DELETE, Menu.NONE, 101450031);
            item.setIcon(100794701)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * Rows change only with the action mode itself, not with individual check changes, so
         * nothing is done here.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }
}
