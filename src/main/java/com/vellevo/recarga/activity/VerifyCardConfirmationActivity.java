/*
 * Shows the success screen after a card has been verified and decides where the user goes next.
 * handleIntent reads the card, and optionally an order, from the extras, falling back to the
 * order's card. The next button sends an order-based flow on to the receipt and a card-only flow
 * to the card details screen.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.services.ContextService;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class VerifyCardConfirmationActivity extends AbstractActivity {

    @Inject
    ContextService contextService;

    private CreditCard creditCard;

    private Order order;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home(){
        onBackPressed();
    }

    @Override
    protected String getActivityName(){
        return "VerifyCardConfirmation";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_card_confirmation);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Extras are read before the button is wired, so next sees the current card and order.
        handleIntent(getIntent());

        findViewById(R.id.confirmated_card_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                next();
            }
        });
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        try {
            // The card extra takes priority over the card inside the order.
            creditCard = preferencesService.fromJson(intent.getStringExtra(CreditCard.class.getName()), CreditCard.class);
            order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);

            if (order != null && creditCard == null) {
                creditCard = order.getCreditCard();
            }

        } catch (final Exception e) {
            // Navigation home is attached to always, so it fires once the error handling settles,
            // whatever its outcome.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(final Promise.State state, final Void aVoid, final Throwable throwable) {
                    routerService.startHomeActivity(VerifyCardConfirmationActivity.this);
                }
            });
        }
    }

    private void next(){
        if (order != null) {
            // The order is recorded as identified in preferences before its receipt is opened.
            preferencesService.setIdentificated(order);
            routerService.startReceiptActivity(this, order);
        } else {
            // Without an order, the card's own screen is opened with the card and the flag set to
            // true.
            routerService.startMyCreditCardActivity(this, creditCard, true);
        }
    }
}
