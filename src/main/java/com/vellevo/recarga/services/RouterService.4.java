package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.k;
import android.text.TextUtils;
import android.util.Log;

import b.a.a_2;
import b.a.d;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.activity.AcceptPolicyActivity;
import com.vellevo.recarga.activity.CoinMachineActivity;
import com.vellevo.recarga.activity.FreeTopupReceiptActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsFragment;
import com.vellevo.recarga.activity.OfflinePaymentConfirmationActivity;
import com.vellevo.recarga.activity.OfflinePaymentFormActivity;
import com.vellevo.recarga.activity.OfflinePaymentInstructionsActivity;
import com.vellevo.recarga.activity.PhoneActivity;
import com.vellevo.recarga.activity.VerifyPhoneActivity;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.CoinMachine;
import com.vellevo.recarga.entities.FinancialIntermediary;
import com.vellevo.recarga.entities.FinancialIntermediaryInfo;
import com.vellevo.recarga.entities.FreeTopupProgress;
import com.vellevo.recarga.entities.FreeTopupReceipt;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewReferralTracking;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.facebook.FacebookHelper;
import com.vellevo.recarga.util.FormatUtils;
import com.vellevo.recarga.util.SharedUri;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.b_2;
import org.jdeferred.e;
import org.jdeferred.f;
import org.jdeferred.h;

@d
public class RouterService {

    @a_2
    AndroidDeferredManager deferredManager;

    private final PreferencesService preferencesService;
    private final UserService userService;
    private final ContextService contextService;
    private final TrackingService trackingService;
    private final ErrorService errorService;
    private final UiLifecycleHelper uiLifecycleHelper;
    private final UpdateService updateService;
    private final ShareService shareService;
    private final AuthenticationService authenticationService;

    public void startOfflinePricesActivity(final Activity activity, final PaymentMethod paymentMethod,
            final FinancialIntermediary financialIntermediary, final FinancialIntermediaryInfo repeat,
            final ShoppingCart shoppingCart) {
        Promise<OfflinePaymentOptions, Throwable, Void> promiseOfflinePaymentOptions =
                contextService.getOfflinePaymentOptions();
        Promise<GeneralContext, Throwable, Void> promiseGeneralContext =
                contextService.getGeneralContext();

        deferredManager.when(promiseOfflinePaymentOptions, promiseGeneralContext).then(
                new org.jdeferred.c_2<org.jdeferred.b.c_2>() {
            @Override
            public void onDone(org.jdeferred.b.c_2 result) {

                OfflinePaymentOptions offlinePaymentOptions =
                        (OfflinePaymentOptions) (result.a(0)).a;
                GeneralContext generalContext = (GeneralContext) (result.a(1)).a;

                List<Price> availablePrices = new ArrayList<Price>();
                if (paymentMethod.getPrices() != null && !paymentMethod.getPrices().isEmpty()) {
                    availablePrices = new ArrayList<Price>(paymentMethod.getPrices());
                } else {
                    for (Price price : offlinePaymentOptions.getPrices()) {
                        if (paymentMethod.getMinimumAmount() == null ||
                                paymentMethod.getMinimumAmount().compareTo(price.getValue()) <= 0) {
                            availablePrices.add(price);
                        }
                    }
                }

                String countryCode = preferencesService.getCountryCode();
                String currencyISOCode = generalContext.getConfig().getCurrencyISOCode();
                NewOfflinePayment offline = new NewOfflinePayment();
                offline.setPaymentMethod(paymentMethod.getId());
                offline.setReason("WALLETCREDIT");
                offline.setCountry(countryCode);
                offline.setCurrency(currencyISOCode);

                if (repeat != null) {
                    offline.setFromFinancialIntermediaryInfo(repeat);
                } else if (financialIntermediary != null) {
                    offline.setFinancialIntermediary(financialIntermediary.getId());
                }

                if (shoppingCart != null && shoppingCart.getId() > 0) {
                    offline.setOrder(shoppingCart);

                    // Add the shopping cart, if possible, as an amount option.
                    try {
                        float cartTotalAmount =
                                FormatUtils.parseAmount(shoppingCart.getTotal().getAmount(),
                                        offline.getCurrency());

                        // Create the pre-selected amount option for the shopping cart.
                            if (paymentMethod.getMinimumAmount() == null ||
                                    paymentMethod.getMinimumAmount().compareTo(
                                            new BigDecimal(cartTotalAmount)) <= 0) {
                                Price cartPrice = new Price(shoppingCart.getTotal().getAmount(),
                                        new BigDecimal(cartTotalAmount));

                                // Remove any old instances
                                for (Iterator<Price> it = availablePrices.iterator(); it.hasNext(); ) {
                                    Price availablePrice = it.next();
                                    if (availablePrice.getAmount().equals(cartPrice.getAmount())) {
                                        it.remove();
                                        break;
                                    }
                                }

                                availablePrices.add(0, cartPrice);
                            }

                    } catch (Exception e) {
                        trackingService.error("PriceFragment-OfflinePayment", e);
                    }
                }

                if (paymentMethod.getId().equals("DEBIT_CARD")) {
                    preferencesService.setTopupMode(PreferencesService.TopupMode.SELF_WALLET_CREDIT);
                }

                startPricesActivity(activity, availablePrices.toArray(new Price[availablePrices.size()]),
                        offline);

            }
        }, new f<org.jdeferred.b.e>() {
            @Override
            public void onFail(org.jdeferred.b.e result) {
                errorService.onFail((Throwable) result.b);
            }
        });
    }

    public void startOfflineFormActivity(final Activity activity, final NewOfflinePayment newPayment) {
        uiLifecycleHelper.startProgress();
        Intent intent = new Intent(activity, OfflinePaymentFormActivity.class);
        intent.putExtra(NewOfflinePayment.class.getName(), preferencesService.toJson(newPayment));
        startActivity(activity, intent);
    }

    public void startOfflineInstructionsActivity(final Activity activity, final OfflinePayment offlinePayment,
            Boolean isNew) {
        startOfflineInstructionsActivity(activity, offlinePayment, isNew, false);
    }

    public void startOfflineInstructionsActivity(final Activity activity, final OfflinePayment offlinePayment,
            Boolean isNew, Boolean defaultBack) {
        startOfflineInstructionsActivity(activity, offlinePayment, isNew, defaultBack, false);
    }

    public void startOfflineInstructionsActivity(Context context, OfflinePayment offlinePayment, Boolean isNew,
            Boolean defaultBack, Boolean reviewOnly) {
        context = ensureContext(context);
        context.startActivity(getOfflineInstructionsIntent(context, offlinePayment, isNew, defaultBack, reviewOnly));
    }

    public Intent getOfflineInstructionsIntent(Context context, OfflinePayment offlinePayment, Boolean isNew) {
        return getOfflineInstructionsIntent(context, offlinePayment, isNew, false, false);
    }

    public Intent getOfflineInstructionsIntent(Context context, OfflinePayment offlinePayment, Boolean isNew,
            Boolean defaultBack, Boolean reviewOnly) {
        Intent intent = new Intent(context, OfflinePaymentInstructionsActivity.class);
        intent.putExtra(OfflinePayment.class.getName(),
                preferencesService.toJson(offlinePayment));
        intent.putExtra("OfflineInstructionsActivity.isNew", isNew);
        intent.putExtra("OfflineInstructionsActivity.defaultBack", defaultBack);
        intent.putExtra("OfflineInstructionsActivity.isReviewOnly", reviewOnly);
        return intent;
    }

    public void startOfflinePaymentConfirmationActivity(final Activity activity,
            final OfflinePayment confirmationPayment) {
        Intent i = getOfflinePaymentConfirmationIntent(activity, confirmationPayment);
        startActivity(activity, i);
    }

    public Intent getOfflinePaymentConfirmationIntent(Context context, OfflinePayment offlinePayment) {
        Intent intent = new Intent(context, OfflinePaymentConfirmationActivity.class);
        intent.putExtra(OfflinePayment.class.getName(), preferencesService.toJson(offlinePayment));
        return intent;
    }

    /**
     * Starts the free top-up flow: posts the apps present in the user device and opens
     * the screen that the result leads to.
     */
    public void startWinFreeTopupFlow(final k activity, final String source) {
        uiLifecycleHelper.startProgress();
        startInstallRecommendedAppsActivity(activity, source);
    }

    public void startInstallRecommendedAppsActivity(final k activity, final String source) {
        getInstallRecommendedAppsIntent(activity, source)
                .then(new org.jdeferred.c_2<Intent>() {
                    @Override
                    public void onDone(Intent intent) {
                        startActivity(activity, intent);
                    }
                }, new f<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        Boolean freeTopupAvailable =
                                errorService.showFreeTopupUnavailableDialog(throwable);
                        if (freeTopupAvailable != null && freeTopupAvailable) {
                            errorService.onError(throwable).done(new org.jdeferred.c_2<Void>() {
                                @Override
                                public void onDone(Void aVoid) {
                                    trackingService.event("Nav", "InstallRecommendedApps", "SorryDialogClick");
                                    startHomeActivity(activity).then(new org.jdeferred.c_2<Intent>() {
                                        @Override
                                        public void onDone(Intent intent) {
                                            startWinCreditActivity(activity);
                                        }
                                    });
                                }
                            });
                        } else {
                            errorService.onError(throwable).done(new org.jdeferred.c_2<Void>() {
                                @Override
                                public void onDone(Void aVoid) {
                                    startHomeActivity(activity);
                                }
                            });
                        }
                    }
                });
    }

    public Promise<Intent, Throwable, Void> getInstallRecommendedAppsIntent(final Context context, final String source) {
        return getAppOffers(context, AbstractService.Strategy.LOCAL_AND_REMOTE).then(
                new e<List<AppOffer>, Intent, Throwable, Void>() {
                    @Override
                    public Promise<Intent, Throwable, Void> pipeDone(List<AppOffer> appOffers) {
                        return postInstalledApps(context, appOffers, source);
                    }
                });
    }

    private Promise<List<AppOffer>, Throwable, Void> getAppOffers(final Context context,
            AbstractService.Strategy strategy) {
        return this.userService.getAppOffers(strategy).then(new org.jdeferred.c_2<List<AppOffer>>() {
            @Override
            public void onDone(final List<AppOffer> appOffers) {
                try {
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadAppOffersImages(appOffers, 5);
                                } catch (Exception e) {
                                    trackingService.error(e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    trackingService.error(e);
                }
            }
        });
    }

    private Promise<org.jdeferred.b.c_2, org.jdeferred.b.e, org.jdeferred.b.b_2> loadAppOffersImages(
            List<AppOffer> appOffers, int limit) {
        List<String> imageUrls = new ArrayList<String>(appOffers.size());
        for (AppOffer appOffer : appOffers) {
            if (appOffer.getCreativeURL() != null) {
                imageUrls.add(appOffer.getCreativeURL());
            }
        }
        return loadImages(imageUrls, limit);
    }

    private Promise<Intent, Throwable, Void> postInstalledApps(final Context context, List<AppOffer> appOffers,
            final String source) {
        return this.userService.postInstalledApps(context, appOffers, preferencesService.getVerifiedPhones(), source)
                .then(new org.jdeferred.d<FreeTopupProgress, Intent>() {
                    @Override
                    public Intent filterDone(FreeTopupProgress freeTopupProgress) {
                        Intent intent;
                        if (freeTopupProgress != null && freeTopupProgress.getFreeTopupReceipt() != null &&
                                !TextUtils.isEmpty(freeTopupProgress.getFreeTopupReceipt().getMessage()) &&
                                !freeTopupProgress.getFreeTopupReceipt().isBonusAvailable()) {

                            trackingService.event("Nav", "InstallRecommendedApps", "RequiredAppsInstalled");
                            // Refresh the user's balance.
                            userService.getBalance(AbstractService.Strategy.REFRESH);
                            userService.getBalance(AbstractService.Strategy.REFRESH);
                            // Show screen with message returned from server.
                            intent = getWinFreeTopupReceiptIntent(context, freeTopupProgress.getFreeTopupReceipt());
                        } else if (freeTopupProgress != null && freeTopupProgress.isShowVerifyPhone()) {
                            intent = new Intent(context, VerifyPhoneActivity.class);
                        } else {
                            // Show next recommended app.
                            intent = new Intent(context, InstallRecommendedAppsActivity.class);
                            intent.putExtra(FreeTopupProgress.class.getName(),
                                    preferencesService.toJson(freeTopupProgress));
                            intent.putExtra(InstallRecommendedAppsFragment.ARGUMENT_SOURCE,
                                    source);
                        }
                        return intent;
                    }
                });
    }

    private Intent getWinFreeTopupReceiptIntent(Context context, FreeTopupReceipt freeTopupReceipt) {
        Intent intent = new Intent(context, FreeTopupReceiptActivity.class);
        intent.putExtra(FreeTopupReceipt.class.getName(),
                preferencesService.toJson(freeTopupReceipt));
        return intent;
    }

    public Promise<Intent, Throwable, Void> getCoinMachineIntent(final Context context, Uri uri) {
        return this.userService.coinMachine(false, uri.getQueryParameter("game_name")).then(
                new org.jdeferred.d<CoinMachine, Intent>() {
                    @Override
                    public Intent filterDone(CoinMachine coinMachine) {
                        Intent intent = new Intent(context, CoinMachineActivity.class);
                        intent.putExtra(CoinMachine.class.getName(), preferencesService.toJson(coinMachine));
                        return intent;
                    }
                });
    }

    public Promise<Intent, Throwable, Void> getHomeIntent(final Activity activity, final boolean splash) {
        final String loginEmail = null;
        return getHomeIntent(activity, splash, loginEmail);
    }

    public Promise<Intent, Throwable, Void> getHomeIntent(final Activity activity, final boolean splash,
            final String loginEmail) {
        return trackUri(activity).then(new e<Void, Intent, Throwable, Void>() {
            @Override
            public Promise<Intent, Throwable, Void> pipeDone(Void aVoid) {
                if (!preferencesService.isPolicyAccepted()) {
                    Intent intent = resolveInitialIntentFor(activity, AcceptPolicyActivity.class);
                    return new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
                } else {
                    return updateService.checkUpdate(activity).then(
                            new e<Boolean, Intent, Throwable, Void>() {
                                @Override
                                public Promise<Intent, Throwable, Void> pipeDone(Boolean hasUpdate) {
                                    return handleMagicLink(activity).then(
                                            new e<Void, Intent, Throwable, Void>() {
                                                @Override
                                                public Promise<Intent, Throwable, Void> pipeDone(Void aVoid) {
                                                    return refreshAccessToken(splash)
                                                            .then(new e<Void, Intent, Throwable, Void>() {
                                                                @Override
                                                                public Promise<Intent, Throwable, Void> pipeDone(
                                                                        Void aVoid) {
                                                                    if (!needsLogin(PhoneActivity.class.getName())) {

                                                                        // Load the stored account state before
                                                                        // routing a logged user.
                                                                        if (authenticationService.getState() ==
                                                                                com.obvatia.android.services.AuthenticationService.State.UNCONNECTED) {
                                                                            return authenticationService
                                                                                    .loginWithAndroid().then(
                                                                                            new e<com.obvatia.android.services.AuthenticationService.State, Intent, Throwable, Void>() {
                                                                                                @Override
                                                                                                public Promise<Intent, Throwable, Void> pipeDone(
                                                                                                        com.obvatia.android.services.AuthenticationService.State state) {
                                                                                                    return routeLogged(
                                                                                                            activity,
                                                                                                            splash);
                                                                                                }
                                                                                            });
                                                                        } else {
                                                                            return routeLogged(activity, splash);
                                                                        }
                                                                    } else {
                                                                        return routeUnLogged(activity, loginEmail);
                                                                    }
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                }
            }
        });
    }

    private Promise<Void, Throwable, Void> handleMagicLink(Activity activity) {
        Promise<Void, Throwable, Void> promise = new org.jdeferred.a.d<Void, Throwable, Void>().resolve(null);

        String magicLinkToken = getMagicLinkToken(activity);

        if (!TextUtils.isEmpty(magicLinkToken)) {
            final b_2<Void, Throwable, Void> deferred = new org.jdeferred.a.d<Void, Throwable, Void>();
            authenticationService.loginWithMagicLinkToken(activity, magicLinkToken)
                    .then(new e<com.obvatia.android.services.AuthenticationService.State, Void, Throwable, Void>() {
                        @Override
                        public Promise<Void, Throwable, Void> pipeDone(
                                com.obvatia.android.services.AuthenticationService.State state) {
                            return userService.clearCache().always(new org.jdeferred.a_2<Void, Throwable>() {
                                @Override
                                public void onAlways(Promise.State state, Void aVoid,
                                        Throwable throwable) {
                                    // Errors are ignored; the default flow goes on.
                                    deferred.resolve(null);
                                }
                            });
                        }
                    }, new h<Throwable, Void, Throwable, Void>() {
                        @Override
                        public Promise<Void, Throwable, Void> pipeFail(Throwable throwable) {
                            errorService.onFail(throwable);
                            return deferred.resolve(null);
                        }
                    });
            promise = deferred.promise();
        }
        return promise;
    }

    private Promise<Void, Throwable, Void> refreshAccessToken(boolean isOnCreate) {
        Promise<Void, Throwable, Void> promise = new org.jdeferred.a.d<Void, Throwable, Void>().resolve(null);

        // Refresh only at app start and when the access token needs it.
        if (isOnCreate && authenticationService.shouldRefreshAccessToken()) {
            promise = authenticationService.refreshToken();
        }
        return promise;
    }

    private String getMagicLinkToken(Activity activity) {
        String magicToken = null;
        Intent intent = activity.getIntent();

        if (intent != null) {
            Uri deepLinkingUri = intent.getData();
            if (deepLinkingUri != null && isRecargaUri(deepLinkingUri)) {
                String mLToken = deepLinkingUri.getQueryParameter("al");
                if (!TextUtils.isEmpty(mLToken)) {
                    magicToken = mLToken;
                }
            }
        }
        return magicToken;
    }

    /**
     * Tries to get the install deep linking URI, in this order:
     * <ol>
     * <li>The URI given by {@code getInstallUri(activity, false)}.</li>
     * <li>The URI passed in the intent data.</li>
     * <li>A Facebook App Links URI taken from the inbound intent.</li>
     * </ol>
     */
    private Promise<Uri, Throwable, Void> getInstallUri(Activity activity) {
        final Intent intent = activity.getIntent();
        Uri uri = getInstallUri(activity, false);
        if (uri == null) {
            uri = intent.getData();
            if (uri == null) {
                uri = FacebookHelper.getTargetUrlFromInboundIntent(activity, intent);
                if (uri != null && isRecargaUri(uri)) {
                    intent.setData(uri);
                } else {
                    uri = null;
                }
            }
        } else {
            intent.setData(uri);
        }

        final b_2<Uri, Throwable, Void> dummyD = new org.jdeferred.a.d<Uri, Throwable, Void>();
        if (uri == null) {
            dummyD.resolve(null);
        } else {
            // Extract "r" parameter if from redirector.
            if (uri.getHost() != null && (uri.getHost().equals("tk.redirect-a.example") ||
                    uri.getHost().equals("tk.redirect-b.example"))) {
                String redirectURI = uri.getQueryParameter("r");
                boolean isRedirectUri = !TextUtils.isEmpty(redirectURI);
                if (isRedirectUri) {
                    uri = Uri.parse(redirectURI);
                    trackingService.eap(uri);
                    intent.setData(uri);
                }
            }

            SharedUri sharedUri = shareService.buildSharedUri(uri);
            // Post referral tracking.
            NewReferralTracking referralTracking = sharedUri.getReferralTracking();
            if (referralTracking != null) {
                userService.postReferralTracking(referralTracking);
            }

            if (sharedUri.isShort()) {
                // Extend URI if is short.
                sharedUri.getExtended(deferredManager).done(new org.jdeferred.c_2<Uri>() {
                    @Override
                    public void onDone(Uri uri) {
                        if (uri != null) {
                            intent.setData(uri);
                            dummyD.resolve(uri);
                        }
                    }
                }).fail(new f<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        dummyD.reject(result);
                    }
                });
            } else {
                dummyD.resolve(uri);
            }
        }
        return dummyD.promise();
    }

    private Promise<Void, Throwable, Void> trackUri(final Activity activity, Uri uri) {
        b_2<Void, Throwable, Void> deferred = new org.jdeferred.a.d<Void, Throwable, Void>();

        if (uri != null) {
            // Log the URL without its query, which may hold a login token.
            Log.d("Open url", uri.buildUpon().clearQuery().build().toString());
            trackingService.sampledEvent("Misc", "Uri", uri.toString());

            // Store the URL in preferences.
            preferencesService.setFromUrl(uri);
        }

        Intent intent = activity.getIntent();
        setSegmentAndExperimentFromExtras(intent);

        deferred.resolve(null);
        return deferred.promise();
    }

    private Promise<Void, Throwable, Void> trackUri(final Activity activity) {
        return getInstallUri(activity).then(new e<Uri, Void, Throwable, Void>() {
            @Override
            public Promise<Void, Throwable, Void> pipeDone(Uri uri) {
                return trackUri(activity, uri);
            }
        });
    }

    private void setSegmentAndExperimentFromExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final int segment = extras.getInt("segment", 0);
            if (segment != 0 && preferencesService.getAb() != segment) {
                preferencesService.setAb(segment);
                userService.putUserSegment(segment).then(new org.jdeferred.c_2<User>() {
                    @Override
                    public void onDone(User user) {
                        preferencesService.setAb(segment);
                    }
                });
            }

            String abExperiments = extras.getString("enable-experiment");
            if (abExperiments != null) {
                String[] abExperimentsArray = abExperiments.split(",");
                for (String name : abExperimentsArray) {
                    preferencesService.overrideAb(name, true);
                }
            }

            final String country = extras.getString("country");
            if (country != null) {
                preferencesService.setCountryCode(country);
                userService.putUserCountry(country).then(new org.jdeferred.c_2<User>() {
                    @Override
                    public void onDone(User user) {
                        preferencesService.setCountryCode(country);
                    }
                });
            }

        }
    }
}
