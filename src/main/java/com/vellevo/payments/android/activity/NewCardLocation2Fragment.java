/*
 * Extends the parent's address form with its postal code field. The field is shown and prefilled
 * from the screen's card, required in validate, and written onto the cardholder of the card the
 * parent builds in getNewCard.
 */
package com.vellevo.payments.android.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.NewCard;

import org.jdeferred.DoneFilter;
import org.jdeferred.Promise;

/**
 * Address step of the split new-card flow. The card step asks for no postal code, so this form
 * asks for it along with street, city and state.
 */
public class NewCardLocation2Fragment extends NewCardLocationFragment {

    private TextInputLayout creditCardCepZipCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        creditCardCepZipCode = (TextInputLayout) view.findViewById(R.id.credit_card_cep_zip_code);
        creditCardCepZipCode.setVisibility(View.VISIBLE);
        NewCard card = getIntentCard();
        // Each step is checked, so a card with no cardholder or no zip leaves the field empty
        // instead of throwing.
        if (card != null && card.getCardholder() != null && card.getCardholder().getZip() != null) {
            creditCardCepZipCode.getEditText().setText(card.getCardholder().getZip());
        }
        return view;
    }

    @Override
    public Promise<NewCard, Throwable, Void> getNewCard() {
        // The text is read now, when getNewCard is called, not when the parent's promise resolves,
        // so later edits do not change the card.
        final String zip = creditCardCepZipCode.getEditText().getText().toString();
        return super.getNewCard().then(new DoneFilter<NewCard, NewCard>() {
            @Override
            public NewCard filterDone(NewCard card) {
                // The typed zip replaces whatever zip the parent put on the cardholder.
                card.getCardholder().setZip(zip);
                return card;
            }
        });
    }

    @Override
    protected boolean validate() {
        // A zip of only spaces counts as empty; this check runs before the parent's, so on failure
        // only the zip error is shown and focused and the parent's checks are skipped.
        if (TextUtils.getTrimmedLength(creditCardCepZipCode.getEditText().getText().toString()) == 0) {
            creditCardCepZipCode.setError(getString(R.string.credit_card_fill_zipcode_message));
            creditCardCepZipCode.requestFocus();
            return false;
        }
        return super.validate();
    }
}
