/*
 * Builds the two backup selection sets for the auto-backup chooser and binds them to list rows.
 * The constructor gathers system items from Customization.SYSAPP_BRITEMS and user apps from the
 * installed packages, storing the system set at position 0 and the user-app set at position 1. A
 * tap on a row toggles that whole set through toggleItemSelection. getSelectedBRItems flattens the
 * checked sets into one list with launcher packages moved to the end.
 */
package com.miui.backup.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.data.SelectionSetItem;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoBackupChooseAdapter extends BaseAdapter {
    private static final String TAG = "AutoBackupChooseAdapter";
    private Context mContext;
    /**
     * Positions follow the insertion order in initSelectionSet, and the fragment reads them with
     * its INDEX constants 0 and 1.
     */
    public ArrayList<SelectionSetItem> mItems;
    /**
     * Stays -1 until a row's detail icon is clicked, then holds that row's position.
     */
    private int mCurrentItemPos = -1;

    public AutoBackupChooseAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
        initSelectionSet();
    }

    public void initSelectionSet() {
        ArrayList<BRItem> sysBrItems = new ArrayList<>();
        ArrayList<BRItem> userBrItems = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // Each configured pair is resolved against the installed packages by
        // compatitePkgAndFeature, and a null result skips the entry.
        for (Pair<String, Integer> itemInfo : Customization.SYSAPP_BRITEMS) {
            Pair<String, Integer> exactInfo = Utils.compatitePkgAndFeature(pm, itemInfo);
            if (exactInfo != null) {
                BRItem brItem = new BRItem(1);
                brItem.packageName = exactInfo.first;
                brItem.feature = exactInfo.second;
                brItem.totalSize = Utils.predictTotalSize(pm, brItem.packageName);
                brItem.bakFileSize = brItem.totalSize;
                // A negative predicted size is treated as a missing package, so the entry is
                // logged and dropped. User apps below get no such check.
                if (brItem.totalSize >= 0) {
                    sysBrItems.add(brItem);
                } else {
                    LogUtils.d(TAG, "app " + brItem.packageName + " may not exist");
                }
            }
        }
        for (PackageInfo pi : packages) {
            if (Utils.isBRUserApp(mContext, pi)) {
                BRItem brItem = new BRItem(2);
                brItem.packageName = pi.packageName;
                // User apps carry feature -1, and the fragment's initSelectedData compares this
                // feature when it matches stored selections.
                brItem.feature = -1;
                brItem.totalSize = Utils.predictTotalSize(pm, brItem.packageName);
                userBrItems.add(brItem);
            }
        }
        // Both sets start checked. The order of these two adds fixes them at positions 0 and 1.
        mItems.add(new SelectionSetItem(1, true, sysBrItems));
        mItems.add(new SelectionSetItem(6, true, userBrItems));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SelectionSetItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mContext == null) {
            return null;
        }
        ViewHolder holder;
        View view;
        // A fresh view is inflated, with its child views cached in a ViewHolder tag, only when no
        // recycled convertView is supplied.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.data_select_item, null);
            holder = new ViewHolder();
            holder.mItemCheck = view.findViewById(R.id.data_item_cb);
            holder.mItemCount = view.findViewById(R.id.data_count);
            holder.mItemType = view.findViewById(R.id.data_type);
            holder.mItemDesp = view.findViewById(R.id.data_desp);
            holder.mItemDetail = view.findViewById(R.id.data_detail);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        SelectionSetItem item = mItems.get(position);
        // Listeners are reattached on every bind so that a recycled view acts on its current
        // position. The detail icon only records the position, while a tap elsewhere on the row
        // toggles the set.
        holder.mItemDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentItemPos = position;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItemSelection(position);
            }
        });
        int titleId = 0;
        int despId = 0;
        // Categories 1 and 6 match the two sets built in initSelectionSet, and 7 and 8 get their
        // own strings. Any other category leaves both ids at 0.
        switch (item.category) {
            case 1:
                titleId = R.string.local_select_sysdata;
                despId = R.string.system_backup_info;
                break;
            case 6:
                titleId = R.string.local_select_userapp;
                despId = R.string.software_backup_info;
                break;
            case 7:
                titleId = R.string.local_select_account_contact;
                despId = R.string.account_contact_backup_info;
                break;
            case 8:
                titleId = R.string.local_select_files;
                despId = R.string.files_backup_info;
                break;
            default:
                break;
        }
        // An unchecked set shows 0 selected whatever its indexes hold, e.g. 0/12 for a set of 12
        // user apps.
        int selectedCount = item.checked ? item.getCheckedCount() : 0;
        holder.mItemCount.setText(String.format("%d/%d", selectedCount, item.getAllSetCount()));
        holder.mItemCheck.setChecked(item.checked);
        holder.mItemType.setText(titleId);
        holder.mItemDesp.setText(despId);
        return view;
    }

    private void toggleItemSelection(int position) {
        SelectionSetItem item = getItem(position);
        // Checking selects every index. Unchecking sets selectedIndexes to null rather than to an
        // empty array.
        item.checked = !item.checked;
        if (item.checked) {
            item.selectAllIndexes();
        } else {
            item.selectedIndexes = null;
        }
        notifyDataSetChanged();
    }

    private static final class ViewHolder {
        public CheckBox mItemCheck;
        public TextView mItemCount;
        public TextView mItemType;
        public TextView mItemDesp;
        public ImageView mItemDetail;
    }

    /**
     * Non-launcher items keep their selection order, while packages in
     * Customization.MIUI_LAUNCHERS are held back and appended after them, with PRODUCT_HOME after
     * every other launcher. Take a selection [A, L1, H, L2], where L1 and L2 are launchers and H
     * is the home package: brItems becomes [A] and landMarks [L2, L1, H], which gives [A, L2, L1,
     * H].
     */
    public ArrayList<BRItem> getSelectedBRItems() {
        ArrayList<BRItem> brItems = new ArrayList<BRItem>();
        ArrayList<BRItem> landMarks = new ArrayList<BRItem>();
        for (SelectionSetItem set : mItems) {
            if (set.checked) {
                // Only the first getCheckedCount() entries of selectedIndexes are read, and each
                // one is an index into allDataSet.
                int size = set.getCheckedCount();

                for (int i = 0; i < size; i++) {
                    int selectedIndex = set.selectedIndexes[i];
                    BRItem item = set.allDataSet.get(selectedIndex);

                    if (Customization.MIUI_LAUNCHERS.contains(item.packageName)) {
                        if (Customization.PRODUCT_HOME.equals(item.packageName)) {
                            landMarks.add(landMarks.size(), item);
                        } else {
                            // Other launchers are inserted at the front, so they end up in reverse
                            // selection order, ahead of the home package.
                            landMarks.add(0, item);
                        }
                    }
                    else {
                        brItems.add(item);
                    }
                }
            }
        }
        brItems.addAll(landMarks);
        return brItems;
    }
}
