package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.k;
import android.support.v4.app.t;
import android.text.TextUtils;

import b.a.d;
import com.ixdelio.android.lib.DealDetailActivity;
import com.obvatia.android.activities.AbstractMainFragment;
import com.obvatia.android.activities.UpdateActivity;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.AbstractDrawerActivity;
import com.vellevo.recarga.activity.AcceptPolicyActivity;
import com.vellevo.recarga.activity.AddressBookActivity;
import com.vellevo.recarga.activity.CoinMachineActivity;
import com.vellevo.recarga.activity.DirectLoginActivity;
import com.vellevo.recarga.activity.FreeTopupReceiptActivity;
import com.vellevo.recarga.activity.HomeFragment;
import com.vellevo.recarga.activity.IdentifyActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsFragment;
import com.vellevo.recarga.activity.IntermediateFAQActivity;
import com.vellevo.recarga.activity.IntermediateHelpFragment;
import com.vellevo.recarga.activity.IntlProvidersActivity;
import com.vellevo.recarga.activity.LoginActivity;
import com.vellevo.recarga.activity.LoginRegisteredUserActivity;
import com.vellevo.recarga.activity.MyCardsActivity;
import com.vellevo.recarga.activity.MyCardsFragment;
import com.vellevo.recarga.activity.MyCreditCardActivity;
import com.vellevo.recarga.activity.MyWalletActivity;
import com.vellevo.recarga.activity.MyWalletFragment;
import com.vellevo.recarga.activity.NotificationsActivity;
import com.vellevo.recarga.activity.NotificationsFragment;
import com.vellevo.recarga.activity.NotificationsSettingsActivity;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.OfflinePaymentMethodsActivity;
import com.vellevo.recarga.activity.OrderDetailActivity;
import com.vellevo.recarga.activity.OrdersActivity;
import com.vellevo.recarga.activity.OrdersFragment;
import com.vellevo.recarga.activity.PINActivity;
import com.vellevo.recarga.activity.PINStateActivity;
import com.vellevo.recarga.activity.PendingOfflinePaymentsActivity;
import com.vellevo.recarga.activity.PhoneActivity;
import com.vellevo.recarga.activity.PhoneRetryActivity;
import com.vellevo.recarga.activity.PricesActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpsActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpsFragment;
import com.vellevo.recarga.activity.ProvidersActivity;
import com.vellevo.recarga.activity.ReceiptActivity;
import com.vellevo.recarga.activity.ReceiptProductsFragment;
import com.vellevo.recarga.activity.RechargeActivity;
import com.vellevo.recarga.activity.RecoverAccountActivity;
import com.vellevo.recarga.activity.ReferralsActivity;
import com.vellevo.recarga.activity.ReferralsFragment;
import com.vellevo.recarga.activity.SettingsActivity;
import com.vellevo.recarga.activity.SettingsFragment;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.activity.SubscriptionActivity;
import com.vellevo.recarga.activity.SubscriptionsActivity;
import com.vellevo.recarga.activity.SubscriptionsFragment;
import com.vellevo.recarga.activity.SupportedUtilitiesActivity;
import com.vellevo.recarga.activity.TransportCardsActivity;
import com.vellevo.recarga.activity.UserProfileActivity;
import com.vellevo.recarga.activity.UtilitiesInterstitialActivity;
import com.vellevo.recarga.activity.UtilitiesPaymentMethodsActivity;
import com.vellevo.recarga.activity.UtilitiesReceiptFragment;
import com.vellevo.recarga.activity.UtilityReminderActivity;
import com.vellevo.recarga.activity.VerifyBySofDescriptorActivity;
import com.vellevo.recarga.activity.VerifyCardActivity;
import com.vellevo.recarga.activity.VerifyPhoneActivity;
import com.vellevo.recarga.activity.WalkthroughActivity;
import com.vellevo.recarga.activity.WebViewActivity;
import com.vellevo.recarga.activity.WinCreditBlockerActivity;
import com.vellevo.recarga.activity.WinCreditDetail2Fragment;
import com.vellevo.recarga.activity.WinCreditDetailActivityNoDrawer;
import com.vellevo.recarga.activity.WinCreditDetailFragment;
import com.vellevo.recarga.activity.WinCreditSmsActivity;
import com.vellevo.recarga.activity.WinCreditTabsFragment;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.FreeTopupProgress;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.util.Utils;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdeferred.Promise;
import org.jdeferred.e;

@d
public class RouterService {

    /**
     * Also shared by name so other code can match the card-verification path without repeating the
     * expression.
     */
    private static final Pattern VERIFY_CARDS_PATTERN = Pattern.compile("/verify_cards.*");
    private Map<Class<? extends Activity>, Pattern> urlPatterns;
    private final AuthenticationService authenticationService;
    private final ErrorService errorService;
    private final UserService userService;
    private final PreferencesService preferencesService;
    private final NetworkHealthService networkHealthService;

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
        // of /topup. Keys are activity classes, so a later put for a class already present
        // replaces its pattern but keeps the earlier position.
        Map<Class<? extends Activity>, Pattern> m = new LinkedHashMap<Class<? extends Activity>, Pattern>();
        m.put(WinCreditSmsActivity.class, Pattern.compile("/user/discounts/sms.*"));
        m.put(WinCreditDetailActivityNoDrawer.class, Pattern.compile("/user/discounts.*"));
        m.put(WinCreditBlockerActivity.class, Pattern.compile("/block/discounts.*"));
        m.put(ProgrammedTopUpsActivity.class, Pattern.compile("/user/programmed.*"));

        // The group captures the numeric id, e.g. "123" from /user/orders/123/detail.
        m.put(OrderDetailActivity.class, Pattern.compile("/user/orders/([0-9]+).*"));
        m.put(OrdersActivity.class, Pattern.compile("/user/orders.*"));
        m.put(MyCardsActivity.class, Pattern.compile("/user/credit-cards.*"));
        m.put(MyWalletActivity.class, Pattern.compile("/user/wallet.*"));
        m.put(PINStateActivity.class, Pattern.compile("/user/pin.*"));
        m.put(PINActivity.class, Pattern.compile("/user/enter-new-pin.*"));
        m.put(NotificationsSettingsActivity.class, Pattern.compile("/user/notifications/settings.*"));
        m.put(NotificationsActivity.class, Pattern.compile("/user/notifications.*"));
        // Careful not to capture /user/subscriptions/new-subscription as a specific subscription ID...
        m.put(SubscriptionActivity.class, Pattern.compile("/user/subscriptions/[0-9]+/.*"));
        // Matches the bare path, or one where the next character is not a slash, so
        // /user/subscriptions/<anything> is left to other entries.
        m.put(SubscriptionsActivity.class, Pattern.compile("/user/subscriptions([^/].*)?"));
        // Accepts the path with and without the /user prefix.
        m.put(UtilitiesPaymentMethodsActivity.class, Pattern.compile("(/user/utilities.*|/utilities.*)"));
        m.put(UtilityReminderActivity.class, Pattern.compile("/user/utility-reminder.*"));
        m.put(VerifyPhoneActivity.class, Pattern.compile("/user/verify-phone.*"));
        m.put(UserProfileActivity.class, Pattern.compile("/user/profile.*"));
        m.put(SettingsActivity.class, Pattern.compile("/my_account.*")); // Misleading name :-/
        m.put(ShoppingCartActivity.class, Pattern.compile("/cart.*"));
        m.put(PhoneRetryActivity.class, Pattern.compile("/topup/retry.*"));
        m.put(ReceiptActivity.class, Pattern.compile("/topup/receipt.*"));
        m.put(PricesActivity.class, Pattern.compile("/topup/prices.*"));
        m.put(ProvidersActivity.class, Pattern.compile("/topup/providers.*"));
        m.put(PhoneActivity.class, Pattern.compile("/topup/phone.*"));
        m.put(RechargeActivity.class, Pattern.compile("/topup.*"));
        m.put(IntlProvidersActivity.class, Pattern.compile("/intl-topup.*"));
        m.put(UtilitiesInterstitialActivity.class, Pattern.compile("/utilities_features.*"));
        m.put(SupportedUtilitiesActivity.class, Pattern.compile("/utilities_supported.*"));
        m.put(ReferralsActivity.class, Pattern.compile("/referrals.*"));
        m.put(VerifyCardActivity.class, Pattern.compile("/identify.*"));
        m.put(MyCreditCardActivity.class, Pattern.compile("/my_creditcard.*"));
        m.put(VerifyBySofDescriptorActivity.class, Pattern.compile("/verify_by_soft_descriptor.*"));
        m.put(IdentifyActivity.class, Pattern.compile("/verify_by_photo.*"));
        m.put(MyCardsActivity.class, VERIFY_CARDS_PATTERN);
        m.put(VerifyPhoneActivity.class, Pattern.compile("/verify_phone.*"));
        m.put(InstallRecommendedAppsActivity.class, Pattern.compile("/install_apps.*"));
        m.put(FreeTopupReceiptActivity.class, Pattern.compile("/free_topup_receipt.*"));
        m.put(OfflinePaymentMethodsActivity.class, Pattern.compile("/offline-payments.*"));
        m.put(PendingOfflinePaymentsActivity.class, Pattern.compile("/pending-offline-payments.*"));
        m.put(TransportCardsActivity.class, Pattern.compile("/transport.*"));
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
            .then(new org.jdeferred.c_2<Intent>() {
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
            .then(new org.jdeferred.c_2<Intent>() {
                @Override
                public void onDone(Intent arg0) {
                    a.finish();
                }
            });
        }
    }

    public Fragment getMyCardsFragment(k a) {
        return getMyCardsFragment(a, false);
    }

    public Fragment getMyCardsFragment(k a, boolean verifyCardsFromOrders) {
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

    public Fragment getOrdersFragment(k a) {
        return new OrdersFragment();
    }

    public Fragment getProgrammedTopUpsFragment(k a) {
        return new ProgrammedTopUpsFragment();
    }

    public Fragment getUtilitiesReceiptFragment(k a) {
        return new UtilitiesReceiptFragment();
    }

    public Fragment getProductsReceiptFragment(k a) {
        return new ReceiptProductsFragment();
    }

    public Fragment getWinCreditFragment(k a, RafContext raf, boolean inReceiptFlow) {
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

    public Fragment getSettingsFragment(k a) {
        return new SettingsFragment();
    }

    public Fragment getSubscriptionsFragment(k a) {
        return new SubscriptionsFragment();
    }

    public Fragment getMyWalletFragment(k a) {
        return new MyWalletFragment();
    }

    public Fragment getNotificationsFragment(k a) {
        return new NotificationsFragment();
    }

    public Fragment getReferralsFragment(k a) {
        return new ReferralsFragment();
    }

    public Fragment getHomeFragment(k a) {
        return new HomeFragment();
    }

    public Fragment getIntermediateHelpFragment(k a) {
        return new IntermediateHelpFragment();
    }

    protected Promise<Boolean, Throwable, Void> routeOfflineRechargeAvailable() {
        return networkHealthService.isOnline().then(new e<Boolean, Boolean, Throwable, Void>() {
            @Override
            public Promise<Boolean, Throwable, Void> pipeDone(Boolean result) {
                // Offline recharge is only offered while the device is offline
                return result
                    ? new org.jdeferred.a.d<Boolean, Throwable, Void>().resolve(Boolean.FALSE)
                    : userService.isOfflineRechargeAvailable();
            }
        });
    }

    public Promise<Fragment, Throwable, Void> getInstallAppsFragment(final k activity, final String source) {
        return getAppOffers(activity, AbstractService.Strategy.LOCAL_AND_REMOTE)
        .then(new e<List<AppOffer>, Fragment, Throwable, Void>() {
            @Override
            public Promise<Fragment, Throwable, Void> pipeDone(List<AppOffer> appOffers) {
                // The installed apps and verified phones are posted before the fragment is built.
                // A failure in either step rejects the returned promise.
                return userService.postInstalledApps(activity, appOffers, preferencesService.getVerifiedPhones(), source)
                .then(new org.jdeferred.d<FreeTopupProgress, Fragment>() {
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

    public void startHomeFragmentIn(k a, int containerViewId) {
        replaceFrameIn(getHomeFragment(a), a, containerViewId, R.id.action_newrecharge);
    }

    public void startWinCreditFragmentIn(final k a, final int containerViewId, final boolean inReceiptFlow, final boolean receiptFlowHideSecondTab) {
        // A failure to load the context goes to errorService and no fragment is shown.
        userService.getRafContext("").then(new org.jdeferred.c_2<RafContext>() {
            @Override
            public void onDone(RafContext raf) {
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

    public void startProgrammedTopUpsFragmentIn(k a, int containerViewId) {
        replaceFrameIn(getProgrammedTopUpsFragment(a), a, containerViewId, R.id.action_prog_topups);
    }

    public void startReferralsFragmentIn(k a, int containerViewId) {
        replaceFrameIn(getReferralsFragment(a), a, containerViewId, R.id.action_referrals);
    }

    public void startSettingsFragmentIn(k a, int containerViewId) {
        replaceFrameIn(getSettingsFragment(a), a, containerViewId, R.id.action_settings);
    }

    public void startNotificationsFragmentIn(k a, int containerViewId) {
        replaceFrameIn(getNotificationsFragment(a), a, containerViewId, R.id.action_notifications);
    }

    public void startIntermediateHelpFragmentIn(k a, int containerViewId) {
        replaceFrameIn(getIntermediateHelpFragment(a), a, containerViewId, R.id.action_help);
    }

    public void replaceFrameIn(Fragment fragment, k a, int containerViewId, boolean changeActionBar) {
        // Passes no back stack name and item id 0 to the drawer selection.
        replaceFrameIn(fragment, a, containerViewId, null, 0, changeActionBar);
    }

    public void replaceFrameIn(Fragment fragment, k a, int containerViewId, String backStackStateName) {
        // Passes item id 0 to the drawer selection.
        replaceFrameIn(fragment, a, containerViewId, backStackStateName, 0, true);
    }

    public void replaceFrameIn(Fragment fragment, k a, int containerViewId, int actionItemId) {
        // Passes no back stack name.
        replaceFrameIn(fragment, a, containerViewId, null, actionItemId, true);
    }

    public void replaceFrameIn(Fragment fragment, k a, int containerViewId, String backStackStateName, int actionItemId, boolean changeActionBar) {
        try {
            t ft = a.getSupportFragmentManager().a();
            ft.b();
            ft.b(containerViewId, fragment);

            // Only a non-null name is passed on; the int and boolean overloads always give null.
            if (backStackStateName != null) {
                ft.a(backStackStateName);
            }

            boolean canCommitTransaction = (a != null && !a.isFinishing());

            // Skipped while the activity is finishing. The action bar and drawer updates below
            // still run.
            if (canCommitTransaction) {
                ft.d();
            }

            if (changeActionBar && a instanceof android.support.v7.a.f) {
                android.support.v7.a.a_2 ab = ((android.support.v7.a.f) a).getSupportActionBar();
                if (ab != null) {
                    // reset the action bar state
                    ab.a(true);
                    ab.b();
                    ab.b(0);
                    ((android.support.v7.a.f) a).setSupportProgressBarIndeterminateVisibility(false); // hide spinner
                    // Only AbstractMainFragment supplies a title, and a null title leaves the
                    // current one in place.
                    if (fragment instanceof AbstractMainFragment) {
                        AbstractMainFragment mainFragment = (AbstractMainFragment) fragment;
                        CharSequence title = mainFragment.getActionBarTitle(a);
                        if (title != null) {
                            ab.a(title);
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

    public Promise<Intent, Throwable, Void> getErrorIntent(final Activity from, com.vellevo.recarga.entities.Error error) {
        final String url = error.getRedirectUrl();
        return getUrlRedirectIntent(from, url, error);
    }

    public void startUrlRedirectActivity(final Activity from, final String url) {
        startUrlRedirectActivity(from, url, false);
    }

    public void startUrlRedirectActivity(final Activity from, final String url, boolean keepBackStack) {
        startUrlRedirectActivity(from, url, null, keepBackStack);
    }

    private void startUrlRedirectActivity(final Activity from, final String url, com.vellevo.recarga.entities.Error error, final boolean keepBackStack) {
        getUrlRedirectIntent(from, url, error).then(new org.jdeferred.c_2<Intent>() {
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

}
