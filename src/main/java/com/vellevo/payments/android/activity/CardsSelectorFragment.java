/*
 * Shows the user's cards as a selectable list and passes the tapped entry to a
 * CreditCardSelectorListener. onAttach takes that listener from the parent fragment, or else from
 * the activity. onCreateView hides both state views and reads the two argument flags.
 * onActivityCreated then calls loadData, which fetches the cards from CardsService, appends
 * placeholder entries as the flags allow, and either shows the empty view or binds an adapter
 * whose rows forward clicks to the listener.
 */
package com.vellevo.payments.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.FakeAddCard;
import com.vellevo.payments.android.model.FakeBoleto;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * This fragment shows the list of credit cards for a user
 */
public class CardsSelectorFragment extends AbstractMainFragment {

    /**
     * Argument key read in onCreateView; when the key is absent it counts as true, so an add-card
     * row is appended unless the caller passes false.
     */
    public static final String ARGUMENTS_ALLOW_NEW = "com.vellevo.payments.android.activity.AllowNewCard";
    /**
     * Argument key read in onCreateView; when absent it counts as false, so the FakeBoleto row
     * appears only if the caller sets it to true.
     */
    public static final String ARGUMENTS_ALLOW_BOLETO = "com.vellevo.payments.android.activity.AllowBoleto";

    /**
     * Source of the card list; loadData is the only place it is used.
     */
    @Inject
    CardsService cardsService;
    /**
     * Set in onAttach and called from every row click, including clicks on placeholder rows.
     */
    private CreditCardSelectorListener mListener;

    private ListView listView;
    private View emptyView;
    private View noEmptyView;

    /**
     * These initial values hold only until onCreateView overwrites both flags from the arguments.
     */
    private boolean allowNewCard = false;
    private boolean allowBoleto = false;

    public interface CreditCardSelectorListener {
        void onCardSelected(Card v);
    }

    @Override
    protected String getViewName() {
        return "CreditCardsSelector";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cards_list_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.creditcards_list);
        emptyView = v.findViewById(R.id.creditcards_empty_list);
        noEmptyView = v.findViewById(R.id.creditcards_no_empty_list);

        // Both state views start hidden so neither shows while loading; loadData later makes one
        // of them visible.
        noEmptyView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        allowNewCard = getArguments().getBoolean(CardsSelectorFragment.ARGUMENTS_ALLOW_NEW, true);
        allowBoleto = getArguments().getBoolean(CardsSelectorFragment.ARGUMENTS_ALLOW_BOLETO, false);

        return v;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.credit_card_header);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment wins over the activity; if neither implements the interface,
        // attaching fails with ClassCastException.
        if (getParentFragment() != null && getParentFragment() instanceof CreditCardSelectorListener) {
            this.mListener = (CreditCardSelectorListener) getParentFragment();
        } else if(activity != null && activity instanceof CreditCardSelectorListener) {
            this.mListener = (CreditCardSelectorListener) activity;
        } else {
            throw new ClassCastException("Must implement CreditCardSelectorListener interface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView, so the views and flags exist before the
        // callback reads them.
        loadData();
    }

    protected void loadData() {
        cardsService.getCards(AbstractService.Strategy.LOCAL_AND_REMOTE).then(new DoneCallback<List<Card>>() {
            @Override
            public void onDone(final List<Card> cards) {
                // The promise can resolve after the fragment is detached or the activity is
                // finishing; in that case the result is dropped and no views are touched.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Placeholders go into a new list, so the list returned by the service is not
                // modified.
                List<Card> newList = new ArrayList<>(cards.size());
                newList.addAll(cards);
                if (allowNewCard) {
                    newList.add(new FakeAddCard());
                }
                if (allowBoleto) {
                    newList.add (new FakeBoleto());
                }
                // The empty view needs zero cards and both flags false; for example, zero cards
                // with allowNewCard true still gives a one-row list holding the add entry.
                if (newList.size() == 0) {
                    UIUtils.toggleVisible(getActivity(), emptyView, noEmptyView);
                } else {
                    UIUtils.toggleVisible(getActivity(), noEmptyView, emptyView);
                    final CreditCardsAdapter adapter = new CreditCardsAdapter(getActivity(), R.layout.cards_selector_item, newList);
                    listView.setAdapter(adapter);
                }
            }
        }, errorService);
    }

    /**
     * Inflates a new row for every position and tells placeholders from real cards by their
     * runtime type.
     */
    private class CreditCardsAdapter extends ArrayAdapter<Card> {
        private LayoutInflater inflater;

        public CreditCardsAdapter(Context context, int resource, List<Card> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final View v;
            v = inflater.inflate(R.layout.cards_selector_item, parent, false);
            ImageView iconV = (ImageView) v.findViewById(R.id.cards_row_icon);
            TextView number = (TextView) v.findViewById(R.id.cards_row_number);


            final Card card = getItem(position);
            // Placeholder rows hide the icon and show a fixed label; real cards show a label plus
            // the last four digits and the image chosen by Util.getImage.
            if (card instanceof FakeAddCard) {
                iconV.setVisibility(View.GONE);

                number.setText(getString(R.string.cards_selector_add));
            } else if (card instanceof FakeBoleto) {
                iconV.setVisibility(View.GONE);

                number.setText(getString(R.string.cards_selector_boleto));
            } else {
                number.setText(getString(R.string.cards_selector_label) + " " + card.getLast4());
                iconV.setImageResource(Util.getImage(getContext(), card));
            }

            // The row captures its own item, so the listener receives the placeholder objects
            // themselves and has to tell them apart by type.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCardSelected(card);
                }
            });

            return v;
        }
    }
}
