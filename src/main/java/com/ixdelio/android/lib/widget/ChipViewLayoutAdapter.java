/*
 * Adapter over a ContextService item that shows a full-width row of chips taken from the current
 * country's shopping context, plus a see-all-offers control. The holder is inflated from a fixed
 * layout. On bind the context is requested as a deferred, and the chips and chip listener are set
 * only once it resolves. The see-all listener and full-span layout params are applied at once, so
 * the row is laid out before its chips arrive.
 */
package com.ixdelio.android.lib.widget;

import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelio.android.lib.R;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.entities.ShoppingContext;
import com.ixdelio.android.lib.services.PreferencesService;
import com.obvatia.android.widgets.ChipView;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;

public class ChipViewLayoutAdapter extends RecyclerViewItemAdapter<ContextService, ChipViewViewHolder> {

    /**
     * Set on the chip view only after the context resolves, not when the row is bound.
     */
    private ChipView.OnChipClickListener onChipClickListener;
    private View.OnClickListener allOffersListener;
    private final PreferencesService preferencesService;

    public ChipViewLayoutAdapter(ContextService item, ChipView.OnChipClickListener onChipClickListener, View.OnClickListener onClickListener, PreferencesService preferencesService) {
        super(item);
        this.onChipClickListener = onChipClickListener;
        this.allOffersListener = onClickListener;
        this.preferencesService = preferencesService;
    }

    @Override
    public ChipViewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.shopping_home_chipview_layout, parent, false);
        return new ChipViewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChipViewViewHolder holder, ContextService item) {

        // The country code is read from preferences on each bind, so binding after a country
        // change requests that country's context.
        item.getContext(preferencesService.getCurrentCountry().getCode()).then(new DoneCallback<ShoppingContext>() {
                                                                                   @Override
                                                                                   public void onDone(ShoppingContext result) {

                                                                                       // The tags are copied into a new ArrayList, and that
                                                                                       // list is what the chip view receives.
                                                                                       ArrayList<String> chips = new ArrayList<String>(result.getTags());
                                                                                       final ChipViewViewHolder chipViewViewHolder = holder;
                                                                                       chipViewViewHolder.chipView.setChipList(chips);
                                                                                       chipViewViewHolder.chipView.setOnChipClickListener(onChipClickListener);
                                                                                   }
                                                                               }
        );
        holder.seeAllOffers.setOnClickListener(allOffersListener);

        // Full span stretches this row across every column of the staggered grid instead of one
        // cell; match-parent width with wrap-content height lets the chip list set the row height.
        final StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
        layoutParams.setFullSpan(true);
        holder.itemView.setLayoutParams(layoutParams);

    }
}
