/*
 * Lists the cross-sell offers of a paid order passed as JSON in the intent, lets the user buy one,
 * and then routes to a receipt. onCreate parses the order, starts loading the general context in
 * the background and builds one row per offer. A tap goes to select, which either buys at once or
 * first shows a confirm dialog whose validated fields go to buy. buy posts a new order and opens
 * its receipt, while skip and back open the original order's receipt. Each of these paths finishes
 * this activity.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.dialog.CrossSellsConfirmDialogFragment;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.NewUpsell;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.services.ContextService;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

/**
 * Shown after a paid order that carries cross-sells (RouterService.startReceiptActivity). Each
 * offer can be bought with the order's card, after its confirm dialog when it has one. Skipping,
 * or going back, opens the order's receipt.
 */
public class CrossSellsActivity extends AbstractActivity {

    @Inject
    ContextService contextService;

    /**
     * The paid order from the intent. Its cart, card and CVC are reused for whichever offer is
     * bought.
     */
    private Order order;

    /**
     * Null until the asynchronous load completes. A confirm dialog opened before then is built
     * with null.
     */
    private GeneralContext generalContext;

    @Override
    protected String getActivityName() {
        return "CrossSells";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cross_sells);

        order = preferencesService.fromJson(getIntent().getStringExtra(Order.class.getName()), Order.class);
        // When parsing gives null or the order carries no cross-sells, there is nothing to offer,
        // so the user goes home and the rest of onCreate is skipped.
        if (order == null || !order.hasCrossSells()) {
            routerService.startHomeActivity(this);
            finish();
            return;
        }

        // The confirm dialog's phone field needs the country rules.
        contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext result) {
                generalContext = result;
            }
        });

        Order.CrossSells crossSells = order.getCrossSells();
        TextView discount = (TextView) findViewById(R.id.cross_sells_discount);
        // TextUtils.isEmpty covers both null and "", and in either case the discount label is
        // hidden instead of left blank.
        if (!TextUtils.isEmpty(crossSells.getDiscount())) {
            discount.setText(crossSells.getDiscount());
        } else {
            discount.setVisibility(View.GONE);
        }

        ViewGroup items = (ViewGroup) findViewById(R.id.cross_sells_items);
        LayoutInflater inflater = getLayoutInflater();
        // One row per offer, reusing the list-item layout. Its two icon views are hidden so only
        // title, description and price show.
        for (final Order.CrossSells.Item item : crossSells.getItems()) {
            View row = inflater.inflate(R.layout.list_item_full, items, false);
            ((TextView) row.findViewById(android.R.id.title)).setText(item.getTitle());
            ((TextView) row.findViewById(android.R.id.summary)).setText(item.getDescription());
            ((TextView) row.findViewById(android.R.id.hint)).setText(item.getPrice());
            row.findViewById(android.R.id.icon).setVisibility(View.GONE);
            row.findViewById(android.R.id.icon1).setVisibility(View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(item);
                }
            });
            items.addView(row);
        }

        findViewById(R.id.cross_sells_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReceipt();
            }
        });

        trackingService.event("Nav", "CrossSells", "View");
    }

    private void select(final Order.CrossSells.Item item) {
        trackingService.event("Nav", "CrossSells", "Select");
        // Offers without a confirm dialog are bought at once with no extra fields.
        if (item.getConfirmDialog() == null) {
            buy(item, null);
            return;
        }

        final CrossSellsConfirmDialogFragment dialog = new CrossSellsConfirmDialogFragment(order, this, generalContext);
        dialog.setTitle(item.getConfirmTitle());
        dialog.setConfirmLines(item.getConfirmLines());
        dialog.setConfirmFields(item.getConfirmFields());
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form leaves the dialog open for correction. The fields are read
                // before dismiss and then passed to buy.
                if (dialog.validate()) {
                    List<Order.CrossSells.Item.Field> fields = dialog.getConfirmFields();
                    dialog.dismiss();
                    buy(item, fields);
                }
            }
        });
        try {
            dialog.show(getSupportFragmentManager(), "CrossSellsConfirm");
        } catch (IllegalStateException e) {
            // The state was already saved; the tap is dropped.
        }
    }

    /**
     * Orders the offer with the original order's cart and card; the new order's receipt follows.
     */
    private void buy(Order.CrossSells.Item item, List<Order.CrossSells.Item.Field> fields) {
        // The CVC is copied along with the cart and card, so the user enters no payment data
        // again. Fields are set only when a confirm dialog supplied them.
        NewUpsell upsell = new NewUpsell();
        upsell.setShoppingCart(order.getShoppingCart());
        upsell.setCreditCard(order.getCreditCard());
        upsell.setCvc(order.getCvc());
        upsell.setCossSells(item);
        if (fields != null) {
            upsell.setFields(fields);
        }

        startProgress();
        userService.postOrder(upsell).then(new DoneCallback<Order>() {
            @Override
            public void onDone(Order result) {
                trackingService.event("Nav", "CrossSells", "Success");
                // Same flag as in showReceipt, here set on the new order before it is routed.
                result.setProgTopUpShown(true);
                routerService.startReceiptActivity(CrossSellsActivity.this, result);
                finish();
            }
        }, errorService).always(new AlwaysCallback<Order, Throwable>() {
            @Override
            public void onAlways(Promise.State state, Order resolved, Throwable rejected) {
                stopProgress();
            }
        });
    }

    /**
     * Marking the order as shown makes the router open its receipt instead of this screen.
     */
    private void showReceipt() {
        order.setProgTopUpShown(true);
        routerService.startReceiptActivity(this, order);
        finish();
    }

    @Override
    public void onBackPressed() {
        showReceipt();
    }
}
