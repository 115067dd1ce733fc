/*
 * Collects a card's number, expiry, holder name, document and country, prefilled from a JSON
 * NewCard in the fragment arguments, and hands the built card to the next step of the flow.
 * onCreateView binds the views, wires focus chaining between fields, then loads countries
 * asynchronously and applies any prefill once they arrive. getCardAndSecurityCode validates the
 * form and, through getNewCard, looks up card info by the first six digits, caching the last
 * lookup in lastBin and lastCardInfo. It then replaces this fragment with a location step carrying
 * the card as JSON. The visibility of the country layout is shared state: getNewCard reveals it
 * and validate checks the country only while it is shown.
 */
package com.vellevo.payments.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.CardInfo;
import com.vellevo.payments.android.model.Country;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.service.LocationService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.payments.android.util.UICardValidator;
import com.vellevo.payments.android.widget.CountryAdapter;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;

public class NewCard2Fragment extends AbstractMainFragment implements CardAndSecurityCodeSelector {
    private TextInputLayout creditCardField;
    private TextInputLayout creditCardOwner;
    private TextInputLayout creditCardOwnerDocument;
    private EditText creditCardExpirationMonth;
    private EditText creditCardExpirationYear;
    private Spinner creditCardOwnerCountry;
    /**
     * Hidden until getNewCard needs a country the card info lacks; validate and getNewCard both
     * read its visibility to decide whether the country spinner counts.
     */
    private View creditCardOwnerCountryLayout;
    private CountryAdapter dataCountryAdapter;

    @Inject
    CardsService cardsService;

    @Inject
    PreferencesService preferencesService;

    @Inject
    LocationService locationService;

    @Inject
    protected CardValidator cardValidator;

    /**
     * Together with lastCardInfo, this caches the most recent card info lookup; both are written
     * only after a lookup succeeds, so a repeat call with the same BIN skips the service.
     */
    private String lastBin;
    private CardInfo lastCardInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Every field must be bound before addListeners and loadData run, because both dereference
        // these fields.
        View fragmentView = inflater.inflate(R.layout.new_card2_fragment, container, false);
        creditCardField = (TextInputLayout) fragmentView.findViewById(R.id.credit_card_field);
        creditCardExpirationMonth = (EditText) fragmentView.findViewById(R.id.credit_card_month);
        creditCardExpirationYear = (EditText) fragmentView.findViewById(R.id.credit_card_year);
        creditCardOwner = (TextInputLayout) fragmentView.findViewById(R.id.credit_card_owner);
        creditCardOwnerDocument = (TextInputLayout) fragmentView.findViewById(R.id.credit_card_document);
        creditCardOwnerCountry = (Spinner) fragmentView.findViewById(R.id.credit_card_country);
        creditCardOwnerCountryLayout = fragmentView.findViewById(R.id.credit_card_country_layout);

        addListeners();

        loadData();

        return fragmentView;
    }

    private void loadData() {
        // The done callback can run after the view is gone, so it rechecks attachment before
        // touching any view.
        locationService
                .getCounties()
                .then(new DoneCallback<List<Country>>() {
                    public void onDone(List<Country> countries) {
                        // Skip if the fragment is no longer attached
                        if(NewCard2Fragment.this.isAdded() && NewCard2Fragment.this.getActivity() != null && !(NewCard2Fragment.this.getActivity().isFinishing())) {
                            // Inserts a placeholder with an empty code at position 0, so the
                            // spinner starts on it; getNewCard treats an empty code as no
                            // selection. This mutates the list the service returned.
                            countries.add(0, new Country("", NewCard2Fragment.this.getString(R.string.credit_card_fill_country_message)));
                            dataCountryAdapter = new CountryAdapter(NewCard2Fragment.this.getActivity(), android.R.layout.simple_spinner_item);
                            dataCountryAdapter.setDisplayCountryFlag(false);
                            dataCountryAdapter.addCountriesWithLocaleCountries(countries);
                            creditCardOwnerCountry.setAdapter(dataCountryAdapter);

                            // Load default country from the device location
                            int cit = dataCountryAdapter.getPosition(locationService.getCountryCode());
                            if(cit >= 0) {
                                creditCardOwnerCountry.setSelection(cit);
                            }

                            // Prefill runs after the location default, so a cardholder country
                            // from the arguments overrides the device location.
                            NewCard intentCard = getIntentCard();
                            if(intentCard != null) {
                                if(intentCard.getExpiryDate() != null) {
                                    // Expiry is stored as month/year, matching the format
                                    // getNewCard writes; for example "07/27" gives month "07" and
                                    // year "27". A value without a slash fills the month only.
                                    String[] split = intentCard.getExpiryDate().split("/");
                                    if(split.length > 0) {
                                        // Setting two-character text fires the length watchers, so
                                        // focus jumps from month to year and then to the owner
                                        // field.
                                        creditCardExpirationMonth.setText(split[0]);
                                        if(split.length > 1) {
                                            creditCardExpirationYear.setText(split[1]);
                                        }
                                    }

                                }
                                Person cardholder = intentCard.getCardholder();
                                if(cardholder != null) {
                                    int countryPosition = dataCountryAdapter.getPosition(cardholder.getCountry());
                                    if(countryPosition >= 0) {
                                        creditCardOwnerCountry.setSelection(countryPosition);
                                    }
                                    creditCardOwner.getEditText().setText(cardholder.getName());
                                    if(cardholder.getDocument() != null) {
                                        creditCardOwnerDocument.getEditText().setText(cardholder.getDocument());
                                    }
                                }
                                // Set last, so a 16-character number fires its watcher and leaves
                                // focus on the month field.
                                creditCardField.getEditText().setText(intentCard.getNumber());
                            }
                        }
                    }
                }, new FailCallback<Throwable>() {
                    public void onFail(Throwable result) {
                        // Lookup failures go to the host activity as a fatal error when it
                        // supports that callback.
                        onErrorCallback(result);
                    }
                });
    }

    /**
     * Each field moves focus to the next one either on the keyboard's Next action or when it
     * reaches a fixed length, giving the order number, month, year, owner, document, country.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	private void addListeners() {
        // ACTION_NEXT on creditCardField -> creditCardExpirationMonth
        creditCardField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Returning true consumes the action; any other action returns false so the
				// default handling still applies.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					creditCardExpirationMonth.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

        // creditCardField maxLength -> creditCardExpirationMonth
        creditCardField.getEditText().addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// Measured on the whole text after any edit, so deleting back down to exactly 16
				// characters also jumps; shorter card numbers rely on the Next action.
				if(creditCardField.getEditText().getText().length() == 16) {
					creditCardExpirationMonth.requestFocus();
				}
			}
		});

        // creditCardExpirationMonth maxLength -> creditCardExpirationYear
        creditCardExpirationMonth.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// Two digits complete a month, so focus moves on without waiting for Next.
				if(creditCardExpirationMonth.getText().length() == 2) {
					creditCardExpirationYear.requestFocus();
				}
			}
		});

        // ACTION_NEXT on creditCardExpirationMonth -> creditCardExpirationYear
        creditCardExpirationMonth.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					creditCardExpirationYear.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

        // creditCardExpirationYear maxLength -> creditCardOwner
        creditCardExpirationYear.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				if(creditCardExpirationYear.getText().length() == 2) {
					creditCardOwner.requestFocus();
				}
			}
		});
        // ACTION_NEXT on creditCardExpirationYear -> creditCardOwner
        creditCardExpirationYear.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					creditCardOwner.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

        // creditCardOwner maxLength -> creditCardOwnerDocument
        creditCardOwner.getEditText().addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// At 50 characters the name is treated as complete and focus moves to the document
				// field.
				if(creditCardOwner.getEditText().getText().length() == 50) {
					creditCardOwnerDocument.requestFocus();
				}
			}
		});

        // ACTION_NEXT on creditCardOwner -> creditCardOwnerDocument
        creditCardOwner.getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					creditCardOwnerDocument.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
        // ACTION_NEXT on creditCardOwnerDocument -> creditCardOwnerCountry
        creditCardOwnerDocument.getEditText().setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Only the document field forwards to the spinner; the spinner itself has no
					// further link.
					creditCardOwnerCountry.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
    }

    /**
     * Reads the card JSON stored under the NewCard class name; a parse failure is reported through
     * onErrorCallback and the method returns null.
     */
    protected NewCard getIntentCard() {
        try {
            Bundle args = getArguments();
            if(args != null) {
                String object = args.getString(NewCard.class.getName());
                return preferencesService.fromJson(object, NewCard.class);
            }
        } catch (Exception e) {
            onErrorCallback(e);
        }
        return null;
    }

    public Promise<NewCard, Throwable, Void> getNewCard() {
        final String number = creditCardField.getEditText().getText().toString();
        // The BIN is the first six characters or fewer; "4111111111111111" gives "411111", while
        // "4111" stays "4111".
        final String bin = number.substring(0, Math.min(6, number.length()));
        DonePipe<CardInfo, NewCard, Throwable, Void> donePipe = new DonePipe<CardInfo, NewCard, Throwable, Void>() {
            public Promise<NewCard, Throwable, Void> pipeDone(CardInfo result) {
                // Updating the cache here means it is refreshed even when the pipe later rejects
                // for a missing country.
                lastCardInfo = result;
                lastBin = bin;
                NewCard card = new NewCard();
                Person cardholder = new Person();
                card.setCardholder(cardholder);
                card.setCardInfo(result);
                // A country from the card info wins over the spinner, which is consulted only when
                // the lookup returned none.
                if (!TextUtils.isEmpty(result.getCountryCode())) {
                    cardholder.setCountry(result.getCountryCode());
                } else {
                    Country selectedItem = (Country)creditCardOwnerCountry.getSelectedItem();
                    // On the first pass the layout is hidden, so the flow reveals it and rejects,
                    // making the user pick a country; on the next call the layout is visible and a
                    // non-placeholder selection is accepted.
                    if(selectedItem == null || TextUtils.isEmpty(selectedItem.getCode()) || creditCardOwnerCountryLayout.getVisibility() != View.VISIBLE) {
                        creditCardOwnerCountryLayout.setVisibility(View.VISIBLE);
                        return new DeferredObject<NewCard, Throwable, Void>().reject(new UserCanceledException());
                    }
                    cardholder.setCountry(selectedItem.getCode());
                }
                // Editables concatenate through toString, giving for example "07/27", the format
                // loadData splits on.
                card.setExpiryDate(creditCardExpirationMonth.getText() + "/" + creditCardExpirationYear.getText());
                cardholder.setName(creditCardOwner.getEditText().getText().toString());
                // An empty document is left unset on the cardholder, not stored as an empty
                // string.
                if(creditCardOwnerDocument.getEditText().getText().toString().length() > 0) {
                    cardholder.setDocument(creditCardOwnerDocument.getEditText().getText().toString());
                }
                card.setNumber(number);
                // The type is copied only when the lookup supplied one.
                if (result.getCardType() != null) {
                    card.setType(result.getCardType());
                }
                return new DeferredObject<NewCard, Throwable, Void>().resolve(card);
            }
        };
        // With a cached result for the same BIN the pipe runs at once on the calling thread;
        // otherwise it runs when getCardInfo resolves.
        return lastCardInfo != null && bin.equals(lastBin) ? donePipe
                .pipeDone(lastCardInfo) : cardsService.getCardInfo(bin).then(
                donePipe);
    }

    @Override
    public Promise<CardAndSecurityCode, Throwable, Void> getCardAndSecurityCode() {
        if (validate()) {
            return getNewCard().then(new DonePipe<NewCard, CardAndSecurityCode, Throwable, Void>() {
                @Override
                public Promise<CardAndSecurityCode, Throwable, Void> pipeDone(NewCard result) {

                    Fragment fragment = null;
                    // A non-empty address book on the card info leads to the address selector
                    // step; otherwise the location entry step is used.
                    if(result.getCardInfo() != null && result.getCardInfo().getAddressBook() != null && result.getCardInfo().getAddressBook().size() > 0) {
                        fragment = new NewCardLocationSelectorFragment();
                    } else {
                        fragment = new NewCardLocation2Fragment();
                    }

                    // Put the new card to the next step
                    Bundle nextfragmentParams = getArguments() != null ? (Bundle)getArguments().clone() : new Bundle();
                    nextfragmentParams.putString(NewCard.class.getName(), preferencesService.toJson(result));
                    fragment.setArguments(nextfragmentParams);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The next fragment takes this fragment's parent container, and the back stack
                    // entry lets Back return to this form.
                    transaction.replace(((ViewGroup)getView().getParent()).getId(), fragment);
                    transaction.addToBackStack(NewCard2Fragment.class.getSimpleName());
                    transaction.commit();
                    // The card has already gone to the next fragment, so the promise is rejected
                    // to stop this step's done callback; no path here resolves it.
                    return new DeferredObject<CardAndSecurityCode, Throwable, Void>().reject(new UserCanceledException());
                }
            });
        } else {
            // Failed validation rejects the same way; the validator is expected to have marked the
            // offending field.
            return new DeferredObject<CardAndSecurityCode, Throwable, Void>().reject(new UserCanceledException());
        }
    }

    /**
     * Validates credit card form
     * @return true if credit card information is valid
     */
    protected boolean validate() {

        // The checks short-circuit in order, so only the first failing field is flagged and the
        // later checks do not run.
        UICardValidator ul = new UICardValidator(getActivity(), cardValidator);

        return
                // card number validation
                ul.validateCardNumber(creditCardField)
                &&
                // expiration validation
                ul.validateExpiration(creditCardExpirationMonth, creditCardExpirationYear)
                &&
                // owner name validation
                ul.validateOwnerName(creditCardOwner)
                &&
                // document validation
                ul.validateOwnerDocument(creditCardOwnerDocument, creditCardOwnerDocument)
                &&
                // country validation
                (creditCardOwnerCountryLayout.getVisibility() != View.VISIBLE ||
                ul.validateOwnerCountry(creditCardOwnerCountry))

                ;
    }

    @Override
    protected String getViewName() {
        // The name depends on whether the host activity was started with an insert action.
        return Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction()) ? "AddCreditcard" : "NewCreditcard";
    }

    private void finish() {
        // Successes go to the host activity's callback, and any rejection, including
        // UserCanceledException, goes to errorService.
        getCardAndSecurityCode().then(new DoneCallback<CardAndSecurityCode>() {
            public void onDone(CardAndSecurityCode result) {
                onCardAndSecurityCodeCallback(result);
            }
        }, errorService);
    }

    @Override
    public void handleError(Throwable result) {
    }

    void onErrorCallback(Throwable result) {
        // A host activity that implements the selector callback gets the error as fatal; otherwise
        // errorService handles it.
        if(getActivity() != null && getActivity() instanceof CardAndSecurityCodeSelector.Callback) {
            CardAndSecurityCodeSelector.Callback callback = (CardAndSecurityCodeSelector.Callback)getActivity();
            callback.onFatalError(result);
        }
        else {
            errorService.onError(result);
        }
    }

    void onCardAndSecurityCodeCallback(CardAndSecurityCode result) {
        // When the host activity does not implement the callback, or the fragment is detached, the
        // result is dropped.
        if(getActivity() != null && getActivity() instanceof CardAndSecurityCodeSelector.Callback) {
            CardAndSecurityCodeSelector.Callback callback = (CardAndSecurityCodeSelector.Callback)getActivity();
            callback.onCardAndSecurityCode(result);
        }
    }
}
