/*
 * Lists the user's saved cards with logo, last four digits, holder name and expired or
 * verification labels, and reports taps to a MyCardsSelectionListener. onAttach looks for that
 * listener on the parent fragment, then the activity, then the fragment itself. onStart calls
 * loadData every time; loadData gets the cards through the overridable getCards and then shows
 * either the empty view or a list bound to an adapter.
 */
package com.vellevo.payments.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.payments.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class MyCardsFragment extends AbstractMainFragment {

    @Inject
    CardsService cardsService;

    /**
     * Used for each row to decide whether the expired label is shown.
     */
    @Inject
    protected CardValidator cardValidator;

    private MyCardsSelectionListener mListener;
    private ListView listView;

    private View emptyView;
    private View noEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_cards_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.mycreditcards_list);
        listView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.list_item_inset_divider));
        emptyView = v.findViewById(R.id.mycreditcards_empty_list);
        noEmptyView = v.findViewById(R.id.mycreditcards_no_empty_list);

        // Both state views start hidden; loadData makes one of them visible once the cards arrive.
        noEmptyView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getParentFragment() != null && getParentFragment() instanceof MyCardsSelectionListener) {
            this.mListener = (MyCardsSelectionListener) getParentFragment();
        } else if(activity != null && activity instanceof MyCardsSelectionListener) {
            this.mListener = (MyCardsSelectionListener) activity;
        } else if (this instanceof MyCardsSelectionListener) {
            this.mListener = (MyCardsSelectionListener) this;
        } else {
            throw new ClassCastException("Must implement MyCardsSelectionListener interface");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every onStart, so changes made on another screen appear when the user comes
        // back.
        loadData();
    }

    protected void loadData() {
        getCards().then(new DoneCallback<List<Card>>() {
            @Override
            public void onDone(List<Card> cards) {
                // The result is dropped if the fragment was detached or the activity is finishing
                // before the promise resolved.
                if(!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                List<Card> newList = new ArrayList<>(cards.size());
                newList.addAll(cards);

                // No placeholder rows are added, so the empty view shows exactly when getCards
                // yields no cards.
                if(newList.size() == 0) {
                    UIUtils.toggleVisible(getActivity(), emptyView, noEmptyView);
                } else {
                    UIUtils.toggleVisible(getActivity(), noEmptyView, emptyView);
                    MyCreditCardsAdapter adapter = new MyCreditCardsAdapter(getActivity(), R.layout.my_cards_list_item, newList);
                    listView.setAdapter(adapter);
                }
            }
        }, errorService);
    }

    /**
     * Hook a subclass can override to supply another card source; by default it asks the service
     * for local and remote cards.
     */
    protected Promise<List<Card>, Throwable, Void> getCards() {
        return cardsService.getCards(AbstractService.Strategy.LOCAL_AND_REMOTE);
    }

    @Override
    protected String getViewName() {
        return "My CreditCards";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.mycreditcards_title);
    }

    private class MyCreditCardsAdapter extends ArrayAdapter<Card> {

        private LayoutInflater inflater;

        public MyCreditCardsAdapter(Context context, int resource, List<Card> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final View v;
            v = inflater.inflate(R.layout.my_cards_list_item, parent, false);
            ImageView logoV = (ImageView) v.findViewById(R.id.mycreditcards_logo);
            TextView numberV = (TextView) v.findViewById(R.id.mycreditcards_number);
            TextView nameV = (TextView) v.findViewById(R.id.mycreditcards_name);
            TextView expiredV = (TextView) v.findViewById(R.id.mycreditcards_expired_label);
            TextView validatedV = (TextView) v.findViewById(R.id.mycreditcards_validated_label);
            TextView notValidatedV = (TextView) v.findViewById(R.id.mycreditcards_not_validated_label);

            final Card card = getItem(position);
            // The card is kept as the row's tag, and the click listener reads it back from the
            // clicked view.
            v.setTag(card);
            logoV.setImageResource(Util.getImage(getContext(), card));
            numberV.setText("(" + card.getLast4() + ")");

            // The name is set only when a cardholder exists; otherwise the inflated text stays.
            if (card.getCardholder() != null) {
                nameV.setText(card.getCardholder().getName());
            }

            if(cardValidator.isExpired(card)) {
                expiredV.setVisibility(View.VISIBLE);
            } else {
                expiredV.setVisibility(View.GONE);
            }

            // Three outcomes: a non-verifiable card hides both labels, a verified one shows the
            // validated label, and an unverified one shows the not-validated label.
            if(card.isVerifiable()) {
                if(card.isVerified()) {
                    validatedV.setVisibility(View.VISIBLE);
                    notValidatedV.setVisibility(View.GONE);
                } else {
                    validatedV.setVisibility(View.GONE);
                    notValidatedV.setVisibility(View.VISIBLE);
                }
            } else {
                validatedV.setVisibility(View.GONE);
                notValidatedV.setVisibility(View.GONE);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the card read from the tag of the clicked row.
                    mListener.onMyCardSelected((Card)v.getTag());
                }
            });

            return v;
        }
    }

    //Listeners
    public interface MyCardsSelectionListener {
        void onMyCardSelected(Card v);
    }
}
