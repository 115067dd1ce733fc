/*
 * A single-item adapter that shows the shopping cart footer layout with only its first button,
 * labelled with the shopping cart text; the summary and second button are hidden.
 */
package com.vellevo.recarga.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.vellevo.recarga.R;

public class FooterAdapter<I> extends RecyclerViewItemAdapter<I, FooterViewHolder<I>> {

    public FooterAdapter(I item) {
        super(item);
    }

    @Override
    public FooterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shopping_cart_list_footer, parent, false);
        return new FooterViewHolder<>(view);
    }

    @Override
    public void onBindViewHolder(FooterViewHolder<I> holder, I item) {
        holder.summary.setVisibility(View.GONE);
        holder.button2.setVisibility(View.GONE);
        holder.button1.setText(R.string.shopping_cart_button_label);
    }
}
