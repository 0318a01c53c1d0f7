/*
 * Drives a single-item cloud restore screen as a small step machine held in mStep. The intent
 * extra cloud_restore_type picks one entry from the account or SIM data tables. The login button
 * or the menu signs in, and the menu's second item advances the step and starts
 * ComputeBackupInfoTask to fetch cloud metadata. refreshUI shows the layout for the current step
 * and, in restore steps, finds the matching cloud resource in the shared CloudBackupInfo data,
 * which then gates the menu and canRestore. Restoring hands the one AppInfo to the base class and
 * leaves.
 */
package com.miui.milk.ui;

import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.backup.BackupUtils;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.milk.common.AppInfo;
import com.miui.milk.model.MetadataProtos;
import com.miui.milk.util.AccountUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudRestoreFragement extends CloudBaseFragment {

    /**
     * Resource type copied from the matched data table entry; refreshUI compares it with each
     * cloud resource's type minus one.
     */
    private int mResourceType;
    private AppInfo mAppInfo;
    /**
     * Cloud resource matched in refreshUI; it stays null until a restore step finds one, and it
     * controls the menu's enabled state and canRestore.
     */
    private MetadataProtos.Resource mRestoreRes;

    private View mGuideLayout;
    private ImageView mGuideImage;

    private TextView mGuideText;

    private TextView mLastBackupInfo;
    private TextView mRestoreType;
    private TextView mRestoreGuide;
    // 0 is login, 1 and 3 are guide, 2 and 4 are restore
    private int mStep;

    /**
     * Set only when the requested type is ADDRESSBOOK, and passed on to the base restore call.
     */
    private boolean mRestoreContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cloud_restore_main, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // mLoginLayout and mLogoutLayout are inherited fields; refreshUI hides all three layouts
        // and then shows one of them.
        mLoginLayout = view.findViewById(R.id.login_layout);
        mLogoutLayout = view.findViewById(R.id.logout_layout);
        mGuideLayout = view.findViewById(R.id.guide_layout);

        mGuideImage = (ImageView)view.findViewById(R.id.guide_img);
        mGuideText = (TextView)view.findViewById(R.id.guide_txt);
        mLastBackupInfo = (TextView)view.findViewById(R.id.last_backup_info);
        mRestoreType = (TextView)view.findViewById(R.id.restore_type);
        mRestoreGuide = (TextView)view.findViewById(R.id.cloud_restore_guide);
        View loginBtn = view.findViewById(R.id.login_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountUtil.addAccount(mActivity, CloudRestoreFragement.this);
            }
        });

        // A missing extra, or a type found in neither data table, closes the screen before
        // mAppInfo is used below.
        String type = mActivity.getIntent().getStringExtra("cloud_restore_type");
        if (type == null) {
            mActivity.onBackPressed();
            return;
        }
        if (!prepareAppInfos(type)) {
            mActivity.onBackPressed();
            return;
        }
        mRestoreType.setText(mAppInfo.name);
        mRestoreGuide.setText(getString(R.string.cloud_restore_guide, mAppInfo.name));

        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        // An existing token skips the login path, using steps 3 and 4 instead of 0, 1 and 2;
        // otherwise mStep stays at its default of 0.
        if (accountInfo.token != null) {
            mStep = 3;
        }
    }

    /**
     * Looks up appDataType in the account data table first, then in the SIM table, comparing each
     * entry's mPackageName. The string arrays are read with the same index, so entry i's display
     * name is summarys[i]. The first match fills mAppInfo and mResourceType and returns true; no
     * match returns false and leaves mAppInfo untouched.
     */
    private boolean prepareAppInfos(String appDataType) {
        // Decided from the raw string, before and independent of any table match.
        if ("ADDRESSBOOK".equals(appDataType))
            mRestoreContact = true;
        CharSequence[] summarys = getResources().getStringArray(R.array.cloud_account_data);
        for (int i = 0; i < Customization.CLOUD_ACCOUNT_DATA.length; ++i) {
            if (!Customization.CLOUD_ACCOUNT_DATA[i].mPackageName.equals(appDataType)) {
                continue;
            }
            mAppInfo = new AppInfo();
            mAppInfo.name = (String) summarys[i];
            mAppInfo.packageName = Customization.CLOUD_ACCOUNT_DATA[i].mPackageName;
            mAppInfo.dataDir = Customization.CLOUD_ACCOUNT_DATA[i].mFilePath;
            mAppInfo.packagePath = Customization.CLOUD_ACCOUNT_DATA[i].mFileName;
            mAppInfo.checked = true;
            mAppInfo.type = 2;
            // Only the SETTING entry gets the settings text appended to its summary.
            if (mAppInfo.packageName.equals("SETTING"))
                mAppInfo.summary += getString(R.string.settings_summary);
            mResourceType = Customization.CLOUD_ACCOUNT_DATA[i].mResourceType;
            return true;
        }
        CharSequence[] simSummary = getResources().getStringArray(R.array.cloud_sim_data);
        for (int i=0; i<Customization.CLOUD_SIM_DATA.length; i++){
            if (Customization.CLOUD_SIM_DATA[i].mPackageName.equals(appDataType)  ) {
                mAppInfo = new AppInfo();
                mAppInfo.name = (String) simSummary[i];
                mAppInfo.type = 2;
                mAppInfo.checked = true;
                mAppInfo.packageName = Customization.CLOUD_SIM_DATA[i].mPackageName;
                mAppInfo.dataDir = Customization.CLOUD_SIM_DATA[i].mFilePath;
                mAppInfo.packagePath = Customization.CLOUD_SIM_DATA[i].mFileName;
                if (mAppInfo.packageName.equals("SETTING"))
                    mAppInfo.summary += getString(R.string.settings_summary);
                mResourceType = Customization.CLOUD_SIM_DATA[i].mResourceType;
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears group 0 so that rebuilding the menu doesn't stack duplicate items; id 1 is return
        // and id 2 is next or restore, matching onOptionsItemSelected.
        menu.removeGroup(0);
        MenuItem leaveItem = menu.add(0, 1, 0, R.string.button_return);
        leaveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem restoreItem = menu.add(0, 2, 0, R.string.restore);
        restoreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Steps 2 and 4 leave the enabled state as added. For example, in step 0 next is shown but
        // stays disabled until login.
        switch (mStep) {
            case 0 :
                restoreItem.setTitle(R.string.button_next);
                restoreItem.setEnabled(false);
                break;
            case 1 :
            case 3 :
                restoreItem.setTitle(R.string.button_next);
                restoreItem.setEnabled(true);
                break;
            case 2 :
            case 4 :
                restoreItem.setTitle(R.string.start_restore);
                break;
        }
        
        // Once a cloud resource is known, the item is enabled only if the resource has a backup
        // date, overriding the step rule; a resource whose last date is 0 disables it even in step
        // 4.
        if (mRestoreRes != null) {
            restoreItem.setEnabled(false);
            if (mRestoreRes.getLastDate() > 0)
                restoreItem.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case 1 :
            leave();
            break;
        case 2 :
            // When isSdcardLimit reports a limit, the click is consumed with no step change.
            if (isSdcardLimit())
                return true;
            AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
            // A lost token sends any step back to login.
            if (accountInfo.token == null) {
                mStep = 0;
            }
            switch (mStep) {
                case 0 :
                    AccountUtil.addAccount(mActivity, this);
                    break;
                case 1 :
                case 3 :
                    // Moves step 1 to 2 or step 3 to 4 before the task runs, so the step is
                    // already the restore step while the metadata is fetched.
                    mStep++;
                    mComputeBackupInfoTask = new ComputeBackupInfoTask(mActivity, this, true);
                    mComputeBackupInfoTask.execute();
                    break;
                case 2 :
                case 4 :
                    // Restores only if metadata was loaded and the matched resource holds at least
                    // one item; otherwise the screen just closes.
                    if (canRestore()) {
                        restore(mRestoreContact);
                    } else {
                        leave();
                    }
                    break;
            }
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    @Override
    public boolean refreshUI(boolean cancel) {
        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        if (accountInfo.token == null) {
            mStep = 0;
        }

        mLogoutLayout.setVisibility(View.GONE);
        mLoginLayout.setVisibility(View.GONE);
        mGuideLayout.setVisibility(View.GONE);

        mActivity.invalidateOptionsMenu();
        switch (mStep) {
            case 0 :
                mLogoutLayout.setVisibility(View.VISIBLE);
                mGuideImage.setImageResource(R.drawable.cloud_restore_step_3_1);
                mGuideText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloud_restore_step_1, 0, 0, 0);
                mGuideText.setText(R.string.miliao_account_login);
                return false;
            case 1 :
                mGuideLayout.setVisibility(View.VISIBLE);
                mGuideImage.setImageResource(R.drawable.cloud_restore_step_3_2);
                mGuideText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloud_restore_step_2, 0, 0, 0);
                mGuideText.setText(R.string.import_from_xiaomi_account_hint_title);
                return false;
            case 2 :
                mLoginLayout.setVisibility(View.VISIBLE);
                mGuideImage.setImageResource(R.drawable.cloud_restore_step_3_3);
                mGuideText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloud_restore_step_3, 0, 0, 0);
                mGuideText.setText(R.string.cloud_restore_title);
                break;
            case 3 :
                mGuideLayout.setVisibility(View.VISIBLE);
                mGuideImage.setImageResource(R.drawable.cloud_restore_step_2_1);
                mGuideText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloud_restore_step_1, 0, 0, 0);
                mGuideText.setText(R.string.import_from_xiaomi_account_hint_title);
                return false;
            case 4 :
                mLoginLayout.setVisibility(View.VISIBLE);
                mGuideImage.setImageResource(R.drawable.cloud_restore_step_2_2);
                mGuideText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cloud_restore_step_2, 0, 0, 0);
                mGuideText.setText(R.string.cloud_restore_title);
                break;
        }
        if (!super.refreshUI(cancel))
            return false;

        String showNumberId = CloudBackupInfo.chooseNumber;
        // Searches app containers and the telephony container whose id equals
        // CloudBackupInfo.chooseNumber. The break only leaves the inner loop, so a match in a
        // later container replaces an earlier one.
        for (MetadataProtos.Container container : CloudBackupInfo.metadata.getContainerList()) {
            int type = container.getType();
            // 1: app container, 2: telephony container of the chosen number
            if (type == 1
                    || (type == 2 && container.getResourceId().equals(showNumberId))) {
                List<MetadataProtos.Resource> resList = container.getResourceList();
                for (MetadataProtos.Resource res : resList) {
                    // Cloud types are one higher than mResourceType: with mResourceType 2, a
                    // resource of type 3 matches.
                    if (res.getType() - 1 == mResourceType) {
                        mRestoreRes = res;
                        break;
                    }
                }
            }
       } 
       if (mRestoreRes != null) {
            String count = getString(R.string.total_num, mRestoreRes.getCounts());

            // Shows the backup date when it is positive, else the no-backup text, followed by the
            // item count from total_num.
            String date = getString(R.string.cloud_no_backup);
            if (mRestoreRes.getLastDate() > 0)
                date = BackupUtils.getShowNameFromDate(mActivity, mRestoreRes.getLastDate());
            else if (CloudBackupInfo.metadata == null)
                date = getString(R.string.cloud_search);
            mLastBackupInfo.setText(String.format("%s %s", date, count));
        }

        return true;
    }

    private boolean canRestore() {
        return (CloudBackupInfo.metadata != null && mRestoreRes != null && mRestoreRes.getCounts() > 0);
    }

    /**
     * Wraps the single mAppInfo in a list for the base restore, then leaves the screen.
     */
    @Override
    public void doRestore() {
        ArrayList<AppInfo> restoreAppInfos = new ArrayList<AppInfo>();
        restoreAppInfos.add(mAppInfo);
        doRestore(restoreAppInfos);
        leave();
    }

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
        if (!result.isDone()) {
            return;
        }

        AccountUtil.AccountInfo accountInfo = AccountUtil.getAccountInfo(mActivity);
        if (accountInfo.token != null) {
            mStep = 1;
            refreshUI(false);
        }
    }
}
