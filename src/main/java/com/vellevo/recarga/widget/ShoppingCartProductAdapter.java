/*
 * Reuses ShoppingCartItemAdapter's row binding, then turns the second button into a buy button.
 * That button adds the bound item to the cart through ShoppingCartActivity.
 */
package com.vellevo.recarga.widget;

import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.entities.ShoppingCart;

import java.util.List;

public class ShoppingCartProductAdapter extends ShoppingCartItemAdapter {

	public ShoppingCartProductAdapter(ShoppingCartActivity context, List<ShoppingCart.Item> itemList, ImageLoader imageLoader) {
		super(context, itemList, imageLoader);
	}

	@Override
    public void onBindViewHolder(ShoppingCartItemViewHolder holder, final ShoppingCart.Item item) {
		// The base call hides button2, so making it visible has to come after this line.
		super.onBindViewHolder(holder, item);
        holder.button2.setVisibility(View.VISIBLE);
        View.OnClickListener buyClickListener = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                context.addProduct(item);
            }
        };
        holder.button2.setOnClickListener(buyClickListener);
    }
}
