/*
 * Shows the card to be verified and hosts VerifyOptionsFragment, which asks this activity for the
 * card and reports the user's choice back to it. handleIntent takes the card, and optionally an
 * order, from the extras. loadData shows the card's logo and its last four digits. A chosen option
 * opens either the photo identification screen or the soft descriptor screen. The "no thanks" link
 * leaves the flow, going to the order's receipt or to home.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import javax.inject.Inject;

import com.vellevo.payments.android.util.Util;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.services.ContextService;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class VerifyCardActivity extends AbstractActivity implements VerifyOptionsFragment.VerifyOptionListener {

    @Inject
    ContextService contextService;

    private ImageView logo;
    private TextView numberTxt;
    private CreditCard creditCard;

    String photoPath;
    private Order order;
    /**
     * Marks a failed parse of the extras, so onCreate skips its own error and home redirect
     * because handleIntent has already started one.
     */
    private boolean intentFailed;

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home(){
        onBackPressed();
    }

    @Override
    protected String getActivityName(){
        return "VerifyCard";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_card);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        logo = (ImageView) findViewById(R.id.verify_card_cc_icon);
        numberTxt = (TextView) findViewById(R.id.verify_card_cc_number);
        TextView noThanks = (TextView) findViewById(R.id.verify_card_no_thanks);
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                cancel();
            }
        });

        handleIntent(getIntent());
        if (creditCard != null) {
            loadData();
        } else if (!intentFailed) {
            errorService.onError(R.string.error_msg);
            routerService.startHomeActivity(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent);
        // Unlike onCreate, a new intent without a card just keeps the current display.
        if (creditCard != null) {
            loadData();
        }
    }

    private void handleIntent(final Intent intent) {
        try {
            creditCard = preferencesService.fromJson(intent.getStringExtra(CreditCard.class.getName()), CreditCard.class);
            order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);

            if (order != null && creditCard == null) {
                // The card extra wins, and the order's card is only a fallback.
                creditCard = order.getCreditCard();
            }

        } catch (final Exception e) {
            intentFailed = true;
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(final Promise.State state, final Void aVoid, final Throwable throwable) {
                    routerService.startHomeActivity(VerifyCardActivity.this);
                }
            });
        }
    }

    private void loadData() {
        logo.setImageResource(Util.getImage(this, creditCard.toCard()));
        // The last four digits are wrapped in parentheses, so "4242" is shown as "(4242)".
        numberTxt.setText("(" + creditCard.getLast4() + ")");
    }

    @Override
    public CreditCard getCreditCard() {
        // VerifyOptionsFragment reads the card through this method when it starts, to decide which
        // options to show.
        return creditCard;
    }


    @Override
    public void onVerifyOptionSelected(int option) {
        // The cases match the constants in VerifyOptionsFragment. Any other value is a programming
        // error and throws.
        switch (option){
            case VerifyOptionsFragment.OPTION_PHOTO:
                // When an order exists it is passed on instead of the card, so the rest of the
                // flow keeps the order context.
                if (order != null) {
                    routerService.startIdentifyActivity(this, order);
                } else {
                    routerService.startIdentifyActivity(this, creditCard);
                }
                break;
            case VerifyOptionsFragment.OPTION_SOFT_DESCRIPTOR:
                if (order != null) {
                    routerService.startVerifyBySoftDescriptorActivity(this, order);
                } else {
                    routerService.startVerifyBySoftDescriptorActivity(this, creditCard);
                }
                break;
            default:
                throw new RuntimeException("Invalid verification option");
        }
    }


    private void cancel() {
        // The event is recorded before leaving. With an order the user goes to its receipt, and
        // without one, to home.
        trackingService.event("Nav", "Verify", "NoThanks");
        if (order != null) {
            routerService.startReceiptActivity(this, order);
        } else {
            routerService.startHomeActivity(this);
        }
    }
}
