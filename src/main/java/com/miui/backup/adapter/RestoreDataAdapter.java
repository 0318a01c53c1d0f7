/*
 * Selection logic for the restore data list, a DataAdapter subclass whose view-holder hooks add no
 * binding. Groups expand only when they have items, are not scanning and are groups for which
 * isApp or isMmsContacts holds. Group and child selection both recompute the group's select state
 * as 2 when all children are selected, 0 when none and 1 when mixed, and notify the callback only
 * on manual changes.
 */
package com.miui.backup.adapter;

import android.content.Context;

import com.miui.backup.bean.ChildInfo;
import com.miui.backup.bean.GroupInfo;

import java.util.ArrayList;

public class RestoreDataAdapter extends DataAdapter {
    private static final String TAG = "RestoreDataAdapter";

    public RestoreDataAdapter(Context context, ArrayList<GroupInfo> dataList) {
        super(context, dataList);
    }

    @Override
    protected void initGroupViewHolder(GroupInfoHolder groupInfoHolder, GroupInfo groupInfo) {
    }

    @Override
    protected void initChildViewHolder(ChildInfoHolder childInfoHolder, GroupInfo groupInfo, ChildInfo childInfo) {
    }

    @Override
    protected boolean isGroupExpandable(GroupInfo groupInfo) {
        return groupInfo.getItemCount() != 0 && !groupInfo.isScanning && (groupInfo.isApp() || groupInfo.isMmsContacts());
    }

    @Override
    protected void setGroupSelected(GroupInfo groupInfo, boolean isSelected, boolean isManual) {
        // A null or empty group returns without touching its select state.
        if (groupInfo == null || groupInfo.getItems().isEmpty()) {
            return;
        }
        boolean selectAll = true;
        boolean selectNone = true;
        for (ChildInfo childInfo : groupInfo.getItems()) {
            if (isSelected) {
                // A group restored from saved state keeps its children's choices when selected,
                // and its state comes from them: 3 children with 1 selected give 1.
                if (groupInfo.isSaveInstanceState == false) {
                    childInfo.isSelected = true;
                }
                if (childInfo.isSelected) {
                    selectNone = false;
                } else {
                    selectAll = false;
                }
            } else {
                // Deselecting clears every child, so selectNone stays true and the state becomes
                // 0.
                childInfo.isSelected = false;
                selectAll = false;
            }
        }
        final int SelectState;
        if (selectAll) {
            SelectState = 2;
        } else if (selectNone) {
            SelectState = 0;
        } else {
            SelectState = 1;
        }
        groupInfo.setSelectState(SelectState);
        if (mCallback != null && isManual) {
            mCallback.onSelectStateChange();
        }

    }

    @Override
    protected void setChildSelected(GroupInfo groupInfo, ChildInfo childInfo, boolean isSelected, boolean isManual) {
        childInfo.isSelected = isSelected;
        // Starts from all or none to match the new value and drops to 1 at the first child that
        // differs: selecting one of two unselected children gives 1.
        int SelectState = isSelected ? 2 : 0;
        for (final ChildInfo info : groupInfo.getItems()) {
            if (info.isSelected != isSelected) {
                SelectState = 1;
                break;
            }
        }
        groupInfo.setSelectState(SelectState);
        if (mCallback != null && isManual) {
            mCallback.onSelectStateChange();
        }
    }
}
