/*
 * Lists a bill's detail items as small rows in a RecyclerView. Each bind sets the item's title as
 * the row title and its value as the summary, both as HTML. No item listener is registered in the
 * constructor.
 */
package com.vellevo.recarga.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;

import java.util.List;

/**
 * The lines of a bill: each row shows a label and its value, and does not react to clicks.
 */
public class UtilityInfoItemAdapter extends RecyclerViewArrayAdapter<Order.ExtraDetails.Item, SimpleItemViewHolder<Order.ExtraDetails.Item>> {

    public UtilityInfoItemAdapter(List<Order.ExtraDetails.Item> items) {
        super(items);
    }

    @Override
    public SimpleItemViewHolder<Order.ExtraDetails.Item> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_small, parent, false);
        // Passes false, where the clickable product and group adapters pass true.
        return new SimpleItemViewHolder<>(view, false);
    }

    @Override
    public void onBindViewHolder(SimpleItemViewHolder<Order.ExtraDetails.Item> holder, Order.ExtraDetails.Item item) {
        UIUtils.setHtmlTextOrHide(holder.title, item.getTitle());
        // The summary carries the value here, unlike the product and group lists, where it is
        // always hidden.
        UIUtils.setHtmlTextOrHide(holder.summary, item.getValue());
        // The icon is null-checked before use, so this bind also works with a holder whose layout
        // has no icon view.
        if (holder.icon != null) {
            holder.icon.setVisibility(View.GONE);
        }
    }
}
