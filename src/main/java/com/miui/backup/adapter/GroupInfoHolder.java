/*
 * Caches the views of one group row and routes taps on its group view to the expand and collapse
 * handling of GroupViewHolder.
 */
package com.miui.backup.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.backup.R;
import com.miui.backup.recyclerview.viewholders.GroupViewHolder;

/**
 * A group row of the backup/restore data list (layout new_group_entry_item). A tap on the row
 * expands or collapses the group.
 */
public class GroupInfoHolder extends GroupViewHolder {
    public final View groupView;
    public final ImageView icon;
    public final TextView title;
    public final TextView summary;
    public final CheckBox checkBox;

    public GroupInfoHolder(View itemView) {
        super(itemView);
        groupView = itemView.findViewById(R.id.group_view);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        summary = itemView.findViewById(R.id.summary);
        checkBox = itemView.findViewById(R.id.checkbox);
        // The holder itself is the listener, so taps on the group view reach GroupViewHolder's
        // click handling; views outside group_view are not wired here.
        groupView.setOnClickListener(this);
    }
}
