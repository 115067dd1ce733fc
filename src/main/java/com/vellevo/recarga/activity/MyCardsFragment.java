/*
 * Extends the payments MyCardsFragment with a recharge button and a verify-cards mode. The
 * VERIFY_CARDS argument, read by isVerifyCards, switches the title and narrows the list loaded
 * through getCards to cards still awaiting verification. In that mode a selected card goes to the
 * verification screen instead of its detail screen. onAttach hides the host activity's tabs view
 * when the host has one.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import javax.inject.Inject;

import com.vellevo.payments.android.model.Card;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneFilter;

public class MyCardsFragment extends com.vellevo.payments.android.activity.MyCardsFragment
        implements com.vellevo.payments.android.activity.MyCardsFragment.MyCardsSelectionListener {

    /**
     * Used as the intent extra key in MyCardsActivity and as the argument key here. The class-name
     * prefix keeps it apart from other extras.
     */
    public final static String VERIFY_CARDS = MyCardsFragment.class.getName() + ".VERIFY_CARDS";

    @Inject
    UserService userService;

    @Inject
    PreferencesService preferencesService;

    @Inject RouterService routerService;


    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        // Outside verify mode the parent's title is used unchanged.
        return isVerifyCards() ? context.getString(R.string.verify_cards_title) : super.getActionBarTitle(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Add extra recharge button
        Button rechargeButton = (Button) v.findViewById(R.id.mycreditcards_button_recharge);
        rechargeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                routerService.startRechargeStartActivity(getActivity());
            }
        });

        // Custom title
        CharSequence actionBarTitle = getActionBarTitle(getActivity());
        // A null title leaves the action bar as it is. The cast requires the host to be an
        // AppCompatActivity.
        if (actionBarTitle != null) {
            android.support.v7.app.ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(actionBarTitle);
            }
        }

        return v;
    }

    @Override
    protected Promise<List<Card>, Throwable, Void> getCards() {
        // Filters the parent's promised list without changing how it is loaded; a rejection passes
        // through the filter untouched.
        return super.getCards().then(new DoneFilter<List<Card>, List<Card>>() {

            @Override
            public List<Card> filterDone(List<Card> result) {
                if (isVerifyCards()) {
                    List<Card> verifiables = new ArrayList<Card>(result.size());
                    for (Card card : result) {
                        // Keeps only cards that can be verified and are not yet verified. Example:
                        // one verified card, one unverifiable card and one verifiable unverified
                        // card leave a list of one.
                        if (card.isVerifiable() && !card.isVerified()) {
                            verifiables.add(card);
                        }
                    }
                    result = verifiables;
                }
                return result;
            }
        });
    }

    @Override
    public void onMyCardSelected(Card card) {
        // Navigate to Credit Card activity if is not verify
        if (isVerifyCards()) {
            // Both routes wrap the payments Card in the app's CreditCard before navigating.
            routerService.startVerifyBySoftDescriptorActivity(getActivity(), new CreditCard(card));
        } else {
            routerService.startMyCreditCardActivity(getActivity(), new CreditCard(card));
        }

    }

    private boolean isVerifyCards() {
        // With no arguments, or no VERIFY_CARDS entry, the fragment is in normal mode.
        return getArguments() != null && getArguments().getBoolean(VERIFY_CARDS, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The tabs view belongs to the host layout, so hosts without it are left alone.
        View v = activity.findViewById(R.id.tabs);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getActionBarMenuId() {
        // Supplies an empty menu resource for this screen's action bar.
        return R.menu.action_bar_empty;
    }
}
