/*
 * Presents one optional item to RecyclerView: the count is 1 when the item is non-null and 0
 * otherwise. Binding follows RecyclerViewArrayAdapter and puts the item and click listener on the
 * holder before calling the subclass's item-based bind. The item is fixed at construction.
 */
package com.obvatia.android.widgets;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewItemAdapter<I,VH extends RecyclerViewArrayAdapter.ItemViewHolder<I>> extends
    RecyclerView.Adapter<VH> {

    private I item;

    private RecyclerViewArrayAdapter.OnItemClickListener<I> onItemClickListener;

    public RecyclerViewItemAdapter(I item) {
        this.item = item;
    }

    @Override
    public int getItemCount() {
        return (item != null ? 1 : 0);
    }

    public I getItem()
    {
        return item;
    }

    public RecyclerViewArrayAdapter.OnItemClickListener<I> getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(RecyclerViewArrayAdapter.OnItemClickListener<I> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * position is ignored because there is at most one item.
     */
    @Override
    public final void onBindViewHolder(VH holder, int position) {
        holder.onItemClickListener = getOnItemClickListener();
        holder.item = item;

        onBindViewHolder(holder, item);
    }

    public abstract void onBindViewHolder(VH holder, I item);
}
