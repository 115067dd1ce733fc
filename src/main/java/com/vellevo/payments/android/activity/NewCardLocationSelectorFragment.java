/*
 * Lists the cardholder's saved addresses from the card's address book, followed by one "add
 * address" entry. Tapping a saved address copies its non-empty fields onto the cardholder, saves
 * the card through cardsService and passes the saved card with its security code to the activity.
 * Tapping the add entry, or having no card or an empty address book, calls getCardAndSecurityCode.
 * That method replaces this fragment with NewCardLocation2Fragment, passing the same arguments and
 * the card as JSON, and returns a rejected promise. The activity's action visibility is set to
 * false when the activity is created and back to true on detach and when leaving for the form.
 */
package com.vellevo.payments.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.UserCanceledException;
import com.obvatia.android.util.UIUtils;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.CardInfo;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class NewCardLocationSelectorFragment extends AbstractMainFragment implements CardAndSecurityCodeSelector {

	@Inject
	CardsService cardsService;

	@Inject
	PreferencesService preferencesService;

	private View noEmptyView;
	private ListView listView;

	@Override
	protected String getViewName() {
		return Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())?"AddCreditcardCepSelector":"NewCreditcardCepSelector";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.address_list_fragment, container, false);

		listView = (ListView) view.findViewById(R.id.address_list);
		noEmptyView = view.findViewById(R.id.address_no_empty_list);
		noEmptyView.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Returns null with no arguments; a parse failure is reported, then the back stack is popped
	 * and null returned.
	 */
	protected NewCard getIntentCard() {
		try {

			Bundle b = getArguments();

			if (b != null)
				return this.preferencesService.fromJson(b.getString(NewCard.class.getName()), NewCard.class);

		} catch (Exception e) {
			errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
				@Override
				public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		return null;
	}

	/**
	 * loadData may call finish at once, and that replace uses getView().getParent(), so it runs
	 * only after onCreateView has produced the view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		onActionVisibilityChange(false);
		loadData();
	}


	@Override
	public void onDetach() {
		super.onDetach();
		onActionVisibilityChange(true);
	}

	protected void loadData () {

		final NewCard card = getIntentCard();

		if ( card != null ) {

			final CardInfo cardInfo = card.getCardInfo();
			// A null or empty address book goes straight to the address form.
			if ( cardInfo.getAddressBook() != null && cardInfo.getAddressBook().size() > 0 ) {

				//Cria a lista de endereços
				final List<CardInfo.Address> addressBook = cardInfo.getAddressBook();
				// Copied so that appending the add entry leaves the card's own address book
				// unchanged; that entry is always last, and click positions index this list,
				// matching the adapter.
				final List<CardInfo.Address> addresses = new ArrayList<CardInfo.Address>( cardInfo.getAddressBook().size() );
				addresses.addAll(addressBook);
				addresses.add( new CardInfo.FakeAddAddress( getString( R.string.address_selector_add ) ) );

				//Mostra a lista de visualização
				UIUtils.toggleVisible(getActivity(), noEmptyView);

				ArrayAdapter adapter = new ArrayAdapter<CardInfo.Address>(getActivity(), R.layout.address_selector_item, android.R.id.text1, addresses );
				listView.setAdapter(adapter);
				listView.setOnItemClickListener( new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						//detalhes do click
						CardInfo.Address address = addresses.get(position);

						//caso clique em cadastrar novo endereço
						if ( address instanceof CardInfo.FakeAddAddress ){
							//vai para a tela pra cadastrar novo endereco e processar o pagamento
							finish();
						}else {

							// Only non-empty fields overwrite: an address with an empty city keeps
							// the cardholder's existing city. The card is the one decoded in
							// loadData, so repeated taps build on earlier changes.
							Person q = card.getCardholder();
							if (!TextUtils.isEmpty(address.getZip()))
								q.setZip(address.getZip());
							if (!TextUtils.isEmpty(address.getAddress()))
								q.setStreet(address.getAddress() );
							if (!TextUtils.isEmpty(address.getCity()))
								q.setCity(address.getCity());
							if (!TextUtils.isEmpty(address.getState()))
								q.setState(address.getState());
							if (!TextUtils.isEmpty(address.getCountry()))
								q.setCountry(address.getCountry());

							startProgress();
							cardsService.saveCard(card)
									.then(new DoneCallback<Card>() {
										@Override
										public void onDone(Card result) {
											// The security code comes from the NewCard, not the
											// saved Card.
											onCardAndSecurityCodeCallback( new CardAndSecurityCode( result, card.getSecurityCode() ) );
										}
									}, new FailCallback<Throwable>() {
										@Override
										public void onFail(Throwable result) {
											// Progress is stopped here on failure before the error
											// is reported.
											stopProgress();
											errorService.onFail(result);
										}
									});
						}
					}
				});

				// Gives the list its full content height.
				justifyListViewHeightBasedOnChildren( listView );

			}else{
				//caso n tenha endereço, manda para o form de cadastro de endereço
				finish();
			}

		}else{
			finish();
		}


	}

	@Override
	public void handleError( Throwable t ) {
		getFragmentManager().popBackStack();
		errorService.onFail( t );
	}


	private void finish() {
		// With this class's getCardAndSecurityCode the promise is already rejected, so the outcome
		// goes to errorService.
		getCardAndSecurityCode().then(new DoneCallback<CardAndSecurityCode>() {
			@Override
			public void onDone(CardAndSecurityCode result) {
				onCardAndSecurityCodeCallback(result);
				onActionVisibilityChange(true);
			}
		}, errorService);
	}

	void onCardAndSecurityCodeCallback (CardAndSecurityCode result ) {
		// Only the activity is notified; if it does not implement Callback, the result is ignored.
		if ( getActivity() == null || !(getActivity() instanceof Callback )) return;
		((Callback)getActivity()).onCardAndSecurityCode(result);
	}

	void onActionVisibilityChange ( boolean visibility ) {
		if ( getActivity() == null || !(getActivity() instanceof Callback )) return;
		((CardAndSecurityCodeSelector.Callback)getActivity()).onActionVisibilityChange(visibility);
	}

	@Override
	public Promise<CardAndSecurityCode, Throwable, Void> getCardAndSecurityCode() {
		NewCardLocation2Fragment nc2 = new NewCardLocation2Fragment();

		// Cloned so putString does not change this fragment's own arguments; Bundle.clone makes a
		// shallow copy.
		Bundle args  = getArguments() != null ? (Bundle) getArguments().clone() : new Bundle();
		// getIntentCard decodes again from the arguments, so the JSON passed on is the card as
		// received, without changes made by list taps.
		args.putString( NewCard.class.getName(), preferencesService.toJson(getIntentCard()) );
		nc2.setArguments(args);

		FragmentTransaction transaction =
				getActivity().getSupportFragmentManager().beginTransaction();
		transaction
				.replace(((ViewGroup)getView().getParent()).getId(), nc2);
		transaction.addToBackStack(NewCardLocationSelectorFragment.class.getSimpleName());
		transaction.commit();

		onActionVisibilityChange(true);

		// The returned promise is always rejected here; no card is produced by this method.
		return new DeferredObject<CardAndSecurityCode, Throwable, Void>().reject( new UserCanceledException() );
	}

	public void justifyListViewHeightBasedOnChildren (ListView listView) {

		ListAdapter adapter = listView.getAdapter();

		if (adapter == null) return;

		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
			// natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds dividers between rows: for example, three 48px rows with a 1px divider give 144 + 2
		// = 146.
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

}
