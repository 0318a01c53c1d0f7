/*
 * Value object naming one row of an expandable list, used to translate between a flat RecyclerView
 * position and a group and child pair. Two positions are equal only when type, group, child and
 * flat indices all match, and hashCode mixes the same four fields so instances work as map or set
 * keys.
 */
package com.miui.backup.recyclerview.models;

/**
 * A row of an expandable list given as its group and, for a child row, its index in the group.
 */
public class ExpandableListPosition {
    /**
     * Values of type; a child row carries its index in childPos, while a group row has childPos
     * -1.
     */
    public static final int CHILD = 1;
    public static final int GROUP = 2;

    /**
     * Index of the group the row belongs to; for a group row it is that group itself.
     */
    public final int groupPos;
    /** The child's index in its group, or -1 for a group row. */
    public final int childPos;
    /** The row's position in the flat list. */
    public final int flatListPos;
    /** CHILD or GROUP. */
    public final int type;

    public ExpandableListPosition(int type, int groupPos, int childPos, int flatListPos) {
        this.type = type;
        this.groupPos = groupPos;
        this.childPos = childPos;
        this.flatListPos = flatListPos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpandableListPosition)) {
            return false;
        }
        ExpandableListPosition that = (ExpandableListPosition) o;
        return groupPos == that.groupPos && childPos == that.childPos
                && flatListPos == that.flatListPos && type == that.type;
    }

    @Override
    public int hashCode() {
        // Folds the fields in with the usual factor 31, so positions that are equal under equals
        // always hash alike.
        int result = groupPos;
        result = 31 * result + childPos;
        result = 31 * result + flatListPos;
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return "ExpandableListPosition{groupPos=" + groupPos + ", childPos=" + childPos
                + ", flatListPos=" + flatListPos + ", type=" + type + "}";
    }
}
