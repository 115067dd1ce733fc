/*
 * Extends ContactItemViewHolder by also looking up the platform icon1 and hint ids in the item
 * view. A field is null when the layout lacks that id, since findViewById returns null for a
 * missing id.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FullItemViewHolder<I> extends ContactItemViewHolder<I> {

    public final ImageView icon1;

    public final TextView hint;

    public FullItemViewHolder(View view, boolean clickable) {
        super(view, clickable);

        //noinspection ResourceType
        icon1 = (ImageView) view.findViewById(android.R.id.icon1);

        //noinspection ResourceType
        hint = (TextView) view.findViewById(android.R.id.hint);
    }
}
