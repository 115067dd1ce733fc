/*
 * Row holder for items of any type that adds one text view, found by the platform content id, to
 * the views of the base holder.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.TextView;

import com.obvatia.android.widgets.SimpleItemViewHolder;

public class LabelValueItemViewHolder<I> extends SimpleItemViewHolder<I> {
    public final TextView content;

    public LabelValueItemViewHolder(View itemView, boolean clickable) {
        super(itemView, clickable);
        content = (TextView) itemView.findViewById(android.R.id.content);
    }
}
