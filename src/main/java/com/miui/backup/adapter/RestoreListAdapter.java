/*
 * Builds the list of backups offered for restore and binds each one to a list row. Callers pass
 * descriptor lists through refreshLocalItems or refreshNasItems, and each descriptor becomes an
 * AllBackupListItem whose title and summary are computed once, in its constructor. Items from both
 * sources share one list, which is re-sorted newest first on every refresh. Checked state lives in
 * the EditableListViewWrapper, not in the items, so getCheckedItems maps checked positions back to
 * items and deleteItems removes those same instances. getView reads mIsChoiceMode to show either a
 * checkbox or an arrow on each row.
 */
package com.miui.backup.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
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
import com.miui.backup.data.BackupDescriptor;
import com.miui.backup.utils.AccessibilityUtil;
import com.miui.backup.utils.AppUtils;
import com.miui.backup.utils.PaddingSizeAdapter;
import com.miui.backup.widget.EditableListViewWrapper;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import miui.os.Build;

import miuix.pickerwidget.date.DateUtils;
import miuix.text.utilities.ExtraTextUtils;

public class RestoreListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holds local and NAS items together, and positions in this list are the positions the wrapper
     * uses for checked state.
     */
    private ArrayList<AllBackupListItem> mItems = new ArrayList<>();
    private EditableListViewWrapper mWrapper;
    private boolean mIsChoiceMode;

    private boolean mDarkModeEnable = false;

    /**
     * Orders items newest first by comparing descriptor dates with the arguments swapped, so dates
     * 2000 and 5000 put the 5000 item first.
     */
    private Comparator<AllBackupListItem> mSortDescComparator = new Comparator<AllBackupListItem>() {
            @Override
            public int compare(AllBackupListItem lhsItem, AllBackupListItem rhsItem) {
                Timestamp lhs_timestamp = new Timestamp(lhsItem.descriptor.date);
                Timestamp rhs_timestamp = new Timestamp(rhsItem.descriptor.date);
                return rhs_timestamp.compareTo(lhs_timestamp);
            }
        };

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView titleView;
        TextView summaryView;
        CheckBox checkBox;
        ImageView arrow;
        ImageView target;
    }

    /**
     * Display data for one row, built eagerly from a descriptor. bakFilesType records which
     * refresh created the item (1 for local, 6 for NAS), so refreshing one source leaves the other
     * source's items in place.
     */
    public static class AllBackupListItem {
        public String title;
        public String summary;
        public BackupDescriptor descriptor;
        public int bakFilesType;

        private AllBackupListItem(BackupDescriptor descriptor, int bakFilesType, WeakReference<Context> contextWeakReference) {
            this.descriptor = descriptor;
            this.bakFilesType = bakFilesType;

            // With a null descriptor, both title and summary stay null.
            if (descriptor == null)
                return;

            // Add time item
            title = DateUtils.formatDateTime(contextWeakReference.get(), descriptor.date, 396);

            // When packages is null, the title is already set but the summary stays null.
            if (descriptor.packages != null) {
                long totalSize = 0;
                int sysdataCount = 0;
                int appCount = 0;
                for (BackupDescriptor.PkgInfo pkgInfo : descriptor.packages) {
                    // On tablets, two kinds of entry are dropped from both the size and the
                    // counts: contacts entries with feature 1 when the device is not voice
                    // capable, and mms entries when the mms package is not installed.
                    if (Build.IS_TABLET) {
                        if ((!AppUtils.isVoiceCapable(contextWeakReference.get()) && "com.android.contacts".equals(pkgInfo.packageName)
                                && 1 == pkgInfo.feature)
                                || ("com.android.mms".equals(pkgInfo.packageName) && !Utils.isPkgExist(contextWeakReference
                                        .get().getPackageManager(), "com.android.mms"))) {
                            continue;
                        } // if
                    } // if (Build.IS_TABLET)

                    boolean isSystemItem = Utils.isSystemItem(pkgInfo.packageName, pkgInfo.feature);

                    // Contacts and mms entries with feature 1 or 2 have their size multiplied by
                    // 1000 before summing, while every other entry adds its size as is. For
                    // example, an mms entry of 5 plus an app of 200 gives a total of 5200.
                    if (("com.android.contacts".equals(pkgInfo.packageName) && (1 == pkgInfo.feature || 2 == pkgInfo.feature))
                            || ("com.android.mms".equals(pkgInfo.packageName) && (1 == pkgInfo.feature || 2 == pkgInfo.feature))) {
                        totalSize += pkgInfo.size * 1000L;
                    } else {
                        totalSize += pkgInfo.size;
                    } // if

                    // Blacklisted entries still count toward the total size but toward neither
                    // count.
                    if (!Customization.isInBlackList(pkgInfo.packageName, pkgInfo.feature)) {
                        if (isSystemItem) {
                            sysdataCount++;
                        } else {
                            appCount++;
                        } // if
                    } // if
                } // for

                final String SEPARATOR = contextWeakReference.get().getString(R.string.comma_seperator);
                // A zero total gives an empty summary, which selects the branch below where the
                // text does not start with a separator.
                summary = (totalSize > 0) ? ExtraTextUtils.formatFileSize(
                            contextWeakReference.get(), totalSize) : "";
                StringBuilder summaryBuilder = new StringBuilder(summary);

                // With no size, the separator goes only between the two counts: sysdata text,
                // separator, app text. With a size, each count that is present follows a
                // separator: size, separator, sysdata text, separator, app text. A zero count adds
                // nothing in either case.
                if (TextUtils.isEmpty(summary)) {
                    if ((sysdataCount > 0)) {
                        summaryBuilder.append(contextWeakReference
                                .get().getResources()
                                .getQuantityString(
                                        R.plurals.backup_items_sysdata_tailer,
                                        sysdataCount, sysdataCount));
                    }

                    if ((appCount > 0)) {
                        if (sysdataCount > 0)
                            summaryBuilder.append(SEPARATOR);

                        summaryBuilder.append(contextWeakReference
                                .get().getResources()
                                .getQuantityString(
                                        R.plurals.backup_items_app_tailer,
                                        appCount, appCount));
                    }
                } else {
                    if ((sysdataCount > 0)) {
                        summaryBuilder.append(SEPARATOR).append(
                                contextWeakReference
                                        .get()
                                        .getResources()
                                        .getQuantityString(
                                                R.plurals.backup_items_sysdata_tailer,
                                                sysdataCount, sysdataCount));
                    }

                    if ((appCount > 0)) {
                        summaryBuilder.append(SEPARATOR).append(
                                contextWeakReference
                                        .get()
                                        .getResources()
                                        .getQuantityString(
                                                R.plurals.backup_items_app_tailer,
                                                appCount, appCount));
                    }
                }

                // For auto backups, a separator and the auto-backup label are appended after
                // whatever text is already there.
                if (descriptor.autoBackup) {
                    summaryBuilder.append(SEPARATOR).append(contextWeakReference.get().getString(R.string.auto_backup));
                }

                summary = summaryBuilder.toString();
            }
        }
    }

    public RestoreListAdapter(Context context, EditableListViewWrapper wrapper, boolean isChoiceMode) {
        mContext = context;
        mWrapper = wrapper;
        mIsChoiceMode = isChoiceMode;
    }

    public void setChoiceMode(boolean isChoiceMode) {
        mIsChoiceMode = isChoiceMode;
    }

    /**
     * Replaces only the type 1 items and keeps any NAS rows.
     */
    public void refreshLocalItems(ArrayList<BackupDescriptor> backups) {
        refreshSpecifiedItems(backups, 1);
    }

    public void refreshNasItems(ArrayList<BackupDescriptor> backups) {
        refreshSpecifiedItems(backups, 6);
    }

    /**
     * Every check is cleared first, because removing and re-sorting rows shifts positions and old
     * checked positions would point at other backups. Removal runs from the end so that indices
     * not yet visited stay valid. The new items are then appended and the whole list is re-sorted,
     * so local and NAS rows interleave by date.
     */
    private void refreshSpecifiedItems(ArrayList<BackupDescriptor> backups, int type) {
        mWrapper.setAllItemsChecked(false);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).bakFilesType == type) {
                mItems.remove(i);
            }
        }

        for (BackupDescriptor backup : backups) {
            mItems.add(new AllBackupListItem(backup, type, new WeakReference<Context>(mContext)));
        }

        if (mItems.size() > 0) {
            Collections.sort(mItems, mSortDescComparator);
        }

        notifyDataSetChanged();
    }

    /**
     * Walks the wrapper's checked positions and skips entries whose value is false.
     * SparseBooleanArray keeps its keys in ascending order, so once a key reaches past the end of
     * the list, every later key does too and the loop can stop.
     */
    public ArrayList<AllBackupListItem> getCheckedItems() {
        SparseBooleanArray checked = mWrapper.getCheckedItemPositions();
        ArrayList<AllBackupListItem> checkedItems = new ArrayList<AllBackupListItem>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                if (checked.keyAt(i) >= mItems.size()) {
                    break;
                }
                checkedItems.add(mItems.get(checked.keyAt(i)));
            }
        }
        return checkedItems;
    }

    /**
     * Removes by reference, since AllBackupListItem does not override equals. The argument must
     * therefore hold the same instances that getItem or getCheckedItems returned.
     */
    public void deleteItems(ArrayList<AllBackupListItem> items) {
        for (AllBackupListItem item : items)
            mItems.remove(item);

        notifyDataSetChanged();
    }

    /**
     * Empties the list without calling notifyDataSetChanged.
     */
    public void clearItems() {
        mItems.clear();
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
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.new_select_restore_item, null);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.data_item_title);
            viewHolder.summaryView = (TextView) convertView
                .findViewById(R.id.data_item_summary);
            viewHolder.target = (ImageView) convertView.findViewById(R.id.targetImage);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.data_item_cb);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.data_item_arrow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Night mode is re-read on every bind, so the arrow drawable follows a theme change
        // without rebuilding the adapter.
        mDarkModeEnable = Utils.isNightMode();

        // Add check box
        if (mIsChoiceMode) {
            // In choice mode, the checkbox replaces the arrow and mirrors the wrapper's checked
            // state for this position. Otherwise the checkbox is hidden and the arrow is shown.
            viewHolder.arrow.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(mWrapper.isItemChecked(position));
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            // Set arrow style according to  night mode
            viewHolder.arrow.setImageDrawable(mDarkModeEnable
                    ? mContext.getResources().getDrawable(R.drawable.arrow_right_night)
                    : mContext.getResources().getDrawable(R.drawable.arrow_right));
            viewHolder.arrow.setVisibility(View.VISIBLE);
        }

        AllBackupListItem item = mItems.get(position);
        // The target image appears only for backups with a non-empty encryptedPwd. INVISIBLE
        // rather than GONE keeps the image's space, so rows keep the same layout either way.
        viewHolder.target.setVisibility(TextUtils.isEmpty(item.descriptor.encryptedPwd)
                ? View.INVISIBLE : View.VISIBLE);
        viewHolder.titleView.setText(item.title);
        viewHolder.summaryView.setText(item.summary);

        handleTalkBack(convertView);

        // The padding helper needs an Activity, so rows bound with any other Context keep the
        // layout's own padding.
        if (mContext instanceof Activity)
            PaddingSizeAdapter.setPaddingLrAdd((Activity) mContext, convertView);

        return convertView;
    }

    /**
     * The row reaches AccessibilityUtil.setNodeInfoChecked only in choice mode and only when the
     * view is non-null.
     */
    private void handleTalkBack(View view) {
        if (view != null && mIsChoiceMode)
            AccessibilityUtil.setNodeInfoChecked(view, true, true);
    }
}
