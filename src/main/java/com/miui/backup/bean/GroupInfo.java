/*
 * An expandable list group: a Category plus its ChildInfo rows, with aggregate queries for
 * selection count, selected size, file count and total size computed by walking the rows on each
 * call.
 */
package com.miui.backup.bean;

import com.miui.backup.recyclerview.models.ExpandableGroup;

import java.util.ArrayList;

public class GroupInfo extends Category implements ExpandableGroup<ChildInfo> {

    public static final int NOT_SELECTED = 0;
    public static final int PARTIAL_SELECTED = 1;
    public static final int ALL_SELECTED = 2;
    public boolean isScanning;

    /**
     * Holds NOT_SELECTED, PARTIAL_SELECTED or ALL_SELECTED as set by the caller; nothing here
     * derives it from the children.
     */
    private int selectState;
    private ArrayList<ChildInfo> childInfos;
    public boolean isExpanded;
    public boolean isSaveInstanceState;

    public void setChildInfos(ArrayList<ChildInfo> childInfos) {
        this.childInfos = childInfos;
    }

    public GroupInfo(int category, ArrayList<ChildInfo> childInfos) {
        super(category);
        this.childInfos = childInfos;
    }

    @Override
    public ArrayList<ChildInfo> getItems() {
        return this.childInfos;
    }

    @Override
    public int getItemCount() {
        // A null child list counts as empty here; the other aggregate methods iterate childInfos
        // directly and need it to be set.
        if (this.childInfos == null) {
            return 0;
        } else {
            return this.childInfos.size();
        }
    }

    /**
     * Partial and full selection both count, but a scanning group always reports false.
     */
    public boolean isSelectState() {
        return this.selectState != NOT_SELECTED && !this.isScanning;
    }

    public void setSelectState(int selectState) {
        this.selectState = selectState;
    }

    public int getSelectItemCount() {
        int sel = 0;
        for (ChildInfo item : this.childInfos) {
            if (item.isSelected) {
                sel++;
            }
        }
        return sel;
    }

    public int getFileCount() {
        int fileCount = 0;
        for (ChildInfo item : this.childInfos) {
            fileCount += item.localFileList.size();
        }
        return fileCount;
    }

    public ArrayList<ChildInfo> getSelectedBRItems() {
        ArrayList<ChildInfo> selItems = new ArrayList<>();
        for (ChildInfo item : this.childInfos) {
            if (item.isSelected) {
                selItems.add(item);
            }
        }
        return selItems;
    }

    public long getSelectedSize() {
        long selectSize = 0;
        for (ChildInfo item : this.childInfos) {
            if (item.isSelected) {
                selectSize += item.totalSize;
            }
        }
        return selectSize;
    }

    /**
     * Selected messaging or contacts items with feature 1 or 2 count as 1001 times their
     * totalSize, e.g. 2000 bytes counts as 2,002,000; all other selected items count as they are.
     */
    public long getNasSelectedSize() {
        long selectSize = 0;
        for (ChildInfo item : this.childInfos) {
            if (item.isSelected) {
                long itemSize = item.totalSize;
                if (("com.android.mms".equals(item.packageName) && (item.feature == 1 || item.feature == 2))
                        || ("com.android.contacts".equals(item.packageName) && (item.feature == 1 || item.feature == 2))) {// scale up the estimate for messaging and contacts data
                    itemSize += 1000 * itemSize;
                }
                selectSize += itemSize;
            }
        }
        return selectSize;
    }

    public long getTotalSize() {
        long totalSize = 0;
        for (ChildInfo item : this.childInfos) {
            // A negative transingSdTotalSize is treated as 0, so an item with totalSize 100 and
            // transingSdTotalSize -1 adds 100.
            totalSize += item.totalSize + (item.transingSdTotalSize >= 0 ? item.transingSdTotalSize : 0);
        }
        return totalSize;
    }
}
