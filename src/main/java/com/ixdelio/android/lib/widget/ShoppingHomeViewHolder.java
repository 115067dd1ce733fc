/*
 * Holder for the Shopping Home header that finds the cashback container, amount and currency text
 * views and the see-all-offers button once, when it is built. It passes showToolbar on to the base
 * holder. The adapter shows the container and fills in the amount when the balance arrives.
 */
package com.ixdelio.android.lib.widget;

import android.view.View;
import android.widget.TextView;

import com.ixdelio.android.lib.R;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;

public class ShoppingHomeViewHolder  extends RecyclerViewArrayAdapter.ItemViewHolder<UsersService>{

    final View seeAllOffersButton;
    final View cashBackContainer;
    final TextView cashBackAmount;
    final TextView cashBackCurrency;

    public ShoppingHomeViewHolder(View itemView, boolean showToolbar) {
        super(itemView, showToolbar);
        cashBackContainer = itemView.findViewById(R.id.shopping_toolbar_cashback_container);
        cashBackAmount = (TextView) itemView.findViewById(R.id.shopping_toolbar_cashback_amount);
        cashBackCurrency = (TextView) itemView.findViewById(R.id.shopping_toolbar_cashback_currency);
        seeAllOffersButton = itemView.findViewById(R.id.shopping_toolbar_button);
    }
}
