/*
 * Lets the user create or edit a scheduled top-up: a phone (or, when editing, the wallet), a
 * period, an amount, a day and a credit card, all written into the model object that save sends to
 * the user service. onCreate binds the views, setEditOrNew decides from the intent whether an
 * edited or notified top-up seeds the form, and loadData builds the day labels and fetches cards
 * and then phones before addListeners fills the form and wires the rows. Each setter writes one
 * model field, updates its text, raises its chose flag and re-evaluates the confirm button, which
 * needs all four flags. Changing the period reruns loadData, which fetches both lists again and
 * reapplies the form state. Leaving goes to the receipt inside a purchase, otherwise finishes with
 * a result or returns home.
 */
package com.vellevo.recarga.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ProgrammedTopUpActivity extends AbstractActivity {

    public static final String EXTRA_CELLNUMBER = "cellNumber";
    public static final String EXTRA_TOPUP_DAY = "topupDay";
    public static final String EXTRA_UCCID = "uccId";
    public static final String EXTRA_PRICE_ID = "priceId";
    private static final String NAME = ProgrammedTopUpActivity.class.getName();
    /**
     * These keys carry the full class name as prefix, so they differ from the plain keys above.
     */
    public static final String EDIT_ID = NAME + ".EDIT_TOPUP_ID";
    public static final String SUGGESTED_CELL_NUMBER = NAME + ".SUGGESTED_CELL_NUMBER";
    public static final String SUGGESTED_CREDIT_CARD_ID = NAME + ".SUGGESTED_CREDIT_CARD_ID";
    public static final String HIDE_CELL_NUMBER = NAME + ".HIDE_CELL_NUMBER";
    public static final String HIDE_CREDIT_CARD = NAME + ".HIDE_CREDIT_CARD";
    public static final String IS_IN_BUY_FLOW = NAME + ".IS_IN_BUY_FLOW";

    private View choosePhoneView;
    private TextView phoneNumber;
    private TextView phoneTitle;

    private View chooseTypeView;
    private TextView typeText;

    private View choosePriceView;
    private TextView amount;

    private View chooseDayView;
    private TextView day;
    private TextView dayTitle;

    private View choosePaymentView;
    private TextView payment;

    private Button confirmButton;
    private Button cancelButton;
    private Button deleteButton;

    private View editContainer;

    private View unavailableMessage;

    /**
     * phones keeps the same list instance and loadData clears and refills it, while cards and
     * prices are replaced by the lists the services return.
     */
    private List<Phone> phones = new ArrayList<>();
    private String[] formattedPhones;
    /**
     * Each chose flag is raised by its setter and read by canSave; chosePrice is also reset when a
     * different phone loads its price list.
     */
    private boolean chosePhone = false;

    private List<Price> prices = new ArrayList<>();
    private String[] formattedPrices;
    private boolean chosePrice = false;

    private String[] formattedDays;
    private boolean choseDay = false;

    private List<CreditCard> cards = new ArrayList<>();
    private String[] formattedPayments;
    private boolean chosePayment = false;

    /**
     * topup is the top-up being edited, notifiedTopUp one passed in without an edit id, and result
     * the saved top-up returned to the caller.
     */
    private ProgrammedTopUp topup, notifiedTopUp, result;
    private boolean resultOk;
    /**
     * Makes the stored price of topup or notifiedTopUp apply only to the first price list built;
     * later lists fall back to their default price.
     */
    private boolean topupAmountSelected = false;

    private String suggestedCellNumber;
    private String suggestedCreditCardId;

    private static final int MONTH_DAYS = 31;
    private static final int WEEK_DAYS = 7;
    /**
     * Collects every choice and is the object sent by save; its period also decides whether
     * loadData builds weekday or month-day labels.
     */
    private ProgrammedTopUp model = new ProgrammedTopUp();
    /**
     * True when there is no edited top-up or its id is null or 0; then the delete button stays
     * hidden and the phone row offers plain phone choice.
     */
    private boolean isNew = false;

    @Inject ContextService contextService;

    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progtopup_edit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        choosePhoneView = findViewById(R.id.progtopup_new_row_phone);
        phoneNumber = (TextView) findViewById(R.id.progtopup_edit_phone);
        phoneTitle = (TextView) findViewById(R.id.progtopup_edit_phone_title);

        chooseTypeView = findViewById(R.id.progtopup_new_row_type);
        typeText = (TextView) findViewById(R.id.progtopup_edit_type);

        choosePriceView = findViewById(R.id.progtopup_new_row_amount);
        amount = (TextView) findViewById(R.id.progtopup_edit_amount);

        chooseDayView = findViewById(R.id.progtopup_new_row_day);
        dayTitle = (TextView) findViewById(R.id.progtopup_edit_day_title);
        day = (TextView) findViewById(R.id.progtopup_edit_day);

        choosePaymentView = findViewById(R.id.progtopup_new_row_payment);
        payment = (TextView) findViewById(R.id.progtopup_edit_payment);

        confirmButton = (Button) findViewById(R.id.progtopup_new_button_confirm);
        cancelButton = (Button) findViewById(R.id.progtopup_new_button_cancel);
        deleteButton = (Button) findViewById(R.id.progtopup_new_button_delete);

        editContainer = findViewById(R.id.progtopup_edit_container);
        unavailableMessage = findViewById(R.id.progtopup_edit_unavailable);

        // Must run before loadData, because addListeners reads topup and notifiedTopUp once the
        // data arrives.
        setEditOrNew();

        loadData();

        Intent intent = getIntent();
        // Inside a purchase the phone and card rows are hidden, the order from the intent is kept
        // for the receipt, and the suggested phone and card are selected without user input.
        if(intent != null && intent.getBooleanExtra(IS_IN_BUY_FLOW, false)) {

            startProgress();

            order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);
            choosePhoneView.setVisibility(View.GONE);
            choosePaymentView.setVisibility(View.GONE);
            loadSuggestedFields();
            setPhone();
            setCreditCard(suggestedCreditCardId);

            TextView phoneHeader = (TextView)findViewById(R.id.fontTextViewLight2);
            TextView phoneSubheader = (TextView)findViewById(R.id.FontTextViewLight01);

            phoneHeader.setText(getString(R.string.progtopup_edit_phone_header_in_buy_flow));

            phoneSubheader.setText(getString(R.string.progtopup_edit_phone_subheader_in_buy_flow));

            stopProgress();

        }else{
            // Cancel is shown only inside a purchase, where it leads to the receipt through home.
            cancelButton.setVisibility(View.GONE);
        }

        // Only existing top-ups can be deleted; delete relies on topup being set, which isNew
        // false guarantees.
        if (!isNew) {
            deleteButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void home() {
        // Up navigation takes the same route as the back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if(intent != null && intent.getBooleanExtra(IS_IN_BUY_FLOW, false)) {
            goToReceipt();
        } else {
            finishAndGoToProgrammedTopUpsActivity();
        }
    }

    private void goToReceipt() {
        // The order is marked as having shown the programmed top-up step before the receipt opens;
        // without an order the screen falls back to the normal finish.
        if(order != null){
            startProgress();

            order.setProgTopUpShown(true);

            routerService.startReceiptActivity(this, order);
        }else{
            finishAndGoToProgrammedTopUpsActivity();
        }

    }


    private void setEditOrNew() {
        Intent intent = getIntent();
        // A missing or 0 edit id means a new top-up; otherwise the top-up is read from the extra
        // keyed by the ProgrammedTopUp class name, and a parse error is reported and leaves topup
        // null.
        if (intent != null
                && 0L != Long.valueOf(intent.getLongExtra(EDIT_ID, 0))) {
            try {
                String topupJson = intent.getStringExtra(ProgrammedTopUp.class.getName());
                if (topupJson != null) {
                    topup = preferencesService.fromJson(topupJson, ProgrammedTopUp.class);
                }
            } catch (Exception e) {
                errorService.onError(e);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (topup == null) {
                actionBar.setTitle(R.string.progtopup_new_title);
                // With no edited top-up, the same extra is read as a top-up coming from a
                // notification; this read happens only when an action bar is present.
                notifiedTopUp = getNotifiedTopUp();
            } else {
                actionBar.setTitle(R.string.progtopup_edit_title);

                confirmButton.setText(getString(R.string.progtopup_edit_button_confirm));
            }
        }
        isNew = topup == null || topup.getId() == null || topup.getId().equals(0L);
        loadSuggestedFields();
        setPhoneTitle();
    }

    private void setPhoneTitle () {
        if (topup != null  && topup.isTargetWallet()) {
            phoneTitle.setText(getString(R.string.progtopup_target_wallet_title));
        } else {
            phoneTitle.setText(getString(R.string.progtopup_edit_phone_title));
        }

    }

    private void loadSuggestedFields() {
        Intent intent = getIntent();
        suggestedCellNumber = intent.getStringExtra(SUGGESTED_CELL_NUMBER);
        suggestedCreditCardId = intent.getStringExtra(SUGGESTED_CREDIT_CARD_ID);
    }

    /**
     * Returns null when parsing throws, after the error has been reported.
     */
    private ProgrammedTopUp getNotifiedTopUp() {
        ProgrammedTopUp notifiedTopUp = null;
        try {
            notifiedTopUp = preferencesService.fromJson(getIntent().getStringExtra(ProgrammedTopUp.class.getName()), ProgrammedTopUp.class);
        } catch(Exception e) {
            errorService.onError(e);
        }
        return notifiedTopUp;
    }

    /**
     * Restores every row from an existing top-up after phones and cards have loaded; a phone match
     * also loads that phone's price list, which may already select the stored price through
     * buildPrices.
     */
    private void setFormState(ProgrammedTopUp topup) {

        // phone
        for (Phone phone : phones) {
            if (NewShoppingCart.newInstance(phone).getCellNumber().equals(topup.getCellNumber())) {
                setPhone(phone);
                break;
            }
        }

        // price
        for (Price price : prices) {
            if (price.getPriceId() == topup.getPriceId()) {
                setPrice(price);
                break;
            }
        }

        // day
        setDay(0);
        for (int i = 0; i < formattedDays.length; i++) {
            if (topup.getTopupDay() != null && i + 1 == topup.getTopupDay()) {
                setDay(i);
                break;
            }
        }

        //payment
        setCreditCard(topup.getUccId().toString());

        setTarget(topup.getTarget());
        // If the stored period differs from the model's, setType switches the model and reloads
        // once; on that second pass the periods match and no further reload happens.
        setType(topup.getPeriod());
    }

    private void setCreditCard(String cardId) {
        for (CreditCard card : cards) {
            if (card.getId().toString().equals(cardId)) {
                setPayment(card);
                break;
            }
        }
    }

    private void loadData() {
        // getWeekdays has eight entries with index 0 empty, so entries 1 to 7 fill the seven
        // labels; since the stored day is index plus one, day 1 is the first weekday of that
        // array, Sunday in Calendar numbering.
        if (ProgrammedTopUp.Period.weekly == model.getPeriod()) {
            DateFormatSymbols sy = new DateFormatSymbols();
            formattedDays = new String[WEEK_DAYS];
            for (int i = 1; i < sy.getWeekdays().length; i++) {
                formattedDays[i - 1] = Utils.capitalize(sy.getWeekdays()[i]);
            }

        } else {
            // Monthly labels run from day 1 to day 31, each formatted with its day number.
            formattedDays = new String[MONTH_DAYS];
            for (int i = 0; i < formattedDays.length; i++) {
                formattedDays[i] = String.format(getString(R.string.progtopup_new_dayitem), i + 1);
            }
        }

        // Cards are fetched first and phones only after they arrive, so addListeners runs once
        // both lists are in place.
        userService.getCreditCards().then(new DoneCallback<List<CreditCard>>() {
            @Override
            public void onDone(final List<CreditCard> realCards) {
                cards = realCards;
                formattedPayments = new String[cards.size()];
                for (int i = 0, iLen = cards.size(); i < iLen; i++) {
                    formattedPayments[i] = getPaymentDisplayString(cards.get(i));
                }
                userService.getPhones().then(new DoneCallback<List<Phone>>() {
                    @Override
                    public void onDone(List<Phone> realPhones) {
                        // The list is emptied and refilled in place because a period change calls
                        // loadData again.
                        if (phones.size() > 0) {
                            phones.clear();
                        }
                        for (Phone phone : realPhones) {
                            phones.add(phone);
                        }
                        formattedPhones = new String[phones.size()];
                        for (int i = 0, isize = phones.size(); i < isize; i++) {
                            formattedPhones[i] = getPhoneDisplayString(phones.get(i));
                        }
                        // With no phone or no card nothing can be saved, so the form is replaced
                        // by the unavailable message; listeners are still attached.
                        if (realPhones.size() == 0 || realCards.size() == 0) {
                            editContainer.setVisibility(View.GONE);
                            unavailableMessage.setVisibility(View.VISIBLE);
                        }
                        addListeners();
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable t1) {
                        // A failed fetch reports the error and, once reporting finishes whether or
                        // not it succeeded, sends the user to the home screen.
                        errorService.onError(t1).always(new AlwaysCallback<Void, Throwable>() {
                            @Override
                            public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                                routerService.startHomeActivity(ProgrammedTopUpActivity.this);
                            }
                        });
                    }
                });
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable t1) {
                errorService.onError(t1).always(new AlwaysCallback<Void, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                        routerService.startHomeActivity(ProgrammedTopUpActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Formatted number followed by the operator in parentheses.
     */
    private String getPhoneDisplayString(Phone phone) {
        return phone.getFormattedNumber() + " (" + phone.getOperator() + ")";
    }

    private String getPhoneDisplayString(ProgrammedTopUp topUp) {
        return topUp.getFormattedCellNumber() + " (" + topUp.getOperator() + ")";
    }

    /**
     * Card name followed by its last four digits in parentheses.
     */
    private String getPaymentDisplayString(CreditCard card) {
        return String.format("%s (%s)", card.getName(), card.getLast4());
    }

    /**
     * Runs after each data load. With nothing to edit it applies the suggested phone and card, the
     * first day and the model's period; otherwise it restores the edited or notified top-up.
     * Setting the click listeners again on a reload replaces the earlier ones, since a view keeps
     * a single click listener.
     */
    private void addListeners() {
        if (topup == null && notifiedTopUp == null) {
            setPhone();
            setDay(0);
            if (suggestedCreditCardId != null) {
                setCreditCard(suggestedCreditCardId);
            }
            setType(model.getPeriod());
        } else {
            setFormState(topup == null ? notifiedTopUp : topup);
        }
        choosePhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New top-ups pick a phone from the list; existing ones switch only between the
                // wallet and their own phone.
                if (isNew) {
                    startChoosePhoneDialog();
                } else {
                    startChoosePhoneOrWalletDialog();
                }
            }
        });
        chooseTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChooseTypeDialog();
            }
        });
        choosePriceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prices come from the chosen phone, so before one is chosen the list is empty and
                // a hint is shown instead.
                if (prices.size() > 0) {
                    startChoosePriceDialog();
                } else {
                    Utils.showToast(ProgrammedTopUpActivity.this,R.string.progtopup_edit_amount_choose_phone_first);
                }
            }
        });
        chooseDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChooseDayDialog();
            }
        });
        choosePaymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChoosePaymentDialog();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete();
            }
        });
        // Sets the button state even when no setter ran above.
        syncConfirmButton();
    }

    /**
     * Selects the phone whose cell number equals the suggested one; nothing happens without a
     * suggestion or a match.
     */
    private void setPhone() {
        if (suggestedCellNumber != null) {
            for (Phone phone : phones) {
                if (suggestedCellNumber.equals(NewShoppingCart.newInstance(phone).getCellNumber())) {
                    setPhone(phone);
                    break;
                }
            }
        }
    }

    private void startChoosePhoneDialog() {
        getDialogBuilder(R.string.progtopup_edit_phone_title)
            .setItems(formattedPhones, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setPhone(phones.get(which));
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Index 0 is the wallet and index 1 the edited top-up's phone; the target is written to both
     * topup and the model so the shown text and the saved value agree.
     */
    private void startChoosePhoneOrWalletDialog() {
        String[] itemsArray = { getString(R.string.progtopup_target_wallet_title),
                getPhoneDisplayString(topup),
        };

        getDialogBuilder(R.string.progtopup_edit_target_title)
                .setItems(itemsArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            topup.setTarget(ProgrammedTopUp.Target.wallet);
                            setTarget(ProgrammedTopUp.Target.wallet);
                        } else {
                            topup.setTarget(ProgrammedTopUp.Target.cell_phone);
                            setTarget(ProgrammedTopUp.Target.cell_phone);

                        }

                        dialog.dismiss();
                    }
                })
                .show();
    }

    private AlertDialog.Builder getDialogBuilder(int title) {
        return new AlertDialog.Builder(this)
            .setTitle(title)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
    }

    private void setPhone(Phone phone) {
        String cellNumber = NewShoppingCart.newInstance(phone).getCellNumber();
        // Compared before the model is overwritten, to tell a repeated choice from a new phone.
        boolean samePhone = cellNumber.equals(model.getCellNumber());
        model.setCellNumber(cellNumber);
        setPhoneNumberText(getPhoneDisplayString(phone));
        // Once a price has been chosen, setting the same phone again keeps the current price list
        // and amount. Another phone gets its own price list.
        if (!chosePrice || !samePhone) {
            setAmountsForPhone(phone);
        }
        chosePhone = true;
        syncConfirmButton();
    }

    private void setPhoneNumberText(String phoneNumberText) {
        // For a wallet target the phone text is placed inside the wallet subtitle string.
        if (topup != null && topup.isTargetWallet()) {
            String walletLabel = getString(R.string.progtopup_target_wallet_subtitle, phoneNumberText);
            phoneNumber.setText(walletLabel);
        } else {
            phoneNumber.setText(phoneNumberText);
        }
    }

    private void setTarget(ProgrammedTopUp.Target target) {
        model.setTarget(target);
        setPhoneTitle();
        // A top-up from a notification keeps the text of the phone it matched.
        if (topup != null) {
            setPhoneNumberText(getPhoneDisplayString(topup));
        }
        // Choosing a target counts as choosing the phone row.
        chosePhone = true;
        syncConfirmButton();
    }

    private void setType(ProgrammedTopUp.Period type) {
        // A missing period is treated as monthly.
        if (type == null) {
            type = ProgrammedTopUp.Period.monthly;
        }
        // The title is computed from the model's period before it changes; when it does change,
        // loadData leads back here through addListeners, which sets the title from the new period.
        dayTitle.setText(getChooseDayTitle());
        typeText.setText(Utils.capitalize(type.getLabel(this)));
        if (model.getPeriod() != type) {
            model.setPeriod(type);
            // The edited or notified top-up takes the new period too; otherwise setFormState on
            // the reload would call setType with the old period and switch back.
            ProgrammedTopUp setNotified = topup == null ? notifiedTopUp : topup;
            if (setNotified != null) {
                setNotified.setPeriod(type);
            }
            // Rebuilds the day labels for the new period and fetches cards and phones again.
            loadData();
        }
    }

    private void startChooseTypeDialog() {
        getDialogBuilder(R.string.progtopup_edit_type_title)
                .setItems(ProgrammedTopUp.Period.labels(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Relies on Period.labels listing the periods in the same order as
                        // values().
                        setType(ProgrammedTopUp.Period.values()[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void startChoosePriceDialog() {
        getDialogBuilder(R.string.progtopup_edit_amount_title)
            .setItems(formattedPrices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setPrice(prices.get(which));
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void setAmountsForPhone(Phone phone) {
        // The price flag stays down until buildPrices or the user picks an amount.
        chosePrice = false;
        buildPrices(phone.getPrices());
    }

    private void buildPrices(List<Price> prices) {
        this.prices = prices;
        formattedPrices = new String[prices.size()];
        for (int i = 0; i < prices.size(); i++) {
            formattedPrices[i] = prices.get(i).getAmount();
        }
        // For the first list after an edited or notified top-up, only its stored price id is
        // searched; the method returns even without a match, so no default is chosen then.
        // Example: stored id 7 on a phone whose list lacks 7 leaves the amount empty, and a later
        // phone gets its default price.
        if ((topup != null || notifiedTopUp != null) && !topupAmountSelected) {
            ProgrammedTopUp setPrice = topup == null ? notifiedTopUp : topup;
            for (Price p : prices) {
                if (p.getPriceId().equals(setPrice.getPriceId())) {
                    setPrice(p);
                    topupAmountSelected = true;
                    break;
                }
            }
            return;
        }
        // Otherwise the first price flagged as default is taken; with none, the amount stays
        // unchosen.
        for (Price price : prices) {
            if (price.isDefaultPrice()) {
                setPrice(price);
                break;
            }
        }

    }

    private void setPrice(Price price) {
        model.setPriceId(price.getPriceId());
        amount.setText(price.getAmount());
        chosePrice = true;
        syncConfirmButton();
    }

    private void startChooseDayDialog() {
        getDialogBuilder(getChooseDayTitle())
            .setItems(formattedDays, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setDay(which);
                    dialog.dismiss();
                }
            })
            .show();
    }

    private int getChooseDayTitle() {
        return ProgrammedTopUp.Period.weekly == model.getPeriod() ? R.string.progtopup_edit_day_title_weekly : R.string.progtopup_edit_day_title;
    }

    private void setDay(int n) {
        // The index is zero-based and the stored day one-based: picking the third label stores day
        // 3.
        model.setTopupDay(n + 1);
        day.setText(formattedDays[n]);
        choseDay = true;
        syncConfirmButton();
    }

    private void startChoosePaymentDialog() {
        getDialogBuilder(R.string.progtopup_edit_payment_title)
                .setItems(formattedPayments, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPayment(cards.get(which));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void setPayment(CreditCard payment) {
        model.setUccId(payment.getId());

        this.payment.setText(getPaymentDisplayString(payment));

        // Reads the theme's tertiary text colour for the chosen card; the TypedArray must be
        // recycled once the colour is read.
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.textColorTertiary});
        this.payment.setTextColor(a.getColorStateList(0));
        a.recycle();

        chosePayment = true;
        syncConfirmButton();
    }


    private void syncConfirmButton() {
        confirmButton.setEnabled(canSave());
    }

    /**
     * Each of the four rows must have been chosen.
     */
    private boolean canSave(){
        return chosePhone && chosePrice && choseDay && chosePayment;
    }

    /**
     * On success the saved top-up and resultOk are kept and home leads either to the receipt or to
     * finishing with a result; on failure the progress indicator stops and the error is reported,
     * leaving the form open.
     */
    private void save() {
        startProgress();
        userService.saveProgrammedTopUp(buildProgrammedTopUp())
            .then(new DoneCallback<ProgrammedTopUp>() {
                @Override
                public void onDone(ProgrammedTopUp result) {
                    resultOk = true;
                    ProgrammedTopUpActivity.this.result = result;
                    home();
                }
            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable e) {
                    stopProgress();
                    errorService.onFail(e);
                }
            });

    }

    private void finishAndGoToProgrammedTopUpsActivity() {
        // Without a notified top-up the caller gets RESULT_OK after a save or delete, plus the
        // saved top-up as JSON under "Result" when there is one; with one, the home screen opens
        // and this screen finishes at once, stopping progress when navigation completes.
        if(notifiedTopUp == null){
            Intent intent = new Intent();
            if (null != result) {
                intent.putExtra("Result", preferencesService.toJson(result));
            }
            setResult(resultOk ? RESULT_OK : RESULT_CANCELED, intent);
            finish();
        }else{
            startProgress();

            routerService.startHomeActivity(this).then(new DoneCallback<Intent>() {
                @Override
                public void onDone(Intent result) {
                    stopProgress();
                }
            });
            finish();

        }

    }

    /**
     * Copies the edited top-up's id so the saved model carries it, and always marks the model
     * enabled using the ordinal of ENABLED.
     */
    private ProgrammedTopUp buildProgrammedTopUp() {
        if (topup != null) {
            model.setId(topup.getId());
        }
        model.setStatus(ProgrammedTopUp.Status.ENABLED.ordinal());
        return model;
    }

    /**
     * The service is called only after the user confirms; success finishes like a save, failure
     * reports the error and stops the progress indicator.
     */
    private void delete() {
        new DialogHelper(this).showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startProgress();
                userService.deleteProgrammedTopUp(topup).then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        resultOk = true;
                        finishAndGoToProgrammedTopUpsActivity();
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable e) {
                        errorService.onFail(e);
                        stopProgress();
                    }
                });
            }
        });
    }

    @Override
    protected String getActivityName() {
        return "EditProgrammedTopUp";
    }

}
