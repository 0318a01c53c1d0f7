/*
 * Keeps the set of expanded groups and converts between flat row positions and group/child
 * positions. It walks the groups in order, counting each as one row plus its children when
 * expanded. Every lookup walks from the first group with no cached offsets, so results always
 * reflect the current list and expanded set.
 */
package com.miui.backup.recyclerview.models;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The groups of an expandable list and which of them are expanded, with the mapping between
 * flat row positions and group/child positions. The group list is the caller's own list, so
 * groups the caller adds to it later are shown too.
 */
public class ExpandableList {
    public final List<? extends ExpandableGroup> groups;
    /**
     * Identity-based, so expansion follows the group object itself: an equal but different group
     * instance starts out collapsed.
     */
    private final Set<ExpandableGroup> mExpandedGroups =
            Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup, Boolean>());

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
    }

    public boolean isGroupExpanded(ExpandableGroup group) {
        return mExpandedGroups.contains(group);
    }

    public void setGroupExpanded(ExpandableGroup group, boolean expanded) {
        if (expanded) {
            mExpandedGroups.add(group);
        } else {
            mExpandedGroups.remove(group);
        }
    }

    /**
     * Number of rows the group takes: the group row, plus its children while expanded.
     */
    private int numberOfVisibleItemsInGroup(int groupPos) {
        ExpandableGroup group = groups.get(groupPos);
        // A collapsed group takes one row; an expanded group with 3 children takes 4.
        return isGroupExpanded(group) ? group.getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += numberOfVisibleItemsInGroup(i);
        }
        return count;
    }

    public ExpandableListPosition getUnflattenedPosition(int flatPos) {
        // Example with A expanded (2 children) and B collapsed, giving rows A, A0, A1, B: flatPos
        // 2 stops at A with remaining 2 < 3, which is child 1; flatPos 3 subtracts A's 3 rows and
        // lands on B with remaining 0.
        int remaining = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            int groupItemCount = numberOfVisibleItemsInGroup(i);
            if (remaining == 0) {
                return new ExpandableListPosition(ExpandableListPosition.GROUP, i, -1, flatPos);
            } else if (remaining < groupItemCount) {
                return new ExpandableListPosition(ExpandableListPosition.CHILD, i, remaining - 1, flatPos);
            }
            remaining -= groupItemCount;
        }
        // Reached when flatPos is at or past the visible item count.
        throw new IndexOutOfBoundsException("Unknown state: flatPos " + flatPos);
    }

    public ExpandableGroup getExpandableGroup(ExpandableListPosition listPos) {
        return groups.get(listPos.groupPos);
    }

    /**
     * The flat position of the group's own row.
     */
    public int getFlattenedGroupIndex(int groupPos) {
        int index = 0;
        // In the example above, groupPos 1 gives 3, the number of rows A takes.
        for (int i = 0; i < groupPos; i++) {
            index += numberOfVisibleItemsInGroup(i);
        }
        return index;
    }
}
