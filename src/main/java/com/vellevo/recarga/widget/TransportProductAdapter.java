/*
 * Shows the products of one group as small clickable rows in a RecyclerView. Each bind sets the
 * product's HTML message as the title and hides the summary and icon. A right-hand price appears
 * only for fixed-amount products. Clicks go to the listener that the constructor registers with
 * the base array adapter.
 */
package com.vellevo.recarga.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.util.FormatUtils;

import java.util.List;

/**
 * One clickable row per product of a group: its message, and its price when the amount is fixed.
 */
public class TransportProductAdapter extends RecyclerViewArrayAdapter<TransportProduct, SimpleItemViewHolder<TransportProduct>> {

    public TransportProductAdapter(List<TransportProduct> products, OnItemClickListener<TransportProduct> listener) {
        super(products);
        setOnItemClickListener(listener);
    }

    @Override
    public SimpleItemViewHolder<TransportProduct> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same small row layout as the group and bill lists.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_small, parent, false);
        return new SimpleItemViewHolder<>(view, true);
    }

    @Override
    public void onBindViewHolder(SimpleItemViewHolder<TransportProduct> holder, TransportProduct product) {
        UIUtils.setHtmlTextOrHide(holder.title, product.getLocalized_message());
        // Summary and icon are hidden on every bind because this list never fills them.
        holder.summary.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
        // Both branches set the label's visibility. Without that, a recycled holder that last
        // showed a fixed-amount product would keep its price on a variable-amount row.
        if (product.isFixedAmount()) {
            // The currency code is always BRL, whatever the product.
            holder.rightLabel.setText(FormatUtils.formatAmount(product.getUnit_price(), "BRL"));
            holder.rightLabel.setVisibility(View.VISIBLE);
        } else {
            holder.rightLabel.setVisibility(View.GONE);
        }
    }
}
