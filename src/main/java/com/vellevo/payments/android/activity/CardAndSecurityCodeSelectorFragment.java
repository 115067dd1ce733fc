/*
 * Lets the user pick a saved payment card, an add-card entry or a boleto entry, and enter a
 * security code, then hands the choice on as a promise and through a Callback to the host activity
 * or target fragment. onCreateView binds the views and attaches listeners, then loadData fetches
 * cards from CardsService and fills the shared cards list. loadCards picks the selection, and each
 * selection change runs onCreditCardChange, which waits for the host's onCardChanged before
 * showing, filling or hiding the security code field. done runs validate through
 * getCardAndSecurityCode and passes a resolved result to the callback. Choosing the add-card entry
 * with HANDLE_NEW_CARD set swaps in a NewCardFragment targeted at this fragment, and the new card
 * comes back through onCardAndSecurityCode.
 */
package com.vellevo.payments.android.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.ErrorService;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.TrackingService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.FakeAddCard;
import com.vellevo.payments.android.model.FakeBoleto;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.payments.android.util.UICardValidator;
import com.vellevo.payments.android.util.Util;
import com.vellevo.payments.android.widget.CardSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class CardAndSecurityCodeSelectorFragment extends AbstractFragment implements CardAndSecurityCodeSelector, CardAndSecurityCodeSelector.Callback {

    /**
     * Argument keys are prefixed with the class name so they stay distinct from other keys in the
     * same bundle; PROMPT_CVV is read as three states, because an absent key gives null.
     */
    public final static String PROMPT_CVV = CardAndSecurityCodeSelectorFragment.class.getName() + ".PROMPT_CVV";
    public final static String ALLOW_NEW = CardAndSecurityCodeSelectorFragment.class.getName() + ".ALLOW_NEW";
    public final static String CARD_TYPE = CardAndSecurityCodeSelectorFragment.class.getName() + ".CARD_TYPE";
    public final static String ALLOW_BOLETO = CardAndSecurityCodeSelectorFragment.class.getName() + ".ALLOW_BOLETO";
    /**
     * When true, picking the add-card entry opens a NewCardFragment inside this screen instead of
     * resolving with the bare add-card entry.
     */
    public final static String HANDLE_NEW_CARD = CardAndSecurityCodeSelectorFragment.class.getName() + ".HANDLE_NEW_CARD";
    /**
     * Container id into which getNewCard adds the NewCardFragment.
     */
    public final static String NEW_CARD_LAYOUT_ID = CardAndSecurityCodeSelectorFragment.class.getName() + ".NEW_CARD_LAYOUT_ID";
    /**
     * When true, loadData fills the list with nothing but the boleto entry.
     */
    public final static String SET_BOLETO = CardAndSecurityCodeSelectorFragment.class.getName() + ".SET_BOLETO";

    @Inject
    protected TrackingService trackingService;

    @Inject
    protected CardValidator cardValidator;

    @Inject
    protected CardsService cardsService;

    @Inject
    protected PreferencesService preferencesService;

    @Inject
    protected ErrorService errorService;

    /**
     * Backs the spinner: the real cards that pass the type filter come first, then the optional
     * add-card and boleto entries; each loadData clears and rebuilds it.
     */
    private List<Card> cards = new ArrayList<Card>();

    /**
     * Time in System.currentTimeMillis when a card came back from the new-card flow flagged as
     * recently added; it is copied into the result, and lookups depend on Card equals and
     * hashCode.
     */
    private Map<Card, Long> recentlyAddedCards = new HashMap<Card, Long>();

    /**
     * Either a Spinner or a single card row; getSelectedCreditCard, loadCards and addListeners all
     * branch on which one it is.
     */
    private View paymentCardView;

    private ImageView cvcImage;

    private View paymentCvcLayout;

    private EditText paymentCvc;

    /**
     * The selection itself when paymentCardView is not a Spinner; with a Spinner it is used to
     * restore the position after the adapter is rebuilt.
     */
    private Card selectedCard;

    private TextView cvcInstructions;

    private TextView cvcError;

    private boolean handleNewCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.select_card_fragment,
                container, false);

        paymentCardView = fragmentView
                .findViewById(R.id.shopping_cart_payment_method);

        cvcImage = (ImageView) fragmentView
                .findViewById(R.id.shopping_cart_image_cvc);

        paymentCvcLayout = fragmentView
                .findViewById(R.id.shopping_cart_cvc_layout);
        paymentCvc = (EditText) fragmentView
                .findViewById(R.id.shopping_cart_cvc);
        cvcInstructions = (TextView) fragmentView
                .findViewById(R.id.shopping_cart_cvc_instructions);
        cvcError = (TextView) fragmentView
                .findViewById(R.id.shopping_cart_cvc_error);

        // Listeners go on before any data loads, so selection events raised when the adapter is
        // first set already reach onCreditCardChange.
        addListeners();

        if (getArguments() != null) {
            handleNewCard = getArguments().getBoolean(HANDLE_NEW_CARD);
        }

        // The field stays hidden until a card is loaded and loadCvc decides whether it is needed.
        hideCvc();

        // onResume also calls loadData, so the first display can load twice; each load clears the
        // list first, so entries are not duplicated.
        loadData();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads only when the fragment becomes visible again, picking up cards changed while it
        // was hidden.
        if (!hidden) {
            loadData();
        }
    }

    /**
     * Defaults to true; like the other argument getters, it expects setArguments to have been
     * called.
     */
    protected boolean isAllowNew() {
        return this.getArguments().getBoolean(ALLOW_NEW, true);
    }

    protected boolean isAllowBoleto() {
        return this.getArguments().getBoolean(ALLOW_BOLETO, false);
    }

    /**
     * Null when the key is absent: validate treats null like true and requires a code, while
     * loadCvc treats null like false and tries to prefill a stored code.
     */
    protected Boolean getPromptCvv() {
        return (this.getArguments().containsKey(PROMPT_CVV)) ? this.getArguments().getBoolean(PROMPT_CVV) : null;
    }

    /**
     * Null means no type filter, so loadData keeps every card.
     */
    protected AbstractCard.Type getCardType() {
        return (this.getArguments().containsKey(CARD_TYPE)) ? (AbstractCard.Type) this.getArguments().getSerializable(CARD_TYPE) : null;
    }

    /**
     * When true, loadCvc does nothing at all, because debit cards take no security code here.
     */
    protected boolean hasDebitCardFilter() {
        return getCardType() == AbstractCard.Type.DEBIT;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void addListeners() {
        // With a Spinner each selection runs onCreditCardChange; the single-row variant only gets
        // a click listener that does nothing.
        if (paymentCardView instanceof Spinner) {
            ((Spinner) paymentCardView)
                    .setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            onCreditCardChange(getSelectedCreditCard());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        } else {
            paymentCardView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }

        paymentCvc.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a shown error and brings the instructions back.
                cvcError.setVisibility(View.GONE);
                cvcInstructions.setVisibility(View.VISIBLE);
            }

        });

        paymentCvc.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's send action submits just as the done flow does.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    CardAndSecurityCodeSelectorFragment.this.done();
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Resolves or rejects before returning, except on the new-card path. A failed validate rejects
     * with UserCanceledException, and validate has already shown its own dialog or error. An empty
     * list resolves with null. A real card resolves with the typed code when one is present; the
     * boleto entry, or the add-card entry without HANDLE_NEW_CARD, resolves with only the card
     * set.
     */
    @Override
    public Promise<CardAndSecurityCode, Throwable, Void> getCardAndSecurityCode() {
        DeferredObject<CardAndSecurityCode, Throwable, Void> deferredObject = new DeferredObject<>();

        if (validate()) {
            Card card = getSelectedCreditCard();

            CardAndSecurityCode cardAndSecurityCode = null;

            if (cards.size() > 0) {
                cardAndSecurityCode = new CardAndSecurityCode();

                cardAndSecurityCode.setCard(card);

                // Looked up by the selected card, so only cards recorded in onCardAndSecurityCode
                // carry a timestamp.
                Long recentlyAddedTimestamp = recentlyAddedCards.get(card);
                if (recentlyAddedTimestamp != null) {
                    cardAndSecurityCode.setRecentlyAddedTimestamp(recentlyAddedTimestamp);
                }

                if ((!(card instanceof FakeAddCard)) && (!(card instanceof FakeBoleto))
                        && paymentCvc.getText().toString().length() > 0) {
                    cardAndSecurityCode.setSecurityCode(paymentCvc.getText().toString());
                } else if ((card instanceof FakeAddCard) && handleNewCard) {
                    // Returns the already rejected promise from getNewCard, so done's callback
                    // does not fire; the real card arrives later in onCardAndSecurityCode.
                    return getNewCard();
                }
            }

            deferredObject.resolve(cardAndSecurityCode);
        } else {
            deferredObject.reject(new UserCanceledException());
        }

        return deferredObject;
    }

    /**
     * Shows NewCardFragment with this fragment as its target, request code 1, so its result
     * returns to onCardAndSecurityCode here.
     */
    private Promise<CardAndSecurityCode, Throwable, Void> getNewCard() {
        DeferredObject<CardAndSecurityCode, Throwable, Void> deferredObject = new DeferredObject<>();

        NewCardFragment newCardFragment = new NewCardFragment();
        newCardFragment.setTargetFragment(this, 1);

        // A clone is changed, so adding HANDLE_NEW_CARD to it leaves this fragment's own bundle
        // untouched.
        Bundle arguments = (Bundle) getArguments().clone();
        arguments.putBoolean(HANDLE_NEW_CARD, handleNewCard);

        newCardFragment.setArguments(arguments);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.add(getArguments().getInt(NEW_CARD_LAYOUT_ID), newCardFragment);
        // Takes out this fragment's target if it has one, otherwise this fragment; the back stack
        // entry lets onCardAndSecurityCode's popBackStack reverse the whole swap.
        transaction.remove(getTargetFragment() != null ? getTargetFragment() : this);
        transaction.addToBackStack(null);
        transaction.commit();

        // The promise is rejected so callers treat the add-card entry as not yet chosen.
        return deferredObject.reject(new UserCanceledException());
    }

    /**
     * Only the success path is handled; rejections from validation or from the new-card swap end
     * here without further action.
     */
    protected void done() {
        getCardAndSecurityCode().then(new DoneCallback<CardAndSecurityCode>() {

            @Override
            public void onDone(CardAndSecurityCode cardAndSecurityCode) {
                fireOnCardAndSecurityCode(cardAndSecurityCode);
            }
        });
    }

    /**
     * Clears the locally stored code of a real card so a wrong one is not reused; for non-debit
     * cards it reopens the field with the error text and moves focus there so the user can type it
     * again.
     */
    @Override
    public void handleError(Throwable error) {
        Card card = getSelectedCreditCard();

        if ((cards.size() > 0) && (!(card instanceof FakeAddCard)) && (!(card instanceof FakeBoleto))) {
            cardsService.setLocalSecurityCode(card, null);
        }

        if (!card.isDebit()) {
            showCvc(card);

            cvcError.setText(errorService.getMessage(error));

            cvcError.setVisibility(View.VISIBLE);
            cvcInstructions.setVisibility(View.GONE);

            paymentCvc.requestFocus();
        }
    }

    /**
     * Sends the error to the host callback when there is one, otherwise to ErrorService.
     */
    void onErrorCallback(Throwable error) {
        Callback callback = getCardAndSecurityCodeSelectorCallback();
        if (callback != null) {
            callback.onFatalError(error);
        } else {
            errorService.onError(error);
        }
    }

    /**
     * Without a host callback the result is dropped.
     */
    private void fireOnCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
        Callback callback = getCardAndSecurityCodeSelectorCallback();

        if (callback != null) {
            callback.onCardAndSecurityCode(cardAndSecurityCode);
        }
    }

    /**
     * Runs when NewCardFragment reports a card. Popping the back stack reverses getNewCard's
     * transaction, and the card is appended after the add-card and boleto entries and made the
     * selection. tempCvc is set before onCreditCardChange, so loadCvc can prefill it when no
     * stored code exists.
     */
    @Override
    public void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
        getActivity().getSupportFragmentManager().popBackStack();

        cards.add(cardAndSecurityCode.getCard());
        selectedCard = cardAndSecurityCode.getCard();

        if (cardAndSecurityCode.isRecentlyAdded()) {
            recentlyAddedCards.put(selectedCard, System.currentTimeMillis());
        }

        loadCards();

        selectedCard.setTempCvc(cardAndSecurityCode.getSecurityCode());

        onCreditCardChange(selectedCard);
    }

    @Override
    public void onFatalError(Throwable error) {
        // not supported
    }

    @Override
    public void onActionVisibilityChange(boolean visible) {
        // not supported
    }

    @Override
    public Promise<Void, Throwable, Void> onCardChanged(Card card) {
        return null;
    }

    /**
     * The activity takes precedence over the target fragment when both implement Callback.
     */
    protected Callback getCardAndSecurityCodeSelectorCallback() {
        Fragment targetFragment = getTargetFragment();
        if ((getActivity() != null) && (getActivity() instanceof Callback)) {
            return (Callback) getActivity();
        } else if ((targetFragment != null) && (targetFragment instanceof Callback)) {
            return (Callback) targetFragment;
        } else {
            return null;
        }
    }

    /**
     * Only real cards are checked; the add-card and boleto entries always pass. An expired card
     * opens the expiration dialog and fails. Otherwise, when a code is required and the card is
     * not debit, the text must be 3 or 4 characters long: "12" and "12345" fail, while "123" and
     * "1234" pass.
     */
    protected boolean validate() {
        Card card = getSelectedCreditCard();

        if ((cards.size() > 0) && (!(card instanceof FakeAddCard)) && (!(card instanceof FakeBoleto))) {
            if (cardValidator.isExpired(card)) {
                showCreditCardExpirationUpdateDialog(card);
                return false;
            } else if (((getPromptCvv() == null) || (getPromptCvv()))
                    && (paymentCvc.getText().toString().length() <= 2 || paymentCvc.getText().toString().length() >= 5)
                    && !card.isDebit()) {
                paymentCvcLayout.setVisibility(View.VISIBLE);

                cvcError.setText(getString(R.string.shopping_cart_no_cvc_selected));

                cvcError.setVisibility(View.VISIBLE);
                cvcInstructions.setVisibility(View.GONE);

                paymentCvc.requestFocus();

                return false;
            }
        }

        return true;
    }

    /**
     * LOCAL_OR_REMOTE is passed to CardsService.getCards; failures go to onErrorCallback.
     */
    private void loadData() {
        cardsService.getCards(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<List<Card>>() {

            @Override
            public void onDone(List<Card> cardList) {
                // The result can arrive after the fragment has left its activity, and then the
                // views and arguments must not be touched.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing())
                    return;

                if (cards.size() > 0) {
                    cards.clear();
                }

                if (!getArguments().getBoolean(SET_BOLETO)) {
                    AbstractCard.Type type = getCardType();

                    for (Card card : cardList) {
                        // Example: with CARD_TYPE set to DEBIT, only cards whose getType is DEBIT
                        // are kept, and the extra entries are then appended after them.
                        if (type == null || type == card.getType()) {
                            cards.add(card);
                        }
                    }

                    if (isAllowNew()) {
                        cards.add(new FakeAddCard());
                    }

                    if (isAllowBoleto()) {
                        cards.add(new FakeBoleto());
                    }
                } else {
                    cards.add(new FakeBoleto());
                }


                // loadCards may read cards.get(0), so it only runs on a non-empty list.
                if (cards.size() > 0) {
                    loadCards();
                }

            }

        }, new FailCallback<Throwable>() {

            @Override
            public void onFail(Throwable e) {
                onErrorCallback(e);
            }

        });
    }

    /**
     * The host's onCardChanged promise must resolve before the screen reacts; with no host the
     * reaction runs at once. Picking the add-card entry calls done straight away, which starts the
     * new-card flow or resolves with that entry.
     */
    private void onCreditCardChange(final Card card) {
        DoneCallback<Void> onChanged = new DoneCallback<Void>() {

                    @Override
                    public void onDone(Void result) {
                        if (card instanceof FakeAddCard) {
                            done();
                        } else if (card instanceof FakeBoleto) {
                            hideCvc();
                        } else if (card.isDebit()) {
                            hideCvc();
                        } else {
                            loadCvc(card);
                        }
                    }

                };

        Callback callback = getCardAndSecurityCodeSelectorCallback();
        if (callback != null) {
            callback.onCardChanged(card).then(onChanged);
        } else {
            onChanged.onDone(null);
        }
    }

    /**
     * Asks for a new expiry date for an expired card and, after updating it through CardsService,
     * retries the done flow.
     */
    private void showCreditCardExpirationUpdateDialog(final Card card) {
        final UICardValidator validator = new UICardValidator(getActivity(), cardValidator);

        final View cardContainer = LayoutInflater.from(getActivity()).inflate(R.layout.card_expiration, null);

        final EditText creditCardExpirationYear = (EditText) cardContainer.findViewById(R.id.credit_card_year);
        final EditText creditCardExpirationMonth = (EditText) cardContainer.findViewById(R.id.credit_card_month);

        creditCardExpirationMonth.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // not needed
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not needed
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus moves to the year field as soon as two month digits are typed.
                if (creditCardExpirationMonth.getText().length() == 2) {
                    creditCardExpirationYear.requestFocus();
                }
            }
        });

        creditCardExpirationMonth.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    creditCardExpirationYear.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // When the fragment is detached no dialog is shown, and validate has already returned
        // false.
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            dialogBuilder.setTitle(R.string.dialog_creditcard_change_expiration_title);
            dialogBuilder.setMessage(R.string.dialog_creditcard_change_expiration_message);
            dialogBuilder.setIcon(R.drawable.ic_credit_card_white_24dp);

            dialogBuilder.setView(cardContainer);

            dialogBuilder.setPositiveButton(R.string.dialog_creditcard_change_expiration_positive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // not needed, it will be set later to avoid dismiss on validations
                }
            });

            dialogBuilder.setNegativeButton(R.string.dialog_creditcard_change_expiration_negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackingService.event("Nav", "CreditCardExpiration", "Cancel");

                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            // getButton only returns the button once the dialog is shown; the listener set here
            // keeps the dialog open when validateExpiration fails.
            final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    trackingService.event("Nav", "CardExpiration", "Confirm");

                    if (validator.validateExpiration(creditCardExpirationMonth, creditCardExpirationYear)) {
                        String year = creditCardExpirationYear.getText().toString();
                        String month = creditCardExpirationMonth.getText().toString();

                        startProgress();

                        // On success the new expiry is copied into the selected card, so the done
                        // call that follows passes validate's expiry check and delivers the
                        // result.
                        cardsService.updateCardExpiration(card, year, month).then(
                                new DoneCallback<Card>() {

                                    @Override
                                    public void onDone(Card newCard) {
                                        stopProgress();

                                        trackingService.event("Nav", "CardExpiration", "Updated");

                                        card.setExpiryDate(newCard.getExpiryDate());

                                        done();

                                        alertDialog.dismiss();
                                    }

                                }, new FailCallback<Throwable>() {

                                    @Override
                                    public void onFail(Throwable e) {
                                        stopProgress();

                                        alertDialog.dismiss();

                                        errorService.onError(e);
                                    }
                                }
                        );
                    }
                }
            });


            // Send or next on the year field acts as pressing the confirm button.
            creditCardExpirationYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
                        positiveButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });

        }
    }

    /**
     * The Spinner's current item when there is a Spinner, otherwise the stored selectedCard.
     */
    private Card getSelectedCreditCard() {
        if (paymentCardView instanceof Spinner) {
            return (Card) ((Spinner) paymentCardView).getSelectedItem();
        } else {
            return selectedCard;
        }
    }

    /**
     * Keeps any existing selection. Otherwise it parses a Card from the activity intent extra
     * keyed by the Card class name, and falls back to the first list entry. Example: for the list
     * [visa, add-card] with no extra, visa is selected.
     */
    private void loadCards() {
        if (selectedCard == null) {
            String creditCardId = getActivity().getIntent().getStringExtra(
                    Card.class.getName());
            Card card = preferencesService.fromJson(creditCardId, Card.class);

            if (card != null) {
                selectedCard = card;
            } else {
                selectedCard = cards.get(0);
            }
        }

        if (paymentCardView instanceof Spinner) {
            loadCreditCardsSpinner();
        } else {
            loadSelectedCard();
        }
    }

    /**
     * Single-row mode: fills the row's icon and description, then decides on the security code
     * field for that card.
     */
    private void loadSelectedCard() {
        ImageView cardRowIcon = (ImageView) paymentCardView.findViewById(R.id.cards_row_icon);
        TextView cardRowNumber = (TextView) paymentCardView.findViewById(R.id.cards_row_number);

        cardRowNumber.setText(Util.getDescription(getActivity(), selectedCard));
        cardRowIcon.setImageResource(Util.getImage(getActivity(), selectedCard));

        loadCvc(selectedCard);
    }

    /**
     * A new adapter is built on every load, and the selection is matched back by equals because
     * the list may now hold different instances. The match also takes over selectedCard's tempCvc;
     * with no match the position stays where the adapter leaves it.
     */
    private void loadCreditCardsSpinner() {
        Spinner spinner = (Spinner) paymentCardView;
        ArrayAdapter<Card> adapter = new CardSpinnerAdapter(getActivity(), R.layout.card_spinner_item, cards);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        if (selectedCard != null) {
            boolean found = false;
            int selectedPosition = 0;

            for (int i = 0; i < cards.size(); i++) {
                Card card = cards.get(i);

                if (card.equals(selectedCard)) {
                    found = true;
                    selectedPosition = i;

                    card.setTempCvc(selectedCard.getTempCvc());

                    break;
                }
            }

            if (found) {
                spinner.setSelection(selectedPosition);
            }

        }
    }

    private void loadCvc(Card card) {
        if (!hasDebitCardFilter()) {
            // true once a stored or temporary security code has been filled in
            boolean cvcOnline = false;

            // Emptied first so a code typed for the previous card is not carried over to this one.
            paymentCvc.setText("");

            Boolean promptCvv = getPromptCvv();

            // A stored code is preferred over the card's tempCvc. A lookup exception is only
            // tracked, and the card then counts as having no code. Example: with PROMPT_CVV
            // absent, no stored code and tempCvc "123", the field holds "123" and stays hidden.
            if (promptCvv == null || !promptCvv) {
                try {
                    String localSecurityCode = cardsService.getLocalSecurityCode(card);
                    if (!TextUtils.isEmpty(localSecurityCode)) {
                        cvcOnline = true;
                        paymentCvc.setText(localSecurityCode);
                    } else if (!TextUtils.isEmpty(card.getTempCvc())) {
                        cvcOnline = true;
                        paymentCvc.setText(card.getTempCvc());
                    } else {
                        cvcOnline = false;
                    }
                } catch (Exception error) {
                    trackingService.error("LocalSecurityCode", error);
                }
            }

            // Hidden when PROMPT_CVV is false, when a code was filled in, or for debit cards;
            // shown in every other case.
            if ((promptCvv != null && !promptCvv) || cvcOnline || card.isDebit()) {
                hideCvc();
            } else {
                showCvc(card);
            }
        }
    }

    /**
     * Sets the instruction text and image for the card's type and shows the field.
     */
    private void showCvc(Card card) {
        if (cvcInstructions != null) {
            cvcInstructions.setText(Util.getCvCInstructions(card));
            cvcImage.setImageResource(Util.getCvCImage(card));

            cvcInstructions.setVisibility(View.VISIBLE);
        }

        cvcImage.setVisibility(View.VISIBLE);

        paymentCvcLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the instructions, image and input together.
     */
    private void hideCvc() {
        if (cvcInstructions != null) {
            cvcInstructions.setVisibility(View.GONE);
        }

        cvcImage.setVisibility(View.GONE);

        paymentCvcLayout.setVisibility(View.GONE);
    }

}
