package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import b.a.a_2;
import b.a.d;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.recarga.activity.AlternativePaymentsActivity;
import com.vellevo.recarga.activity.CreditCardActivity;
import com.vellevo.recarga.activity.CreditRequestActivity;
import com.vellevo.recarga.activity.CrossSellsActivity;
import com.vellevo.recarga.activity.MyCardsActivity;
import com.vellevo.recarga.activity.MyCreditCardActivity;
import com.vellevo.recarga.activity.MyWalletActivity;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.OrderDetailActivity;
import com.vellevo.recarga.activity.OrdersActivity;
import com.vellevo.recarga.activity.PaymentMethodsActivity;
import com.vellevo.recarga.activity.PricesActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpsActivityNoDrawer;
import com.vellevo.recarga.activity.ReceiptActivity;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.activity.WinCreditDetailActivityNoDrawer;
import com.vellevo.recarga.entities.CardId;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewCreditCard;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.PriceGroup;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.Tip;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.Utils;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.c_2;
import org.jdeferred.e;
import org.jdeferred.f;
import org.jdeferred.g;

/**
 * Builds intents for the app's screens and starts them, carrying entities as JSON extras; methods
 * returning a promise let callers chain on the intent or on failure.
 */
@d
public class RouterService {
    private final ErrorService errorService;
    private final UserService userService;
    private final ContextService contextService;
    private final UiLifecycleHelper uiLifecycleHelper;
    private final PreferencesService preferencesService;

    @a_2
    RecargaEventsService eventsService;

    public void startShoppingCartActivity(final Activity activity, ShoppingCart shoppingCart, CreditCard creditCard) {
        getShoppingCartIntent(activity, shoppingCart, creditCard)
                .then(new c_2<Intent>() {
                    @Override
                    public void onDone(Intent result) {
                        // Tip images are handed to loadImages from index 0 while the cart screen
                        // starts; this runs alongside the launch and does not delay it.
                        contextService.getGeneralContext().then(new c_2<GeneralContext>() {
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

            intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        }

        // Resolved at once so callers handle this intent the same way as the intents built after a
        // network call.
        return new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
    }

    public void startPaymentMethodsActivity(Activity activity, ShoppingCart shoppingCart) {
        Intent intent = new Intent(activity, PaymentMethodsActivity.class);

        intent.putExtra(ShoppingCart.class.getName(), preferencesService.toJson(shoppingCart));

        startActivity(activity, intent);
    }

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

        startActivity(activity, intent);
    }

    public void startOffersActivity(Activity activity) {
        startActivity(activity, new Intent(activity, OffersActivity.class));
    }

    public void startReceiptActivity(final Activity activity, final Order order) {
        // The body runs at once through the direct onDone(null) call; its Boolean argument is
        // never read.
        new c_2<Boolean>() {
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

    public void startMyCreditCardActivity(Activity activity, CreditCard creditCard) {
        startMyCreditCardActivity(activity, creditCard, false);
    }

    public void startMyCreditCardActivity(Activity activity, CreditCard creditCard, boolean clearTop) {
        Intent intent = new Intent(activity, MyCreditCardActivity.class);
        intent.putExtra(CreditCard.class.getName(), preferencesService.toJson(creditCard));
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        startActivity(activity, intent);
    }

    public <T extends Activity> void startWinCreditActivity(Activity activity, Class<T> klass) {
        startWinCreditActivity(activity, null, klass);
    }

    public void startWinCreditActivity(Activity activity) {
        startWinCreditActivity(activity, null, WinCreditDetailActivityNoDrawer.class);
    }

    public void startWinCreditActivity(Activity activity, String source) {
        startWinCreditActivity(activity, source, WinCreditDetailActivityNoDrawer.class);
    }

    public <T extends Activity> void startWinCreditActivity(final Activity activity, final String source, final Class<T> klass) {
        userService.getRafContext("").then(new c_2<RafContext>() {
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

        getOrderDetailIntent(activity, orderId).then(new c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                startActivity(activity, result);
            }
        }, errorService);
    }

    private Promise<Intent, Throwable, Void> getOrderDetailIntent(final Activity activity, String orderId) {
        return userService.getOrder(orderId).then(new org.jdeferred.d<Order, Intent>() {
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

    public void startProgrammedTopupsActivity(Activity activity) {
        startProgrammedTopupsActivity(activity, ProgrammedTopUpsActivityNoDrawer.class);
    }

    public <T extends Activity> void startProgrammedTopupsActivity(Activity activity, Class<T> klass) {
        startActivity(activity, new Intent(activity, klass));
    }

    public void startPricesActivity(final Activity activity, Phone phone) {
        uiLifecycleHelper.startProgress();

        getPricesIntent(activity, phone).then(new c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                startActivity(activity, result);
            }
        }, errorService);
    }

    public Promise<String, Throwable, Void> getOperatorId(final Phone phone) {
        // A known operator id is returned without a provider lookup.
        if (phone.getOperatorId() != null) {
            return new org.jdeferred.a.d<String, Throwable, Void>().resolve(phone.getOperatorId());
        }

        return contextService.getProviders(phone.getCountryCode()).then(new org.jdeferred.d<List<Provider>, String>() {
            @Override
            public String filterDone(List<Provider> result) {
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
            if (phone.getPrices() != null && !phone.getPrices().isEmpty()) {
                return new org.jdeferred.a.d<Price, Throwable, Void>().resolve(getAutoSelectedPrice(phone.getPrices()));
            }

            promise = contextService.getProviders(phone.getCountryCode()).then(new org.jdeferred.d<List<Provider>, Price>() {
                @Override
                public Price filterDone(List<Provider> result) {
                    for (Provider provider : result) {
                        for (PriceGroup priceGroup : provider.getPricesGroups()) {
                            for (Price price : priceGroup.getPrices()) {
                                if (price.getPriceId().equals(phone.getPriceId())) {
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
            promise = new org.jdeferred.a.d<Price, Throwable, Void>().reject(e);
        }
        return promise;
    }

    public Promise<Intent, Throwable, Void> getPricesIntent(final Activity activity, final Phone phone) {
        Promise<Intent, Throwable, Void> promise;

        // Bonus top-up mode is checked before the coupon rule; both skip the price list and post a
        // cart directly, and only the fallback opens PricesActivity.
        if (preferencesService.isBonusTopupMode()) {
            promise = getOperatorId(phone).then(new e<String, Intent, Throwable, Void>() {
                @Override
                public Promise<Intent, Throwable, Void> pipeDone(String result) {
                    // The looked-up operator id may be null when no provider lists the price.
                    phone.setOperatorId(result);

                    final NewShoppingCart newShoppingCart = NewShoppingCart.newInstance(phone);

                    return userService.postShoppingCart(newShoppingCart).then(new e<ShoppingCart, Intent, Throwable, Void>() {
                        @Override
                        public Promise<Intent, Throwable, Void> pipeDone(ShoppingCart result) {
                            return getShoppingCartIntent(activity, result);
                        }
                    });
                }
            });
        } else if (preferencesService.getCouponInfo() != null && preferencesService.getCouponInfo().isAutoSelectPrice()) {
            promise = getAutoSelectedPrice(phone).then(new e<Price, Intent, Throwable, Void>() {
                @Override
                public Promise<Intent, Throwable, Void> pipeDone(final Price result) {
                    phone.setPriceId(result.getPriceId());

                    final NewShoppingCart newShoppingCart = NewShoppingCart.newInstance(phone);
                    newShoppingCart.setDiscountCoupon(preferencesService.getDiscountCoupon());

                    return userService.postShoppingCart(newShoppingCart).then(new e<ShoppingCart, Intent, Throwable, Void>() {
                        @Override
                        public Promise<Intent, Throwable, Void> pipeDone(ShoppingCart result) {
                            return getShoppingCartIntent(activity, result);
                        }
                    }).fail(new f<Throwable>() {
                        @Override
                        public void onFail(Throwable error) {
                            Utils.checkDiscountCoupon(error, newShoppingCart, errorService, preferencesService, userService);
                        }
                    });
                }
            });
        } else {
            Intent intent = new Intent(activity, PricesActivity.class);
            intent.putExtra(Phone.class.getName(), preferencesService.toJson(phone));

            promise = new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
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

        return new org.jdeferred.a.d<Intent, Throwable, Void>().reject(new UserCanceledException(activity.getString(com.vellevo.recarga.R.string.phone_area_code_not_found)));
    }

    public void startPricesActivity(final Activity activity, NewPhone newPhone, Provider provider) {
        uiLifecycleHelper.startProgress();

        getPricesIntent(activity, newPhone, provider).then(new c_2<Intent>() {
            @Override
            public void onDone(Intent result) {
                startActivity(activity, result);
            }
        }, errorService);
    }

    public void startRequestCreditActivity(Activity activity) {
        startActivity(activity, new Intent(activity, CreditRequestActivity.class));
    }

    public void startSendCreditActivity(Activity activity) {
        android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(activity);
        builder.a(com.vellevo.recarga.R.string.soon_title);
        builder.b(com.vellevo.recarga.R.string.soon_message);
        builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.c();
    }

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

    public Promise<Void, Throwable, Void> startProvidersOrPricesActivity(final Activity activity, NewPhone newPhone, boolean isDirectSignUp) {
        uiLifecycleHelper.startProgress();

        return getProvidersOrPricesIntent(activity, newPhone, isDirectSignUp)
                .then(new org.jdeferred.d<Intent, Void>() {
                    @Override
                    public Void filterDone(Intent result) {
                        startActivity(activity, result);

                        return null;
                    }
                }, new g<Throwable, Throwable>() {
                    @Override
                    public Throwable filterFail(Throwable result) {
                        uiLifecycleHelper.stopProgress();

                        return result;
                    }
                });
    }

    public Promise<Intent, Throwable, Void> getProvidersOrPricesIntent(final Activity activity, final NewPhone newPhone, final boolean directSignUp) {
        return userService.getCardIdFromCellNumber(newPhone)
                .then(new e<CardId, Intent, Throwable, Void>() {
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
}
