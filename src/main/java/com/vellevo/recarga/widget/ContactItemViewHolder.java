/*
 * Caches the contact row's default icon, its letter text, and the letter section separator with
 * its container, looked up once from the item view. Click handling is left to SimpleItemViewHolder
 * through the clickable flag.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.TextView;

import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;

public class ContactItemViewHolder<I> extends SimpleItemViewHolder<I> {

    public final View defaultIcon;
    public final TextView defaultIconText;
    public final TextView sectionSeparator;
    public final View sectionSeparatorContainer;

    public ContactItemViewHolder(View itemView, boolean clickable) {
        super(itemView, clickable);
        defaultIcon = itemView.findViewById(R.id.defaultIcon);
        // findViewById returns null when the layout lacks the id, and a view of another type makes
        // these casts throw.
        defaultIconText = (TextView) itemView.findViewById(R.id.defaultIconText);
        sectionSeparator = (TextView) itemView.findViewById(R.id.letter_section_separator);
        sectionSeparatorContainer = itemView.findViewById(R.id.letter_section);
    }

}
