/*
 * Runs the shopping-cart screen, which lists the cart's items and optional items, shows the total,
 * hosts an installments panel, and hosts a child fragment for choosing a card or boleto. The cart
 * comes from the host activity, which must implement ShoppingCartContainer. When OrdersService
 * returns a changed cart, the new cart replaces the local field, is pushed back to the activity,
 * and the views are rebuilt. The order button, or a card and code handed in by the selector, leads
 * to done. done builds a NewOrder from the chosen payment and installment, saves the card when
 * needed, opens the receipt activity, and finishes the activity when that succeeds. onCreateView
 * must run before loadData, because loadData uses the views that onCreateView looks up.
 */
package com.ixdelio.android.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.entities.NewOrder;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.ShoppingCartContainer;
import com.ixdelio.android.lib.util.CustomCurrencyFormat;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.payments.android.activity.CardAndSecurityCodeSelectorFragment;
import com.vellevo.payments.android.activity.NewCardFragment;
import com.vellevo.payments.android.activity.OrderCreator;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.FakeAddCard;
import com.vellevo.payments.android.model.FakeBoleto;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.FailCallback;
import org.jdeferred.FailFilter;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class ShoppingCartFragment extends AbstractMainFragment implements AbstractInstallmentsFragment.OnInstallmentSelectedListener, OrderCreator, CardAndSecurityCodeSelector.Callback {

    /**
     * Assigned in onCreateView by casting the host activity.
     */
    ShoppingCartContainer shoppingCartContainer;
    @Inject
    PreferencesService preferencesService;
    @Inject
    OrdersService ordersService;
    @Inject
    CardsService cardsService;
    @Inject
    ImageLoader imageLoader;
    @Inject
    AndroidDeferredManager deferredManager;

    private CardAndSecurityCodeSelectorFragment cardAndSecurityCodeSelectorFragment;
    /**
     * Working copy of the cart, replaced by each non-null result that onShoppingCartChanged
     * receives.
     */
    private ShoppingCart shoppingCart;
    private ListView itemsList;
    private ListView optionalItemsList;
    private TextView totalValue;
    private TextView totalTitle;
    private TextView optionalItemsHeader;
    private Button orderButton;
    private View installmentsView;
    private InstallmentsFragment installmentsFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ixdelio_fragment_shopping_cart, container, false);
        // Throws ClassCastException if the host activity does not implement ShoppingCartContainer.
        shoppingCartContainer = (ShoppingCartContainer) getActivity();
        shoppingCart = shoppingCartContainer.getShoppingCart();
        itemsList = (ListView) root.findViewById(R.id.shopping_cart_items);
        optionalItemsList = (ListView) root.findViewById(R.id.shopping_cart_optional_items);
        totalTitle = (TextView) root.findViewById(R.id.shopping_cart_total_title);
        totalValue = (TextView) root.findViewById(R.id.shopping_cart_total_amount);
        optionalItemsHeader = (TextView) root.findViewById(R.id.shopping_cart_optional_items_label);
        orderButton = (Button) root.findViewById(R.id.shopping_cart_button_order);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate returns true in this class, so the button always proceeds to done
                // unless a subclass overrides it.
                if(validate())
                    done();
            }
        });

        installmentsView = root.findViewById(R.id.shopping_cart_installments_frame);

        installmentsFragment = new InstallmentsFragment();

        // Child fragment transactions are committed asynchronously, so findFragmentById may not
        // find these fragments right away; getCardAndSecurityCodeSelector falls back to the field
        // for that case.
        getChildFragmentManager().beginTransaction().replace(
                R.id.shopping_cart_installments_frame, installmentsFragment
        ).commit();

        boolean isBoleto = ShoppingCart.PaymentType.boleto.equals(shoppingCart.getPaymentType());

        cardAndSecurityCodeSelectorFragment = new CardAndSecurityCodeSelectorFragment();
        // The target fragment links the selector back to this fragment, which implements the
        // selector's Callback interface.
        cardAndSecurityCodeSelectorFragment.setTargetFragment(this, 1);

        // Boleto is always offered as a choice, and SET_BOLETO preselects it only when the cart is
        // already set to boleto.
        Bundle args = new Bundle();
        args.putSerializable(NewCardFragment.EXTRA_MODULE, ApplicationModule.class);
        args.putBoolean(CardAndSecurityCodeSelectorFragment.ALLOW_BOLETO, true);
        args.putInt(CardAndSecurityCodeSelectorFragment.NEW_CARD_LAYOUT_ID, R.id.ixdelio_activity_shopping_cart_layout);
        args.putBoolean(CardAndSecurityCodeSelectorFragment.HANDLE_NEW_CARD, true);
        args.putInt(WRAPPER_LAYOUT, R.layout.ixdelio_activity_credit_card);
        args.putInt(STUB_ID, R.id.content_frame);
        args.putBoolean(CardAndSecurityCodeSelectorFragment.SET_BOLETO, isBoleto);

        cardAndSecurityCodeSelectorFragment.setArguments(args);

        getChildFragmentManager().beginTransaction().replace(
                R.id.shopping_cart_card_selector,
                cardAndSecurityCodeSelectorFragment
        ).commit();

        // The payment method section is hidden when the cart already pays by boleto.
        if (isBoleto) {
            root.findViewById(R.id.shopping_cart_payment_method_layout).setVisibility(View.GONE);
        }

        UIUtils.setupUI(getActivity(), root);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Hides any soft keyboard that is left open when the screen appears.
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        return root;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.shopping_cart_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the lists and the total on every resume, so changes made while the screen was
        // away are shown.
        loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Passes the hidden state on to the card selector child, and reloads the data when this
        // screen is shown again.
        cardAndSecurityCodeSelectorFragment.onHiddenChanged(hidden);

        if (!hidden) loadData();
    }

    @Override
    public void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
        // A card and code supplied by the selector go straight to order creation, with
        // skipValidation set to true.
        done(cardAndSecurityCode, true);
    }

    @Override
    public Promise<Void, Throwable, Void> onCardChanged(Card card) {
        // A FakeBoleto maps to boleto, and any other card maps to credit.
        final ShoppingCart.PaymentType paymentType = (card instanceof FakeBoleto) ? ShoppingCart.PaymentType.boleto : ShoppingCart.PaymentType.credit;

        // The server is called only when the payment type actually changes; otherwise an already
        // resolved promise is returned, so callers can chain on the result either way.
        if (!paymentType.equals(shoppingCart.getPaymentType())) {
            startProgress();
            return ordersService.setShoppingCarPaymentType(shoppingCart, paymentType).then(new DoneFilter<ShoppingCart, Void>() {
                @Override
                public Void filterDone(ShoppingCart result) {
                    // onShoppingCartChanged ignores a null cart, and the progress indicator is
                    // stopped either way.
                    onShoppingCartChanged(result);
                    stopProgress();

                    return null;
                }
            }, new FailFilter<Throwable, Throwable>() {
                @Override
                public Throwable filterFail(Throwable result) {
                    // Stops the progress indicator and passes the error on unchanged, so the
                    // caller's fail handler still receives it.
                    stopProgress();

                    return result;
                }
            });
        } else {
            return new DeferredObject<Void, Throwable, Void>().resolve(null);
        }


    }

    @Override
    public void onFatalError(Throwable t) {
        errorService.onError(t);
    }

    @Override
    public CardAndSecurityCodeSelector getCardAndSecurityCodeSelector() {
        // Prefers the fragment that is actually attached to the container, and falls back to the
        // field while the commit is still pending.
        CardAndSecurityCodeSelector selector = (CardAndSecurityCodeSelector) getChildFragmentManager().findFragmentById(R.id.shopping_cart_card_selector);
        return (selector == null) ? cardAndSecurityCodeSelectorFragment : selector;
    }

    /**
     * With no card given, done asks the selector for the current card and code.
     */
    protected void done() {
        done(null, false);
    }

    @Override
    public void done(final CardAndSecurityCode cardAndSecurityCode, boolean skipValidation) {
        final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                stopProgress();
                errorService.onError(result);
            }
        };

        DoneCallback<CardAndSecurityCode> doneCallback = new DoneCallback<CardAndSecurityCode>() {

            @Override
            public void onDone(CardAndSecurityCode cardAndSecurityCode) {
                if (cardAndSecurityCode == null || cardAndSecurityCode.getCard() instanceof FakeAddCard) {
                    changeDefaultInstallment(shoppingCart);
                    // Saves the installment the user chose as the default, so the credit-card
                    // activity can start with that choice.
                    routerService.startCreditCardActivity(getActivity(), shoppingCart).fail(failCallback);
                }
                else {
                    getNewOrder(cardAndSecurityCode)
                            .then(new DoneCallback<NewOrder>() {
                                @Override
                                public void onDone(final NewOrder newOrder) {
                                    // Progress is stopped only by failCallback, because on success
                                    // the activity finishes.
                                    startProgress();
                                    routerService.startReceiptActivity(getActivity(), newOrder).then(
                                            new DoneCallback<Void>() {
                                                @Override
                                                public void onDone(Void aVoid) {
                                                    getActivity().finish();
                                                }
                                            }, failCallback
                                    );
                                }
                            }, failCallback);
                }
            }
        };

        if (cardAndSecurityCode != null) {
            doneCallback.onDone(cardAndSecurityCode);
        }
        else {
            getCardAndSecurityCodeSelector().getCardAndSecurityCode()
                    .then(doneCallback, failCallback);
        }
    }

    /**
     * A boleto order resolves at once with only the cart. A card order waits for both the
     * installment choice and the card save, and uses only the installment result. If either
     * promise fails, the returned promise is rejected with that error.
     */
    private Promise<NewOrder, Throwable, Void> getNewOrder(CardAndSecurityCode cardAndSecurityCode) {
        final DeferredObject<NewOrder, Throwable, Void> deferred =
                new DeferredObject<NewOrder, Throwable, Void>();

        if (cardAndSecurityCode.getCard() instanceof FakeBoleto) {
            NewOrder newOrder = new NewOrder(shoppingCart);
            deferred.resolve(newOrder);
        }
        else {
            final NewOrder newOrder = new NewOrder(
                    shoppingCart, cardAndSecurityCode.getCard(),
                    cardAndSecurityCode.getSecurityCode()
            );

            Promise<Installment, Throwable, Void> installmentsPromise = getInstallmentsPromise();
            Promise<Card, Throwable, Void> tokenizerPromise = getTokenizerPromise(cardAndSecurityCode);

            deferredManager.when(installmentsPromise, tokenizerPromise)
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults multipleResults) {

                            // Index 0 is the installments promise, because it is passed first to
                            // when. A null installment leaves the order without one.
                            Installment installment = (Installment) multipleResults.get(0).getResult();
                            if (installment != null) {
                                newOrder.setInstallment(installment);
                            }

                            deferred.resolve(newOrder);
                        }
                    })
                    .fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject rejection) {
                            // The rejection value is cast to Throwable, since both combined
                            // promises fail with Throwable.
                            Throwable exception = (Throwable) rejection.getReject();
                            deferred.reject(exception);
                        }
                    });
        }

        return deferred.promise();
    }

    private Promise<Installment, Throwable, Void> getInstallmentsPromise() {
        // When the cart has no installments, the promise resolves to null, and getNewOrder then
        // leaves the order's installment unset.
        Promise<Installment, Throwable, Void> installmentPromise = shoppingCart.hasInstallments() ?
                installmentsFragment.getInstallment() :
                new DeferredObject<Installment, Throwable, Void>().resolve(null);

        return installmentPromise;
    }

    private Promise<Card, Throwable, Void> getTokenizerPromise(CardAndSecurityCode cardAndSecurityCode) {
        // A recently added card resolves to null without a call; any other card is passed to
        // cardsService.saveCard.
        Promise<Card, Throwable, Void> tokenizationPromise = (cardAndSecurityCode.isRecentlyAdded()) ?
                new DeferredObject<Card, Throwable, Void>().resolve(null) :
                cardsService.saveCard(cardAndSecurityCode);

        return tokenizationPromise;
    }

    private void changeDefaultInstallment(ShoppingCart shoppingCart) {
        // Marks the selected installment as the default by matching ids and sets every other
        // installment to null, not false. For example, with ids 1, 2 and 3 and 2 selected, 2
        // becomes true and 1 and 3 become null. Nothing changes when there are no installments or
        // none is selected.
        if (shoppingCart.hasInstallments()) {

            Installment selected = installmentsFragment.getSelectedInstallment();
            if (selected != null) {
                for (Installment installment : shoppingCart.getInstallments()) {
                    if (installment.getId().equals(selected.getId()))
                        installment.setDefaultSelection(true);
                    else
                        installment.setDefaultSelection(null);
                }
            }
        }
    }

    protected boolean validate() {
        return true;
    }

    @Override
    public void loadData() {
        View root = getView();

        List<ShoppingCart.Item> items = shoppingCart.getItems();

        ShoppingCartItemAdapter adapter = new ShoppingCartItemAdapter(this, items, imageLoader, false, shoppingCart.getCurrency());

        itemsList.setAdapter(adapter);

        View totalLayout = root.findViewById(R.id.shopping_cart_total_layout);

        totalTitle.setText(R.string.shopping_cart_total_title);
        totalValue.setText(CustomCurrencyFormat.format(shoppingCart.getCurrency(), shoppingCart.getTotalAmount()));
        totalLayout.setVisibility(View.VISIBLE);

        List<ShoppingCart.Item> optionalItems = shoppingCart.getOptionalItems();

        // A null or empty list of optional items hides both the header and the list.
        if (optionalItems == null || optionalItems.isEmpty()) {
            optionalItemsHeader.setVisibility(View.GONE);
            optionalItemsList.setVisibility(View.GONE);
        }
        else {
            optionalItemsHeader.setVisibility(View.VISIBLE);
            optionalItemsList.setVisibility(View.VISIBLE);

            adapter = new ShoppingCartItemAdapter(this, optionalItems, imageLoader, true, shoppingCart.getCurrency());

            optionalItemsList.setAdapter(adapter);
        }

        // The installments panel stays hidden until the card list loads, and it is shown only if
        // at least one card exists.
        installmentsView.setVisibility(View.GONE);

        // The cards come from local data or from the server; the count decides whether the button
        // shows the total or a plain label.
        cardsService.getCards(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<List<Card>>() {
            @Override
            public void onDone(List<Card> result) {
                if(result.size() > 0) {
                    if (shoppingCart.hasInstallments()) {
                        installmentsView.setVisibility(View.VISIBLE);
                    }

                    // With a null total, the button text is left as it was.
                    if (shoppingCart.getTotalAmount() != null) {
                        String totalValueDescription;
                        Installment installment = installmentsFragment.getSelectedInstallment();

                        // The selected installment's total description takes priority. For
                        // example, with no installment selected, the button shows the cart total
                        // formatted in the cart's currency.
                        if (installment != null)
                            totalValueDescription = installment.getTotalDescription();
                        else
                            totalValueDescription = CustomCurrencyFormat.format(
                                    shoppingCart.getCurrency(), shoppingCart.getTotalAmount()
                            );

                        if (totalValueDescription != null)
                            orderButton.setText(Html.fromHtml(getString(R.string.shopping_cart_button_order,
                                            totalValueDescription)
                            ));
                    }
                }
                else {
                    // With no saved cards, the button shows a plain label and its compound
                    // drawables are removed.
                    orderButton.setText(getString(R.string.shopping_cart_button_label));
                    orderButton.setCompoundDrawables(null, null, null, null);
                }
            }
        });
    }

    @Override
    public void onChangeCardData() {
        // Only records a tracking event.
        trackingService.event("Nav", "OfflinePaymentCCErrorDialog", "Click-GoBack(ChangeCardData)");
    }

    @Override
    public AbstractInstallmentsFragment getInstallmentsFragment() {
        return installmentsFragment;
    }

    @Override
    protected String getViewName() {
        return "ShoppingCartFragment";
    }

    private void onShoppingCartChanged(ShoppingCart shoppingCart) {
        // A null cart is ignored. Otherwise the field is updated before the container and the
        // installments fragment are told, so that loadData reads the new cart.
        if(shoppingCart != null) {
            this.shoppingCart = shoppingCart;
            shoppingCartContainer.setShoppingCart(this.shoppingCart);
            installmentsFragment.onInstallmentsUpdated();
            loadData();
        }
    }

    @Override
    public void onActionVisibilityChange(boolean actionVisible) {

    }

    /**
     * errorService handles a failure, and the always callback stops the progress indicator whether
     * the call succeeded or failed.
     */
    public void addItem(final ShoppingCart.Item item) {
        startProgress();
        trackingService.event("Nav", "AddItem", item.getType_id());
        ordersService.addShoppingCartItem(shoppingCart, item).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart result) {
                onShoppingCartChanged(result);
            }
        }, errorService).always(new AlwaysCallback<ShoppingCart, Throwable>() {
            @Override
            public void onAlways(Promise.State state, ShoppingCart resolved, Throwable rejected) {
                stopProgress();
            }
        });
    }

    /**
     * Works like addItem, but asks OrdersService to remove the item instead of adding it.
     */
    public void removeItem(final ShoppingCart.Item item) {
        startProgress();
        trackingService.event("Nav", "RemoveItem", item.getType_id());
        ordersService.removeShoppingCartItem(shoppingCart, item).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart result) {
                onShoppingCartChanged(result);
            }
        }, errorService).always(new AlwaysCallback<ShoppingCart, Throwable>() {
            @Override
            public void onAlways(Promise.State state, ShoppingCart resolved, Throwable rejected) {
                stopProgress();
            }
        });
    }

    @Override
    public void onInstallmentSelected(Installment installment) {
        orderButton.setText(Html.fromHtml(getString(
                R.string.shopping_cart_button_order, installment.getTotalDescription())
        ));
    }

    @Override
    public List<Installment> getInstallments() {
        return shoppingCart.getInstallments();
    }

    @Override
    public boolean hasInstallments() {
        return shoppingCart.hasInstallments();
    }

    @Override
    public String getInstallmentsLabel() {
        return shoppingCart.getInstallmentsLabel();
    }
}
