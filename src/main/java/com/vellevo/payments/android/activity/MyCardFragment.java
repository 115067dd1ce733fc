/*
 * Shows one card's logo, last four digits, holder name and expiry date, all read from a
 * MyCardHolder host that onAttach takes from the parent fragment or activity. onStart calls
 * loadData, which reads the host's card again each time. When the card is expired, an edit button
 * opens a dialog for a new month and year. On confirm, the input is validated and the update runs
 * through CardsService with a progress indicator. On success the host receives the returned card
 * through setCard and loadData redraws the screen. The injection module also comes from the host,
 * so onAttach must run before getInjectModule.
 */
package com.vellevo.payments.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractFragment;
import com.obvatia.android.services.TrackingService;
import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.payments.android.util.UICardValidator;
import com.vellevo.payments.android.util.Util;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Fragment that displays useful data of a card
 */
public class MyCardFragment extends AbstractFragment {

    private ImageView logo;
    private TextView numberTxt;
    private TextView nameTxt;
    private TextView expirationTxt;
    private ImageView expirationEditBtn;
    private TextView expiredTxt;
    /**
     * Host set in onAttach; it supplies the card, stores the updated card and provides the
     * injection module.
     */
    private MyCardHolder mListener;

    /**
     * Records Confirm, Cancel and Updated events from the expiration dialog.
     */
    @Inject
    TrackingService trackingService;


    @Inject
    CardsService cardsService;

    /**
     * Decides the expired state shown by loadData and backs the UICardValidator that checks dialog
     * input.
     */
    @Inject
    protected CardValidator cardValidator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_card_fragment, container, false);
        logo = (ImageView) v.findViewById(R.id.cc_logo);
        numberTxt = (TextView) v.findViewById(R.id.cc_number);
        nameTxt = (TextView) v.findViewById(R.id.cc_name);
        expirationTxt = (TextView) v.findViewById(R.id.cc_expiration);
        expiredTxt = (TextView) v.findViewById(R.id.cc_expired_label);
        expirationEditBtn = (ImageView) v.findViewById(R.id.cc_expiration_edit_btn);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to the screen shows whatever card the host holds at
        // that point.
        loadData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment takes precedence over the activity; if neither implements
        // MyCardHolder, attaching fails with ClassCastException.
        if (getParentFragment() != null && getParentFragment() instanceof MyCardFragment.MyCardHolder) {
            this.mListener = (MyCardFragment.MyCardHolder) getParentFragment();
        } else if (activity != null && activity instanceof MyCardFragment.MyCardHolder) {
            this.mListener = (MyCardFragment.MyCardHolder) activity;
        } else {
            throw new ClassCastException("Must implement MyCardHolder interface");
        }
    }

    @Override
    protected Class<?> getInjectModule() {
        // Depends on mListener having been set in onAttach; called before that, it would throw
        // NullPointerException.
        return mListener.getInjectModule();
    }

    protected void loadData() {
        // With a null card every view keeps its inflated content.
        Card card = mListener.getCard();
        if(card != null) {
            // The pattern string asks Util for month then two-digit year.
            expirationTxt.setText(Util.formatExpirationDate(card, "MM/yy"));
            if(cardValidator.isExpired(card)) {
                expiredTxt.setVisibility(View.VISIBLE);
                expirationEditBtn.setVisibility(View.VISIBLE);
                // The card is stored as the button's tag, and the click listener reads it back
                // from the clicked view.
                expirationEditBtn.setTag(card);
                expirationEditBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCreditCardExpirationUpdateDialog((Card) v.getTag());
                    }
                });
            } else {
                // Both views are hidden explicitly because an earlier call may have shown them;
                // after a successful update this call hides the expired label.
                expirationEditBtn.setVisibility(View.GONE);
                expiredTxt.setVisibility(View.GONE);
            }
            logo.setImageResource(Util.getImage(getActivity(), card));
            numberTxt.setText("(" + card.getLast4() + ")");

            // The name is set only when a cardholder exists; otherwise the text view keeps its
            // previous content.
            if (card.getCardholder() != null) {
                nameTxt.setText(card.getCardholder().getName());
            }
        }
    }

    protected void closeKeyboard(View v) {
        // Does nothing when there is no activity or no focused view; otherwise hides the keyboard
        // using the window token of the given view.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Builds month and year fields, wires keyboard navigation between them, then shows a dialog
     * whose confirm button validates the input and calls the update service.
     */
    private void showCreditCardExpirationUpdateDialog(final Card card) {

        final UICardValidator validator = new UICardValidator(getActivity(), cardValidator);
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        final View expirationView = inflate.inflate(R.layout.card_expiration, null);

        final EditText creditCardExpirationYear = (EditText) expirationView.findViewById(R.id.credit_card_year);
        final EditText creditCardExpirationMonth = (EditText) expirationView.findViewById(R.id.credit_card_month);

        creditCardExpirationMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Once two month characters are typed, for example "0" then "7", focus jumps to
                // the year field.
                if(creditCardExpirationMonth.getText().length() == 2) {
                    creditCardExpirationYear.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        creditCardExpirationMonth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action on the month field also moves to the year field;
                // other actions keep their default handling.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    creditCardExpirationYear.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Checked after the views are built but before any dialog exists; if the fragment is no
        // longer attached, nothing is shown.
        if(!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_creditcard_change_expiration_title);
        builder.setMessage(R.string.dialog_creditcard_change_expiration_message_update);
        builder.setIcon(R.drawable.ic_credit_card_white_24dp);
        builder.setView(expirationView);

        builder.setPositiveButton(R.string.dialog_creditcard_change_expiration_positive, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Do nothing; the button's click listener is replaced after show() to avoid auto-close
            }
        });
        builder.setNegativeButton(R.string.dialog_creditcard_change_expiration_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closeKeyboard(expirationView);
                trackingService.event("Nav", "CreditCardExpiration", "Cancel");
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton is called only after show(), because the dialog's buttons exist only once it
        // has been shown.
        final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingService.event("Nav", "CreditCardExpiration", "Confirm");
                // Invalid input leaves the dialog open and makes no service call.
                if (validator.validateExpiration(creditCardExpirationMonth, creditCardExpirationYear)) {
                    String expirationYear = creditCardExpirationYear.getText().toString();
                    String expirationMonth = creditCardExpirationMonth.getText().toString();
                    startProgress();

                    // The callback's card parameter is the updated card returned by the service
                    // and shadows the card that was edited.
                    cardsService.updateCardExpiration(card, expirationYear, expirationMonth).then(new DoneCallback<Card>() {
                        @Override
                        public void onDone(Card card) {
                            stopProgress();
                            trackingService.event("Nav", "CreditCardExpiration", "Updated");
                            // The host gets the new card first, so loadData reads it back and
                            // shows the new expiry instead of the old one.
                            mListener.setCard(card);
                            loadData();
                            alertDialog.dismiss();
                        }
                    }, new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            // On failure the dialog closes and the error goes to errorService; the
                            // host keeps its old card.
                            stopProgress();
                            alertDialog.dismiss();
                            errorService.onError(throwable);
                        }
                    });
                    // Runs as soon as the request starts, not when it finishes, because the dialog
                    // stays open while the update is in progress.
                    closeKeyboard(v); // hide keyboard from not-dismissed dialog
                }

            }
        });
        // Next or Send on the year field takes the same path as tapping the confirm button.
        creditCardExpirationYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND) {
                    positiveButton.performClick();
                    return true;
                }
                return false;
            }
        });

    }

    //region Listeners

    public interface MyCardHolder {
        /**
         * Contract the host implements: it provides the current card, accepts the updated one and
         * names the injection module.
         */
        Card getCard();
        void setCard(Card c);
        Class<?> getInjectModule();
    }

    //endregion
}
