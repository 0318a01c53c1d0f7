/*
 * Backs a list of backups that mixes two sources in one array: refreshLocalItems tags items as
 * type 1 and refreshRouterItems as type 2. Each refresh replaces only the items of its own type,
 * then re-sorts the whole list newest first, so both sources interleave by date. Checked rows are
 * held by the EditableListViewWrapper as positions, which getCheckedItems maps back to items, and
 * every refresh clears those checks. getView renders each item's precomputed title and summary and
 * shows router markers only for type 2.
 */
package com.miui.backup.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.backup.Utils;
import com.miui.backup.data.BackupDescriptor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import miui.text.ExtraTextUtils;
import miui.widget.EditableListViewWrapper;

public class AllBackupListAdapter extends BaseAdapter {

    private ArrayList<AllBackupListItem> mItems;
    private Context mContext;
    private EditableListViewWrapper mWrapper;
    /**
     * Orders by descriptor.date descending: for lhs 1000 and rhs 2000, compare returns a positive
     * value, so the 2000 item comes first.
     */
    private Comparator<AllBackupListItem> mSortDescComparator = new Comparator<AllBackupListItem>() {
        @Override
        public int compare(AllBackupListItem lhs, AllBackupListItem rhs) {
            Timestamp t1 = new Timestamp(lhs.descriptor.date);
            Timestamp t2 = new Timestamp(rhs.descriptor.date);

            return t2.compareTo(t1);
        }
    };

    public AllBackupListAdapter(Context context, EditableListViewWrapper wrapper) {
        super();
        mItems = new ArrayList<AllBackupListItem>();
        mContext = context;
        mWrapper = wrapper;
    }

    public void refreshLocalItems(ArrayList<BackupDescriptor> items) {
        refreshSpecifiedItems(items, 1);
    }

    public void refreshRouterItems(ArrayList<BackupDescriptor> items) {
        refreshSpecifiedItems(items, 2);
    }

    private void refreshSpecifiedItems(ArrayList<BackupDescriptor> items,
            int bakFilesType) {
        // remove all items of the specified bakFilesType, and re-add.
        mWrapper.setAllItemsChecked(false);

        // Walks backward so removing index i does not shift items still to be visited; a forward
        // loop would skip the element after each removal.
        for (int i = mItems.size() - 1; i >= 0; --i) {
            AllBackupListItem item = mItems.get(i);
            if (item.bakFilesType == bakFilesType) {
                mItems.remove(i);
            }
        }

        for (BackupDescriptor item : items) {
            mItems.add(new AllBackupListItem(item, bakFilesType));
        }

        // Sorting spans both types, so positions change on every refresh; this is why checks are
        // cleared before the rebuild.
        if (mItems.size() > 0) {
            Collections.sort(mItems, mSortDescComparator);
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps only positions whose value is true, since the array can also hold unchecked positions;
     * each position indexes mItems in its current sorted order.
     */
    public ArrayList<AllBackupListItem> getCheckedItems() {

        SparseBooleanArray selects = mWrapper.getCheckedItemPositions();
        ArrayList<AllBackupListItem> items = new ArrayList<AllBackupListItem>();

        for (int i = 0; i < selects.size(); i++) {
            if (selects.valueAt(i)) {
                items.add(mItems.get(selects.keyAt(i)));
            }
        }

        return items;
    }

    /**
     * Removal uses equals, which AllBackupListItem does not override, so only the same instances,
     * as returned by getCheckedItems or getItem, are removed.
     */
    public void deleteItems(ArrayList<AllBackupListItem> items) {
        for (AllBackupListItem item : items) {
            mItems.remove(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public AllBackupListItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a property of the backup itself.
        return (long) position;
    }

    /**
     * One row's display data, computed once from a BackupDescriptor at construction; bakFilesType
     * is 1 for local and 2 for router backups.
     */
    public class AllBackupListItem {
        public BackupDescriptor descriptor;
        public String title;
        public String summary;
        public int bakFilesType;

        /**
         * Build AllBackupListItem from BackupDescriptor
         */
        private AllBackupListItem(BackupDescriptor bd, int bakFilesType) {
            descriptor = bd;
            this.bakFilesType = bakFilesType;
            // Start and end are the same instant, so the range collapses to one abbreviated date
            // with time.
            title = DateUtils.formatDateRange(mContext, bd.date, bd.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_TIME);

            int countSysApp = 0, countUserApp = 0;
            boolean isSysApp = false;
            // A system package counts only when Utils.isNeedBackupOrRestore accepts its package
            // and feature; every non-system package counts as a user app.
            for (BackupDescriptor.PkgInfo pi : bd.packages) {
                isSysApp = Utils.isSystemApp(mContext, pi.packageName);
                if (isSysApp) {
                    if (Utils.isNeedBackupOrRestore(pi.packageName, pi.feature)) {
                        countSysApp++;
                    }
                } else {
                    countUserApp++;
                }
            }

            // Builds e.g. "12 MB, 3" + sysdata tail + ", 5" + app tail; a zero count drops its
            // part, and the comma before the app part appears only after a system count. With
            // neither count the summary ends in the trailing ", ".
            summary = ExtraTextUtils.formatFileSize(mContext, bd.size) + ", ";
            if (countSysApp > 0) {
                summary += countSysApp + mContext.getString(R.string.backup_items_sysdata_tailer);
            }
            if (countUserApp > 0) {
                summary += (countSysApp > 0 ? ", " : "") + countUserApp
                        + mContext.getString(R.string.backup_items_app_tailer);
            }
            // Auto backups get the auto_backup label after a bare comma with no space.
            if (bd.autoBackup) {
                summary += "," + mContext.getString(R.string.auto_backup);
            }
        }
    }

    /**
     * Caches a row's child views in the row tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView titleView;

        TextView summaryView;
        ImageView target;
        ImageView arrow;

        ImageView routerImg;
        TextView routerName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder vh;
        if (row == null) {
            vh = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.local_backup_item, null);
            vh.titleView = (TextView) row.findViewById(android.R.id.title);
            vh.summaryView = (TextView) row.findViewById(android.R.id.summary);
            vh.target = (ImageView) row.findViewById(R.id.targetImage);
            vh.arrow = (ImageView) row.findViewById(R.id.arrowImage);
            vh.routerImg = (ImageView) row.findViewById(R.id.router_img);
            vh.routerName = (TextView) row.findViewById(R.id.router_name);
            row.setTag(vh);
        } else {
            vh = (ViewHolder) row.getTag();
        }

        AllBackupListItem item = mItems.get(position);

        // In action mode the target and arrow images are hidden; otherwise the arrow shows, and
        // the target shows only when the backup has a non-empty encryptedPwd.
        boolean isEditMode = mWrapper.isInActionMode();
        if (isEditMode) {
            vh.target.setVisibility(View.GONE);
            vh.arrow.setVisibility(View.GONE);
        } else {
            vh.arrow.setVisibility(View.VISIBLE);
            vh.target.setVisibility(TextUtils.isEmpty(item.descriptor.encryptedPwd) ? View.GONE
                    : View.VISIBLE);
        }

        vh.titleView.setText(item.title);
        vh.summaryView.setText(item.summary);

        // Both branches set visibility because a recycled row keeps the previous item's state.
        if (item.bakFilesType == 2) {
            vh.routerImg.setVisibility(View.VISIBLE);
            vh.routerName.setVisibility(View.VISIBLE);
        } else {
            vh.routerImg.setVisibility(View.GONE);
            vh.routerName.setVisibility(View.GONE);
        }

        return row;
    }
}
