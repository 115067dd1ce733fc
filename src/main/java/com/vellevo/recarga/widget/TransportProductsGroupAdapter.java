/*
 * Shows product groups as small clickable rows in a RecyclerView. Each row is titled with the
 * group's HTML message, and the summary and icon are hidden. A click passes the group to the
 * listener that the constructor registers with the base array adapter. The row layout and holder
 * type are the same as in the product list.
 */
package com.vellevo.recarga.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.TransportProductsGroup;

import java.util.List;

/**
 * One clickable row per product group, titled with the group's message.
 */
public class TransportProductsGroupAdapter extends RecyclerViewArrayAdapter<TransportProductsGroup, SimpleItemViewHolder<TransportProductsGroup>> {

    public TransportProductsGroupAdapter(List<TransportProductsGroup> groups, OnItemClickListener<TransportProductsGroup> listener) {
        super(groups);
        setOnItemClickListener(listener);
    }

    @Override
    public SimpleItemViewHolder<TransportProductsGroup> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Same layout and holder flag as TransportProductAdapter, so groups and products look
        // alike.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_small, parent, false);
        return new SimpleItemViewHolder<>(view, true);
    }

    @Override
    public void onBindViewHolder(SimpleItemViewHolder<TransportProductsGroup> holder, TransportProductsGroup group) {
        UIUtils.setHtmlTextOrHide(holder.title, group.getLocalized_message());
        // Hidden on each bind, because the layout has these views but this list has nothing to put
        // in them.
        holder.summary.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
    }
}
