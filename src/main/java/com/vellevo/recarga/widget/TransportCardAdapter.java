/*
 * Shows the user's transport cards as full-size rows in a RecyclerView through a base array
 * adapter. Each bind sets a card icon, the alias or card number, and an overflow icon. Row taps go
 * to the item listener that the constructor hands to the base class. The overflow icon gets a new
 * click listener on every bind, and that listener passes the card to the separate "more" listener.
 * The context is kept only to load the two drawables.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.TransportCard;

import java.util.List;

/**
 * The user's transport cards. A tap on a row goes to the item listener; the overflow icon goes to
 * the "more" listener.
 */
public class TransportCardAdapter extends RecyclerViewArrayAdapter<TransportCard, FullItemViewHolder<TransportCard>> {

    /**
     * Used only for getResources() in onBindViewHolder. It is held for as long as the adapter
     * lives.
     */
    private final Context context;
    /**
     * Called without a null check when the overflow icon is clicked, so it must be non-null.
     */
    private final OnItemClickListener<TransportCard> moreListener;

    public TransportCardAdapter(Context context, List<TransportCard> cards, OnItemClickListener<TransportCard> listener,
                                OnItemClickListener<TransportCard> moreListener) {
        super(cards);
        this.context = context;
        this.moreListener = moreListener;
        setOnItemClickListener(listener);
    }

    @Override
    public FullItemViewHolder<TransportCard> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_full, parent, false);
        return new FullItemViewHolder<>(view, true);
    }

    @Override
    public void onBindViewHolder(final FullItemViewHolder<TransportCard> holder, final TransportCard card) {
        holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_transport_card_white_36dp));

        // With an alias the card number goes to the summary; without one the number is the title.
        if (!TextUtils.isEmpty(card.getAlias())) {
            // The summary is set VISIBLE here because a recycled holder may have had it hidden by
            // the other branch.
            holder.title.setText(card.getAlias());
            holder.summary.setText(card.getCardid());
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.title.setText(card.getCardid());
            // Hidden rather than cleared, so the number shown as the title is not repeated in the
            // summary.
            holder.summary.setVisibility(View.GONE);
        }

        holder.icon1.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_more_vert));
        holder.icon1.setVisibility(View.VISIBLE);
        // A new listener is built on each bind and captures the card being bound. A recycled
        // holder therefore reports its current card, not one it showed earlier.
        holder.icon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreListener.onItemClick(v, card);
            }
        });

        // The holder may have no hint view, so it is null-checked. When present it is hidden on
        // every bind.
        if (holder.hint != null) {
            holder.hint.setVisibility(View.GONE);
        }
    }
}
