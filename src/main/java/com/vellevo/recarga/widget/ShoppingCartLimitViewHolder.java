/*
 * Holds the views of the cart limit row and makes the whole checkbox container act as a tap target
 * for the checkbox.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;

public class ShoppingCartLimitViewHolder<I> extends SimpleItemViewHolder<I> {

	public final CheckBox checkBox;

    public final TextView checkBoxTitle;

    public final TextView checkBoxSubtitle;

	public final ViewGroup checkBoxContainer;

	public ShoppingCartLimitViewHolder(View view) {
		super(view, false);
		checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		checkBoxTitle = (TextView) view.findViewById(R.id.checkbox_title);
		checkBoxSubtitle = (TextView) view.findViewById(R.id.checkbox_subtitle);
		checkBoxContainer = (ViewGroup) view.findViewById(R.id.checkbox_container);
		// A tap anywhere in the container toggles the checkbox. That fires the listener set by
		// ShoppingCartLimitAdapter, so the item's flag follows.
		checkBoxContainer.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                checkBox.toggle();
			}
		});
	}
}
