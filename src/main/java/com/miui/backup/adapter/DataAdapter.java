/*
 * An abstract expandable RecyclerView adapter lists backup data groups and their child entries,
 * each row showing an icon, a title, a size-and-count summary and a check box. Group and child
 * rows are bound from the same GroupInfo objects held both in mGroupInfos and in the superclass's
 * list. Clicks on group check boxes or child rows go to the abstract setGroupSelected or
 * setChildSelected, then notifyDataSetChanged rebinds every row. The selection queries read the
 * same flags from mGroupInfos. setCallback must be called before any click when mUseUsageState is
 * false, because those paths call mCallback without a null check.
 */
package com.miui.backup.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.backup.BackupApp;
import com.miui.backup.Customization;
import com.miui.backup.R;
import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;
import com.miui.backup.recyclerview.ExpandableRecyclerViewAdapter;
import com.miui.backup.recyclerview.models.ExpandableGroup;
import com.miui.backup.recyclerview.models.ExpandableListPosition;
import com.miui.backup.service.BRItem;
import com.miui.backup.utils.AccessibilityUtil;
import com.miui.backup.utils.LogUtils;
import com.miui.backup.utils.LowMemoryUtils;

import java.util.ArrayList;

import miuix.flexible.view.HyperCellLayout;
import miuix.text.utilities.ExtraTextUtils;

/**
 * Subclasses decide which groups can expand and how a selection change spreads between a group and
 * its children, while this class does the shared binding, accessibility state and selection
 * totals.
 */
public abstract class DataAdapter extends ExpandableRecyclerViewAdapter<GroupInfoHolder, ChildInfoHolder> {
    private static final String TAG = "DataAdapter";

    protected Callback mCallback;
    /**
     * Holds the same GroupInfo objects as expandableList.groups, so selection flags set through
     * either list show in both. The totals and getSelectedBRItems read this list, while binding
     * reads the superclass list.
     */
    public ArrayList<GroupInfo> mGroupInfos = new ArrayList<>();

    protected boolean mIsMiuiLite;
    final Context mContext;
    /**
     * Defaults to true. When false, clicks on app groups or app children first ask the Callback
     * for usage-state permission, and the selection change still goes ahead.
     */
    private boolean mUseUsageState = true;

    /**
     * The superclass receives the caller's list itself, while mGroupInfos gets a separate list
     * holding the same element references.
     */
    public DataAdapter(Context context, ArrayList<GroupInfo> groupInfos) {
        super(groupInfos);
        mContext = context;
        mGroupInfos.clear();
        mGroupInfos.addAll(groupInfos);
        mIsMiuiLite = LowMemoryUtils.isLowPerformanceDevice();
    }

    /**
     * Replaces the mGroupInfos copy, and refills from it the list given to the superclass in the
     * constructor, so the displayed rows show the same groups.
     */
    public void setGroupInfos(ArrayList<GroupInfo> groupInfos) {
        mGroupInfos.clear();
        mGroupInfos.addAll(groupInfos);
        // Refilled from mGroupInfos so both lists match again. The cast relies on the superclass
        // holding an ArrayList, as the constructor passes one. Nothing is notified here, so the
        // caller must refresh the view.
        expandableList.groups.clear();
        ((ArrayList<GroupInfo>) expandableList.groups).addAll(mGroupInfos);
    }

    public void setmUseUsageState(boolean useUsageState) {
         mUseUsageState = useUsageState;
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        // A flat position of -1 has no group behind it, so the click is only logged and reported
        // as handled.
        if (flatPos == -1) {
            LogUtils.e(TAG, "onGroupClick, position is -1,  mItems:" + mGroupInfos.size());
        } else {
            ExpandableListPosition groupPos = expandableList.getUnflattenedPosition(flatPos);
            GroupInfo groupInfo = (GroupInfo) expandableList.getExpandableGroup(groupPos);
            // The permission request does not stop the click; expansion handling continues below.
            if (!mUseUsageState && groupInfo.isApp()) {
                mCallback.onRequestUsageStatePermission();
            }
            if (isGroupExpandable(groupInfo)) {
                // A group restored as expanded has isSaveInstanceState set, and the bind step
                // posts a synthetic click for it. That click only clears the flag, because
                // isExpanded is already true, and the superclass call then performs the real
                // expansion.
                if (!groupInfo.isSaveInstanceState) {
                    groupInfo.isExpanded = !groupInfo.isExpanded;
                } else {
                    groupInfo.isSaveInstanceState = false;
                }
                return super.onGroupClick(flatPos);
            }
        }
        // Non-expandable groups and invalid positions report the click as handled without any
        // toggle.
        return true;
    }

    @Override
    public GroupInfoHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Group and child holders inflate the same layout; onBindChildViewHolder hides the icon
        // and indents the text so children look different.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_group_entry_item, parent, false);
        return new GroupInfoHolder(itemView);
    }

    @Override
    public ChildInfoHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_group_entry_item, parent, false);
        return new ChildInfoHolder(itemView);
    }

    @Override
    public void onBindGroupViewHolder(GroupInfoHolder holder, int flatPos, ExpandableGroup group) {
        GroupInfo groupInfo = (GroupInfo) group;
        // Index 1 is loaded as the icon image and index 0 is used as the title text resource.
        int[] res = GroupInfo.getGroupResArray(mContext, groupInfo.category);

        // The application context keeps the image load from being tied to one screen's lifecycle,
        // and backup_icon covers both loading and failure.
        Glide.with(BackupApp.getAppContext())
                .load(res[1])
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.backup_icon)
                .error(R.drawable.backup_icon)
                .dontAnimate()
                .fitCenter()
                .into(holder.icon);

        holder.title.setText(res[0]);
        boolean isExpandable = isGroupExpandable(groupInfo);
        // The arrow drawable is reset to none for non-expandable groups because holders are
        // recycled and may still carry an arrow from an earlier group.
        if (isExpandable) {
            holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    isGroupExpanded(group) ? R.drawable.ic_arrow_expanded : R.drawable.ic_arrow_unexpanded, 0);
        } else {
            holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.title.setCompoundDrawablePadding(
                mContext.getResources().getDimensionPixelSize(R.dimen.new_textview_drawable_padding));
        HyperCellLayout.LayoutParams lp = (HyperCellLayout.LayoutParams) holder.summary.getLayoutParams();
        lp.setCustomParams(8);
        lp.topMargin = (int) mContext.getResources().getDimension(R.dimen.data_summary_margin_top);
        holder.summary.setLayoutParams(lp);
        // While a group is still scanning, its check box is disabled and unchecked. The listener
        // is removed first so that setChecked(false) cannot trigger a selection change.
        if (groupInfo.isScanning) {
            holder.summary.setText(R.string.trans_calculating);
            holder.checkBox.setEnabled(false);
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(false);
            holder.groupView.setBackgroundColor(
                    mContext.getResources().getColor(R.color.item_unselected_color));
        } else {
            long totalSize = groupInfo.getTotalSize();
            // An empty string when the group's total size is 0. Otherwise the selected size is
            // formatted, with negative values clamped to 0.
            String strSize = totalSize == 0 ? "" : ExtraTextUtils.formatFileSize(mContext,
                    groupInfo.getSelectedSize() > 0 ? groupInfo.getSelectedSize() : 0);

            StringBuilder summary = new StringBuilder(strSize);
            // For app groups, item counts follow the size, separated by two spaces. Example: 3 of
            // 10 apps selected with 120 MB gives the formatted 120 MB, two spaces, then the
            // data_item_count_pair text filled with 3 and 10, with the plural form chosen by 10.
            if (groupInfo.isApp()) {
                int totalCount = groupInfo.getItemCount();
                int count = groupInfo.getSelectItemCount();
                if (TextUtils.isEmpty(strSize)) {
                    if (count == 0) {
                        summary.append(mContext.getResources().getQuantityString(R.plurals.data_item_count, totalCount,
                                totalCount));
                    } else {
                        summary.append(mContext.getResources().getQuantityString(R.plurals.data_item_count_pair,
                                totalCount, count, totalCount));
                    }
                } else {
                    if (count == 0) {
                        summary.append("  ").append(mContext.getResources().getQuantityString(R.plurals.data_item_count,
                                totalCount, totalCount));
                    } else {
                        summary.append("  ").append(mContext.getResources().getQuantityString(
                                R.plurals.data_item_count_pair, totalCount, count, totalCount));
                    }
                }
            } else if (groupInfo.isMmsContacts()) {
                // The text built so far is discarded here, and totalSize serves as the item count.
                // Example: two selected children with totalSize 40 and 60 give size 100, the
                // formatted size of 100000, and the pair text filled with 100 and totalSize.
                summary = new StringBuilder();
                long size = 0;
                int count = groupInfo.getSelectItemCount();
                if (count != 0) {
                    for (ChildInfo info : groupInfo.getSelectedBRItems()) {
                        size += info.totalSize;
                    }
                }
                if (count == 0) {
                    summary.append(ExtraTextUtils.formatFileSize(mContext, 0));
                    summary.append("  ").append(mContext.getResources().getQuantityString(R.plurals.data_item_count,
                            (int) totalSize, totalSize));
                } else {
                    summary.append(ExtraTextUtils.formatFileSize(mContext, size * 1000));
                    summary.append("  ").append(mContext.getResources().getQuantityString(
                            R.plurals.data_item_count_pair, (int) totalSize, size, totalSize));
                }
            } else {
                // For any other category, only the file count is shown, after the size when a size
                // exists.
                int count = groupInfo.getFileCount();
                if (TextUtils.isEmpty(strSize)) {
                    summary.append(mContext.getResources().getQuantityString(R.plurals.data_item_count, count, count));
                } else {
                    summary.append("  ").append(mContext.getResources().getQuantityString(R.plurals.data_item_count,
                            count, count));
                }
            }
            holder.summary.setText(summary);
            holder.checkBox.setEnabled(true);
            // Cleared before setChecked so that rebinding a recycled holder cannot fire the
            // listener left by the group it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(groupInfo.isSelectState());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mUseUsageState && groupInfo.isApp()) {
                        mCallback.onRequestUsageStatePermission();
                    }
                    // updateChild is true here, and the full refresh that follows redraws the
                    // children and backgrounds to match the new group state.
                    setGroupSelected(groupInfo, isChecked, true);
                    DataAdapter.this.notifyDataSetChanged();
                }
            });
            if (groupInfo.isSelectState()) {
                holder.groupView
                        .setBackgroundColor(mContext.getResources().getColor(R.color.item_selected_color));
            } else {
                holder.groupView
                        .setBackgroundColor(mContext.getResources().getColor(R.color.item_unselected_color));
            }
        }

        // Posting the click lets it run after the current layout pass; onGroupClick then clears
        // the flag. In every other case the flag is cleared now so that later clicks toggle
        // normally.
        if (groupInfo.isExpanded && groupInfo.isSaveInstanceState) {
            holder.groupView.post(()-> holder.onClick(holder.groupView));
        }  else {
            groupInfo.isSaveInstanceState = false;
        }
        handleTalkBack(holder, groupInfo.isExpanded, null, isGroupExpandable(groupInfo));
        initGroupViewHolder(holder, groupInfo);
    }

    @Override
    public void onBindChildViewHolder(ChildInfoHolder holder, int flatPos, ExpandableGroup group, int childIndex) {
        GroupInfo groupInfo = (GroupInfo) group;
        // The child is read straight from the group's item list by childIndex, so the index must
        // match that list's order.
        ChildInfo childInfo = (ChildInfo) groupInfo.getItems().get(childIndex);
        holder.icon.setVisibility(View.GONE);
        HyperCellLayout.LayoutParams lp = (HyperCellLayout.LayoutParams) holder.title.getLayoutParams();
        lp.setCustomParams(6);
        lp.setMarginStart((int) mContext.getResources().getDimension(R.dimen.children_view_holder_margin_start));
        holder.title.setLayoutParams(lp);

        lp = (HyperCellLayout.LayoutParams) holder.summary.getLayoutParams();
        lp.setCustomParams(14);
        lp.setMarginStart((int) mContext.getResources().getDimension(R.dimen.children_view_holder_margin_start));
        lp.topMargin = (int) mContext.getResources().getDimension(R.dimen.data_summary_margin_top);
        holder.summary.setLayoutParams(lp);

        holder.title.setText(childInfo.appName);
        // Stays empty for groups that are neither MMS/contacts nor apps.
        StringBuffer sb = new StringBuffer();
        if (groupInfo.isMmsContacts()) {
            sb.append(mContext.getResources().getQuantityString(R.plurals.data_item_count,
                    (int) childInfo.totalSize, childInfo.totalSize));
        } else if (groupInfo.isApp()) {
            long size = 0;
            // Falls back to bakFileSize when totalSize is 0. Units use powers of 1000 and two
            // decimals: 2500000000 gives "2.5GB", 3456789 gives "3.46MB", and 999999 gives calSize
            // 0, so it shows "1000.0kb".
            if (childInfo.totalSize == 0) {
                size = childInfo.bakFileSize;
            } else {
                size = childInfo.totalSize;
            }
            long calSize = size / 1000 / 1000;
            if (calSize / 1000 > 0) {
                sb.append(Math.round(size / 1000.0f / 1000.0f / 1000.0f * 100.0) / 100.0).append("GB");
            } else if (calSize > 0) {
                sb.append(Math.round(size / 1000.0f / 1000.0f * 100.0) / 100.0).append("MB");
            } else {
                sb.append(Math.round(size / 1000.0f * 100.0) / 100.0).append("kb");
            }
        }

        holder.summary.setText(sb);
        // The whole row toggles the child. The check box is made non-clickable below, so this
        // listener is the only way to change a child's selection.
        holder.groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUseUsageState && groupInfo.isApp()) {
                    mCallback.onRequestUsageStatePermission();
                }
                setChildSelected(groupInfo, childInfo, !childInfo.isSelected, true);
                notifyDataSetChanged();
                // After the full refresh, the focus event is sent again 500 ms later so
                // accessibility focus returns to this row.
                holder.groupView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.groupView
                                .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }, 500);
            }
        });
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(childInfo.isSelected);
        if (childInfo.isSelected) {
            holder.groupView.setBackgroundColor(mContext.getResources().getColor(R.color.item_selected_color));
        } else {
            holder.groupView.setBackgroundColor(mContext.getResources().getColor(R.color.item_unselected_color));
        }
        // Child rows always pass true for expandable, but only the check box selection state is
        // set on this path.
        handleTalkBack(null, false, holder, true);
        initChildViewHolder(holder, groupInfo, childInfo);
    }

    protected abstract void initGroupViewHolder(GroupInfoHolder holder, GroupInfo groupInfo);

    protected abstract void initChildViewHolder(ChildInfoHolder holder, GroupInfo groupInfo, ChildInfo childInfo);

    /**
     * Called with updateGroup true from a child row click; the implementation decides how the
     * parent group's state follows.
     */
    protected abstract void setChildSelected(GroupInfo GroupInfo, ChildInfo childInfo, boolean selected,
                                             boolean updateGroup);

    /**
     * Called with updateChild true from a group check box, and with false from selectAllGroup and
     * selectGroup.
     */
    protected abstract void setGroupSelected(GroupInfo GroupInfo, boolean selected, boolean updateChild);

    protected abstract boolean isGroupExpandable(GroupInfo groupInfo);

    /**
     * Sums each group's own selected size, in whatever unit GroupInfo reports; the result is 0 for
     * an empty list.
     */
    public long getSelectBRItemsSize() {
        long size = 0;
        for (GroupInfo groupInfo : mGroupInfos) {
            size += groupInfo.getSelectedSize();
        }
        return size;
    }

    public long getNasSelectBRItemsSize() {
        long size = 0;
        for (GroupInfo groupInfo : mGroupInfos) {
            size += groupInfo.getNasSelectedSize();
        }
        return size;
    }

    /**
     * Returns the largest totalSize among selected children across all groups, or 0 when nothing
     * is selected or every size is zero or less.
     */
    public long getSelectMaxBRItemSize() {
        long size = 0;
        long maxSize = 0;
        for (GroupInfo groupInfo : mGroupInfos) {
            for (ChildInfo childInfo : groupInfo.getSelectedBRItems()) {
                size = childInfo.totalSize;
                if (size > maxSize) {
                    maxSize = size;
                }
            }
        }
        return maxSize;
    }

    /**
     * Only groups with isSelectState set are scanned, and only their selected children are kept.
     * The result lists app and MMS/contacts items first, then launcher items, then every other
     * item with its localFileList cleared.
     */
    public ArrayList<BRItem> getSelectedBRItems() {
        ArrayList<BRItem> BRItems1 = new ArrayList<>();
        ArrayList<BRItem> mirrorHomeItem = new ArrayList<>();
        ArrayList<BRItem> LauncherItems = new ArrayList<>();
        for (GroupInfo groupInfo : mGroupInfos) {
            if (!groupInfo.isSelectState()) {
                continue;
            }
            for (ChildInfo childInfo : groupInfo.getItems()) {
                if (!childInfo.isSelected) {
                    continue;
                }
                BRItem item = new BRItem(childInfo);
                // PRODUCT_HOME entries are appended and other launchers are inserted at the front,
                // so PRODUCT_HOME stays at the end of the launcher part. Example: A, HOME, B in
                // order gives [A], then [A, HOME], then [B, A, HOME].
                if (Customization.MIUI_LAUNCHERS.contains(item.packageName)) {
                    if (Customization.PRODUCT_HOME.equals(item.packageName)) {
                        mirrorHomeItem.add(mirrorHomeItem.size(), item);
                        continue;
                    }
                    mirrorHomeItem.add(0, item);
                } else if (groupInfo.isApp() || groupInfo.isMmsContacts()) {
                    BRItems1.add(item);
                } else {
                    item.localFileList.clear();
                    LauncherItems.add(item);
                }
            }
        }
        BRItems1.addAll(mirrorHomeItem);
        BRItems1.addAll(LauncherItems);

        return BRItems1;
    }

    /**
     * Stops at the first group whose select state is set; returns false for an empty list.
     */
    public boolean hasDataSelected() {
        boolean result = false;
        for (GroupInfo groupInfo : mGroupInfos) {
            if (groupInfo.isSelectState()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the unflattened position, not the content, so it changes when rows
        // move, for example when a group expands.
        return expandableList.getUnflattenedPosition(position).hashCode();
    }

    /**
     * Passes false for updateChild and calls no notify, so the caller must refresh the view
     * afterwards.
     */
    public void selectAllGroup() {
        for (GroupInfo groupInfo : mGroupInfos) {
            setGroupSelected(groupInfo, true, false);
        }
    }

    public void selectGroup(GroupInfo groupInfo) {
        setGroupSelected(groupInfo, true, false);
    }

    /**
     * A group holder is only annotated when its group can expand: its check box node is marked not
     * selected, and its item view gets the expanded or collapsed status text. A child holder only
     * has its check box marked not selected.
     */
    private void handleTalkBack(GroupInfoHolder viewHolder, boolean groupExpanded, ChildInfoHolder childInfoHolder,
                                boolean groupExpandable) {
        if (viewHolder != null && groupExpandable) {
            AccessibilityUtil.setNodeInfoSelected(viewHolder.checkBox, false);
            if (groupExpanded) {
                AccessibilityUtil.setNodeInfoStatus(viewHolder.itemView,
                        mContext.getString(R.string.backup_item_expanded));
            } else {
                AccessibilityUtil.setNodeInfoStatus(viewHolder.itemView,
                        mContext.getString(R.string.backup_item_collapsed));
            }
        }
        if (childInfoHolder != null) {
            AccessibilityUtil.setNodeInfoSelected(childInfoHolder.checkBox, false);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * This class calls only onRequestUsageStatePermission, from group clicks, group check boxes
     * and child rows; onSelectStateChange is not invoked within this class.
     */
    public interface Callback {
        void onSelectStateChange();
        void onRequestUsageStatePermission();
    }
}
