/*
 * What the expandable list needs from a group: its child items and their count.
 */
package com.miui.backup.recyclerview.models;

import java.util.List;

/**
 * A row of an expandable list that holds child rows.
 */
public interface ExpandableGroup<T> {
    List<T> getItems();

    int getItemCount();
}
