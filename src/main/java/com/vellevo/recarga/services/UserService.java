/*
 * Client for the signed-in user's account on the app's server. Reads go through getObjects with a
 * url, a max age and a strategy, and each url has its own cache entry; writes go through request
 * and, when they succeed, either store the answer with setObjects, mark related urls stale with
 * setCacheDirty, or drop them with removeCache. Some calls mix in device data: SIM numbers,
 * contacts, Google accounts, installed packages, and SMS for offline top-ups. Posts that must
 * outlive the process are queued by postJob as persisted PostJob entries, which reach the service
 * again through the static instance the constructor sets.
 */
package com.vellevo.recarga.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.obvatia.android.objectstore.ObjectEntry;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.CardInfo;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.recarga.activity.UtilityFragment;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.CardId;
import com.vellevo.recarga.entities.CoinMachine;
import com.vellevo.recarga.entities.CoinMachineResult;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.FinancialIntermediaryInfo;
import com.vellevo.recarga.entities.FreeTopupProgress;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.JsonModel;
import com.vellevo.recarga.entities.NewCreditCard;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.NewReferralTracking;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.OfflinePreferences;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.PINState;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.PreRegisteredProfile;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.Referred;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.SoftDescriptorSample;
import com.vellevo.recarga.entities.StartUrl;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.entities.SupportedUtilities;
import com.vellevo.recarga.entities.TransportCard;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.entities.UserProfile;
import com.vellevo.recarga.entities.UtilityInfo;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.entities.VerifyPhoneResponse;
import com.vellevo.recarga.entities.WaitingList;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.services.ssc.SecuritySignalsCollector;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;

/**
 * The user's account on the app's server: profile, wallet, phones, carts and orders, cards,
 * offline payments, scheduled top-ups, utilities, transport cards, PIN and app offers. Reads go
 * through the request cache with the caller's strategy; writes mark the affected reads stale.
 * Every path is relative to baseUri; a new card's number goes only to tokenizerBaseUri.
 */
@Singleton
public class UserService extends AbstractRefreshService implements CardsService {

    // Paths under baseUri; %s is an id, a type or a query value.
    private static final String USER_PATH = "users/me";
    /**
     * A different url from USER_PATH, so it has its own cache entry;
     * setUserWithVerifiedPhonesDirty marks it after user and SIM verification changes.
     */
    private static final String USER_WITH_VERIFIED_PHONES_PATH = "users/me?include=verified_phones";
    private static final String PROFILE_PATH = "users/me/profile";
    private static final String MAGIC_LINK_REQUEST_PATH = "auth/magic-link";
    /**
     * getPreRegisteredProfile fills the uuid with the device id; url encodes it.
     */
    private static final String PRE_REGISTERED_PROFILE_PATH = "users/me/pre-registered-profile?uuid=%s";
    private static final String BALANCE_PATH = "users/me/balance";
    private static final String BONUS_PATH = "users/me/bonus";
    private static final String COUPON_PATH = "users/me/coupon";
    /**
     * The type is part of the url, so each referral context type has its own cache entry.
     */
    private static final String RAF_CONTEXT_PATH = "users/me/raf-context?type=%s";
    private static final String REFERRAL_TRACKINGS_PATH = "users/me/referral-trackings";
    private static final String REFERRALS_PATH = "users/me/referrals";
    /**
     * deleteShareMethod builds this url only to drop its cache entry.
     */
    private static final String SHARE_METHOD_PATH = "users/me/share-methods/%s";
    private static final String CREDIT_REQUESTS_PATH = "users/me/credit-requests";
    private static final String PHONES_PATH = "users/me/phones";
    private static final String PHONE_PATH = "users/me/phones/%s";
    private static final String PHONE_VERIFICATIONS_PATH = "users/me/phone-verifications";
    private static final String SIM_VERIFICATIONS_PATH = "users/me/sim-verifications";
    /**
     * Not under users/me; getCardIdFromCellNumber posts to it.
     */
    private static final String CARD_IDS_PATH = "card-ids";
    private static final String CONTACTS_PATH = "users/me/contacts";
    private static final String SHOPPING_CARTS_PATH = "users/me/shopping-carts";
    private static final String ORDERS_PATH = "users/me/orders";
    private static final String ORDER_PATH = "users/me/orders/%s";
    private static final String SHOPPING_ORDERS_PATH = "users/me/shopping-orders";
    private static final String CREDIT_CARDS_PATH = "users/me/creditcards";
    private static final String CREDIT_CARD_PATH = "users/me/creditcards/%s";
    /**
     * %s is the credit card id in this and the next path.
     */
    private static final String SOFT_DESCRIPTOR_SAMPLES_PATH = "users/me/creditcards/%s/soft-descriptor-samples";
    private static final String SOFT_DESCRIPTOR_VERIFICATIONS_PATH = "users/me/creditcards/%s/soft-descriptor-verifications";
    /**
     * The bin is part of the url, so each bin is cached separately for MAX_AGE.
     */
    private static final String CARD_INFO_PATH = "card-info/%s";
    private static final String FILES_PATH = "users/me/files";
    /**
     * cancelPendingOfflinePayments and postNewOfflinePayment remove this entry rather than marking
     * it dirty.
     */
    private static final String PENDING_OFFLINE_PAYMENTS_PATH = "users/me/offline-payments/pending";
    private static final String OFFLINE_PAYMENTS_PATH = "users/me/offline-payments";
    /**
     * Each payment method gets its own cache entry.
     */
    private static final String FINANCIAL_INTERMEDIARIES_PATH = "users/me/financial-intermediaries?payment_method=%s";
    private static final String PROGRAMMED_TOPUPS_PATH = "users/me/programmed-topups";
    private static final String PROGRAMMED_TOPUP_PATH = "users/me/programmed-topups/%s";
    private static final String SUBSCRIPTIONS_PATH = "users/me/subscriptions";
    private static final String SUBSCRIPTION_PATH = "users/me/subscriptions/%s";
    private static final String BAR_CODES_PATH = "utilities/bar-codes";
    private static final String SUPPORTED_UTILITIES_PATH = "utilities";
    private static final String UTILITIES_WAITING_LIST_PATH = "users/me/waiting-lists/utilities";
    private static final String SHOPPING_WAITING_LIST_PATH = "users/me/waiting-lists/shopping";
    private static final String UTILITY_REMINDERS_PATH = "users/me/utility-reminders";
    private static final String UTILITY_REMINDER_PATH = "users/me/utility-reminders/%s";
    private static final String TRANSPORT_CARDS_PATH = "users/me/transport-cards";
    private static final String TRANSPORT_CARD_PATH = "users/me/transport-cards/%s";
    private static final String PIN_PATH = "users/me/pin";
    private static final String PIN_RESET_PATH = "users/me/pin/reset";
    private static final String APP_OFFERS_PATH = "users/me/app-offers";
    private static final String APP_TRACKING_PATH = "users/me/app-offers/%s/tracking";
    private static final String INSTALLED_APPS_PATH = "users/me/installed-apps";
    private static final String STATS_PATH = "users/me/stats";
    private static final String DEVICES_PATH = "users/me/devices";
    /**
     * kid is the only parameter, so the call carries nothing else about the user.
     */
    private static final String START_URI_PATH = "start-uri?kid=%s";
    /**
     * The game name is in the query, so each game has its own cache entry; playCoinMachine must
     * mark the same string dirty.
     */
    private static final String COIN_MACHINE_PATH = "users/me/coin-machine?game_name=%s";
    /**
     * %s is the id of the CoinMachine being played.
     */
    private static final String COIN_MACHINE_PLAYS_PATH = "users/me/coin-machine/%s/plays";
    // Path under tokenizerBaseUri.
    private static final String TOKENIZER_CARDS_PATH = "cards";

    /**
     * Cache ages in milliseconds: 5 minutes for money and lists that change with each purchase,
     * one hour for the rest.
     */
    private static final long SHORT_MAX_AGE = 1000 * 60 * 5;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, computed in int, which holds it, then widened to long.
     */
    private static final long MAX_AGE = 1000 * 60 * 60;

    /**
     * Used when the offline configuration gives no separator of its own.
     */
    private static final String SMS_SEPARATOR = "*";
    /**
     * The account type handed to AccountManager.getAccountsByType.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * TypeTokens carry full generic types such as List<FinancialIntermediaryInfo>, which a Class
     * literal cannot, so Gson builds the right element type. Each is created once and reused by
     * every request; only this one is public.
     */
    public static final Type FINANCIAL_INTERMEDIARIES_RESULT_TYPE = new TypeToken<List<FinancialIntermediaryInfo>>() {
    }.getType();
    private static final Type VOID_TYPE = new TypeToken<Void>() {
    }.getType();
    private static final Type STRING_TYPE = new TypeToken<String>() {
    }.getType();
    private static final Type USER_TYPE = new TypeToken<User>() {
    }.getType();
    private static final Type USER_PROFILE_TYPE = new TypeToken<UserProfile>() {
    }.getType();
    private static final Type PRE_REGISTERED_PROFILE_TYPE = new TypeToken<PreRegisteredProfile>() {
    }.getType();
    private static final Type BALANCE_TYPE = new TypeToken<BalanceSummary>() {
    }.getType();
    private static final Type BONUS_TYPE = new TypeToken<Bonus>() {
    }.getType();
    private static final Type COUPON_TYPE = new TypeToken<CouponInfo>() {
    }.getType();
    private static final Type RAF_CONTEXT_TYPE = new TypeToken<RafContext>() {
    }.getType();
    private static final Type REFERRED_TYPE = new TypeToken<List<Referred>>() {
    }.getType();
    private static final Type SHARE_DATA_TYPE = new TypeToken<ShareData>() {
    }.getType();
    private static final Type PHONES_TYPE = new TypeToken<List<Phone>>() {
    }.getType();
    private static final Type VERIFY_PHONE_TYPE = new TypeToken<VerifyPhoneResponse>() {
    }.getType();
    private static final Type CARD_ID_TYPE = new TypeToken<CardId>() {
    }.getType();
    private static final Type SHOPPING_CART_TYPE = new TypeToken<ShoppingCart>() {
    }.getType();
    private static final Type ORDER_TYPE = new TypeToken<Order>() {
    }.getType();
    private static final Type ORDERS_TYPE = new TypeToken<List<Order>>() {
    }.getType();
    private static final Type CREDIT_CARD_TYPE = new TypeToken<CreditCard>() {
    }.getType();
    private static final Type CREDIT_CARDS_TYPE = new TypeToken<List<CreditCard>>() {
    }.getType();
    private static final Type NEW_CARD_TYPE = new TypeToken<NewCard>() {
    }.getType();
    private static final Type CARD_INFO_TYPE = new TypeToken<CardInfo>() {
    }.getType();
    private static final Type SOFT_DESCRIPTOR_SAMPLES_TYPE = new TypeToken<List<SoftDescriptorSample>>() {
    }.getType();
    private static final Type OFFLINE_PAYMENT_TYPE = new TypeToken<OfflinePayment>() {
    }.getType();
    private static final Type OFFLINE_PAYMENTS_TYPE = new TypeToken<List<OfflinePayment>>() {
    }.getType();
    private static final Type PROGRAMMED_TOPUP_TYPE = new TypeToken<ProgrammedTopUp>() {
    }.getType();
    private static final Type PROGRAMMED_TOPUPS_TYPE = new TypeToken<List<ProgrammedTopUp>>() {
    }.getType();
    private static final Type SUBSCRIPTION_TYPE = new TypeToken<Subscription>() {
    }.getType();
    private static final Type SUBSCRIPTIONS_TYPE = new TypeToken<List<Subscription>>() {
    }.getType();
    private static final Type UTILITY_INFO_TYPE = new TypeToken<UtilityInfo>() {
    }.getType();
    private static final Type SUPPORTED_UTILITIES_TYPE = new TypeToken<SupportedUtilities>() {
    }.getType();
    private static final Type WAITING_LIST_TYPE = new TypeToken<WaitingList>() {
    }.getType();
    private static final Type UTILITY_REMINDER_TYPE = new TypeToken<UtilityReminder>() {
    }.getType();
    private static final Type UTILITY_REMINDERS_TYPE = new TypeToken<List<UtilityReminder>>() {
    }.getType();
    private static final Type TRANSPORT_CARDS_TYPE = new TypeToken<List<TransportCard>>() {
    }.getType();
    private static final Type TRANSPORT_PRODUCTS_TYPE = new TypeToken<TransportProductsList>() {
    }.getType();
    private static final Type PIN_STATE_TYPE = new TypeToken<PINState>() {
    }.getType();
    private static final Type APP_OFFERS_TYPE = new TypeToken<List<AppOffer>>() {
    }.getType();
    private static final Type FREE_TOPUP_PROGRESS_TYPE = new TypeToken<FreeTopupProgress>() {
    }.getType();
    private static final Type START_URL_TYPE = new TypeToken<StartUrl>() {
    }.getType();
    private static final Type COIN_MACHINE_TYPE = new TypeToken<CoinMachine>() {
    }.getType();
    private static final Type COIN_MACHINE_RESULT_TYPE = new TypeToken<CoinMachineResult>() {
    }.getType();

    /**
     * The one instance, for jobs that the JobManager restores after a restart: a persisted job
     * holds only its url and body and posts through this service when it runs.
     */
    private static UserService instance;

    /**
     * Injected after the constructor runs, which is why url builds each address on every call
     * instead of once.
     */
    @Inject
    @Named("baseUri")
    String baseUri;

    /**
     * Read only by tokenizerUrl, for the card upload in saveCard.
     */
    @Inject
    @Named("tokenizerBaseUri")
    String tokenizerBaseUri;

    @Inject
    CachedRequestService cachedRequestService;

    @Inject
    PhoneNumberService phoneNumberService;

    @Inject
    AndroidDeferredManager deferredManager;

    /**
     * Also passed to the parent by the constructor.
     */
    @Inject
    UiLifecycleHelper uiLifecycleHelper;

    @Inject
    SecuritySignalsCollector securitySignalsCollector;

    @Inject
    PermissionsService permissionsService;

    @Inject
    RecargaEventsService eventsService;

    /**
     * Holds the card security codes; this class uses only setInCache, getFromCache and
     * clearMemoryCache on it.
     */
    @Inject
    @Named("localObjectStore")
    CachedObjectStore localObjectStore;

    /**
     * Package-visible so TrackOrderTask can load the general context through this service.
     */
    final ContextService contextService;
    private final NotificationService notificationService;
    private final JobManager jobManager;
    /**
     * Set after construction by setErrorService and setRouterService; null until then.
     */
    private ErrorService errorService;
    private RouterService routerService;

    @Inject
    public UserService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService,
                       TrackingService trackingService, PreferencesService preferencesService,
                       ContextService contextService, NotificationService notificationService,
                       UiLifecycleHelper uiLifecycleHelper, JobManager jobManager) {
        // The parent keeps context, queue, cache, tracking and preferences, which request,
        // getObjects and the cache helpers use.
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, uiLifecycleHelper);
        this.cachedRequestService = cachedRequestService;
        this.contextService = contextService;
        this.notificationService = notificationService;
        this.uiLifecycleHelper = uiLifecycleHelper;
        this.jobManager = jobManager;
        // Set last, so PostJob.onRun finds a fully built service; a later instance would replace
        // this one.
        instance = this;
    }

    //region Local

    /**
     * baseUri is injected after construction, so urls are built on each call.
     */
    private String url(String path) {
        // Example: a base of B or B/ with "users/me" gives B/users/me, one slash either way.
        return baseUri.endsWith("/") ? baseUri + path : baseUri + "/" + path;
    }

    private String url(String path, Object value) {
        // The value is encoded with Uri.encode, so a space becomes %20 and a slash cannot open a
        // new path segment. Example: url(PHONE_PATH, 42L) gives users/me/phones/42, and a null
        // value gives users/me/phones/.
        return url(String.format(Locale.US, path, Uri.encode(value == null ? "" : value.toString())));
    }

    /**
     * JsonModel entities keep their wire form in a JSONObject; that object is sent as it is.
     * Anything else is serialized by Gson.
     */
    private static Object body(Object entity) {
        if (entity instanceof JsonModel) {
            // The JSONObject's text is parsed into a Gson tree, so Gson writes those fields as
            // they are instead of reflecting over the wrapper class.
            return JsonParser.parseString(((JsonModel) entity).getModel().toString());
        }
        return entity;
    }

    private static <T> Promise<T, Throwable, Void> resolved(T value) {
        // Already resolved, so callbacks added later run at once; used where no request is needed.
        return new DeferredObject<T, Throwable, Void>().resolve(value).promise();
    }

    private static Strategy refreshOr(boolean refresh, Strategy strategy) {
        // true forces REFRESH; false keeps the strategy given.
        return refresh ? Strategy.REFRESH : strategy;
    }

    public boolean hasNetwork() {
        return isNetworkAvailable();
    }

    /**
     * Also drops the in-memory local entries (security codes among them) before the request cache.
     */
    @Override
    public Promise<Void, Throwable, Void> clearCache() {
        // The memory entries are dropped before the parent's clear is started, so security codes
        // are gone even if that clear fails.
        localObjectStore.clearMemoryCache();
        return super.clearCache();
    }

    public void setErrorService(ErrorService errorService) {
        this.errorService = errorService;
    }

    public void setRouterService(RouterService routerService) {
        this.routerService = routerService;
    }

    public RouterService getRouterService() {
        return routerService;
    }

    /**
     * Never null: with no accounts permission, or no Google accounts, the list is empty. The list
     * is new on each call, so callers may add to it.
     */
    public List<String> getGoogleEmailsInDevice() {
        List<String> emails = new ArrayList<String>();
        try {
            // Without the accounts permission this throws SecurityException, caught below and
            // reported under "GoogleEmails".
            for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                // Each name is kept once, in the order AccountManager returns the accounts.
                if (!emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            trackingService.error("GoogleEmails", e);
        }
        return emails;
    }

    //endregion

    //region User and profile

    public Promise<User, Throwable, Void> getUser(Strategy strategy) {
        // MAX_AGE; putUser writes the answer into this entry itself.
        return getObjects(url(USER_PATH), MAX_AGE, USER_TYPE, strategy);
    }

    public Promise<User, Throwable, Void> getUserWithVerifiedPhones(Strategy strategy) {
        return getObjects(url(USER_WITH_VERIFIED_PHONES_PATH), MAX_AGE, USER_TYPE, strategy);
    }

    public Promise<Void, Throwable, Void> setUserWithVerifiedPhonesDirty() {
        return setCacheDirty(url(USER_WITH_VERIFIED_PHONES_PATH));
    }

    /**
     * Null arguments are left out, so only the given fields change.
     */
    public Promise<User, Throwable, Void> putUser(String countryCode, String language, Integer segment) {
        // Example: putUserCountry with a country code sends only the country field;
        // putUserSegment(2) sends only segment=2.
        Map<String, String> params = new HashMap<String, String>();
        if (countryCode != null) {
            params.put("country", countryCode);
        }
        if (language != null) {
            params.put("language", language);
        }
        if (segment != null) {
            params.put("segment", segment.toString());
        }
        return putUser(params);
    }

    public Promise<User, Throwable, Void> putUserCountry(String countryCode) {
        return putUser(countryCode, null, null);
    }

    public Promise<User, Throwable, Void> putUserSegment(int segment) {
        return putUser(null, null, segment);
    }

    public Promise<User, Throwable, Void> putUserName(String firstName, String lastName) {
        Map<String, String> params = new HashMap<String, String>();
        // Unlike the three-field putUser, both names are put even when null.
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        return putUser(params);
    }

    public Promise<User, Throwable, Void> putUserEmailPromotions(boolean receivePromotions) {
        Map<String, String> params = new HashMap<String, String>();
        // Sent as the text "true" or "false".
        params.put("receive_promotions", Boolean.toString(receivePromotions));
        return putUser(params);
    }

    /**
     * The returned user replaces the cached one.
     */
    private Promise<User, Throwable, Void> putUser(Map<String, String> params) {
        return this.<User>request(Request.Method.PUT, url(USER_PATH), USER_TYPE, params).then(new DoneCallback<User>() {
            @Override
            public void onDone(User user) {
                // The server's answer becomes the cached user, so a later getUser reading from the
                // cache sees the change without a request.
                setObjects(url(USER_PATH), user, USER_TYPE);
                // The verified-phones read is a separate cache entry with the same user, so it is
                // marked stale rather than overwritten.
                setUserWithVerifiedPhonesDirty();
            }
        });
    }

    public Promise<UserProfile, Throwable, Void> getUserProfile(Strategy strategy) {
        return getObjects(url(PROFILE_PATH), MAX_AGE, USER_PROFILE_TYPE, strategy);
    }

    public Promise<UserProfile, Throwable, Void> updateUserProfile(UserProfile userProfile) {
        return this.<UserProfile>request(Request.Method.PUT, url(PROFILE_PATH), USER_PROFILE_TYPE, body(userProfile)).then(new DoneCallback<UserProfile>() {
            @Override
            public void onDone(UserProfile result) {
                // The answer becomes the cached profile under the same url that getUserProfile
                // reads.
                setObjects(url(PROFILE_PATH), result, USER_PROFILE_TYPE);
            }
        });
    }

    public Promise<PreRegisteredProfile, Throwable, Void> getPreRegisteredProfile(Strategy strategy) {
        // Asked while signed out, before the device has joined or after a logout: the device id
        // names the device whose accounts are wanted.
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return getObjects(url(PRE_REGISTERED_PROFILE_PATH, uuid), MAX_AGE, PRE_REGISTERED_PROFILE_TYPE, strategy);
    }

    //endregion

    //region Balance, bonus and referrals

    public Promise<BalanceSummary, Throwable, Void> getBalance(Strategy strategy) {
        // SHORT_MAX_AGE; orders, shopping orders and coin machine plays also mark it dirty.
        return getObjects(url(BALANCE_PATH), SHORT_MAX_AGE, BALANCE_TYPE, strategy);
    }

    public Promise<Void, Throwable, Void> setBalanceDirty() {
        return setCacheDirty(url(BALANCE_PATH));
    }

    public Promise<Bonus, Throwable, Void> getBonus(Strategy strategy) {
        return getObjects(url(BONUS_PATH), SHORT_MAX_AGE, BONUS_TYPE, strategy);
    }

    public Promise<Void, Throwable, Void> setBonusDirty() {
        return setCacheDirty(url(BONUS_PATH));
    }

    public Promise<CouponInfo, Throwable, Void> getCouponDiscount() {
        // REMOTE is passed on every call; only the max age is shared with the other short-lived
        // reads.
        return getObjects(url(COUPON_PATH), SHORT_MAX_AGE, COUPON_TYPE, Strategy.REMOTE);
    }

    public Promise<RafContext, Throwable, Void> getRafContext(Strategy strategy, String type) {
        return getObjects(url(RAF_CONTEXT_PATH, type), MAX_AGE, RAF_CONTEXT_TYPE, strategy);
    }

    public Promise<RafContext, Throwable, Void> getRafContext(String type) {
        // The form that ShareService uses for all its referral flows.
        return getRafContext(Strategy.LOCAL_OR_REMOTE, type);
    }

    public Promise<RafContext, Throwable, Void> getRafContext(boolean refresh, String type) {
        return getRafContext(refreshOr(refresh, Strategy.LOCAL_OR_REMOTE), type);
    }

    /**
     * The friends who joined with the user's invite code, with what each has done since.
     */
    public Promise<List<Referred>, Throwable, Void> getReferred(Strategy strategy) {
        // Cached for SHORT_MAX_AGE.
        return getObjects(url(REFERRALS_PATH), SHORT_MAX_AGE, REFERRED_TYPE, strategy);
    }

    /**
     * Queued as a persistent job: the tracking is sent once the network is there, even after a
     * restart.
     */
    public Promise<Void, Throwable, Void> postReferralTracking(NewReferralTracking referralTracking) {
        // The promise resolves as soon as the job is queued, not when the server has it, so a
        // failed post does not reach the caller.
        return postJob(url(REFERRAL_TRACKINGS_PATH), referralTracking);
    }

    /**
     * Drops the cached share method of the service, so the next read fetches it again.
     */
    public Promise<Void, Throwable, Void> deleteShareMethod(String service) {
        // removeCache drops the entry instead of marking it dirty.
        return removeCache(url(SHARE_METHOD_PATH, service));
    }

    /**
     * The optional name and message are left out when null.
     */
    public Promise<ShareData, Throwable, Void> newCreditRequest(String currency, String countryPhoneCode, String amount, String name, String message) {
        Map<String, String> params = new HashMap<String, String>();
        // Currency, country code and amount are always put, even when null.
        params.put("currency", currency);
        params.put("country_code", countryPhoneCode);
        params.put("amount", amount);
        if (name != null) {
            params.put("name", name);
        }
        // Unlike name, an empty message is also left out.
        if (!TextUtils.isEmpty(message)) {
            params.put("message", message);
        }
        // The answer is ShareData, which the caller can hand to ShareService.otherShare.
        return request(Request.Method.POST, url(CREDIT_REQUESTS_PATH), SHARE_DATA_TYPE, params);
    }

    //endregion

    //region Phones

    public Promise<List<Phone>, Throwable, Void> getPhones() {
        return getPhones(Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<List<Phone>, Throwable, Void> getPhones(Strategy strategy) {
        return getObjects(url(PHONES_PATH), MAX_AGE, PHONES_TYPE, strategy);
    }

    /**
     * With withSim, the numbers of the device's SIM cards that the account lacks are added after
     * the account's phones. A failed SIM read leaves the account's list as it is.
     */
    public Promise<List<Phone>, Throwable, Void> getPhones(Strategy strategy, boolean withSim) {
        if (!withSim) {
            return getPhones(strategy);
        }
        // The account phones are read with the caller's strategy before the SIM is asked.
        return getPhones(strategy).then(new DonePipe<List<Phone>, List<Phone>, Throwable, Void>() {
            @Override
            public Promise<List<Phone>, Throwable, Void> pipeDone(final List<Phone> phones) {
                final Deferred<List<Phone>, Throwable, Void> deferred = new DeferredObject<List<Phone>, Throwable, Void>();
                // always runs on both outcomes, so a SIM read that fails still resolves with the
                // account's phones alone.
                phoneNumberService.getPhonesFromSim().always(new AlwaysCallback<List<Phone>, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, List<Phone> simPhones, Throwable rejected) {
                        // A copy, so the list held by the cache is not changed; null account
                        // phones count as empty.
                        List<Phone> result = new ArrayList<Phone>(phones != null ? phones : new ArrayList<Phone>());
                        if (simPhones != null) {
                            for (Phone simPhone : simPhones) {
                                // Example: account phones A and B and SIM numbers B and C give A,
                                // B, C, with C after the account's phones.
                                if (!containsNumber(result, simPhone.getNumber())) {
                                    result.add(simPhone);
                                }
                            }
                        }
                        deferred.resolve(result);
                    }
                });
                return deferred.promise();
            }
        });
    }

    private static boolean containsNumber(List<Phone> phones, String number) {
        for (Phone phone : phones) {
            // Exact string match; a SIM phone with a null number never matches, so it is always
            // added.
            if (number != null && number.equals(phone.getNumber())) {
                return true;
            }
        }
        return false;
    }

    public Promise<Void, Throwable, Void> deletePhone(Long phoneId) {
        // The cast picks the Map overload of request for the null body. The phone list is marked
        // dirty only on success; on failure the cache is left as it was.
        return this.<Void>request(Request.Method.DELETE, url(PHONE_PATH, phoneId), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(PHONES_PATH));
            }
        });
    }

    /**
     * The server sends the verification code by SMS to the number.
     */
    public Promise<VerifyPhoneResponse, Throwable, Void> triggerVerifyCellPhone(String cellNumber) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cell_number", cellNumber);
        // The answer describes the verification the server started.
        return request(Request.Method.POST, url(PHONE_VERIFICATIONS_PATH), VERIFY_PHONE_TYPE, params);
    }

    /**
     * Sends the SIM lines the device reports, so the server can mark them verified.
     */
    public Promise<Void, Throwable, Void> verifySimNumbers() {
        // Success marks the verified-phones user stale, since the server may now list more
        // verified phones.
        return this.<Void>request(Request.Method.POST, url(SIM_VERIFICATIONS_PATH), VOID_TYPE, body(preferencesService.getTelephonyInfo())).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setUserWithVerifiedPhonesDirty();
            }
        });
    }

    public Promise<CardId, Throwable, Void> getCardIdFromCellNumber(NewPhone newPhone) {
        // The phone goes through body, so a JsonModel phone is sent as its own JSON.
        return request(Request.Method.POST, url(CARD_IDS_PATH), CARD_ID_TYPE, body(newPhone));
    }

    /**
     * Looks the contact's phone up in the device's contacts and fills in name, photo and lookup
     * keys. Returns whether a contact was found; without the contacts permission nothing is
     * found. A found contact is also sent to the server, which is not awaited. Blocks on the
     * contacts provider, so callers run it off the main thread.
     */
    public boolean fillContactData(Contact contact, String source) {
        // A null contact or empty phone is not looked up.
        if (contact == null || TextUtils.isEmpty(contact.getPhone())) {
            return false;
        }
        Cursor cursor = null;
        try {
            // PhoneLookup matches numbers the way the contacts provider compares them, not by
            // exact text; the number is encoded as one path segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.getPhone()));
            cursor = context.getContentResolver().query(uri, new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_URI,
                    ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
            // A null cursor or no rows means not found; only the first matching contact is used.
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            contact.setName(cursor.getString(1));
            contact.setPhotoUri(cursor.getString(2));
            contact.setAndroidLookupKey(cursor.getString(3));
            // Column 3 is read again to build the lookup uri with the id from column 0.
            contact.setLookupUri(ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(3)));
        } catch (SecurityException e) {
            // Without the contacts permission the query throws SecurityException; the finally
            // block still runs.
            return false;
        } finally {
            if (cursor != null) {
                // Closed in finally on every path, including the early returns.
                cursor.close();
            }
        }
        // Runs on this thread but only starts the request; the method returns true without waiting
        // for the server.
        new PutContactDataTask(this, contact, source).run();
        return true;
    }

    Promise<Void, Throwable, Void> putContactData(Contact contact, String source) {
        Map<String, String> params = new HashMap<String, String>();
        // Name is the device's display name that fillContactData just set.
        params.put("phone", contact.getPhone());
        params.put("name", contact.getName());
        params.put("source", source);
        return request(Request.Method.PUT, url(CONTACTS_PATH), VOID_TYPE, params);
    }

    //endregion

    //region Carts and orders

    /**
     * The returned cart keeps the NewShoppingCart it was made from.
     */
    public Promise<ShoppingCart, Throwable, Void> postShoppingCart(final NewShoppingCart newShoppingCart) {
        return this.<ShoppingCart>request(Request.Method.POST, url(SHOPPING_CARTS_PATH), SHOPPING_CART_TYPE, body(newShoppingCart)).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart cart) {
                // Attached so later steps can read what was asked, as postOfflineOrder does
                // through getNewShoppingCart.
                cart.setNewShoppingCart(newShoppingCart);
            }
        });
    }

    /**
     * Offline (SMS) top-up: the server cannot be reached, so the cart stays on the device until
     * postOfflineOrder sends it.
     */
    public Promise<ShoppingCart, Throwable, Void> postOfflineShoppingCart(NewShoppingCart newShoppingCart) {
        // No request: the cart exists only on the device, holding its NewShoppingCart.
        ShoppingCart cart = new ShoppingCart();
        cart.setNewShoppingCart(newShoppingCart);
        return resolved(cart);
    }

    /**
     * An order that is accepted at once refreshes the caches it changes. Each order is tracked
     * once the general context is there.
     */
    public Promise<Order, Throwable, Void> postOrder(final NewOrder newOrder) {
        // Read before the request so the tracking task gets the cart that was sent.
        final ShoppingCart cart = newOrder.getShoppingCart();
        return this.<Order>request(Request.Method.POST, url(ORDERS_PATH), ORDER_TYPE, body(newOrder)).then(new DoneCallback<Order>() {
            @Override
            public void onDone(Order order) {
                // The order list is marked dirty for every answer, accepted or not.
                setCacheDirty(url(ORDERS_PATH));
                if (Order.State.ORDER_ACCEPTED == order.getState()) {
                    // Only an order in the ORDER_ACCEPTED state also marks wallet, bonus, phones
                    // and subscriptions.
                    updateCacheAcceptedOrder();
                }
                // Runs in the done callback; TrackOrderTask does nothing when the cart is null.
                new TrackOrderTask(UserService.this, cart, order).run();
            }
        });
    }

    /**
     * Offline (SMS) top-up: the order goes by SMS to the service number of the offline
     * configuration, as user id, cell number, price id and card id joined by the configured
     * separator. Resolves with a local order in the offline state, kept as the pending offline
     * order until the server's copy shows up among the orders.
     */
    public Promise<Order, Throwable, Void> postOfflineOrder(final NewOrder newOrder) {
        // The general context loads first; if it fails, the whole promise rejects and no SMS is
        // sent.
        return contextService.getGeneralContext().then(new DonePipe<GeneralContext, Order, Throwable, Void>() {
            @Override
            public Promise<Order, Throwable, Void> pipeDone(GeneralContext generalContext) {
                OfflinePreferences config = generalContext.getOfflineTopupConfig();
                if (config == null || TextUtils.isEmpty(config.getServiceNumber())) {
                    // No configuration or no service number: a rejected promise, and nothing is
                    // sent.
                    return reject(new IllegalStateException("Offline top-up is not available"));
                }
                // Example: user 7, cell 5550100, price 3 and card 9 with no configured separator
                // give 7*5550100*3*9.
                String separator = TextUtils.isEmpty(config.getSMSTextSeparator()) ? SMS_SEPARATOR : config.getSMSTextSeparator();
                NewShoppingCart newShoppingCart = newOrder.getShoppingCart().getNewShoppingCart();
                String text = TextUtils.join(separator, new Object[]{
                        preferencesService.getUserId(),
                        newShoppingCart.getCellNumber(),
                        newShoppingCart.getPriceId(),
                        newOrder.getCreditCard().getId()});
                // The local order is made only after the SMS is reported sent; a failed send
                // rejects and stores nothing.
                return sendSms(config.getServiceNumber(), text).then(new DoneFilter<Void, Order>() {
                    @Override
                    public Order filterDone(Void result) {
                        Order order = new Order();
                        order.setState(Order.State.ORDER_OFFLINE);
                        // The creation time is the device clock, since the server has not seen the
                        // order.
                        order.setCreationDateMillis(System.currentTimeMillis());
                        order.setShoppingCart(newOrder.getShoppingCart());
                        order.setCreditCard(newOrder.getCreditCard());
                        // Kept in preferences as the pending offline order before the promise
                        // resolves.
                        preferencesService.setPendingOfflineOrder(order);
                        return order;
                    }
                });
            }
        });
    }

    /**
     * Resolves once the SMS is sent (SendSmsTask); it rejects when sending fails or the SMS
     * permission is missing.
     */
    private Promise<Void, Throwable, Void> sendSms(String number, String text) {
        Deferred<Void, Throwable, Void> deferred = new DeferredObject<Void, Throwable, Void>();
        // Runs on the calling thread: it registers receivers, hands the message over and returns
        // before the result broadcast settles the deferred.
        new SendSmsTask(context, number, text, deferred).run();
        return deferred.promise();
    }

    /**
     * Pays a cart of the shopping section with the shop session's access token.
     */
    public Promise<Order, Throwable, Void> postShoppingOrder(String accessToken, com.ixdelio.android.lib.entities.NewOrder order) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // A LinkedHashMap keeps access_token before order in the written JSON.
        body.put("access_token", accessToken);
        body.put("order", order);
        return this.<Order>request(Request.Method.POST, url(SHOPPING_ORDERS_PATH), ORDER_TYPE, body).then(new DoneCallback<Order>() {
            @Override
            public void onDone(Order result) {
                // Marks orders and balance only, fewer entries than updateCacheAcceptedOrder.
                setCacheDirty(url(ORDERS_PATH));
                setBalanceDirty();
            }
        });
    }

    public Promise<Order, Throwable, Void> getOrder(String orderId) {
        // Not cached: each call goes to the server.
        return request(Request.Method.GET, url(ORDER_PATH, orderId), ORDER_TYPE, (Map<String, String>) null);
    }

    public Promise<Order, Throwable, Void> getOrder(Long orderId) {
        return getOrder(String.valueOf(orderId));
    }

    public Promise<List<Order>, Throwable, Void> getOrders(Strategy strategy) {
        // SHORT_MAX_AGE; postOrder, postShoppingOrder and deleteOrder mark it dirty.
        return getObjects(url(ORDERS_PATH), SHORT_MAX_AGE, ORDERS_TYPE, strategy);
    }

    public Promise<Void, Throwable, Void> deleteOrder(Order order) {
        // Uses the order's server id in the path; on success the order list is marked dirty.
        return this.<Void>request(Request.Method.DELETE, url(ORDER_PATH, order.getOrderId()), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(ORDERS_PATH));
            }
        });
    }

    /**
     * An accepted order changes the wallet, the bonus, the order list, the saved phones and the
     * subscriptions.
     */
    public void updateCacheAcceptedOrder() {
        // Only marks entries stale; nothing is fetched until the next read.
        setBalanceDirty();
        setBonusDirty();
        setCacheDirty(url(ORDERS_PATH));
        setCacheDirty(url(PHONES_PATH));
        setCacheDirty(url(SUBSCRIPTIONS_PATH));
    }

    //endregion

    //region Cards

    public Promise<List<CreditCard>, Throwable, Void> getCreditCards() {
        return getCreditCards(Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<List<CreditCard>, Throwable, Void> getCreditCards(Strategy strategy) {
        // Read by getCards, which converts the list into the payments library's Card type.
        return getObjects(url(CREDIT_CARDS_PATH), MAX_AGE, CREDIT_CARDS_TYPE, strategy);
    }

    public Promise<List<SoftDescriptorSample>, Throwable, Void> getSoftDescriptorSamples(Long creditCardId, Strategy strategy) {
        // The card id is in the url, so each card has its own cache entry.
        return getObjects(url(SOFT_DESCRIPTOR_SAMPLES_PATH, creditCardId), MAX_AGE, SOFT_DESCRIPTOR_SAMPLES_TYPE, strategy);
    }

    public Promise<Void, Throwable, Void> verifyCreditCardBySoftDescriptor(CreditCard creditCard, String softDescriptor) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("soft_descriptor", softDescriptor);
        // A successful verification changes the card's state, so the card list is marked dirty.
        return this.<Void>request(Request.Method.POST, url(SOFT_DESCRIPTOR_VERIFICATIONS_PATH, creditCard.getId()), VOID_TYPE, params).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(CREDIT_CARDS_PATH));
            }
        });
    }

    /**
     * Uploads a photo (of a card, for identification) as multipart: type, creditcard_id, order_id
     * and file.
     */
    public Promise<Void, Throwable, Void> putFile(String type, String creditCardId, String orderId, File file) {
        Map<String, Object> parts = new HashMap<String, Object>();
        parts.put("type", type);
        parts.put("creditcard_id", creditCardId);
        parts.put("order_id", orderId);
        parts.put("file", file);
        // Sent as a multipart request; on success the card list is marked dirty.
        return this.<Void>multipartRequest(Request.Method.PUT, url(FILES_PATH), VOID_TYPE, parts).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(CREDIT_CARDS_PATH));
            }
        });
    }

    @Override
    public Promise<List<Card>, Throwable, Void> getCards(Strategy strategy) {
        // Each CreditCard is converted with toCard; a null list gives an empty one.
        return getCreditCards(strategy).then(new DoneFilter<List<CreditCard>, List<Card>>() {
            @Override
            public List<Card> filterDone(List<CreditCard> creditCards) {
                List<Card> cards = new ArrayList<Card>();
                if (creditCards != null) {
                    for (CreditCard creditCard : creditCards) {
                        cards.add(creditCard.toCard());
                    }
                }
                return cards;
            }
        });
    }

    @Override
    public Promise<CardInfo, Throwable, Void> getCardInfo(String bin) {
        // Always LOCAL_OR_REMOTE, so the caller cannot force a refresh.
        return getObjects(url(CARD_INFO_PATH, bin), MAX_AGE, CARD_INFO_TYPE, Strategy.LOCAL_OR_REMOTE);
    }

    @Override
    public Promise<Void, Throwable, Void> deleteCard(Card card) {
        // Addressed by the customer card id, not the token; the card list is marked dirty on
        // success.
        return this.<Void>request(Request.Method.DELETE, url(CREDIT_CARD_PATH, card.getCustomerCardId()), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(CREDIT_CARDS_PATH));
            }
        });
    }

    /**
     * A card that is already saved comes back as it is; a new one is saved.
     */
    @Override
    public Promise<Card, Throwable, Void> saveCard(CardAndSecurityCode cardAndSecurityCode) {
        Card card = cardAndSecurityCode.getCard();
        // A card with a NewCard attached has not been saved yet and goes through the tokenizer;
        // otherwise it resolves as given, with no request.
        if (card.getNewcard() != null) {
            return saveCard(card.getNewcard());
        }
        return resolved(card);
    }

    /**
     * The number and security code go only to the tokenizer, which answers with the card without
     * its number (token, bin, last digits, brand, expiry, holder). Only that goes to the
     * account.
     */
    @Override
    public Promise<Card, Throwable, Void> saveCard(NewCard newCard) {
        // Step one posts the full NewCard to the tokenizer and reads the answer as a NewCard; step
        // two posts a NewCreditCard built from that answer to the account. A failure at either
        // step rejects the whole promise.
        return this.<NewCard>request(Request.Method.POST, tokenizerUrl(TOKENIZER_CARDS_PATH), NEW_CARD_TYPE, newCard).then(new DonePipe<NewCard, Card, Throwable, Void>() {
            @Override
            public Promise<Card, Throwable, Void> pipeDone(NewCard tokenized) {
                NewCreditCard newCreditCard = new NewCreditCard(tokenized);
                return UserService.this.<CreditCard>request(Request.Method.POST, url(CREDIT_CARDS_PATH), CREDIT_CARD_TYPE, body(newCreditCard)).then(new DonePipe<CreditCard, Card, Throwable, Void>() {
                    @Override
                    public Promise<Card, Throwable, Void> pipeDone(final CreditCard creditCard) {
                        // Resolves once the card list is marked dirty, so a list read right after shows the new card.
                        return setCacheDirty(url(CREDIT_CARDS_PATH)).then(new DoneFilter<Void, Card>() {
                            @Override
                            public Card filterDone(Void result) {
                                return creditCard.toCard();
                            }
                        });
                    }
                });
            }
        });
    }

    private String tokenizerUrl(String path) {
        // Same slash rule as url, on the tokenizer's base.
        return tokenizerBaseUri.endsWith("/") ? tokenizerBaseUri + path : tokenizerBaseUri + "/" + path;
    }

    /**
     * Every caller passes the year before the month.
     */
    @Override
    public Promise<Card, Throwable, Void> updateCardExpiration(Card card, String expirationYear, String expirationMonth) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("expiration_month", expirationMonth);
        params.put("expiration_year", expirationYear);
        // Addressed by the customer card id; the answer is converted to a Card for the payments
        // library.
        return this.<CreditCard>request(Request.Method.PUT, url(CREDIT_CARD_PATH, card.getCustomerCardId()), CREDIT_CARD_TYPE, params).then(new DoneFilter<CreditCard, Card>() {
            @Override
            public Card filterDone(CreditCard creditCard) {
                // Marked dirty in the filter, before the converted card is handed on.
                setCacheDirty(url(CREDIT_CARDS_PATH));
                return creditCard.toCard();
            }
        });
    }

    /**
     * Kept in memory only, never on disk; clearCache drops it.
     */
    @Override
    public void setLocalSecurityCode(Card card, String securityCode) {
        // STRING_TYPE tells the store how to read the value back.
        localObjectStore.setInCache(securityCodeKey(card), securityCode, STRING_TYPE);
    }

    @Override
    public String getLocalSecurityCode(Card card) {
        ObjectEntry<String> entry = localObjectStore.getFromCache(securityCodeKey(card));
        // Null when no code was set or after clearCache.
        return entry != null ? entry.getData() : null;
    }

    private String securityCodeKey(Card card) {
        // Example: customer card id 12 gives creditcards/12/security-code; a card without a
        // customer id uses its token in its place.
        return "creditcards/" + (card.getCustomerCardId() != null ? card.getCustomerCardId() : card.getToken()) + "/security-code";
    }

    //endregion

    //region Offline payments

    public Promise<List<OfflinePayment>, Throwable, Void> getPendingOfflinePayments() {
        return getPendingOfflinePayments(Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<List<OfflinePayment>, Throwable, Void> getPendingOfflinePayments(Strategy strategy) {
        // SHORT_MAX_AGE; cancelling or adding a payment removes this entry.
        return getObjects(url(PENDING_OFFLINE_PAYMENTS_PATH), SHORT_MAX_AGE, OFFLINE_PAYMENTS_TYPE, strategy);
    }

    public Promise<Void, Throwable, Void> cancelPendingOfflinePayments() {
        return this.<Void>request(Request.Method.DELETE, url(PENDING_OFFLINE_PAYMENTS_PATH), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // Removed, not marked dirty, so the next read must fetch.
                removePendingOfflinePaymentCache();
            }
        });
    }

    public Promise<OfflinePayment, Throwable, Void> postNewOfflinePayment(NewOfflinePayment newOfflinePayment) {
        return this.<OfflinePayment>request(Request.Method.POST, url(OFFLINE_PAYMENTS_PATH), OFFLINE_PAYMENT_TYPE, body(newOfflinePayment)).then(new DoneCallback<OfflinePayment>() {
            @Override
            public void onDone(OfflinePayment result) {
                // A new offline payment changes what is pending, so that entry is removed.
                removePendingOfflinePaymentCache();
            }
        });
    }

    public Promise<List<FinancialIntermediaryInfo>, Throwable, Void> getFinancialIntermediariesInfo(String paymentMethod) {
        // Always LOCAL_OR_REMOTE, cached per payment method.
        return getObjects(url(FINANCIAL_INTERMEDIARIES_PATH, paymentMethod), MAX_AGE, FINANCIAL_INTERMEDIARIES_RESULT_TYPE, Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<Void, Throwable, Void> removePendingOfflinePaymentCache() {
        return removeCache(url(PENDING_OFFLINE_PAYMENTS_PATH));
    }

    /**
     * True when the device can send SMS and the country's offline configuration has a service
     * number. Never rejects: an unknown configuration counts as unavailable.
     */
    public Promise<Boolean, Throwable, Void> isOfflineRechargeAvailable() {
        final Deferred<Boolean, Throwable, Void> deferred = new DeferredObject<Boolean, Throwable, Void>();
        // No telephony feature means no SMS: resolves false at once, without loading the general
        // context.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return deferred.resolve(false).promise();
        }
        // Done and fail callbacks both resolve the deferred, so it settles once the context does
        // and never rejects from here.
        contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext) {
                OfflinePreferences config = generalContext.getOfflineTopupConfig();
                // A configuration with an empty service number also counts as unavailable.
                deferred.resolve(config != null && !TextUtils.isEmpty(config.getServiceNumber()));
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                deferred.resolve(false);
            }
        });
        return deferred.promise();
    }

    //endregion

    //region Scheduled top-ups and subscriptions

    public Promise<List<ProgrammedTopUp>, Throwable, Void> getProgrammedTopUps(Strategy strategy) {
        return getObjects(url(PROGRAMMED_TOPUPS_PATH), MAX_AGE, PROGRAMMED_TOPUPS_TYPE, strategy);
    }

    /**
     * Creates the top-up when it has no id yet, and updates it otherwise.
     */
    public Promise<ProgrammedTopUp, Throwable, Void> saveProgrammedTopUp(ProgrammedTopUp programmedTopUp) {
        // A null id means new, so it is a POST to the list; otherwise a PUT to the item url. An id
        // of 0 counts as existing here, unlike in saveUtilityReminder.
        Promise<ProgrammedTopUp, Throwable, Void> promise = programmedTopUp.getId() == null
                ? this.<ProgrammedTopUp>request(Request.Method.POST, url(PROGRAMMED_TOPUPS_PATH), PROGRAMMED_TOPUP_TYPE, body(programmedTopUp))
                : this.<ProgrammedTopUp>request(Request.Method.PUT, url(PROGRAMMED_TOPUP_PATH, programmedTopUp.getId()), PROGRAMMED_TOPUP_TYPE, body(programmedTopUp));
        return promise.then(new DoneCallback<ProgrammedTopUp>() {
            @Override
            public void onDone(ProgrammedTopUp result) {
                // Created or updated, the list is marked dirty either way.
                setCacheDirty(url(PROGRAMMED_TOPUPS_PATH));
            }
        });
    }

    public Promise<Void, Throwable, Void> deleteProgrammedTopUp(ProgrammedTopUp programmedTopUp) {
        // On success the list is marked dirty.
        return this.<Void>request(Request.Method.DELETE, url(PROGRAMMED_TOPUP_PATH, programmedTopUp.getId()), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(PROGRAMMED_TOPUPS_PATH));
            }
        });
    }

    public Promise<List<Subscription>, Throwable, Void> getSubscriptions(Strategy strategy) {
        return getObjects(url(SUBSCRIPTIONS_PATH), MAX_AGE, SUBSCRIPTIONS_TYPE, strategy);
    }

    public Promise<Subscription, Throwable, Void> getSubscription(Long subscriptionId) {
        // Not cached: each call goes to the server.
        return request(Request.Method.GET, url(SUBSCRIPTION_PATH, subscriptionId), SUBSCRIPTION_TYPE, (Map<String, String>) null);
    }

    public Promise<Void, Throwable, Void> cancelSubscription(Subscription subscription) {
        return this.<Void>request(Request.Method.DELETE, url(SUBSCRIPTION_PATH, subscription.getId()), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(SUBSCRIPTIONS_PATH));
                // The user entry is marked too; the verified-phones user entry is not.
                setCacheDirty(url(USER_PATH));
            }
        });
    }

    //endregion

    //region Utilities and transport

    public Promise<UtilityInfo, Throwable, Void> postBarCode(String barCode, UtilityFragment.BarCodeType type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bar_code", barCode);
        // name() sends the enum constant's name.
        params.put("type", type.name());
        return request(Request.Method.POST, url(BAR_CODES_PATH), UTILITY_INFO_TYPE, params);
    }

    public Promise<SupportedUtilities, Throwable, Void> getSupportedUtilities() {
        // Always LOCAL_OR_REMOTE.
        return getObjects(url(SUPPORTED_UTILITIES_PATH), MAX_AGE, SUPPORTED_UTILITIES_TYPE, Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<WaitingList, Throwable, Void> getUtilitiesWaitingList() {
        return getUtilitiesWaitingList(Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<WaitingList, Throwable, Void> getUtilitiesWaitingList(Strategy strategy) {
        return getObjects(url(UTILITIES_WAITING_LIST_PATH), MAX_AGE, WAITING_LIST_TYPE, strategy);
    }

    public Promise<WaitingList, Throwable, Void> putInUtilitiesWaitingList() {
        // PUT with no body; the answer is cached directly as the new waiting list.
        return this.<WaitingList>request(Request.Method.PUT, url(UTILITIES_WAITING_LIST_PATH), WAITING_LIST_TYPE, (Map<String, String>) null).then(new DoneCallback<WaitingList>() {
            @Override
            public void onDone(WaitingList result) {
                setObjects(url(UTILITIES_WAITING_LIST_PATH), result, WAITING_LIST_TYPE);
            }
        });
    }

    public Promise<WaitingList, Throwable, Void> getShoppingWaitingList(Strategy strategy) {
        return getObjects(url(SHOPPING_WAITING_LIST_PATH), MAX_AGE, WAITING_LIST_TYPE, strategy);
    }

    public Promise<List<UtilityReminder>, Throwable, Void> getUtilityReminders(Strategy strategy) {
        return getObjects(url(UTILITY_REMINDERS_PATH), MAX_AGE, UTILITY_REMINDERS_TYPE, strategy);
    }

    /**
     * Creates the reminder when it has no id yet, and updates it otherwise.
     */
    public Promise<UtilityReminder, Throwable, Void> saveUtilityReminder(UtilityReminder reminder) {
        Long id = reminder.getId();
        // A null or 0 id means new. Example: id 0 gives a POST to utility-reminders; id 5 gives a
        // PUT to utility-reminders/5.
        Promise<UtilityReminder, Throwable, Void> promise = id == null || id == 0L
                ? this.<UtilityReminder>request(Request.Method.POST, url(UTILITY_REMINDERS_PATH), UTILITY_REMINDER_TYPE, body(reminder))
                : this.<UtilityReminder>request(Request.Method.PUT, url(UTILITY_REMINDER_PATH, id), UTILITY_REMINDER_TYPE, body(reminder));
        return promise.then(new DoneCallback<UtilityReminder>() {
            @Override
            public void onDone(UtilityReminder result) {
                // Created or updated, the list is marked dirty either way.
                setCacheDirty(url(UTILITY_REMINDERS_PATH));
            }
        });
    }

    public Promise<Void, Throwable, Void> deleteUtilityReminder(Long reminderId) {
        return this.<Void>request(Request.Method.DELETE, url(UTILITY_REMINDER_PATH, reminderId), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(UTILITY_REMINDERS_PATH));
            }
        });
    }

    public Promise<List<TransportCard>, Throwable, Void> getTransportCards(Strategy strategy) {
        return getObjects(url(TRANSPORT_CARDS_PATH), MAX_AGE, TRANSPORT_CARDS_TYPE, strategy);
    }

    /**
     * Adds the card to the account and answers with the products it can be topped up with.
     */
    public Promise<TransportProductsList, Throwable, Void> addTransportCard(String cardId, String alias, String cardType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cardid", cardId);
        // Alias is left out when null; card id and type are always sent.
        if (alias != null) {
            params.put("alias", alias);
        }
        params.put("card_type", cardType);
        // The answer is a product list, not the card, so the card list is only marked dirty.
        return this.<TransportProductsList>request(Request.Method.POST, url(TRANSPORT_CARDS_PATH), TRANSPORT_PRODUCTS_TYPE, params).then(new DoneCallback<TransportProductsList>() {
            @Override
            public void onDone(TransportProductsList result) {
                setCacheDirty(url(TRANSPORT_CARDS_PATH));
            }
        });
    }

    public Promise<Void, Throwable, Void> deleteTransportCard(int userTransportCardId) {
        // The int id is formatted into the path by url.
        return this.<Void>request(Request.Method.DELETE, url(TRANSPORT_CARD_PATH, userTransportCardId), VOID_TYPE, (Map<String, String>) null).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                setCacheDirty(url(TRANSPORT_CARDS_PATH));
            }
        });
    }

    //endregion

    //region PIN

    public Promise<PINState, Throwable, Void> getPINState() {
        // Not cached, so each call reads the server's current PIN state.
        return request(Request.Method.GET, url(PIN_PATH), PIN_STATE_TYPE, (Map<String, String>) null);
    }

    /**
     * The reset token is sent only when a reset is under way.
     */
    public Promise<Void, Throwable, Void> postPIN(String pin, String resetToken) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pin", pin);
        if (resetToken != null) {
            params.put("reset_token", resetToken);
        }
        // No cache entry is touched, since getPINState is never cached.
        return request(Request.Method.POST, url(PIN_PATH), VOID_TYPE, params);
    }

    public Promise<Void, Throwable, Void> deletePIN() {
        return request(Request.Method.DELETE, url(PIN_PATH), VOID_TYPE, (Map<String, String>) null);
    }

    /**
     * The server emails a login link to the given address.
     */
    public Promise<Void, Throwable, Void> postMagicLinkRequest(String email) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        return request(Request.Method.POST, url(MAGIC_LINK_REQUEST_PATH), VOID_TYPE, params);
    }

    /**
     * The server sends the reset instructions to the user.
     */
    public Promise<Void, Throwable, Void> resetPIN() {
        return request(Request.Method.POST, url(PIN_RESET_PATH), VOID_TYPE, (Map<String, String>) null);
    }

    //endregion

    //region Apps, stats and push

    public Promise<List<AppOffer>, Throwable, Void> getAppOffers(Strategy strategy) {
        // Cached for SHORT_MAX_AGE.
        return getObjects(url(APP_OFFERS_PATH), SHORT_MAX_AGE, APP_OFFERS_TYPE, strategy);
    }

    /**
     * Reports which of the offered apps are installed on the device, with the verified phones and
     * the screen that asks.
     */
    public Promise<FreeTopupProgress, Throwable, Void> postInstalledApps(Context context, List<AppOffer> appOffers, Collection<String> verifiedPhones, String source) {
        // Uses the given context's PackageManager, not the service's own.
        List<String> installed = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        if (appOffers != null) {
            for (AppOffer appOffer : appOffers) {
                try {
                    // getPackageInfo throws for an absent package; any exception counts as not
                    // installed. Example: offers for P and Q with only Q installed send
                    // installed_apps [Q].
                    packageManager.getPackageInfo(appOffer.getPackageName(), 0);
                    installed.add(appOffer.getPackageName());
                } catch (Exception notInstalled) {
                    // not installed
                }
            }
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("installed_apps", installed);
        // Copied into a list so Gson writes an array whatever Collection is given; null gives an
        // empty array.
        body.put("verified_phones", verifiedPhones != null ? new ArrayList<String>(verifiedPhones) : new ArrayList<String>());
        body.put("source", source);
        return request(Request.Method.POST, url(INSTALLED_APPS_PATH), FREE_TOPUP_PROGRESS_TYPE, body);
    }

    /**
     * action is CLICK, INSTALL or UNINSTALL; uid is left out when null.
     */
    public Promise<Void, Throwable, Void> putAppTracking(String action, Integer uid, AppOffer appOffer) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        if (uid != null) {
            params.put("uid", uid.toString());
        }
        params.put("package_name", appOffer.getPackageName());
        if (appOffer.getCampaignId() != null) {
            params.put("campaign_id", appOffer.getCampaignId());
        }
        // The offer id goes in the path, the package name in the body.
        return request(Request.Method.PUT, url(APP_TRACKING_PATH, appOffer.getOfferId()), VOID_TYPE, params);
    }

    /**
     * Calls the offer network's impression url; its answer is not read.
     */
    public Promise<Void, Throwable, Void> trackMobileCoreImpression(String impressionUrl) {
        // The url is used as given, not built from baseUri.
        return request(Request.Method.GET, impressionUrl, VOID_TYPE, (Map<String, String>) null);
    }

    public Promise<Void, Throwable, Void> postStats(String event) {
        // Persistent by default.
        return postStats(event, true);
    }

    /**
     * A persistent stat is queued as a job that survives a restart and waits for the network; the
     * promise then resolves once it is queued. Otherwise the stat is posted now.
     */
    public Promise<Void, Throwable, Void> postStats(String event, boolean persistent) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("event", event);
        if (persistent) {
            // Queued as a job: the returned promise is already resolved.
            return postJob(url(STATS_PATH), body);
        }
        // The Object cast picks the request overload that takes a body object rather than the Map
        // one.
        return request(Request.Method.POST, url(STATS_PATH), VOID_TYPE, (Object) body);
    }

    /**
     * Registers the device's push registration id with the account.
     */
    public Promise<Void, Throwable, Void> postRegistration() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("registration_id", preferencesService.getRegistrationId());
        // The messaging service name is fixed.
        params.put("messaging_service", "gcm");
        // The version code is sent as text.
        params.put("app_version", String.valueOf(preferencesService.getVersionCode()));
        return request(Request.Method.POST, url(DEVICES_PATH), VOID_TYPE, params);
    }

    /**
     * The server may answer with the url the app opens first, which is kept as the install uri
     * unless one is already set.
     */
    public Promise<StartUrl, Throwable, Void> getStartUri(String kid) {
        return this.<StartUrl>request(Request.Method.GET, url(START_URI_PATH, kid), START_URL_TYPE, (Map<String, String>) null).then(new DoneCallback<StartUrl>() {
            @Override
            public void onDone(StartUrl result) {
                // Only a non-empty start url is kept, and only when no install uri is stored;
                // TrackingService.initFacebook keeps an app link under the same rule, so whichever
                // arrives first stays.
                if (result != null && !TextUtils.isEmpty(result.getStartUrl()) && preferencesService.getInstallUri() == null) {
                    preferencesService.setInstallUri(result.getStartUrl());
                }
            }
        });
    }

    public Promise<CoinMachine, Throwable, Void> coinMachine(boolean refresh) {
        // Uses the empty game name, the same key playCoinMachine marks when its game name is null.
        return coinMachine(refresh, "");
    }

    public Promise<CoinMachine, Throwable, Void> coinMachine(boolean refresh, String gameName) {
        // SHORT_MAX_AGE; refresh forces REFRESH.
        return getObjects(url(COIN_MACHINE_PATH, gameName), SHORT_MAX_AGE, COIN_MACHINE_TYPE, refreshOr(refresh, Strategy.LOCAL_OR_REMOTE));
    }

    /**
     * A play may win credit, so the wallet and the machine are read again afterwards.
     */
    public Promise<CoinMachineResult, Throwable, Void> playCoinMachine(CoinMachine coinMachine, final String gameName) {
        Map<String, String> params = new HashMap<String, String>();
        // A null game name is left out of the body.
        if (gameName != null) {
            params.put("game_name", gameName);
        }
        // The machine id goes in the path; on success the wallet and this game's machine entry are
        // marked dirty.
        return this.<CoinMachineResult>request(Request.Method.POST, url(COIN_MACHINE_PLAYS_PATH, coinMachine.getId()), COIN_MACHINE_RESULT_TYPE, params).then(new DoneCallback<CoinMachineResult>() {
            @Override
            public void onDone(CoinMachineResult result) {
                setBalanceDirty();
                // A null game name maps to "", the key coinMachine(refresh) reads.
                setCacheDirty(url(COIN_MACHINE_PATH, gameName == null ? "" : gameName));
            }
        });
    }

    //endregion

    //region Jobs

    private Promise<Void, Throwable, Void> postJob(String url, Object entity) {
        // The entity goes through body and Gson here, so the job holds only the url and JSON text,
        // which persist with it.
        jobManager.addJobInBackground(new PostJob(url, getGson().toJson(body(entity))));
        // Resolves at once with null; the post itself happens later in PostJob.onRun.
        return resolved(null);
    }

    /**
     * A JSON post that is kept on disk until the server has it. Client errors (4xx) are final;
     * other failures run the job again.
     */
    static class PostJob extends Job {
        private static final long serialVersionUID = 1L;
        private final String url;
        private final String json;

        PostJob(String url, String json) {
            // Priority 1; the job waits for the network and is persisted so it outlives the
            // process.
            super(new Params(1).requireNetwork().persist());
            this.url = url;
            this.json = json;
        }

        /**
         * Nothing to do when the job is queued.
         */
        @Override
        public void onAdded() {
        }

        @Override
        public void onRun() throws Throwable {
            // A restored job may run before the service is built; the exception then reaches
            // shouldReRunOnThrowable, which finds no VolleyError and returns true, so the job runs
            // again.
            UserService service = instance;
            if (service == null) {
                throw new IllegalStateException("UserService not created yet");
            }
            // A one-slot array, because the anonymous callback cannot assign a local but can write
            // an element.
            final Throwable[] failure = new Throwable[1];
            Promise<Void, Throwable, Void> promise = service.<Void>request(Request.Method.POST, url, VOID_TYPE, JsonParser.parseString(json)).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    failure[0] = result;
                }
            });
            // Blocks this job thread until the request settles, so onRun ends only with the
            // outcome known.
            promise.waitSafely();
            if (failure[0] != null) {
                // Rethrown so the job manager sees the failure and consults
                // shouldReRunOnThrowable.
                throw failure[0];
            }
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // Only a VolleyError with an HTTP response is judged by status; timeouts and errors
            // without a response are retried.
            if (throwable instanceof VolleyError && ((VolleyError) throwable).networkResponse != null) {
                int status = ((VolleyError) throwable).networkResponse.statusCode;
                // Example: 404 returns false and the job is dropped; 503 returns true and it runs
                // again.
                return status < 400 || status >= 500;
            }
            return true;
        }
    }

    //endregion
}
