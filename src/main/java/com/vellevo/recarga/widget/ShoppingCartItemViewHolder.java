/*
 * Extends SimpleItemViewHolder with a cart row's amount text, amount label, checkbox and its
 * layout, and two buttons, all looked up by id. ShoppingCartItemAdapter uses button1 for removal,
 * and ShoppingCartProductAdapter uses button2 for buying.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;

public class ShoppingCartItemViewHolder<I> extends SimpleItemViewHolder<I> {

	public final TextView content;

	public final TextView hint;

	public final CheckBox checkBox;

    public final LinearLayout checkBoxLayout;

	public final Button button1;

	public final Button button2;

    public ShoppingCartItemViewHolder(View view) {
		super(view, false);
		// Framework ids are used here, so the row layout must declare the android content, hint,
		// checkbox, button1 and button2 ids.
		content = (TextView) view.findViewById(android.R.id.content);
        hint = (TextView) view.findViewById(android.R.id.hint);
		checkBoxLayout = (LinearLayout) view.findViewById(R.id.checkbox_layout);
        checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		button1 = (Button) view.findViewById(android.R.id.button1);
		button2 = (Button) view.findViewById(android.R.id.button2);
	}
}
