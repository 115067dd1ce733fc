/*
 * Shows a single cart item as a title, an optional summary and a labelled checkbox. Each checkbox
 * change is written straight back into the item's checked flag.
 */
package com.vellevo.recarga.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.util.Utils;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.entities.ShoppingCart;

public class ShoppingCartLimitAdapter extends RecyclerViewItemAdapter<ShoppingCart.Item, ShoppingCartLimitViewHolder<ShoppingCart.Item>> {

    protected ShoppingCartActivity context;

	public ShoppingCartLimitAdapter(ShoppingCartActivity context, ShoppingCart.Item item) {
		super(item);
        this.context = context;
	}

	@Override
    public ShoppingCartLimitViewHolder<ShoppingCart.Item> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_list_limit, parent, false);
		return new ShoppingCartLimitViewHolder<>(view);
	}

	@Override
    public void onBindViewHolder(ShoppingCartLimitViewHolder holder, final ShoppingCart.Item item) {
        UIUtils.setHtmlTextOrHide(holder.title, item.getTitle());

        // An empty summary is skipped, so the summary view keeps its earlier text and visibility
        // instead of being hidden.
        if(!Utils.isEmpty(item.getSummary())) {
            UIUtils.setHtmlTextOrHide(holder.summary, item.getSummary());
        }

        UIUtils.setHtmlTextOrHide(holder.checkBoxTitle, item.getDetails());
        UIUtils.setHtmlTextOrHide(holder.checkBoxSubtitle,item.getDescription());

        // A null checked flag is shown as unchecked.
        boolean isChecked = item.isChecked() != null ? item.isChecked() : false;
        holder.checkBox.setChecked(isChecked);

		// The listener only stores the state on the item; nothing here notifies the activity or
		// rebinds the row.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
            }
		});
    }
}
