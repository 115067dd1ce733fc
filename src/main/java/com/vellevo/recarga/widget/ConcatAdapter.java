/*
 * Presents several RecyclerView adapters as one list. Positions are mapped by walking the parts in
 * order and subtracting each part's count; a part's index serves as the view type, and a change in
 * any part refreshes the whole list.
 */
package com.vellevo.recarga.widget;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Shows several adapters one after the other in one list. Each part must have a single view type:
 * the part's index is the row's view type.
 */
@SuppressWarnings("unchecked")
public class ConcatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Array order is display order.
     */
    private final RecyclerView.Adapter[] parts;

    public ConcatAdapter(RecyclerView.Adapter... parts) {
        this.parts = parts;
        // A change in any part shifts the rows after it, so the whole list is refreshed.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        };
        // One observer serves every part, since a full refresh does not depend on which part
        // changed.
        for (RecyclerView.Adapter part : parts) {
            part.registerAdapterDataObserver(observer);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter part : parts) {
            count += part.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // For parts of sizes 3 and 2, position 4 passes the first part (4 - 3 = 1) and lands in
        // the second, so the type is 1.
        for (int i = 0; i < parts.length; i++) {
            if (position < parts[i].getItemCount()) {
                return i;
            }
            position -= parts[i].getItemCount();
        }
        // Reached only for a position at or past the total count.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The part is always asked for view type 0, whatever its own getItemViewType returns.
        return parts[viewType].onCreateViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (RecyclerView.Adapter part : parts) {
            if (position < part.getItemCount()) {
                // Passes the part's local position, found by the same subtraction as
                // getItemViewType.
                part.onBindViewHolder(holder, position);
                return;
            }
            position -= part.getItemCount();
        }
    }
}
