/*
 * Hosts the screen where a shopping cart is paid by card: it reads the cart from the launching
 * intent, shows a card-entry fragment and optional installments, builds an order and posts it,
 * then opens the receipt. handleIntent parses the cart from JSON, and a missing cart sends the
 * user home. onCreate fills the labels, footer and bonus header from the cart. done hides the
 * keyboard and starts a progress view, then gets the card either as an argument or from the
 * selector fragment. getNewOrder may wait for an installment choice, and the order goes to
 * userService before handleTransitionToReceipt schedules the receipt screen. Back presses pop
 * fragments first and may show one of two promotion dialogs, each of which tags the stored hid
 * value.
 */
package com.vellevo.recarga.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.payments.android.activity.CreditCardActivityAdaptor;
import com.vellevo.payments.android.activity.NewCardCardInfoFragment;
import com.vellevo.payments.android.activity.NewCardFragment;
import com.vellevo.payments.android.activity.NewCardLocationFragment;
import com.vellevo.payments.android.activity.OrderCreator;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CreditCardActivity extends AbstractFragmentActivity implements
        AbstractInstallmentsFragment.OnInstallmentSelectedListener,
        CreditCardActivityAdaptor, OrderCreator, CardAndSecurityCodeSelector.Callback {

    /**
     * Suffix added to the stored hid when the user accepts the RAF dialog.
     */
    private static final String TRACK_RAF_ORIGIN = "raf_popup";
    /**
     * Suffix added to the stored hid when the user accepts the request-credit dialog.
     */
    private static final String TRACK_REQUEST_ORIGIN = "request_popup";
    private static final String TRACK_BOUNCE_POPUP = "RAFDialog";
    private static final String REQUEST_CREDIT_TRACKING = "RequestCreditDialog";

    /**
     * Boolean intent extra; when it is true, getMainFragment shows NewCardCardInfoFragment instead
     * of NewCardFragment.
     */
    public static final String DIVIDE_PAYMENT_FLOW = "DividePaymentFlow";

    @Inject
    ContextService contextService;

    @Inject
    TrackingService trackingService;

    /**
     * Set by handleIntent from the intent's JSON; the is...Mode checks return false while it is
     * null.
     */
    private ShoppingCart shoppingCart;

    private InstallmentsFragment installmentsFragment;
    private LinearLayout installmentsView;
    android.support.v7.app.ActionBar actionBar;

    private View header;
    private Button finishButton;

    private TextView footer;

    private View actionView;

    private boolean isDividedFlow;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        // Up navigation reuses onBackPressed, so the fragment back stack and the promotion-dialog
        // rules also apply to the toolbar arrow.
        onBackPressed();
    }

    @Override
    protected void onBeforeLoadMainFragment() {
        super.onBeforeLoadMainFragment();

        // The cart is parsed before the main fragment is loaded, so the mode flags that
        // getMainFragment puts in the fragment arguments come from the cart.
        handleIntent(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // In bonus mode the screen tells the user that no payment is taken. Without a cart
            // this check is false and the normal title is used.
            if (isBonusTopupMode()) {
                actionBar.setTitle(R.string.credit_card_header_no_payment);
                TextView title = (TextView) findViewById(R.id.credit_card_header);
                title.setText(R.string.credit_card_header_message_no_payment);
            } else {
                actionBar.setTitle(R.string.credit_card_header);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        installmentsFragment = (InstallmentsFragment) getSupportFragmentManager().findFragmentById(R.id.credit_card_installments);
        installmentsView = (LinearLayout) findViewById(R.id.installments_container);
        finishButton = (Button) findViewById(R.id.credit_card_finish_button);
        finishButton.setText(getString(R.string.shopping_cart_button_label));

        // All cart-dependent setup is skipped when no cart was parsed; in that case handleIntent
        // has already started the home screen.
        if (shoppingCart != null) {

            View offlineMessage = findViewById(R.id.offline_message_stub);
            offlineMessage.setVisibility(preferencesService.isOfflineTopupMode() ? View.VISIBLE : View.GONE);

            // Set the label
            TextView amountLabel = (TextView) findViewById(R.id.amountLabel);
            // The selected installment's total takes priority over the cart total. The text goes
            // through Html.fromHtml, so it may contain markup.
            String amountDescription = installmentsFragment.getSelectedInstallment() != null ? installmentsFragment
                    .getSelectedInstallment().getTotalDescription() : shoppingCart.getTotalDescription();
            if (amountDescription != null) {
                amountLabel.setText(Html.fromHtml(amountDescription));
            }

            // Modify the button according to the cart
            finishButton.setText(R.string.credit_card_finish_button);
            if (shoppingCart.hasInstallments()) {
                // Display the installments
                findViewById(R.id.credit_card_installments).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.credit_card_installments).setVisibility(View.GONE);
            }

            footer  = (TextView) findViewById(R.id.credit_card_footer_message);

            // The cart hint appears only for a plain card top-up: it is hidden for debit
            // (SELF_WALLET_CREDIT), utility bills and credit requests. A null hint leaves the
            // footer visible with its current text.
            if (!isDebitCard() && !isUtility() && !isCreditRequest()) {
                // Show the cart's hint in the footer
                footer.setVisibility(View.VISIBLE);
                if (shoppingCart.getHint() != null)
                    footer.setText(shoppingCart.getHint());
            } else {
                footer.setVisibility(View.GONE);
            }
        }

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null makes done ask the selector fragment for the card and security
                // code.
                done(null);
            }
        });

        actionView = findViewById(R.id.table_row_button_recharge);

        View viewStub = findViewById(R.id.bonus_message_stub);
        header = findViewById(R.id.credit_card_header_layout);
        // Nothing is changed when the stub is absent. In bonus mode the bonus message replaces the
        // header; otherwise the header opens an explanatory dialog when tapped.
        if (viewStub != null) {
            if (isBonusTopupMode()) {
                viewStub.setVisibility(View.VISIBLE);
                TextView bonusMessage = (TextView) findViewById(R.id.bonus_advice_message);
                Bonus bonus = preferencesService.getActiveBonus();
                if (bonus != null && bonusMessage != null && !TextUtils.isEmpty(bonus.getMessage()))
                    bonusMessage.setText(bonus.getMessage());
                header.setVisibility(View.GONE);
            } else {
                viewStub.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHeaderDialog();
                    }
                });
            }
        }
    }

    private boolean isDebitCard() {
        // This check reads the global preference mode, while the checks below read the mode stored
        // on the cart itself.
        return preferencesService.getTopupMode() == PreferencesService.TopupMode.SELF_WALLET_CREDIT;
    }

    private boolean isCreditRequest() {
        return shoppingCart != null && shoppingCart.getNewShoppingCart() != null
                && shoppingCart.getNewShoppingCart().getCreditRequest() != null;
    }

    private boolean isUtility() {
        return shoppingCart != null && shoppingCart.getNewShoppingCart() != null
                && shoppingCart.getNewShoppingCart().getBillId() != null;
    }

    private boolean isBonusTopupMode() {
        return shoppingCart != null && shoppingCart.getNewShoppingCart() != null
                && shoppingCart.getNewShoppingCart().getTopupMode() == PreferencesService.TopupMode.BONUS;
    }

    private boolean isOfflineTopupMode() {
        return shoppingCart != null && shoppingCart.getNewShoppingCart() != null
                && shoppingCart.getNewShoppingCart().getTopupMode() == PreferencesService.TopupMode.OFFLINE;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_credit_card;
    }

    @Override
    protected Fragment getMainFragment() {
        // A missing extra counts as false, which gives the single-screen NewCardFragment.
        isDividedFlow = getIntent().getBooleanExtra(DIVIDE_PAYMENT_FLOW, false);

        Fragment newCardFragment;
        if (isDividedFlow) {
            newCardFragment = new NewCardCardInfoFragment();
        } else {
            newCardFragment = new NewCardFragment();
        }
        Bundle bundle = new Bundle();
        // The fragment receives the module class and the current mode flags. The "debitCardFlow"
        // and "offlineFlow" keys are plain strings that the fragment must read under the same
        // names.
        bundle.putSerializable(NewCardFragment.EXTRA_MODULE, ApplicationModule.class);
        bundle.putBoolean(NewCardFragment.NO_PAYMENT, isBonusTopupMode());
        bundle.putBoolean("debitCardFlow", isDebitCard());
        bundle.putBoolean("offlineFlow", isOfflineTopupMode());
        newCardFragment.setArguments(bundle);
        return newCardFragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        try {
            // The cart arrives as a JSON string extra keyed by the ShoppingCart class name.
            String shoppingCartString = intent.getStringExtra(ShoppingCart.class.getName());
            shoppingCart = preferencesService.fromJson(shoppingCartString, ShoppingCart.class);
            if (shoppingCart == null) {
                // A missing or unparsable extra yields null. It is tracked and then turned into an
                // exception so that it follows the same error path as a parse failure.
                trackingService.error("shoppingCart == null", getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (Exception e) {
            // always runs whether error handling resolves or rejects, so the user ends up on the
            // home screen in both cases.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    routerService.startHomeActivity(CreditCardActivity.this);
                }
            });
        }
    }

    @Override
    public void onFatalError(Throwable throwable) {
        // Same recovery as a bad intent: report the error, then return home whatever the outcome.
        errorService.onError(throwable).always(new AlwaysCallback<Void, Throwable>() {
            @Override
            public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                routerService.startHomeActivity(CreditCardActivity.this);
            }
        });
    }

    @Override
    public void loadData() {
    }

    @Override
    public AbstractInstallmentsFragment getInstallmentsFragment() {
        return installmentsFragment;
    }

    @Override
    public CardAndSecurityCodeSelector getCardAndSecurityCodeSelector() {
        // The fragment in content_frame must implement CardAndSecurityCodeSelector, otherwise this
        // cast throws ClassCastException.
        return (CardAndSecurityCodeSelector) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void done(CardAndSecurityCode cardAndSecurityCode, boolean finishFlow) {
        // Both values of finishFlow lead to the same order flow.
        done(cardAndSecurityCode);
    }

    @Override
    public void onChangeCardData() {
        // Only the location step reacts: going back returns the user to the card data step. The
        // event is tracked before navigating.
        if (getCardAndSecurityCodeSelector() instanceof NewCardLocationFragment) {
            trackingService.event("Nav", "OfflinePaymentCCErrorDialog", "Click-GoBack(ChangeCardData)");
            onBackPressed();
        }
    }

    @Override
    public void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
        done(cardAndSecurityCode);
    }

    @Override
    public Promise<Void, Throwable, Void> onCardChanged(Card card) {
        // A card change needs no extra work here, so an already resolved promise is returned.
        return new DeferredObject<Void, Throwable, Void>().resolve(null);
    }

    /**
     * Runs the whole order flow; the cart must be set, because shoppingCart is read without a null
     * check.
     */
    protected void done(CardAndSecurityCode cardAndSecurityCode) {

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The finish button's window token identifies the window whose soft keyboard is closed.
        imm.hideSoftInputFromWindow(finishButton.getWindowToken(), 0);

        // A one-element array lets the anonymous callbacks below overwrite the progress start
        // time, since captured locals must be final.
        final long[] progressStart = new long[1];

        // Use the custom progress unless an installment still has to be selected
        if (!shoppingCart.hasInstallments() || installmentsFragment.getSelectedInstallment() != null) {
            progressStart[0] = Utils.startProgressCustom(this, uiLifecycleHelper, shoppingCart);
        } else {
            startProgress();
        }

        // One fail callback serves every stage: fetching the card, building the order and posting
        // it.
        final FailCallback<Throwable> errorCallback = routerService.getOrderFailCallback(this, false, cardAndSecurityCode);

        DoneCallback<CardAndSecurityCode> cardDone = new DoneCallback<CardAndSecurityCode>() {
            @Override
            public void onDone(final CardAndSecurityCode cardAndSecurityCode) {

                // Progress stops before getNewOrder, which may wait on the installment picker.
                stopProgress();

                getNewOrder(cardAndSecurityCode).then(new DoneCallback<NewOrder>() {

                    @Override
                    public void onDone(final NewOrder newOrder) {

                        // For offline top-ups under the OfflineNewUser2 test, the order is posted
                        // from the SMS dialog's click listener, so nothing is sent until the user
                        // clicks it.
                        if (isOfflineTopupMode() && preferencesService.abTest("OfflineNewUser2")) {

                            DialogInterface.OnClickListener smsListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set the custom progress
                                    progressStart[0] = Utils.startProgressCustom(CreditCardActivity.this, uiLifecycleHelper, shoppingCart);
                                    // Offline orders go through postOfflineOrder; the receipt
                                    // delay is measured from the progress that the click just
                                    // started.
                                    userService.postOfflineOrder(newOrder).then(new DoneCallback<Order>() {
                                        @Override
                                        public void onDone(Order order) {
                                            handleTransitionToReceipt(order, progressStart[0]);
                                        }
                                    }, errorCallback);

                                }
                            };

                            DialogHelper helper = new DialogHelper(CreditCardActivity.this);
                            helper.getSimpleMessageDialog(getText(R.string.security_error_sms_title),
                                    getText(R.string.security_error_sms_messaje),
                                    smsListener).show();

                        } else {

                            // Set the custom progress
                            progressStart[0] = Utils.startProgressCustom(CreditCardActivity.this, uiLifecycleHelper, shoppingCart);

                            // Make the order
                            userService.postOrder(newOrder).then(new DoneCallback<Order>() {
                                @Override
                                public void onDone(Order order) {
                                    handleTransitionToReceipt(order, progressStart[0]);
                                }
                            }, errorCallback);
                        }
                    }
                }, errorCallback);

            }
        };

        // A card delivered by the selector callback is used as it is; otherwise the selector is
        // asked for one, and a failure goes to errorCallback.
        if (cardAndSecurityCode != null) {
            cardDone.onDone(cardAndSecurityCode);
        } else {
            getCardAndSecurityCodeSelector()
                    .getCardAndSecurityCode()
                    .then(cardDone, errorCallback);
        }
    }

    /**
     * Builds a NewOrder from the cart and the card. The card must be non-null, because getCard and
     * getSecurityCode are called on it directly.
     */
    private Promise<NewOrder, Throwable, Void> getNewOrder(CardAndSecurityCode cardAndSecurityCode) {
        final DeferredObject<NewOrder, Throwable, Void> deferred = new DeferredObject<NewOrder, Throwable, Void>();
        final NewOrder newOrder = new NewOrder();
        newOrder.setShoppingCart(shoppingCart);
        newOrder.setCreditCard(new CreditCard(cardAndSecurityCode.getCard()));
        newOrder.setCvc(cardAndSecurityCode.getSecurityCode());
        newOrder.setUpsellMode(shoppingCart.getUpsellMode());
        Installment installment = installmentsFragment.getSelectedInstallment();
        if (installment != null) {
            newOrder.setInstallment(installment);
        }
        // The promise resolves at once when an installment is already chosen or the cart has none.
        // Otherwise it waits for selectInstallment, and a null choice leaves the order without an
        // installment.
        return (installment != null || !shoppingCart.hasInstallments()) ? deferred.resolve(newOrder).promise() :
                installmentsFragment.selectInstallment()
                .then(new org.jdeferred.DoneFilter<Installment, NewOrder>() {
                    @Override
                    public NewOrder filterDone(Installment installment) {
                        if (installment != null) {
                            newOrder.setInstallment(installment);
                        }
                        return newOrder;
                    }
                });
    }

    /**
     * Opens the receipt 6000 ms after progressStart, so the progress view stays up for a fixed
     * minimum time.
     */
    private void handleTransitionToReceipt(final Order order, long progressStart) {

        // The receipt screen opens 6 seconds after the progress started
        long transitionDelay = 6000;

        // Example: progress started 2500 ms ago gives a delay of 6000 - 2500 = 3500 ms. After more
        // than 6 s the delay is negative, and Handler runs the task without waiting.
        long finalDuration = System.currentTimeMillis() - progressStart;

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                routerService.startReceiptActivity(CreditCardActivity.this, order);
            }
        }, transitionDelay - finalDuration);
    }

    /**
     * Shows the refer-a-friend offer when the user leaves the screen. Accepting tags the hid,
     * opens the win-credit screen and finishes this activity.
     */
    private void displayRafDialog() {
        try {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackingService.event("Nav", TRACK_BOUNCE_POPUP, "Accept");
                    String hid = preferencesService.getHid();
                    if (!TextUtils.isEmpty(hid)) {
                        // The suffix is added only once. Example: hid "abc" becomes
                        // "abc_raf_popup", a hid that already contains "raf_popup" is kept, and an
                        // empty hid becomes "raf_popup".
                        if (!hid.contains(TRACK_RAF_ORIGIN)) {
                            StringBuilder newHid = new StringBuilder(hid);
                            newHid.append("_").append(TRACK_RAF_ORIGIN);
                            preferencesService.setHid(newHid.toString());
                        }
                    } else {
                        preferencesService.setHid(TRACK_RAF_ORIGIN);
                    }
                    routerService.startWinCreditActivity(CreditCardActivity.this);
                    CreditCardActivity.this.finish();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackingService.event("Nav", TRACK_BOUNCE_POPUP, "Cancel");
                    // This calls the superclass directly; this class's onBackPressed would show
                    // the same dialog again, since the back stack is empty here.
                    CreditCardActivity.super.onBackPressed();
                }
            };

            new DialogHelper(this).showCustomDialog(getString(R.string.bounce_cc_dialog_title),
                    null,
                    null,
                    getString(R.string.bounce_cc_dialog_text),
                    TRACK_BOUNCE_POPUP,
                    getString(R.string.bounce_cc_button_ok),
                    positiveListener,
                    getString(R.string.action_exit),
                    negativeListener,
                    Gravity.CENTER
            );
        } catch (IllegalStateException e) {
            // The dialog can't be shown in the current state
        }
    }

    /**
     * Follows the same pattern as displayRafDialog, with the request-credit origin and screen.
     */
    private void displayRequestCreditDialog() {
        try {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackingService.event("Nav", REQUEST_CREDIT_TRACKING, "Accept");
                    String hid = preferencesService.getHid();
                    if (!TextUtils.isEmpty(hid)) {
                        // Example: hid "abc" becomes "abc_request_popup"; an empty hid becomes
                        // "request_popup".
                        if (!hid.contains(TRACK_REQUEST_ORIGIN)) {
                            StringBuilder newHid = new StringBuilder(hid);
                            newHid.append("_").append(TRACK_REQUEST_ORIGIN);
                            preferencesService.setHid(newHid.toString());
                        }
                    } else {
                        preferencesService.setHid(TRACK_REQUEST_ORIGIN);
                    }
                    routerService.startRequestCreditActivity(CreditCardActivity.this);
                    CreditCardActivity.this.finish();
                }
            };
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackingService.event("Nav", REQUEST_CREDIT_TRACKING, "Cancel");
                    // Goes to the superclass so that this dialog is not shown again.
                    CreditCardActivity.super.onBackPressed();
                }
            };

            new DialogHelper(this).showCustomDialog(getString(R.string.request_topup_dialog_title),
                    null,
                    getString(R.string.request_topup_home_title),
                    getString(R.string.request_topup_home_desc),
                    REQUEST_CREDIT_TRACKING,
                    getString(R.string.request_credit_title),
                    positiveListener,
                    getString(R.string.action_exit),
                    negativeListener,
                    Gravity.CENTER
            );
        } catch (IllegalStateException e) {
            // The dialog can't be shown in the current state
        }
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onInstallmentSelected(Installment selectedInstallment) {
        // The finish button label is updated to show the selected installment's total.
        finishButton.setText(Html.fromHtml(getString(R.string.shopping_cart_button_order, selectedInstallment.getTotalDescription())));
    }

    @Override
    public List<Installment> getInstallments() {
        // Without a cart an empty list is returned instead of null.
        return shoppingCart == null ? new ArrayList<Installment>() : shoppingCart.getInstallments();
    }

    @Override
    public boolean hasInstallments() {
        return shoppingCart == null ? false : shoppingCart.hasInstallments();
    }

    @Override
    public String getInstallmentsLabel() {
        // Reads the label straight from the cart, so the cart must be set.
        return shoppingCart.getInstallmentsLabel();
    }

    @Override
    public void onActionVisibilityChange(boolean visible) {
        // actionView is the recharge button row found in onCreate.
        actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done){
            // The menu's done item follows the same path as the finish button.
            finishButton.performClick();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Order of checks: pop a fragment if any are stacked; else, outside offline mode, show the
        // request-credit dialog in preference to the RAF dialog when both qualify; otherwise use
        // the default back behavior.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Pop the fragment back stack first
            getSupportFragmentManager().popBackStack();
        } else if (!isOfflineTopupMode()){
            if (showRequestCreditDialog()) {
                displayRequestCreditDialog();
            } else if (showRafDialog()) {
                displayRafDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private boolean showRequestCreditDialog() {
        // Requires a non-repeat user with the RequestCreditTopUpFlow test on and a plain top-up,
        // meaning not a utility bill, credit request, bonus or debit mode.
        return  !preferencesService.isRepeatUser() && preferencesService.abTest("RequestCreditTopUpFlow") &&
                !isUtility() && !isCreditRequest() && !isBonusTopupMode() && !isDebitCard();
    }

    private boolean showRafDialog() {
        // Uses the same conditions as the request-credit check, but under the RafTopUpFlow test.
        return !preferencesService.isRepeatUser() && preferencesService.abTest("RafTopUpFlow") && !isUtility()
                && !isCreditRequest() && !isBonusTopupMode() && !isDebitCard();
    }

    @Override
    public void displayInstallments(boolean show) {
        installmentsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void displayHeader(boolean show) {
        header.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActivityTitle(int title) {
        actionBar.setTitle(title);
    }

    @Override
    public void setFooter(int footerId) {
        // The generic footer message id is replaced by the cart's hint when there is one; any
        // other id is shown as it is.
        if (footerId == R.string.credit_card_footer_message && shoppingCart != null && shoppingCart.getHint() != null)
            footer.setText(shoppingCart.getHint());
        else
            footer.setText(footerId);
    }

    private void showHeaderDialog() {

        // The tap is tracked before the dialog is shown.
        trackingService.trackAppEvent("CreditCard Screen 1 - Click Know More");

        new DialogHelper(CreditCardActivity.this).showSimpleMessageDialog(getString(R.string.credit_card_header_dialog_title),
                getString(R.string.credit_card_header_dialog_msg),
                getString(R.string.dialog_got_it));
    }

}
