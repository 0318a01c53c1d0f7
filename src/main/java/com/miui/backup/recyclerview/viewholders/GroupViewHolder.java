/*
 * Base holder for group rows that turns a click into a call on the adapter's OnGroupClickListener
 * with the row's flat position.
 */
package com.miui.backup.recyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A group row; a click on it expands or collapses the group through the listener the adapter
 * sets.
 */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnGroupClickListener {
        boolean onGroupClick(int flatPos);
    }

    private OnGroupClickListener mListener;

    /**
     * The constructor does not attach this holder as the item view's click listener, so onClick
     * runs only where a caller sets it.
     */
    public GroupViewHolder(View itemView) {
        super(itemView);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder's position
            // is unknown, such as during a pending layout, and that value is passed on unchanged.
            mListener.onGroupClick(getAdapterPosition());
        }
    }
}
