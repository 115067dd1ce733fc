package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.aq;
import android.support.v4.content.c_2;
import android.text.TextUtils;

import b.a.a_2;
import b.a.d;
import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.activity.HomeActivity;
import com.vellevo.recarga.activity.IdentifyActivity;
import com.vellevo.recarga.activity.IntlProvidersActivity;
import com.vellevo.recarga.activity.NewPhoneActivity;
import com.vellevo.recarga.activity.OfflineActivity;
import com.vellevo.recarga.activity.PhoneActivity;
import com.vellevo.recarga.activity.PhoneFragment;
import com.vellevo.recarga.activity.RechargeActivity;
import com.vellevo.recarga.activity.RechargeTabsFragment;
import com.vellevo.recarga.activity.TransportAddCardActivity;
import com.vellevo.recarga.activity.TransportCardsActivity;
import com.vellevo.recarga.activity.TransportInterstitialActivity;
import com.vellevo.recarga.activity.TransportRechargeActivity;
import com.vellevo.recarga.activity.TransportRechargeAmountActivity;
import com.vellevo.recarga.activity.VerifyBySofDescriptorActivity;
import com.vellevo.recarga.activity.VerifyCardActivity;
import com.vellevo.recarga.activity.VerifyCardConfirmationActivity;
import com.vellevo.recarga.activity.WalkthroughActivity;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.TransportCard;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.e;
import org.jdeferred.f;
import org.jdeferred.g;

/**
 * Class responsible for transitions between activities
 */
@d
public class RouterService {

    public static final String CALLING_ACTIVITY = "com.vellevo.recarga.activity.CALLING_ACTIVITY";
    public static final String EXTRA_PARENT_ROUTE_ACTIVITY = "com.vellevo.recarga.activity.PARENT_ROUTE_ACTIVITY";
    public static final String EXTRA_ROUTE_ACTIVITY = "com.vellevo.recarga.activity.ROUTE_ACTIVITY";
    public static final String EXTRA_NOTIFICATION_TYPE = "com.vellevo.recarga.activity.NOTIFICATION_TYPE";
    public static final String EXTRA_SERIALIZED_INTENT = "com.vellevo.recarga.activity.EXTRA_SERIALIZED_INTENT";
    private static final String URL_KEEP_STACK_PARAM = "keepstack";
    private static final Pattern VERIFY_CARDS_PATTERN = Pattern.compile("/verify_cards.*");
    @a_2
    protected ImageLoader imageLoader;
    @a_2
    AndroidDeferredManager deferredManager;
    @a_2
    Context applicationContext;
    @a_2
    PhoneNumberService phoneNumberService;
    @a_2
    RecargaEventsService eventsService;
    private Map<Class<? extends Activity>, Pattern> urlPatterns;
    private Map<Integer, org.jdeferred.a.d<Intent, Throwable, Void>> runningDeferreds = new HashMap<>();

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

    @a_2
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

    public static boolean isRecargaUri(Uri to) {
        if (to.getHost() != null && (to.getHost().equals("tk.appvendor.example") || to.getHost().equals("tk.appvendorpay.example"))) {
            String redirectUlr = to.getQueryParameter("r");
            if (!TextUtils.isEmpty(redirectUlr)) {
                to = Uri.parse(redirectUlr);
            }
        }
        return (to.getHost() != null && (to.getHost().contains("appvendor.example") || to.getHost().contains("appvendorpay."))) ||
                (to.getScheme() != null && (to.getScheme().equals("recarga") || to.getScheme().equals("recargapay"))) || (to.getScheme() == null);
    }

    public Promise<Intent, Throwable, Void> logout(final Activity activity) {
        return deferredManager.when(new DeferredAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackgroundSafe(Void[] params) throws Exception {
                authenticationService.logout(activity);
                return null;
            }
        }).then(new e<Void, Intent, Throwable, Void>() {
            @Override
            public Promise<Intent, Throwable, Void> pipeDone(Void result) {
                return userService.clearCache().then(new e<Void, Intent, Throwable, Void>() {
                    @Override
                    public Promise<Intent, Throwable, Void> pipeDone(Void result) {
                        return startHomeActivity(activity);
                    }
                });
            }
        }).fail(errorService);
    }

    public Promise<Intent, Throwable, Void> startHomeActivity(final Activity activity) {
        return startHomeActivity(activity, false);
    }

    public Promise<Intent, Throwable, Void> startHomeActivity(final Activity activity, boolean splash) {
        uiLifecycleHelper.startProgress();
        return getHomeIntent(activity, splash).then(new org.jdeferred.d<Intent, Intent>() {
            @Override
            public Intent filterDone(Intent intent) {
                uiLifecycleHelper.stopProgress();
                if (!intent.getClass().equals(getClass()))
                    startHomeActivity(activity, intent);
                return intent;
            }
        }, new g<Throwable, Throwable>() {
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

    public void startHomeActivity(Activity activity, Intent... intents) {
        List<Intent> stack = new ArrayList<>();
        if (intents == null || (!(intents[0].getComponent().getClassName().equals(HomeActivity.class.getName())) && ((intents[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0))) {
            Intent homeIntent = new Intent(activity, HomeActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stack.add(homeIntent);
        } else if (intents[0].getComponent().getClassName().equals(HomeActivity.class.getName())) {
            intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intents[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (intents != null)
            Collections.addAll(stack, intents);
        // The first intent is replaced by a main-activity intent for the same component, keeping its extras
        ComponentName component = stack.get(0).getComponent();
        Bundle extras = stack.get(0).getExtras();
        Intent homeIntent2 = c_2.b(component);
        if (extras != null)
            homeIntent2.putExtras(extras);
        stack.set(0, homeIntent2);
        if (stack.size() == 1)
            startActivity(activity, stack.get(0));
        else
            startActivities(activity, stack.toArray(new Intent[stack.size()]));
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }


    private void startActivities(Activity activity, Intent[] intents) {
        int v = Build.VERSION.SDK_INT;
        if (!Utils.hasHoneycomb() || v == 19) {
            // Without a task stack, the last intent travels serialized inside the first one
            if (intents.length > 1) {
                if (intents[1].getComponent().getClassName().contains(WalkthroughActivity.class.getName())) {
                    startActivity(activity, intents[1]);
                } else {
                    Intent target = intents[0];
                    Parcel parcel = Parcel.obtain();
                    intents[intents.length - 1].writeToParcel(parcel, 0);
                    target.putExtra(EXTRA_SERIALIZED_INTENT, parcel.marshall());
                    startActivity(activity, target);
                }
            }

        } else {
            try {
                aq stackBuilder = aq.a(activity);
                for (Intent intent : intents) {
                    stackBuilder.a(intent);
                }
                stackBuilder.a();
            } catch (Exception ex) {
                if (intents.length > 1)
                    startActivity(activity, intents[intents.length - 1]);
            }
        }
    }

    public void startRechargeStartActivity(final Activity activity) {
        startRechargeStartActivity(activity, false);
    }

    public void startRechargeStartActivity(final Activity activity, final boolean keepBackStack) {
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.BONUS ||
                preferencesService.getTopupMode() == PreferencesService.TopupMode.SELF_WALLET_CREDIT) {
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        }
        uiLifecycleHelper.startProgress();
        getRechargeStartIntent(activity).then(new org.jdeferred.c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                result.putExtra("com.vellevo.recarga.KeepBackStack", keepBackStack);
                startActivity(activity, result);
            }
        }, new f<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });
    }

    public void startIntlRechargeActivity(final Activity activity) {
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.BONUS ||
                preferencesService.getTopupMode() == PreferencesService.TopupMode.SELF_WALLET_CREDIT) {
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        }
        uiLifecycleHelper.startProgress();
        getIntlRechargeStartIntent(activity).then(new org.jdeferred.c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                result.putExtra("com.vellevo.recarga.KeepBackStack", true);
                startActivity(activity, result);
            }
        }, new f<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                uiLifecycleHelper.stopProgress();
                errorService.onFail(result);
            }
        });
    }

    private Promise<Intent, Throwable, Void> getRechargeStartIntent(final Activity activity) {
        return userService.getPhones(AbstractService.Strategy.LOCAL_XOR_REMOTE, true).then(new org.jdeferred.d<List<Phone>, Intent>() {
            @Override
            public Intent filterDone(final List<Phone> result) {
                return getRechargeStartIntent(activity, result);
            }
        });
    }

    private Promise<Intent, Throwable, Void> getIntlRechargeStartIntent(final Activity activity) {
        return userService.getPhones(AbstractService.Strategy.LOCAL_XOR_REMOTE, true).then(new org.jdeferred.d<List<Phone>, Intent>() {
            @Override
            public Intent filterDone(final List<Phone> result) {
                return getIntlRechargeIntent(activity, true);
            }
        });
    }

    private Intent getRechargeStartIntent(final Activity activity, List<Phone> result) {
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.OFFLINE)
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        if (result == null || result.isEmpty()) {
            return getPhoneIntent(activity);
        } else {
            return getRechargeIntent(activity, false);
        }
    }

    private Promise<Intent, Throwable, Void> getTransportRechargeIntent(final Activity activity) {
        if (preferencesService.hasSeenTransportInterstitial()) {
            return userService.getTransportCards(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new org.jdeferred.d<List<TransportCard>, Intent>() {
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
            return new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
        }
    }

    public void startTransportRechargeActivity(final Activity activity) {
        uiLifecycleHelper.startProgress();
        getTransportRechargeIntent(activity).then(new org.jdeferred.c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                activity.startActivity(result);
            }
        }, errorService);
    }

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

    public void startTransportAddCardActivity(final Activity activity, String action, int cardsCount) {
        uiLifecycleHelper.startProgress();
        activity.startActivity(getTransportAddCardIntent(activity, action, cardsCount));
    }

    public void startTransportAddCardActivity(final Activity activity) {
        uiLifecycleHelper.startProgress();
        activity.startActivity(getTransportAddCardIntent(activity, null, 0));
    }

    private Intent getTransportAddCardIntent(final Activity activity, String action, int cardsCount) {
        Intent intent = new Intent(activity, TransportAddCardActivity.class);
        if (action != null)
            intent.setAction(action);
        intent.putExtra("cardsCount", cardsCount);
        return intent;
    }

    public Intent getTransportCardsIntent(final Activity activity) {
        return new Intent(activity, TransportCardsActivity.class);
    }

    public void startOfflineActivity(final Activity activity) {
        startActivity(activity, new Intent(activity, OfflineActivity.class));
    }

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

    private Intent getRechargeIntent(Activity activity, boolean clearTop) {
        Intent intent = new Intent(activity, RechargeActivity.class);
        if (preferencesService.abTest("RechargeTabs") && !preferencesService.abTest("RechargeNewSearch"))
            intent = getRechargeTabsIntent(activity);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    private Intent getIntlRechargeIntent(Activity activity, boolean clearTop) {
        Intent intent = new Intent(activity, IntlProvidersActivity.class);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    private Intent getRechargeTabsIntent(Activity context) {
        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra("com.vellevo.recarga.RechargeTabs", true);
        return intent;
    }

    public void startIdentifyActivity(Activity activity, CreditCard creditCard) {
        Intent intent = new Intent(activity, IdentifyActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        checkStateAndStartActivity(activity, intent);
    }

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

    public void startShoppingCartActivity(final Activity activity, ShoppingCart shoppingCart) {
        startShoppingCartActivity(activity, shoppingCart, null);
    }

}
