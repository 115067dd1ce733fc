package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.activities.AbstractFragment;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.payments.android.activity.CardAndSecurityCodeSelectorFragment;
import com.vellevo.payments.android.activity.OrderCreator;
import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.FakeAddCard;
import com.vellevo.payments.android.model.FakeBoleto;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.ConcatAdapter;
import com.vellevo.recarga.widget.CustomLinearLayoutManager;
import com.vellevo.recarga.widget.ShoppingCartCouponAdapter;
import com.vellevo.recarga.widget.ShoppingCartFooterAdapter;
import com.vellevo.recarga.widget.ShoppingCartItemAdapter;
import com.vellevo.recarga.widget.ShoppingCartLimitAdapter;
import com.vellevo.recarga.widget.ShoppingCartProductAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * The cart every purchase ends in. It shows the cart's lines, a coupon entry and a footer. With a
 * saved card the order is placed here (card selector and installments below the lines);
 * otherwise the footer leads to the card screen. The cart arrives as JSON under ShoppingCart's
 * class name.
 */
public class ShoppingCartActivity extends AbstractActivity implements OrderCreator,
        AbstractInstallmentsFragment.OnInstallmentSelectedListener, CardAndSecurityCodeSelector.Callback {

    /**
     * Item types shown by their own adapters; any other type is a plain cart line.
     */
    private static final String ITEM_TYPE_PRODUCT = "product";
    private static final String ITEM_TYPE_LIMIT = "limit";

    @Inject
    ImageLoader imageLoader;

    private ShoppingCart shoppingCart;

    private RecyclerView itemsView;
    private RecyclerView footerView;
    private View cardSelectorView;

    private InstallmentsFragment installmentsFragment;

    /**
     * Whether the user has a saved card that the order can be placed with from this screen.
     */
    private boolean hasCards;

    @Override
    protected String getActivityName() {
        return "ShoppingCart";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_cart);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.shopping_cart_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        itemsView = (RecyclerView) findViewById(R.id.recyclerview);
        itemsView.setLayoutManager(new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        itemsView.setNestedScrollingEnabled(false);
        footerView = (RecyclerView) findViewById(R.id.shopping_cart_footer);
        footerView.setLayoutManager(new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        footerView.setNestedScrollingEnabled(false);
        cardSelectorView = findViewById(R.id.shopping_cart_card_selector);

        // A restored activity finds its fragments again instead of adding new ones.
        installmentsFragment = (InstallmentsFragment) getSupportFragmentManager().findFragmentById(R.id.shopping_cart_installments_frame);
        hasCards = installmentsFragment != null;

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A card chosen elsewhere brings the cart back here with CLEAR_TOP.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            shoppingCart = preferencesService.fromJson(intent.getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
            if (shoppingCart == null) {
                trackingService.error("shoppingCart == null", getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }
            loadData();
        } catch (Exception e) {
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    routerService.startHomeActivity(ShoppingCartActivity.this);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCards();
    }

    /**
     * Looks for a saved card (a debit one in debit card mode). The first time one is found, the
     * card selector and the installments are added below the cart's lines.
     */
    private void loadCards() {
        userService.getCards(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<List<Card>>() {
            @Override
            public void onDone(List<Card> cards) {
                if (isFinishing() || shoppingCart == null) {
                    return;
                }
                boolean found = false;
                for (Card card : cards) {
                    if (!isDebitCardTopupMode() || card.getType() == AbstractCard.Type.DEBIT) {
                        found = true;
                    }
                }
                if (found && !hasCards) {
                    addPaymentFragments();
                }
                hasCards = found;
                loadData();
            }
        }, errorService);
    }

    private void addPaymentFragments() {
        CardAndSecurityCodeSelectorFragment selector = new CardAndSecurityCodeSelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable(AbstractFragment.EXTRA_MODULE, ApplicationModule.class);
        if (isDebitCardTopupMode()) {
            args.putSerializable(CardAndSecurityCodeSelectorFragment.CARD_TYPE, AbstractCard.Type.DEBIT);
        }
        // As in CreditCardSelectorActivity, no new card offline: the SMS names a saved card by its id.
        args.putBoolean(CardAndSecurityCodeSelectorFragment.ALLOW_NEW, !isOfflineTopupMode());
        selector.setArguments(args);

        installmentsFragment = new InstallmentsFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shopping_cart_card_selector, selector)
                .replace(R.id.shopping_cart_installments_frame, installmentsFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Redraws the cart: its lines (plain lines, products and the limit), the coupon entry and the
     * footer.
     */
    @Override
    public void loadData() {
        if (shoppingCart == null || itemsView == null) {
            return;
        }
        List<ShoppingCart.Item> items = new ArrayList<>();
        List<ShoppingCart.Item> products = new ArrayList<>();
        ShoppingCart.Item limit = null;
        if (shoppingCart.getItems() != null) {
            for (ShoppingCart.Item item : shoppingCart.getItems()) {
                if (ITEM_TYPE_PRODUCT.equals(item.getType())) {
                    products.add(item);
                } else if (ITEM_TYPE_LIMIT.equals(item.getType())) {
                    if (limit == null) {
                        limit = item;
                    }
                } else {
                    items.add(item);
                }
            }
        }

        itemsView.setAdapter(new ConcatAdapter(
                new ShoppingCartItemAdapter(this, items, imageLoader),
                new ShoppingCartProductAdapter(this, products, imageLoader),
                new ShoppingCartLimitAdapter(this, limit),
                new ShoppingCartCouponAdapter(this, shoppingCart, trackingService)));

        ShoppingCartFooterAdapter footerAdapter = new ShoppingCartFooterAdapter(this, shoppingCart);
        footerAdapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<ShoppingCart>() {
            @Override
            public void onItemClick(View view, ShoppingCart item) {
                next();
            }
        });
        footerView.setAdapter(footerAdapter);

        cardSelectorView.setVisibility(canOrderHere() ? View.VISIBLE : View.GONE);
        findViewById(R.id.shopping_cart_installments_frame).setVisibility(canOrderHere() ? View.VISIBLE : View.GONE);
    }

    private boolean canOrderHere() {
        return isFinal() && !isFree();
    }

    /**
     * The footer's button: places the order with the selected card when that can be done here,
     * opens the ways to pay a top-up that has no card chosen, and otherwise opens the card screen.
     */
    private void next() {
        if (canOrderHere()) {
            done(null, false);
        } else if (canChoosePayment()) {
            routerService.startPaymentMethodsActivity(this, shoppingCart);
        } else {
            routerService.startCreditCardActivity(this, shoppingCart, null);
        }
    }

    /**
     * A top-up to be paid in the default mode: its ways to pay are the card and the methods of its
     * number's country. In the alternative payments test the card screen's route shows that
     * screen instead.
     */
    private boolean canChoosePayment() {
        NewShoppingCart newShoppingCart = shoppingCart.getNewShoppingCart();
        return !isFree() && preferencesService.getTopupMode() == PreferencesService.TopupMode.DEFAULT
                && !preferencesService.abTest("AlternativePayments")
                && newShoppingCart != null && newShoppingCart.getCountryCode() != null;
    }

    public boolean isBonusTopupMode() {
        return preferencesService.isBonusTopupMode();
    }

    public boolean isOfflineTopupMode() {
        return preferencesService.isOfflineTopupMode();
    }

    public boolean isDebitCardTopupMode() {
        return preferencesService.getTopupMode() == PreferencesService.TopupMode.SELF_WALLET_CREDIT;
    }

    /**
     * A cart whose total is zero.
     */
    public boolean isFree() {
        return shoppingCart != null && shoppingCart.getTotalAmount() != null && shoppingCart.getTotalAmount().signum() == 0;
    }

    /**
     * The last step: the user has a saved card, so the order can be placed from this screen.
     */
    public boolean isFinal() {
        return hasCards;
    }

    /**
     * Prices the cart again with the coupon. If the coupon is refused the cart stays as it was.
     */
    public void addCoupon(String coupon) {
        NewShoppingCart newShoppingCart = shoppingCart.getNewShoppingCart();
        if (newShoppingCart == null) {
            errorService.onError(R.string.error_msg);
            return;
        }
        final String previousCoupon = newShoppingCart.getDiscountCoupon();
        newShoppingCart.setDiscountCoupon(coupon);
        postShoppingCart(newShoppingCart).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                shoppingCart.getNewShoppingCart().setDiscountCoupon(previousCoupon);
            }
        });
    }

    /**
     * A checkbox line is only ticked: its state goes with the order. A product line offered with
     * a buy button becomes the cart's product, and the cart is priced again.
     */
    public void addProduct(ShoppingCart.Item item) {
        if (item.isChecked() != null) {
            item.setChecked(true);
            return;
        }
        final NewShoppingCart newShoppingCart = shoppingCart.getNewShoppingCart();
        if (newShoppingCart == null || item.getPriceId() == null) {
            errorService.onError(R.string.error_msg);
            return;
        }
        trackingService.event("Nav", "ShoppingCartAddProduct", String.valueOf(item.getPriceId()));
        newShoppingCart.setPriceId(item.getPriceId());
        postShoppingCart(newShoppingCart).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // The intent keeps the last priced cart, so its price id is the one still shown.
                ShoppingCart shown = preferencesService.fromJson(getIntent().getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
                newShoppingCart.setPriceId(shown.getNewShoppingCart().getPriceId());
            }
        });
    }

    /**
     * A checkbox line is only unticked. Removing the coupon prices the cart again without it; any
     * other line leaves the cart, and an empty cart closes the screen.
     *
     * @param fromCheckbox true when the line's checkbox was unticked, false for its remove button
     */
    public void removeItem(ShoppingCart.Item item, boolean fromCheckbox) {
        if (fromCheckbox) {
            item.setChecked(false);
            return;
        }
        trackingService.event("Nav", "ShoppingCartRemoveItem", item.getType());
        if (ShoppingCart.Item.Type.COUPON.getName().equals(item.getType()) && shoppingCart.getNewShoppingCart() != null) {
            NewShoppingCart newShoppingCart = shoppingCart.getNewShoppingCart();
            // A stored coupon would be applied to the next carts as well, so it goes too.
            if (newShoppingCart.getDiscountCoupon() != null && newShoppingCart.getDiscountCoupon().equals(preferencesService.getDiscountCoupon())) {
                preferencesService.setDiscountCoupon(null);
            }
            newShoppingCart.setDiscountCoupon(null);
            postShoppingCart(newShoppingCart);
        } else {
            shoppingCart.getItems().remove(item);
            if (shoppingCart.getItems().isEmpty()) {
                finish();
            } else {
                loadData();
            }
        }
    }

    /**
     * Turns the free bonus top-up into a normal, paid one and prices the cart again.
     */
    public void removeBonusTopup() {
        trackingService.event("Nav", "ShoppingCartRemoveBonus", "Click");
        preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        NewShoppingCart newShoppingCart = shoppingCart.getNewShoppingCart();
        if (newShoppingCart == null) {
            loadData();
            return;
        }
        newShoppingCart.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        postShoppingCart(newShoppingCart);
    }

    /**
     * Replaces the shown cart with the one priced for newShoppingCart. Errors are shown, and the
     * returned promise fails with them.
     */
    private Promise<ShoppingCart, Throwable, Void> postShoppingCart(NewShoppingCart newShoppingCart) {
        startProgress();
        Promise<ShoppingCart, Throwable, Void> promise = isOfflineTopupMode()
                ? userService.postOfflineShoppingCart(newShoppingCart)
                : userService.postShoppingCart(newShoppingCart);
        return promise.then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart result) {
                stopProgress();
                shoppingCart = result;
                // Kept in the intent, so a recreated screen shows the new cart.
                getIntent().putExtra(ShoppingCart.class.getName(), preferencesService.toJson(result));
                if (installmentsFragment != null) {
                    installmentsFragment.onInstallmentsUpdated();
                }
                loadData();
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                stopProgress();
                errorService.onFail(error);
            }
        });
    }

    @Override
    public CardAndSecurityCodeSelector getCardAndSecurityCodeSelector() {
        Fragment selector = getSupportFragmentManager().findFragmentById(R.id.shopping_cart_card_selector);
        return selector instanceof CardAndSecurityCodeSelector ? (CardAndSecurityCodeSelector) selector : null;
    }

    @Override
    public AbstractInstallmentsFragment getInstallmentsFragment() {
        return installmentsFragment;
    }

    /**
     * Places the order with the given card, or with the selector's. Without a usable card (none
     * saved, or "add card" chosen) the card screen opens instead.
     */
    @Override
    public void done(final CardAndSecurityCode cardAndSecurityCode, boolean finishFlow) {
        final CardAndSecurityCodeSelector selector = getCardAndSecurityCodeSelector();
        if (cardAndSecurityCode == null && selector == null) {
            routerService.startCreditCardActivity(this, shoppingCart, null);
            return;
        }

        final FailCallback<Throwable> errorCallback = routerService.getOrderFailCallback(this, false, cardAndSecurityCode);

        DoneCallback<CardAndSecurityCode> cardDone = new DoneCallback<CardAndSecurityCode>() {
            @Override
            public void onDone(CardAndSecurityCode result) {
                if (result == null || result.getCard() == null || result.getCard() instanceof FakeAddCard
                        || result.getCard() instanceof FakeBoleto) {
                    routerService.startCreditCardActivity(ShoppingCartActivity.this, shoppingCart, null);
                    return;
                }
                placeOrder(result, errorCallback);
            }
        };

        if (cardAndSecurityCode != null) {
            cardDone.onDone(cardAndSecurityCode);
        } else {
            selector.getCardAndSecurityCode().then(cardDone, errorCallback);
        }
    }

    private void placeOrder(final CardAndSecurityCode cardAndSecurityCode, final FailCallback<Throwable> errorCallback) {
        Promise<Installment, Throwable, Void> installmentPromise = shoppingCart.hasInstallments() && installmentsFragment != null
                ? installmentsFragment.getInstallment()
                : new DeferredObject<Installment, Throwable, Void>().resolve(null);

        Promise<NewOrder, Throwable, Void> orderPromise = installmentPromise.then(new DoneFilter<Installment, NewOrder>() {
            @Override
            public NewOrder filterDone(Installment installment) {
                NewOrder newOrder = new NewOrder();
                newOrder.setShoppingCart(shoppingCart);
                newOrder.setCreditCard(new CreditCard(cardAndSecurityCode.getCard()));
                newOrder.setCvc(cardAndSecurityCode.getSecurityCode());
                newOrder.setUpsellMode(shoppingCart.getUpsellMode());
                if (installment != null) {
                    newOrder.setInstallment(installment);
                }
                return newOrder;
            }
        });
        orderPromise.then(new DoneCallback<NewOrder>() {
            @Override
            public void onDone(NewOrder newOrder) {
                Utils.startProgressCustom(ShoppingCartActivity.this, uiLifecycleHelper, shoppingCart);
                (isOfflineTopupMode() ? userService.postOfflineOrder(newOrder) : userService.postOrder(newOrder)).then(new DoneCallback<Order>() {
                    @Override
                    public void onDone(Order order) {
                        routerService.startReceiptActivity(ShoppingCartActivity.this, order);
                    }
                }, errorCallback);
            }
        }, errorCallback);
    }

    @Override
    public void onChangeCardData() {
        trackingService.event("Nav", "OfflinePaymentCCErrorDialog", "Click-GoBack(ChangeCardData)");
        routerService.startCreditCardActivity(this, shoppingCart, null);
    }

    @Override
    public void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
        done(cardAndSecurityCode, false);
    }

    @Override
    public void onFatalError(Throwable t) {
        errorService.onError(t);
    }

    @Override
    public void onActionVisibilityChange(boolean visible) {
    }

    @Override
    public Promise<Void, Throwable, Void> onCardChanged(Card selected) {
        return new DeferredObject<Void, Throwable, Void>().resolve(null);
    }

    @Override
    public List<Installment> getInstallments() {
        return shoppingCart.getInstallments();
    }

    @Override
    public String getInstallmentsLabel() {
        return shoppingCart.getInstallmentsLabel();
    }

    @Override
    public boolean hasInstallments() {
        return shoppingCart != null && shoppingCart.hasInstallments();
    }

    @Override
    public void onInstallmentSelected(Installment installment) {
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}
