/*
 * ArrayAdapter for a Spinner of payment cards. Each row shows the description and icon that Util
 * derives from the card. The closed spinner view and the dropdown rows are built the same way and
 * differ only in layout, so both layouts need the card_spinner_row_icon and
 * card_spinner_row_number views.
 */
package com.vellevo.payments.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.util.Util;

import java.util.List;

/**
 * Spinner adapter showing each card's description and brand icon.
 */
public class CardSpinnerAdapter extends ArrayAdapter<Card> {
    private Context context;
    /**
     * The same list given to the superclass; rows are read from it by position.
     */
    private List<Card> cards;

    public CardSpinnerAdapter(Context context, int resource, List<Card> cards) {
        super(context, resource, cards);
        this.context = context;
        this.cards = cards;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt, R.layout.card_spinner_dropdown_item);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt, R.layout.card_spinner_item);
    }

    public View getCustomView(int position, View convertView,
                              ViewGroup parent, int layoutResource) {
        View row;
        // Reuses a recycled row when the Spinner supplies one and inflates the given layout only
        // otherwise. The icon and text are set again either way, so a reused row never shows
        // another card.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, null);
        } else{
            row = convertView;
        }
        Card card = cards.get(position);

        ImageView icon = (ImageView) row.findViewById(R.id.card_spinner_row_icon);

        TextView number = (TextView) row.findViewById(R.id.card_spinner_row_number);
        number.setText(Util.getDescription(context, card));

        icon.setImageResource(Util.getImage(context, card));

        return row;
    }
}
