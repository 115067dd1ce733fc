/*
 * Dagger 1 module that builds the app-wide graph around the RecargaApplication it is given. One
 * Context, volley DiskBasedCache and RequestQueue feed the ImageLoader and the
 * PromiseRequestQueue, whose request factory adds per-URL headers from the RequestHeadersInjector;
 * CachedRequestService then puts an object store over that queue and the same disk cache. Unscoped
 * providers rebind the app's own services under framework or payments types, LocationService comes
 * from a second graph, and CardValidator is seeded from the cached general context. complete =
 * false and library = true relax Dagger's checks for dependencies not bound here and for unused
 * providers.
 */
package com.vellevo.recarga;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.CookiesGsonRequestFactory;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.dataloader.LruBitmapCache;
import com.obvatia.android.dataloader.OfflineVolley;
import com.obvatia.android.objectstore.Cache;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.obvatia.android.objectstore.DiskBasedCacheStorage;
import com.obvatia.android.objectstore.MaxAgeCachedObjectStore;
import com.obvatia.android.objectstore.NoOpLastModifiedLoader;
import com.obvatia.android.services.RequestHeadersInjector;
import com.obvatia.android.services.UpdateService;
import com.obvatia.android.services.AbstractService;
import com.path.android.jobqueue.JobManager;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.service.LocationService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.ixdelio.IxdelioApplicationModule;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RecargaRequestHeadersInjector;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app's main graph. The app's own services are built through their @Inject constructors; this
 * module binds the infrastructure they share and hands the app's implementations out under the
 * framework types that the framework's classes request.
 */
@Module(
        injects = {
                com.vellevo.payments.android.activity.CardAndSecurityCodeSelectorFragment.class,
                com.vellevo.payments.android.activity.CardsSelectorFragment.class,
                com.vellevo.payments.android.activity.MyCardFragment.class,
                com.vellevo.payments.android.activity.MyCardsFragment.class,
                com.vellevo.payments.android.activity.NewCard2Fragment.class,
                com.vellevo.payments.android.activity.NewCardCardInfoFragment.class,
                com.vellevo.payments.android.activity.NewCardFragment.class,
                com.vellevo.payments.android.activity.NewCardLocation2Fragment.class,
                com.vellevo.payments.android.activity.NewCardLocationFragment.class,
                com.vellevo.payments.android.activity.NewCardLocationSelectorFragment.class,
                RecargaApplication.class,
                com.vellevo.recarga.activity.AcceptPolicyActivity.class,
                com.vellevo.recarga.activity.AcceptPolicyDirectFragment.class,
                com.vellevo.recarga.activity.AddressBookActivity.class,
                com.vellevo.recarga.activity.AddressFinderFragment.class,
                com.vellevo.recarga.activity.AddressFragment.class,
                com.vellevo.recarga.activity.AdviceDiscountFragment.class,
                com.vellevo.recarga.activity.AdvicePendingPaymentFragment.class,
                com.vellevo.recarga.activity.AlternativePaymentsActivity.class,
                com.vellevo.recarga.activity.AlternativePaymentsFragment.class,
                com.vellevo.recarga.activity.CoinMachineActivity.class,
                com.vellevo.recarga.activity.CoinMachineFragment.class,
                com.vellevo.recarga.activity.CreditCardActivity.class,
                com.vellevo.recarga.activity.CreditCardSelectorActivity.class,
                com.vellevo.recarga.activity.CreditRequestActivity.class,
                com.vellevo.recarga.activity.CreditRequestConnectFragment.class,
                com.vellevo.recarga.activity.CreditRequestFragment.class,
                com.vellevo.recarga.activity.CreditRequestShareFragment.class,
                com.vellevo.recarga.activity.CrossSellsActivity.class,
                com.vellevo.recarga.activity.DirectLoginActivity.class,
                com.vellevo.recarga.activity.DirectLoginFragment.class,
                com.vellevo.recarga.activity.FreeTopupReceiptActivity.class,
                com.vellevo.recarga.activity.FreeTopupReceiptFragment.class,
                com.vellevo.recarga.activity.HomeActivity.class,
                com.vellevo.recarga.activity.HomeFragment.class,
                com.vellevo.recarga.activity.IdentifyActivity.class,
                com.vellevo.recarga.activity.InstallRecommendedAppsActivity.class,
                com.vellevo.recarga.activity.InstallRecommendedAppsFragment.class,
                com.vellevo.recarga.activity.InstallmentsFragment.class,
                com.vellevo.recarga.activity.IntermediateFAQActivity.class,
                com.vellevo.recarga.activity.IntermediateHelpActivity.class,
                com.vellevo.recarga.activity.IntermediateHelpFragment.class,
                com.vellevo.recarga.activity.IntlProvidersActivity.class,
                com.vellevo.recarga.activity.IntlProvidersFragment.class,
                com.vellevo.recarga.activity.LoginActivity.class,
                com.vellevo.recarga.activity.LoginFragment.class,
                com.vellevo.recarga.activity.LoginRegisteredUserActivity.class,
                com.vellevo.recarga.activity.LoginRegisteredUserFragment.class,
                com.vellevo.recarga.activity.MyCardsActivity.class,
                com.vellevo.recarga.activity.MyCardsFragment.class,
                com.vellevo.recarga.activity.MyCreditCardActivity.class,
                com.vellevo.recarga.activity.MyWalletActivity.class,
                com.vellevo.recarga.activity.MyWalletActivityNoDrawer.class,
                com.vellevo.recarga.activity.MyWalletFragment.class,
                com.vellevo.recarga.activity.MyWalletHomeToolbarFragment.class,
                com.vellevo.recarga.activity.MyWalletToolbarFragment.class,
                com.vellevo.recarga.activity.NewPhoneActivity.class,
                com.vellevo.recarga.activity.NotificationsActivity.class,
                com.vellevo.recarga.activity.NotificationsFragment.class,
                com.vellevo.recarga.activity.NotificationsSettingsActivity.class,
                com.vellevo.recarga.activity.NotificationsSettingsFragment.class,
                com.vellevo.recarga.activity.OffersActivity.class,
                com.vellevo.recarga.activity.OfflineActivity.class,
                com.vellevo.recarga.activity.OfflineFragment.class,
                com.vellevo.recarga.activity.OfflinePaymentConfirmationActivity.class,
                com.vellevo.recarga.activity.OfflinePaymentConfirmationFragment.class,
                com.vellevo.recarga.activity.OfflinePaymentFormActivity.class,
                com.vellevo.recarga.activity.OfflinePaymentFormFragment.class,
                com.vellevo.recarga.activity.OfflinePaymentInstructionsActivity.class,
                com.vellevo.recarga.activity.OfflinePaymentInstructionsFragment.class,
                com.vellevo.recarga.activity.OfflinePaymentIntermediariesActivity.class,
                com.vellevo.recarga.activity.OfflinePaymentIntermediariesFragment.class,
                com.vellevo.recarga.activity.OfflinePaymentMethodsActivity.class,
                com.vellevo.recarga.activity.OfflinePaymentMethodsFragment.class,
                com.vellevo.recarga.activity.OrderDetailActivity.class,
                com.vellevo.recarga.activity.OrderDetailFragment.class,
                com.vellevo.recarga.activity.OrdersActivity.class,
                com.vellevo.recarga.activity.OrdersFragment.class,
                com.vellevo.recarga.activity.PINActivity.class,
                com.vellevo.recarga.activity.PINFragment.class,
                com.vellevo.recarga.activity.PINStateActivity.class,
                com.vellevo.recarga.activity.PINStateFragment.class,
                com.vellevo.recarga.activity.PaymentMethodsActivity.class,
                com.vellevo.recarga.activity.PaymentMethodsFragment.class,
                com.vellevo.recarga.activity.PendingOfflinePaymentsActivity.class,
                com.vellevo.recarga.activity.PendingOfflinePaymentsFragment.class,
                com.vellevo.recarga.activity.PersonalInformationActivity.class,
                com.vellevo.recarga.activity.PersonalInformationFragment.class,
                com.vellevo.recarga.activity.PhoneActivity.class,
                com.vellevo.recarga.activity.PhoneFragment.class,
                com.vellevo.recarga.activity.PhoneRetryActivity.class,
                com.vellevo.recarga.activity.PhoneRetryFragment.class,
                com.vellevo.recarga.activity.PricesActivity.class,
                com.vellevo.recarga.activity.PricesFragment.class,
                com.vellevo.recarga.activity.ProgrammedTopUpActivity.class,
                com.vellevo.recarga.activity.ProgrammedTopUpsActivity.class,
                com.vellevo.recarga.activity.ProgrammedTopUpsActivityNoDrawer.class,
                com.vellevo.recarga.activity.ProgrammedTopUpsFragment.class,
                com.vellevo.recarga.activity.ProvidersActivity.class,
                com.vellevo.recarga.activity.ProvidersFragment.class,
                com.vellevo.recarga.activity.RecargaBonusVerifyPhoneFragment.class,
                com.vellevo.recarga.activity.RecargaLoginActivity.class,
                com.vellevo.recarga.activity.RecargaProOfferActivity.class,
                com.vellevo.recarga.activity.RecargaSplashActivity.class,
                com.vellevo.recarga.activity.ReceiptActivity.class,
                com.vellevo.recarga.activity.ReceiptFragment.class,
                com.vellevo.recarga.activity.ReceiptProductsFragment.class,
                com.vellevo.recarga.activity.RechargeActivity.class,
                com.vellevo.recarga.activity.RechargeFragment.class,
                com.vellevo.recarga.activity.RechargeFragmentTab.class,
                com.vellevo.recarga.activity.RechargeTabsFragment.class,
                com.vellevo.recarga.activity.RecoverAccountActivity.class,
                com.vellevo.recarga.activity.RecoverAccountFragment.class,
                com.vellevo.recarga.activity.RecoverAccountInstructionsFragment.class,
                com.vellevo.recarga.activity.ReferralsActivity.class,
                com.vellevo.recarga.activity.ReferralsFragment.class,
                com.vellevo.recarga.activity.ResponseCreditRequestActivity.class,
                com.vellevo.recarga.activity.SelectCountryActivity.class,
                com.vellevo.recarga.activity.SettingsActivity.class,
                com.vellevo.recarga.activity.SettingsDebugFragment.class,
                com.vellevo.recarga.activity.SettingsFragment.class,
                com.vellevo.recarga.activity.SettingsNameActivity.class,
                com.vellevo.recarga.activity.SettingsNameFragment.class,
                com.vellevo.recarga.activity.SettingsPhoneActivity.class,
                com.vellevo.recarga.activity.SettingsPhoneFragment.class,
                com.vellevo.recarga.activity.SettingsVerifyPhoneFragment.class,
                com.vellevo.recarga.activity.ShoppingCartActivity.class,
                com.vellevo.recarga.activity.SplashActivity.class,
                com.vellevo.recarga.activity.SubscriptionActivity.class,
                com.vellevo.recarga.activity.SubscriptionFragment.class,
                com.vellevo.recarga.activity.SubscriptionProductFragment.class,
                com.vellevo.recarga.activity.SubscriptionsActivity.class,
                com.vellevo.recarga.activity.SubscriptionsFragment.class,
                com.vellevo.recarga.activity.SupportedUtilitiesActivity.class,
                com.vellevo.recarga.activity.TransportAddCardActivity.class,
                com.vellevo.recarga.activity.TransportCardsActivity.class,
                com.vellevo.recarga.activity.TransportCardsFragment.class,
                com.vellevo.recarga.activity.TransportIntegrationsFragment.class,
                com.vellevo.recarga.activity.TransportInterstitialActivity.class,
                com.vellevo.recarga.activity.TransportInterstitialFragment.class,
                com.vellevo.recarga.activity.TransportProductsFragment.class,
                com.vellevo.recarga.activity.TransportRechargeActivity.class,
                com.vellevo.recarga.activity.TransportRechargeAmountActivity.class,
                com.vellevo.recarga.activity.TransportRechargeMoneyFragment.class,
                com.vellevo.recarga.activity.TransportRechargeTripsFragment.class,
                com.vellevo.recarga.activity.UserProfileActivity.class,
                com.vellevo.recarga.activity.UserProfileFragment.class,
                com.vellevo.recarga.activity.UtilitiesInterstitialActivity.class,
                com.vellevo.recarga.activity.UtilitiesInterstitialFragment.class,
                com.vellevo.recarga.activity.UtilitiesPaymentMethodsActivity.class,
                com.vellevo.recarga.activity.UtilitiesPaymentMethodsFragment.class,
                com.vellevo.recarga.activity.UtilitiesReceiptFragment.class,
                com.vellevo.recarga.activity.UtilitiesTermsAndConditionsFragment.class,
                com.vellevo.recarga.activity.UtilitiesWaitingListActivity.class,
                com.vellevo.recarga.activity.UtilitiesWaitingListFragment.class,
                com.vellevo.recarga.activity.UtilityActivity.class,
                com.vellevo.recarga.activity.UtilityConfirmationActivity.class,
                com.vellevo.recarga.activity.UtilityConfirmationFragment.class,
                com.vellevo.recarga.activity.UtilityFragment.class,
                com.vellevo.recarga.activity.UtilityReminderActivity.class,
                com.vellevo.recarga.activity.UtilityReminderEditFragment.class,
                com.vellevo.recarga.activity.UtilityRemindersListFragment.class,
                com.vellevo.recarga.activity.VerifyBySofDescriptorActivity.class,
                com.vellevo.recarga.activity.VerifyCardActivity.class,
                com.vellevo.recarga.activity.VerifyCardConfirmationActivity.class,
                com.vellevo.recarga.activity.VerifyOptionsFragment.class,
                com.vellevo.recarga.activity.VerifyPhoneActivity.class,
                com.vellevo.recarga.activity.VerifyPhoneFragment.class,
                com.vellevo.recarga.activity.WalkthroughActivity.class,
                com.vellevo.recarga.activity.WalkthroughActivity.WalkthroughFragment.class,
                com.vellevo.recarga.activity.WebViewActivity.class,
                com.vellevo.recarga.activity.WinCreditBlockerActivity.class,
                com.vellevo.recarga.activity.WinCreditBlockerFragment.class,
                com.vellevo.recarga.activity.WinCreditDetail2Fragment.class,
                com.vellevo.recarga.activity.WinCreditDetailActivity.class,
                com.vellevo.recarga.activity.WinCreditDetailActivityNoDrawer.class,
                com.vellevo.recarga.activity.WinCreditDetailFragment.class,
                com.vellevo.recarga.activity.WinCreditSmsActivity.class,
                com.vellevo.recarga.activity.WinCreditSmsFragment.class,
                com.vellevo.recarga.activity.WinCreditTabsFragment.class,
                com.vellevo.recarga.dialog.ChangeEmailDialogFragment.class,
                com.vellevo.recarga.dialog.CrossSellsConfirmDialogFragment.class,
                com.vellevo.recarga.dialog.CustomDialogFragment.class,
                com.vellevo.recarga.dialog.OfflinePaymentConfirmationDialogFragment.class,
                com.vellevo.recarga.dialog.RateBalanceDialog.class,
                com.vellevo.recarga.dialog.RechargeAmountDialog.class,
                com.vellevo.recarga.install.InstallIntentService.class,
                com.vellevo.recarga.notification.CreditCheckerIntentService.class,
                com.vellevo.recarga.notification.GcmIntentService.class,
                com.vellevo.recarga.notification.OngoingNotificationService.class,
                com.vellevo.recarga.notification.PackageInstallIntentService.class,
                com.vellevo.recarga.notification.RegistrationIntentService.class,
                com.vellevo.recarga.notification.SimChangedIntentService.class,
                com.vellevo.recarga.notification.SmsIntentService.class,
                com.vellevo.recarga.services.DataSyncService.class,
                com.vellevo.recarga.services.GeoLocationService.class,
                com.vellevo.recarga.services.NetworkHealthService.class,
                com.vellevo.recarga.services.NotificationService.class,
                com.vellevo.recarga.services.PermissionsService.class,
                com.vellevo.recarga.services.PhoneNumberService.class,
                com.vellevo.recarga.services.RefreshTokenPolicy.class,
                com.vellevo.recarga.services.RouterService.class,
                com.vellevo.recarga.services.UserService.class,
                com.vellevo.recarga.util.DialogHelper.class,
                com.vellevo.recarga.util.PhoneInputController.class,
                com.vellevo.recarga.widget.CountriesAdapter.class,
                com.vellevo.recarga.widget.InstallAppItemAdapter.class,
                com.vellevo.recarga.widget.PhoneInput.class,
                com.path.android.jobqueue.JobManager.class,
        },
        complete = false,
        library = true
)
public class ApplicationModule {
    // The application object itself: it is the Context handed out below and the object that
    // provideLocationService injects through.
    private final RecargaApplication application;

    // Dagger cannot build this module alone; the application creates it and passes itself in, so
    // every Context binding in this graph is the application and never an activity.
    public ApplicationModule(RecargaApplication application) {
        this.application = application;
    }

    // Unscoped, yet each call returns the one application object, so anything built from this
    // Context lives as long as the app and holds no activity.
    @Provides
    Context provideApplicationContext() {
        return application;
    }

    // @Named tells this String apart from the tokenizer URI below; without the qualifiers the
    // module would declare two String bindings, which Dagger rejects. @Singleton reads the
    // resource once per graph.
    @Provides
    @Singleton
    @Named("baseUri")
    String provideBaseUri(Context context) {
        return context.getString(R.string.base_uri);
    }

    // The tokenizer's base URI, read from resources; it reaches the header injector as a root
    // separate from the main base URI.
    @Provides
    @Singleton
    @Named("tokenizerBaseUri")
    String provideTokenizerBaseUri(Context context) {
        return context.getString(R.string.tokenizer_base_uri);
    }

    // Singleton, so the request queue and CachedRequestService's storage both receive this same
    // instance over the files/volley directory and work through one in-memory index of its files.
    @Provides
    @Singleton
    DiskBasedCache provideVolleyCache(Context context) {
        return new DiskBasedCache(new File(context.getFilesDir(), "volley"));
    }

    // The one network queue of the graph, caching responses in the shared disk cache; the image
    // loader and PromiseRequestQueue both send through it.
    @Provides
    @Singleton
    RequestQueue provideRequestQueue(Context context, DiskBasedCache cache) {
        return OfflineVolley.newRequestQueueWithCache(context, null, cache);
    }

    // Images go through the same queue as data requests; LruBitmapCache sizes the bitmap memory
    // cache from the screen's display metrics.
    @Provides
    @Singleton
    ImageLoader provideImageLoader(Context context, RequestQueue requestQueue) {
        return new ImageLoader(requestQueue, LruBitmapCache.fromDisplayMetrics(context.getResources().getDisplayMetrics(), 2));
    }

    // A single jdeferred AndroidDeferredManager shared by every class that injects one.
    @Provides
    @Singleton
    AndroidDeferredManager provideDeferredManager() {
        return new AndroidDeferredManager();
    }

    // A single job queue bound to the application context; JobManager also appears in injects, so
    // the graph can inject members into it.
    @Provides
    @Singleton
    JobManager provideJobManager(Context context) {
        return new JobManager(context);
    }

    // Wraps the volley queue in a PromiseRequestQueue whose requests come from a
    // CookiesGsonRequestFactory given the app's tracking, preferences and UI lifecycle services.
    @Provides
    @Singleton
    PromiseRequestQueue providePromiseRequestQueue(Context context, RequestQueue requestQueue, TrackingService trackingService, PreferencesService preferencesService, UiLifecycleHelper uiLifecycleHelper, final RequestHeadersInjector requestHeadersInjector) {
        // requestHeadersInjector is final because this anonymous subclass captures it; the
        // subclass changes only how headers are chosen for each URL.
        return new PromiseRequestQueue(requestQueue, new CookiesGsonRequestFactory(context, trackingService, preferencesService, uiLifecycleHelper) {
            @Override
            public Map<String, String> getHeadersForUrl(Map<String, String> headers, String url) {
                // The base factory's headers are built first and the injector then adds to that
                // same map, so its additions land in the map returned for the request.
                Map<String, String> headersForUrl = super.getHeadersForUrl(headers, url);
                requestHeadersInjector.addHeadersForUrl(headersForUrl, url);
                return headersForUrl;
            }
        });
    }

    // Server data store: a MaxAgeCachedObjectStore with a fresh in-memory Cache in front of
    // DiskBasedCacheStorage over the shared volley cache, serializing with the Gson that
    // PreferencesService exposes.
    @Provides
    @Singleton
    CachedRequestService provideCachedRequestService(PromiseRequestQueue promiseRequestQueue, DiskBasedCache cache, PreferencesService preferencesService) {
        MaxAgeCachedObjectStore objectStore = new MaxAgeCachedObjectStore(new Cache(), new DiskBasedCacheStorage(cache, preferencesService.getGson()), new NoOpLastModifiedLoader());
        return new CachedRequestService(promiseRequestQueue, objectStore);
    }

    /**
     * Data the app keeps for itself (notifications, pending work), apart from the server cache.
     */
    @Provides
    @Singleton
    @Named("localObjectStore")
    CachedObjectStore provideLocalObjectStore(Context context, PreferencesService preferencesService) {
        // A second DiskBasedCache in files/local, so app-kept data never mixes with the volley
        // response files and each directory is pruned against its own size limit.
        DiskBasedCache localCache = new DiskBasedCache(new File(context.getFilesDir(), "local"));
        // initialize() loads the entries already on disk; no request queue in this module is
        // handed this cache, so it is started here before the store uses it.
        localCache.initialize();
        // Unlike the server data store, this is a plain CachedObjectStore rather than a
        // MaxAgeCachedObjectStore, with its own in-memory Cache.
        return new CachedObjectStore(new Cache(), new DiskBasedCacheStorage(localCache, preferencesService.getGson()));
    }

    // Built once with the main base URI and, as a one-element array, the tokenizer's base URI; the
    // request factory above calls its addHeadersForUrl for every request.
    @Provides
    @Singleton
    RequestHeadersInjector provideRequestHeadersInjector(PreferencesService preferencesService, @Named("baseUri") String baseUri, @Named("tokenizerBaseUri") String tokenizerBaseUri) {
        return new RecargaRequestHeadersInjector(preferencesService, baseUri, new String[]{tokenizerBaseUri});
    }

    // Unscoped adapters from here down: each binds a framework type to whatever the app's own
    // subclass binding yields, so a class asking for
    // com.obvatia.android.activities.UiLifecycleHelper gets the app's helper. Whether that is one
    // shared object depends on the app class's own scope, not on these methods.
    @Provides
    com.obvatia.android.activities.UiLifecycleHelper provideUiLifecycleHelper(UiLifecycleHelper uiLifecycleHelper) {
        return uiLifecycleHelper;
    }

    // Classes that inject com.obvatia.android.services.TrackingService receive the app's
    // TrackingService.
    @Provides
    com.obvatia.android.services.TrackingService provideTrackingService(TrackingService trackingService) {
        return trackingService;
    }

    // The framework's PreferencesService binding is served by the app's; UpdateService below
    // receives the app's type directly.
    @Provides
    com.obvatia.android.services.PreferencesService providePreferencesService(PreferencesService preferencesService) {
        return preferencesService;
    }

    // Errors reported through the framework's ErrorService type go to the app's ErrorService.
    @Provides
    com.obvatia.android.services.ErrorService provideErrorService(ErrorService errorService) {
        return errorService;
    }

    // One UpdateService per graph, built over the app's preferences.
    @Provides
    @Singleton
    UpdateService provideUpdateService(PreferencesService preferencesService) {
        return new UpdateService(preferencesService);
    }

    // Whatever asks for CardsService is served by UserService, so the payment screens and the
    // account code share one UserService binding.
    @Provides
    CardsService provideCardsService(UserService userService) {
        return userService;
    }

    /**
     * The address lookups of a new card are the shop's: its graph serves them.
     */
    @Provides
    LocationService provideLocationService() {
        // A fresh holder for each injection: the application fills its fields from the graph of
        // IxdelioApplicationModule, and only the location service is taken from it.
        RecargaApplication.IxdelioHolder ixdelio = new RecargaApplication.IxdelioHolder();
        // This provider is unscoped, so that second injection runs every time a LocationService is
        // requested.
        application.inject(ixdelio, IxdelioApplicationModule.class);
        return ixdelio.locationService;
    }

    /**
     * Card numbers whose BIN the general context lists skip the Luhn check. The context is read from
     * the cache, waiting at most one second.
     */
    @Provides
    CardValidator provideCardValidator(ContextService contextService) {
        // Final so the done callback can add to it; it starts empty and is the set the validator
        // receives.
        final Set<String> nonLuhnCheckedBINs = new HashSet<String>();
        // The callback is attached before the wait below, so the set is filled as soon as the
        // promise resolves.
        Promise<GeneralContext, Throwable, Void> promise = contextService.getGeneralContext(AbstractService.Strategy.LOCAL).done(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext) {
                // A null context or a null BIN list leaves the set empty, so no BIN is exempted.
                if (generalContext != null && generalContext.getNonLuhnCheckedBINs() != null) {
                    nonLuhnCheckedBINs.addAll(generalContext.getNonLuhnCheckedBINs());
                }
            }
        });
        try {
            // waitSafely(1000) returns once the promise is no longer pending or after 1000 ms,
            // whichever comes first; the calling thread blocks meanwhile, and because the provider
            // is unscoped this happens on each injection.
            promise.waitSafely(1000);
        } catch (InterruptedException e) {
            // the validator is built with what the set holds
        }
        // The validator is handed the set; at this moment it is still empty if the context has not
        // arrived.
        return new CardValidator(nonLuhnCheckedBINs);
    }
}
