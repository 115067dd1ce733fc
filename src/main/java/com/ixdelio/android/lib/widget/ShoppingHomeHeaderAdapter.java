/*
 * Adapter for the Shopping Home header: it inflates the toolbar header layout and wires the
 * see-all-offers button. On bind it requests the user's balance as a deferred and shows the
 * cashback amount once that resolves. The row spans the full grid width and is pulled past the
 * edges by margins taken from a dimension resource.
 */
package com.ixdelio.android.lib.widget;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelio.android.lib.R;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.entities.Balance;
import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;

import org.jdeferred.DoneCallback;

/**
 * The adapter for the header of the Shopping Home
 */
public class ShoppingHomeHeaderAdapter extends RecyclerViewItemAdapter<UsersService, ShoppingHomeViewHolder> {

    private final FragmentActivity activity;
    private final View.OnClickListener allOffersClickListener;

    public ShoppingHomeHeaderAdapter(FragmentActivity activity, UsersService user, View.OnClickListener clickListener) {
        super(user);
        this.activity = activity;
        allOffersClickListener = clickListener;
    }

    @Override
    public ShoppingHomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.shopping_home_toolbar_header, parent, false);
        // True is passed to the holder as its showToolbar argument.
        return new ShoppingHomeViewHolder(itemView, true);
    }

    @Override
    public void onBindViewHolder(final ShoppingHomeViewHolder holder, UsersService user) {
        user.getBalance().then(new DoneCallback<BalanceSummary>() {
            @Override
            public void onDone(BalanceSummary result) {

                // The balance may resolve after the activity has started finishing, and then the
                // holder is left untouched.
                if (activity == null || activity.isFinishing()) return;

                final Balance cashbackBalance = result.getCashbackBalance();

                // The container is only made visible here, never hidden, so a reused holder bound
                // to a balance without cashback keeps its earlier visibility.
                if (result.getCashbackBalance() != null) {
                    holder.cashBackContainer.setVisibility(View.VISIBLE);
                    holder.cashBackAmount.setText(cashbackBalance.getFormattedAmount());
                }

            }

        });

        holder.seeAllOffersButton.setOnClickListener(allOffersClickListener);

        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
        params.setFullSpan(true);
        // The dimension is cut to whole pixels; e.g. 4.5px gives left, top and right margins of -4
        // and a bottom margin of +4.
        int dimen = (int) activity.getResources().getDimension(R.dimen.sizeXXS);

        // negative left, top and right margins pull the header out over the edges
        params.setMargins(-dimen, -dimen, -dimen, dimen);
        holder.itemView.setLayoutParams(params);
    }

}
