/*
 * Shows the outcome of an order on the receipt screen, reading the order from the hosting
 * ReceiptActivity in onAttach and again on each onResume. onCreateView binds the views, keeps the
 * status area hidden until data is rendered, wires the buttons and posts a task that shows at most
 * one follow-up dialog chosen from the order's popup options. loadData renders the cached order at
 * once; for pending orders it fetches the order again by id, and for offline orders it first
 * matches a remote order, re-running the same render callback with the fresh copy. A change of
 * state after such a fetch runs the dialog selection again. Each render resets every optional
 * section to GONE and then shows only what the order's state, flags, extra details,
 * call-to-actions, instructions and notice call for, while pending orders also get a five-minute
 * cancel window whose countdown is stopped in onPause.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.Order.ExtraDetails;
import com.vellevo.recarga.entities.Order.Popup;
import com.vellevo.recarga.entities.Order.PopupOption;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShareInfo;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.HelpshiftWrapper;
import com.vellevo.recarga.util.Utils;

import java.util.List;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Expects to be hosted by a ReceiptActivity that is also an AppCompatActivity and an
 * AbstractRecargaActivity, because the activity is cast to each of these types in lifecycle
 * methods, rendering and click listeners.
 */
public class ReceiptFragment extends AbstractRecargaFragment {

    @Inject
    protected NotificationService notificationService;
    @Inject
    protected PreferencesService preferencesService;
    @Inject
    protected UserService userService;
    @Inject
    protected ContextService contextService;
    @Inject
    protected ShareService shareService;
    /**
     * imageLoader and eventsService are package-private, so only code in this package, such as
     * ReceiptFragment$$InjectAdapter, can assign them.
     */
    @Inject
    ImageLoader imageLoader;
    @Inject
    RecargaEventsService eventsService;

    private View mainLayout;
    private ImageView statusIcon;
    private TextView statusTitle;
    private TextView statusDetails;
    private View actionLayout;
    private View rateActionLayout;
    private View actionsLayout;
    private Button downloadAppActionLayout;
    private View wincreditActionsLayout;
    private View progTopupLayout;
    private View requestCreditLayout;
    private View actionsPendingLayout;
    private Button cancelActionLayout;

    /**
     * Holds the remaining cancel time as mm:ss and is updated on each tick of countDownTimer.
     */
    private TextView cancelTimer;
    /**
     * Non-null only while a cancel countdown exists. renderPendingOrder creates one only when this
     * is null, and onPause clears it so a later resume can start a fresh one.
     */
    private CountDownTimer countDownTimer;

    private View contactActionLayout;
    private View identifyActionLayout;
    private TextView noticeText;
    private TextView noticeDescription;
    private Button validateCreditCard;

    private NetworkImageView noticeImage;
    private View noticeLayout;
    private ViewGroup callToActionsContainer;
    private View successFrame;
    /**
     * 5 × 60 × 1000 = 300000 ms, the length of the cancel window measured from the order's stored
     * creation time.
     */
    private static final long CANCEL_DELAY = 5 * 60 * 1000; //5min
    private View instructionsLayout;
    private TextView instructionsText;

    private View extraDetailsContainer;
    private View productLayout;
    private NetworkImageView productImage;
    private TextView productTitleText;
    private TextView productSellerText;
    private View paymentLayout;
    private View paymentAmountLayout;
    private TextView paymentAmountText;
    private View paymentTypeLayout;
    private TextView paymentTypeText;
    private View paymentOperationNumberLayout;
    private TextView paymentOpertaionNumber;
    private View utilityReminderLayout;
    private TextView utilityReminderSummary;
    private View utilityReminderEdit;
    /**
     * The order currently shown. It is set in onAttach, replaced in onResume and replaced again
     * when refreshOrder receives a newer copy; when it is null at onCreateView, the screen reports
     * an error and goes home.
     */
    private Order order;
    private View deliveryLayout;
    private View deliveryAddressLayout;
    private TextView deliveryAddressText;
    private View deliveryTypeLayout;
    private TextView deliveryTypeText;
    private View instructionsNewLayout;
    private View instructionsNewTextLayout;
    private TextView instructionsNewText;
    private ViewGroup instructionsCtaLayout;
    /**
     * Result of the reminder editor. A non-null value takes precedence over the order's own
     * reminder in renderExtraDetails, and clicking edit clears it before the editor opens.
     */
    private UtilityReminder editedUtilityReminder;
    /**
     * Set when the editor returned OK but no readable reminder. Nothing here resets it, so once
     * set, the order's own reminder stays hidden for the life of this fragment.
     */
    private boolean deletedReminder;
    private View actionsListLayout;

    private Toolbar mToolbar;
    /**
     * Argument key that replaceSuccessFrameIn sets to true on every fragment it places in the
     * success frame.
     */
    public static final String RECEIPT_FLOW = "com.vellevo.recarga.ReceiptFlow";

    /**
     * Values of Order.getReceiptScreen that renderAcceptedAutoOrder switches on. A null value is
     * first replaced with RECEIPT_RAF, and unknown values take the same path as RECEIPT_RAF.
     */
    public static final String RECEIPT_FREE_TOPUP = "freeTopup";
    public static final String RECEIPT_RAF = "raf";
    public static final String RECEIPT_UTILITIES = "utilities";
    public static final String RECEIPT_PRODUCTS = "products";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field below must be bound here before any render method runs, because
        // loadData, called from onResume, uses these fields without null checks.
        View mainView = super.wrapLayout(inflater, R.layout.activity_receipt, container);
        UIUtils.setupUI(getActivity(), mainView);
        mainLayout = mainView.findViewById(R.id.order_status_main_layout);
        statusIcon = (ImageView) mainView.findViewById(R.id.order_status_icon);
        statusTitle = (TextView) mainView.findViewById(R.id.order_status_title);
        statusDetails = (TextView) mainView.findViewById(R.id.order_status_detail);
        actionLayout = mainView.findViewById(R.id.order_state_buy_again_layout);
        progTopupLayout = mainView.findViewById(R.id.order_status_prog_topup_layout);
        requestCreditLayout = mainView.findViewById(R.id.order_status_request_credit_layout);
        actionsPendingLayout = mainView.findViewById(R.id.order_status_actions_pending_layout);
        actionsLayout = mainView.findViewById(R.id.order_status_actions_layout);
        downloadAppActionLayout = (Button)mainView.findViewById(R.id.order_status_action_download_app_layout);
        wincreditActionsLayout = mainView.findViewById(R.id.order_status_action_wincredit_layout);
        rateActionLayout = mainView.findViewById(R.id.order_status_action_rate_layout);
        cancelActionLayout = (Button) mainView.findViewById(R.id.order_status_actions_cancel_layout);
        cancelTimer = (TextView) mainView.findViewById(R.id.order_status_actions_cancel_timer);
        actionsListLayout = mainView.findViewById(R.id.order_status_actions_list);
        validateCreditCard = (Button) mainView.findViewById(R.id.order_status_action_validate_credit_card);

        identifyActionLayout = mainView.findViewById(R.id.order_status_actions_identify_layout);
        // The identify and contact layouts act as buttons, so they are made focusable explicitly.
        identifyActionLayout.setFocusable(true);
        contactActionLayout = mainView.findViewById(R.id.order_status_actions_contact_layout);
        contactActionLayout.setFocusable(true);
        callToActionsContainer = (ViewGroup) mainView.findViewById(R.id.calltoactions);
        successFrame = mainView.findViewById(R.id.sucess_fragment);
        noticeLayout = mainView.findViewById(R.id.cashback_notice_layout);
        noticeImage = (NetworkImageView) mainView.findViewById(R.id.cashback_notice_icon);
        noticeText = (TextView) mainView.findViewById(R.id.cashback_notice_detail);
        noticeDescription = (TextView) mainView.findViewById(R.id.cashback_notice_desc);

        instructionsLayout = mainView.findViewById(R.id.order_instructions_container);
        instructionsText = (TextView) mainView.findViewById(R.id.order_instructions);

        extraDetailsContainer = mainView.findViewById(R.id.order_extra_details_container);
        productLayout = mainView.findViewById(R.id.order_product_layout);
        productTitleText = (TextView) mainView.findViewById(R.id.order_shopping_product_title);
        productSellerText = (TextView) mainView.findViewById(R.id.order_shopping_product_seller);
        productImage = (NetworkImageView) mainView.findViewById(R.id.order_shopping_product_image);
        paymentLayout = mainView.findViewById(R.id.order_payment_layout);
        paymentOperationNumberLayout = mainView.findViewById(R.id.order_payment_operation_number_layout);
        paymentOpertaionNumber = (TextView) mainView.findViewById(R.id.order_payment_operation_number);
        paymentAmountLayout = mainView.findViewById(R.id.order_payment_amount_layout);
        paymentAmountText = (TextView) mainView.findViewById(R.id.order_payment_amount);
        paymentTypeLayout = mainView.findViewById(R.id.order_payment_type_layout);
        paymentTypeText = (TextView) mainView.findViewById(R.id.order_payment_type);
        utilityReminderLayout = mainView.findViewById(R.id.order_utility_reminder_layout);
        utilityReminderSummary = (TextView) mainView.findViewById(R.id.order_utility_reminder_summary);
        utilityReminderEdit = mainView.findViewById(R.id.order_utility_reminder_edit);
        deliveryLayout = mainView.findViewById(R.id.order_shipping_layout);
        deliveryAddressLayout = mainView.findViewById(R.id.order_shipping_location_layout);
        deliveryAddressText = (TextView) mainView.findViewById(R.id.order_shipping_location);
        deliveryTypeLayout = mainView.findViewById(R.id.order_shipping_type_layout);
        deliveryTypeText = (TextView) mainView.findViewById(R.id.order_shipping_type);
        instructionsNewLayout = mainView.findViewById(R.id.order_instructions_layout);
        instructionsNewTextLayout = mainView.findViewById(R.id.order_instructions_text_layout);
        instructionsNewText = (TextView) mainView.findViewById(R.id.order_instructions_text);
        instructionsCtaLayout = (ViewGroup) mainView.findViewById(R.id.order_instructions_cta_container);

        mToolbar = (Toolbar) mainView.findViewById(R.id.receipt_toolbar);
        // order was read in onAttach, which runs before onCreateView.
        if (order != null) {
            if (order.isUtility()) {
                // Only utility orders clear the stored last new shopping cart when the receipt
                // opens.
                preferencesService.removeLastNewShoppingCart();
            }

            // A non-empty link button label makes the download button the only top action: its
            // text becomes the label and buy-again, win-credit and rate are hidden. Without a
            // label, the download button is removed.
            if (!TextUtils.isEmpty(order.getLinkButtonLabel())){
                downloadAppActionLayout.setText(order.getLinkButtonLabel());
                actionLayout.setVisibility(View.GONE);
                wincreditActionsLayout.setVisibility(View.GONE);
                rateActionLayout.setVisibility(View.GONE);
            }else{
                downloadAppActionLayout.setVisibility(View.GONE);
            }

            // Starts with the status block and buy-again INVISIBLE rather than GONE, keeping their
            // space until loadData's callback calls this with true.
            manageComponentsVisibility(false);
            addListeners();
            // Must come after addListeners and the view lookups, because the dialogs it shows read
            // order and hide views such as rateActionLayout.
            showPopup();
        } else {
            // With no order nothing can be shown. The problem is tracked and reported through
            // errorService, and home() runs once that promise settles, whether it succeeds or
            // fails.
            trackingService.error("order == null", getClass().getName());
            errorService.onError(new Exception(getString(R.string.error_msg))).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(org.jdeferred.Promise.State state, Void v, Throwable throwable) {
                    home();
                }
            });
        }

        return mainView;
    }

    /**
     * Posts a task that walks the order's popup options in list order and shows the first dialog
     * whose try method accepts the option. An option whose try method returns false (for example a
     * rate option on a non-accepted order) is passed over and the next one is tried. Called from
     * onCreateView and again from refreshOrder when the order's state changed.
     */
    private void showPopup() {

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The posted task can run after the fragment is detached or the activity has
                // started finishing, and the dialogs below need a live activity.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Each try method sets this; it is read only to decide whether to leave the loop.
                boolean hasReceiptDialog = false;

                if (order.getPopupOptions() != null && !order.getPopupOptions().isEmpty()) {
                    OUTER:
                    for (PopupOption popupOption : order.getPopupOptions()) {
                        // Switching on a null enum throws NullPointerException, so options without
                        // a popup type are skipped.
                        if(popupOption.getPopup() == null){
                            continue;
                        }

                        // Example: options [RATE_US, RAF] on a pending order. tryRateDialog
                        // returns false because the order is not accepted, so RAF is tried;
                        // tryInviteDialog always shows its dialog and returns true, which ends the
                        // loop.
                        switch (popupOption.getPopup()) {
                            case RATE_US:
                                hasReceiptDialog = tryRateDialog(popupOption.getForce());
                                if (hasReceiptDialog) {
                                    break OUTER;
                                }
                                break;
                            case OK:
                                hasReceiptDialog = tryOkDialog(popupOption);
                                if (hasReceiptDialog) {
                                    break OUTER;
                                }
                                break;
                            case RAF:
                                hasReceiptDialog = tryInviteDialog(popupOption.getMessage());
                                if (hasReceiptDialog) {
                                    break OUTER;
                                }
                                break;
                            case RAF_SMS_AUTO:
                                hasReceiptDialog = tryInviteSmsAutoDialog(popupOption.getMessage());
                                if (hasReceiptDialog) {
                                    break OUTER;
                                }
                                break;
                            case FREE_TOPUP:
                                hasReceiptDialog = tryFreeTopupDialog(popupOption);
                                if (hasReceiptDialog) {
                                    break OUTER;
                                }
                                break;
                            case CASHBACK:
                                hasReceiptDialog = tryCashbackDialog(popupOption);
                                if (hasReceiptDialog) {
                                    break OUTER;
                                }
                                break;
                            case NONE:
                                // NONE ends the whole task with return, so options listed after it
                                // are never tried.
                                trackingService.event("Nav", "NoReceiptDialog", "PopupOption=None");
                                eventsService.trackReceiptDialogNone();
                                return;
                        }
                    }

                } else {
                    // A null or empty option list only records that no dialog was shown.
                    trackingService.event("Nav", "NoReceiptDialog", "NoPopupOptions");
                }
            }
        };

        handler.post(r);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any host other than ReceiptActivity throws ClassCastException here.
        order = ((ReceiptActivity) activity).getOrder();
    }

    /**
     * false hides with INVISIBLE, which keeps the layout space so the screen does not shift when
     * the data arrives; true shows both views. When a link button label is present, buy-again ends
     * up INVISIBLE in both cases.
     */
    private void manageComponentsVisibility(Boolean isFinished) {

        if (isFinished) {
            mainLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.INVISIBLE);
            actionLayout.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(order.getLinkButtonLabel())){
            actionLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so an order edited or refreshed while another screen was open is
        // drawn again. Results from onActivityResult are delivered before onResume, so an edited
        // reminder is already stored when this runs. The order is read again from the activity,
        // which holds the order of a new intent.
        order = ((ReceiptActivity) getActivity()).getOrder();
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown is stopped while the screen is hidden. loadData in onResume starts a new
        // one if the cancel window is still open.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Setting the field to null is what lets the countDownTimer == null check in
            // renderPendingOrder create the replacement timer.
            countDownTimer = null;
        }
    }

    /**
     * Builds one render callback and applies it to the cached order at once. For pending and
     * offline orders it then requests a fresher copy, which is rendered through the same callback.
     * The callback's parameter shadows the field, so each render draws exactly the order it is
     * handed.
     */
    protected void loadData() {
        final DoneCallback<Order> doneCallback = new DoneCallback<Order>() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onDone(Order order) {
                // The callback is also reached from asynchronous fetches that can finish after the
                // fragment is gone.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // A non-delayed accepted order gets the rate button. A delayed order that is now
                // neither pending nor offline has its ongoing notification cancelled and the
                // stored pending offline order cleared.
                if (!order.isDelayed()) {
                    if (Order.State.ORDER_ACCEPTED == order.getState()) {
                        rateActionLayout.setVisibility(View.VISIBLE);
                    }
                } else if (Order.State.ORDER_PENDING != order.getState() && Order.State.ORDER_OFFLINE != order.getState()) {
                    //Se nao estiver pendente ou offline, cancelar
                    notificationService.cancelOngoingNotification(order);
                    preferencesService.unsetPendingOfflineOrder();
                }

                //Mostrar estado do pedido
                statusIcon.setImageResource(order.getImage(getActivity()));
                // DrawableCompat.wrap gives a drawable that accepts setTint on older API levels.
                // The wrapped drawable has to be set back on the view for the tint to show.
                Drawable drawable = DrawableCompat.wrap(statusIcon.getDrawable());
                DrawableCompat.setTint(drawable, order.getTint(getActivity()));
                statusIcon.setImageDrawable(drawable);
                statusTitle.setText(order.getTitle());
                statusDetails.setText(Html.fromHtml(order.getDetails()));

                // Atualizar layout
                manageComponentsVisibility(true);
                // Every optional section is reset to GONE before the state-specific render. This
                // callback runs again on each resume and refresh, so without the reset, sections
                // from an earlier state or order would stay visible.
                actionsListLayout.setVisibility(View.GONE);
                cancelTimer.setVisibility(View.GONE);
                validateCreditCard.setVisibility(View.GONE);

                // May be null; each render method checks it before setting the title.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

                extraDetailsContainer.setVisibility(View.GONE);
                paymentLayout.setVisibility(View.GONE);
                deliveryLayout.setVisibility(View.GONE);
                productLayout.setVisibility(View.GONE);
                instructionsNewLayout.setVisibility(View.GONE);
                successFrame.setVisibility(View.GONE);
                instructionsLayout.setVisibility(View.GONE);
                callToActionsContainer.setVisibility(View.GONE);
                actionsPendingLayout.setVisibility(View.GONE);
                actionsLayout.setVisibility(View.GONE);
                noticeLayout.setVisibility(View.GONE);
                utilityReminderLayout.setVisibility(View.GONE);


                // Dependendo do estado do pedido, atualizar layout de forma diferente
                if (Order.State.ORDER_ACCEPTED == order.getState() && !order.isFree() && !order.isShowLinkToProgrammedTopups() && !order.isShowLinkToCredit() && !hasCallToActions(order) && !order.isShopping() && !order.isUtility()) {
                    renderAcceptedAutoOrder(order, actionBar);
                } else if (Order.State.ORDER_PENDING == order.getState()) {
                    renderPendingOrder(order, actionBar);
                } else if (Order.State.ORDER_REJECTED == order.getState()) {
                    renderRejectedOrder(order, actionBar);
                } else if (Order.State.ORDER_OFFLINE == order.getState()) {
                    renderOfflineOrder(order, actionBar);
                } else {
                    renderAcceptedOrder(order, actionBar);
                }

                // renderExtraDetails returns true only for accepted shopping or utility orders
                // that have extra details. Those orders get instructions and call-to-actions in
                // the combined instructions section; all other orders use the separate
                // call-to-action container and instructions box.
                if (renderExtraDetails(order)) {
                    renderNewInstructions(order);
                } else {
                    //Mostrar "Contact us"/"Pay now" css
                    renderCallToActions(order);

                    //Mostrar instrucoes se disponiveis
                    renderInstructions(order);
                }

                //mostrar cashback notice se disponivel
                renderNotice(order);

            }

        };


        // A null order renders nothing here; onCreateView has already reported it.
        if (order != null) {
            doneCallback.onDone(order);

            // A delayed order that has since been accepted also refreshes UserService's cached
            // accepted order.
            if (order.isDelayed() && Order.State.ORDER_ACCEPTED == order.getState()) {
                userService.updateCacheAcceptedOrder();
            }

            //Ordem pendente? Precisa fazer refresh
            if (Order.State.ORDER_PENDING == order.getState()) {
                // The fetched copy replaces the field and is rendered through the same
                // doneCallback, so a pending screen updates in place once the server state
                // changes.
                refreshOrder(order.getOrderId(), doneCallback);

                //Ordem offline? Precisa atualizar
            } else if (Order.State.ORDER_OFFLINE == order.getState()) {

                // Offline orders are first matched against the remote order list using the stored
                // pending offline order, and only the matched order is fetched and rendered.
                findAndLoadOfflineOrder(doneCallback);
            }
        }

    }

    /**
     * The container is shown only when the order has at least one call-to-action; Utils builds the
     * buttons from the list and routes them through routerService.
     */
    private void renderCallToActions(Order order1) {

        if (hasCallToActions(order1)) {
            callToActionsContainer.setVisibility(View.VISIBLE);
            Utils.addCallToActions(callToActionsContainer, order1.getCallToActions(), routerService, getActivity());
        }

    }

    /**
     * Instructions are HTML. When they are null or empty, the box keeps the GONE set by loadData's
     * reset.
     */
    private void renderInstructions(Order order1) {
        if (!TextUtils.isEmpty(order1.getInstructions())) {
            instructionsLayout.setVisibility(View.VISIBLE);
            instructionsText.setText(Html.fromHtml(order1.getInstructions()));
        }
    }


    /**
     * The section appears only when the order has instructions or call-to-actions, and its text
     * row and button row are toggled separately. Example: no instructions and no call-to-actions
     * but a share label; the outer test fails, so nothing is shown, share button included.
     */
    private void renderNewInstructions(Order order1) {
        if (!TextUtils.isEmpty(order1.getInstructions()) || hasCallToActions(order1)) {
            instructionsNewLayout.setVisibility(View.VISIBLE);

            //Instrucoes
            if (!TextUtils.isEmpty(order1.getInstructions())) {
                instructionsNewTextLayout.setVisibility(View.VISIBLE);
                instructionsNewText.setText(Html.fromHtml(order1.getInstructions()));
            } else {
                instructionsNewTextLayout.setVisibility(View.GONE);
            }

            // A share button needs both a ShareInfo and a non-empty label; that label also becomes
            // the button's text.
            boolean hasShareButton = order1.getShareInfo() != null && !TextUtils.isEmpty(order1.getShareInfo().getLabel());
            if (!hasCallToActions(order1) && !hasShareButton) {
                instructionsCtaLayout.setVisibility(View.GONE);
            } else {
                instructionsCtaLayout.setVisibility(View.VISIBLE);
                Utils.addCallToActions(instructionsCtaLayout, order1.getCallToActions(), routerService, getActivity(), false);
                if (hasShareButton) {
                    final ShareInfo shareInfo = order1.getShareInfo();

                    OnClickListener mHandler = new OnClickListener() {
                        public void onClick(View v) {
                            trackingService.event("Misc", "ResendReceipt", "Receipt");
                            // Sets request code 125 on the order's own share data at every click
                            // before handing the data to ShareService.
                            shareInfo.getShareData().setRequestCode(125);
                            shareService.otherShare(getActivity(), shareInfo);
                        }
                    };

                    Utils.addCallToActionButton(instructionsCtaLayout, getActivity(), mHandler, shareInfo.getLabel());
                }
            }

        }
    }

    /**
     * Sets the accepted title. If the order links to programmed top-ups or credit requests, it
     * shows the actions area with those links and hides win-credit and buy-again; with neither
     * flag, only the title changes.
     */
    private void renderAcceptedOrder(Order order1, ActionBar actionBar) {

        // Estado do pedido - Aprovado
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.order_state_attention_accepted));
        }

        // Atualizar layout
        if (order1.isShowLinkToProgrammedTopups() || order1.isShowLinkToCredit()) {
            // The two link flags are independent, so both links can appear together.
            actionsLayout.setVisibility(View.VISIBLE);

            // Mostrar programadas
            if (order1.isShowLinkToProgrammedTopups()) {
                progTopupLayout.setVisibility(View.VISIBLE);
                wincreditActionsLayout.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
            }

            // Mostrar request credit
            if (order1.isShowLinkToCredit()) {
                requestCreditLayout.setVisibility(View.VISIBLE);
                wincreditActionsLayout.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Fills the product, payment, reminder and delivery rows from the order's extra details. Each
     * group is shown only if at least one of its fields is non-empty, and inside a group each row
     * is toggled on its own. Returns true exactly when the section was shown, which loadData uses
     * to pick the instructions layout.
     */
    private boolean renderExtraDetails(Order order) {

        boolean isNewOrder = false;
        // All three conditions are required: shopping or utility, accepted, and extra details
        // present; any other order leaves the section hidden.
        if ((order.isShopping() || order.isUtility()) && Order.State.ORDER_ACCEPTED == order.getState() && order.getExtraDetails() != null) {
            extraDetailsContainer.setVisibility(View.VISIBLE);

            ExtraDetails extraDetails = order.getExtraDetails();

            //Produto
            if (!TextUtils.isEmpty(extraDetails.getProduct())) {
                productLayout.setVisibility(View.VISIBLE);
                productTitleText.setText(Html.fromHtml(extraDetails.getProduct()));
                if (!TextUtils.isEmpty(extraDetails.getSeller())) {
                    productSellerText.setVisibility(View.VISIBLE);
                    productSellerText.setText(getString(R.string.order_sold_by, extraDetails.getSeller()));
                } else {
                    productSellerText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(extraDetails.getImage())) {
                    productImage.setVisibility(View.VISIBLE);
                    productImage.setImageUrl(extraDetails.getImage(), imageLoader);
                } else {
                    productImage.setVisibility(View.GONE);
                }
            }

            //Pagamento
            if (!TextUtils.isEmpty(extraDetails.getPayment()) || !TextUtils.isEmpty(extraDetails.getPaymentType())) {
                paymentLayout.setVisibility(View.VISIBLE);

                //Pagamento
                if (!TextUtils.isEmpty(extraDetails.getPayment())) {
                    paymentAmountLayout.setVisibility(View.VISIBLE);
                    paymentAmountText.setText(Html.fromHtml(extraDetails.getPayment()));
                } else {
                    paymentAmountLayout.setVisibility(View.GONE);
                }

                //Tipo de pagamento
                if (!TextUtils.isEmpty(extraDetails.getPaymentType())) {
                    paymentTypeLayout.setVisibility(View.VISIBLE);
                    paymentTypeText.setText(Html.fromHtml(extraDetails.getPaymentType()));
                } else {
                    paymentTypeLayout.setVisibility(View.GONE);
                }

                //Numero de operacao
                if (!TextUtils.isEmpty(extraDetails.getOperationNumber())) {
                    paymentOperationNumberLayout.setVisibility(View.VISIBLE);
                    paymentOpertaionNumber.setText(extraDetails.getOperationNumber());
                } else {
                    paymentOperationNumberLayout.setVisibility(View.GONE);
                }
            }

            //Programacao
            UtilityReminder utilityReminder = null;
            // Reminder precedence: an edited reminder from the editor comes first. Otherwise the
            // order's own reminder is used, unless a deletion was recorded, in which case there is
            // none.
            if (editedUtilityReminder == null) {
                if (!deletedReminder) {
                    utilityReminder = extraDetails.getReminder();
                }
            } else {
                utilityReminder = editedUtilityReminder;
            }
            renderUtilityReminder(utilityReminder);
            // The listener captures the reminder that is on screen, so the editor opens with it,
            // edited copy included.
            utilityReminderEdit.setOnClickListener(getEditUtilityReminderOnClickListener(utilityReminder));

            //Delivery
            if (!TextUtils.isEmpty(extraDetails.getDeliveryAddress()) || !TextUtils.isEmpty(extraDetails.getDeliveryType())) {
                deliveryLayout.setVisibility(View.VISIBLE);

                //Delivery address
                if (!TextUtils.isEmpty(extraDetails.getDeliveryAddress())) {
                    deliveryAddressLayout.setVisibility(View.VISIBLE);
                    // Delivery notes go on a new HTML line: address "A" with notes "B" becomes
                    // "A<br>B", which renders as two lines.
                    String deliveryAddress = extraDetails.getDeliveryAddress();
                    if (!TextUtils.isEmpty(extraDetails.getDeliveryObs())) {
                        deliveryAddress += "<br>" + extraDetails.getDeliveryObs();
                    }
                    deliveryAddressText.setText(Html.fromHtml(deliveryAddress));
                } else {
                    deliveryAddressLayout.setVisibility(View.GONE);
                }

                //Delivery type
                if (!TextUtils.isEmpty(extraDetails.getDeliveryType())) {
                    deliveryTypeLayout.setVisibility(View.VISIBLE);
                    deliveryTypeText.setText(Html.fromHtml(extraDetails.getDeliveryType()));
                } else {
                    deliveryTypeLayout.setVisibility(View.GONE);
                }
            }

            isNewOrder = true;

        } else {
            extraDetailsContainer.setVisibility(View.GONE);
        }
        return isNewOrder;
    }

    private void renderUtilityReminder(UtilityReminder utilityReminder) {

        if (utilityReminder == null) {
            utilityReminderLayout.setVisibility(View.GONE);
        } else {
            utilityReminderLayout.setVisibility(View.VISIBLE);
            // The summary string resource is formatted with the reminder's day.
            utilityReminderSummary.setText(getString(R.string.order_detail_utility_reminder_summary, utilityReminder.getDay()));
        }

    }

    /**
     * Returns a listener that opens the reminder editor with the reminder passed in.
     */
    private OnClickListener getEditUtilityReminderOnClickListener(final UtilityReminder utilityReminder) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the earlier edit before the editor opens with request code 331. If the
                // editor returns without RESULT_OK, the order's own reminder shows again, unless
                // deletedReminder is set.
                editedUtilityReminder = null;
                routerService.startUtilityRemindersActivity(ReceiptFragment.this, utilityReminder, 331);

            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any RESULT_OK that carries an intent is read as the reminder editor's result. The
        // reminder arrives as JSON under the UtilityReminder class name.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String utilityReminderJson = data.getStringExtra(UtilityReminder.class.getName());
            // The stored result is used by renderExtraDetails on the next loadData, which runs
            // from onResume.
            editedUtilityReminder = preferencesService.fromJson(utilityReminderJson, UtilityReminder.class);
            if (editedUtilityReminder == null) {
                deletedReminder = true;
            }
        }

    }

    /**
     * Shows the success frame and fills it with a fragment chosen by the order's receipt screen.
     * When the order has popup options, the status block is hidden, because those dialogs show the
     * same title and details; otherwise the action bar takes the order title instead.
     */
    private void renderAcceptedAutoOrder(Order order1, ActionBar actionBar) {

        try {
            //Estado do pedido
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.receipt_new_actionbar_title));
            }

            // Atualizar layout
            successFrame.setVisibility(View.VISIBLE);

            //Estado do pedido
            mainLayout.setVisibility(View.VISIBLE);
            // mainLayout is first made visible and then hidden again when popup options exist;
            // this undoes the INVISIBLE from manageComponentsVisibility in both cases.
            if (order1.getPopupOptions() != null && !order1.getPopupOptions().isEmpty()) {
                mainLayout.setVisibility(View.GONE);
            } else if (actionBar != null) {
                actionBar.setTitle(order1.getTitle());
            }

            // Switching on a null String throws NullPointerException, so the default is written
            // into the order itself, and later renders see RECEIPT_RAF directly.
            if(order1.getReceiptScreen() == null){
                order1.setReceiptScreen(RECEIPT_RAF);
            }

            // String switch; the cases match the RECEIPT_* constants exactly, including case.
            switch (order1.getReceiptScreen()){
                case RECEIPT_FREE_TOPUP:
                    // The fragment arrives asynchronously; replaceSuccessFrameIn checks again that
                    // this fragment is still attached.
                    routerService.getInstallAppsFragment(getActivity(), InstallRecommendedAppsFragment.SOURCE_RECEIPT).then(new DoneCallback<Fragment>() {
                        @Override
                        public void onDone(Fragment fragment) {
                            replaceSuccessFrameIn(fragment);
                        }
                    });
                    break;

                case RECEIPT_UTILITIES:
                    Fragment f = routerService.getUtilitiesReceiptFragment(getActivity());
                    replaceSuccessFrameIn(f);
                    break;

                case RECEIPT_RAF:
                    // The win-credit fragment needs the RafContext, so it is built only inside the
                    // promise callback.
                    userService.getRafContext("").then(new DoneCallback<RafContext>() {
                        @Override
                        public void onDone(RafContext rafContext) {
                            Fragment f = routerService.getWinCreditFragment(getActivity(),rafContext,true);
                            replaceSuccessFrameIn(f);
                        }
                    });
                    break;

                case RECEIPT_PRODUCTS:
                    // The products receipt takes the full height and swaps the activity's toolbar
                    // for this layout's own toolbar. That toolbar, with an empty title, becomes
                    // the support action bar with up navigation.
                    ViewGroup.LayoutParams params = successFrame.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    successFrame.setLayoutParams(params);

                    Fragment p = routerService.getProductsReceiptFragment(getActivity());
                    replaceSuccessFrameIn(p);

                    // The swap happens only when the activity has a toolbar and this layout
                    // provides mToolbar.
                    Toolbar toolbar = ((AbstractRecargaActivity)getActivity()).getToolbar();
                    if (toolbar != null) {
                        toolbar.setVisibility(View.GONE);
                        if (mToolbar != null){
                            mToolbar.setVisibility(View.VISIBLE);
                            mToolbar.setTitle("");
                            ((AbstractRecargaActivity) getActivity()).setSupportActionBar(mToolbar);
                            ((AbstractRecargaActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }
                    }
                    break;

                // Any unrecognised receipt screen value behaves like RECEIPT_RAF.
                default:
                    userService.getRafContext("").then(new DoneCallback<RafContext>() {
                        @Override
                        public void onDone(RafContext rafContext) {
                            Fragment f = routerService.getWinCreditFragment(getActivity(),rafContext,true);
                            replaceSuccessFrameIn(f);
                        }
                    });
                    break;
            }

        } catch (IllegalStateException e) {
            // An IllegalStateException thrown synchronously in this method is tracked instead of
            // propagating. Code inside the promise callbacks runs later and is outside this try.
            trackingService.error("ReceiptErrorTransactionCommmit", e);
        }

    }

    /**
     * The title depends on whether identification is requested. With a known order id, the cancel
     * window is whatever remains of CANCEL_DELAY since the stored creation time. While the window
     * is open, the cancel timer, actions list and card-validation button show and the pending
     * actions stay hidden; once it closes, only the pending actions show.
     */
    private void renderPendingOrder(Order order1, ActionBar actionBar) {

        if (actionBar != null) {
            if (isShowIdentification(order1)) {
                actionBar.setTitle(getString(R.string.order_state_attention_pending_identify));
            } else {
                actionBar.setTitle(getString(R.string.order_state_attention_pending));
            }
        }

        // Cancel timer
        if (order1.getOrderId() != null) {
            // Creation time is read from preferences by order id, not taken from the order object.
            long orderCreationDate = preferencesService.getOrderCreationDateMillis(order1.getOrderId());
            // Example: created 3 min 20 s ago, so 300000 − 200000 = 100000 ms remain. Any stored
            // time more than five minutes old gives a value of 0 or less, and the window counts as
            // closed.
            long cancelTimeout = CANCEL_DELAY - (System.currentTimeMillis() - orderCreationDate);

            if (cancelTimeout > 0) {
                actionsPendingLayout.setVisibility(View.GONE);

                // A one-off reload when the window closes re-renders the pending state without the
                // cancel controls. Every loadData call that finds the window open posts another
                // such reload.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        loadData();
                    }
                }, cancelTimeout);

                // Until cancel
                actionsListLayout.setVisibility(View.VISIBLE);
                cancelTimer.setVisibility(View.VISIBLE);
                validateCreditCard.setVisibility(View.VISIBLE);

                // Adicionar timer para cancelar
                if (countDownTimer == null) {
                    // Runs one second longer than the window and ticks every 1000 ms. onFinish
                    // reloads, which then renders the closed state.
                    countDownTimer = new CountDownTimer(cancelTimeout + 1000, 1000 /* Intervalos de 1 segundo*/) {
                        public void onTick(long millisUntilFinished) {
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            // Formats mm:ss from minutes within the hour and seconds within the
                            // minute. Example: 100000 ms gives 1 minute and 40 seconds, shown as
                            // 01:40.
                            String hms = String.format("%02d:%02d", MILLISECONDS.toMinutes(millisUntilFinished) - HOURS.toMinutes(MILLISECONDS.toHours(millisUntilFinished)), MILLISECONDS.toSeconds(millisUntilFinished) - MINUTES.toSeconds(MILLISECONDS.toMinutes(millisUntilFinished)));
                            cancelTimer.setText(hms); // Atualiza timer
                        }

                        public void onFinish() {
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            loadData();
                        }
                    }.start();
                }
            } else {
                actionsListLayout.setVisibility(View.GONE);
                cancelTimer.setVisibility(View.GONE);
                validateCreditCard.setVisibility(View.GONE);
                actionsPendingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            actionsPendingLayout.setVisibility(View.VISIBLE);
        }


        // Pending orders never show the accepted-order actions area.
        actionsLayout.setVisibility(View.GONE);


        // Identification mode replaces the status title and details from loadData and swaps the
        // contact action for the identify action.
        if (isShowIdentification(order1)) {

            statusTitle.setText(R.string.order_state_identify_title);
            statusDetails.setText(R.string.order_state_identify_detail);

            identifyActionLayout.setVisibility(View.VISIBLE);
            contactActionLayout.setVisibility(View.GONE);
        } else {
            identifyActionLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Rejected and offline orders change only the title; their status text comes from the shared
     * part of loadData's callback.
     */
    private void renderRejectedOrder(Order order1, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.order_state_attention_rejected));
        }
    }

    private void renderOfflineOrder(Order order1, ActionBar actionBar) {

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.order_state_attention_offline));
        }
    }

    /**
     * Shows the notice block when the order has one. Tapping the block opens the tip in a dialog
     * only when a tip name is set.
     */
    private void renderNotice(Order order) {

        if (order.hasNotice()) {
            Order.Notice notice = order.getNotice();
            noticeText.setText(notice.getText());
            if (TextUtils.isEmpty(notice.getDescription())) {
                noticeDescription.setVisibility(View.GONE);
            } else {
                noticeDescription.setText(notice.getDescription());
            }
            // The image name is first looked up as a local resource. A result of 0 means no such
            // resource, so the name is loaded as a URL through imageLoader instead; otherwise the
            // local drawable becomes the view's default image.
            int localResourceId = Utils.getLocalResourceId(getActivity(), notice.getImage());
            if (localResourceId == 0) {
                noticeImage.setImageUrl(notice.getImage(), imageLoader);
            } else {
                noticeImage.setDefaultImageResId(localResourceId);
            }

            // When the tip name is empty, no listener is set here, and a listener from an earlier
            // render stays on the block.
            final String tipName = notice.getTip();
            if (!TextUtils.isEmpty(tipName)) {
                noticeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // DialogHelper resolves the tip asynchronously. A null dialog is ignored,
                        // and failures go to errorService.
                        new DialogHelper(getActivity())
                                .showTip(tipName)
                                .done(new DoneCallback<Dialog>() {
                                    @Override
                                    public void onDone(Dialog dialog) {
                                        if (dialog != null) {
                                            dialog.show();
                                        }
                                    }
                                })
                                .fail(new FailCallback<Throwable>() {
                                    @Override
                                    public void onFail(Throwable throwable) {
                                        errorService.onFail(throwable);
                                    }
                                });
                    }
                });
            }

            noticeLayout.setVisibility(View.VISIBLE);
        }
    }





    /**
     * Marks the fragment as part of the receipt flow in its arguments, creating a Bundle when it
     * has none, then places it in the success frame. Returns early if this fragment is no longer
     * attached; several callers reach it from promise callbacks.
     */
    private void replaceSuccessFrameIn(Fragment fragment) {

        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The existing Bundle is updated in place, so arguments the fragment already carries are
        // kept.
        args.putBoolean(RECEIPT_FLOW, true);
        // Win-credit detail fragments also learn that the receipt is their RAF source.
        if (fragment instanceof AbstractWinCreditDetailFragment) {
            args.putString("com.vellevo.recarga.RafSource", "receipt");
        }
        fragment.setArguments(args);


        routerService.replaceFrameIn(fragment, getActivity(), R.id.sucess_fragment, false);

    }

    /**
     * A null list and an empty list both count as no call-to-actions.
     */
    private boolean hasCallToActions(Order order) {
        return order.getCallToActions() != null && !order.getCallToActions().isEmpty();
    }

    /**
     * Does nothing when no pending offline order is stored. Otherwise it scans the remote list in
     * the order returned and refreshes the first match. If nothing matches, the cached offline
     * order stays on screen.
     */
    private void findAndLoadOfflineOrder(final DoneCallback<Order> doneCallback) {
        final Order pendingOfflineOrder = preferencesService.getPendingOfflineOrder();
        if (pendingOfflineOrder != null) {
            userService.getOrders(AbstractService.Strategy.REMOTE).done(new DoneCallback<List<Order>>() {
                @Override
                public void onDone(final List<Order> orders) {
                    for (Order remoteOrder : orders) {
                        // Stops at the first match, so at most one refresh is started.
                        if (equalsPendingOfflineOrder(pendingOfflineOrder, remoteOrder)) {
                            refreshOrder(remoteOrder.getOrderId(), doneCallback);
                            break;
                        }
                    }

                }
            });
        }

    }

    /**
     * Fetches the order by id. On success it replaces both this fragment's order and the
     * activity's, runs the dialog selection again if the state differs from the previous one, then
     * renders through the given callback. Example: pending to accepted triggers showPopup; pending
     * to pending does not.
     */
    private void refreshOrder(final Long orderId, final DoneCallback<Order> doneCallback) {
        DoneCallback<Order> callback = new DoneCallback<Order>() {
            @Override
            public void onDone(Order order) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Has to run before the field is overwritten on the next line, which drops the old
                // state.
                boolean stateChanged = !ReceiptFragment.this.order.getState().equals(order.getState());

                ReceiptFragment.this.order = order;
                if (getActivity() != null) {
                    ((ReceiptActivity) getActivity()).setOrder(order);
                }

                // showPopup only posts its task, so the dialog is chosen after the render below
                // has run.
                if (stateChanged) {
                    showPopup();
                }
                doneCallback.onDone(order);
            }
        };
        // errorService is passed as the fail callback, so fetch errors go to it.
        userService.getOrder(orderId).then(callback, errorService);
    }

    /**
     * The only match rule is creation time: the candidate needs a non-null creation time strictly
     * later than the stored offline order's. Example: stored 1000 and remote times 900, 1500, 2000
     * in that order; 1500 is picked as the first later one.
     */
    private boolean equalsPendingOfflineOrder(Order pendingOfflineOrder, Order suspect) {
        return suspect.getCreationDateMillis() != null &&
                suspect.getCreationDateMillis() > pendingOfflineOrder.getCreationDateMillis();
    }

    /**
     * All three are required: the order offers identification options, preferences do not yet mark
     * this order as identified, and the device can capture images.
     */
    private boolean isShowIdentification(Order order) {
        return order.isShowIdentificationOptions() &&
                !preferencesService.isIdentificated(order) &&
                Utils.imageCaptureAvailable(getActivity());
    }

    /**
     * For an accepted order, shows the rate dialog when the app is not yet rated or when force is
     * true, and hides the inline rate button. Any other state only hides the button. Returns true
     * only when the dialog was shown, so showPopup otherwise moves on to the next option.
     */
    private boolean tryRateDialog(Boolean force) {
        boolean showedRateDialog = false;
        if (Order.State.ORDER_ACCEPTED == order.getState()) {
            // Example: accepted, already rated, force false. Nothing is shown, the button is left
            // as it was, and false is returned.
            if (!preferencesService.isRated() || force) {
                rateActionLayout.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View inflate = inflater.inflate(R.layout.dialog_rate, null);
                ((TextView) inflate.findViewById(android.R.id.title)).setText(order.getTitle());
                ((TextView) inflate.findViewById(android.R.id.message)).setText(Html.fromHtml(order.getDetails()));
                builder.setView(inflate);

                Dialog dialog;
                builder.setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        trackingService.event("Nav", "DialogRate", "Click");
                        eventsService.trackReceiptDialogClick("Rate App");
                        dialog.dismiss();

                        // The dialog is dismissed first; rate then runs only if the activity is
                        // still alive, because it needs the activity as context.
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        rate(getActivity(), preferencesService);
                    }
                });

                builder.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        trackingService.event("Nav", "DialogRate", "No");
                        eventsService.trackReceiptDialogDismiss("Rate App");
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                final Dialog finalDialog = dialog;
                // Button colour is set in onShow because AlertDialog.getButton returns the buttons
                // only once the dialog has been created and shown.
                finalDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        // The button is read from finalDialog, captured outside the listener,
                        // rather than from the listener's own parameter.
                        Button negativeButton = ((AlertDialog) finalDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setTextColor(getResources().getColor(R.color.primary_text));
                    }
                });
                eventsService.trackReceiptDialogOpen("Rate App");
                finalDialog.show();
                showedRateDialog = true;
            }
        } else {
            rateActionLayout.setVisibility(View.GONE);
        }

        return showedRateDialog;
    }

    /**
     * Shows a dialog with the order's title and details and a single OK button, for accepted
     * orders or for any state when the option is forced. Returns true whenever it shows the
     * dialog.
     */
    private boolean tryOkDialog(PopupOption popupOption) {
        boolean showedRateDialog = false;
        // getForce is unboxed here and is read only when the order is not accepted.
        if (Order.State.ORDER_ACCEPTED == order.getState() || popupOption.getForce()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View inflate = inflater.inflate(R.layout.dialog_receipt_ok, null);
            ((TextView) inflate.findViewById(android.R.id.title)).setText(order.getTitle());
            ((TextView) inflate.findViewById(android.R.id.message)).setText(Html.fromHtml(order.getDetails()));
            builder.setView(inflate);

            Dialog dialog;
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            final AlertDialog dlg = (AlertDialog) dialog;
            eventsService.trackReceiptDialogOpen("Ok");
            dlg.show();
            showedRateDialog = true;
        }
        return showedRateDialog;
    }

    /**
     * Same condition as tryOkDialog, plus the option's message and a button that opens the offers
     * screen; the negative button only dismisses.
     */
    private boolean tryCashbackDialog(PopupOption popupOption) {
        boolean showedCashbackreceiptDialog = false;
        if (Order.State.ORDER_ACCEPTED == order.getState() || popupOption.getForce()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View inflate = inflater.inflate(R.layout.dialog_receipt_cashback, null);
            ((TextView) inflate.findViewById(android.R.id.title)).setText(order.getTitle());
            ((TextView) inflate.findViewById(android.R.id.message)).setText(Html.fromHtml(order.getDetails()));
            ((TextView) inflate.findViewById(R.id.dialog_receipt_content_text)).setText(popupOption.getMessage());
            builder.setView(inflate);

            Dialog dialog;
            builder.setPositiveButton(R.string.receipt_dialog_cashback_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackingService.event("Nav", "DialogCashback", "Click");
                    eventsService.trackReceiptDialogClick("Cashback");
                    dialog.dismiss();

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // Opened only after the dialog is dismissed and the lifecycle check passes.
                    routerService.startOffersActivity(getActivity());
                }
            });

            builder.setNegativeButton(R.string.receipt_dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackingService.event("Nav", "DialogCashback", "No");
                    eventsService.trackReceiptDialogDismiss("Cashback");

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            final AlertDialog dlg = (AlertDialog) dialog;
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(getResources().getColor(R.color.primary_text));
                }
            });
            eventsService.trackReceiptDialogOpen("Cashback");
            dlg.show();
            showedCashbackreceiptDialog = true;
        }
        return showedCashbackreceiptDialog;
    }

    private boolean hasCashbackNotice(Order order) {
        return order.hasNotice() && order.getNotice().getType() == Order.Notice.Type.CASHBACK;
    }

    /**
     * Reuses the rate dialog layout with the stars hidden and the coins frame shown. Only accepted
     * orders qualify; the option's force flag plays no part here.
     */
    private boolean tryFreeTopupDialog(PopupOption popupOption) {
        boolean showedFreeTopupDialog = false;
        if (Order.State.ORDER_ACCEPTED == order.getState()) {

            // The accepted-order actions area is hidden as soon as this dialog is chosen, before
            // it is even shown.
            actionsLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View inflate = inflater.inflate(R.layout.dialog_rate, null);

            //Obter os itens do dialog
            View stars = inflate.findViewById(R.id.rate_stars);
            stars.setVisibility(View.GONE);
            View frame = inflate.findViewById(R.id.coins_win);
            frame.setVisibility(View.VISIBLE);
            ((TextView) inflate.findViewById(android.R.id.title)).setText(order.getTitle());
            ((TextView) inflate.findViewById(android.R.id.message)).setText(Html.fromHtml(order.getDetails()));
            TextView heart = (TextView) inflate.findViewById(R.id.txt_heart_dialog);
            // An empty option message falls back to the default free-top-up text; any other
            // message is shown as HTML.
            if (TextUtils.isEmpty(popupOption.getMessage())) {
                heart.setText(R.string.receipt_dialog_freetopup_text);
            } else {
                heart.setText(Html.fromHtml(popupOption.getMessage()));
            }


            builder.setView(inflate);

            Dialog dialog;
            builder.setPositiveButton(R.string.receipt_dialog_freetopup_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackingService.event("Nav", "DialogFreeTopup", "Click");
                    eventsService.trackReceiptDialogClick("Free Top-Up");
                    dialog.dismiss();

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    routerService.startWinFreeTopupFlow(getActivity(), InstallRecommendedAppsFragment.SOURCE_RECEIPT);
                }
            });

            builder.setNegativeButton(R.string.receipt_dialog_freetopup_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackingService.event("Nav", "DialogFreeTopup", "No");
                    eventsService.trackReceiptDialogDismiss("Free Top-Up");

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            final AlertDialog dlg = (AlertDialog) dialog;
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(getResources().getColor(R.color.primary_text));
                }
            });
            eventsService.trackReceiptDialogOpen("Free Top-Up");
            dlg.show();
            showedFreeTopupDialog = true;
        }
        return showedFreeTopupDialog;
    }

    /**
     * Opens the store page for this app's package name and marks the app as rated, so later rate
     * popups appear only when forced.
     */
    private void rate(Context context, PreferencesService preferencesService) {
        Utils.goToGooglePlayStore(context, context.getPackageName());
        preferencesService.setRated(true);
    }

    /**
     * Offered only when UserService reports a network. Without one it returns false, so showPopup
     * moves on to the next option. Accepting reads the contacts that have phone numbers, sends an
     * SMS invite to at most the first 12, then shows a confirmation toast.
     */
    private boolean tryInviteSmsAutoDialog(final String message) {
        if (!userService.hasNetwork()) {
            return false;
        } else {
            return tryInviteDialog(message, getString(R.string.invite_dialog_sms_invite), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    //Promise que faz as duas coisas:
                    //1. Le lista de contactos com numero do telefone
                    //2. Manda por SMS
                    startProgress();
                    shareService.getContactsWithPhone().then(new DoneCallback<List<Contact>>() {
                        @Override
                        public void onDone(final List<Contact> contacts) {
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            // Example: 30 contacts gives 12 sent, 5 contacts gives 5, and an empty
                            // list gives subList(0, 0), so nothing is sent.
                            final int size = Math.min(12, contacts.size());
                            shareService.shareContactsWithPhone(contacts.subList(0, size), "receipt-auto-invite").then(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void aVoid) {

                                    // stopProgress runs before the lifecycle check, so progress is
                                    // cleared even when the toast is skipped.
                                    stopProgress();
                                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    //mostrar mensagem a dizer que os convites foram enviados (ate 12 contactos).
                                    Runnable toast = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            Utils.showToast(getActivity(), R.string.wincredit_contacts_invited_message);
                                        }
                                    };

                                    if (getView() != null) {
                                        // The toast delay grows with the number of invites, 500 ms
                                        // each: 12 contacts wait 6000 ms.
                                        getView().postDelayed(toast, size * 500);

                                    } else {
                                        toast.run();//sem view, mostrar imediatamente
                                    }
                                }
                            }, new FailCallback<Throwable>() {
                                @Override
                                public void onFail(Throwable e) {
                                    errorService.onError(e);
                                    stopProgress();
                                }
                            });

                        }
                    }, new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable e) {
                            errorService.onError(e);
                            stopProgress();
                        }
                    });

                }
            }, Order.Popup.RAF_SMS_AUTO);
        }
    }

    /**
     * Standard invite. On accept it fetches the RafContext and opens WinCreditDetailActivity with
     * the receipt dialog as source and the context's page as version.
     */
    private boolean tryInviteDialog(final String message) {
        return tryInviteDialog(message, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The intent is built before the asynchronous fetch, and its extras are completed
                // when the RafContext arrives; nothing opens if the fragment is gone by then.
                final Intent rafIntent = new Intent(getActivity(), WinCreditDetailActivity.class);
                rafIntent.putExtra("com.vellevo.recarga.RafSource", "receipt-dialog");

                userService.getRafContext("").then(new DoneCallback<RafContext>() {
                    @Override
                    public void onDone(RafContext rafContext) {
                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // Goes through the fragment's startActivity, which requires the fragment
                        // to be attached; the check above ensures that.
                        rafIntent.putExtra("com.vellevo.recarga.RafVersion", rafContext.getPage());
                        startActivity(rafIntent);
                    }
                }, errorService);

            }
        }, Order.Popup.RAF);
    }

    /**
     * Builds the invite dialog shared by both invite variants, always shows it and returns true. A
     * null or empty labelOk uses the default invite label.
     */
    private boolean tryInviteDialog(String message, String labelOk, final DialogInterface.OnClickListener okHandler, final Popup popup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View inflate = inflater.inflate(R.layout.dialog_invite, null);
        ((TextView) inflate.findViewById(android.R.id.title)).setText(order.getTitle());
        ((TextView) inflate.findViewById(android.R.id.message)).setText(Html.fromHtml(order.getDetails()));
        TextView recharge = (TextView) inflate.findViewById(R.id.txt_recharge_dialog);
        // A null message leaves the layout's own recharge text, an empty message hides it, and any
        // other message is shown as HTML.
        if (message != null) {
            if (!TextUtils.isEmpty(message)) {
                recharge.setText(Html.fromHtml(message));
            } else {
                recharge.setVisibility(View.GONE);
            }

        }
        builder.setView(inflate);

        Dialog dialog;
        final String defLabelOk = TextUtils.isEmpty(labelOk) ? getString(R.string.invite_dialog_invite) : labelOk;
        // Event label: "Invite " followed by the popup's string form. It is used for the open,
        // click and dismiss events alike.
        final String popupStr = "Invite " + popup;
        builder.setPositiveButton(defLabelOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                trackingService.event("Nav", "DialogInvite", "Click");
                eventsService.trackReceiptDialogClick(popupStr);
                dialog.dismiss();

                // The caller's handler runs after tracking and dismiss, and only while the
                // fragment is attached.
                okHandler.onClick(dialog, id);
            }
        });
        builder.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                trackingService.event("Nav", "DialogInvite", "No");
                eventsService.trackReceiptDialogDismiss(popupStr);
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        final AlertDialog dlg = (AlertDialog) dialog;
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Button negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(R.color.primary_text));
            }
        });
        eventsService.trackReceiptDialogOpen(popupStr);
        dlg.show();

        return true;
    }

    /**
     * Wires each button once per view creation. The click listeners read the order field when
     * clicked, so they act on the latest refreshed order. Also adjusts the cancel button's label
     * for request-credit, utility and shopping orders and hides it for non-cancellable ones.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void addListeners() {

        //Butao yellow (topo)
        actionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startHomeActivity(getActivity());
                trackingService.event("Nav", "New", "Click");
            }
        });

        //Butao "programar topups"
        progTopupLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReceiptActivity) getActivity()).startProgrammedTopUps();
                trackingService.event("Nav", "Receipt-ProgTopup", "Click");
            }
        });

        // Botao "Win free"
        wincreditActionsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReceiptActivity) getActivity()).startEarnCredits(true);
                trackingService.event("Nav", "Win", "Click");
            }
        });

        // The link URL is checked once here, while the label check in onCreateView decides
        // visibility separately.
        if (!TextUtils.isEmpty(order.getLinkButtonUrl())){
            // Botao "Download App"
            downloadAppActionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackingService.event("Nav", "Install Dafiti", "Click");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(order.getLinkButtonUrl()));
                    startActivity(i);
                }
            });
        }

        // Botao para cancelar pedido
        cancelActionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogHelper dh = new DialogHelper(getActivity());

                // Request-credit and utility orders get a different confirmation text.
                if (isRequestCreditReceipt() || isUtility()) {
                    dh.setMessageId(R.string.request_credit_order_state_cancel_confirm);
                } else {
                    dh.setMessageId(R.string.order_state_cancel_confirm);
                }

                dh.showConfirmAlertBuilder(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        startProgress();

                        // On success it goes home, shows a toast and cancels the ongoing
                        // notification. Progress stops whether the delete succeeded or failed, and
                        // errors go to errorService.
                        userService.deleteOrder(order)
                                .then(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void aVoid) {
                                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                            return;
                                        }

                                        routerService.startHomeActivity(getActivity());
                                        Utils.showToast(getActivity(), R.string.order_state_cancel_ok);
                                        notificationService.cancelOngoingNotification(order);
                                    }
                                }, errorService)
                                .always(new AlwaysCallback<Void, Throwable>() {
                                    @Override
                                    public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                                        stopProgress();
                                    }
                                });

                        trackingService.event("Nav", "Cancel", "Click");
                    }
                });

            }
        });

        // Botao para avaliar a app
        rateActionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(getActivity(), preferencesService);
                trackingService.event("Nav", "Rate", "Click");
            }
        });

        identifyActionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startVerifyCardActivity(getActivity(), order);
                trackingService.event("Nav", "Identify", "Click");
            }
        });

        validateCreditCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startVerifyBySoftDescriptorActivity(getActivity(), order);
                trackingService.event("Nav", "Identify", "Click");
            }
        });

        contactActionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null order id makes the unboxing below throw NullPointerException; it is
                // caught, and 0 is passed to showConversation.
                long orderNumber = 0;
                try {
                    orderNumber = order.getOrderId();
                } catch (Exception e) {
                } //ok pode ser null
                HelpshiftWrapper.showConversation(getActivity(), orderNumber);
                trackingService.event("Nav", "Contact", "Click");
            }
        });

        requestCreditLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingService.event("Nav", "Receipt-RequestCreditButton", "Click");
                routerService.startRequestCreditActivity(getActivity());
            }
        });

        // Only the label changes here; the confirmation text is chosen separately at click time.
        if (isRequestCreditReceipt() || isUtility() || isShopping()) {
            cancelActionLayout.setText(R.string.request_credit_order_state_cancel_text);
        }

        // Checked after the label change, so a non-cancellable order hides the button whatever its
        // label.
        if (order != null && order.isNonCancellable()) {
            cancelActionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True only when every link from order to shopping cart to new shopping cart to credit request
     * is non-null.
     */
    private boolean isRequestCreditReceipt() {
        return order!= null && order.getShoppingCart() != null
                && order.getShoppingCart().getNewShoppingCart() != null
                && order.getShoppingCart().getNewShoppingCart().getCreditRequest() != null;
    }

    private boolean isUtility() {
        return order != null && order.isUtility();
    }

    private boolean isShopping() {
        return order != null && order.isShopping();
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    protected String getViewName() {
        // Tracking screen name for the current state, with pending orders split by whether
        // identification is requested. A null order or any other state gives "Receipt".
        String name = "Receipt";
        if (order != null) {
            switch (order.getState()) {
                case ORDER_ACCEPTED:
                    return "ReceiptAccepted";
                case ORDER_PENDING:
                    if (isShowIdentification(order)) {
                        return "ReceiptPendingIdentification";
                    }
                    return "ReceiptPending";
                case ORDER_REJECTED:
                    return "ReceiptRejected";
                case ORDER_OFFLINE:
                    return "ReceiptOffline";
                default:
                    break;
            }
        }
        return name;
    }

}
