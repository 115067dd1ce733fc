package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.k;

import b.a.a_2;
import b.a.d;
import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.IntermediateHelpActivity;
import com.vellevo.recarga.activity.NotificationsActivity;
import com.vellevo.recarga.activity.NotificationsSettingsActivity;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.OfflinePaymentIntermediariesActivity;
import com.vellevo.recarga.activity.OfflinePaymentMethodsActivity;
import com.vellevo.recarga.activity.PendingOfflinePaymentsActivity;
import com.vellevo.recarga.activity.PricesActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpsActivity;
import com.vellevo.recarga.activity.ProvidersActivity;
import com.vellevo.recarga.activity.SettingsActivity;
import com.vellevo.recarga.activity.SubscriptionsActivity;
import com.vellevo.recarga.activity.UtilitiesInterstitialActivity;
import com.vellevo.recarga.activity.UtilitiesPaymentMethodsActivity;
import com.vellevo.recarga.activity.UtilitiesWaitingListActivity;
import com.vellevo.recarga.activity.UtilityActivity;
import com.vellevo.recarga.activity.UtilityConfirmationActivity;
import com.vellevo.recarga.activity.UtilityReminderActivity;
import com.vellevo.recarga.activity.UtilityReminderEditFragment;
import com.vellevo.recarga.activity.WalkthroughActivity;
import com.vellevo.recarga.activity.WebViewActivity;
import com.vellevo.recarga.activity.WinCreditDetailActivity;
import com.vellevo.recarga.entities.CardId;
import com.vellevo.recarga.entities.FinancialIntermediary;
import com.vellevo.recarga.entities.FinancialIntermediaryInfo;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.PriceGroup;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.UtilityInfo;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.entities.WaitingList;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.HelpshiftWrapper;
import com.vellevo.recarga.util.Utils;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.b_2;
import org.jdeferred.e;
import org.jdeferred.f;

/**
 * Builds and starts the app's screen intents and fragments, serializing entities into extras
 * through preferencesService.
 */
@d
public class RouterService {
    private final PreferencesService preferencesService;
    private final TrackingService trackingService;
    private final UserService userService;
    private final UiLifecycleHelper uiLifecycleHelper;
    private final ErrorService errorService;
    @a_2
    RecargaEventsService eventsService;
    @a_2
    protected ImageLoader imageLoader;

    private final ContextService contextService;

    /**
     * Resolves with the next screen's intent. When a card is requested and some provider offers
     * it, this is the prices screen for that provider. Otherwise it is the providers screen. The
     * DirectSignUp extra is added on both paths.
     */
    public Promise<Intent, Throwable, Void> getProvidersOrPricesIntent(final Activity activity, final NewPhone newPhone, final boolean directSignUp, final CardId providerToSelect) {
        final b_2 deferred = new org.jdeferred.a.d<>();
        // The requested card overrides the phone's card, and the provider id is cleared so an
        // earlier provider choice cannot conflict with the new card.
        if (providerToSelect != null) {
            newPhone.setCardId(providerToSelect.getCardId());
            newPhone.setProviderId(null);
        }

        Promise<List<Provider>, Throwable, Void> promise;

        // International phones look up providers by their source country code; domestic ones use
        // the phone's country code.
        if (newPhone.isInternational()) {
            promise = contextService.getIntlProviders(newPhone.getSourceCountryCode());
        } else {
            promise = contextService.getProviders(newPhone.getCountryCode());
        }
        // always() runs on both success and failure. On failure the result is null, so no provider
        // is matched and the providers screen is used. Provider loading therefore never rejects
        // the returned promise; only a failure of getPricesIntent does.
        promise.always(new org.jdeferred.a_2<List<Provider>, Throwable>() {
            @Override
            public void onAlways(Promise.State state, List<Provider> result, Throwable reject) {
                Provider provider = null;

                if (result != null && newPhone.getCardId() != null) {
                    provider = null;

                    // pick the first provider that offers the requested card
                    outer:
                    for (Provider p : result) {
                        for (PriceGroup pg : p.getPricesGroups()) {
                            // equals is called on each price group's card id, so every group in
                            // the list must carry one. The first provider in list order wins.
                            if (pg.getCardId().equals(newPhone.getCardId())) {
                                provider = p;
                                break outer;
                            }
                        }
                    }

                    if (provider != null) {
                        trackingService.event("Misc", "Provider", "Force");
                        eventsService.trackAutoSelectedProvider(newPhone, provider);
                    }
                }

                if (provider != null) {
                    getPricesIntent(activity, newPhone, provider).then(new org.jdeferred.c_2<Intent>() {
                        @Override
                        public void onDone(Intent intent) {
                            if (directSignUp) {
                                intent.putExtra("DirectSignUp", true);
                            }
                            deferred.resolve(intent);
                        }
                    }, new f<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            deferred.reject(result);
                        }
                    });
                } else {
                    final Intent intent = new Intent(activity, ProvidersActivity.class);
                    // The calling activity's intent action is carried over to the providers
                    // screen.
                    intent.setAction(activity.getIntent().getAction());
                    // Entities travel as JSON extras keyed by their class name, so the receiving
                    // screen must read the same key.
                    intent.putExtra(NewPhone.class.getName(), preferencesService.toJson(newPhone));
                    if (directSignUp)
                        intent.putExtra("DirectSignUp", true);

                    // In offline mode the providers screen opens at once. Otherwise it waits for
                    // logo preloading, and always() ensures a failed preload still resolves the
                    // intent.
                    if (preferencesService.getTopupMode() == PreferencesService.TopupMode.OFFLINE){
                        deferred.resolve(intent);
                    } else {
                        // Logos are preloaded for the phone's country code, and
                        // loadProvidersImages falls back to the stored country when that is null.
                        loadProvidersImages(newPhone.getCountryCode()).always(new org.jdeferred.a_2<org.jdeferred.b.c_2, org.jdeferred.b.e>() {
                            @Override
                            public void onAlways(Promise.State state, org.jdeferred.b.c_2 result, org.jdeferred.b.e reject) {
                                deferred.resolve(intent);
                            }
                        });
                    }
                }
            }
        });

        return deferred;
    }

    /**
     * Providers without a logo URL are skipped. An amount of 0 preloads every remaining logo.
     */
    private Promise<org.jdeferred.b.c_2, org.jdeferred.b.e, org.jdeferred.b.b_2> loadProvidersImages(String countryCode) {
        if (countryCode == null)
            countryCode = preferencesService.getCountryCode();

        Promise<List<Provider>, Throwable, Void> promise = contextService.getProviders(countryCode);

        return promise.then(new e<List<Provider>, org.jdeferred.b.c_2, org.jdeferred.b.e, org.jdeferred.b.b_2>() {
            @Override
            public Promise<org.jdeferred.b.c_2, org.jdeferred.b.e, org.jdeferred.b.b_2> pipeDone(List<Provider> result) {
                List<String> logoUrls = new ArrayList<>(result.size());

                for (Provider provider : result)
                    if (provider.getLogoUrl() != null)
                        logoUrls.add(provider.getLogoUrl());

                return loadImages(logoUrls, 0);
            }
        });
    }

    private Promise<org.jdeferred.b.c_2, org.jdeferred.b.e, org.jdeferred.b.b_2> loadImages(List<String> imageUrls, int amount) {
        return loadImages(imageUrls, amount, null);
    }

    /**
     * Downloads the requested image urls in background.
     *
     * @param imageUrls
     * @param amount        Amount of images to be downloaded; all of them if not positive
     * @param context       If defined, and if the url of an image exists in the local resources, the download of this one will be skipped
     */
    private Promise<org.jdeferred.b.c_2, org.jdeferred.b.e, org.jdeferred.b.b_2> loadImages(List<String> imageUrls, int amount, Context context) {
        // URLs with a local resource id of 0 have no bundled copy and are kept for download. A new
        // list is built, so the caller's list is left unchanged.
        if (context != null) {
            final ArrayList<String> remoteUrls = new ArrayList<String>();

            for (String imageUrl : imageUrls) {
                if (Utils.getLocalResourceId(context, imageUrl) == 0) {
                    remoteUrls.add(imageUrl);
                }
            }

            imageUrls = remoteUrls;
        }

        final List<Promise> promises = new ArrayList<>();
        b_2 deferred;

        // A null or empty list, including one emptied by the local-resource filter, resolves
        // immediately with null so callers chained on it still proceed.
        if (imageUrls != null && imageUrls.size() != 0) {
            // A non-positive amount means all URLs, and the count is capped at the list size. For
            // example, amount 3 with 5 URLs loads 3, amount 0 with 5 loads 5, and amount 10 with 4
            // loads 4.
            int size = amount > 0 ? amount : imageUrls.size();
            size = Math.min(size, imageUrls.size());
            for (int i = 0; i < size; i++)
                promises.add(Utils.preloadImage(imageUrls.get(i), imageLoader));

            if (promises.size() > 0) {
                // The combined promise settles only after every preload promise has settled.
                deferred = new org.jdeferred.b.a_2((Promise[]) promises.toArray(new Promise[promises.size()]));
            } else {
                deferred = new org.jdeferred.a.d<>()
                        .resolve(null);
            }
        } else {
            deferred = new org.jdeferred.a.d<>()
                    .resolve(null);
        }

        return deferred;
    }

    public void startPricesActivity(final Activity activity, final Price[] prices, final NewOfflinePayment newOfflinePayment) {
        Intent intent = new Intent(activity, PricesActivity.class);
        intent.putExtra(Price[].class.getName(), preferencesService.toJson(prices));
        intent.putExtra(NewOfflinePayment.class.getName(), preferencesService.toJson(newOfflinePayment));
        startActivity(activity, intent);
    }

    public void startPricesActivity(Activity activity, PaymentMethod paymentMethod) {
        Intent intent = new Intent(activity, PricesActivity.class);
        intent.putExtra(PaymentMethod[].class.getName(), preferencesService.toJson(paymentMethod));
        startActivity(activity, intent);
    }

    public void startOfflineRechargeActivity(final Activity activity, final boolean fromNavBar) {
        if (fromNavBar) {
            trackingService.sampledEvent("Nav", "Menu", "OfflineRecharge");
        }

        // The mode is stored before the intent is built and stays set afterwards.
        // getProvidersOrPricesIntent, for example, reads it later to skip logo preloading.
        preferencesService.setTopupMode(PreferencesService.TopupMode.OFFLINE);
        final Intent intent = getRechargeIntent(activity, false);
        startActivity(activity, intent);
    }

    public void startOfflinePaymentMethodsActivity(Activity activity) {
        startOfflinePaymentMethodsActivity(activity, null, true);
    }

    public void startOfflinePaymentMethodsActivity(Activity activity, ShoppingCart shoppingCart, boolean useWalletWebView) {
        Intent onSkipIntent = getOfflinePaymentMethodsIntent(activity, shoppingCart);
        startWalletWebviewActivity(activity, onSkipIntent, useWalletWebView);
    }

    public void startWalletWebviewActivity(Activity activity, Intent onSkipIntent, boolean useWalletWebView) {
        // The wallet web view is shown at most once. The flag is saved before launching, so
        // backing out of the page does not bring it back. onSkipIntent is what opens when the page
        // is not shown.
        if (useWalletWebView && !preferencesService.hasSeenWalletWebview()) {
            preferencesService.setSeenWalletWebview();

            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.setData(Uri.parse("https://app.example/webview/wallet"));

            startHomeActivity(activity, onSkipIntent, intent);
        } else {
            startActivity(activity, onSkipIntent);
        }
    }

    public Intent getOfflinePaymentMethodsIntent(Context activity) {
        return getOfflinePaymentMethodsIntent(activity, null);
    }

    /**
     * The cart extra is added only when a cart is given.
     */
    public Intent getOfflinePaymentMethodsIntent(Context context, ShoppingCart shoppingCart) {
        Intent intent = new Intent(context, OfflinePaymentMethodsActivity.class);
        if (shoppingCart != null) {
            intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));
        }
        return intent;
    }

    public Intent getWalkthroughIntent(Context context) {
        return new Intent(context, WalkthroughActivity.class);
    }

    /**
     * Progress is stopped on both outcomes; failures go to errorService instead of starting a
     * screen.
     */
    public void startPendingOfflinePaymentsActivity(final Context context) {
        uiLifecycleHelper.startProgress();
        getPendingOfflinePaymentsIntent(context, true).then(new org.jdeferred.c_2<Intent>() {
            @Override
            public void onDone(Intent intent) {
                uiLifecycleHelper.stopProgress();
                context.startActivity(intent);
            }
        }, new f<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });
    }

    public Promise<Intent, Throwable, Void> getPendingOfflinePaymentsIntent(final Context context, final boolean defaultBackButton) {
        return userService.getPendingOfflinePayments()
                .then(new org.jdeferred.d<List<OfflinePayment>, Intent>() {
                    @Override
                    public Intent filterDone(List<OfflinePayment> result) {
                        Intent intent;

                        // With no pending payments the methods screen opens with CLEAR_TOP. With
                        // exactly one, status 2 goes to the confirmation screen and any other
                        // status to the instructions. Two or more open the list. getStatus() must
                        // be non-null for a single payment.
                        if (result.size() == 0) { // No offline payments
                            intent = getOfflinePaymentMethodsIntent(context);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else if (result.size() == 1) { // Show instructions of the only payment
                            OfflinePayment offlinePayment = result.get(0);

                            if (offlinePayment.getStatus().intValue() == 2) {
                                intent = getOfflinePaymentConfirmationIntent(context, offlinePayment);
                            } else {
                                intent = getOfflineInstructionsIntent(context, result.get(0), false, defaultBackButton, false);
                            }
                        } else { // Show list of pending payments
                            intent = new Intent(context, PendingOfflinePaymentsActivity.class);
                        }

                        return intent;
                    }
                });
    }

    public void startNotifications(final Activity activity) {
        activity.startActivity(new Intent(activity, NotificationsActivity.class));
    }

    public void startNotificationsSettings(final Activity activity) {
        activity.startActivity(new Intent(activity, NotificationsSettingsActivity.class));
    }

    public void startUtilitiesFlow(Activity activity) {
        startUtilitiesFlow(activity, null);
    }

    public void startUtilitiesFlow(final Activity activity, final WaitingList waitingList) {
        // The waiting list is shown only when the "Utilities" A/B test is off and the given list
        // is missing or not live. A live list passes even with the test off.
        if (!preferencesService.abTest("Utilities")
                && (waitingList == null || !waitingList.isLive())) {
            startUtilitiesWaitingList(activity);
        } else {
            // The interstitial is shown until it has been seen. After that, payment methods open
            // directly and the topup mode is reset to DEFAULT.
            if (preferencesService.hasSeenUtilitiesInterstitial()) {
                preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
                activity.startActivity(getUtilitiesPaymentMethodsIntent(activity));
            } else {
                activity.startActivity(getUtilitiesInterstitialIntent(activity));
            }
        }
    }

    private Intent getUtilitiesPaymentMethodsIntent(Activity activity) {
        return new Intent(activity, UtilitiesPaymentMethodsActivity.class);
    }

    private Intent getUtilitiesInterstitialIntent(Activity activity) {
        return new Intent(activity, UtilitiesInterstitialActivity.class);
    }

    private void startUtilitiesWaitingList(final Activity activity) {
        uiLifecycleHelper.startProgress();
        getUtilitiesWaitingListIntent(activity).then(new org.jdeferred.c_2<Intent>() {
            @Override
            public void onDone(Intent intent) {
                uiLifecycleHelper.stopProgress();
                activity.startActivity(intent);
            }
        }, new f<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });

    }

    private Promise<Intent, Throwable, Void> getUtilitiesWaitingListIntent(final Activity activity) {
        return userService.getUtilitiesWaitingList()
                .then(new org.jdeferred.d<WaitingList, Intent>() {
                    @Override
                    public Intent filterDone(WaitingList result) {
                        Intent intent;
                        // A list that is not live opens the waiting list screen with the list
                        // serialized. A live one goes straight to utility payment methods.
                        if (!result.isLive()) {
                            intent = new Intent(activity, UtilitiesWaitingListActivity.class);
                            intent.putExtra(WaitingList.class.getName(), preferencesService.toJson(result));
                        } else {
                            intent = getUtilitiesPaymentMethodsIntent(activity);
                        }
                        return intent;
                    }
                });
    }

    /**
     * The reminder reaches the fragment as JSON under the "reminder" argument key. The fragment is
     * placed without a menu item id.
     */
    public void startUtilityRemindersFragment(k activity, int containerId, UtilityReminder reminder) {
        Fragment fragment = new UtilityReminderEditFragment();

        String json = preferencesService.toJson(reminder);
        Bundle bundle = new Bundle();
        bundle.putString("reminder", json);
        fragment.setArguments(bundle);
        replaceFrameIn(fragment, activity, containerId, null);
    }


    public void startUtilityRemindersActivity(Activity activity) {
        startActivity(activity, new Intent(activity, UtilityReminderActivity.class));
    }

    /**
     * The result returns to the fragment's onActivityResult with this requestCode rather than to
     * its activity.
     */
    public void startUtilityRemindersActivity(Fragment fragment, UtilityReminder reminder, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), UtilityReminderActivity.class);
        intent.putExtra(UtilityReminder.class.getName(), preferencesService.toJson(reminder));

        fragment.startActivityForResult(intent, requestCode);
    }

    public void startUtilityActivity(Activity activity) {
        startActivity(activity, new Intent(activity, UtilityActivity.class));
    }

    public void startUtilityConfirmationActivity(Activity activity, UtilityInfo utilityInfo) {
        Intent intent = new Intent(activity, UtilityConfirmationActivity.class);
        intent.putExtra(UtilityInfo.class.getName(), preferencesService.toJson(utilityInfo));
        startActivity(activity, intent);
    }

    public void startSettingsActivity(Activity activity) {
        startActivity(activity, new Intent(activity, SettingsActivity.class));
    }

    public void startSubscriptionsActivity(Activity activity) {
        startActivity(activity, new Intent(activity, SubscriptionsActivity.class));
    }

    public void startHelpActivity(Activity activity) {
        startActivity(activity, new Intent(activity, IntermediateHelpActivity.class));
    }

    /**
     * From OffersActivity each item opens its own activity; from any other host it swaps a
     * fragment into content_frame. Offers, offline topup and help always launch separately, and
     * notifications always use a fragment. Returns false only for an unrecognised item id.
     */
    public boolean goToScreen(k activity, int menuItem) {
        boolean handled = true;
        Fragment newFragment = null;
        boolean fromActivity = activity instanceof OffersActivity;

        if (menuItem == R.id.action_newrecharge) {
            if (fromActivity) {
                startHomeActivity(activity);
            } else {
                startHomeFragmentIn(activity, R.id.content_frame);
            }
        } else if (menuItem == R.id.action_prog_topups) {
            if (fromActivity) {
                startProgrammedTopupsActivity(activity, ProgrammedTopUpsActivity.class);
            } else {
                newFragment = getProgrammedTopUpsFragment(activity);
            }
        } else if (menuItem == R.id.action_referfriend) {
            if (fromActivity) {
                startWinCreditActivity(activity, WinCreditDetailActivity.class);
            } else {
                startWinCreditFragmentIn(activity, R.id.content_frame, false, false);
            }
        } else if (menuItem == R.id.action_myorders) {
            if (fromActivity) {
                startOrdersActivity(activity);
            } else {
                newFragment = getOrdersFragment(activity);
            }
        } else if (menuItem == R.id.action_offers) {
            startOffersActivity(activity);
        } else if (menuItem == R.id.action_settings) {
            if (fromActivity) {
                startSettingsActivity(activity);
            } else {
                newFragment = getSettingsFragment(activity);
            }
        } else if (menuItem == R.id.action_mysubscriptions) {
            if (fromActivity) {
                startSubscriptionsActivity(activity);
            } else {
                newFragment = getSubscriptionsFragment(activity);
            }
        } else if (menuItem == R.id.action_mywallet) {
            if (fromActivity) {
                startMyWalletActivity(activity);
            } else {
                newFragment = getMyWalletFragment(activity);
            }
        } else if (menuItem == R.id.action_offline_topup) {
            startOfflineRechargeActivity(activity, true);
        } else if (menuItem == R.id.action_notifications) {
            newFragment = getNotificationsFragment(activity);
        } else if (menuItem == R.id.action_help) {
            HelpshiftWrapper.showFAQs(activity);
        } else {
            handled = false;
        }

        // Home and refer-friend place their own fragments, so newFragment stays null for them. The
        // menu item id is passed along with the replacement.
        if (newFragment != null) {
            replaceFrameIn(newFragment, activity, R.id.content_frame, menuItem);
        }

        return handled;
    }

    /**
     * Only the first payment method with id BOLETO_BANCARIO is opened. If none matches, no screen
     * starts.
     */
    public void startOfflinePaymentIntermediariesActivityForBoleto(final Activity activity) {
        contextService.getPaymentMethods(preferencesService.getCountryCode())
                .then(new org.jdeferred.c_2<List<PaymentMethod>>() {
                    @Override
                    public void onDone(List<PaymentMethod> result) {
                        // find boleto
                        for (PaymentMethod pm : result) {
                            if (pm.getId().equals("BOLETO_BANCARIO")) {
                                startOfflinePaymentIntermediariesActivity(activity, pm);
                                break;
                            }
                        }
                    }
                }, new f<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                    }
                });
    }

    public void startOfflinePaymentIntermediariesActivity(final Activity activity, final PaymentMethod pm) {
        startOfflinePaymentIntermediariesActivity(activity, pm, null);
    }

    public void startOfflinePaymentIntermediariesActivity(final Activity activity, final PaymentMethod pm, final ShoppingCart shoppingCart) {

        org.jdeferred.c_2<List<FinancialIntermediaryInfo>> intermediariesCallback = new org.jdeferred.c_2<List<FinancialIntermediaryInfo>>() {
            @Override
            public void onDone(List<FinancialIntermediaryInfo> intermediariesInfo) {
                List<FinancialIntermediary> intermediaries = pm.getFinancialIntermediaries();

                // Because && binds tighter than ||, this reads as "more than one intermediary, or
                // exactly one with saved info". One intermediary with no saved info skips the
                // screen; one with a saved entry shows it.
                if (intermediaries != null && (intermediaries.size() > 1 || intermediaries.size() == 1 && intermediariesInfo != null && !intermediariesInfo.isEmpty())) {      //more than one intermediary, or one with saved info
                    Intent intent = new Intent(activity, OfflinePaymentIntermediariesActivity.class);
                    intent.putExtra(PaymentMethod.class.getName(), preferencesService.toJson(pm));
                    intent.putExtra(FinancialIntermediaryInfo.class.getName(), preferencesService.toJson(intermediariesInfo));
                    if (shoppingCart != null) {
                        intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));
                    }
                    startActivity(activity, intent);
                } else {
                    // skip intermediaries screen as there is only one to select or none
                    FinancialIntermediary financialIntermediary = intermediaries != null && !intermediaries.isEmpty() ? intermediaries.get(0) : null;
                    startOfflinePricesActivity(activity, pm, financialIntermediary, null, shoppingCart);
                }
            }
        };

        // get transference intermediaries info
        if (pm.getId().equals("TRANSFERENCE")) {
            userService.getFinancialIntermediariesInfo("TRANSFERENCE")
                    .then(intermediariesCallback);
        } else {
            intermediariesCallback.onDone(null);
        }
    }

}
