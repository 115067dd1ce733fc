/*
 * Holder that finds the chip view and the see-all-offers view once in the inflated row, so each
 * bind reuses them; false goes to the base holder's second argument.
 */
package com.ixdelio.android.lib.widget;

import android.view.View;

import com.ixdelio.android.lib.R;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.obvatia.android.widgets.ChipView;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;

public class ChipViewViewHolder extends RecyclerViewArrayAdapter.ItemViewHolder<ContextService> {

    final ChipView chipView;
    final View seeAllOffers;

    public ChipViewViewHolder(View itemView) {
        super(itemView, false);
        chipView = (ChipView) itemView.findViewById(R.id.chipview);
        seeAllOffers = itemView.findViewById(R.id.shopping_home_see_all_offers);
    }
}
