package com.obvatia.android.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvatia.android.R;

/**
 * A row with an icon, a title, a summary and a label on the right. A view that the row's layout
 * lacks stays null.
 */
public class SimpleItemViewHolder<I> extends RecyclerViewArrayAdapter.ItemViewHolder<I> {
    public final TextView title;
    public final TextView summary;
    public final ImageView icon;
    public final TextView rightLabel;

    public SimpleItemViewHolder(View itemView, boolean clickListener) {
        super(itemView, clickListener);
        title = (TextView) itemView.findViewById(R.id.title);
        summary = (TextView) itemView.findViewById(R.id.summary);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        rightLabel = (TextView) itemView.findViewById(R.id.right_label);
    }
}
