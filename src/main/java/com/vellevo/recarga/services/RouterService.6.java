package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.ixdelio.android.lib.DealDetailActivity;
import com.obvatia.android.activities.UpdateActivity;
import com.vellevo.recarga.activity.CoinMachineActivity;
import com.vellevo.recarga.activity.FreeTopupReceiptActivity;
import com.vellevo.recarga.activity.IdentifyActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsFragment;
import com.vellevo.recarga.activity.IntlProvidersActivity;
import com.vellevo.recarga.activity.MyCardsActivity;
import com.vellevo.recarga.activity.MyCardsFragment;
import com.vellevo.recarga.activity.MyCreditCardActivity;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.OrderDetailActivity;
import com.vellevo.recarga.activity.PINActivity;
import com.vellevo.recarga.activity.PhoneActivity;
import com.vellevo.recarga.activity.PhoneRetryActivity;
import com.vellevo.recarga.activity.PricesActivity;
import com.vellevo.recarga.activity.ProvidersActivity;
import com.vellevo.recarga.activity.ReceiptActivity;
import com.vellevo.recarga.activity.RechargeActivity;
import com.vellevo.recarga.activity.ReferralsActivity;
import com.vellevo.recarga.activity.ResponseCreditRequestActivity;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.activity.SubscriptionActivity;
import com.vellevo.recarga.activity.SupportedUtilitiesActivity;
import com.vellevo.recarga.activity.TransportCardsActivity;
import com.vellevo.recarga.activity.UserProfileActivity;
import com.vellevo.recarga.activity.UtilityReminderActivity;
import com.vellevo.recarga.activity.VerifyBySofDescriptorActivity;
import com.vellevo.recarga.activity.VerifyCardActivity;
import com.vellevo.recarga.activity.WalkthroughActivity;
import com.vellevo.recarga.activity.WebViewActivity;
import com.vellevo.recarga.activity.WinCreditBlockerActivity;
import com.vellevo.recarga.activity.WinCreditDetailActivityNoDrawer;
import com.vellevo.recarga.activity.WinCreditSmsActivity;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.CreditRequest;
import com.vellevo.recarga.entities.FreeTopupReceipt;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.entities.WalkthroughScreen;
import com.vellevo.recarga.util.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.Promise.State;
import org.jdeferred.impl.DeferredObject;

@Singleton
public class RouterService {
    private static final Pattern VERIFY_CARDS_PATTERN = Pattern.compile("/verify_cards.*");
    @Inject PhoneNumberService phoneNumberService;
    private final PreferencesService preferencesService;
    private final ContextService contextService;
    private final UserService userService;
    private final TrackingService trackingService;
    private final ErrorService errorService;
    private final ShareService shareService;

    private Promise<Intent, Throwable, Void> getRoutedIntent(final Activity activity, final Uri uri, final Class<? extends Activity> activityClass) {

        final Deferred<Intent, Throwable, Void> deferred = new DeferredObject<Intent, Throwable, Void>();

        try {

            final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {

                    errorService.onFail(result);
                    deferred.resolve(null);
                }
            };

            final Intent intent = new Intent(activity, activityClass);

            if (activityClass.equals(ShoppingCartActivity.class)) {

                setTopupModeFromUri(uri);

                String priceId = uri.getQueryParameter("planId");
                final String cellNumber = uri.getQueryParameter("phone");

                final String cellSource = uri.getQueryParameter("cell_source");

                if (priceId != null && cellNumber != null) {

                    final NewShoppingCart postShoppingCart = new NewShoppingCart();
                    postShoppingCart.setPriceId(Long.valueOf(priceId));
                    postShoppingCart.setCellNumber(cellNumber);
                    postShoppingCart.setDiscountCoupon(preferencesService.getDiscountCoupon());
                    if (!TextUtils.isEmpty(cellSource)) postShoppingCart.setCellSource(cellSource);

                    // See if there's an outstanding credit request

                    CreditRequest creditRequest = preferencesService.fromJson(uri.getQueryParameter("creditRequest"), CreditRequest.class);

                    if (creditRequest != null) {
                        intent.setClass(activity, ResponseCreditRequestActivity.class);
                        intent.putExtra(NewShoppingCart.class.getName(), preferencesService.toJson(postShoppingCart));
                        intent.putExtra(CreditRequest.class.getName(), preferencesService.toJson(creditRequest));
                        deferred.resolve(intent);

                    } else {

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

                    phoneNumberService.getNewPhone(cellNumber, countryCode2, cellLabel).then(new DoneCallback<NewPhone>() {
                        @Override
                        public void onDone(final NewPhone phone) {

                            phone.setDiscountCoupon(discountCoupon);
                            phone.setSource(cellSource);

                            if (activityClass.equals(RechargeActivity.class)) {
                                
                                deferred.resolve(getPhoneIntent(activity, phone));

                            } else if (activityClass.equals(ProvidersActivity.class)) {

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

                                        getPricesIntent(activity, phone, provider).then(new DoneCallback<Intent>() {
                                            @Override
                                            public void onDone(Intent result) {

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

                        deferred.resolve(getPhoneIntent(activity, null, true));

                    } else {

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

                final String creditcardId = uri.getQueryParameter("creditcardId");

                if (creditcardId != null) {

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

                    userService.getOrder(orderId).always(new AlwaysCallback<Order, Throwable>() {

                        @Override
                        public void onAlways(State state, Order order, Throwable fail) {

                            if (order != null) {

                                intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
                                deferred.resolve(intent);

                            } else {

                                if (errorService.isAutoRedirectError(fail)) {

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

                String dealId = uri.getPath().replaceAll("(?:/deals/([0-9]+)|/shopping/items/(.+))", "$1$2").replace("null", "");

                if (dealId != null) {

                    intent.putExtra("com.ixdelio.android.DEAL_ID", dealId);
                    deferred.resolve(intent);

                } else {
                    deferred.resolve(null);
                }
                
            } else if (activityClass.equals(OffersActivity.class)) {

                String query = uri.getQueryParameter("q");

                if (!TextUtils.isEmpty(query)) {
                    intent.putExtra("com.ixdelio.android.QUERY", query);
                    deferred.resolve(intent);

                } else {
                    deferred.resolve(intent);
                }
                
            } else if (activityClass.equals(InstallRecommendedAppsActivity.class)) {
                
                getInstallRecommendedAppsIntent(activity, InstallRecommendedAppsFragment.SOURCE_URL).then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent result) {
                        deferred.resolve(result);
                    }

                }, failCallback);

            } else if (activityClass.equals(FreeTopupReceiptActivity.class)) {

                final String creditWon = uri.getQueryParameter("credit_won");
                final String message = uri.getQueryParameter("receipt_message");

                if (message != null) {

                    FreeTopupReceipt receipt = new FreeTopupReceipt();

                    receipt.setCreditWon(creditWon);
                    receipt.setMessage(message);

                    deferred.resolve(getWinFreeTopupReceiptIntent(activity, receipt));

                } else {
                    deferred.resolve(null);
                }

            } else if (activityClass.equals(WinCreditSmsActivity.class)) {

                    if (userService.hasNetwork()) {

                        final String rafHeader = uri.getQueryParameter("header");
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
                            try {
                                int count = Integer.parseInt(selectCount);
                                intent.putExtra("com.vellevo.recarga.SelectCount", Integer.valueOf(count));
                            } catch (Exception e1) {}
                        }

                        final String source = uri.getQueryParameter("source");
                        if (source != null) {
                            intent.putExtra("com.vellevo.recarga.RafSource", source);
                        } else {
                            intent.putExtra("com.vellevo.recarga.RafSource", "url");
                        }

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

                Pattern VOUCHER_PATTERN_V2 = Pattern.compile("/user/discounts/([^/?]+)");
                Matcher matcher = VOUCHER_PATTERN_V2.matcher(uri.getPath());

                if (matcher.matches()) {
                    String packageName = matcher.group(1);

                    if (!TextUtils.isEmpty(packageName)) {

                        String vendorPackageName = shareService.getPackageName(packageName);

                        intent.putExtra("com.vellevo.recarga.RafSharePackageName", !TextUtils.isEmpty(vendorPackageName) ? vendorPackageName : packageName);
                    }
                }

                final String type = Boolean.valueOf(uri.getQueryParameter("blocker")) || activityClass.equals(WinCreditBlockerActivity.class) ? "blocker" : "";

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

                                    if ((couponInfo != null && !TextUtils.isEmpty(couponInfo.getTitle())) || fail != null) {

                                        final String blockerDelay = uri.getQueryParameter("blocker_delay");
                                        if (!TextUtils.isEmpty(blockerDelay)) {
                                            try {
                                                preferencesService.setWinCreditBlockerDelayMillis(Long.parseLong(blockerDelay));
                                            } catch (Exception e1) {}
                                        }

                                        intent.setClass(activity, WinCreditBlockerActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    }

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

                Matcher matcher = VERIFY_CARDS_PATTERN.matcher(uri.getPath());
                if (matcher.matches()) {
                    intent.putExtra(MyCardsFragment.VERIFY_CARDS, true);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(IntlProvidersActivity.class)) {

                String from = uri.getQueryParameter("from");

                if (from != null && from.matches("^[A-Z][A-Z]$")) {
                    intent.putExtra(IntlProvidersActivity.EXTRA_SOURCE_COUNTRY_CODE, from);
                }

                deferred.resolve(intent);

            } else if (activityClass.equals(CoinMachineActivity.class)) {

                getCoinMachineIntent(activity, uri).then(new DoneCallback<Intent>() {
                    @Override
                    public void onDone(Intent intent) {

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

                if (!TextUtils.isEmpty(mandatory) && mandatory.equals("false")) {
                    intent.putExtra("skipEnabled", false);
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

                    final List<String> steps = new ArrayList<String>(Arrays.asList(stepsInput.split(",")));

                    contextService.getGeneralContext().always(new AlwaysCallback<GeneralContext, Throwable>() {
                        @Override
                        public void onAlways(State state, GeneralContext context, Throwable throwable) {

                            if (context != null) {

                                List<WalkthroughScreen> screens = context.getWalkthroughScreens();

                                if (screens != null && screens.size() > 0) {

                                    List<WalkthroughScreen> result = new ArrayList<WalkthroughScreen>();

                                    Map<String, WalkthroughScreen> map = new HashMap<String, WalkthroughScreen>();

                                    for (WalkthroughScreen screen : screens) {
                                        map.put(screen.getId(), screen);
                                    }

                                    for (String step : steps) {

                                        if (map.containsKey(step)) {
                                            result.add(map.get(step));
                                        } else {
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
                deferred.resolve(intent);
            }

        } catch (Throwable e) {

            errorService.onFail(e);

            deferred.resolve(null);
        }

        return deferred.promise();
    }
}
