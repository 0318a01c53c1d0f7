/*
 * Turns RecyclerView's flat row positions into group or child positions through the shared
 * ExpandableList, while subclasses supply the view holders and binding. getItemViewType tags each
 * row as a group or a child. onCreateViewHolder builds the matching holder and registers this
 * adapter as the group click listener, and onBindViewHolder passes each row to the matching bind
 * method. onGroupClick flips the expanded state first and then reports the exact rows inserted or
 * removed, so counts and notifications stay consistent.
 */
package com.miui.backup.recyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.backup.recyclerview.models.ExpandableGroup;
import com.miui.backup.recyclerview.models.ExpandableList;
import com.miui.backup.recyclerview.models.ExpandableListPosition;
import com.miui.backup.recyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * A RecyclerView adapter over groups that expand to show their children. Rows are laid out
 * flat: each group row is followed by its children while it is expanded. A click on a group row
 * toggles it.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupViewHolder.OnGroupClickListener {

    /**
     * Shared position model over the caller's group list; when that list changes, the caller must
     * send the notify calls itself.
     */
    protected final ExpandableList expandableList;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.expandableList = new ExpandableList(groups);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the row type from getItemViewType, so only group rows get the click
        // listener.
        if (viewType == ExpandableListPosition.GROUP) {
            GVH gvh = onCreateGroupViewHolder(parent, viewType);
            gvh.setOnGroupClickListener(this);
            return gvh;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because getItemViewType uses this same mapping to choose which holder was
        // created.
        ExpandableListPosition listPos = expandableList.getUnflattenedPosition(position);
        ExpandableGroup group = expandableList.getExpandableGroup(listPos);
        if (listPos.type == ExpandableListPosition.GROUP) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, listPos.childPos);
        }
    }

    @Override
    public int getItemCount() {
        // Recounted on every call by walking all groups.
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return expandableList.getUnflattenedPosition(position).type;
    }

    /**
     * Expands or collapses the group at the flat position. Returns true if the group is
     * expanded afterwards.
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        // A holder no longer bound to a position reports NO_POSITION, and the click is then
        // ignored.
        if (flatPos == RecyclerView.NO_POSITION) {
            return false;
        }
        ExpandableListPosition listPos = expandableList.getUnflattenedPosition(flatPos);
        ExpandableGroup group = expandableList.getExpandableGroup(listPos);
        // Counted from the groups before this one only, so the value is the same before and after
        // the toggle; a child position passed in toggles its parent group.
        int groupFlatPos = expandableList.getFlattenedGroupIndex(listPos.groupPos);
        boolean expand = !expandableList.isGroupExpanded(group);
        // State changes before the notifications, so the item count RecyclerView reads next
        // matches the rows inserted or removed.
        expandableList.setGroupExpanded(group, expand);
        notifyItemChanged(groupFlatPos);
        // Example: with groups A (2 children, collapsed) and B (3 children), clicking B at flat
        // position 1 inserts rows 2 to 4; a group with no children only has its own row redrawn.
        if (group.getItemCount() > 0) {
            if (expand) {
                notifyItemRangeInserted(groupFlatPos + 1, group.getItemCount());
            } else {
                notifyItemRangeRemoved(groupFlatPos + 1, group.getItemCount());
            }
        }
        return expand;
    }

    public boolean isGroupExpanded(ExpandableGroup group) {
        return expandableList.isGroupExpanded(group);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPos, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPos, ExpandableGroup group, int childIndex);
}
