/*
 * Collects the billing street, city and state for a new card, saves the card and hands the saved
 * card with its security code back to a caller. The card arrives as JSON in the fragment arguments
 * under NewCard's class name and is decoded by preferencesService each time it is needed. loadData
 * fetches the states for the cardholder's country and prefills the form. getCardAndSecurityCode
 * validates the form, copies the fields onto the card, saves it through cardsService and maps the
 * result. onCardAndSecurityCodeCallback then pops this fragment and notifies the activity or
 * target fragment.
 */
package com.vellevo.payments.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.model.State;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.service.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DonePipe;
import org.jdeferred.FailFilter;

/**
 * Implementing CardAndSecurityCodeSelector lets a host call getCardAndSecurityCode directly,
 * without the finish button.
 */
public class NewCardLocationFragment extends AbstractMainFragment implements CardAndSecurityCodeSelector {

	@Inject
	CardsService cardsService;
	@Inject
	LocationService locationService;

    @Inject
    PreferencesService preferencesService;

	private TextInputLayout creditCardCepAddress;
	private TextInputLayout creditCardCepCity;
	/**
	 * Its first entry is a placeholder State with a null code, inserted by loadData; validate
	 * rejects it.
	 */
	private Spinner creditCardCepState;
	private Button finishButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = wrapLayout(inflater, R.layout.new_card_location_fragment, container);

        creditCardCepAddress = ((TextInputLayout) view.findViewById(R.id.credit_card_cep_address));
        creditCardCepCity = ((TextInputLayout) view.findViewById(R.id.credit_card_cep_city));
        creditCardCepState = ((Spinner) view.findViewById(R.id.credit_card_cep_state));

		finishButton = (Button) view.findViewById(android.R.id.button1);
		// The button is wired only when a wrapper layout is set (getWrapperLayout is not -1) and
		// the arguments set HANDLE_NEW_CARD; otherwise the host must call getCardAndSecurityCode
		// itself.
		if ( getWrapperLayout() != -1 && finishButton != null && getArguments() != null && getArguments().getBoolean(CardAndSecurityCodeSelectorFragment.HANDLE_NEW_CARD) ){
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Runs after the view fields are assigned, because all three calls dereference them.
		setupTitles();
		addListeners();
		loadData();

		return view;
	}

	private void setupTitles (){
		// If the activity is not a CreditCardActivityAdaptor, the cast throws and the exception is
		// swallowed, so titles are skipped but the fragment still works.
		try {
            CreditCardActivityAdaptor activity = (CreditCardActivityAdaptor)this.getActivity();
			activity.displayHeader(false);
			activity.setActivityTitle(R.string.credit_card_cep_header);
			activity.setFooter(R.string.credit_card_footer_message);
		}catch (Exception e){}
	}

	@Override
	protected int getWrapperLayout() {
		// Returns -1 with no arguments or a missing key; onCreateView treats -1 as "not wrapped".
		return getArguments() != null? getArguments().getInt(WRAPPER_LAYOUT , -1):-1;
	}

	@Override
	protected int getStubId() {
		return getArguments() != null? getArguments().getInt(STUB_ID, -1) : -1;
	}

	/**
	 * Failures, including the UserCanceledException from a failed validation, go to errorService.
	 */
	private void finish(){
		getCardAndSecurityCode().then(new DoneCallback<CardAndSecurityCode>() {
			@Override
			public void onDone(CardAndSecurityCode result) {
				onCardAndSecurityCodeCallback(result);
			}
		} , errorService);
	}

	/**
	 * The fragment is popped before the callback runs; if there is no callback, nothing is popped
	 * and the result is dropped.
	 */
	void onCardAndSecurityCodeCallback(CardAndSecurityCode result){
		CardAndSecurityCodeSelector.Callback cb = getCardAndSecurityCodeSelectorCallback();
		if ( cb != null ) {
			getFragmentManager().popBackStack();
			cb.onCardAndSecurityCode(result);
        }
	}

	protected CardAndSecurityCodeSelector.Callback getCardAndSecurityCodeSelectorCallback() {
		Fragment f = getTargetFragment();
		// The activity takes precedence over the target fragment when both implement Callback; the
		// unqualified Callback is the same nested interface inherited from
		// CardAndSecurityCodeSelector.
		if ( getActivity () != null && getActivity() instanceof Callback ) return (Callback) getActivity();
		if ( f != null && f instanceof com.vellevo.payments.android.service.CardAndSecurityCodeSelector.Callback ) return (com.vellevo.payments.android.service.CardAndSecurityCodeSelector.Callback) f;

		return null;
	}

	/**
	 * Returns null when there are no arguments; if parsing throws, the error is reported and the
	 * back stack popped once reporting finishes, and null is returned.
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

	private void loadData () {

		final NewCard card = getIntentCard();
		// Without a card, the fields stay empty and the spinner gets no adapter.
		if (card == null) return;
		locationService.getStates( card.getCardholder().getCountry() ).then(new DoneCallback<List<State>>() {
			@Override
			public void onDone(List<State> result) {

				// The promise may resolve after the fragment was removed, and getString and the
				// adapter need an attached activity.
				if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

				// Copied so sorting and inserting do not touch the service's list; sorting happens
				// before the placeholder is added at index 0, so the label stays first.
				final List<State> data = new ArrayList<State>(result);
				Collections.sort(data);

				//Adiciona o item para controle do
				data.add(0, new State(null, getString(R.string.credit_card_cep_state_label)));
				final ArrayAdapter<State> adp = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_spinner_item, data);
				adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				creditCardCepState.setAdapter(adp);

				//Carrega os dados
				Person q = card.getCardholder();
				if ( q.getStreet() != null ) creditCardCepAddress.getEditText().setText(q.getStreet());
				if ( q.getCity() != null ) creditCardCepCity.getEditText().setText(q.getCity());
				if ( q.getState() != null ) {

					// idx counts positions in data including the placeholder at 0: if the stored
					// code matches the second sorted state, idx reaches 2 and position 2 is
					// selected. The placeholder's null code never equals a non-null state, and
					// with no match the placeholder stays selected.
					int idx = 0;
					for (State s : data) {
						if (q.getState().equals(s.getCode())) {
							creditCardCepState.setSelection(idx);
							break;
						} else idx++;
					}
				}
			}
		}, new FailCallback<Throwable>() {
			@Override
			public void onFail(Throwable result) {
				errorService.onError(result).always(new AlwaysCallback<Void, Throwable>() {
					@Override
					public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
						// Guards against the fragment having been detached while the error was
						// being reported.
						if (!isAdded() || getActivity() == null) return;
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
			}
		});
	}


	private void addListeners(){
		// IME "Next" moves focus from address to city to the state spinner; other actions return
		// false so default handling applies.
		creditCardCepAddress.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					creditCardCepCity.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		creditCardCepCity.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					creditCardCepState.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Decodes a fresh card from the arguments on every call, writes the form values onto its
	 * cardholder and returns an already-resolved promise. The state code comes from the selected
	 * spinner item, which validate has checked is not the placeholder.
	 */
	public Promise<NewCard, Throwable, Void> getNewCard (){

		NewCard card = getIntentCard();
		Person q = card.getCardholder();
		q.setStreet(creditCardCepAddress.getEditText().getText().toString());
		q.setCity(creditCardCepCity.getEditText().getText().toString());
		q.setState(((State)creditCardCepState.getSelectedItem()).getCode());

		return new DeferredObject<NewCard, Throwable, Void>().resolve(card);
	}

	@Override
	public Promise<CardAndSecurityCode, Throwable, Void> getCardAndSecurityCode() {

		// Progress is stopped on validation failure and again when the save settles, in either the
		// done or the fail filter.
		startProgress();

		if ( validate() == false ) {
			stopProgress();
			return new DeferredObject<CardAndSecurityCode, Throwable, Void>().reject(new UserCanceledException()) ;
		}

		// Chain: resolved card, then saveCard, then a CardAndSecurityCode pairing the saved Card
		// with the security code taken from the submitted NewCard.
		return getNewCard().then(new DonePipe<NewCard, CardAndSecurityCode, Throwable, Void>() {

			@Override
			public Promise<CardAndSecurityCode, Throwable, Void> pipeDone(final NewCard result) {
				return cardsService.saveCard( result ).then(new org.jdeferred.DoneFilter<Card, CardAndSecurityCode>() {
					@Override
					public CardAndSecurityCode filterDone(Card result_) {
						stopProgress();
						return new CardAndSecurityCode( result_, result.getSecurityCode() );
					}
				}, new FailFilter<Throwable, Throwable>() {
					@Override
					public Throwable filterFail(Throwable result) {
						stopProgress();
						return result;
					}
				});
			}
		});

	}

	@Override
	public void handleError(Throwable t) {
		// Pops this fragment before reporting, so the error is shown over the previous screen.
		getFragmentManager().popBackStack();
		errorService.onFail(t);
	}

	/**
	 * Checks run in order and only the first failing field is flagged; whitespace-only text counts
	 * as empty. Returns true only when all three pass.
	 */
	protected boolean validate () {

		if (TextUtils.getTrimmedLength(creditCardCepAddress.getEditText().getText().toString()) == 0) {

			creditCardCepAddress.setError(getString(R.string.credit_card_cep_address_message));
			creditCardCepAddress.requestFocus();

		}else if (TextUtils.getTrimmedLength(creditCardCepCity.getEditText().getText().toString()) == 0) {

			creditCardCepCity.setError(getString(R.string.credit_card_cep_city_message));
			creditCardCepCity.requestFocus();

		}else if (creditCardCepState.getSelectedItem() == null || creditCardCepState.getSelectedItem().toString().equals(getString(R.string.credit_card_cep_state_label))) {
			// The placeholder is detected by its display text matching the label it was built
			// with.
			Toast.makeText(getActivity(), getString(R.string.credit_card_cep_state_message), Toast.LENGTH_SHORT).show();

		} else {
			return true;
		}
		return false;
	}

    @Override
    protected String getViewName() {
        // The view name depends on whether the host activity's intent action is ACTION_INSERT.
        return Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())?"AddCreditcardCep":"NewCreditcardCep";
    }
}
