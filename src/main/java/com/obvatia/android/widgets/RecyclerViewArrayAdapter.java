/*
 * Adapts a caller-owned List to RecyclerView and keeps the list and the adapter's change
 * notifications in step. Binding runs through a final method that first stores the item and the
 * adapter's click listener on the holder, then hands off to the subclass's item-based bind.
 * ItemViewHolder can therefore report clicks along with the bound item. animateTo turns the held
 * list into a target list in three passes (removals, then insertions, then moves) and notifies
 * each change so RecyclerView can animate it.
 */
package com.obvatia.android.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class RecyclerViewArrayAdapter<I,VH extends RecyclerViewArrayAdapter.ItemViewHolder<I>> extends
    RecyclerView.Adapter<VH> {

    /**
     * The list is kept by reference, not copied, so every add, remove, move or reset here also
     * changes the caller's list, which must support those operations.
     */
    private List<I> items;

    private OnItemClickListener<I> onItemClickListener;

    public RecyclerViewArrayAdapter(List<I> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<I> getItems() {
        return items;
    }

    public I getItem(int position)
    {
        return items.get(position);
    }

    public OnItemClickListener<I> getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener<I> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        final I item = getItem(position);

        holder.onItemClickListener = getOnItemClickListener();
        holder.item = item;

        onBindViewHolder(holder, item);
    }

    public abstract void onBindViewHolder(VH holder, I item);

    /**
     * Order matters: removals leave only shared items, additions insert the new ones, and moves
     * fix the order. Example: [A,B,C] to [C,D,A]: removing B gives [A,C], adding D at 1 gives
     * [A,D,C], then moving A from 0 to 2 and D from 0 to 1 gives [C,D,A].
     */
    public void animateTo(List<I> items) {
        applyAndAnimateRemovals(items);
        applyAndAnimateAdditions(items);
        applyAndAnimateMovedItems(items);
    }

    private void applyAndAnimateRemovals(List<I> newItems) {
        // Runs backwards so that removing index i does not shift the indices still to be checked;
        // membership is tested with equals.
        for (int i = items.size() - 1; i >= 0; i--) {
            final I item = items.get(i);
            if (!newItems.contains(item)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<I> newItems) {
        // Each missing item is inserted at its index in the new list, and any leftover
        // misplacement is left for the move pass.
        for (int i = 0, count = newItems.size(); i < count; i++) {
            final I item = newItems.get(i);
            if (!items.contains(item)) {
                addItem(i, item);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<I> newItems) {
        for (int toPosition = newItems.size() - 1; toPosition >= 0; toPosition--) {
            final I item = newItems.get(toPosition);
            final int fromPosition = items.indexOf(item);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public I removeItem(int position) {
        final I item = items.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void addItem(int position, I item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final I item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Unlike removeItem, addItem and moveItem, this sends no change notification.
     */
    public void resetItems(List<I> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public static interface OnItemClickListener<I> {

        void onItemClick(View view, I item);
    }

    /**
     * When built with clickListener true, the whole item view forwards taps to the listener
     * together with the item last bound to it. Both fields are filled in onBindViewHolder.
     */
    public static class ItemViewHolder<I> extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public OnItemClickListener<I> onItemClickListener;

        public I item;

        public ItemViewHolder(View itemView, boolean clickListener) {
            super(itemView);

            if (clickListener) itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, item);
            }
        }

        public I getItem()
        {
            return item;
        }
    }
}
