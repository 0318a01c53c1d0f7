// Stand-in for the platform's miuix CardGroupAdapter: a RecyclerView adapter whose items fall into card groups.
package miuix.recyclerview.card;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CardGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected CardGroupAdapter() {
        // Asked once here, the only time setHasStableIds(boolean) is still allowed (no observer yet).
        setHasStableIds();
    }

    /** Where a subclass decides on stable ids, calling setHasStableIds(boolean) if it wants them. */
    public abstract void setHasStableIds();

    /** The group (card) the item at this position belongs to; CardItemDecoration draws one card per run of a group. */
    public abstract int getItemViewGroup(int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The card look comes from CardItemDecoration, so a holder needs nothing set here.
    }
}
