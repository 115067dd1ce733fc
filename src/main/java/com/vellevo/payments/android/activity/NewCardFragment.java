/*
 * Collects a new payment card in a form: number, expiry, security code, cardholder zip, name,
 * country and, for one country code, a document. onCreateView reads flow flags from the arguments
 * and wires field listeners that move focus forward and clear errors. It then loads the countries
 * and prefills the form from a card passed as JSON in the arguments. Submitting runs validate,
 * then goNewCard, which looks up the cardholder address by country and zip, then saves the card
 * and hands a CardAndSecurityCode to a Callback found on the activity or the target fragment. When
 * no address is found, the form moves to NewCardLocationFragment, which gets the typed card in its
 * arguments, and the current promise rejects as a cancel.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.VolleyError;
import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.model.State;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.service.LocationService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.payments.android.util.UICardValidator;
import com.vellevo.payments.android.widget.CountryAdapter;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;

/**
 * As a CardAndSecurityCodeSelector, getCardAndSecurityCode is the one path that validates,
 * resolves the address and saves. It runs the same way whether this fragment's own finish calls it
 * or another holder of the selector does.
 */
public class NewCardFragment extends AbstractMainFragment implements CardAndSecurityCodeSelector {

    /**
     * Argument keys read in onCreateView. DEBIT_CARD_FLOW sets isDebit and hides the security code
     * section. OFFLINE_FLOW sets isOffline, which adds the document check in validate. NO_PAYMENT
     * only changes a header text, and unlike the other two keys it is prefixed with the class
     * name.
     */
    public static final String DEBIT_CARD_FLOW = "debitCardFlow";
    public static final String OFFLINE_FLOW = "offlineFlow";
    public static final String NO_PAYMENT = NewCardFragment.class.getName() + ".NO_PAYMENT";
    @Inject
    PreferencesService preferencesService;
    @Inject
    LocationService locationService;
    @Inject
    CardsService cardsService;
    @Inject
    protected CardValidator cardValidator;
    private TextInputLayout creditCardField;
    private EditText creditCardExpirationMonth;
    private EditText creditCardExpirationYear;
    private EditText creditCardCvc;
    private ImageView creditCardCvcImage;
    private TextView creditCardCvcInstructions;
    private TextView creditCardCvcError;
    private TextInputLayout creditCardOwner;
    private TextInputLayout creditCardOwnerZipCode;
    private View creditCardOwnerDocumentLayout;
    private Spinner creditCardOwnerCountry;
    private TextInputLayout creditCardOwnerDocument;
    private Button finishButton;
    /**
     * False unless DEBIT_CARD_FLOW is set. When true, the security code is left out of the focus
     * chain, the validation and the help art.
     */
    private boolean isDebit;
    private TextView creditCardExpirationError;
    /**
     * Null until the countries arrive in loadData. Its first entry is then the placeholder added
     * there.
     */
    private CountryAdapter dataCountryAdapter;
    /**
     * False unless OFFLINE_FLOW is set. Only validate reads it.
     */
    private boolean isOffline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.wrapLayout(inflater, R.layout.new_card_fragment, container);
        // A missing NO_PAYMENT key reads as false, so the header keeps its layout text.
        if (getArguments() != null && getArguments().getBoolean(NO_PAYMENT, false)) {
            ((TextView) v.findViewById(R.id.credit_card_extra_info_header)).setText(R.string.credit_card_extra_information);
        }
        creditCardField = (TextInputLayout) v.findViewById(R.id.credit_card_field);
        creditCardExpirationMonth = (EditText) v.findViewById(R.id.credit_card_month);
        creditCardExpirationYear = (EditText) v.findViewById(R.id.credit_card_year);
        creditCardExpirationError = (TextView) v.findViewById(R.id.credit_card_expiration_error);
        creditCardOwner = (TextInputLayout) v.findViewById(R.id.credit_card_owner);
        creditCardOwnerZipCode = (TextInputLayout) v.findViewById(R.id.credit_card_zip_code);
        creditCardOwnerCountry = (Spinner) v.findViewById(R.id.credit_card_country);
        creditCardOwnerDocument = (TextInputLayout) v.findViewById(R.id.credit_card_document);
        creditCardOwnerDocumentLayout = v.findViewById(R.id.credit_card_document_layout);
        creditCardCvc = (EditText) v.findViewById(R.id.credit_card_cvc);
        creditCardCvcError = (TextView) v.findViewById(R.id.credit_card_cvc_error);
        creditCardCvcImage = (ImageView) v.findViewById(R.id.credit_card_cvc_image);
        creditCardCvcInstructions = (TextView) v.findViewById(R.id.credit_card_cvc_instructions);
        // Uses the platform id button1, so a layout without that button leaves this null; the null
        // check below covers that case.
        finishButton = (Button) v.findViewById(android.R.id.button1);

        // The button submits only when a wrapper layout id is given and HANDLE_NEW_CARD is true.
        // Otherwise a click does nothing here, and submission comes from the keyboard SEND action
        // or from an outside call to getCardAndSecurityCode.
        if (getWrapperLayout() != View.NO_ID) {
            if (finishButton != null && getArguments() != null && getArguments().getBoolean(CardAndSecurityCodeSelectorFragment.HANDLE_NEW_CARD))
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        }

        if (getArguments() != null) {
            // The debit flow hides the whole security code container and relabels the number
            // field, so later code branches on isDebit instead of on visibility.
            if (getArguments().getBoolean(DEBIT_CARD_FLOW, false)) {
                ((LinearLayout) v.findViewById(R.id.cvc_container)).setVisibility(View.GONE);
                creditCardField.setHint(getString(R.string.shopping_cart_debit_card));
                isDebit = true;
            }
            isOffline = getArguments().getBoolean(OFFLINE_FLOW, false);
        }

        // Listeners go on before loadData fills anything. Text that loadData sets later therefore
        // passes through the watchers, so a prefilled two character month, for example, moves
        // focus to the year.
        addListeners();
        loadData();
        return v;
    }

    @Override
    protected int getWrapperLayout() {
        // With no arguments or no WRAPPER_LAYOUT key this is NO_ID, which also turns off the
        // finish button wiring in onCreateView.
        return getArguments() != null ? getArguments().getInt(WRAPPER_LAYOUT, View.NO_ID) : View.NO_ID;
    }

    @Override
    protected int getStubId() {
        // Same argument lookup as getWrapperLayout, for STUB_ID, with NO_ID when absent.
        return getArguments() != null ? getArguments().getInt(STUB_ID, View.NO_ID) : View.NO_ID;
    }

    private void loadData() {
        // The countries arrive asynchronously, so by the time the callback runs the fragment may
        // already be detached or its activity finishing.
        locationService.getCounties()
                .then(new DoneCallback<List<com.vellevo.payments.android.model.Country>>() {
                    @Override
                    public void onDone(List<com.vellevo.payments.android.model.Country> countries) {
                        // Skips every view update when the fragment is no longer attached.
                        // getString and getActivity need a live host.
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            // The placeholder is inserted into the returned list itself at index
                            // 0, so every real country sits one position further down in the
                            // adapter.
                            countries.add(0, new com.vellevo.payments.android.model.Country("", getString(R.string.credit_card_fill_country_message)));
                            dataCountryAdapter = new CountryAdapter(getActivity(), android.R.layout.simple_spinner_item);
                            dataCountryAdapter.setDisplayCountryFlag(false);
                            dataCountryAdapter.addCountriesWithLocaleCountries(countries);
                            creditCardOwnerCountry.setAdapter(dataCountryAdapter);
                            // Preselects the country code reported by locationService. A negative
                            // position means that code is not in the adapter, and the spinner
                            // keeps its first item, the placeholder.
                            int pos = dataCountryAdapter.getPosition(locationService.getCountryCode());
                            if (pos >= 0) {
                                creditCardOwnerCountry.setSelection(pos);
                            }

                            // Prefill from a card carried in the arguments, for example the JSON
                            // that goNewCard stores under the NewCard class name.
                            NewCard intentCard = getIntentCard();
                            if (intentCard != null) {
                                if (intentCard.getExpiryDate() != null) {
                                    // An expiry of "07/25" splits into month "07" and year "25". A
                                    // value with no slash fills only the month, and a null expiry
                                    // leaves both fields empty.
                                    String[] split = intentCard.getExpiryDate().split("/");
                                    if (split.length > 0) {
                                        creditCardExpirationMonth.setText(split[0]);
                                        if (split.length > 1) {
                                            creditCardExpirationYear.setText(split[1]);
                                        }
                                    }
                                }

                                Person cardholder = intentCard.getCardholder();
                                if (cardholder != null) {
                                    // The cardholder's own country overrides the default selection
                                    // above. A change of selection also drives the spinner
                                    // listener that shows or hides the document field.
                                    pos = dataCountryAdapter.getPosition(cardholder.getCountry());
                                    if (pos >= 0) {
                                        creditCardOwnerCountry.setSelection(pos);
                                    }
                                    // Zip and name are set even when null; the document is set
                                    // only when present.
                                    creditCardOwnerZipCode.getEditText().setText(cardholder.getZip());
                                    creditCardOwner.getEditText().setText(cardholder.getName());
                                    if (cardholder.getDocument() != null) {
                                        creditCardOwnerDocument.getEditText().setText(cardholder.getDocument());
                                    }
                                }
                                // The number is set last. A 16 character number fires the number
                                // watcher, which updates the security code art and moves focus to
                                // the month.
                                creditCardField.getEditText().setText(intentCard.getNumber());
                                if (intentCard.getSecurityCode() != null) {
                                    creditCardCvc.setText(intentCard.getSecurityCode());
                                }
                            }
                        }
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        // A failed country load goes to onErrorCallback, which prefers the
                        // activity's fatal error handler.
                        onErrorCallback(throwable);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void addListeners() {
        // Keyboard NEXT on the number refreshes the security code art, except in the debit flow,
        // and jumps to the month. Other actions return false and keep the default behaviour.
        creditCardField.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                //move to the next field
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    if (!isDebit) {
                        setCvcImageAndInstructions();
                    }
                    creditCardExpirationMonth.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        creditCardField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Jumps only when the length is exactly 16. Shorter or longer text stays put,
                // while the error is cleared on every edit.
                if (creditCardField.getEditText().getText().length() == 16) {
                    setCvcImageAndInstructions();
                    creditCardExpirationMonth.requestFocus();
                }
                creditCardField.setError(null);
            }
        });

        // Any focus listener already on the field is captured and called first, so replacing it
        // below does not drop that behaviour.
        final View.OnFocusChangeListener defaultOnFocusListener = creditCardField.getEditText().getOnFocusChangeListener();
        creditCardField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if (defaultOnFocusListener != null) {
                    defaultOnFocusListener.onFocusChange(view, b);
                }
                // On losing focus the art is refreshed, so it matches the number however the user
                // leaves the field.
                if (!b) {
                    setCvcImageAndInstructions();
                }
            }
        });

        creditCardExpirationMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //move to the next field
                if (creditCardExpirationMonth.getText().length() == 2) {
                    creditCardExpirationYear.requestFocus();
                }
                // The expiration error label is shared: validateExpiration gets it together with
                // both the month and the year field, so an edit to either one hides it.
                creditCardExpirationMonth.setError(null);
                creditCardExpirationError.setVisibility(View.GONE);
            }
        });

        creditCardExpirationMonth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                //move to the next field
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    creditCardExpirationYear.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        creditCardExpirationYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //move to the next field
                if (creditCardExpirationYear.getText().length() == 2) {
                    // A complete two character year skips the security code in the debit flow and
                    // goes straight to the zip.
                    if (isDebit)
                        creditCardOwnerZipCode.requestFocus();
                    else
                        creditCardCvc.requestFocus();

                }
                creditCardExpirationYear.setError(null);
                creditCardExpirationError.setVisibility(View.GONE);
            }
        });

        creditCardExpirationYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                //move to the next field
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    // Same routing as the year watcher, triggered by keyboard NEXT instead of by
                    // length.
                    if (isDebit)
                        creditCardOwnerZipCode.requestFocus();
                    else
                        creditCardCvc.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        creditCardCvc.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //move to the next field
                if (creditCardCvc.getText().length() == 4) {
                    creditCardOwnerZipCode.requestFocus();
                }
                // Every edit clears the field error and swaps the label back from the error to the
                // instructions that validate may have switched.
                creditCardCvc.setError(null);
                showCvcInstructions(true);
            }
        });

        creditCardCvc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                //move to the next field
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    creditCardOwnerZipCode.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Before moving focus, the owner field's keyboard action is set to match what its own
        // editor listener accepts: NEXT while the document is visible, SEND while it is hidden.
        creditCardOwnerZipCode.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                //the owner field moves on to the document when it is shown, otherwise it sends
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    if (creditCardOwnerDocumentLayout.getVisibility() == View.VISIBLE) {
                        creditCardOwner.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else {
                        creditCardOwner.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEND);
                    }
                    creditCardOwner.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        creditCardOwnerZipCode.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //nothing to do
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //nothing to do
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //move to the next field
                if (creditCardOwnerZipCode.getEditText().getText().toString().length() == 11) {
                    creditCardOwner.requestFocus();
                }
                creditCardOwnerZipCode.setError(null);
            }
        });

        creditCardOwner.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //nothing to do
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //nothing to do
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //move to the next field
                if (creditCardOwnerDocumentLayout.getVisibility() == View.VISIBLE && creditCardOwner.getEditText().getText().length() == 50) {
                    creditCardOwnerDocument.requestFocus();
                }
                creditCardOwner.setError(null);
            }
        });

        creditCardOwner.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Visibility and action must agree: visible with NEXT goes to the document, hidden
                // with SEND submits. Any other pairing returns false, so the system default
                // handles it.
                if (creditCardOwnerDocumentLayout.getVisibility() == View.VISIBLE && i == EditorInfo.IME_ACTION_NEXT) {
                    creditCardOwnerDocument.requestFocus();
                    handled = true;
                } else if (creditCardOwnerDocumentLayout.getVisibility() != View.VISIBLE && i == EditorInfo.IME_ACTION_SEND) {
                    //Done!
                    finish();
                    handled = true;
                }
                return handled;
            }
        });

        creditCardOwnerDocument.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // SEND from the document submits through finish; other actions are left unhandled.
                if (i == EditorInfo.IME_ACTION_SEND) {
                    finish();
                    handled = true;
                }
                return handled;
            }
        });

        creditCardOwnerDocument.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //nothing to do
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //nothing to do
            }

            @Override
            public void afterTextChanged(Editable editable) {
                creditCardOwnerDocument.setError(null);
            }
        });

        // The country selection alone controls whether the document field shows and which keyboard
        // action the owner field offers. It also fires when loadData calls setSelection.
        creditCardOwnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                com.vellevo.payments.android.model.Country selected = (com.vellevo.payments.android.model.Country) creditCardOwnerCountry.getSelectedItem();
                // Only the code BR shows the document and gives the owner field NEXT. The
                // placeholder and every other code hide it and give SEND, making the owner field
                // the last one.
                if (selected.getCode().equals("BR")) {
                    creditCardOwnerDocumentLayout.setVisibility(View.VISIBLE);
                    creditCardOwner.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                } else {
                    creditCardOwnerDocumentLayout.setVisibility(View.GONE);
                    creditCardOwner.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEND);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //nothing to do
            }
        });
    }

    /**
     * Picks the security code help image and text from the brand of the number typed so far.
     */
    private void setCvcImageAndInstructions() {
        //Valida o cartao para exibicao
        CardValidator.CardType cardType = cardValidator.getCardType(creditCardField.getEditText().getText().toString());
        if (cardType != null) {
            AbstractCard.Brand brand = cardType.getBrand();
            // Only the AMEX brand gets its own art; every other brand shares the default.
            if (AbstractCard.Brand.AMEX == brand) {
                creditCardCvcImage.setImageResource(R.drawable.cc_cvc_help_amex);
                creditCardCvcInstructions.setText(R.string.shopping_cart_credit_card_cvc_digits_amex);
            } else {
                creditCardCvcImage.setImageResource(R.drawable.cc_cvc_help);
                creditCardCvcInstructions.setText(R.string.shopping_cart_credit_card_cvc_digits);
            }
        } else {
            creditCardCvcImage.setImageResource(R.drawable.cc_cvc_help);
            creditCardCvcInstructions.setText(R.string.shopping_cart_credit_card_cvc_digits);
        }
        // Whatever the brand, the call ends by showing the instructions and hiding any security
        // code error.
        showCvcInstructions(true);
    }

    /**
     * The error label and the instruction label are mutually exclusive: true shows the
     * instructions and hides the error, false does the opposite.
     */
    private void showCvcInstructions(boolean showInstructions) {
        creditCardCvcError.setVisibility(showInstructions ? View.GONE : View.VISIBLE);
        creditCardCvcInstructions.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the card JSON stored under the NewCard class name, the same key goNewCard writes. Any
     * exception goes to onErrorCallback and the result is null, which the callers treat as no
     * prefill.
     */
    protected NewCard getIntentCard() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                return preferencesService.fromJson(args.getString(NewCard.class.getName()), NewCard.class);
            }
        } catch (Exception ex) {
            onErrorCallback(ex);
        }
        return null;
    }

    /**
     * Snapshots the current form into a fresh NewCard; each call builds a new instance.
     */
    protected NewCard newNewCard() {
        NewCard newCard = new NewCard();
        // Month "07" and year "25" become "07/25", the same form that loadData splits on the
        // slash.
        newCard.setExpiryDate(creditCardExpirationMonth.getText() + "/" + creditCardExpirationYear.getText());

        // new instance of owner and set that to newCard
        Person owner = new Person();
        newCard.setCardholder(owner);
        // The selected item's code is taken as is, so the placeholder's code is taken too when no
        // country was picked.
        owner.setCountry(((com.vellevo.payments.android.model.Country) creditCardOwnerCountry.getSelectedItem()).getCode());
        owner.setZip(creditCardOwnerZipCode.getEditText().getText().toString());
        NewCard intentCard = getIntentCard();
        // Street, city and state from the argument card are kept only while the zip is unchanged.
        // If the card came back with zip X and the user keeps X, those values stay; typing another
        // zip drops them, leaving goNewCard's lookup to fill them.
        if (intentCard != null && intentCard.getCardholder() != null && owner.getZip().equals(intentCard.getCardholder().getZip())) {
            owner.setStreet(intentCard.getCardholder().getStreet());
            owner.setCity(intentCard.getCardholder().getCity());
            owner.setState(intentCard.getCardholder().getState());
        }
        owner.setName(creditCardOwner.getEditText().getText().toString());
        // The document is copied whenever its text is non-empty, whether or not its layout is
        // shown.
        if (creditCardOwnerDocument.getEditText().getText().toString().length() > 0) {
            owner.setDocument(creditCardOwnerDocument.getEditText().getText().toString());
        }
        newCard.setNumber(creditCardField.getEditText().getText().toString());
        // The security code is copied only when typed, so in the debit flow it stays null and
        // passes as null into CardAndSecurityCode.
        if (creditCardCvc.getText().toString().length() > 0) {
            newCard.setSecurityCode(creditCardCvc.getText().toString());
        }
        return newCard;
    }

    @Override
    public Promise<CardAndSecurityCode, Throwable, Void> getCardAndSecurityCode() {
        // Progress starts before validation. Each branch below stops it, on success or failure.
        startProgress();
        if (validate()) {
            // Runs in order: address resolution first, then saving, then wrapping the saved card.
            return goNewCard().then(new DonePipe<NewCard, CardAndSecurityCode, Throwable, Void>() {
                @Override
                public Promise<CardAndSecurityCode, Throwable, Void> pipeDone(final NewCard newCard) {
                    return cardsService.saveCard(newCard)
                            .fail(new FailCallback<Throwable>() {
                                @Override
                                public void onFail(Throwable throwable) {
                                    stopProgress();
                                }
                            })
                            .then(new DoneFilter<Card, CardAndSecurityCode>() {
                                @Override
                                public CardAndSecurityCode filterDone(Card card) {
                                    stopProgress();
                                    // The security code comes from the form snapshot, not from the
                                    // saved Card.
                                    return new CardAndSecurityCode(card, newCard.getSecurityCode(), true);
                                }
                            });
                }
            });
        } else {
            stopProgress();
            // Failed validation returns an already rejected promise holding UserCanceledException
            // instead of an error message.
            return new org.jdeferred.impl.DeferredObject<CardAndSecurityCode, Throwable, Void>().reject(new UserCanceledException());
        }
    }

    /**
     * Shared submit for the finish button and the SEND actions. A result goes to the Callback; a
     * failure goes to errorService.
     */
    private void finish() {
        getCardAndSecurityCode()
                .then(new DoneCallback<CardAndSecurityCode>() {
                    @Override
                    public void onDone(CardAndSecurityCode cardAndSecurityCode) {
                        onCardAndSecurityCodeCallback(cardAndSecurityCode);
                    }
                }, errorService);
    }

    @Override
    public void handleError(Throwable throwable) {
        // Shows the message for the failure on the security code field and focuses it.
        creditCardCvc.setError(errorService.getMessage(throwable));
        creditCardCvc.requestFocus();
    }

    void onErrorCallback(Throwable throwable) {
        // A host activity that implements Callback receives onFatalError. Otherwise, including
        // when there is no activity, errorService handles the failure.
        if (getActivity() == null || !(getActivity() instanceof Callback)) {
            errorService.onError(throwable);
        } else {
            ((Callback) getActivity()).onFatalError(throwable);
        }
    }

    void onCardAndSecurityCodeCallback(CardAndSecurityCode cardAndSecurityCode) {
        // When neither the activity nor the target fragment is a Callback, the result is dropped.
        Callback callback = getCardAndSecurityCodeSelectorCallback();
        if (callback != null) {
            callback.onCardAndSecurityCode(cardAndSecurityCode);
        }
    }

    protected Callback getCardAndSecurityCodeSelectorCallback() {
        Fragment targetFragment = getTargetFragment();
        // The activity wins over the target fragment when both implement Callback.
        return getActivity() != null && getActivity() instanceof Callback ? (Callback) getActivity() :
                (targetFragment != null && targetFragment instanceof Callback ? (Callback) targetFragment : null);
    }

    protected Promise<NewCard, Throwable, Void> goNewCard() {
        // Builds the snapshot first, so the lookup, the next fragment and the resolved value all
        // share this one NewCard.
        final NewCard newCard = newNewCard();
        final Person cardholder = newCard.getCardholder();
        final org.jdeferred.impl.DeferredObject<NewCard, Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<NewCard, Throwable, Void>();
        locationService.getLocation(cardholder.getCountry(), cardholder.getZip())
                .then(
                        new DoneCallback<Person>() {
                            @Override
                            public void onDone(Person location) {
                                // A null location means no address was found for this country and
                                // zip, so the address is collected on another screen.
                                if (location == null) {
                                    locationService.getStates(newCard.getCardholder().getCountry())
                                            .then(
                                                    new DoneCallback<List<State>>() {
                                                        @Override
                                                        public void onDone(List<State> states) {
                                                            Fragment newCardFragment = new NewCardLocationFragment();
                                                            // The next fragment gets a copy of these arguments,
                                                            // so the flow flags carry over, plus the typed card
                                                            // under the key that getIntentCard reads.
                                                            Bundle bundle = getArguments() != null ? (Bundle) getArguments().clone() : new Bundle();
                                                            bundle.putString(NewCard.class.getName(), preferencesService.toJson(newCard));
                                                            newCardFragment.setArguments(bundle);
                                                            // The target fragment is passed along, so the next
                                                            // fragment can reach the same Callback.
                                                            newCardFragment.setTargetFragment(getTargetFragment(), 1);
                                                            FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
                                                            // The new fragment goes into this view's parent
                                                            // container. This one is hidden, not removed, and
                                                            // the back stack entry lets Back pop the new
                                                            // fragment and show this form again with its
                                                            // contents.
                                                            tx.add(((ViewGroup) getView().getParent()).getId(), newCardFragment);
                                                            tx.hide(NewCardFragment.this);
                                                            tx.addToBackStack(NewCardFragment.class.getSimpleName());
                                                            tx.commit();
                                                            stopProgress();
                                                            // Rejects as a cancel, so getCardAndSecurityCode
                                                            // does not save; the flow goes on in the new
                                                            // fragment.
                                                            deferred.reject(new UserCanceledException());
                                                        }
                                                    },
                                                    new FailCallback<Throwable>() {
                                                        @Override
                                                        public void onFail(Throwable throwable) {
                                                            stopProgress();
                                                            deferred.reject(throwable);
                                                        }
                                                    });
                                } else {
                                    // Only non-empty lookup values overwrite the cardholder, so
                                    // empty parts of the lookup keep the values taken from the
                                    // form or the argument card.
                                    if (!TextUtils.isEmpty(location.getStreet())) {
                                        cardholder.setStreet(location.getStreet());
                                    }
                                    if (!TextUtils.isEmpty(location.getNeighborhood())) {
                                        cardholder.setNeighborhood(location.getNeighborhood());
                                    }
                                    if (!TextUtils.isEmpty(location.getCity())) {
                                        cardholder.setCity(location.getCity());
                                    }
                                    if (!TextUtils.isEmpty(location.getState())) {
                                        cardholder.setState(location.getState());
                                    }
                                    // Resolves with the same NewCard instance that was built
                                    // above, now filled with the looked-up address.
                                    deferred.resolve(newCard);
                                }
                            }
                        },
                        new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable throwable) {
                                // Progress stops for every lookup failure before it is sorted by
                                // type.
                                stopProgress();
                                // A VolleyError whose response status is 400 is taken as a
                                // rejected zip. The message goes on the zip field and the promise
                                // rejects as a cancel. Any other failure is passed through
                                // unchanged.
                                if (throwable instanceof VolleyError &&
                                        ((VolleyError) throwable).networkResponse != null &&
                                        ((VolleyError) throwable).networkResponse.statusCode == 400) {
                                    creditCardOwnerZipCode.setError(getString(R.string.credit_card_zipcode_message));
                                    creditCardOwnerZipCode.requestFocus();
                                    deferred.reject(new UserCanceledException());
                                } else {
                                    deferred.reject(throwable);
                                }
                            }
                        });

        // The deferred is returned unsettled; only the callbacks above resolve or reject it.
        return deferred;
    }

    protected boolean validate() {
        // Checks run in a fixed order and stop at the first failure: number, expiration, security
        // code, then owner.
        UICardValidator validator = new UICardValidator(getActivity(), cardValidator);
        if (!validator.validateCardNumber(creditCardField)
                || !validator.validateExpiration(creditCardExpirationMonth, creditCardExpirationYear, creditCardExpirationError)) {
            return false;
        }
        // The debit flow skips the security code. When that check fails, the error label replaces
        // the instructions.
        if (!isDebit && !validator.validateCvc(creditCardCvc, creditCardCvcError)) {
            showCvcInstructions(false);
            return false;
        }
        // After the owner check, the extra document check applies only in the offline flow with
        // code BR. When the flow is not offline or the country is different, the second clause is
        // true.
        return validator.validateOwner(creditCardOwner, creditCardOwnerZipCode, creditCardOwnerCountry, creditCardOwnerDocument, creditCardOwnerDocumentLayout)
                && (!isOffline ||
                !(((com.vellevo.payments.android.model.Country) creditCardOwnerCountry.getSelectedItem()).getCode().equals("BR")) ||
                validator.validateOwnerCpf(creditCardOwnerDocument));
    }

    @Override
    protected String getViewName() {
        // Needs an attached activity. The view is named "AddCreditcard" when the host intent's
        // action is ACTION_INSERT, and "NewCreditcard" for any other action.
        if (Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())) {
            return "AddCreditcard";
        }
        return "NewCreditcard";
    }
}
