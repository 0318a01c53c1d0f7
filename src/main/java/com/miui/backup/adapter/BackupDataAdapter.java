/*
 * Controls the enabled look and the selection of an expandable list of backup groups and their
 * child items. Zero-size groups and children are dimmed and disabled unless the group is still
 * scanning. Only groups for which isApp or isMmsContacts holds, and which have items and size, can
 * expand. Each selection change recomputes the group's select state (0 none, 1 some, 2 all) and
 * notifies mCallback when isSelectItem is set. initGroupCheckStatus applies the first selection to
 * every group.
 */
package com.miui.backup.adapter;

import android.content.Context;

import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;

import java.util.ArrayList;

public class BackupDataAdapter extends DataAdapter{
    private static final String TAG = "BackupAdapter";

    public boolean isForFragmentInit = false;
    private boolean shouldSkipSelect;//跳过一些条目的check

    public BackupDataAdapter(Context context, ArrayList<GroupInfo> groupInfos) {
        super(context, groupInfos);

    }

    @Override
    protected void initGroupViewHolder(GroupInfoHolder holder, GroupInfo group) {
        // A group that is still scanning keeps full opacity at zero size, because its size is not
        // known yet.
        if (group.getTotalSize() == 0 && !group.isScanning) {
            holder.groupView.setAlpha(0.3f);
            holder.checkBox.setClickable(false);
            holder.groupView.setEnabled(false);

        } else {
            holder.groupView.setAlpha(1.0f);
            holder.checkBox.setClickable(true);
            holder.groupView.setEnabled(true);
        }
    }

    @Override
    protected void initChildViewHolder(ChildInfoHolder holder, GroupInfo group, ChildInfo child) {
        if (child.totalSize == 0 && !group.isScanning) {
            holder.groupView.setAlpha(0.3f);
            holder.groupView.setEnabled(false);
        } else {
            holder.groupView.setAlpha(1.0f);
            holder.groupView.setEnabled(true);
        }
    }

    @Override
    protected boolean isGroupExpandable(GroupInfo groupInfo) {
        return groupInfo.getItemCount() != 0 && groupInfo.getTotalSize() != 0 && !groupInfo.isScanning &&
                (groupInfo.isApp() || groupInfo.isMmsContacts());
    }

    @Override
    protected void setGroupSelected(GroupInfo group, boolean isSelected, boolean isSelectItem) {
        if (group == null) {
            return;
        }
        if (group.getItems().isEmpty()) {
            return;
        }
        boolean isAllSelect = true;
        boolean isAllUnselect = true;
        for (ChildInfo child : group.getItems()) {
            // Children without data always end up unselected on the normal path. When the group is
            // being restored, the stored child flags are kept and only counted.
            if (!isSelected || (child.totalSize <= 0)) {
                if (!group.isSaveInstanceState) {//不是从历史回显
                    child.isSelected = false;
                    isAllSelect = false;
                } else {//是从历史回显则,则要得到是否选择状态
                    if (child.isSelected) {
                        isAllUnselect = false;
                    } else {
                        isAllSelect = false;
                    }
                }
            } else {
                if (!group.isSaveInstanceState) {
                    child.isSelected = true;
                }
                if (child.isSelected) {
                    isAllUnselect = false;
                } else {
                    isAllSelect = false;
                }
            }
        }

        // 2: all selected, 0: none selected, 1: partially selected
        int selectedState = isAllSelect ? 2 : (isAllUnselect ? 0 : 1);
        // Example: selecting a fresh group whose children have sizes 10, 0 and 5 forces the middle
        // child off, so both flags end false and the state is 1.
        group.setSelectState(selectedState);
        if (null != mCallback && isSelectItem) {
            mCallback.onSelectStateChange();
        }
    }

    @Override
    protected void setChildSelected(GroupInfo group, ChildInfo child, boolean isSelected, boolean isSelectItem) {
        // Zero-size children cannot be toggled, and the group state stays as it was.
        if (child.totalSize == 0) return;
        child.isSelected = isSelected;
        int selectState = isSelected ? 2 : 0;
        // Example: checking the last unchecked child when the others are checked finds no mismatch
        // and keeps 2. A zero-size child stays unselected, so it holds the group at 1 whenever
        // anything is selected.
        for (ChildInfo item : group.getItems()) {
            if (item.isSelected != isSelected) {
                selectState = 1;
                break;
            }
        }
        group.setSelectState(selectState);
        if (null != mCallback && isSelectItem) {
            mCallback.onSelectStateChange();
        }
    }

    /**
     * 初始化全选
     *
     * @param isSelectItem
     */
    public void initGroupCheckStatus(boolean isSelectItem) {
        // Without skipping, every group is asked to be fully selected. With skipping, the flag is
        // recomputed for each group from its category.
        boolean status = true;
        for (GroupInfo group : mGroupInfos) {
            if (shouldSkipSelect) {
                // categories 2, 0 and 3 are left unselected
                status = group.category != 2
                        && group.category != 0
                        && group.category != 3;
            }
            // Copying isForFragmentInit into each group makes setGroupSelected keep the children's
            // existing flags instead of overwriting them.
            group.isSaveInstanceState = isForFragmentInit;
            setGroupSelected(group, status, isSelectItem);
        }
    }

    public void skipSelectDuringInit(boolean shouldSkipSelect) {
        this.shouldSkipSelect = shouldSkipSelect;
    }
}
