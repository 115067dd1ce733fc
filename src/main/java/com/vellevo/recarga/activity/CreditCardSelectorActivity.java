/*
 * Lets the user pick a payment card and returns it to the calling activity. The base class
 * inflates the layout from getContentViewId and mounts the fragment from getMainFragment. The
 * fragment is a CardsSelectorFragment, and it reports the chosen card through onCardSelected. That
 * method returns the card as JSON in the result intent and finishes. The preferencesService it
 * uses is inherited rather than declared here.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellevo.payments.android.activity.CardsSelectorFragment;
import com.vellevo.payments.android.model.Card;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;

public class CreditCardSelectorActivity extends AbstractFragmentActivity implements CardsSelectorFragment.CreditCardSelectorListener {

    public static final int REQUEST_CODE = 4000;

    @javax.inject.Inject
    ContextService contextService;

    /**
     * Up behaves like Back, and finishing without setResult gives the caller RESULT_CANCELED.
     */
    @Override
    @TargetApi(8)
    protected void home() {
        // action bar item tap
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Up the ActionBar's custom title
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.cards_selector_header);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_credit_card_selector;
    }

    @Override
    protected Fragment getMainFragment() {
        CardsSelectorFragment fragment = new CardsSelectorFragment();

        Bundle args = new Bundle();
        // The module class object itself is passed through the Bundle as a Serializable.
        args.putSerializable(CardsSelectorFragment.EXTRA_MODULE, ApplicationModule.class);
        // Adding a new card is allowed in every top-up mode except OFFLINE, so in OFFLINE mode
        // only existing cards can be chosen.
        args.putBoolean("com.vellevo.payments.android.activity.AllowNewCard",
                preferencesService.getTopupMode() != PreferencesService.TopupMode.OFFLINE);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCardSelected(Card card) {

        Intent response = new Intent();

        // A card with no customer card id is returned as an empty CreditCard rather than a copy.
        // For example, a card whose getCustomerCardId() is null yields new CreditCard().
        CreditCard newCard = card.getCustomerCardId() == null ? new CreditCard() : new CreditCard(card);
        // The extra key is the CreditCard class name, so the caller must read the same key and
        // parse the JSON back.
        response.putExtra(CreditCard.class.getName(), preferencesService.toJson(newCard));

        setResult(Activity.RESULT_OK, response);
        finish();

    }

}
