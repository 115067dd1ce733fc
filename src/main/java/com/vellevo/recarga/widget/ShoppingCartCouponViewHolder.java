/*
 * Holds the coupon row's clickable layout and makes it focusable so it can take focus like a
 * button.
 */
package com.vellevo.recarga.widget;

import android.view.View;

import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;

public class ShoppingCartCouponViewHolder<I> extends SimpleItemViewHolder<I> {

    public View couponLayout;

    public ShoppingCartCouponViewHolder(View view) {
        super(view, false);
        couponLayout = view.findViewById(R.id.shopping_cart_discount_coupon_layout);
        couponLayout.setFocusable(true);
    }
}
