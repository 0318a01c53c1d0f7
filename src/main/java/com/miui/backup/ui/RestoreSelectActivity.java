package com.miui.backup.ui;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.miui.backup.AppInfo;
import com.miui.backup.BackupItemDescript;
import com.miui.backup.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Restore variant of the selection screen. It lists what the backup named by the "ext_backup"
 * extra (a directory under the backup base dir) holds, in the same three groups as the backup
 * screen: 0 = system data, 1 = user apps, 2 = accounts and contacts. Opened with a descriptor
 * ("extra_descriptor", "extra_bakfiles_type"), it hosts RestoreSelectFragmentPhone instead.
 */
public class RestoreSelectActivity extends SelectActivity {

	/**
	 * A new phone restore fragment is returned on every call.
	 */
	@Override
	protected Fragment getFragment() {
		RestoreSelectFragmentPhone mFragment = new RestoreSelectFragmentPhone();
		return mFragment;
	}

	/**
	 * Reads one entry per item description in dir's "descript" folder, every entry checked,
	 * sorted by name. An empty list when the backup has no descriptions.
	 */
	public static ArrayList<AppInfo> getAllSortedAppInfos(Context context, File dir) {
		ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
		File[] xmlFiles = new File(dir, "descript").listFiles();
		if (xmlFiles != null) {
			for (File xmlFile : xmlFiles) {
				BackupItemDescript item = new BackupItemDescript();
				if (!xmlFile.isFile() || !item.read(xmlFile) || item.mAppPackage == null) {
					continue;
				}
				AppInfo appInfo = new AppInfo();
				appInfo.name = item.mAppName;
				appInfo.packageName = item.mAppPackage;
				appInfo.packagePath = item.mAppPath;
				appInfo.dataDir = item.mDataDir;
				appInfo.type = item.getType();
				appInfo.miuiVersion = item.mMiuiVersion;
				appInfo.device = item.mDevice;
				appInfo.xiaomiAccount = item.mXiaomiAccount;
				appInfo.hasEncrypt = item.mHasEncrypt;
				appInfo.checked = true;
				appInfo.genSummary(context);
				appInfo.genDisplay(context);
				appInfos.add(appInfo);
			}
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(appInfos, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo object1, AppInfo object2) {
				return collator.compare(String.valueOf(object1.name), String.valueOf(object2.name));
			}
		});
		return appInfos;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.restore_data);
	}

	@Override
	protected void initUi() {
		super.initUi();
		mInfo.setVisibility(View.GONE);
		mAction.setText(R.string.start_restore);
	}

	/**
	 * Splits the backup's entries like the backup screen does: type 1 are user apps, the
	 * "ACCOUNT" and "ADDRESSBOOK" data go to accounts and contacts, the rest is system data.
	 */
	@Override
	protected void prepareAppInfos() {
		mSysDataInfos.clear();
		mUserAppInfos.clear();
		mAccountContactInfos.clear();
		for (AppInfo appInfo : getAllSortedAppInfos(this, mBackupRestoreDir)) {
			if (appInfo.type == 1) {
				mUserAppInfos.add(appInfo);
			} else if ("ACCOUNT".equals(appInfo.packageName)
					|| "ADDRESSBOOK".equals(appInfo.packageName)) {
				mAccountContactInfos.add(appInfo);
			} else {
				mSysDataInfos.add(appInfo);
			}
		}
		mSysDataCheckCount = mSysDataInfos.size();
		mUserAppCheckCount = mUserAppInfos.size();
		mAccountContactCheckCount = mAccountContactInfos.size();
	}

	@Override
	protected void setSystemData(ViewHolder vh) {
		vh.mItemCheck.setChecked(mDataSetEnable[0]);
		vh.mItemDetail.setEnabled(vh.mItemCheck.isChecked());
		vh.mItemType.setText(R.string.local_select_sysdata);
		vh.mItemCount.setText(String.format("%d/%d", mSysDataCheckCount, mSysDataInfos.size()));
		vh.mItemDesp.setText(R.string.system_backup_info);
	}

	@Override
	protected void setSoftwareData(ViewHolder vh) {
		vh.mItemCheck.setChecked(mDataSetEnable[1]);
		vh.mItemDetail.setEnabled(vh.mItemCheck.isChecked());
		vh.mItemType.setText(R.string.local_select_userapp);
		vh.mItemCount.setText(String.format("%d/%d", mUserAppCheckCount, mUserAppInfos.size()));
		vh.mItemDesp.setText(R.string.software_backup_info);
	}

	@Override
	protected void setAccountAndContact(ViewHolder vh) {
		vh.mItemCheck.setChecked(mDataSetEnable[2]);
		vh.mItemDetail.setEnabled(vh.mItemCheck.isChecked());
		vh.mItemType.setText(R.string.local_select_account_contact);
		vh.mItemCount.setText(String.format("%d/%d", mAccountContactCheckCount, mAccountContactInfos.size()));
		vh.mItemDesp.setText(R.string.account_contact_backup_info);
	}

	/**
	 * The backup picked on the list page, passed as its directory name in "ext_backup".
	 */
	@Override
	protected File getBackupRestoreDir() {
		String name = getIntent().getStringExtra("ext_backup");
		return name == null ? CONTENT_BASE_DIR : new File(CONTENT_BASE_DIR, name);
	}

	@Override
	protected int getTaskType() {
		return 1;
	}

	@Override
	protected ArrayList<AppInfo> getSelectedApps() {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		if (mDataSetEnable[0]) {
			addChecked(apps, mSysDataInfos);
		}
		if (mDataSetEnable[1]) {
			addChecked(apps, mUserAppInfos);
		}
		if (mDataSetEnable[2]) {
			addChecked(apps, mAccountContactInfos);
		}
		return apps;
	}

	private static void addChecked(ArrayList<AppInfo> apps, ArrayList<AppInfo> group) {
		for (AppInfo appInfo : group) {
			if (appInfo.checked) {
				apps.add(appInfo);
			}
		}
	}
}
