/*
 * Caches the views of one child row so the list adapter can bind the icon, title, summary and
 * checkbox without looking them up again.
 */
package com.miui.backup.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.backup.R;

/**
 * A child row of the backup/restore data list; it uses the group row's layout
 * (new_group_entry_item).
 */
public class ChildInfoHolder extends RecyclerView.ViewHolder {
    public final View groupView;
    public final ImageView icon;
    public final TextView title;
    public final TextView summary;
    public final CheckBox checkBox;

    /**
     * The IDs match GroupInfoHolder's, but no click listener is set here, so child rows react only
     * to what the adapter attaches.
     */
    public ChildInfoHolder(View itemView) {
        super(itemView);
        groupView = itemView.findViewById(R.id.group_view);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        summary = itemView.findViewById(R.id.summary);
        checkBox = itemView.findViewById(R.id.checkbox);
    }
}
