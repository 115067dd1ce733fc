/*
 * Routes the app between screens: builds intents and fragments, attaches entities as JSON keyed
 * mostly by class name, and launches them through a helper that records the calling class.
 * Builders that need server data return jdeferred promises, so start methods chain the lookup and
 * pass failures to errorService. At launch, getHomeIntent tracks the inbound link, then checks
 * policy, update, magic-link login and token refresh before routeLogged or routeUnLogged picks the
 * screen. Links match server web-view paths first, then the lazily built urlPatterns map, and
 * getRoutedIntent fills the chosen screen's extras. onActivityResult settles the promises that
 * runningDeferreds holds per request code.
 */
package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.DealDetailActivity;
import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.activities.UpdateActivity;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.UpdateService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.payments.android.activity.NewCardLocationFragment;
import com.vellevo.payments.android.activity.OrderCreator;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.AbstractDrawerActivity;
import com.vellevo.recarga.activity.AcceptPolicyActivity;
import com.vellevo.recarga.activity.AddressBookActivity;
import com.vellevo.recarga.activity.AlternativePaymentsActivity;
import com.vellevo.recarga.activity.CoinMachineActivity;
import com.vellevo.recarga.activity.CreditCardActivity;
import com.vellevo.recarga.activity.CreditRequestActivity;
import com.vellevo.recarga.activity.CrossSellsActivity;
import com.vellevo.recarga.activity.DirectLoginActivity;
import com.vellevo.recarga.activity.FreeTopupReceiptActivity;
import com.vellevo.recarga.activity.HomeActivity;
import com.vellevo.recarga.activity.HomeFragment;
import com.vellevo.recarga.activity.IdentifyActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsFragment;
import com.vellevo.recarga.activity.IntermediateFAQActivity;
import com.vellevo.recarga.activity.IntermediateHelpActivity;
import com.vellevo.recarga.activity.IntermediateHelpFragment;
import com.vellevo.recarga.activity.IntlProvidersActivity;
import com.vellevo.recarga.activity.LoginActivity;
import com.vellevo.recarga.activity.LoginRegisteredUserActivity;
import com.vellevo.recarga.activity.MyCardsActivity;
import com.vellevo.recarga.activity.MyCardsFragment;
import com.vellevo.recarga.activity.MyCreditCardActivity;
import com.vellevo.recarga.activity.MyWalletActivity;
import com.vellevo.recarga.activity.MyWalletFragment;
import com.vellevo.recarga.activity.NewPhoneActivity;
import com.vellevo.recarga.activity.NotificationsActivity;
import com.vellevo.recarga.activity.NotificationsFragment;
import com.vellevo.recarga.activity.NotificationsSettingsActivity;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.OfflineActivity;
import com.vellevo.recarga.activity.OfflinePaymentConfirmationActivity;
import com.vellevo.recarga.activity.OfflinePaymentFormActivity;
import com.vellevo.recarga.activity.OfflinePaymentInstructionsActivity;
import com.vellevo.recarga.activity.OfflinePaymentIntermediariesActivity;
import com.vellevo.recarga.activity.OfflinePaymentMethodsActivity;
import com.vellevo.recarga.activity.OrderDetailActivity;
import com.vellevo.recarga.activity.OrdersActivity;
import com.vellevo.recarga.activity.OrdersFragment;
import com.vellevo.recarga.activity.PINActivity;
import com.vellevo.recarga.activity.PINStateActivity;
import com.vellevo.recarga.activity.PaymentMethodsActivity;
import com.vellevo.recarga.activity.PendingOfflinePaymentsActivity;
import com.vellevo.recarga.activity.PhoneActivity;
import com.vellevo.recarga.activity.PhoneFragment;
import com.vellevo.recarga.activity.PhoneRetryActivity;
import com.vellevo.recarga.activity.PricesActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpsActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpsActivityNoDrawer;
import com.vellevo.recarga.activity.ProgrammedTopUpsFragment;
import com.vellevo.recarga.activity.ProvidersActivity;
import com.vellevo.recarga.activity.RecargaProOfferActivity;
import com.vellevo.recarga.activity.ReceiptActivity;
import com.vellevo.recarga.activity.ReceiptProductsFragment;
import com.vellevo.recarga.activity.RechargeActivity;
import com.vellevo.recarga.activity.RechargeTabsFragment;
import com.vellevo.recarga.activity.RecoverAccountActivity;
import com.vellevo.recarga.activity.ReferralsActivity;
import com.vellevo.recarga.activity.ReferralsFragment;
import com.vellevo.recarga.activity.ResponseCreditRequestActivity;
import com.vellevo.recarga.activity.SettingsActivity;
import com.vellevo.recarga.activity.SettingsFragment;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.activity.SubscriptionActivity;
import com.vellevo.recarga.activity.SubscriptionsActivity;
import com.vellevo.recarga.activity.SubscriptionsFragment;
import com.vellevo.recarga.activity.SupportedUtilitiesActivity;
import com.vellevo.recarga.activity.TransportAddCardActivity;
import com.vellevo.recarga.activity.TransportCardsActivity;
import com.vellevo.recarga.activity.TransportInterstitialActivity;
import com.vellevo.recarga.activity.TransportRechargeActivity;
import com.vellevo.recarga.activity.TransportRechargeAmountActivity;
import com.vellevo.recarga.activity.UserProfileActivity;
import com.vellevo.recarga.activity.UtilitiesInterstitialActivity;
import com.vellevo.recarga.activity.UtilitiesPaymentMethodsActivity;
import com.vellevo.recarga.activity.UtilitiesReceiptFragment;
import com.vellevo.recarga.activity.UtilitiesWaitingListActivity;
import com.vellevo.recarga.activity.UtilityActivity;
import com.vellevo.recarga.activity.UtilityConfirmationActivity;
import com.vellevo.recarga.activity.UtilityReminderActivity;
import com.vellevo.recarga.activity.UtilityReminderEditFragment;
import com.vellevo.recarga.activity.VerifyBySofDescriptorActivity;
import com.vellevo.recarga.activity.VerifyCardActivity;
import com.vellevo.recarga.activity.VerifyCardConfirmationActivity;
import com.vellevo.recarga.activity.VerifyPhoneActivity;
import com.vellevo.recarga.activity.WalkthroughActivity;
import com.vellevo.recarga.activity.WebViewActivity;
import com.vellevo.recarga.activity.WinCreditBlockerActivity;
import com.vellevo.recarga.activity.WinCreditDetail2Fragment;
import com.vellevo.recarga.activity.WinCreditDetailActivity;
import com.vellevo.recarga.activity.WinCreditDetailActivityNoDrawer;
import com.vellevo.recarga.activity.WinCreditDetailFragment;
import com.vellevo.recarga.activity.WinCreditSmsActivity;
import com.vellevo.recarga.activity.WinCreditTabsFragment;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.CardId;
import com.vellevo.recarga.entities.CoinMachine;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.CreditRequest;
import com.vellevo.recarga.entities.FinancialIntermediary;
import com.vellevo.recarga.entities.FinancialIntermediaryInfo;
import com.vellevo.recarga.entities.FreeTopupProgress;
import com.vellevo.recarga.entities.FreeTopupReceipt;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewCreditCard;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.NewReferralTracking;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Notification;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.entities.OfflinePreferences;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.PreRegisteredProfile;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.PriceGroup;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.entities.SupportedUtilities;
import com.vellevo.recarga.entities.Tip;
import com.vellevo.recarga.entities.TransportCard;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.entities.UserProfile;
import com.vellevo.recarga.entities.Utility;
import com.vellevo.recarga.entities.UtilityInfo;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.entities.WaitingList;
import com.vellevo.recarga.entities.WalkthroughScreen;
import com.vellevo.recarga.facebook.FacebookHelper;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.FormatUtils;
import com.vellevo.recarga.util.HelpshiftWrapper;
import com.vellevo.recarga.util.SharedUri;
import com.vellevo.recarga.util.Utils;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailFilter;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.Promise.State;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterDeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

/**
 * Class responsible for transitions between activities
 *
 * Builds intents for the app's screens and starts them, carrying entities as JSON extras; methods
 * returning a promise let callers chain on the intent or on failure.
 *
 * Builds and starts the app's screen intents and fragments, serializing entities into extras
 * through preferencesService.
 */
@Singleton
public class RouterService {

    /**
     * Holds the same text as the literal key that the private startActivity helper writes.
     * Renaming one without the other would stop receivers that read this constant from finding the
     * launching class.
     */
    public static final String CALLING_ACTIVITY = "com.vellevo.recarga.activity.CALLING_ACTIVITY";
    /**
     * Same text as the literal that checkStateAndStartActivity writes for the class that asked for
     * a login-guarded screen. getDefaultRoutedIntent strips this key so the routed screen does not
     * inherit it.
     */
    public static final String EXTRA_PARENT_ROUTE_ACTIVITY = "com.vellevo.recarga.activity.PARENT_ROUTE_ACTIVITY";
    /**
     * Same text as the literal key that getDefaultRoutedIntent reads and
     * checkStateAndStartActivity writes. It names the class to open after login or from a
     * notification, and it is honoured only for classes on the ROUTED_ACTIVITIES list.
     */
    public static final String EXTRA_ROUTE_ACTIVITY = "com.vellevo.recarga.activity.ROUTE_ACTIVITY";
    // The screens that the app's own notifications and login detour name under EXTRA_ROUTE_ACTIVITY;
    // the exported splash hands that extra on, so no other class is started from it.
    private static final List<String> ROUTED_ACTIVITIES = Arrays.asList(HomeActivity.class.getName(),
            ProgrammedTopUpActivity.class.getName(), WinCreditDetailActivity.class.getName(),
            MyWalletActivity.class.getName(), IdentifyActivity.class.getName(),
            VerifyBySofDescriptorActivity.class.getName(), VerifyCardActivity.class.getName(),
            VerifyCardConfirmationActivity.class.getName(), ShoppingCartActivity.class.getName(),
            PaymentMethodsActivity.class.getName());
    /**
     * Same text as the literal that routeLogged reads from the launching intent. A value equal to
     * Notification.Type.RECHARGE sends a logged user to the recharge start screen instead of home.
     */
    public static final String EXTRA_NOTIFICATION_TYPE = "com.vellevo.recarga.activity.NOTIFICATION_TYPE";
    /**
     * Key for the marshalled bytes of the last intent, which startActivities stores in the first
     * intent on platforms where it does not build a task stack. prepareInitialIntent and
     * getDefaultRoutedIntent remove this key when they copy the caller's extras onward.
     */
    public static final String EXTRA_SERIALIZED_INTENT = "com.vellevo.recarga.activity.EXTRA_SERIALIZED_INTENT";
    private static final String URL_KEEP_STACK_PARAM = "keepstack";
    /**
     * Also shared by name so other code can match the card-verification path without repeating the
     * expression.
     */
    private static final Pattern VERIFY_CARDS_PATTERN = Pattern.compile("/verify_cards.*");
    /**
     * Passed to Utils.preloadImage for every URL that loadImages preloads, covering provider
     * logos, tip images and app offer creatives.
     */
    @Inject
    protected ImageLoader imageLoader;
    /**
     * Runs the background logout task and joins the offline-options and general-context loads in
     * startOfflinePricesActivity. It is also handed to SharedUri when a short shared link is
     * expanded.
     */
    @Inject
    AndroidDeferredManager deferredManager;
    /**
     * Fallback used by ensureContext when a caller passes a null context.
     */
    @Inject
    Context applicationContext;
    /**
     * Turns the cell number, country code and label from a topup link into a NewPhone inside
     * getRoutedIntent.
     */
    @Inject
    PhoneNumberService phoneNumberService;
    /**
     * Records a phone for which getCardIdFromCellNumber found no card id, and a provider that was
     * picked automatically for a requested card.
     */
    @Inject
    RecargaEventsService eventsService;
    /**
     * Link path patterns per screen class. It stays null until getUrlPatterns first runs and is
     * then reused, and getRecargaUriIntent tries its entries in iteration order.
     */
    private Map<Class<? extends Activity>, Pattern> urlPatterns;
    /**
     * One pending deferred per request code. A second startActivityForResult with the same code
     * replaces the earlier entry, which then never settles.
     */
    private Map<Integer, DeferredObject<Intent, Throwable, Void>> runningDeferreds = new HashMap<Integer, DeferredObject<Intent, Throwable, Void>>();

    /**
     * Set once by the constructor and shared by every call on this singleton.
     */
    private final AuthenticationService authenticationService;
    private final ErrorService errorService;
    private final UserService userService;
    private final ContextService contextService;
    private final UiLifecycleHelper uiLifecycleHelper;
    private final UpdateService updateService;
    private final PreferencesService preferencesService;
    private final TrackingService trackingService;
    private final ShareService shareService;
    private final NetworkHealthService networkHealthService;

    /**
     * Only stores its arguments. The field-injected members above are filled by the injector after
     * construction, so they must not be used from here.
     */
    @Inject
    RouterService(AuthenticationService authenticationService,
                  ErrorService errorService,
                  UserService userService,
                  ContextService contextService,
                  UiLifecycleHelper uiLifecycleHelper,
                  UpdateService updateService,
                  PreferencesService preferencesService,
                  TrackingService trackingService,
                  ShareService shareService, NetworkHealthService networkHealthService) {
        this.authenticationService = authenticationService;
        this.errorService = errorService;
        this.userService = userService;
        this.contextService = contextService;
        this.uiLifecycleHelper = uiLifecycleHelper;
        this.updateService = updateService;
        this.preferencesService = preferencesService;
        this.trackingService = trackingService;
        this.shareService = shareService;
        this.networkHealthService = networkHealthService;
    }

    /**
     * Recognises the app's own links. A link on one of the two tracker hosts is first replaced by
     * its non-empty r parameter. The result counts when its host is either app domain or a
     * subdomain of one, when its scheme is recarga or recargapay, or when it has neither scheme
     * nor host, as a bare path such as /topup/prices does. Reassigning the parameter changes only
     * the local reference.
     */
    public static boolean isRecargaUri(Uri to) {
        // Only these two exact hosts are unwrapped here.
        if (to.getHost() != null && (to.getHost().equals("tk.appvendor.example") || to.getHost().equals("tk.appvendorpay.example"))) {
            String redirectUlr = to.getQueryParameter("r");
            if (!TextUtils.isEmpty(redirectUlr)) {
                to = Uri.parse(redirectUlr);
            }
        }
        // The tracker hosts are themselves subdomains of the two app domains, so a tracker link
        // whose r parameter is empty still counts as an app link through the isHostOf test.
        return (to.getHost() != null && (isHostOf(to.getHost(), "appvendor.example") || isHostOf(to.getHost(), "appvendorpay.example"))) ||
                (to.getScheme() != null && (to.getScheme().equals("recarga") || to.getScheme().equals("recargapay"))) || (to.getScheme() == null && to.getHost() == null);
    }

    private static boolean isHostOf(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Logs out in three steps that run in order: the authentication logout on a background task,
     * then a cache clear, then the home route. Each step starts only after the previous one
     * resolves. A failure at any step is handed to errorService and also rejects the returned
     * promise.
     */
    public Promise<Intent, Throwable, Void> logout(final Activity activity) {
        return deferredManager.when(new DeferredAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackgroundSafe(Void[] params) throws Exception {
                // Runs inside the DeferredAsyncTask, so it does not run on the UI thread.
                authenticationService.logout(activity);
                return null;
            }
        }).then(new DonePipe<Void, Intent, Throwable, Void>() {
            @Override
            public Promise<Intent, Throwable, Void> pipeDone(Void result) {
                return userService.clearCache().then(new DonePipe<Void, Intent, Throwable, Void>() {
                    @Override
                    public Promise<Intent, Throwable, Void> pipeDone(Void result) {
                        // Starts a fresh home route. With the user now logged out, getHomeIntent
                        // reaches routeUnLogged's login decision.
                        return startHomeActivity(activity);
                    }
                });
            }
        }).fail(errorService);
    }

    /**
     * Uses splash false, so routeLogged skips its prefetch and a routing failure rejects instead
     * of falling back to home.
     */
    public Promise<Intent, Throwable, Void> startHomeActivity(final Activity activity) {
        return startHomeActivity(activity, false);
    }

    /**
     * Progress starts before the home route is worked out and is stopped on both outcomes. A
     * resolved null intent stops progress without starting anything. An error is shown through
     * errorService and passed on as the rejection.
     */
    public Promise<Intent, Throwable, Void> startHomeActivity(final Activity activity, boolean splash) {
        uiLifecycleHelper.startProgress();
        return getHomeIntent(activity, splash).then(new DoneFilter<Intent, Intent>() {
            @Override
            public Intent filterDone(Intent intent) {
                uiLifecycleHelper.stopProgress();
                if (intent != null)
                    startHomeActivity(activity, intent);
                return intent;
            }
        }, new FailFilter<Throwable, Throwable>() {
            @Override
            public Throwable filterFail(Throwable error) {
                uiLifecycleHelper.stopProgress();
                errorService.onError(error);
                return error;
            }
        });
    }

    public void startTestHomeActivity(Activity activity) {

    }

    /**
     * Launches the given intents as a task rooted at a home-style screen, then marks this activity
     * RESULT_OK and finishes it. A HomeActivity is put in front unless the first intent is already
     * HomeActivity or carries CLEAR_TOP. For example, startWalletWebviewActivity passes a
     * payment-methods intent without CLEAR_TOP and a web view intent, which gives Home, payment
     * methods and web view. Callers must pass at least one intent, because intents[0] is read.
     */
    public void startHomeActivity(Activity activity, Intent... intents) {
        List<Intent> stack = new ArrayList<>();
        // A null array also takes this branch, so home is then launched alone.
        if (intents == null || (!(intents[0].getComponent().getClassName().equals(HomeActivity.class.getName())) && ((intents[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0))) {
            Intent homeIntent = new Intent(activity, HomeActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stack.add(homeIntent);
        } else if (intents[0].getComponent().getClassName().equals(HomeActivity.class.getName())) {
            // An explicit HomeActivity first intent becomes the task root with NEW_TASK and
            // CLEAR_TOP instead of gaining a second home in front.
            intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intents[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (intents != null)
            Collections.addAll(stack, intents);
        // The first intent is replaced by a main-activity intent for the same component, keeping its extras
        ComponentName component = stack.get(0).getComponent();
        Bundle extras = stack.get(0).getExtras();
        // makeMainActivity builds a launcher-style intent for the component, and only the
        // component and extras of the first entry carry over into it.
        Intent homeIntent2 = IntentCompat.makeMainActivity(component);
        if (extras != null)
            homeIntent2.putExtras(extras);
        stack.set(0, homeIntent2);
        // A single intent goes through the stamping helper. Two or more go through
        // startActivities, which stamps the calling class only on its old-platform path.
        if (stack.size() == 1)
            startActivity(activity, stack.get(0));
        else
            startActivities(activity, stack.toArray(new Intent[stack.size()]));
        // Set before finish so that a caller which started this activity for a result receives
        // RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }


    /**
     * Starts several intents as one back stack. Before Honeycomb and on API 19 it does not use
     * TaskStackBuilder. If the second intent is the walkthrough, only that one starts; otherwise
     * the last intent is parcelled into the first and only the first starts. Middle intents, such
     * as the cards screen in the transport stack, are then not launched. That path expects at
     * least two intents, and the shown callers pass two or three.
     */
    private void startActivities(Activity activity, Intent[] intents) {
        int v = Build.VERSION.SDK_INT;
        // v == 19 sends API level 19 down the single-launch path together with pre-Honeycomb
        // devices.
        if (!Utils.hasHoneycomb() || v == 19) {
            // Without a task stack, the last intent travels serialized inside the first one
            if (intents.length > 1) {
                if (intents[1].getComponent().getClassName().contains(WalkthroughActivity.class.getName())) {
                    startActivity(activity, intents[1]);
                } else {
                    Intent target = intents[0];
                    Parcel parcel = Parcel.obtain();
                    // The final intent of the array is written, not the second. For Home, Cards
                    // and Products, the products intent rides inside the home intent.
                    intents[intents.length - 1].writeToParcel(parcel, 0);
                    target.putExtra(EXTRA_SERIALIZED_INTENT, parcel.marshall());
                    startActivity(activity, target);
                }
            }

        } else {
            try {
                // Intents are added in array order, so the last one is on top and back walks down
                // toward the first.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
                for (Intent intent : intents) {
                    stackBuilder.addNextIntent(intent);
                }
                stackBuilder.startActivities();
            } catch (Exception ex) {
                // If the stack launch throws, only the topmost intent is started, through the
                // stamping helper. A single-intent array starts nothing on this fallback.
                if (intents.length > 1)
                    startActivity(activity, intents[intents.length - 1]);
            }
        }
    }

    /**
     * Defaults keepBackStack to false.
     */
    public void startRechargeStartActivity(final Activity activity) {
        startRechargeStartActivity(activity, false);
    }

    /**
     * Bonus and self-wallet-credit modes drop to DEFAULT before the phones load, so a plain
     * recharge does not inherit them, and other modes stay. Progress starts here and is stopped
     * only on failure, so on success it is still running when the screen starts.
     */
    public void startRechargeStartActivity(final Activity activity, final boolean keepBackStack) {
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.BONUS ||
                preferencesService.getTopupMode() == PreferencesService.TopupMode.SELF_WALLET_CREDIT) {
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        }
        uiLifecycleHelper.startProgress();
        getRechargeStartIntent(activity).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                // The same literal key is set to true by startPhoneActivity and
                // startIntlRechargeActivity, and here it carries the caller's choice.
                result.putExtra("com.vellevo.recarga.KeepBackStack", keepBackStack);
                startActivity(activity, result);
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });
    }

    /**
     * Resets the same modes as startRechargeStartActivity, but this path opens the international
     * providers screen, with KeepBackStack true, once the phone list has loaded.
     */
    public void startIntlRechargeActivity(final Activity activity) {
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.BONUS ||
                preferencesService.getTopupMode() == PreferencesService.TopupMode.SELF_WALLET_CREDIT) {
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        }
        uiLifecycleHelper.startProgress();
        getIntlRechargeStartIntent(activity).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                result.putExtra("com.vellevo.recarga.KeepBackStack", true);
                startActivity(activity, result);
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });
    }

    /**
     * Loads phones with LOCAL_XOR_REMOTE and the extra true flag, then lets the synchronous
     * overload choose between the phone-entry and recharge screens.
     */
    private Promise<Intent, Throwable, Void> getRechargeStartIntent(final Activity activity) {
        return userService.getPhones(AbstractService.Strategy.LOCAL_XOR_REMOTE, true).then(new DoneFilter<List<Phone>, Intent>() {
            @Override
            public Intent filterDone(final List<Phone> result) {
                return getRechargeStartIntent(activity, result);
            }
        });
    }

    /**
     * Waits for the same phone load as the domestic path before building the international
     * providers intent with CLEAR_TOP. A failed phone load rejects, and no intent is built.
     */
    private Promise<Intent, Throwable, Void> getIntlRechargeStartIntent(final Activity activity) {
        return userService.getPhones(AbstractService.Strategy.LOCAL_XOR_REMOTE, true).then(new DoneFilter<List<Phone>, Intent>() {
            @Override
            public Intent filterDone(final List<Phone> result) {
                return getIntlRechargeIntent(activity, true);
            }
        });
    }

    /**
     * Clears OFFLINE mode so a new recharge starts online. A null or empty phone list opens the
     * phone-entry screen chosen by getPhoneIntent, and any saved phone opens the recharge screen
     * without CLEAR_TOP. routeLogged reuses this choice for RECHARGE notifications.
     */
    private Intent getRechargeStartIntent(final Activity activity, List<Phone> result) {
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.OFFLINE)
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        if (result == null || result.isEmpty()) {
            return getPhoneIntent(activity);
        } else {
            return getRechargeIntent(activity, false);
        }
    }

    /**
     * Until the transport interstitial has been seen, that screen opens with no card lookup. After
     * that the cards load with LOCAL_OR_REMOTE. With no card the add-card screen opens with no
     * action and a count of 0, and with any card the cards list opens. Every branch adds
     * CLEAR_TOP, so activities above an existing instance of the target are dropped.
     */
    private Promise<Intent, Throwable, Void> getTransportRechargeIntent(final Activity activity) {
        if (preferencesService.hasSeenTransportInterstitial()) {
            return userService.getTransportCards(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneFilter<List<TransportCard>, Intent>() {
                @Override
                public Intent filterDone(final List<TransportCard> cards) {
                    Intent intent;
                    if (cards == null || cards.isEmpty()) {
                        intent = getTransportAddCardIntent(activity, null, 0);
                    } else {
                        intent = getTransportCardsIntent(activity);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    return intent;
                }
            });
        } else {
            Intent intent = new Intent(activity, TransportInterstitialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return new DeferredObject<Intent, Throwable, Void>().resolve(intent);
        }
    }

    /**
     * Starts progress and does not stop it on success. The intent goes through
     * activity.startActivity, so no calling-class extra is added. A failed card load is handed to
     * errorService.
     */
    public void startTransportRechargeActivity(final Activity activity) {
        uiLifecycleHelper.startProgress();
        getTransportRechargeIntent(activity).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                activity.startActivity(result);
            }
        }, errorService);
    }

    /**
     * With startFlow false, the products screen opens on top of a rebuilt Home, transport cards
     * and products stack, so back leads through the cards list to home. With true it opens over
     * the current screen. The products list goes in as a typed extra rather than as JSON. Progress
     * is started here and not stopped.
     */
    public void startTransportProductsActivity(final Activity activity, TransportProductsList products, boolean startFlow) {
        uiLifecycleHelper.startProgress();

        Intent productsActivity = new Intent(activity, TransportRechargeActivity.class);
        productsActivity.putExtra("productsList", products);

        if (!startFlow) {
            Intent homeActivity = resolveInitialIntentFor(activity, HomeActivity.class);
            Intent transportCardsActivity = getTransportCardsIntent(activity);
            startActivities(activity, new Intent[]{homeActivity, transportCardsActivity, productsActivity});
        } else {
            activity.startActivity(productsActivity);
        }
    }

    /**
     * Sets AmountTypeMoney to true. The trips variant below opens the same screen without that
     * key, so the screen tells the two modes apart by whether the extra is present.
     */
    public void startTransportRechargeAmountActivity(final Activity activity, int transportCardId, TransportProduct transportProduct) {
        Intent intent = new Intent(activity, TransportRechargeAmountActivity.class);
        intent.putExtra("AmountTypeMoney", true);
        intent.putExtra("TransportCard", transportCardId);
        intent.putExtra("TransportProduct", transportProduct);
        activity.startActivity(intent);
    }

    public void startTransportRechargeTripsActivity(final Activity activity, int transportCardId, TransportProduct transportProduct) {
        Intent intent = new Intent(activity, TransportRechargeAmountActivity.class);
        intent.putExtra("TransportCard", transportCardId);
        intent.putExtra("TransportProduct", transportProduct);
        activity.startActivity(intent);
    }

    /**
     * Keeps the caller's action and card count, unlike the overload below, which passes no action
     * and a count of 0.
     */
    public void startTransportAddCardActivity(final Activity activity, String action, int cardsCount) {
        uiLifecycleHelper.startProgress();
        activity.startActivity(getTransportAddCardIntent(activity, action, cardsCount));
    }

    public void startTransportAddCardActivity(final Activity activity) {
        uiLifecycleHelper.startProgress();
        activity.startActivity(getTransportAddCardIntent(activity, null, 0));
    }

    /**
     * A null action leaves the intent's action unset.
     */
    private Intent getTransportAddCardIntent(final Activity activity, String action, int cardsCount) {
        Intent intent = new Intent(activity, TransportAddCardActivity.class);
        if (action != null)
            intent.setAction(action);
        intent.putExtra("cardsCount", cardsCount);
        return intent;
    }

    /**
     * Carries no extras or flags. getTransportRechargeIntent adds CLEAR_TOP itself.
     */
    public Intent getTransportCardsIntent(final Activity activity) {
        return new Intent(activity, TransportCardsActivity.class);
    }

    public void startOfflineActivity(final Activity activity) {
        startActivity(activity, new Intent(activity, OfflineActivity.class));
    }

    /**
     * Opens the phone-entry screen chosen by the A/B tests and marks it KeepBackStack true.
     */
    public void startPhoneActivity(final Activity activity, NewPhone newPhone) {
        Intent intent = getPhoneIntent(activity, newPhone);
        intent.putExtra("com.vellevo.recarga.KeepBackStack", true);
        startActivity(activity, intent);
    }

    public Intent getPhoneIntent(Activity activity) {
        return getPhoneIntent(activity, null);
    }

    public Intent getPhoneIntent(Activity activity, NewPhone newPhone) {
        return getPhoneIntent(activity, newPhone, false);
    }

    /**
     * Picks the phone screen by A/B test, with RechargeNewSearch checked first. With it on, a call
     * with no phone and notSaved false opens the recharge screen, and any other call opens
     * NewPhoneActivity. With only RechargeTabs on, the tabs recharge screen opens, and a given
     * phone or notSaved selects START_PAGE 1. With neither test on, PhoneActivity opens. A given
     * phone is added as JSON on whichever screen was chosen.
     */
    private Intent getPhoneIntent(Activity activity, NewPhone newPhone, boolean notSaved) {
        Intent intent;
        if (preferencesService.abTest("RechargeNewSearch")) {
            if (newPhone == null && !notSaved) {
                intent = getRechargeIntent(activity, false);
            } else {
                intent = new Intent(activity, NewPhoneActivity.class);
            }
        } else if (preferencesService.abTest("RechargeTabs")) {
            intent = getRechargeTabsIntent(activity);
            if (newPhone != null || notSaved) {
                intent.putExtra(RechargeTabsFragment.START_PAGE, 1);
            }
        } else {
            intent = new Intent(activity, PhoneActivity.class);
        }
        if (newPhone != null)
            intent.putExtra(PhoneFragment.NEW_PHONE, preferencesService.toJson(newPhone));
        return intent;
    }

    public void startRechargeActivity(Activity activity) {
        startRechargeActivity(activity, false);
    }

    public void startRechargeActivity(Activity activity, boolean clearTop) {
        startActivity(activity, getRechargeIntent(activity, clearTop));
    }

    /**
     * Tabs replace the plain recharge screen only when RechargeTabs is on and RechargeNewSearch is
     * off. clearTop adds CLEAR_TOP to either form.
     */
    private Intent getRechargeIntent(Activity activity, boolean clearTop) {
        Intent intent = new Intent(activity, RechargeActivity.class);
        if (preferencesService.abTest("RechargeTabs") && !preferencesService.abTest("RechargeNewSearch"))
            intent = getRechargeTabsIntent(activity);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    /**
     * International recharge opens the providers list, and no A/B test applies.
     */
    private Intent getIntlRechargeIntent(Activity activity, boolean clearTop) {
        Intent intent = new Intent(activity, IntlProvidersActivity.class);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    /**
     * Uses the same RechargeActivity class as the plain screen. The tabs layout is requested only
     * through the boolean extra.
     */
    private Intent getRechargeTabsIntent(Activity context) {
        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra("com.vellevo.recarga.RechargeTabs", true);
        return intent;
    }

    /**
     * The card travels as JSON, and the launch goes through checkStateAndStartActivity. A
     * logged-out user is therefore sent to the login route, with this screen remembered as the
     * destination. The verify and confirmation starters below follow the same pattern.
     */
    public void startIdentifyActivity(Activity activity, CreditCard creditCard) {
        Intent intent = new Intent(activity, IdentifyActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        checkStateAndStartActivity(activity, intent);
    }

    /**
     * Order overloads read getCreditCard() from the order, so the order must be non-null. The
     * screen receives both that card and the whole order.
     */
    public void startIdentifyActivity(Activity activity, Order order) {
        Intent intent = new Intent(activity, IdentifyActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(order.getCreditCard()));
        intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
        checkStateAndStartActivity(activity, intent);
    }

    public void startVerifyBySoftDescriptorActivity(Activity activity, CreditCard creditCard) {
        Intent intent = new Intent(activity, VerifyBySofDescriptorActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        checkStateAndStartActivity(activity, intent);
    }

    public void startVerifyBySoftDescriptorActivity(Activity activity, Order order) {
        Intent intent = new Intent(activity, VerifyBySofDescriptorActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(order.getCreditCard()));
        intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
        checkStateAndStartActivity(activity, intent);
    }

    public void startVerifyCardActivity(Activity activity, CreditCard creditCard) {
        Intent intent = new Intent(activity, VerifyCardActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        checkStateAndStartActivity(activity, intent);
    }

    public void startVerifyCardActivity(Activity activity, Order order) {
        Intent intent = new Intent(activity, VerifyCardActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(order.getCreditCard()));
        intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
        checkStateAndStartActivity(activity, intent);
    }

    public void startVerifyCardConfirmationActivity(Activity activity, CreditCard creditCard) {
        Intent intent = new Intent(activity, VerifyCardConfirmationActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        checkStateAndStartActivity(activity, intent);
    }

    public void startVerifyCardConfirmationActivity(Activity activity, Order order) {
        Intent intent = new Intent(activity, VerifyCardConfirmationActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(order.getCreditCard()));
        intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
        checkStateAndStartActivity(activity, intent);
    }

    /**
     * Opens the cart without a card, so no CLEAR_TOP and no Card extra are added.
     */
    public void startShoppingCartActivity(final Activity activity, ShoppingCart shoppingCart) {
        startShoppingCartActivity(activity, shoppingCart, null);
    }

    /**
     * The cart intent is already resolved, so the tips preload and the guarded launch happen in
     * the same callback. A failure of the intent promise is handed to errorService.
     */
    public void startShoppingCartActivity(final Activity activity, ShoppingCart shoppingCart, CreditCard creditCard) {
        getShoppingCartIntent(activity, shoppingCart, creditCard)
                .then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent result) {
                        // Tip images are handed to loadImages from index 0 while the cart screen
                        // starts; this runs alongside the launch and does not delay it.
                        contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
                            @Override
                            public void onDone(GeneralContext result) {
                                List<Tip> tips = result.getTips();
                                List<String> images = new ArrayList<String>();
                                for (Tip t : tips) {
                                    images.add(t.getImageUrl());
                                }
                                // The null check guards only the image loading; the activity is
                                // still passed on to checkStateAndStartActivity.
                                if (activity != null) {
                                    loadImages(images, 0, activity.getApplicationContext());
                                }
                            }
                        });

                        checkStateAndStartActivity(activity, result);
                    }
                }).fail(errorService);
    }

    public Promise<Intent, Throwable, Void> getShoppingCartIntent(Activity activity, ShoppingCart shoppingCart) {
        return getShoppingCartIntent(activity, shoppingCart, null);
    }

    public Promise<Intent, Throwable, Void> getShoppingCartIntent(final Activity activity, final ShoppingCart shoppingCart, CreditCard creditCard) {
        Intent intent = new Intent(activity, ShoppingCartActivity.class);

        // Objects travel as JSON extras keyed by their class name, so the receiving activity must
        // read them with the same key.
        intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));

        // When a card is passed, CLEAR_TOP drops activities above an existing ShoppingCartActivity
        // in the task rather than stacking a new one.
        if (creditCard != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(Card.class.getName(), preferencesService.toJson(creditCard.toCard()));
        }

        // Resolved at once so callers handle this intent the same way as the intents built after a
        // network call.
        return new DeferredObject<Intent, Throwable, Void>().resolve(intent);
    }

    /**
     * Starts through the stamping helper, without the login check that the cart starters use.
     */
    public void startPaymentMethodsActivity(Activity activity, ShoppingCart shoppingCart) {
        Intent intent = new Intent(activity, PaymentMethodsActivity.class);

        intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));

        startActivity(activity, intent);
    }

    /**
     * Passes no new card, so no CLEAR_TOP and no NewCreditCard extra are added.
     */
    public void startCreditCardActivity(Activity activity, ShoppingCart shoppingCart, String action) {
        startCreditCardActivity(activity, shoppingCart, null, action);
    }

    public void startCreditCardActivity(Activity activity, ShoppingCart shoppingCart, NewCreditCard newCreditCard, String action) {
        Intent intent;
        // The alternative payments screen is used only when every condition holds: the test is on,
        // the cart total is at least 0.1, the user is not a repeat user, the top-up mode is
        // DEFAULT and the caller is the shopping cart screen. Otherwise the card screen opens.
        if (preferencesService.abTest("AlternativePayments") && shoppingCart != null && shoppingCart.getTotalAmount() != null && shoppingCart.getTotalAmount().floatValue() >= 0.1 && !preferencesService.isRepeatUser() && preferencesService.getTopupMode().equals(PreferencesService.TopupMode.DEFAULT) && activity instanceof ShoppingCartActivity) {
            intent = new Intent(activity, AlternativePaymentsActivity.class);
        } else {
            intent = new Intent(activity, CreditCardActivity.class);
        }
        // The caller's action is set on either screen, even when it is null.
        intent.setAction(action);

        intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));

        // With a card to carry back, CLEAR_TOP drops activities above an existing instance of the
        // target in the task.
        if (newCreditCard != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(NewCreditCard.class.getName(), preferencesService.toJson(newCreditCard));
        }

        // The extra is set only when the test is on; when it is off the key is left out entirely
        // rather than set to false.
        if (preferencesService.abTest("DividePaymentFlow")) {
            intent.putExtra("DividePaymentFlow", true);
        }

        // Starts through the stamping helper, with no login check.
        startActivity(activity, intent);
    }

    public void startOffersActivity(Activity activity) {
        startActivity(activity, new Intent(activity, OffersActivity.class));
    }

    /**
     * Picks the screen shown after a purchase and hands it the order as JSON. Progress is started
     * before the choice and is not stopped here.
     */
    public void startReceiptActivity(final Activity activity, final Order order) {
        // The body runs at once through the direct onDone(null) call; its Boolean argument is
        // never read.
        new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                uiLifecycleHelper.startProgress();
                Intent intent;

                boolean hasProgTopUp = hasProgTopUp(order);
                OfflinePayment offlinePayment = order.getOfflinePayment();

                // Branch order matters: the programmed top-up offer wins, cross-sells are shown
                // only when there is no programmed top-up, and both are skipped once the order is
                // marked as shown. This branch requires the order to carry a shopping cart with a
                // new shopping cart and a credit card with an id.
                if (hasProgTopUp && !order.isProgTopUpShown()) {
                    intent = new Intent(activity, ProgrammedTopUpActivity.class);
                    intent.putExtra(ProgrammedTopUpActivity.SUGGESTED_CELL_NUMBER, order.getShoppingCart().getNewShoppingCart().getCellNumber());
                    // The card id must be non-null. Its string form is what the programmed top-up
                    // screen receives.
                    intent.putExtra(ProgrammedTopUpActivity.SUGGESTED_CREDIT_CARD_ID, order.getCreditCard().getId().toString());
                    intent.putExtra(ProgrammedTopUpActivity.HIDE_CELL_NUMBER, true);
                    intent.putExtra(ProgrammedTopUpActivity.HIDE_CREDIT_CARD, true);
                    intent.putExtra(ProgrammedTopUpActivity.IS_IN_BUY_FLOW, true);
                } else if (!hasProgTopUp && order.hasCrossSells() && !order.isProgTopUpShown()) {
                    intent = new Intent(activity, CrossSellsActivity.class);
                } else if (offlinePayment != null) {
                    if (offlinePayment.getNewOfflinePayment() == null) {
                        // offline payment without details -> must add payment method and reason
                        NewOfflinePayment newOfflinePayment = new NewOfflinePayment();
                        newOfflinePayment.setPaymentMethod("BOLETO_BANCARIO");
                        newOfflinePayment.setReason("SHOPPING");
                        offlinePayment.setNewOfflinePayment(newOfflinePayment);
                    }
                    // isNew is true here, and defaultBack and reviewOnly are false through the
                    // three-argument overload.
                    intent = getOfflineInstructionsIntent(activity, offlinePayment,true);
                } else {
                    intent = new Intent(activity, ReceiptActivity.class);
                }

                intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
                // The receipt-side screens are started with NEW_TASK and CLEAR_TOP whichever
                // branch was taken, and all of them get the order as JSON.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(activity, intent);
            }
        }.onDone(null);
    }

    private boolean hasProgTopUp(Order order) {
        // True only when the order's cross-sells name the "programmed-topup" special upsell; a
        // null order, null cross-sells or an empty upsell gives false.
        return !(order == null || order.getCrossSells() == null || TextUtils.isEmpty(order.getCrossSells().getSpecialUpsell())) && "programmed-topup".equals(order.getCrossSells().getSpecialUpsell());
    }

    /**
     * Defaults clearTop to false.
     */
    public void startMyCreditCardActivity(Activity activity, CreditCard creditCard) {
        startMyCreditCardActivity(activity, creditCard, false);
    }

    /**
     * With clearTop, activities above an existing card screen are dropped before the card is
     * shown.
     */
    public void startMyCreditCardActivity(Activity activity, CreditCard creditCard, boolean clearTop) {
        Intent intent = new Intent(activity, MyCreditCardActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(activity, intent);
    }

    /**
     * Passes no source, so the RafSource extra is absent.
     */
    public <T extends Activity> void startWinCreditActivity(Activity activity, Class<T> klass) {
        startWinCreditActivity(activity, null, klass);
    }

    /**
     * Uses the drawer-less detail screen and no source.
     */
    public void startWinCreditActivity(Activity activity) {
        startWinCreditActivity(activity, null, WinCreditDetailActivityNoDrawer.class);
    }

    public void startWinCreditActivity(Activity activity, String source) {
        startWinCreditActivity(activity, source, WinCreditDetailActivityNoDrawer.class);
    }

    /**
     * Loads the referral context with an empty argument before building the intent, so the screen
     * receives the context's page as RafVersion. A failed load is handed to errorService, and
     * nothing starts.
     */
    public <T extends Activity> void startWinCreditActivity(final Activity activity, final String source, final Class<T> klass) {
        userService.getRafContext("").then(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext result) {
                Intent intent = new Intent(activity, klass);
                intent.putExtra("com.vellevo.recarga.RafVersion", result.getPage());
                // The source extra is added only for a non-empty source, so a null or "" source
                // leaves the key absent.
                if (!TextUtils.isEmpty(source)) {
                    intent.putExtra("com.vellevo.recarga.RafSource", source);
                }
                startActivity(activity, intent);
            }
        }, errorService);
    }

    /**
     * Opens the wallet through the web-view gate with the web view allowed. On the first call the
     * wallet web page is shown over a Home and wallet stack, and later calls open the wallet
     * directly.
     */
    public <T extends Activity> void startMyWalletActivity(Activity activity) {
        Intent intent = new Intent(activity, MyWalletActivity.class);

        startWalletWebviewActivity(activity, intent, true);
    }

    public void startOrdersActivity(Activity activity) {
        startActivity(activity, new Intent(activity, OrdersActivity.class));
    }

    /**
     * Progress starts before the order is fetched; fetch failures go to errorService.
     */
    public void startOrderDetailActivity(final Activity activity, String orderId) {
        uiLifecycleHelper.startProgress();

        getOrderDetailIntent(activity, orderId).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                startActivity(activity, result);
            }
        }, errorService);
    }

    private Promise<Intent, Throwable, Void> getOrderDetailIntent(final Activity activity, String orderId) {
        return userService.getOrder(orderId).then(new DoneFilter<Order, Intent>() {
            @Override
            public Intent filterDone(Order order) {
                Intent intent = new Intent(activity, OrderDetailActivity.class);
                intent.putExtra(Order.class.getName(), preferencesService.toJson(order));

                return intent;
            }
        });
    }

    public void startMyCardsActivity(Activity activity) {
        startActivity(activity, new Intent(activity, MyCardsActivity.class));
    }

    /**
     * Defaults to the drawer-less list screen. goToScreen passes the drawer variant instead.
     */
    public void startProgrammedTopupsActivity(Activity activity) {
        startProgrammedTopupsActivity(activity, ProgrammedTopUpsActivityNoDrawer.class);
    }

    /**
     * Any activity class can be passed. It is started with no extras.
     */
    public <T extends Activity> void startProgrammedTopupsActivity(Activity activity, Class<T> klass) {
        startActivity(activity, new Intent(activity, klass));
    }

    /**
     * Progress starts before the price lookup and is not stopped here on either outcome. Failures
     * are passed to errorService.
     */
    public void startPricesActivity(final Activity activity, Phone phone) {
        uiLifecycleHelper.startProgress();

        getPricesIntent(activity, phone).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                startActivity(activity, result);
            }
        }, errorService);
    }

    public Promise<String, Throwable, Void> getOperatorId(final Phone phone) {
        // A known operator id is returned without a provider lookup.
        if (phone.getOperatorId() != null) {
            return new DeferredObject<String, Throwable, Void>().resolve(phone.getOperatorId());
        }

        return contextService.getProviders(phone.getCountryCode()).then(new DoneFilter<List<Provider>, String>() {
            @Override
            public String filterDone(List<Provider> result) {
                // Scans providers, price groups and prices in list order and returns the first
                // provider that holds a price whose id equals the phone's. Each price needs a
                // non-null id, because equals is called on it.
                for (Provider provider : result) {
                    for (PriceGroup priceGroup : provider.getPricesGroups()) {
                        for (Price price : priceGroup.getPrices()) {
                            if (price.getPriceId().equals(phone.getPriceId())) {
                                return provider.getId();
                            }
                        }
                    }
                }

                // No provider lists the phone's price id, so this resolves with null and the
                // caller gets no operator id.
                return null;
            }
        });
    }

    public Price getAutoSelectedPrice(List<Price> prices) {
        for (Price price : prices) {
            if (price.isAutoSelected()) {
                return price;
            }
        }
        // Falls back to the last price when none is flagged. For prices [10, 20, 30] with no flag
        // this returns 30. An empty list throws IndexOutOfBoundsException, so callers must pass at
        // least one price.
        return prices.get(prices.size() - 1);
    }

    public Promise<Price, Throwable, Void> getAutoSelectedPrice(final Phone phone) {
        Promise<Price, Throwable, Void> promise;
        // Exceptions thrown while building the lookup, such as a null phone or a failing
        // getProviders call, become a rejected promise instead of escaping to the caller.
        try {
            // Prices already on the phone are used with no provider call, and getAutoSelectedPrice
            // falls back to the last one when none is flagged.
            if (phone.getPrices() != null && !phone.getPrices().isEmpty()) {
                return new DeferredObject<Price, Throwable, Void>().resolve(getAutoSelectedPrice(phone.getPrices()));
            }

            promise = contextService.getProviders(phone.getCountryCode()).then(new DoneFilter<List<Provider>, Price>() {
                @Override
                public Price filterDone(List<Provider> result) {
                    for (Provider provider : result) {
                        for (PriceGroup priceGroup : provider.getPricesGroups()) {
                            for (Price price : priceGroup.getPrices()) {
                                if (price.getPriceId().equals(phone.getPriceId())) {
                                    // The matching provider's prices are reloaded for the phone's
                                    // area code before auto-selection, so the choice comes from
                                    // that area's list rather than from the group where the id was
                                    // found.
                                    List<Price> prices = contextService.getPrices(provider, phone.getAreaCode());
                                    return getAutoSelectedPrice(prices);
                                }
                            }
                        }
                    }
                    // No provider lists the phone's price id, so the promise resolves with null.
                    return null;
                }
            });
        } catch (Exception e) {
            promise = new DeferredObject<Price, Throwable, Void>().reject(e);
        }
        return promise;
    }

    public Promise<Intent, Throwable, Void> getPricesIntent(final Activity activity, final Phone phone) {
        Promise<Intent, Throwable, Void> promise;

        // Bonus top-up mode is checked before the coupon rule; both skip the price list and post a
        // cart directly, and only the fallback opens PricesActivity.
        if (preferencesService.isBonusTopupMode()) {
            // Bonus mode fills in the operator id, which may be null, and posts a cart for the
            // phone's current price. No price choice is shown, and the resulting cart screen is
            // returned.
            promise = getOperatorId(phone).then(new DonePipe<String, Intent, Throwable, Void>() {
                @Override
                public Promise<Intent, Throwable, Void> pipeDone(String result) {
                    // The looked-up operator id may be null when no provider lists the price.
                    phone.setOperatorId(result);

                    final NewShoppingCart newShoppingCart = NewShoppingCart.newInstance(phone);

                    return userService.postShoppingCart(newShoppingCart).then(new DonePipe<ShoppingCart, Intent, Throwable, Void>() {
                        @Override
                        public Promise<Intent, Throwable, Void> pipeDone(ShoppingCart result) {
                            return getShoppingCartIntent(activity, result);
                        }
                    });
                }
            });
        } else if (preferencesService.getCouponInfo() != null && preferencesService.getCouponInfo().isAutoSelectPrice()) {
            // Coupon auto-select path. With no chosen price it falls back to the prices screen for
            // the phone. Otherwise the chosen price id is written onto the caller's phone, and a
            // cart is posted with the stored discount coupon.
            promise = getAutoSelectedPrice(phone).then(new DonePipe<Price, Intent, Throwable, Void>() {
                @Override
                public Promise<Intent, Throwable, Void> pipeDone(final Price result) {
                    if (result == null) {
                        Intent intent = new Intent(activity, PricesActivity.class);
                        intent.putExtra(Phone.class.getName(), preferencesService.toJson(phone));
                        return new DeferredObject<Intent, Throwable, Void>().resolve(intent);
                    }
                    phone.setPriceId(result.getPriceId());

                    final NewShoppingCart newShoppingCart = NewShoppingCart.newInstance(phone);
                    newShoppingCart.setDiscountCoupon(preferencesService.getDiscountCoupon());

                    // A failed cart post is handed to Utils.checkDiscountCoupon with the cart that
                    // was sent. The returned promise still rejects with that error.
                    return userService.postShoppingCart(newShoppingCart).then(new DonePipe<ShoppingCart, Intent, Throwable, Void>() {
                        @Override
                        public Promise<Intent, Throwable, Void> pipeDone(ShoppingCart result) {
                            return getShoppingCartIntent(activity, result);
                        }
                    }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable error) {
                            Utils.checkDiscountCoupon(error, newShoppingCart, errorService, preferencesService, userService);
                        }
                    });
                }
            });
        } else {
            // Default path: the prices screen opens with the phone as JSON, and no server call is
            // made.
            Intent intent = new Intent(activity, PricesActivity.class);
            intent.putExtra(Phone.class.getName(), preferencesService.toJson(phone));

            promise = new DeferredObject<Intent, Throwable, Void>().resolve(intent);
        }

        return promise;
    }

    public Promise<Intent, Throwable, Void> getPricesIntent(final Activity activity, NewPhone newPhone, Provider provider) {
        Phone phone = getPhone(newPhone, provider);

        // A phone with no prices for its area code is rejected with a UserCanceledException
        // carrying the area-code-not-found message instead of opening the prices flow.
        if (phone.getPrices() != null && !phone.getPrices().isEmpty()) {
            return getPricesIntent(activity, phone);
        }

        return new DeferredObject<Intent, Throwable, Void>().reject(new UserCanceledException(activity.getString(com.vellevo.recarga.R.string.phone_area_code_not_found)));
    }

    /**
     * Same progress and error handling as the Phone overload, but the phone is first built from
     * the NewPhone and the provider, and a phone without area prices is rejected.
     */
    public void startPricesActivity(final Activity activity, NewPhone newPhone, Provider provider) {
        uiLifecycleHelper.startProgress();

        getPricesIntent(activity, newPhone, provider).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                startActivity(activity, result);
            }
        }, errorService);
    }

    public void startRequestCreditActivity(Activity activity) {
        startActivity(activity, new Intent(activity, CreditRequestActivity.class));
    }

    /**
     * Shows a dialog with the soon title and message and one OK button that dismisses it. No
     * screen starts.
     */
    public void startSendCreditActivity(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(com.vellevo.recarga.R.string.soon_title);
        builder.setMessage(com.vellevo.recarga.R.string.soon_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds a fresh Phone from the NewPhone and leaves the NewPhone unchanged. Prices, operator
     * name and operator id come from the provider.
     */
    private Phone getPhone(NewPhone newPhone, Provider provider) {
        Phone phone = new Phone();
        phone.setCountryCode(newPhone.getCountryCode());
        phone.setFormattedNumber(newPhone.getFormattedNumber());
        phone.setNumber(newPhone.getNumber());
        phone.setAreaCode(newPhone.getAreaCode());
        phone.setLabel(newPhone.getLabel());
        // Prices depend on the area code; an area code the provider has no prices for gives the
        // list checked by getPricesIntent.
        phone.setPrices(contextService.getPrices(provider, newPhone.getAreaCode()));
        phone.setSource(newPhone.getSource());
        phone.setOperator(provider.getName());
        // Operator name and id come from the chosen provider, so the bonus path in getPricesIntent
        // skips the provider lookup.
        phone.setOperatorId(provider.getId());
        return phone;
    }

    public final Promise<Void, Throwable, Void> startProvidersOrPricesActivity(final Activity activity, NewPhone newPhone) {
        return startProvidersOrPricesActivity(activity, newPhone, false);
    }

    /**
     * Starts progress, then launches the providers or prices screen. A failure stops progress and
     * passes the error on. Success leaves progress running and resolves with null.
     */
    public Promise<Void, Throwable, Void> startProvidersOrPricesActivity(final Activity activity, NewPhone newPhone, boolean isDirectSignUp) {
        uiLifecycleHelper.startProgress();

        return getProvidersOrPricesIntent(activity, newPhone, isDirectSignUp)
                .then(new DoneFilter<Intent, Void>() {
                    @Override
                    public Void filterDone(Intent result) {
                        startActivity(activity, result);

                        return null;
                    }
                }, new FailFilter<Throwable, Throwable>() {
                    @Override
                    public Throwable filterFail(Throwable result) {
                        uiLifecycleHelper.stopProgress();

                        return result;
                    }
                });
    }

    /**
     * Looks up the card id for the phone's number first. It then chooses between the providers and
     * prices screens, with that card as the provider to select.
     */
    public Promise<Intent, Throwable, Void> getProvidersOrPricesIntent(final Activity activity, final NewPhone newPhone, final boolean directSignUp) {
        return userService.getCardIdFromCellNumber(newPhone)
                .then(new DonePipe<CardId, Intent, Throwable, Void>() {
                    @Override
                    public Promise<Intent, Throwable, Void> pipeDone(CardId cardId) {
                        // A missing card id is only tracked; the flow still continues and the
                        // cardId is passed on as is, possibly null.
                        if (cardId == null || cardId.getCardId() == null) {
                            eventsService.trackGetCardIdFromCellNumberNegative(newPhone);
                        }

                        return getProvidersOrPricesIntent(activity, newPhone, directSignUp, cardId);
                    }
                });
    }

    /**
     * Resolves with the next screen's intent. When a card is requested and some provider offers
     * it, this is the prices screen for that provider. Otherwise it is the providers screen. The
     * DirectSignUp extra is added on both paths.
     */
    public Promise<Intent, Throwable, Void> getProvidersOrPricesIntent(final Activity activity, final NewPhone newPhone, final boolean directSignUp, final CardId providerToSelect) {
        // Settled from inside the provider callback below. The returned promise completes only
        // after providers load and, on the providers path, after logo preloading as well.
        final Deferred deferred = new DeferredObject<>();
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
        promise.always(new AlwaysCallback<List<Provider>, Throwable>() {
            @Override
            public void onAlways(Promise.State state, List<Provider> result, Throwable reject) {
                Provider provider = null;

                // Auto-selection needs both a loaded list and a card id on the phone. Otherwise
                // provider stays null and the providers screen is used.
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
                        // Both the tracking service and the events service record that the
                        // provider was picked for the user.
                        trackingService.event("Misc", "Provider", "Force");
                        eventsService.trackAutoSelectedProvider(newPhone, provider);
                    }
                }

                if (provider != null) {
                    // DirectSignUp is added after the prices intent resolves. A prices failure,
                    // such as no prices for the area code, rejects the returned promise.
                    getPricesIntent(activity, newPhone, provider).then(new DoneCallback<Intent>() {
                        @Override
                        public void onDone(Intent intent) {
                            if (directSignUp) {
                                intent.putExtra("DirectSignUp", true);
                            }
                            deferred.resolve(intent);
                        }
                    }, new FailCallback<Throwable>() {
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
                        loadProvidersImages(newPhone.getCountryCode()).always(new AlwaysCallback<MultipleResults, OneReject>() {
                            @Override
                            public void onAlways(Promise.State state, MultipleResults result, OneReject reject) {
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
    private Promise<MultipleResults, OneReject, MasterProgress> loadProvidersImages(String countryCode) {
        if (countryCode == null)
            countryCode = preferencesService.getCountryCode();

        // Fetches the provider list for the chosen country. A failed fetch rejects the preload,
        // and getProvidersOrPricesIntent still proceeds because it waits with always().
        Promise<List<Provider>, Throwable, Void> promise = contextService.getProviders(countryCode);

        return promise.then(new DonePipe<List<Provider>, MultipleResults, OneReject, MasterProgress>() {
            @Override
            public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(List<Provider> result) {
                List<String> logoUrls = new ArrayList<>(result.size());

                for (Provider provider : result)
                    if (provider.getLogoUrl() != null)
                        logoUrls.add(provider.getLogoUrl());

                return loadImages(logoUrls, 0);
            }
        });
    }

    /**
     * Passes no context, so no URL is skipped for having a bundled copy.
     */
    private Promise<MultipleResults, OneReject, MasterProgress> loadImages(List<String> imageUrls, int amount) {
        return loadImages(imageUrls, amount, null);
    }

    /**
     * Downloads the requested image urls in background.
     *
     * @param imageUrls
     * @param amount        Amount of images to be downloaded; all of them if not positive
     * @param context       If defined, and if the url of an image exists in the local resources, the download of this one will be skipped
     */
    private Promise<MultipleResults, OneReject, MasterProgress> loadImages(List<String> imageUrls, int amount, Context context) {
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
        Deferred deferred;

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
                deferred = new MasterDeferredObject(promises.toArray(new Promise[promises.size()]));
            } else {
                deferred = new DeferredObject<>()
                        .resolve(null);
            }
        } else {
            deferred = new DeferredObject<>()
                    .resolve(null);
        }

        return deferred;
    }

    /**
     * Prices travel as a JSON array under the Price[] class name, together with the offline
     * payment draft under its own class name.
     */
    public void startPricesActivity(final Activity activity, final Price[] prices, final NewOfflinePayment newOfflinePayment) {
        Intent intent = new Intent(activity, PricesActivity.class);
        intent.putExtra(Price[].class.getName(), preferencesService.toJson(prices));
        intent.putExtra(NewOfflinePayment.class.getName(), preferencesService.toJson(newOfflinePayment));
        startActivity(activity, intent);
    }

    /**
     * The single method is stored under the PaymentMethod[] class-name key, so the receiving
     * screen must read that key.
     */
    public void startPricesActivity(Activity activity, PaymentMethod paymentMethod) {
        Intent intent = new Intent(activity, PricesActivity.class);
        intent.putExtra(PaymentMethod[].class.getName(), preferencesService.toJson(paymentMethod));
        startActivity(activity, intent);
    }

    /**
     * Opens the recharge screen in offline mode. A sampled navigation event is logged when the
     * call comes from the nav bar.
     */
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

    /**
     * Passes no cart and allows the web view, so the first call may show the wallet page over the
     * methods screen.
     */
    public void startOfflinePaymentMethodsActivity(Activity activity) {
        startOfflinePaymentMethodsActivity(activity, null, true);
    }

    /**
     * Builds the methods intent first, then lets the web-view gate decide whether it opens
     * directly or under the wallet page.
     */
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

            // Passes the skip intent first and the web page second, so the page is on top and back
            // leads to the skip screen. startHomeActivity then finishes this activity.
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

    /**
     * Plain walkthrough intent. getRoutedIntent adds the SCREENS list when it opens from a link.
     */
    public Intent getWalkthroughIntent(Context context) {
        return new Intent(context, WalkthroughActivity.class);
    }

    /**
     * Progress is stopped on both outcomes; failures go to errorService instead of starting a
     * screen.
     */
    public void startPendingOfflinePaymentsActivity(final Context context) {
        uiLifecycleHelper.startProgress();
        getPendingOfflinePaymentsIntent(context, true).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent intent) {
                uiLifecycleHelper.stopProgress();
                context.startActivity(intent);
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });
    }

    public Promise<Intent, Throwable, Void> getPendingOfflinePaymentsIntent(final Context context, final boolean defaultBackButton) {
        return userService.getPendingOfflinePayments()
                .then(new DoneFilter<List<OfflinePayment>, Intent>() {
                    @Override
                    public Intent filterDone(List<OfflinePayment> result) {
                        Intent intent;

                        // With no pending payments the methods screen opens with CLEAR_TOP. With
                        // exactly one, status 2 goes to the confirmation screen and any other
                        // status to the instructions. Two or more open the list. getStatus() must
                        // be non-null for a single payment.
                        if (result.size() == 0) { // No offline payments
                            intent = getOfflinePaymentMethodsIntent(context);
                            // setFlags replaces any flags already on the intent rather than adding
                            // to them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else if (result.size() == 1) { // Show instructions of the only payment
                            OfflinePayment offlinePayment = result.get(0);

                            if (offlinePayment.getStatus().intValue() == 2) {
                                intent = getOfflinePaymentConfirmationIntent(context, offlinePayment);
                            } else {
                                // defaultBackButton is passed through, and isNew and reviewOnly
                                // are false.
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

    /**
     * Stops progress before the launch and on failure, as the pending-payments starter does.
     */
    private void startUtilitiesWaitingList(final Activity activity) {
        uiLifecycleHelper.startProgress();
        getUtilitiesWaitingListIntent(activity).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent intent) {
                uiLifecycleHelper.stopProgress();
                activity.startActivity(intent);
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(final Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });

    }

    private Promise<Intent, Throwable, Void> getUtilitiesWaitingListIntent(final Activity activity) {
        return userService.getUtilitiesWaitingList()
                .then(new DoneFilter<WaitingList, Intent>() {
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
    public void startUtilityRemindersFragment(FragmentActivity activity, int containerId, UtilityReminder reminder) {
        Fragment fragment = new UtilityReminderEditFragment();

        String json = preferencesService.toJson(reminder);
        Bundle bundle = new Bundle();
        bundle.putString("reminder", json);
        fragment.setArguments(bundle);
        // A null back-stack name selects the String overload, which uses drawer item 0 and updates
        // the action bar.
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

    /**
     * The utility info travels as JSON under its class name.
     */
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
    public boolean goToScreen(FragmentActivity activity, int menuItem) {
        boolean handled = true;
        Fragment newFragment = null;
        // Only OffersActivity counts as an activity host. Every other host, drawer activities
        // included, gets fragments.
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
            // Offline topup from the menu logs the nav-bar event.
            startOfflineRechargeActivity(activity, true);
        } else if (menuItem == R.id.action_notifications) {
            newFragment = getNotificationsFragment(activity);
        } else if (menuItem == R.id.action_help) {
            // Help opens the FAQ screen directly rather than going through a router screen.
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
                .then(new DoneCallback<List<PaymentMethod>>() {
                    @Override
                    public void onDone(List<PaymentMethod> result) {
                        // find boleto
                        for (PaymentMethod pm : result) {
                            // Ids are compared by calling equals on the method's id, so each
                            // listed method needs a non-null id.
                            if (pm.getId().equals("BOLETO_BANCARIO")) {
                                startOfflinePaymentIntermediariesActivity(activity, pm);
                                break;
                            }
                        }
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        errorService.onFail(result);
                    }
                });
    }

    public void startOfflinePaymentIntermediariesActivity(final Activity activity, final PaymentMethod pm) {
        startOfflinePaymentIntermediariesActivity(activity, pm, null);
    }

    /**
     * Decides whether the intermediaries screen is needed for a payment method. Saved transfer
     * details are loaded only for the TRANSFERENCE method.
     */
    public void startOfflinePaymentIntermediariesActivity(final Activity activity, final PaymentMethod pm, final ShoppingCart shoppingCart) {

        DoneCallback<List<FinancialIntermediaryInfo>> intermediariesCallback = new DoneCallback<List<FinancialIntermediaryInfo>>() {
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
                    // No repeat info is passed, so the new payment uses the intermediary's id when
                    // there is one.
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

    /**
     * Builds the offline top-up amount list and payment draft, then opens the prices screen.
     * Offline options and the general context load together, and their results are read by
     * position: index 0 is the options and index 1 the context, matching the order passed to when.
     * If either load fails, its reject goes to errorService and nothing opens.
     */
    public void startOfflinePricesActivity(final Activity activity, final PaymentMethod paymentMethod,
            final FinancialIntermediary financialIntermediary, final FinancialIntermediaryInfo repeat,
            final ShoppingCart shoppingCart) {
        Promise<OfflinePaymentOptions, Throwable, Void> promiseOfflinePaymentOptions =
                contextService.getOfflinePaymentOptions();
        Promise<GeneralContext, Throwable, Void> promiseGeneralContext =
                contextService.getGeneralContext();

        deferredManager.when(promiseOfflinePaymentOptions, promiseGeneralContext).then(
                new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults result) {

                OfflinePaymentOptions offlinePaymentOptions =
                        (OfflinePaymentOptions) (result.get(0)).getResult();
                GeneralContext generalContext = (GeneralContext) (result.get(1)).getResult();

                List<Price> availablePrices = new ArrayList<Price>();
                // The method's own prices are used when it has any. Otherwise the shared offline
                // options are filtered by its minimum: with a minimum of 20 and options 10, 20 and
                // 50, the list becomes 20 and 50. A null minimum keeps every option.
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

                // Saved repeat details take precedence over a bare intermediary id.
                if (repeat != null) {
                    offline.setFromFinancialIntermediaryInfo(repeat);
                } else if (financialIntermediary != null) {
                    offline.setFinancialIntermediary(financialIntermediary.getId());
                }

                // Only a cart with a positive id is attached as the order and offered as an
                // amount.
                if (shoppingCart != null && shoppingCart.getId() > 0) {
                    offline.setOrder(shoppingCart);

                    // Add the shopping cart, if possible, as an amount option.
                    try {
                        // The cart's display amount is parsed with the draft's currency, so the
                        // currency must already be set above.
                        float cartTotalAmount =
                                FormatUtils.parseAmount(shoppingCart.getTotal().getAmount(),
                                        offline.getCurrency());

                        // Create the pre-selected amount option for the shopping cart.
                            if (paymentMethod.getMinimumAmount() == null ||
                                    paymentMethod.getMinimumAmount().compareTo(
                                            new BigDecimal(cartTotalAmount)) <= 0) {
                                // The cart price keeps the display string as its amount and the
                                // parsed number as its value.
                                Price cartPrice = new Price(shoppingCart.getTotal().getAmount(),
                                        new BigDecimal(cartTotalAmount));

                                // Remove any old instances
                                for (Iterator<Price> it = availablePrices.iterator(); it.hasNext(); ) {
                                    Price availablePrice = it.next();
                                    // Only the first price with the same display amount is
                                    // removed. For prices 10 and 20 and a cart of 20, the list
                                    // becomes cart 20 and then 10.
                                    if (availablePrice.getAmount().equals(cartPrice.getAmount())) {
                                        it.remove();
                                        break;
                                    }
                                }

                                // Inserted at index 0, so the cart amount leads the options.
                                availablePrices.add(0, cartPrice);
                            }

                    } catch (Exception e) {
                        // A parse failure is only tracked, and the list stays without a cart
                        // option.
                        trackingService.error("PriceFragment-OfflinePayment", e);
                    }
                }

                // Debit card payments switch the top-up mode before the prices screen opens.
                // startRechargeStartActivity resets that mode to DEFAULT later.
                if (paymentMethod.getId().equals("DEBIT_CARD")) {
                    preferencesService.setTopupMode(PreferencesService.TopupMode.SELF_WALLET_CREDIT);
                }

                startPricesActivity(activity, availablePrices.toArray(new Price[availablePrices.size()]),
                        offline);

            }
        }, new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject result) {
                // The reject is cast to Throwable, so both loads must reject with a Throwable.
                errorService.onFail((Throwable) result.getReject());
            }
        });
    }

    /**
     * Progress starts here and is not stopped by this method.
     */
    public void startOfflineFormActivity(final Activity activity, final NewOfflinePayment newPayment) {
        uiLifecycleHelper.startProgress();
        Intent intent = new Intent(activity, OfflinePaymentFormActivity.class);
        intent.putExtra(NewOfflinePayment.class.getName(), preferencesService.toJson(newPayment));
        startActivity(activity, intent);
    }

    /**
     * defaultBack defaults to false.
     */
    public void startOfflineInstructionsActivity(final Activity activity, final OfflinePayment offlinePayment,
            Boolean isNew) {
        startOfflineInstructionsActivity(activity, offlinePayment, isNew, false);
    }

    /**
     * reviewOnly defaults to false.
     */
    public void startOfflineInstructionsActivity(final Activity activity, final OfflinePayment offlinePayment,
            Boolean isNew, Boolean defaultBack) {
        startOfflineInstructionsActivity(activity, offlinePayment, isNew, defaultBack, false);
    }

    /**
     * A null context is replaced by the application context before starting. The start goes
     * through context.startActivity, so no calling-class extra is added.
     */
    public void startOfflineInstructionsActivity(Context context, OfflinePayment offlinePayment, Boolean isNew,
            Boolean defaultBack, Boolean reviewOnly) {
        context = ensureContext(context);
        context.startActivity(getOfflineInstructionsIntent(context, offlinePayment, isNew, defaultBack, reviewOnly));
    }

    public Intent getOfflineInstructionsIntent(Context context, OfflinePayment offlinePayment, Boolean isNew) {
        return getOfflineInstructionsIntent(context, offlinePayment, isNew, false, false);
    }

    /**
     * The three flags travel under literal keys, and the payment under the instructions screen's
     * EXTRA_ENTITY key.
     */
    public Intent getOfflineInstructionsIntent(Context context, OfflinePayment offlinePayment, Boolean isNew,
            Boolean defaultBack, Boolean reviewOnly) {
        Intent intent = new Intent(context, OfflinePaymentInstructionsActivity.class);
        intent.putExtra(OfflinePaymentInstructionsActivity.EXTRA_ENTITY,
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

    /**
     * The payment travels as JSON under the OfflinePayment class name, unlike the EXTRA_ENTITY key
     * that the instructions screen uses.
     */
    public Intent getOfflinePaymentConfirmationIntent(Context context, OfflinePayment offlinePayment) {
        Intent intent = new Intent(context, OfflinePaymentConfirmationActivity.class);
        intent.putExtra(OfflinePayment.class.getName(), preferencesService.toJson(offlinePayment));
        return intent;
    }

    /**
     * Starts the free top-up flow: posts the apps present in the user device and opens
     * the screen that the result leads to.
     */
    public void startWinFreeTopupFlow(final FragmentActivity activity, final String source) {
        // Progress starts before the app offers load, and this method does not stop it.
        uiLifecycleHelper.startProgress();
        startInstallRecommendedAppsActivity(activity, source);
    }

    /**
     * On success, the screen chosen from the posted apps opens. On failure,
     * showFreeTopupUnavailableDialog decides the path. When it returns true, home starts after the
     * error is handled, and the referral screen follows once home resolves. Otherwise only home
     * starts.
     */
    public void startInstallRecommendedAppsActivity(final FragmentActivity activity, final String source) {
        getInstallRecommendedAppsIntent(activity, source)
                .then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent intent) {
                        startActivity(activity, intent);
                    }
                }, new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        Boolean freeTopupAvailable =
                                errorService.showFreeTopupUnavailableDialog(throwable);
                        if (freeTopupAvailable != null && freeTopupAvailable) {
                            errorService.onError(throwable).done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void aVoid) {
                                    trackingService.event("Nav", "InstallRecommendedApps", "SorryDialogClick");
                                    startHomeActivity(activity).then(new DoneCallback<Intent>() {
                                        @Override
                                        public void onDone(Intent intent) {
                                            startWinCreditActivity(activity);
                                        }
                                    });
                                }
                            });
                        } else {
                            errorService.onError(throwable).done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void aVoid) {
                                    startHomeActivity(activity);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Loads app offers with LOCAL_AND_REMOTE, then posts which of them are installed. The server's
     * progress reply picks the intent.
     */
    public Promise<Intent, Throwable, Void> getInstallRecommendedAppsIntent(final Context context, final String source) {
        return getAppOffers(context, AbstractService.Strategy.LOCAL_AND_REMOTE).then(
                new DonePipe<List<AppOffer>, Intent, Throwable, Void>() {
                    @Override
                    public Promise<Intent, Throwable, Void> pipeDone(List<AppOffer> appOffers) {
                        return postInstalledApps(context, appOffers, source);
                    }
                });
    }

    /**
     * Returns the offers promise itself, and the callback only preloads images. Images load only
     * for Activity contexts, on the UI thread, at most five of them. An error there is tracked and
     * does not affect the returned promise.
     */
    private Promise<List<AppOffer>, Throwable, Void> getAppOffers(final Context context,
            AbstractService.Strategy strategy) {
        return this.userService.getAppOffers(strategy).then(new DoneCallback<List<AppOffer>>() {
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

    /**
     * Offers with no creative URL are skipped before the limit is applied, so a limit of 5 means
     * the first five offers that have one.
     */
    private Promise<MultipleResults, OneReject, MasterProgress> loadAppOffersImages(
            List<AppOffer> appOffers, int limit) {
        List<String> imageUrls = new ArrayList<String>(appOffers.size());
        for (AppOffer appOffer : appOffers) {
            if (appOffer.getCreativeURL() != null) {
                imageUrls.add(appOffer.getCreativeURL());
            }
        }
        return loadImages(imageUrls, limit);
    }

    /**
     * Chooses among three screens from the server's reply. A receipt opens when the reply carries
     * a message and no bonus is available. Phone verification opens when the reply asks for it.
     * Otherwise the next recommended app opens. The verified phones from preferences are posted
     * along with the apps.
     */
    private Promise<Intent, Throwable, Void> postInstalledApps(final Context context, List<AppOffer> appOffers,
            final String source) {
        return this.userService.postInstalledApps(context, appOffers, preferencesService.getVerifiedPhones(), source)
                .then(new DoneFilter<FreeTopupProgress, Intent>() {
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
                            intent.putExtra(VerifyPhoneActivity.EXTRA_MODE, VerifyPhoneActivity.MODE_RECARGA_BONUS);
                        } else {
                            // Show next recommended app.
                            intent = new Intent(context, InstallRecommendedAppsActivity.class);
                            // freeTopupProgress can be null on this branch and is still
                            // serialized.
                            intent.putExtra(FreeTopupProgress.class.getName(),
                                    preferencesService.toJson(freeTopupProgress));
                            intent.putExtra(InstallRecommendedAppsFragment.ARGUMENT_SOURCE,
                                    source);
                        }
                        return intent;
                    }
                });
    }

    /**
     * The receipt travels as JSON under its class name. getRoutedIntent also builds one from link
     * parameters.
     */
    private Intent getWinFreeTopupReceiptIntent(Context context, FreeTopupReceipt freeTopupReceipt) {
        Intent intent = new Intent(context, FreeTopupReceiptActivity.class);
        intent.putExtra(FreeTopupReceipt.class.getName(),
                preferencesService.toJson(freeTopupReceipt));
        return intent;
    }

    /**
     * The game_name parameter, which may be null, is sent together with false to the coin machine
     * call. The reply goes to the screen as JSON.
     */
    public Promise<Intent, Throwable, Void> getCoinMachineIntent(final Context context, Uri uri) {
        return this.userService.coinMachine(false, uri.getQueryParameter("game_name")).then(
                new DoneFilter<CoinMachine, Intent>() {
                    @Override
                    public Intent filterDone(CoinMachine coinMachine) {
                        Intent intent = new Intent(context, CoinMachineActivity.class);
                        intent.putExtra(CoinMachine.class.getName(), preferencesService.toJson(coinMachine));
                        return intent;
                    }
                });
    }

    /**
     * Passes a null login email, so routeUnLogged falls back to device emails, and failures route
     * to direct login.
     */
    public Promise<Intent, Throwable, Void> getHomeIntent(final Activity activity, final boolean splash) {
        final String loginEmail = null;
        return getHomeIntent(activity, splash, loginEmail);
    }

    /**
     * Runs the launch route in order: link tracking, then the policy check. With the policy
     * accepted, it runs the update check, magic-link login and token refresh, and finally logged
     * or unlogged routing. Any step that rejects stops the route and rejects it.
     */
    public Promise<Intent, Throwable, Void> getHomeIntent(final Activity activity, final boolean splash,
            final String loginEmail) {
        return trackUri(activity).then(new DonePipe<Void, Intent, Throwable, Void>() {
            @Override
            public Promise<Intent, Throwable, Void> pipeDone(Void aVoid) {
                if (!preferencesService.isPolicyAccepted()) {
                    // The policy screen receives the caller's data and extras through
                    // prepareInitialIntent.
                    final Intent intent = resolveInitialIntentFor(activity, AcceptPolicyActivity.class);
                    // A link the router opens in the web view (the policy screen's terms and privacy
                    // policy) is shown before the policy is accepted; any other waits for it.
                    final Deferred<Intent, Throwable, Void> route = new DeferredObject<Intent, Throwable, Void>();
                    // false leaves the stored install URI in place, so the same link can still be
                    // routed after the policy is accepted.
                    getRecargaUriIntent(activity, false).always(new AlwaysCallback<Intent, Throwable>() {
                        @Override
                        public void onAlways(State state, Intent page, Throwable rejected) {
                            // A page intent must name a component here. A null intent means no
                            // link matched.
                            boolean webPage = page != null && page.getComponent().getClassName().equals(WebViewActivity.class.getName());
                            route.resolve(webPage ? page : intent);
                        }
                    });
                    return route.promise();
                } else {
                    return updateService.checkUpdate(activity).then(
                            new DonePipe<Boolean, Intent, Throwable, Void>() {
                                @Override
                                public Promise<Intent, Throwable, Void> pipeDone(Boolean hasUpdate) {
                                    return handleMagicLink(activity).then(
                                            new DonePipe<Void, Intent, Throwable, Void>() {
                                                @Override
                                                public Promise<Intent, Throwable, Void> pipeDone(Void aVoid) {
                                                    return refreshAccessToken(splash)
                                                            .then(new DonePipe<Void, Intent, Throwable, Void>() {
                                                                @Override
                                                                public Promise<Intent, Throwable, Void> pipeDone(
                                                                        Void aVoid) {
                                                                    // PhoneActivity is not on needsLogin's exempt list,
                                                                    // so this test holds exactly when
                                                                    // authenticationService reports a logged user.
                                                                    if (!needsLogin(PhoneActivity.class.getName())) {

                                                                        // Load the stored account state before
                                                                        // routing a logged user.
                                                                        if (authenticationService.getState() ==
                                                                                com.obvatia.android.services.AuthenticationService.State.UNCONNECTED) {
                                                                            return authenticationService
                                                                                    .loginWithAndroid().then(
                                                                                            new DonePipe<com.obvatia.android.services.AuthenticationService.State, Intent, Throwable, Void>() {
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
                                                                        // Unlogged users go to login or sign-up with the
                                                                        // given email, which is null from the two-argument
                                                                        // overload.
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

    /**
     * Logs in with a magic-link token from the launch link when there is one. Success clears the
     * user cache before continuing, and failure is shown through errorService. Both outcomes
     * resolve, so the launch route carries on either way. Without a token it resolves at once.
     */
    private Promise<Void, Throwable, Void> handleMagicLink(Activity activity) {
        Promise<Void, Throwable, Void> promise = new DeferredObject<Void, Throwable, Void>().resolve(null);

        String magicLinkToken = getMagicLinkToken(activity);

        if (!TextUtils.isEmpty(magicLinkToken)) {
            final Deferred<Void, Throwable, Void> deferred = new DeferredObject<Void, Throwable, Void>();
            authenticationService.loginWithMagicLinkToken(activity, magicLinkToken)
                    .then(new DonePipe<com.obvatia.android.services.AuthenticationService.State, Void, Throwable, Void>() {
                        @Override
                        public Promise<Void, Throwable, Void> pipeDone(
                                com.obvatia.android.services.AuthenticationService.State state) {
                            return userService.clearCache().always(new AlwaysCallback<Void, Throwable>() {
                                @Override
                                public void onAlways(Promise.State state, Void aVoid,
                                        Throwable throwable) {
                                    // Errors are ignored; the default flow goes on.
                                    deferred.resolve(null);
                                }
                            });
                        }
                    }, new FailPipe<Throwable, Void, Throwable, Void>() {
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

    /**
     * isOnCreate is the splash flag from getHomeIntent. A failed refresh rejects and stops the
     * launch route.
     */
    private Promise<Void, Throwable, Void> refreshAccessToken(boolean isOnCreate) {
        Promise<Void, Throwable, Void> promise = new DeferredObject<Void, Throwable, Void>().resolve(null);

        // Refresh only at app start and when the access token needs it.
        if (isOnCreate && authenticationService.shouldRefreshAccessToken()) {
            promise = authenticationService.refreshToken();
        }
        return promise;
    }

    /**
     * Reads the al query parameter of the launch intent's data, and only for app links as judged
     * by isRecargaUri. An empty value counts as no token.
     */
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
        // Read without clearing the stored value, so later steps can read the same URI.
        Uri uri = getInstallUri(activity, false);
        if (uri == null) {
            uri = intent.getData();
            if (uri == null) {
                // Only a Facebook App Links target is checked with isRecargaUri. A stored install
                // URI or the intent data is taken as it is.
                uri = FacebookHelper.getTargetUrlFromInboundIntent(activity, intent);
                if (uri != null && isRecargaUri(uri)) {
                    // Writing the link into the launch intent lets later steps that read getData,
                    // such as getMagicLinkToken and getRecargaUriIntent, see it.
                    intent.setData(uri);
                } else {
                    uri = null;
                }
            }
        } else {
            intent.setData(uri);
        }

        // Settled once the link is final. A null resolution means no link was found.
        final Deferred<Uri, Throwable, Void> dummyD = new DeferredObject<Uri, Throwable, Void>();
        if (uri == null) {
            dummyD.resolve(null);
        } else {
            // Extract "r" parameter if from redirector.
            if (uri.getHost() != null && (uri.getHost().equals("tk.redirect-a.example") ||
                    uri.getHost().equals("tk.redirect-b.example"))) {
                // Only a non-empty r parameter replaces the link. Otherwise the redirector link
                // itself is used.
                String redirectURI = uri.getQueryParameter("r");
                boolean isRedirectUri = !TextUtils.isEmpty(redirectURI);
                if (isRedirectUri) {
                    uri = Uri.parse(redirectURI);
                    trackingService.eap(uri);
                    intent.setData(uri);
                }
            }

            // Referral tracking carried by the link is posted without waiting for the reply.
            SharedUri sharedUri = shareService.buildSharedUri(uri);
            // Post referral tracking.
            NewReferralTracking referralTracking = sharedUri.getReferralTracking();
            if (referralTracking != null) {
                userService.postReferralTracking(referralTracking);
            }

            // Short links are expanded before resolving. An expansion failure rejects, which stops
            // getHomeIntent.
            if (sharedUri.isShort()) {
                // Extend URI if is short.
                sharedUri.getExtended(deferredManager).done(new DoneCallback<Uri>() {
                    @Override
                    public void onDone(Uri uri) {
                        if (uri != null) {
                            intent.setData(uri);
                            dummyD.resolve(uri);
                        } else {
                            dummyD.resolve(null);
                        }
                    }
                }).fail(new FailCallback<Throwable>() {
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

    /**
     * Resolves at once after logging and storing the link. The segment, experiment and country
     * extras of the launch intent are applied even when there is no link.
     */
    private Promise<Void, Throwable, Void> trackUri(final Activity activity, Uri uri) {
        Deferred<Void, Throwable, Void> deferred = new DeferredObject<Void, Throwable, Void>();

        if (uri != null) {
            // Log the URL without its query, which may hold a login token.
            Log.d("Open url", uri.buildUpon().clearQuery().build().toString());
            // The sampled event keeps every query parameter except the al token.
            trackingService.sampledEvent("Misc", "Uri", withoutLoginToken(uri).toString());

            // Store the URL in preferences.
            preferencesService.setFromUrl(uri);
        }

        Intent intent = activity.getIntent();
        setSegmentAndExperimentFromExtras(intent);

        deferred.resolve(null);
        return deferred.promise();
    }

    /**
     * Removes the al login token from the query. Parts named al, or starting with al=, are
     * dropped, and the rest keep their order. So a=1&al=T&b=2 becomes a=1&b=2, al=T alone leaves
     * no query, and alpha=1 is kept. Opaque URIs and URIs without a query come back unchanged.
     */
    private static Uri withoutLoginToken(Uri uri) {
        String query = uri.isOpaque() ? null : uri.getEncodedQuery();
        if (query == null) return uri;
        StringBuilder kept = new StringBuilder();
        for (String part : query.split("&")) {
            if (!part.equals("al") && !part.startsWith("al=")) {
                if (kept.length() > 0) kept.append('&');
                kept.append(part);
            }
        }
        return uri.buildUpon().encodedQuery(kept.length() > 0 ? kept.toString() : null).build();
    }

    /**
     * Resolves the install link first, then logs and stores it.
     */
    private Promise<Void, Throwable, Void> trackUri(final Activity activity) {
        return getInstallUri(activity).then(new DonePipe<Uri, Void, Throwable, Void>() {
            @Override
            public Promise<Void, Throwable, Void> pipeDone(Uri uri) {
                return trackUri(activity, uri);
            }
        });
    }

    /**
     * Applies launch extras to preferences. A segment of 0, or one equal to the current segment,
     * is ignored; any other is saved at once, sent to the server and saved again when that
     * succeeds. enable-experiment is a comma list, and each name in it is forced on. A country is
     * saved, sent and saved again in the same way.
     */
    private void setSegmentAndExperimentFromExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final int segment = extras.getInt("segment", 0);
            if (segment != 0 && preferencesService.getAb() != segment) {
                preferencesService.setAb(segment);
                userService.putUserSegment(segment).then(new DoneCallback<User>() {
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
                userService.putUserCountry(country).then(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        preferencesService.setCountryCode(country);
                    }
                });
            }

        }
    }

	/**
	 * True for a non-null profile with at least one entry. A null or empty profile means no
	 * registered user.
	 */
	private boolean hasRegisteredUser(PreRegisteredProfile preRegisteredProfile) {
		return preRegisteredProfile != null && preRegisteredProfile.getProfiles() != null && !preRegisteredProfile.getProfiles().isEmpty();
	}

	/**
	 * Routes a user who is not logged in. A link to a login-exempt screen opens directly and
	 * consumes the stored install URI. A user who logged out before goes to login. Otherwise the
	 * pre-registered profile decides: with no registered account and no skiplogin flag, direct
	 * sign-up or the direct-login screen; with one, login. A failed profile lookup gives direct
	 * login when no email was passed, and rejects when one was.
	 */
	public Promise<Intent, Throwable, Void> routeUnLogged(final Activity activity, final String loginEmail) {
		return getRecargaUriIntent(activity, false)
				.then(new DonePipe<Intent, Intent, Throwable, Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(Intent intent) {
						Promise<Intent, Throwable, Void> deferred;

						if (intent != null && intent.getComponent() != null && !needsLogin(intent.getComponent().getClassName())) {
							// true advances the stored install URI chain, since this link is now
							// being opened.
							getInstallUri(activity, true);
							deferred = new DeferredObject<Intent, Throwable, Void>().resolve(intent);
						} else if (preferencesService.isLogout() && !forceDirectLoginShow()) { // Already logged out: show login screen
							deferred = routeToLogin(activity);
						} else {
							deferred = userService.getPreRegisteredProfile(AbstractService.Strategy.LOCAL_OR_REMOTE)
								.then(new DonePipe<PreRegisteredProfile, Intent, Throwable, Void>() {
									@Override
									public Promise<Intent, Throwable, Void> pipeDone(PreRegisteredProfile preRegisteredProfile) {
										Promise<Intent, Throwable, Void> deferred;
										if (goToDirectLogin(preRegisteredProfile) && !hasSkipLoginParameter(activity)) {
											if (shouldDoDirectSignupAndResolveInitialIntent(activity)) { // conditions to continue with direct sign-up
												deferred = doDirectSignUpAndResolveInitialIntent(activity, loginEmail);
											} else {
												Intent intent = resolveInitialIntentFor(activity, DirectLoginActivity.class);
												deferred = new DeferredObject<Intent, Throwable, Void>().resolve(intent);
											}
										} else {
											deferred = routeToLogin(activity);
										}
										return deferred;
									}

								}, new FailPipe<Throwable, Intent, Throwable, Void>() {
									@Override
									public Promise<Intent, Throwable, Void> pipeFail(Throwable throwable) {
										DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
										if (loginEmail == null) {
											trackingService.error(throwable);
											Intent intent = resolveInitialIntentFor(activity, DirectLoginActivity.class);
											deferred.resolve(intent);
										} else {
											deferred.reject(throwable);
										}
										return deferred;
									}
								});
						}
						return deferred;
					}
				});
	}

	/**
	 * Direct sign-up is tried only when the launch is not a magic-link login and either the launch
	 * intent has data or the DirectHome A/B test is on.
	 */
	private boolean shouldDoDirectSignupAndResolveInitialIntent(Activity activity) {
		return !isMagicLink(activity) &&
				(activity.getIntent().getData() != null || preferencesService.abTest("DirectHome"));
	}

	private boolean isMagicLink(Activity activity) {
		String tokenMagicLink = getMagicLinkToken(activity);
		return !TextUtils.isEmpty(tokenMagicLink);
	}

	/**
	 * Reads skiplogin from the stored install URI without clearing it. Boolean.valueOf accepts
	 * true in any letter case, and a missing URI or parameter gives false.
	 */
	private boolean hasSkipLoginParameter(Activity activity) {
		Uri uri = getInstallUri(activity, false);
		return Boolean.valueOf((uri != null) ? uri.getQueryParameter("skiplogin") : null);
	}

	/**
	 * Returns false, so goToDirectLogin reduces to having no registered profile, and
	 * routeUnLogged's logout branch depends on isLogout alone.
	 */
	private boolean forceDirectLoginShow() {
		return false;
	}

	private boolean goToDirectLogin(PreRegisteredProfile preRegisteredProfile) {
		return !hasRegisteredUser(preRegisteredProfile) || forceDirectLoginShow();
	}

	/**
	 * Signs up without user input. The email is the given one, or else the first Google account on
	 * the device; with neither, the user goes to login. The password is 130 random bits written in
	 * base 32, at most 26 characters because 32^26 equals 2^130. After sign-up it tracks the
	 * registration, refreshes the token and routes as a logged user with splash true.
	 */
	private Promise<Intent, Throwable, Void> doDirectSignUpAndResolveInitialIntent(final Activity activity, final String loginEmail) {
		final DeferredObject<Intent, Throwable, Void> intentPromise = new DeferredObject<Intent, Throwable, Void>();

		String email = loginEmail;
		if (email == null) {
			List<String> emailsInDevice = userService.getGoogleEmailsInDevice();
			if (emailsInDevice.isEmpty()) {
				trackingService.event("Nav", "DirectHomeSignUp", "NoEmail");
				return routeToLogin(activity);
			} else {
				// remove(0) takes the first email and also removes it from the list the service
				// returned.
				email = emailsInDevice.remove(0); // first email of the list
			}
		}

		String password = new BigInteger(130, new SecureRandom()).toString(32);
		String phoneNumber = preferencesService.getTelephonyInfo().getLine1Number();
		if (phoneNumber == null || phoneNumber.length() == 0) {
			phoneNumber = "1111111111"; // placeholder when the line number is unknown
		}
		// The source label depends on loginEmail, not on whether a device email was found.
		String signUpSource = TextUtils.isEmpty(loginEmail) ? "DirectHomeSignUpWithNoEmail" : "DirectHomeSignUp";
		authenticationService
				.directSignUp(email, password, phoneNumber, signUpSource)
				.then(new DoneCallback<com.obvatia.android.services.AuthenticationService.State>() {
					@Override
					public void onDone(com.obvatia.android.services.AuthenticationService.State state) {
						trackingService.trackRegistration();

						authenticationService
								.refreshToken()
								.then(new DoneCallback<Void>() {
									@Override
									public void onDone(Void aVoid) {
										routeLogged(activity, true)
												.then(new DoneCallback<Intent>() {
													@Override
													public void onDone(Intent intent) {
														intentPromise.resolve(intent);
													}
												}, new FailCallback<Throwable>() {
													@Override
													public void onFail(Throwable throwable) {
														// A routing failure after sign-up is shown, and home
														// opens once that handling settles.
														errorService.onError(throwable).always(new AlwaysCallback<Void, Throwable>() {
															@Override
															public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
																Intent intent = resolveInitialIntentFor(activity, HomeActivity.class);
																intentPromise.resolve(intent);
															}
														});
													}
												});
									}
								}, new FailCallback<Throwable>() {
									@Override
									public void onFail(Throwable throwable) {
										// A failed token refresh rejects the whole sign-up route.
										intentPromise.reject(throwable);
									}
								});
					}
				}, new FailCallback<Throwable>() {
					@Override
					public void onFail(final Throwable throwable) {
						errorService.onError(throwable).always(new AlwaysCallback<Void, Throwable>() {
							@Override
							public void onAlways(Promise.State state, Void aVoid, Throwable throwable1) {
								// A 403 response sends the user to login. routeToLogin turns its
								// own lookup failure into a login intent, so this branch settles
								// the promise.
								if (throwable instanceof VolleyError) {
									VolleyError err = (VolleyError) throwable;
									if (err.networkResponse != null && err.networkResponse.statusCode == 403) {
										routeToLogin(activity)
												.then(new DoneCallback<Intent>() {
													@Override
													public void onDone(Intent intent) {
														intentPromise.resolve(intent);
													}
												});
										return;
									}
								}
								if (loginEmail == null) { // fall back to direct login
									Intent intent = resolveInitialIntentFor(activity, DirectLoginActivity.class);
									intentPromise.resolve(intent);
								} else {
									intentPromise.reject(throwable);
								}
							}
						});
					}
				});
		return intentPromise;
	}

	/**
	 * The caller's data and extras are carried over, and NEW_TASK with CLEAR_TOP is added.
	 */
	private Intent resolveInitialIntentFor(Activity activity, Class class1) {
		return resolveInitialIntentFor(activity, class1, null);
	}

	private Intent resolveInitialIntentFor(Activity activity, Class class1, Bundle bundle) {
		return prepareInitialIntent(activity, class1, bundle);
	}

	public Promise<Intent, Throwable, Void> routeToLogin(Activity activity) {
		return routeToLogin(activity, false);
	}

	/**
	 * Picks a login screen from the pre-registered profile. A registered Google or Facebook
	 * account opens the registered-user login with that profile as JSON. Other account types are
	 * tracked as a comma list and open plain login. Without a registered account, recover together
	 * with the LoginRecoverAccountFlow test opens recovery. A failed lookup opens plain login
	 * instead of rejecting.
	 */
	public Promise<Intent, Throwable, Void> routeToLogin(final Activity activity, final boolean recover) {
		return userService
				.getPreRegisteredProfile(AbstractService.Strategy.LOCAL_OR_REMOTE)
				.then(new DonePipe<PreRegisteredProfile, Intent, Throwable, Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(PreRegisteredProfile preRegisteredProfile) {
						Intent intent;

						if (hasRegisteredUser(preRegisteredProfile)) {
							PreRegisteredProfile.Profile googleOrFB = getGoogleOrFBAccount(preRegisteredProfile);
							if (googleOrFB != null) {
								Bundle bundle = new Bundle();
								bundle.putString(PreRegisteredProfile.Profile.class.getName(), preferencesService.toJson(googleOrFB));
								intent = resolveInitialIntentFor(activity, LoginRegisteredUserActivity.class, bundle);
							} else {
								StringBuilder sb = new StringBuilder();
								for (PreRegisteredProfile.Profile profile : preRegisteredProfile.getProfiles()) {
									if (sb.length() > 0) {
										sb.append(",");
									}
									sb.append(profile.getType());
								}
								trackingService.event("Login", "RegisteredUser-UnknownAccount", sb.toString());
								intent = resolveInitialIntentFor(activity, LoginActivity.class);
							}
						} else if (recover && preferencesService.abTest("LoginRecoverAccountFlow")) {
							// The recovery intent is built plainly, without the caller's data,
							// extras or flags.
							intent = getRecoveryAccountIntent(activity);
						} else {
							intent = resolveInitialIntentFor(activity, LoginActivity.class);
						}

						return new DeferredObject<Intent, Throwable, Void>().resolve(intent);
					}
				}, new FailPipe<Throwable, Intent, Throwable, Void>() {

					@Override
					public Promise<Intent, Throwable, Void> pipeFail(Throwable throwable) {
						Intent intent = resolveInitialIntentFor(activity, LoginActivity.class);
						return new DeferredObject<Intent, Throwable, Void>().resolve(intent);

					}
				});
	}



	/**
	 * Searches twice, so a Google account wins over a Facebook one whatever the list order. Other
	 * types give null.
	 */
	private PreRegisteredProfile.Profile getGoogleOrFBAccount(PreRegisteredProfile preRegisteredProfile) {
		if (hasRegisteredUser(preRegisteredProfile)) {
			for (PreRegisteredProfile.Profile profile : preRegisteredProfile.getProfiles()) {
				if ("com.google".equals(profile.getType())) {
					return profile;
				}
			}
			for (PreRegisteredProfile.Profile profile : preRegisteredProfile.getProfiles()) {
				if ("com.facebook.auth.login".equals(profile.getType())) {
					return profile;
				}
			}
		}
		return null;
	}

	private Intent prepareInitialIntent(Activity activity, Class clazz, Bundle extras) {
		return prepareInitialIntent(activity, new Intent(activity, clazz), extras);
	}

	/**
	 * The order decides which value wins. The given extras go in first, then the caller's data,
	 * then the caller's extras, which overwrite equal keys. A bundle key X set here is replaced by
	 * the caller's own X.
	 */
	private Intent prepareInitialIntent(Activity activity, Intent intent, Bundle extras) {
		if (extras != null) {
			intent.putExtras(extras);
		}

		Uri data = activity.getIntent().getData();
		if (data != null) {
			intent.setData(data);
		}
		Bundle activityExtras = activity.getIntent().getExtras();
		if (activityExtras != null) {
			intent.putExtras(activityExtras);
			// Only the app itself hands HomeActivity an intent to start.
			intent.removeExtra(EXTRA_SERIALIZED_INTENT);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Routes a logged user. On splash it starts card, balance and referral loads without waiting,
	 * then tries the routed intent from a link or the ROUTE_ACTIVITY extra. With neither, a
	 * RECHARGE notification opens the recharge start and anything else opens home. Failures fall
	 * back to home on splash and reject otherwise.
	 */
	private Promise<Intent, Throwable, Void> routeLogged(final Activity activity, final boolean splash) {
		if (splash) {
			userService.getCreditCards(AbstractService.Strategy.LOCAL_XOR_REMOTE);
			userService.getBalance(AbstractService.Strategy.LOCAL_OR_REMOTE);
			userService.getRafContext(AbstractService.Strategy.LOCAL_OR_REMOTE, "");
		}

		// Phones start loading before routing, so the RECHARGE branch waits on a load that is
		// already running.
		final Promise<List<Phone>, Throwable, Void> phonesPromise = userService.getPhones(AbstractService.Strategy.LOCAL_OR_REMOTE);

		final FailPipe<Throwable, Intent, Throwable, Void> failCallback = new FailPipe<Throwable, Intent, Throwable, Void>() {
			@Override
			public Promise<Intent, Throwable, Void> pipeFail(Throwable throwable) {
				final Intent intent;
				DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
				if (splash) {
					intent = new Intent(activity, HomeActivity.class);
					// The fallback home intent is plain, without the caller's data or extras.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					deferred.resolve(intent);
				} else {
					deferred.reject(throwable);
				}
				return deferred;
			}
		};

		return getRoutedIntent(activity)
				.then(new DonePipe<Intent, Intent, Throwable, Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(Intent intent) {
						Promise<Intent, Throwable, Void> deferred;
						if (intent != null) {
							deferred = new DeferredObject<Intent, Throwable, Void>().resolve(intent);
						} else {
							String notificationType = activity.getIntent().getStringExtra("com.vellevo.recarga.activity.NOTIFICATION_TYPE");
							if (Notification.Type.RECHARGE.toString().equals(notificationType)) {
								deferred = phonesPromise
										.then(new DonePipe<List<Phone>, Intent, Throwable, Void>() {
											@Override
											public Promise<Intent, Throwable, Void> pipeDone(List<Phone> phones) {
												DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
												// Makes the same choice as
												// startRechargeStartActivity, with NEW_TASK and
												// CLEAR_TOP added for a launch route.
												Intent intent = getRechargeStartIntent(activity, phones);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
												deferred.resolve(intent);
												return deferred;
											}
										}, failCallback);
							} else {
								DeferredObject<Intent, Throwable, Void> homeDeferred = new DeferredObject<Intent, Throwable, Void>();
								deferred = homeDeferred;
								// Default for a logged user with no link, no route extra and no
								// recharge notification.
								intent = new Intent(activity, HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								homeDeferred.resolve(intent);
							}
						}
						return deferred;
					}
				}, failCallback);
	}

	/**
	 * A blocked referral state takes precedence over any link. Otherwise a matched link is used,
	 * and without one the ROUTE_ACTIVITY extra is used.
	 */
	public Promise<Intent, Throwable, Void> getRoutedIntent(final Activity activity) {
		if (preferencesService.isWinCreditBlocked()) {
			return getBlockedWinCreditIntent(activity);
		} else {
			return getRecargaUriIntent(activity)
					.then(new DonePipe<Intent, Intent, Throwable, Void>() {
						@Override
						public Promise<Intent, Throwable, Void> pipeDone(Intent intent) {
							Promise<Intent, Throwable, Void> deferred;
							if (intent == null) {
								deferred = getDefaultRoutedIntent(activity);
							} else {
								deferred = new DeferredObject<Intent, Throwable, Void>().resolve(intent);
							}
							return deferred;
						}
					});
		}
	}

	/**
	 * Reads ROUTE_ACTIVITY from the launch intent's extras. It is used only when it is non-empty,
	 * differs from the current activity's class and is on the ROUTED_ACTIVITIES list. For example,
	 * HomeActivity launched with MyWalletActivity gets a wallet intent carrying the other extras.
	 * A name equal to the current class resolves null, so the activity does not route to itself.
	 */
	private Promise<Intent, Throwable, Void> getDefaultRoutedIntent(final Activity activity) {
		Promise<Intent, Throwable, Void> promise;
		Intent intent = activity.getIntent();

		final DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
		final Bundle extras = intent.getExtras();
		Intent initialIntent;
		if (extras == null) {
			deferred.resolve(null);
			promise = deferred.promise();
		} else {
			String name = extras.getString("com.vellevo.recarga.activity.ROUTE_ACTIVITY");
			if (!TextUtils.isEmpty(name) && !activity.getClass().getName().equals(name) && ROUTED_ACTIVITIES.contains(name)) {
				try {
					initialIntent = new Intent(activity, Class.forName(name));
					initialIntent.putExtras(extras);
					// The three routing keys are removed so that the target does not route again.
					initialIntent.removeExtra(EXTRA_SERIALIZED_INTENT);
					initialIntent.removeExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY");
					initialIntent.removeExtra("com.vellevo.recarga.activity.PARENT_ROUTE_ACTIVITY");
					deferred.resolve(initialIntent);
					promise = deferred.promise();
				} catch (ClassNotFoundException e) {
					// A listed name that fails to load is tracked and treated as no route.
					trackingService.error("ClassNotFoundException", e);
					deferred.resolve(null);
					promise = deferred.promise();
				}
			} else {
				deferred.resolve(null);
				promise = deferred.promise();
			}
		}
		return promise;
	}

	private Promise<Intent, Throwable, Void> getBlockedWinCreditIntent(Activity activity) {
		DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
		// The blocker opens with RafSource set to home, as a new cleared task.
		Intent initialIntent = new Intent(activity, WinCreditBlockerActivity.class);
		initialIntent.putExtra("com.vellevo.recarga.RafSource", "home");
		initialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		deferred.resolve(initialIntent);
		return deferred.promise();
	}

	/**
	 * true consumes the stored install URI chain.
	 */
	private Promise<Intent, Throwable, Void> getRecargaUriIntent(final Activity activity) {
		return getRecargaUriIntent(activity,true);
	}

	/**
	 * Builds the intent for the launch link. A stored install URI takes precedence over the intent
	 * data. Links without a path, or not recognised by isRecargaUri, resolve null. For app links,
	 * the server's web-view path patterns are tried first and then getUrlPatterns in order, and
	 * each must match the whole path. For /user/orders/42, the order-detail pattern matches before
	 * the orders list.
	 */
	private Promise<Intent, Throwable, Void> getRecargaUriIntent(final Activity activity, boolean fromInstallUri) {
		Promise<Intent, Throwable, Void> promise;
		Intent callerIntent = activity.getIntent();

		Uri uri = getInstallUri(activity,fromInstallUri);
		if (uri == null) {
			uri = callerIntent.getData();
		}

		promise = new DeferredObject<Intent, Throwable, Void>().resolve(null);

		if (uri != null) {
			final String path = uri.getPath();
			if (path != null) {
				final DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
				if (isRecargaUri(uri)) {
					final Uri finalUri = uri;
					contextService.getWebViewRedirects().done(new DoneCallback<List<String>>() {
						@Override
						public void onDone(List<String> pathsToWebView) {
							Class clazz = null;
							for (String webViewUrl : pathsToWebView) {
								// Each server pattern is compiled again on every call.
								if (Pattern.compile(webViewUrl).matcher(path).matches()) {
									clazz = WebViewActivity.class;
									break;
								}
							}
							if (clazz == null) {
								for (Map.Entry<Class<? extends Activity>, Pattern> classPatternEntry : getUrlPatterns().entrySet()) {
									if (classPatternEntry.getValue().matcher(path).matches()) {
										clazz = classPatternEntry.getKey();
										break;
									}
								}
							}
							if (clazz == null) {
								deferred.resolve(null);
							} else {
								getRoutedIntent(activity, finalUri, clazz)
										.done(new DoneCallback<Intent>() {
											@Override
											public void onDone(Intent intent) {
												deferred.resolve(intent);
											}
										}).fail(new FailCallback<Throwable>() {
									@Override
									public void onFail(Throwable throwable) {
										deferred.reject(throwable);
									}
								});
							}
						}
					}).fail(new FailCallback<Throwable>() {
						@Override
						public void onFail(Throwable throwable) {
							// A failed redirect load rejects the link intent, which in turn
							// rejects getRoutedIntent and the routes built on it.
							deferred.reject(throwable);
						}
					});
				} else {
					deferred.resolve(null);
				}
				promise = deferred.promise();
			}
		}

		return promise;
	}

    /**
     * Builds the intent for a matched screen class from the link's query and path. Most branches
     * resolve null when a required parameter is missing, which lets callers fall back to default
     * routing. Server failures go through failCallback, which reports them and resolves null.
     * Synchronous exceptions, such as Long.valueOf on a non-numeric plan id, are caught at the end
     * and handled the same way.
     */
    private Promise<Intent, Throwable, Void> getRoutedIntent(final Activity activity, final Uri uri, final Class<? extends Activity> activityClass) {

        final Deferred<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();

        try {

            // Reports the failure and resolves null, so a failed lookup reaches callers as no link
            // rather than as a rejection.
            final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {

                    errorService.onFail(result);
                    deferred.resolve(null);
                }
            };

            final Intent intent = new Intent(activity, activityClass);

            if (activityClass.equals(ShoppingCartActivity.class)) {

                // topup_mode from the link is applied before the cart is built.
                setTopupModeFromUri(uri);

                String priceId = uri.getQueryParameter("planId");
                final String cellNumber = uri.getQueryParameter("phone");

                final String cellSource = uri.getQueryParameter("cell_source");

                // planId and phone are both required, and the plan id must parse as a long.
                if (priceId != null && cellNumber != null) {

                    final NewShoppingCart postShoppingCart = new NewShoppingCart();
                    postShoppingCart.setPriceId(Long.valueOf(priceId));
                    postShoppingCart.setCellNumber(cellNumber);
                    postShoppingCart.setDiscountCoupon(preferencesService.getDiscountCoupon());
                    if (!TextUtils.isEmpty(cellSource)) postShoppingCart.setCellSource(cellSource);

                    // See if there's an outstanding credit request

                    CreditRequest creditRequest = preferencesService.fromJson(uri.getQueryParameter("creditRequest"), CreditRequest.class);

                    // A creditRequest JSON parameter switches to the credit request response
                    // screen, which receives the unposted cart.
                    if (creditRequest != null) {
                        intent.setClass(activity, ResponseCreditRequestActivity.class);
                        intent.putExtra(NewShoppingCart.class.getName(), preferencesService.toJson(postShoppingCart));
                        intent.putExtra(CreditRequest.class.getName(), preferencesService.toJson(creditRequest));
                        deferred.resolve(intent);

                    } else {

                        // Without a credit request the cart is posted first, so the cart screen
                        // opens with the cart the server returned.
                        userService.postShoppingCart(postShoppingCart).always(new AlwaysCallback<ShoppingCart, Throwable>() {
                            @Override
                            public void onAlways(State state, ShoppingCart shoppingCart, Throwable fail) {

                                if (shoppingCart != null) {

                                    intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));

                                    deferred.resolve(intent);

                                } else {
                                    failCallback.onFail(fail);
                                }
                            }
                        });
                    }

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(PhoneRetryActivity.class)) {

                setTopupModeFromUri(uri);

                String priceId = uri.getQueryParameter("price_id");
                final String cellNumber = uri.getQueryParameter("cell_number");
                final String countryCode = uri.getQueryParameter("country_code");
                final String countryCode2 = countryCode == null ? "BR" : countryCode;

                // Builds an unposted cart from the link for the retry screen. price_id must parse
                // as a long.
                if (priceId != null && cellNumber != null) {

                    final String cellLabel = uri.getQueryParameter("cell_label");
                    final String cellSource = uri.getQueryParameter("cell_source");
                    final String discountCoupon = uri.getQueryParameter("discount_coupon");

                    String topupMode = uri.getQueryParameter("topup_mode");
                    if (!TextUtils.isEmpty(topupMode)) {
                        try {
                            preferencesService.setTopupMode(PreferencesService.TopupMode.valueOf(topupMode.toUpperCase()));

                        } catch (Exception e) {
                        }
                    }

                    NewShoppingCart cart = new NewShoppingCart();
                    cart.setPriceId(Long.valueOf(priceId));
                    cart.setCellNumber(cellNumber);
                    cart.setDiscountCoupon(discountCoupon);
                    cart.setCellLabel(cellLabel);
                    cart.setCellSource(cellSource);
                    cart.setCountryCode(countryCode2);

                    intent.putExtra(NewShoppingCart.class.getName(), preferencesService.toJson(cart));
                    deferred.resolve(intent);

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(PricesActivity.class)
            		|| activityClass.equals(RechargeActivity.class) || activityClass.equals(ProvidersActivity.class)
                    || activityClass.equals(PhoneActivity.class)) {

                // Shared branch for the topup screens. cell_number decides between a
                // phone-specific route and a plain start.
                setTopupModeFromUri(uri);

                final String cellNumber = uri.getQueryParameter("cell_number");
                String countryCode = uri.getQueryParameter("country_code");
                final String countryCode2 = countryCode == null ? "BR" : countryCode;

                if (!TextUtils.isEmpty(cellNumber)) {

                    final String cellLabel = uri.getQueryParameter("cell_label");
                    final String cellSource = uri.getQueryParameter("cell_source");
                    final String discountCoupon = uri.getQueryParameter("discount_coupon");
                    final String providerId = uri.getQueryParameter("provider_id");
                    final String hidePriceIds = uri.getQueryParameter("hide_price_ids");

                    // The link's number becomes a NewPhone, and the coupon and source are set on
                    // it.
                    phoneNumberService.getNewPhone(cellNumber, countryCode2, cellLabel).then(new DoneCallback<NewPhone>() {
                        @Override
                        public void onDone(final NewPhone phone) {

                            phone.setDiscountCoupon(discountCoupon);
                            phone.setSource(cellSource);

                            if (activityClass.equals(RechargeActivity.class)) {
                                
                                // Recharge links open the phone screen chosen by the A/B tests,
                                // carrying this phone.
                                deferred.resolve(getPhoneIntent(activity, phone));

                            } else if (activityClass.equals(ProvidersActivity.class)) {

                                // Providers links skip the card lookup by passing a null card. A
                                // failure falls back to the phone screen.
                                getProvidersOrPricesIntent(activity, phone, false, null).then(new DoneCallback<Intent>() {
                                    @Override
                                    public void onDone(Intent result) {
                                        deferred.resolve(result);
                                    }
                                }).fail(new FailCallback<Throwable>() {
                                    @Override
                                    public void onFail(Throwable e) {
                                        deferred.resolve(getPhoneIntent(activity, phone));
                                    }
                                });

                            } else if (TextUtils.isEmpty(providerId)) {

                                // Prices and phone links without a provider_id look up the card
                                // for the number first.
                                getProvidersOrPricesIntent(activity, phone, false).then(new DoneCallback<Intent>() {
                                    @Override
                                    public void onDone(Intent result) {
                                        deferred.resolve(result);
                                    }
                                }).fail(new FailCallback<Throwable>() {
                                    @Override
                                    public void onFail(Throwable e) {
                                        deferred.resolve(getPhoneIntent(activity, phone));
                                    }
                                });

                            } else {

                                // Looks up provider_id in the provider list fetched without a
                                // country argument. An unknown id falls back to the phone screen.
                                contextService.getProviders().then(new DoneCallback<List<Provider>>() {
                                    @Override
                                    public void onDone(List<Provider> providers) {

                                        Provider provider = null;

                                        for (Provider pro : providers) {
                                            if (providerId.equals(pro.getId())) {
                                                provider = pro;
                                                break;
                                            }
                                        }

                                        if (provider == null) {
                                            deferred.resolve(getPhoneIntent(activity, phone));
                                            return;
                                        }

                                        getPricesIntent(activity, phone, provider).then(new DoneCallback<Intent>() {
                                            @Override
                                            public void onDone(Intent result) {

                                                // hide_price_ids is passed on as given, and is null
                                                // when absent.
                                                result.putExtra("com.vellevo.recarga.HidePrices", hidePriceIds);

                                                deferred.resolve(result);
                                            }
                                        }).fail(failCallback);
                                    }

                                }).fail(failCallback);
                            }
                        }

                    }).fail(failCallback);

                } else {

                    if (activityClass.equals(PhoneActivity.class)) {

                        // A phone link with no number opens phone entry as if the phone were
                        // unsaved. With RechargeNewSearch on, that is NewPhoneActivity.
                        deferred.resolve(getPhoneIntent(activity, null, true));

                    } else {

                        // Other topup links with no number use the recharge start decision based
                        // on the saved phones.
                        getRechargeStartIntent(activity).then(new DoneCallback<Intent>() {
                            @Override
                            public void onDone(Intent result) {
                                deferred.resolve(result);
                            }
                        }, failCallback);

                    }
                }

            } else if (activityClass.equals(IdentifyActivity.class) || activityClass.equals(MyCreditCardActivity.class)
                    || activityClass.equals(VerifyBySofDescriptorActivity.class) || activityClass.equals(VerifyCardActivity.class)) {

                // creditcardId is compared with the string form of each card's id.
                final String creditcardId = uri.getQueryParameter("creditcardId");

                if (creditcardId != null) {

                    // always() is used so that a failed card load and an unmatched id both reach
                    // failCallback, which resolves null.
                    userService.getCreditCards().always(new AlwaysCallback<List<CreditCard>, Throwable>() {
                        @Override
                        public void onAlways(State state, List<CreditCard> creditCards, Throwable throwable) {

                            if (creditCards != null) {
                                for (CreditCard creditCard : creditCards) {
                                    if (creditCard.getId().toString().equals(creditcardId)) {

                                        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
                                        deferred.resolve(intent);

                                        return;
                                    }
                                }
                            }

                            failCallback.onFail(throwable);

                        }

                    });

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(ReceiptActivity.class)) {

                setTopupModeFromUri(uri);

                String orderId = uri.getQueryParameter("order_id");

                if (orderId != null) {

                    // A missing order whose error is an auto-redirect opens the error's redirect
                    // route instead.
                    userService.getOrder(orderId).always(new AlwaysCallback<Order, Throwable>() {

                        @Override
                        public void onAlways(State state, Order order, Throwable fail) {

                            if (order != null) {

                                intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
                                deferred.resolve(intent);

                            } else {

                                if (errorService.isAutoRedirectError(fail)) {

                                    // getErrorIntent writes the error's redirect URL into the
                                    // activity's intent data and runs the home route again.
                                    getErrorIntent(activity, errorService.newError(errorService.getMessage(fail), fail)).then(new DoneCallback<Intent>() {
                                        @Override
                                        public void onDone(Intent intent) {
                                            deferred.resolve(intent);
                                        }
                                    });

                                } else {
                                    failCallback.onFail(fail);
                                }
                            }
                        }
                    });

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(OrderDetailActivity.class)) {

                // replaceAll with $1 keeps only the captured digits of a path that already matched
                // above.
                String orderId = uri.getPath().replaceAll("/user/orders/([0-9]+).*", "$1");

                if (orderId != null) {

                    getOrderDetailIntent(activity, orderId).then(new DoneCallback<Intent>() {
                        @Override
                        public void onDone(Intent result) {
                            deferred.resolve(result);
                        }

                    }, failCallback);
                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(SubscriptionActivity.class)) {

                // Same extraction for subscriptions: /user/subscriptions/77/edit gives 77, which
                // must parse as a long.
                String subId = uri.getPath().replaceAll("/user/subscriptions/([0-9]+)/.*", "$1");

                if (subId != null) {

                    userService.getSubscription(Long.valueOf(subId)).then(new DoneCallback<Subscription>() {
                        @Override
                        public void onDone(Subscription subscription) {

                            intent.putExtra(Subscription.class.getName(), preferencesService.toJson(subscription));

                            intent.putExtra(SubscriptionActivity.EDIT_ID, subscription.getId());

                            deferred.resolve(intent);

                        }
                    }, failCallback);

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(DealDetailActivity.class)) {

                // Either alternative captures the deal id: /deals/55 gives 55, and
                // /shopping/items/abc gives abc. Any null text left for the group that did not
                // take part is removed.
                String dealId = uri.getPath().replaceAll("(?:/deals/([0-9]+)|/shopping/items/(.+))", "$1$2").replace("null", "");

                if (dealId != null) {

                    intent.putExtra("com.ixdelio.android.DEAL_ID", dealId);
                    deferred.resolve(intent);

                } else {
                    deferred.resolve(null);
                }
                
            } else if (activityClass.equals(OffersActivity.class)) {

                // q is added only when non-empty, and the offers screen opens either way.
                String query = uri.getQueryParameter("q");

                if (!TextUtils.isEmpty(query)) {
                    intent.putExtra("com.ixdelio.android.QUERY", query);
                    deferred.resolve(intent);

                } else {
                    deferred.resolve(intent);
                }
                
            } else if (activityClass.equals(InstallRecommendedAppsActivity.class)) {
                
                // Link launches record SOURCE_URL as the source.
                getInstallRecommendedAppsIntent(activity, InstallRecommendedAppsFragment.SOURCE_URL).then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent result) {
                        deferred.resolve(result);
                    }

                }, failCallback);

            } else if (activityClass.equals(FreeTopupReceiptActivity.class)) {

                final String creditWon = uri.getQueryParameter("credit_won");
                final String message = uri.getQueryParameter("receipt_message");

                // receipt_message is required, while credit_won may be null.
                if (message != null) {

                    FreeTopupReceipt receipt = new FreeTopupReceipt();

                    receipt.setCreditWon(creditWon);
                    receipt.setMessage(message);

                    deferred.resolve(getWinFreeTopupReceiptIntent(activity, receipt));

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(WinCreditSmsActivity.class)) {

                    // Without a network, the SMS referral link is ignored.
                    if (userService.hasNetwork()) {

                        final String rafHeader = uri.getQueryParameter("header");
                        // header is on by default: an absent or true value adds RafHeader, while
                        // the dialog and auto-invite flags need an explicit true.
                        if (rafHeader == null || Boolean.parseBoolean(rafHeader)) {
                            intent.putExtra("com.vellevo.recarga.RafHeader", true);
                        }

                        final String dialog = uri.getQueryParameter("dialog");
                        if (dialog != null && Boolean.parseBoolean(dialog)) {
                            intent.putExtra("com.vellevo.recarga.RafDialog", true);
                        }

                        final String dialogTitle = uri.getQueryParameter("dialog_title");
                        if (dialogTitle != null) {
                            intent.putExtra("com.vellevo.recarga.RafDialogTitle", dialogTitle);
                        }

                        final String dialogMessage = uri.getQueryParameter("dialog_message");
                        if (dialogMessage != null) {
                            intent.putExtra("com.vellevo.recarga.RafDialogMessage", dialogMessage);
                        }

                        final String dialogOk = uri.getQueryParameter("dialog_ok");
                        if (dialogOk != null) {
                            intent.putExtra("com.vellevo.recarga.RafDialogOk", dialogOk);
                        }

                        final String dialogCancel = uri.getQueryParameter("dialog_cancel");
                        if (dialogCancel != null) {
                            intent.putExtra("com.vellevo.recarga.RafDialogCancel", dialogCancel);
                        }

                        final String dialogAutoInvite = uri.getQueryParameter("dialog_auto_invite");
                        if (dialogAutoInvite != null && Boolean.parseBoolean(dialogAutoInvite)) {
                            intent.putExtra("com.vellevo.recarga.RafDialogAutoInvite", true);
                        }

                        final String selectCount = uri.getQueryParameter("select_count");
                        if (selectCount != null) {
                            // A non-numeric select_count is ignored.
                            try {
                                int count = Integer.parseInt(selectCount);
                                intent.putExtra("com.vellevo.recarga.SelectCount", Integer.valueOf(count));
                            } catch (Exception e1) {}
                        }

                        // Links without a source record url as the referral source.
                        final String source = uri.getQueryParameter("source");
                        if (source != null) {
                            intent.putExtra("com.vellevo.recarga.RafSource", source);
                        } else {
                            intent.putExtra("com.vellevo.recarga.RafSource", "url");
                        }

                        // Waits for the referral context load, whatever its outcome, before
                        // resolving.
                        userService.getRafContext("").always(new AlwaysCallback<RafContext, Throwable>() {
                            @Override
                            public void onAlways(State state, RafContext rafContext, Throwable fail) {
                                deferred.resolve(intent);
                            }
                        });

                    } else {
                        deferred.resolve(null);
                    }

            } else if (activityClass.equals(WinCreditDetailActivityNoDrawer.class) || activityClass.equals(WinCreditBlockerActivity.class)
                    	|| (activityClass.equals(ReferralsActivity.class) && preferencesService.abTest("RAFTabs") && Utils.hasHoneycomb())) {

                // Referrals links become the drawer-less detail screen, opened on tab page 1.
                if (activityClass.equals(ReferralsActivity.class)) {
                    intent.setClass(activity, WinCreditDetailActivityNoDrawer.class);
                    intent.putExtra("WinCreditTabsFragment.ExtraStartPage", 1);
                }

                final String source = uri.getQueryParameter("source");
                if (source != null) {
                    intent.putExtra("com.vellevo.recarga.RafSource", source);
                } else {
                    intent.putExtra("com.vellevo.recarga.RafSource", "url");
                }

                // /user/discounts/<package> carries a share target package. The share service may
                // map it to a vendor package; otherwise the raw name is used.
                Pattern VOUCHER_PATTERN_V2 = Pattern.compile("/user/discounts/([^/?]+)");
                Matcher matcher = VOUCHER_PATTERN_V2.matcher(uri.getPath());

                if (matcher.matches()) {
                    String packageName = matcher.group(1);

                    if (!TextUtils.isEmpty(packageName)) {

                        String vendorPackageName = shareService.getPackageName(packageName);

                        intent.putExtra("com.vellevo.recarga.RafSharePackageName", !TextUtils.isEmpty(vendorPackageName) ? vendorPackageName : packageName);
                    }
                }

                // The blocker type comes from a true blocker parameter or from a blocker link.
                final String type = Boolean.valueOf(uri.getQueryParameter("blocker")) || activityClass.equals(WinCreditBlockerActivity.class) ? "blocker" : "";

                // The type selects which referral context loads, and its page, when it loads,
                // becomes RafVersion.
                userService.getRafContext(type).always(new AlwaysCallback<RafContext, Throwable>() {
                    @Override
                    public void onAlways(State state, RafContext rafContext, Throwable fail) {

                        if (rafContext != null) {
                            intent.putExtra("com.vellevo.recarga.RafVersion", rafContext.getPage());
                        }

                        if (type.equals("blocker")) {

                            userService.getCouponDiscount().always(new AlwaysCallback<CouponInfo, Throwable>() {
                                @Override
                                public void onAlways(State state, CouponInfo couponInfo, Throwable fail) {

                                    // The blocker is shown when a coupon title exists or the
                                    // coupon lookup fails. Otherwise the detail screen opens.
                                    if ((couponInfo != null && !TextUtils.isEmpty(couponInfo.getTitle())) || fail != null) {

                                        final String blockerDelay = uri.getQueryParameter("blocker_delay");
                                        if (!TextUtils.isEmpty(blockerDelay)) {
                                            try {
                                                // blocker_delay must parse as a long, and bad values
                                                // are ignored.
                                                preferencesService.setWinCreditBlockerDelayMillis(Long.parseLong(blockerDelay));
                                            } catch (Exception e1) {}
                                        }

                                        // Switching the class keeps every extra set above.
                                        intent.setClass(activity, WinCreditBlockerActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    }

                                    // Resolved only while still pending.
                                    if (deferred.isPending()) {
                                        deferred.resolve(intent);
                                    }
                                }
                            });

                        } else if (deferred.isPending()) {
                            deferred.resolve(intent);
                        }
                    }
                });

            } else if (activityClass.equals(PINActivity.class)) {

                // A token forces DualEntry and NewPin to true, overriding any dual_entry value.
                final String promptInput = uri.getQueryParameter("dual_entry");
                final String tokenInput = uri.getQueryParameter("token");

                if (!TextUtils.isEmpty(promptInput)) {
                    intent.putExtra("com.vellevo.recarga.DualEntry", Boolean.valueOf(Boolean.parseBoolean(promptInput)));
                }

                if (!TextUtils.isEmpty(tokenInput)) {
                    intent.putExtra("com.vellevo.recarga.Token", tokenInput);
                    intent.putExtra("com.vellevo.recarga.DualEntry", true);
                    intent.putExtra("com.vellevo.recarga.NewPin", true);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(WebViewActivity.class)) {

                // A missing uri parameter makes Uri.parse throw, which is caught here, so uri2
                // stays null.
                Uri uri2 = null;
                try {
                    uri2 = Uri.parse(uri.getQueryParameter("uri"));
                    intent.setData(uri2);
                } catch (Exception e1) {}

                String content = null;
                if (uri2 == null) {
                    content = uri.getQueryParameter("content");
                    if (content != null) {
                        intent.putExtra("content", content);
                    }
                }

                // Fall back to the routed uri when neither a target uri nor inline content was given
                if (uri2 == null && content == null) {
                    intent.setData(uri);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(UtilityReminderActivity.class)) {

                String orderId = uri.getQueryParameter("orderid");

                if (orderId != null) {
                    intent.putExtra(UtilityReminderActivity.EXTRA_ORDERID, orderId);
                }

                String reminderId = uri.getQueryParameter("id");

                if (reminderId != null) {
                    intent.putExtra(UtilityReminderActivity.EXTRA_REMINDERID, reminderId);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(MyCardsActivity.class)) {

                // Only the verify-cards path sets VERIFY_CARDS. /user/credit-cards opens the list
                // plainly.
                Matcher matcher = VERIFY_CARDS_PATTERN.matcher(uri.getPath());
                if (matcher.matches()) {
                    intent.putExtra(MyCardsFragment.VERIFY_CARDS, true);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(IntlProvidersActivity.class)) {

                String from = uri.getQueryParameter("from");

                // from must be exactly two uppercase letters: US passes, while us and USA are
                // ignored.
                if (from != null && from.matches("^[A-Z][A-Z]$")) {
                    intent.putExtra(IntlProvidersActivity.EXTRA_SOURCE_COUNTRY_CODE, from);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(CoinMachineActivity.class)) {

                getCoinMachineIntent(activity, uri).then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent intent) {

                        // game_name is sent to the server and also kept as coinMachineTarget when
                        // non-empty.
                        String coinMachineTarget = uri.getQueryParameter("game_name");

                        if (!TextUtils.isEmpty(coinMachineTarget)) {
                            intent.putExtra("coinMachineTarget", coinMachineTarget);
                        }

                        deferred.resolve(intent);
                    }
                }, failCallback);

            } else if (activityClass.equals(SupportedUtilitiesActivity.class)) {

                getSupportedUtilitiesIntent(activity).then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent intent) {
                        deferred.resolve(intent);
                    }
                }, failCallback);

            } else if (activityClass.equals(UpdateActivity.class)) {

                String mandatory = uri.getQueryParameter("mandatory");

                // Only mandatory=false sets the key. Any other value leaves the key absent.
                if (!TextUtils.isEmpty(mandatory) && mandatory.equals("false")) {
                    intent.putExtra(UpdateService.MANDATORY_KEY, false);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(TransportCardsActivity.class)) {

                getTransportRechargeIntent(activity).then(new DoneCallback<Intent>() {

                    @Override
                    public void onDone(Intent intent) {

                        deferred.resolve(intent);
                    }

                }, failCallback);

            } else if (activityClass.equals(UserProfileActivity.class)) {

                String requiredInput = uri.getQueryParameter("required");
                String readonlyInput = uri.getQueryParameter("read-only");

                String input = uri.getQueryParameter("mode");
                // mode defaults to verify. The required and read-only lists pass through as given.
                String modeInput = input == null ? "verify" : input;

                getUserProfileIntent(activity, requiredInput, readonlyInput, modeInput).then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent intent) {
                        deferred.resolve(intent);
                    }
                }, failCallback);

            } else if (activityClass.equals(WalkthroughActivity.class)) {

                String stepsInput = uri.getQueryParameter("steps");

                if (stepsInput != null) {

                    // steps is a comma list of screen ids, and its order and repeats are kept.
                    final List<String> steps = new ArrayList<String>(Arrays.asList(stepsInput.split(",")));

                    contextService.getGeneralContext().always(new AlwaysCallback<GeneralContext, Throwable>() {
                        @Override
                        public void onAlways(State state, GeneralContext context, Throwable throwable) {

                            if (context != null) {

                                List<WalkthroughScreen> screens = context.getWalkthroughScreens();

                                if (screens != null && screens.size() > 0) {

                                    List<WalkthroughScreen> result = new ArrayList<WalkthroughScreen>();

                                    // Screen ids are indexed for lookup, and a repeated id keeps
                                    // the last screen.
                                    Map<String, WalkthroughScreen> map = new HashMap<String, WalkthroughScreen>();

                                    for (WalkthroughScreen screen : screens) {
                                        map.put(screen.getId(), screen);
                                    }

                                    for (String step : steps) {

                                        if (map.containsKey(step)) {
                                            result.add(map.get(step));
                                        } else {
                                            // Unknown ids are tracked and skipped rather than
                                            // failing the link.
                                            trackingService.error("WalkThroughScreenPageNotFound", step);
                                        }
                                    }

                                    Intent intent = getWalkthroughIntent(activity);
                                    intent.putExtra(WalkthroughActivity.SCREENS, (ArrayList<WalkthroughScreen>) result);
                                    deferred.resolve(intent);

                                } else {
                                    deferred.resolve(null);
                                }

                            } else {
                                deferred.resolve(null);
                            }
                        }
                    });

                } else {
                    deferred.resolve(null);
                }

            } else {
                // Other matched screens open plainly, with no extras.
                deferred.resolve(intent);
            }

        } catch (Throwable e) {

            // Any synchronous error in the branches above is reported and treated as no link.
            errorService.onFail(e);

            deferred.resolve(null);
        }

        return deferred.promise();
    }

    /**
     * Applies the "topup_mode" query parameter to the stored preference. A null uri or an empty
     * parameter leaves it untouched.
     */
    private void setTopupModeFromUri(Uri uri) {
        if (uri != null) {
            String topupModeStr = uri.getQueryParameter("topup_mode");
            if (!TextUtils.isEmpty(topupModeStr)) {
                try {
                    // Upper-cased so that, say, "foo" looks up the constant FOO. A value matching
                    // no constant throws here, and the catch below leaves the stored mode as it
                    // was.
                    PreferencesService.TopupMode topupMode = PreferencesService.TopupMode.valueOf(topupModeStr.toUpperCase());
                    preferencesService.setTopupMode(topupMode);
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Entries come back in the order getStaticUrlPatterns inserted them, and getRecargaUriIntent
     * takes the first match.
     */
    public Map<Class<? extends Activity>, Pattern> getUrlPatterns() {
        // Built on first use and then reused for later calls.
        if (urlPatterns == null) {
            synchronized (this) {
                urlPatterns = getStaticUrlPatterns();
            }
        }
        return urlPatterns;
    }
    private Map<Class<? extends Activity>, Pattern> getStaticUrlPatterns() {
        // Insertion order is kept, so more specific paths are listed ahead of broader ones with
        // the same prefix, such as /user/orders/<id> ahead of /user/orders and /topup/retry ahead
        // of /topup. Keys are activity classes, so a screen reached by two paths joins them in
        // one pattern.
        Map<Class<? extends Activity>, Pattern> m = new LinkedHashMap<Class<? extends Activity>, Pattern>();
        // The SMS path sits before the general discounts pattern, which would also match it.
        m.put(WinCreditSmsActivity.class, Pattern.compile("/user/discounts/sms.*"));
        m.put(WinCreditDetailActivityNoDrawer.class, Pattern.compile("/user/discounts.*"));
        m.put(WinCreditBlockerActivity.class, Pattern.compile("/block/discounts.*"));
        m.put(ProgrammedTopUpsActivity.class, Pattern.compile("/user/programmed.*"));

        // The group captures the numeric id, e.g. "123" from /user/orders/123/detail.
        m.put(OrderDetailActivity.class, Pattern.compile("/user/orders/([0-9]+).*"));
        m.put(OrdersActivity.class, Pattern.compile("/user/orders.*"));
        // The credit-card and verify-cards paths share one screen through a joined pattern.
        m.put(MyCardsActivity.class, Pattern.compile("/user/credit-cards.*|" + VERIFY_CARDS_PATTERN.pattern()));
        m.put(MyWalletActivity.class, Pattern.compile("/user/wallet.*"));
        m.put(PINStateActivity.class, Pattern.compile("/user/pin.*"));
        m.put(PINActivity.class, Pattern.compile("/user/enter-new-pin.*"));
        // Settings stays ahead of the notifications pattern, which would also match it.
        m.put(NotificationsSettingsActivity.class, Pattern.compile("/user/notifications/settings.*"));
        m.put(NotificationsActivity.class, Pattern.compile("/user/notifications.*"));
        // Careful not to capture /user/subscriptions/new-subscription as a specific subscription ID...
        m.put(SubscriptionActivity.class, Pattern.compile("/user/subscriptions/[0-9]+/.*"));
        // Matches the bare path, or one where the next character is not a slash, so
        // /user/subscriptions/<anything> is left to other entries.
        m.put(SubscriptionsActivity.class, Pattern.compile("/user/subscriptions([^/].*)?"));
        m.put(UtilitiesInterstitialActivity.class, Pattern.compile("/utilities_features.*"));
        m.put(SupportedUtilitiesActivity.class, Pattern.compile("/utilities_supported.*"));
        // Accepts the path with and without the /user prefix.
        m.put(UtilitiesPaymentMethodsActivity.class, Pattern.compile("(/user/utilities.*|/utilities.*)"));
        m.put(UtilityReminderActivity.class, Pattern.compile("/user/utility-reminder.*"));
        m.put(VerifyPhoneActivity.class, Pattern.compile("/user/verify-phone.*|/verify_phone.*"));
        m.put(UserProfileActivity.class, Pattern.compile("/user/profile.*"));
        m.put(SettingsActivity.class, Pattern.compile("/my_account.*")); // Misleading name :-/
        m.put(ShoppingCartActivity.class, Pattern.compile("/cart.*"));
        // The retry, receipt, prices, providers and phone paths stay ahead of the broad /topup
        // entry below.
        m.put(PhoneRetryActivity.class, Pattern.compile("/topup/retry.*"));
        m.put(ReceiptActivity.class, Pattern.compile("/topup/receipt.*"));
        m.put(PricesActivity.class, Pattern.compile("/topup/prices.*"));
        m.put(ProvidersActivity.class, Pattern.compile("/topup/providers.*"));
        m.put(PhoneActivity.class, Pattern.compile("/topup/phone.*"));
        m.put(RechargeActivity.class, Pattern.compile("/topup.*"));
        m.put(IntlProvidersActivity.class, Pattern.compile("/intl-topup.*"));
        m.put(ReferralsActivity.class, Pattern.compile("/referrals.*"));
        // Path and class names differ here: /identify opens VerifyCardActivity, and
        // /verify_by_photo below opens IdentifyActivity.
        m.put(VerifyCardActivity.class, Pattern.compile("/identify.*"));
        m.put(MyCreditCardActivity.class, Pattern.compile("/my_creditcard.*"));
        m.put(VerifyBySofDescriptorActivity.class, Pattern.compile("/verify_by_soft_descriptor.*"));
        m.put(IdentifyActivity.class, Pattern.compile("/verify_by_photo.*"));
        m.put(InstallRecommendedAppsActivity.class, Pattern.compile("/install_apps.*"));
        m.put(FreeTopupReceiptActivity.class, Pattern.compile("/free_topup_receipt.*"));
        m.put(OfflinePaymentMethodsActivity.class, Pattern.compile("/offline-payments.*"));
        m.put(PendingOfflinePaymentsActivity.class, Pattern.compile("/pending-offline-payments.*"));
        m.put(TransportCardsActivity.class, Pattern.compile("/transport.*"));
        // Server web-view paths are tried before this map, so this entry serves links those paths
        // do not cover.
        m.put(WebViewActivity.class, Pattern.compile("/webview.*"));
        m.put(IntermediateFAQActivity.class, Pattern.compile("/help.*"));
        m.put(CoinMachineActivity.class, Pattern.compile("/coin-machine.*"));
        m.put(WalkthroughActivity.class, Pattern.compile("/walkthrough.*"));
        m.put(UpdateActivity.class, Pattern.compile("/upgrade.*"));

        // Listed before the offers entry because /shopping/items/... would also fit /shopping.*
        // there. A deal id must be all digits.
        m.put(DealDetailActivity.class, Pattern.compile("(/deals/[0-9]+|/shopping/items/.+)"));
        // /deals/<id> is not covered here; only the by-channel form is.
        m.put(OffersActivity.class, Pattern.compile("(/shopping.*)|(/deals/by-channel/(.*)?)"));
        m.put(UpdateActivity.class, Pattern.compile("/upgrade.*"));
        return m;
    }

    // Checks whether the target Activity requires authentication before starting it.
    private void checkStateAndStartActivity(final Activity a, final Intent i) {
        // The intent must name an explicit component, or this call throws.
        final String cls = i.getComponent().getClassName();
        // Needs login: send the user to the unlogged route instead. The original target and the
        // calling activity travel as extras on the resulting intent, so the flow knows where the
        // user was headed.
        if (needsLogin(cls)) {
            routeUnLogged(a, null)
            .then(new DoneCallback<Intent>() {
                @Override
                public void onDone(Intent i2) {
                    i2.putExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY", i.getComponent().getClassName());
                    i2.putExtra("com.vellevo.recarga.activity.PARENT_ROUTE_ACTIVITY", a.getClass().getName());
                    RouterService.this.startActivity(a, i2);
                }
            });
            // The requested intent itself is never started on this branch.
            return;
        }
        startActivity(a, i);
    }

    /**
     * True only when the user is not logged in and the class is none of the login, policy,
     * recovery, address-book or walkthrough screens. Those screens never need login. Comparison is
     * by fully qualified class name.
     */
    public boolean needsLogin(String routeActivity) {
        return !routeActivity.equals(DirectLoginActivity.class.getName()) &&
        !routeActivity.equals(AddressBookActivity.class.getName()) &&
        !routeActivity.equals(LoginRegisteredUserActivity.class.getName()) &&
        !routeActivity.equals(AcceptPolicyActivity.class.getName()) &&
        !routeActivity.equals(LoginActivity.class.getName()) &&
        !routeActivity.equals(WalkthroughActivity.class.getName()) &&
        !routeActivity.equals(RecoverAccountActivity.class.getName()) &&
        !authenticationService.isLogged();
    }

    /**
     * Guards an activity that is already running. If it needs login, home is started and this
     * activity finishes only after the home intent is delivered.
     */
    public void checkState(final Activity a) {
        final String routeActivity = a.getClass().getName();
        if (needsLogin(routeActivity)) {
            startHomeActivity(a)
            .then(new DoneCallback<Intent>() {
                @Override
                public void onDone(Intent arg0) {
                    a.finish();
                }
            });
        }
    }

    /**
     * Defaults to not verifying cards from orders.
     */
    public Fragment getMyCardsFragment(FragmentActivity a) {
        return getMyCardsFragment(a, false);
    }

    public Fragment getMyCardsFragment(FragmentActivity a, boolean verifyCardsFromOrders) {
        Fragment fragment = new MyCardsFragment();

        Bundle args = fragment.getArguments();
        // Keeps any arguments already on the fragment and adds the flag to them.
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean(MyCardsFragment.VERIFY_CARDS, verifyCardsFromOrders);
        fragment.setArguments(args);
        return fragment;
    }

    public Fragment getOrdersFragment(FragmentActivity a) {
        return new OrdersFragment();
    }

    public Fragment getProgrammedTopUpsFragment(FragmentActivity a) {
        return new ProgrammedTopUpsFragment();
    }

    public Fragment getUtilitiesReceiptFragment(FragmentActivity a) {
        return new UtilitiesReceiptFragment();
    }

    public Fragment getProductsReceiptFragment(FragmentActivity a) {
        return new ReceiptProductsFragment();
    }

    /**
     * Passes the referral context's page on as the version.
     */
    public Fragment getWinCreditFragment(FragmentActivity a, RafContext raf, boolean inReceiptFlow) {
        return getWinCreditFragment(raf.getPage(), inReceiptFlow);
    }

    public Fragment getWinCreditFragment(String rafVersion, boolean inReceiptFlow) {
        Fragment fragment;
        // The tabs variant is used only outside the receipt flow, with the "RAFTabs" test on and
        // Honeycomb or later. Otherwise rafVersion picks version 2 or the default detail.
        if (!inReceiptFlow && preferencesService.abTest("RAFTabs") && Utils.hasHoneycomb()) {
            fragment = new WinCreditTabsFragment();
            Bundle args = new Bundle();
            args.putString("WinCreditTabsFragment.RafVersion", rafVersion);
            fragment.setArguments(args);
        } else if (RafContext.VERSION2.equals(rafVersion)) {
            fragment = new WinCreditDetail2Fragment();
        } else {
            fragment = new WinCreditDetailFragment();
        }
        return fragment;
    }

    public Fragment getSettingsFragment(FragmentActivity a) {
        return new SettingsFragment();
    }

    public Fragment getSubscriptionsFragment(FragmentActivity a) {
        return new SubscriptionsFragment();
    }

    public Fragment getMyWalletFragment(FragmentActivity a) {
        return new MyWalletFragment();
    }

    public Fragment getNotificationsFragment(FragmentActivity a) {
        return new NotificationsFragment();
    }

    public Fragment getReferralsFragment(FragmentActivity a) {
        return new ReferralsFragment();
    }

    public Fragment getHomeFragment(FragmentActivity a) {
        return new HomeFragment();
    }

    public Fragment getIntermediateHelpFragment(FragmentActivity a) {
        return new IntermediateHelpFragment();
    }

    protected Promise<Boolean, Throwable, Void> routeOfflineRechargeAvailable() {
        return networkHealthService.isOnline().then(new DonePipe<Boolean, Boolean, Throwable, Void>() {
            @Override
            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                // Offline recharge is only offered while the device is offline
                return result
                    ? new DeferredObject<Boolean, Throwable, Void>().resolve(Boolean.FALSE)
                    : userService.isOfflineRechargeAvailable();
            }
        });
    }

    public Promise<Fragment, Throwable, Void> getInstallAppsFragment(final FragmentActivity activity, final String source) {
        return getAppOffers(activity, AbstractService.Strategy.LOCAL_AND_REMOTE)
        .then(new DonePipe<List<AppOffer>, Fragment, Throwable, Void>() {
            @Override
            public Promise<Fragment, Throwable, Void> pipeDone(List<AppOffer> appOffers) {
                // The installed apps and verified phones are posted before the fragment is built.
                // A failure in either step rejects the returned promise.
                return userService.postInstalledApps(activity, appOffers, preferencesService.getVerifiedPhones(), source)
                .then(new DoneFilter<FreeTopupProgress, Fragment>() {
                    @Override
                    public Fragment filterDone(FreeTopupProgress ftp) {
                        Fragment f = new InstallRecommendedAppsFragment();
                        // With no progress the fragment gets no arguments at all, so source is not
                        // passed either.
                        if (ftp != null) {
                            Bundle b = new Bundle();
                            b.putString(FreeTopupProgress.class.getName(), preferencesService.toJson(ftp));
                            b.putString(InstallRecommendedAppsFragment.ARGUMENT_SOURCE, source);
                            f.setArguments(b);
                        }
                        return f;
                    }
                });
            }
        });
    }

    /**
     * Shows the home fragment and selects the new-recharge drawer item.
     */
    public void startHomeFragmentIn(FragmentActivity a, int containerViewId) {
        replaceFrameIn(getHomeFragment(a), a, containerViewId, R.id.action_newrecharge);
    }

    public void startWinCreditFragmentIn(final FragmentActivity a, final int containerViewId, final boolean inReceiptFlow, final boolean receiptFlowHideSecondTab) {
        // A failure to load the context goes to errorService and no fragment is shown.
        userService.getRafContext("").then(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext raf) {
                // receiptFlowHideSecondTab is what picks the fragment variant, while inReceiptFlow
                // goes into the arguments for the fragment.
                Fragment f = getWinCreditFragment(a, raf, receiptFlowHideSecondTab);
                // Merges into existing arguments so the tabs fragment's RafVersion stays next to
                // the receipt-flow flag.
                Bundle args = f.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putBoolean("com.vellevo.recarga.ReceiptFlow", inReceiptFlow);
                f.setArguments(args);
                replaceFrameIn(f, a, containerViewId, R.id.action_referfriend);
            }
        }, errorService);
    }

    /**
     * Each of these builds its fragment and selects the matching drawer item, with no back stack
     * entry.
     */
    public void startProgrammedTopUpsFragmentIn(FragmentActivity a, int containerViewId) {
        replaceFrameIn(getProgrammedTopUpsFragment(a), a, containerViewId, R.id.action_prog_topups);
    }

    public void startReferralsFragmentIn(FragmentActivity a, int containerViewId) {
        replaceFrameIn(getReferralsFragment(a), a, containerViewId, R.id.action_referrals);
    }

    public void startSettingsFragmentIn(FragmentActivity a, int containerViewId) {
        replaceFrameIn(getSettingsFragment(a), a, containerViewId, R.id.action_settings);
    }

    public void startNotificationsFragmentIn(FragmentActivity a, int containerViewId) {
        replaceFrameIn(getNotificationsFragment(a), a, containerViewId, R.id.action_notifications);
    }

    public void startIntermediateHelpFragmentIn(FragmentActivity a, int containerViewId) {
        replaceFrameIn(getIntermediateHelpFragment(a), a, containerViewId, R.id.action_help);
    }

    public void replaceFrameIn(Fragment fragment, FragmentActivity a, int containerViewId, boolean changeActionBar) {
        // Passes no back stack name and item id 0 to the drawer selection.
        replaceFrameIn(fragment, a, containerViewId, null, 0, changeActionBar);
    }

    public void replaceFrameIn(Fragment fragment, FragmentActivity a, int containerViewId, String backStackStateName) {
        // Passes item id 0 to the drawer selection.
        replaceFrameIn(fragment, a, containerViewId, backStackStateName, 0, true);
    }

    public void replaceFrameIn(Fragment fragment, FragmentActivity a, int containerViewId, int actionItemId) {
        // Passes no back stack name.
        replaceFrameIn(fragment, a, containerViewId, null, actionItemId, true);
    }

    /**
     * Replaces the container's fragment, then updates the action bar and the drawer. The steps run
     * in order: replace and optional back stack, commit unless the activity is finishing, action
     * bar reset and title, then drawer selection.
     */
    public void replaceFrameIn(Fragment fragment, FragmentActivity a, int containerViewId, String backStackStateName, int actionItemId, boolean changeActionBar) {
        try {
            FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
            ft.isAddToBackStackAllowed();
            // replace removes whatever fragments are in the container before adding this one.
            ft.replace(containerViewId, fragment);

            // Only a non-null name is passed on; the int and boolean overloads always give null.
            if (backStackStateName != null) {
                ft.addToBackStack(backStackStateName);
            }

            boolean canCommitTransaction = (a != null && !a.isFinishing());

            // Skipped while the activity is finishing. The action bar and drawer updates below
            // still run.
            if (canCommitTransaction) {
                ft.commit();
            }

            if (changeActionBar && a instanceof AppCompatActivity) {
                ActionBar ab = ((AppCompatActivity) a).getSupportActionBar();
                if (ab != null) {
                    // reset the action bar state
                    ab.setDisplayHomeAsUpEnabled(true);
                    // A toolbar action bar has no tabs and refuses removeAllTabs.
                    if (ab.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) ab.removeAllTabs();
                    // 0 is the standard navigation mode, which undoes any tabs mode.
                    ab.setNavigationMode(0);
                    ((AppCompatActivity) a).setSupportProgressBarIndeterminateVisibility(false); // hide spinner
                    // Only AbstractMainFragment supplies a title, and a null title leaves the
                    // current one in place.
                    if (fragment instanceof AbstractMainFragment) {
                        AbstractMainFragment mainFragment = (AbstractMainFragment) fragment;
                        CharSequence title = mainFragment.getActionBarTitle(a);
                        if (title != null) {
                            ab.setTitle(title);
                        }
                    }
                }
            }

            if (a instanceof AbstractDrawerActivity) {
                final AbstractDrawerActivity drawerActivity = (AbstractDrawerActivity) a;
                // Receives 0 from the overloads that take no item id.
                drawerActivity.selectDrawerItem(actionItemId);
            }
        } catch (Exception e) {
            // Every failure in this method is handed to errorService and never reaches the caller.
            errorService.onError(e);
        }
    }

    public void startErrorActivity(Activity from, com.vellevo.recarga.entities.Error error) {
        // Starts with keepBackStack false, so the back stack is kept only when the redirect URL
        // has keepstack=true.
        startUrlRedirectActivity(from, error.getRedirectUrl(), error, false);
    }

    /**
     * Routes the error's redirect URL through the home route and attaches the error.
     */
    public Promise<Intent, Throwable, Void> getErrorIntent(final Activity from, com.vellevo.recarga.entities.Error error) {
        final String url = error.getRedirectUrl();
        return getUrlRedirectIntent(from, url, error);
    }

    /**
     * keepBackStack defaults to false, so the target goes through startHomeActivity unless the URL
     * says keepstack=true.
     */
    public void startUrlRedirectActivity(final Activity from, final String url) {
        startUrlRedirectActivity(from, url, false);
    }

    public void startUrlRedirectActivity(final Activity from, final String url, boolean keepBackStack) {
        startUrlRedirectActivity(from, url, null, keepBackStack);
    }

    private void startUrlRedirectActivity(final Activity from, final String url, com.vellevo.recarga.entities.Error error, final boolean keepBackStack) {
        getUrlRedirectIntent(from, url, error).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent i) {
                // The target is started directly only when asked to keep the stack. Otherwise it
                // goes through startHomeActivity with the target intent.
                if (keepBackStack || hasKeepStackParam(url)) {
                    RouterService.this.startActivity(from, i);
                } else {
                    startHomeActivity(from, i);
                }
            }
        });
    }

    public boolean hasKeepStackParam(String url) {
        // False for a null or empty url or a missing parameter. parseBoolean accepts only "true",
        // in any letter case.
        return !TextUtils.isEmpty(url) && Boolean.parseBoolean(Uri.parse(url).getQueryParameter("keepstack"));
    }

    /**
     * The URL must be non-null, because Uri.parse throws on null.
     */
    public Promise<Intent, Throwable, Void> getUrlRedirectIntent(final Activity activity, final String url, final com.vellevo.recarga.entities.Error error) {
        uiLifecycleHelper.startProgress();

        // The URL is written into the current activity's intent before the home intent is built.
        activity.getIntent().setData(Uri.parse(url));

        final Promise<Intent, Throwable, Void> homeIntent = getHomeIntent(activity, false);
        homeIntent.then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent result) {
                if (error != null) {
                    // The error travels as JSON under the Error class name, and only when one was
                    // given.
                    result.putExtra(com.vellevo.recarga.entities.Error.class.getName(), preferencesService.toJson(error));
                }
            }
        }, new FailCallback<Throwable>() {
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

    /**
     * For a stored value of A?next=B and no intent data, a clearing call returns A and stores B.
     * The next clearing call returns B and stores null, so later calls return null.
     */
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

    /**
     * Passes no phone, so continuing offline opens the recharge screen.
     */
    public Promise<Boolean, Throwable, Void> onShoppingFlowError(final Throwable error, final Activity activity) {
        return onShoppingFlowError(error, activity, null);
    }

    /**
     * Resolves true only when the user taps retry. It resolves false for offline mode, cancel, a
     * non-offline error or a failed lookup. Every settle is guarded by isPending, so the first
     * path to settle wins.
     */
    public Promise<Boolean, Throwable, Void> onShoppingFlowError(final Throwable error, final Activity activity, final NewPhone newPhone) {
        final DeferredObject<Boolean, Throwable, Void> deferred = new DeferredObject<Boolean, Throwable, Void>();

        final FailCallback<Throwable> fail = new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // Whatever failed along the chain, the original shopping-flow error is the one
                // reported here. The deferred is settled only once that report finishes, whatever
                // its outcome.
                errorService.onError(error).always(new AlwaysCallback<Void, Throwable>() {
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
            // Runs in stages: SMS availability, then the offline subscription flag, then the
            // offline config load. A failure at any stage goes to fail and resolves false.
            userService.isOfflineRechargeAvailable().then(new DoneCallback<Boolean>() {
                @Override
                public void onDone(final Boolean smsAvailable) {

                    checkSubscriptionIfAvailable(smsAvailable).then(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(final Boolean subsctiptionAvailable) {

                            contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
                                @Override
                                public void onDone(final GeneralContext result) {
                                    String extraAsString = "";

                                    OfflinePreferences config = result.getOfflineTopupConfig();
                                    if (config != null) {
                                        // The extra-charge text fills the plain offline message,
                                        // and it stays empty when no offline config exists.
                                        extraAsString = config.getExtraCharge();
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_App_Dialog_Alert);

                                    if (smsAvailable) {
                                        builder.setTitle(R.string.offline_attention);
                                        // The subscription flag is null when SMS is not available,
                                        // hence the null check before unboxing.
                                        if (subsctiptionAvailable != null && subsctiptionAvailable) {
                                            builder.setMessage(activity.getString(R.string.offline_mode_message_pro));
                                        } else {
                                            builder.setMessage(activity.getString(R.string.offline_mode_message, extraAsString));
                                        }
                                    } else {
                                        builder.setTitle(R.string.offline_attention);
                                        builder.setMessage(errorService.getMessage(error));
                                    }

                                    // The "continue offline" button exists only when SMS recharge
                                    // is available. Otherwise the dialog offers just retry and
                                    // cancel.
                                    if (smsAvailable) {
                                        builder.setPositiveButton(R.string.offline_mode_button, new DialogInterface.OnClickListener() {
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

                                    builder.setNegativeButton(R.string.offline_retry_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            trackingService.event("Nav", "OfflineModeDialog", "retry-online");
                                            if (deferred.isPending()) {
                                                deferred.resolve(true);
                                            }
                                        }
                                    });

                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface di) {
                                            trackingService.event("Nav", "OfflineModeDialog", "cancel");
                                            if (deferred.isPending()) {
                                                deferred.resolve(false);
                                            }
                                        }

                                    });

                                    builder.show();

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
        return (smsAvailable != null && smsAvailable) ? userService.getUser(AbstractService.Strategy.LOCAL).then(new DoneFilter<User, Boolean>() {
            @Override
            public Boolean filterDone(User user) {
                if (user != null && user.getSubscription() != null && user.getSubscription().getOffline() != null) {
                    return true;
                }
                return false;
            }
        }) : new DeferredObject<Boolean, Throwable, Void>().resolve(null);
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

    /**
     * The reset extra is present only when reset is true.
     */
    public void startPINStateActivity(Activity activity, boolean reset) {
        Intent intent = new Intent(activity, PINStateActivity.class);
        if (reset) {
            intent.putExtra("PINStateFragment.actionreset", true);
        }
        startActivity(activity, intent);
    }

    public void startPINActivity(FragmentActivity activity, boolean dualEntry) {
        startPINActivity(activity, dualEntry, false);
    }

    public void startPINActivity(FragmentActivity activity, boolean dualEntry, boolean newPin) {
        Intent intent = new Intent(activity, PINActivity.class);
        // Both flags are always sent, so the PIN screen never relies on a missing-extra default.
        intent.putExtra("com.vellevo.recarga.DualEntry", dualEntry);
        intent.putExtra("com.vellevo.recarga.NewPin", newPin);
        startActivity(activity, intent);
    }

    /**
     * Loads the profile first. A failure goes to errorService, and nothing starts.
     */
    public void startUserProfileActivity(final Activity activity, final String requiredFields, final String readOnlyFields, final String mode) {
        getUserProfileIntent(activity, requiredFields, readOnlyFields, mode).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent intent) {
                startActivity(activity, intent);
            }
        }, errorService);
    }

    public void startUserProfileActivity(final Activity activity, final UserProfile userProfile, final String requiredFields, final String readOnlyFields, final String mode) {
        getUserProfileIntent(activity, userProfile, requiredFields, readOnlyFields, mode).then(new DoneCallback<Intent>() {
            @Override
            public void onDone(Intent intent) {
                startActivity(activity, intent);
            }
        }, errorService);
    }

    public Promise<Intent, Throwable, Void> getUserProfileIntent(final Activity activity, final String requiredFields, final String readOnlyFields, final String mode) {
        return userService.getUserProfile(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DonePipe<UserProfile, Intent, Throwable, Void>() {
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
        return new DeferredObject<Intent, Throwable, Void>().resolve(intent);
    }

    public Promise<Intent, Throwable, Void> startActivityForResult(Activity activity, Intent intent, int requestCode) {
        DeferredObject<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();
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
        DeferredObject<Intent, Throwable, Void> deferred = runningDeferreds.get(requestCode);

        if (deferred != null) {
            resolveResult(deferred, requestCode, resultCode, intent);
            // Removed after settling so a later result for the same code is not matched to a
            // finished deferred.
            runningDeferreds.remove(requestCode);
        } else if (isRoutedRequestCode(requestCode)) {
            // Request code 14 sends the user through the home route again.
            startHomeActivity(activity);
        } else if (requestCode == 1547) {
            // Request code 1547 is forwarded to the update service.
            updateService.onActivityResult(activity, requestCode, resultCode, intent);
        }
    }

    /**
     * Protected, so a subclass can widen which codes restart the home route.
     */
    protected boolean isRoutedRequestCode(int requestCode) {
        return requestCode == 14;
    }

    /**
     * RESULT_OK resolves with the returned intent and RESULT_CANCELED rejects with
     * UserCanceledException. Any other code, such as RESULT_FIRST_USER, is rejected as
     * unsupported. A deferred that has already settled is left as is.
     */
    protected void resolveResult(DeferredObject<Intent, Throwable, Void> deferred, int requestCode, int resultCode, Intent intent) {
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
            orderCreator.getCardAndSecurityCodeSelector().getCardAndSecurityCode().then(new DoneCallback<CardAndSecurityCode>() {
                @Override
                public void onDone(CardAndSecurityCode result) {
                    // The fail handler receives the card and code just selected, so a retry
                    // resubmits them.
                    FailCallback<Throwable> fail = getOrderFailCallback(activity, orderCreator, retryOnFail, result);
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
            // getMainFragment belongs to the library cart activity, which is a different class
            // from this app's ShoppingCartActivity.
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
    public FailCallback<Throwable> getOrderFailCallback(final Activity activity, final boolean retryOnFail, final CardAndSecurityCode cardAndSecurityCode) {
        if (activity instanceof OrderCreator) {
            final OrderCreator orderCreator = (OrderCreator) activity;
            return getOrderFailCallback(activity, orderCreator, retryOnFail, cardAndSecurityCode);
        }
        return null;
    }

    /**
     * Builds the handler for a failed order. With retryOnFail, the order data reloads first. The
     * error's action then picks the CVV prompt, the installments retry or generic handling. Errors
     * thrown while handling are tracked and the failure is reported plainly.
     */
    public FailCallback<Throwable> getOrderFailCallback(final Activity activity, final OrderCreator orderCreator, final boolean retryOnFail, final CardAndSecurityCode cardAndSecurityCode) {
        return new FailCallback<Throwable>() {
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
                        installmentsFragment.handleError(result).then(new DoneCallback<Installment>() {
                            @Override
                            public void onDone(Installment result) {
                                orderCreator.done(null, false);
                            }
                        }, new FailCallback<Throwable>() {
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

            // Offers offline payment methods when the error allows them. Otherwise it steps back
            // from the new-card form and shows the shopping-flow error dialog, resubmitting if the
            // user asks to retry.
            private void processOrderError(final Throwable result, final CardAndSecurityCodeSelector cascSelector) {
                Boolean showOfflinePaymentOptions = errorService.showOfflinePaymentsOptions(result);
                if (showOfflinePaymentOptions != null && showOfflinePaymentOptions) {
                    contextService.getOfflinePaymentOptions(preferencesService.getCountryCode())
                            .then(new DoneCallback<OfflinePaymentOptions>() {
                                @Override
                                public void onDone(final OfflinePaymentOptions offlinePaymentOptions) {
                                    // A finishing activity cannot show the dialog, so the error is
                                    // reported the plain way instead.
                                    if (activity.isFinishing()) {
                                        errorService.onFail(result);
                                    } else {
                                        showOfflinePaymentsDialog(activity, offlinePaymentOptions, result).then(new DoneCallback<Object>() {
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

                    onShoppingFlowError(result, activity).then(new DoneCallback<Boolean>() {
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
        // Only the methods that both the options and PaymentMethod.getSupportedMethods accept for
        // these preferences are listed.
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

        final DeferredObject<Object, Object, Object> deferred = new DeferredObject<Object, Object, Object>();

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

        // On a finishing activity the error is reported and the returned promise stays pending.
        if (!activity.isFinishing()) {
            String title = activity.getString(R.string.offline_payment_cc_error_dialog_title);
            CharSequence message = errorService.getMessage(error);
            AlertDialog alertDialog = new DialogHelper(activity).listOptionsAlertDialog(options, listener, title, message);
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

    /**
     * The services list travels as JSON under the Utility class name.
     */
    public Promise<Intent, Throwable, Void> getSupportedUtilitiesIntent(final Activity activity) {
        return userService.getSupportedUtilities().then(new DoneFilter<SupportedUtilities, Intent>() {
            @Override
            public Intent filterDone(SupportedUtilities supportedUtilities) {
                Intent intent = new Intent(activity, SupportedUtilitiesActivity.class);
                intent.putExtra(Utility.class.getName(), preferencesService.toJson(supportedUtilities.getServices()));
                return intent;
            }
        });
    }

    /**
     * Started directly, so no calling-class extra is added. A failed load goes to errorService.
     */
    public void startSupportedUtilitiesActivity(final Activity activity) {
        getSupportedUtilitiesIntent(activity).then(new DoneCallback<Intent>() {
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
