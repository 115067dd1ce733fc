package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.k;
import android.text.Html;
import android.text.TextUtils;

import b.a.a_2;
import b.a.d;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.payments.android.activity.NewCardLocationFragment;
import com.vellevo.payments.android.activity.OrderCreator;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.CreditCardActivity;
import com.vellevo.recarga.activity.PINActivity;
import com.vellevo.recarga.activity.PINStateActivity;
import com.vellevo.recarga.activity.RecargaProOfferActivity;
import com.vellevo.recarga.activity.RecoverAccountActivity;
import com.vellevo.recarga.activity.SupportedUtilitiesActivity;
import com.vellevo.recarga.activity.UserProfileActivity;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.entities.OfflinePreferences;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.SupportedUtilities;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.entities.UserProfile;
import com.vellevo.recarga.entities.Utility;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.Utils;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.c_2;
import org.jdeferred.e;
import org.jdeferred.f;

@d
public class RouterService {
    @a_2
    Context applicationContext;
    private final UserService userService;
    private final ErrorService errorService;
    private final PreferencesService preferencesService;
    private final ContextService contextService;
    private final UpdateService updateService;
    private final UiLifecycleHelper uiLifecycleHelper;
    private final TrackingService trackingService;

    /**
     * One pending deferred per request code. A second startActivityForResult with the same code
     * replaces the earlier entry, which then never settles.
     */
    private Map<Integer, org.jdeferred.a.d<Intent, Throwable, Void>> runningDeferreds = new HashMap<Integer, org.jdeferred.a.d<Intent, Throwable, Void>>();

    public Promise<Intent, Throwable, Void> getUrlRedirectIntent(final Activity activity, final String url, final com.vellevo.recarga.entities.Error error) {
        uiLifecycleHelper.startProgress();

        // The URL is written into the current activity's intent before the home intent is built.
        activity.getIntent().setData(Uri.parse(url));

        final Promise<Intent, Throwable, Void> homeIntent = getHomeIntent(activity, false);
        homeIntent.then(new c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                if (error != null) {
                    // The error travels as JSON under the Error class name, and only when one was
                    // given.
                    result.putExtra(com.vellevo.recarga.entities.Error.class.getName(), preferencesService.toJson(error));
                }
            }
        }, new f<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                // Progress is stopped here only on failure. On success it is left running for
                // whoever starts the returned intent.
                uiLifecycleHelper.stopProgress();
                errorService.onFail(error);
            }
        });
        return homeIntent;
    }

    public Uri getInstallUri(Activity activity, boolean clearInstallUri) {
        String installUri = preferencesService.getInstallUri();

        try {
            if (installUri != null) {
                // The stored install URI is kept URL-encoded, so it is decoded before parsing. Any
                // failure here, decoding included, falls through to the catch and returns null.
                Uri uri = Uri.parse(URLDecoder.decode(installUri, "UTF-8"));

                // Without clearInstallUri the stored value is left untouched and the same URI is
                // returned on every call. With it, whatever has not been opened yet is written
                // back for the next call.
                if (clearInstallUri) {
                    String next = uri.getQueryParameter("next");
                    Uri data = (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) ? activity.getIntent().getData() : null;

                    // there is a "next" parameter so we clean that and set im to install
                    if (!TextUtils.isEmpty(next)) {
                        // if we have an uri and is different than the original one we
                        // add to the next url parameter as we don't want to lost this.
                        if (data != null && !uri.equals(data)) {
                            // The stored value is kept URL-encoded and only the first URL is
                            // returned now. The rest is chained back: the sanitized "next" plus
                            // the current intent data, encoded, as its own "next" parameter. That
                            // way the data is opened after "next" rather than lost.
                            preferencesService.setInstallUri(Utils.sanitizeFirstUrl(next) + "&next=" + URLEncoder.encode(data.toString(), "UTF-8"));
                        } else {
                            // we don't add the original uri but the next url
                            preferencesService.setInstallUri(next);
                        }

                        // return the main uri
                        return uri;
                    }

                    // there is no next url so we check if is different than data
                    if (data != null && !uri.equals(data)) {
                        // we store the not yet used data
                        preferencesService.setInstallUri(data.toString());
                        // return the main uri
                        return uri;
                    }

                    // we don't have another url to open
                    preferencesService.setInstallUri(null);
                }

                // Reached after a clear with nothing left to chain, in which case the stored value
                // is now null, or when clearInstallUri is false.
                return uri;
            }

        } catch (Exception e) {
            // in case of error we always consider no install url
        }

        return null;
    }

    public Promise<Boolean, Throwable, Void> onShoppingFlowError(final Throwable error, final Activity activity) {
        return onShoppingFlowError(error, activity, null);
    }

    /**
     * Resolves true only when the user taps retry. It resolves false for offline mode, cancel, a
     * non-offline error or a failed lookup. Every settle is guarded by isPending, so the first
     * path to settle wins.
     */
    public Promise<Boolean, Throwable, Void> onShoppingFlowError(final Throwable error, final Activity activity, final NewPhone newPhone) {
        final org.jdeferred.a.d<Boolean, Throwable, Void> deferred = new org.jdeferred.a.d<Boolean, Throwable, Void>();

        final f<Throwable> fail = new f<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // Whatever failed along the chain, the original shopping-flow error is the one
                // reported here. The deferred is settled only once that report finishes, whatever
                // its outcome.
                errorService.onError(error).always(new org.jdeferred.a_2<Void, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                        if (deferred.isPending()) {
                            deferred.resolve(false);
                        }
                    }
                });
            }
        };

        // Only offline errors get the dialog. Any other error goes straight to the error service
        // and resolves false.
        if (errorService.isOfflineError(error)) {
            userService.isOfflineRechargeAvailable().then(new c_2<Boolean>() {
                @Override
                public void onDone(final Boolean smsAvailable) {

                    checkSubscriptionIfAvailable(smsAvailable).then(new c_2<Boolean>() {
                        @Override
                        public void onDone(final Boolean subsctiptionAvailable) {

                            contextService.getGeneralContext().then(new c_2<GeneralContext>() {
                                @Override
                                public void onDone(final GeneralContext result) {
                                    String extraAsString = "";

                                    OfflinePreferences config = result.getOfflineTopupConfig();
                                    if (config != null) {
                                        extraAsString = config.getExtraCharge();
                                    }

                                    android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(activity, R.style.Theme_App_Dialog_Alert);

                                    if (smsAvailable) {
                                        builder.a(R.string.offline_attention);
                                        // The subscription flag is null when SMS is not available,
                                        // hence the null check before unboxing.
                                        if (subsctiptionAvailable != null && subsctiptionAvailable) {
                                            builder.b(activity.getString(R.string.offline_mode_message_pro));
                                        } else {
                                            builder.b(activity.getString(R.string.offline_mode_message, extraAsString));
                                        }
                                    } else {
                                        builder.a(R.string.offline_attention);
                                        builder.b(errorService.getMessage(error));
                                    }

                                    // The "continue offline" button exists only when SMS recharge
                                    // is available. Otherwise the dialog offers just retry and
                                    // cancel.
                                    if (smsAvailable) {
                                        builder.a(R.string.offline_mode_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                trackingService.event("Nav", "OfflineModeDialog", "continue-offline");
                                                // The topup mode is switched to OFFLINE before the
                                                // next screen starts, so that screen opens in
                                                // offline mode.
                                                preferencesService.setTopupMode(PreferencesService.TopupMode.OFFLINE);
                                                if (newPhone != null) {
                                                    startProvidersOrPricesActivity(activity, newPhone);
                                                } else {
                                                    startRechargeActivity(activity, true);
                                                }
                                                if (deferred.isPending()) {
                                                    deferred.resolve(false);
                                                }
                                            }
                                        });
                                    }

                                    builder.b(R.string.offline_retry_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            trackingService.event("Nav", "OfflineModeDialog", "retry-online");
                                            if (deferred.isPending()) {
                                                deferred.resolve(true);
                                            }
                                        }
                                    });

                                    builder.a(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface di) {
                                            trackingService.event("Nav", "OfflineModeDialog", "cancel");
                                            if (deferred.isPending()) {
                                                deferred.resolve(false);
                                            }
                                        }

                                    });

                                    builder.c();

                                    // Progress is stopped only once the dialog is shown. Each
                                    // failure path leaves that to the error service instead.
                                    uiLifecycleHelper.stopProgress();
                                    trackingService.event("Nav", "OfflineModeDialog", smsAvailable ? "view-sms" : "view-nosms");
                                }
                            }, fail);
                        }
                    }, fail);
                }
            }, fail);
        } else {
            fail.onFail(error);
        }
        return deferred;
    }

    /**
     * Resolves null when SMS is unavailable, without touching the user. Otherwise it resolves true
     * only if the locally cached user has an offline subscription.
     */
    private Promise<Boolean, Throwable, Void> checkSubscriptionIfAvailable(Boolean smsAvailable) {
        return (smsAvailable != null && smsAvailable) ? userService.getUser(AbstractService.Strategy.LOCAL).then(new org.jdeferred.d<User, Boolean>() {
            @Override
            public Boolean filterDone(User user) {
                if (user != null && user.getSubscription() != null && user.getSubscription().getOffline() != null) {
                    return true;
                }
                return false;
            }
        }) : new org.jdeferred.a.d<Boolean, Throwable, Void>().resolve(null);
    }

    public void startRechargeBonusActivity(Activity activity, Bonus bonus) {
        // The mode and active bonus are saved before the recharge screen starts, so they are in
        // place when it opens.
        preferencesService.setTopupMode(PreferencesService.TopupMode.BONUS);
        preferencesService.setActiveBonus(bonus);
        startRechargeActivity(activity);
    }

    public void startPINStateActivity(Activity activity) {
        startPINStateActivity(activity, false);
    }

    public void startPINStateActivity(Activity activity, boolean reset) {
        Intent intent = new Intent(activity, PINStateActivity.class);
        if (reset) {
            intent.putExtra("PINStateFragment.actionreset", true);
        }
        startActivity(activity, intent);
    }

    public void startPINActivity(k activity, boolean dualEntry) {
        startPINActivity(activity, dualEntry, false);
    }

    public void startPINActivity(k activity, boolean dualEntry, boolean newPin) {
        Intent intent = new Intent(activity, PINActivity.class);
        // Both flags are always sent, so the PIN screen never relies on a missing-extra default.
        intent.putExtra("com.vellevo.recarga.DualEntry", dualEntry);
        intent.putExtra("com.vellevo.recarga.NewPin", newPin);
        startActivity(activity, intent);
    }

    public void startUserProfileActivity(final Activity activity, final String requiredFields, final String readOnlyFields, final String mode) {
        getUserProfileIntent(activity, requiredFields, readOnlyFields, mode).then(new c_2<Intent>() {
            @Override
            public void onDone(Intent intent) {
                startActivity(activity, intent);
            }
        }, errorService);
    }

    public void startUserProfileActivity(final Activity activity, final UserProfile userProfile, final String requiredFields, final String readOnlyFields, final String mode) {
        getUserProfileIntent(activity, userProfile, requiredFields, readOnlyFields, mode).then(new c_2<Intent>() {
            @Override
            public void onDone(Intent intent) {
                startActivity(activity, intent);
            }
        }, errorService);
    }

    public Promise<Intent, Throwable, Void> getUserProfileIntent(final Activity activity, final String requiredFields, final String readOnlyFields, final String mode) {
        return userService.getUserProfile(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new e<UserProfile, Intent, Throwable, Void>() {
            @Override
            public Promise<Intent, Throwable, Void> pipeDone(UserProfile userProfile) {
                return getUserProfileIntent(activity, userProfile, requiredFields, readOnlyFields, mode);
            }
        });
    }

    public Promise<Intent, Throwable, Void> getUserProfileIntent(final Activity activity, final UserProfile userProfile, final String requiredFields, final String readOnlyFields, final String mode) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra(UserProfile.class.getName(), preferencesService.toJson(userProfile));
        // Empty or null field lists are omitted entirely. The mode is always put, even when null.
        if (!TextUtils.isEmpty(requiredFields)) {
            intent.putExtra(UserProfileActivity.REQUIRED_FIELDS_EXTRA, requiredFields);
        }
        if (!TextUtils.isEmpty(readOnlyFields)) {
            intent.putExtra(UserProfileActivity.READ_ONLY_FIELDS_EXTRA, readOnlyFields);
        }
        intent.putExtra(UserProfileActivity.MODE_EXTRA, mode);
        // Built synchronously, and returned as an already-resolved promise to match the overload
        // that loads the profile first.
        return new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
    }

    public Promise<Intent, Throwable, Void> startActivityForResult(Activity activity, Intent intent, int requestCode) {
        org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
        try {
            // The deferred is registered before the launch, so a result for this code always finds
            // it. If the launch throws, the returned promise is rejected.
            runningDeferreds.put(requestCode, deferred);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable t) {
            deferred.reject(t);
        }
        return deferred;
    }

    /**
     * A tracked deferred takes precedence. Only codes without one fall through to the routed-code
     * and update checks.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        org.jdeferred.a.d<Intent, Throwable, Void> deferred = runningDeferreds.get(requestCode);

        if (deferred != null) {
            resolveResult(deferred, requestCode, resultCode, intent);
            // Removed after settling so a later result for the same code is not matched to a
            // finished deferred.
            runningDeferreds.remove(requestCode);
        } else if (isRoutedRequestCode(requestCode)) {
            startHomeActivity(activity);
        } else if (requestCode == 1547) {
            updateService.onActivityResult(activity, requestCode, resultCode, intent);
        }
    }

    protected boolean isRoutedRequestCode(int requestCode) {
        return requestCode == 14;
    }

    /**
     * RESULT_OK resolves with the returned intent and RESULT_CANCELED rejects with
     * UserCanceledException. Any other code, such as RESULT_FIRST_USER, is rejected as
     * unsupported. A deferred that has already settled is left as is.
     */
    protected void resolveResult(org.jdeferred.a.d<Intent, Throwable, Void> deferred, int requestCode, int resultCode, Intent intent) {
        if (deferred.isPending()) {
            if (resultCode == Activity.RESULT_OK) {
                deferred.resolve(intent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                deferred.reject(new UserCanceledException());
            } else {
                deferred.reject(new RuntimeException("Unsupported result"));
            }
        }
    }

    /**
     * Does nothing if no OrderCreator can be found. Otherwise it waits for the selected card and
     * security code, so a retry reuses them.
     */
    public void handleShoppingCarErrors(final Throwable e, final Activity activity, final boolean retryOnFail) {
        final OrderCreator orderCreator = getOrderCreator(activity);
        if (orderCreator != null) {
            orderCreator.getCardAndSecurityCodeSelector().getCardAndSecurityCode().then(new c_2<CardAndSecurityCode>() {
                @Override
                public void onDone(CardAndSecurityCode result) {
                    f<Throwable> fail = getOrderFailCallback(activity, orderCreator, retryOnFail, result);
                    if (fail != null) {
                        fail.onFail(e);
                    }
                }
            });
        }
    }

    /**
     * The activity itself may be the OrderCreator, or it may host one as the main fragment of a
     * ShoppingCartActivity. Returns null in every other case.
     */
    private OrderCreator getOrderCreator(final Activity activity) {
        OrderCreator orderCreator = null;
        if (activity instanceof OrderCreator) {
            orderCreator = (OrderCreator) activity;
        } else if (activity instanceof com.ixdelio.android.lib.ShoppingCartActivity) {
            Fragment mainFragment = ((com.ixdelio.android.lib.ShoppingCartActivity) activity).getMainFragment();
            if (mainFragment instanceof OrderCreator) {
                orderCreator = (OrderCreator) mainFragment;
            }
        }
        return orderCreator;
    }

    /**
     * Returns null when the activity is not itself an OrderCreator, so callers must check before
     * invoking.
     */
    public f<Throwable> getOrderFailCallback(final Activity activity, final boolean retryOnFail, final CardAndSecurityCode cardAndSecurityCode) {
        if (activity instanceof OrderCreator) {
            final OrderCreator orderCreator = (OrderCreator) activity;
            return getOrderFailCallback(activity, orderCreator, retryOnFail, cardAndSecurityCode);
        }
        return null;
    }

    public f<Throwable> getOrderFailCallback(final Activity activity, final OrderCreator orderCreator, final boolean retryOnFail, final CardAndSecurityCode cardAndSecurityCode) {
        return new f<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                // Reloading happens before any error handling and runs even if that handling later
                // throws.
                if (retryOnFail) {
                    orderCreator.loadData();
                }
                try {
                    uiLifecycleHelper.stopProgress();

                    String action = errorService.getAction(result);
                    final CardAndSecurityCodeSelector cascSelector = orderCreator.getCardAndSecurityCodeSelector();
                    final AbstractInstallmentsFragment installmentsFragment = orderCreator.getInstallmentsFragment();

                    // A "require-cvv" action is handed to the card selector to ask for the CVV
                    // again. A "no-funds" action lets the installments fragment offer another
                    // installment. Choosing one re-submits the order without a card, while failing
                    // there falls back to generic handling.
                    if (action != null && action.equals("require-cvv")) {
                        cascSelector.handleError(result);
                    } else if (action != null && action.equals("no-funds")) {
                        installmentsFragment.handleError(result).then(new c_2<Installment>() {
                            @Override
                            public void onDone(Installment result) {
                                orderCreator.done(null, false);
                            }
                        }, new f<Throwable>() {
                            @Override
                            public void onFail(Throwable result) {
                                processOrderError(result, cascSelector);
                            }
                        });
                    } else {
                        processOrderError(result, cascSelector);
                    }
                } catch (Throwable e) {
                    trackingService.error("ErrorOnFailCallback-" + this.toString(), e);
                    errorService.onFail(result);
                }
            }

            private void processOrderError(final Throwable result, final CardAndSecurityCodeSelector cascSelector) {
                Boolean showOfflinePaymentOptions = errorService.showOfflinePaymentsOptions(result);
                if (showOfflinePaymentOptions != null && showOfflinePaymentOptions) {
                    contextService.getOfflinePaymentOptions(preferencesService.getCountryCode())
                            .then(new c_2<OfflinePaymentOptions>() {
                                @Override
                                public void onDone(final OfflinePaymentOptions offlinePaymentOptions) {
                                    // A finishing activity cannot show the dialog, so the error is
                                    // reported the plain way instead.
                                    if (activity.isFinishing()) {
                                        errorService.onFail(result);
                                    } else {
                                        showOfflinePaymentsDialog(activity, offlinePaymentOptions, result).then(new c_2<Object>() {
                                            @Override
                                            public void onDone(Object result) {
                                                // Runs only when the user picks "change card", the
                                                // one option that resolves the dialog's promise.
                                                orderCreator.onChangeCardData();
                                            }
                                        });
                                    }
                                }
                            }, errorService);

                } else {

                    // Only on a credit-card screen showing the new-card form does a non-cancel
                    // error step back. A user cancel stays on the form.
                    if (activity instanceof CreditCardActivity && !(result instanceof UserCanceledException)) {
                        if (cascSelector instanceof NewCardLocationFragment) {
                            activity.onBackPressed();
                        }
                    }

                    onShoppingFlowError(result, activity).then(new c_2<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            // True means the user chose to retry online. The order is then
                            // re-submitted with the same card and retry flag.
                            if (result) {
                                orderCreator.done(cardAndSecurityCode, retryOnFail);
                            }
                        }
                    });
                }
            }
        };
    }

    public Promise showOfflinePaymentsDialog(final Activity activity, final OfflinePaymentOptions offlinePaymentOptions, final Throwable error) {
        final List<PaymentMethod> supportedMethods = offlinePaymentOptions.getSupportedPaymentMethods(PaymentMethod.getSupportedMethods(preferencesService));
        // Slot 0 is always "change card" and the payment methods follow, shifted by one. For
        // example, two methods give three options, and tapping index 2 picks
        // supportedMethods.get(1).
        CharSequence[] options = new CharSequence[supportedMethods.size() + 1];
        options[0] = Html.fromHtml(activity.getString(R.string.offline_payment_cc_error_dialog_change_card));
        int i = 1;
        for (PaymentMethod paymentMethod : supportedMethods) {
            options[i++] = Html.fromHtml(activity.getString(R.string.offline_payment_cc_error_dialog_pay_with, PaymentMethod.getName(activity, paymentMethod.getId())));
        }

        final org.jdeferred.a.d<Object, Object, Object> deferred = new org.jdeferred.a.d<Object, Object, Object>();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    deferred.resolve(null);
                } else {
                    // Choosing a payment method starts its screen without resolving. The dismiss
                    // that follows then rejects the promise, so only "change card" resolves it.
                    PaymentMethod paymentMethod = supportedMethods.get(which - 1);
                    trackingService.event("Nav", "OfflinePaymentCCErrorDialog", "Click-" + paymentMethod.getId());
                    startOfflinePaymentIntermediariesActivity(activity, paymentMethod);
                }
            }
        };

        if (!activity.isFinishing()) {
            String title = activity.getString(R.string.offline_payment_cc_error_dialog_title);
            CharSequence message = errorService.getMessage(error);
            android.support.v7.a.e alertDialog = new DialogHelper(activity).listOptionsAlertDialog(options, listener, title, message);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A rejection with null means the dialog closed without "change card" being
                    // chosen.
                    if (deferred.isPending()) {
                        deferred.reject(null);
                    }
                }
            });
            trackingService.event("Nav", "OfflinePaymentCCErrorDialog", "Show");
            alertDialog.show();
        } else {
            errorService.onFail(error);
        }

        return deferred;
    }

    private void startActivity(Activity activity, Intent intent) {
        // Every screen started through this helper learns which activity class launched it.
        // Screens started directly with activity.startActivity do not get this extra.
        intent.putExtra("com.vellevo.recarga.activity.CALLING_ACTIVITY", activity.getClass());
        activity.startActivity(intent);
    }

    public Promise<Intent, Throwable, Void> getSupportedUtilitiesIntent(final Activity activity) {
        return userService.getSupportedUtilities().then(new org.jdeferred.d<SupportedUtilities, Intent>() {
            @Override
            public Intent filterDone(SupportedUtilities supportedUtilities) {
                Intent intent = new Intent(activity, SupportedUtilitiesActivity.class);
                intent.putExtra(Utility.class.getName(), preferencesService.toJson(supportedUtilities.getServices()));
                return intent;
            }
        });
    }

    public void startSupportedUtilitiesActivity(final Activity activity) {
        getSupportedUtilitiesIntent(activity).then(new c_2<Intent>() {
            @Override
            public void onDone(Intent intent) {
                activity.startActivity(intent);
            }
        }, errorService);
    }

    public void startRecoverAccountActivity(Activity activity) {
        activity.startActivity(getRecoveryAccountIntent(activity));
    }

    public Intent getRecoveryAccountIntent(Activity activity) {
        return new Intent(activity, RecoverAccountActivity.class);
    }

    public void startRecargaPayProActivity(Activity activity) {
        startActivity(activity, new Intent(activity, RecargaProOfferActivity.class));
    }

    private Context ensureContext(Context context) {
        // A null context falls back to the application context.
        return context != null ? context : applicationContext;
    }
}
