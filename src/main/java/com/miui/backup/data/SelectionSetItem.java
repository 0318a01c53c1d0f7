/*
 * Keeps one group of backup items along with which of them are selected, and computes counts and
 * byte totals for the selected and unselected parts. Selection is stored as indexes into
 * allDataSet, all of them chosen by the constructor. The unselected methods test each index with a
 * linear scan of that array. The size methods differ only in how they treat an item whose SD size
 * is still unknown, meaning negative.
 */
package com.miui.backup.data;

import com.miui.backup.service.BRItem;

import java.util.ArrayList;

public class SelectionSetItem {
    /**
     * The BRItem types of the item groups.
     */
    public static final int TYPE_SYSDATA = 1;
    public static final int TYPE_USERAPP = 2;
    public static final int TYPE_IMAGE = 5;
    public static final int TYPE_AUDIO = 6;
    public static final int TYPE_VIDEO = 7;
    public static final int TYPE_DOC = 8;

    public int type;
    /**
     * The group's category for the screens that group by Category (1 system data, 6 user apps);
     * it is the constructor's first argument, as type is.
     */
    public int category;
    public boolean checked;
    public ArrayList<BRItem> allDataSet;
    /**
     * Indexes into allDataSet. A duplicate index is counted twice by the count and size methods,
     * and an index past the list size throws on lookup.
     */
    public int[] selectedIndexes;

    /**
     * allDataSet must be non-null here, because selectAllIndexes reads its size.
     */
    public SelectionSetItem(int type, boolean checked, ArrayList<BRItem> allDataSet) {
        this.type = type;
        this.category = type;
        this.checked = checked;
        this.allDataSet = allDataSet;
        selectAllIndexes();
    }

    public void selectAllIndexes() {
        selectedIndexes = new int[allDataSet.size()];
        for (int i = 0; i < selectedIndexes.length; i++) {
            selectedIndexes[i] = i;
        }
    }

    /**
     * Counts the selected indexes; the checked flag plays no part here.
     */
    public int getCheckedCount() {
        return selectedIndexes == null ? 0 : selectedIndexes.length;
    }

    public int getAllSetCount() {
        return allDataSet == null ? 0 : allDataSet.size();
    }

    public ArrayList<BRItem> getSelectedBRItems() {
        ArrayList<BRItem> ret = new ArrayList<BRItem>();
        int count = getCheckedCount();
        for (int i = 0; i < count; i++) {
            ret.add(allDataSet.get(selectedIndexes[i]));
        }
        return ret;
    }

    /**
     * An unknown SD size counts as 0. For example, an item with totalSize 100 and
     * transingSdTotalSize -1 adds 100.
     */
    public long getSelectedSize() {
        long ret = 0;
        int count = getCheckedCount();
        for (int i = 0; i < count; i++) {
            BRItem br = allDataSet.get(selectedIndexes[i]);
            ret += br.totalSize;
            ret += br.transingSdTotalSize >= 0 ? br.transingSdTotalSize : 0;
        }
        return ret;
    }

    /**
     * Unlike getSelectedSize, an unknown SD size falls back to sectionSize. For example, the same
     * item with sectionSize 40 adds 140 here.
     */
    public long getAllCalculatingSize() {
        long ret = 0;
        if (allDataSet != null) {
            for (BRItem br : allDataSet) {
                ret += br.totalSize;
                ret += br.transingSdTotalSize >= 0 ? br.transingSdTotalSize : br.sectionSize;
            }
        }
        return ret;
    }

    public long getSelectedCalculatingSize() {
        long ret = 0;
        int count = getCheckedCount();
        for (int i = 0; i < count; i++) {
            BRItem br = allDataSet.get(selectedIndexes[i]);
            ret += br.totalSize;
            ret += br.transingSdTotalSize >= 0 ? br.transingSdTotalSize : br.sectionSize;
        }
        return ret;
    }

    /**
     * False as soon as any selected item still has a negative SD size, meaning getSelectedSize
     * counted 0 for that item's SD part.
     */
    public boolean isSelectedSdSizeAccurate() {
        boolean ret = true;
        int count = getCheckedCount();
        for (int i = 0; i < count; i++) {
            BRItem br = allDataSet.get(selectedIndexes[i]);
            if (br.transingSdTotalSize < 0) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public boolean isUnSelectedSdSizeAccurate() {
        boolean ret = true;
        if (allDataSet != null) {
            for (int i = 0; i < allDataSet.size(); i++) {
                if (!isIndexSelected(i)) {
                    BRItem br = allDataSet.get(i);
                    if (br.transingSdTotalSize < 0) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each index missing from selectedIndexes contributes as in getSelectedSize. With n items and
     * m selected, this costs about n times m comparisons.
     */
    public long getUnSelectedSize() {
        long ret = 0;
        if (allDataSet != null) {
            for (int i = 0; i < allDataSet.size(); i++) {
                if (!isIndexSelected(i)) {
                    BRItem br = allDataSet.get(i);
                    ret += br.totalSize;
                    ret += br.transingSdTotalSize >= 0 ? br.transingSdTotalSize : 0;
                }
            }
        }
        return ret;
    }

    private boolean isIndexSelected(int index) {
        int count = getCheckedCount();
        boolean selected = false;
        for (int j = 0; j < count; j++) {
            if (index == selectedIndexes[j]) {
                selected = true;
                break;
            }
        }
        return selected;
    }

}
