/*
 * Screen that lists alternative payment methods taken from the general context. onCreateView sets
 * up a RecyclerView and asks ContextService for the context asynchronously. It turns each
 * "creditcard" entry and each "wallet" entry into a clickable row and drops entries with any other
 * name. The credit-card row, and every load failure, go through next(), which forwards the current
 * intent's extras to CreditCardActivity. The wallet row reads the shopping cart from the intent
 * and opens the offline payment methods. Errors there go to onFatalError, which reports them and
 * routes home. trackingService, preferencesService, routerService, errorService and startProgress
 * are inherited.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ContextService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class AlternativePaymentsFragment extends AbstractRecargaFragment {

    @Inject
    ContextService contextService;

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.alternative_payments_title);
    }

    @Override
    protected String getViewName() { return "AlternativePayments"; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.alternative_payments_list, container);

        UIUtils.setupUI(getActivity(), view);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext context) {
                List<GeneralContext.Item> alternativePayments = context.getAlternativePayments();

                // A missing list is handled like a load failure. The screen is skipped in favour
                // of the credit-card flow, and this activity finishes.
                if (alternativePayments == null) {
                    trackingService.error("alternativePayments == null");
                    // The callback can run after the fragment has detached. In that case next()
                    // would dereference a null activity.
                    if (getActivity() == null) { return; }
                    next();
                    getActivity().finish();
                } else {
                    List<SimpleItemAdapter.SimpleItem> items = new ArrayList<>();
                    boolean hasWalletMessage = false;
                    // Rows keep the order of the context's list. For example, [wallet, creditcard,
                    // voucher] yields two rows, wallet then credit card.
                    for (GeneralContext.Item item : alternativePayments) {
                        if (item.getName().equals("creditcard")) {
                            items.add(getNewCreditCardItem(item));
                        } else if (item.getName().equals("wallet")) {
                            SimpleItemAdapter.SimpleItem simpleItem = getNewWalletItem(item);
                            items.add(simpleItem);
                            if (item.getMessage() != null) {
                                // A wallet entry that has a message switches to view type 1. That
                                // type gets the richer list_item_payment_method layout registered
                                // below, while every other row uses list_item_wrap_icon.
                                simpleItem.setType(1);
                                hasWalletMessage = true;
                            }
                        }
                    }

                    SimpleItemAdapter adapter = new SimpleItemAdapter(getActivity(), items, R.layout.list_item_wrap_icon);
                    if (hasWalletMessage) {
                        // The type-1 layout is registered only when at least one row needs it.
                        adapter.setItemTypeResource(1, R.layout.list_item_payment_method);
                    }

                    recyclerView.setAdapter(adapter);

                }
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                trackingService.error(throwable);
                // The same guard as the success path, because a failed request can also complete
                // after detach.
                if (getActivity() == null) { return; }
                next();
                getActivity().finish();
            }
        });


        return view;
    }

    private SimpleItemAdapter.SimpleItem getNewCreditCardItem(GeneralContext.Item item) {
        return new SimpleItemAdapter.SimpleItem(R.drawable.ic_credit_card_black_36dp, item.getTitle(), item.getSubtitle(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!AlternativePaymentsFragment.this.isAdded() || getActivity() == null || getActivity().isFinishing()) { return; }
                        trackingService.event("Nav", "AlternativePaymentsCreditCardButton", "Click");
                        next();
                    }
                });
    }

    private SimpleItemAdapter.SimpleItem getNewWalletItem(GeneralContext.Item item) {
        return new SimpleItemAdapter.SimpleItem(R.drawable.ic_account_balance_wallet_black_36dp, item.getTitle(), item.getSubtitle(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AlternativePaymentsFragment.this.isAdded() || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        // Progress starts before the cart is read. If anything fails after this
                        // point, onFatalError leaves the screen.
                        startProgress();

                        trackingService.event("Nav", "AlternativePaymentsOfflinePaymentWallet", "Click");
                        try {
                            // The cart travels in the launching intent as JSON under the
                            // ShoppingCart class name.
                            ShoppingCart shoppingCart = preferencesService.fromJson(getActivity().getIntent().getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
                            if (shoppingCart == null) {
                                trackingService.error("shoppingCart == null", getClass().getName());
                                // A missing cart is logged and turned into an exception, so it
                                // follows the same error path as a failed parse or navigation.
                                throw new Exception(getString(R.string.error_msg));
                            }

                            routerService.startOfflinePaymentMethodsActivity(getActivity(), shoppingCart, false);

                        } catch (Exception e) {
                            onFatalError(e);
                        }
                    }
                });
    }

    /**
     * Copies every extra of this activity's intent, including the cart JSON, into the
     * CreditCardActivity intent. The caller needs a non-null activity. This method does not finish
     * the activity, so the failure paths call finish themselves, while a credit-card tap leaves
     * this screen on the back stack.
     */
    private void next() {
        startProgress();

        Activity activity = getActivity();
        Intent intent = new Intent(activity, CreditCardActivity.class);
        intent.putExtras(activity.getIntent());
        activity.startActivity(intent);
    }

    public void onFatalError(Throwable errorMessage) {
        // The home redirect runs in always, so the user is sent home whether the error report
        // succeeds or fails.
        errorService.onError(errorMessage).always(new AlwaysCallback<Void, Throwable>() {
            @Override
            public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                routerService.startHomeActivity(getActivity());
            }
        });
    }

    @Override
    protected int getActionBarMenuId() {
        // Uses an empty menu, so the action bar shows no items on this screen.
        return R.menu.action_bar_empty;
    }
}
