/*
 * Reads a NewShoppingCart and a CreditRequest from the intent as JSON and shows who asks, how
 * much, and for which number. Accepting posts the cart through the user service and opens the
 * shopping cart screen with the cart the server returns. Declining sends no request. A progress
 * indicator covers the post and is stopped whether the post succeeds or fails.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditRequest;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ShoppingCart;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

/**
 * The payer's side of a credit request (deep link /cart?planId&amp;phone&amp;creditRequest). It shows
 * who asks for how much and, on accept, posts the prepared cart and opens it.
 */
public class ResponseCreditRequestActivity extends AbstractActivity {

    /**
     * This is kept as a field because accept posts it later.
     */
    private NewShoppingCart newShoppingCart;

    @Override
    protected String getActivityName() {
        return "ResponseCreditRequest";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_response_credit_request);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both extras are keyed by their class names, so the sender must use the same keys.
        newShoppingCart = preferencesService.fromJson(getIntent().getStringExtra(NewShoppingCart.class.getName()), NewShoppingCart.class);
        CreditRequest creditRequest = preferencesService.fromJson(getIntent().getStringExtra(CreditRequest.class.getName()), CreditRequest.class);
        // When either extra is null, the method returns early so the views below never read a null
        // object.
        if (newShoppingCart == null || creditRequest == null) {
            routerService.startHomeActivity(this);
            // The activity finishes, so Back does not return to an empty screen.
            finish();
            return;
        }

        ((TextView) findViewById(R.id.response_credit_request_title)).setText(creditRequest.getTitle());
        ((TextView) findViewById(R.id.response_credit_request_amount)).setText(creditRequest.getAmount());
        ((TextView) findViewById(R.id.response_credit_request_phone)).setText(newShoppingCart.getCellNumber());

        findViewById(R.id.response_credit_request_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        findViewById(R.id.response_credit_request_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingService.event("Nav", "ResponseCreditRequest", "Decline");
                // Declining only tracks the event and calls home(); the cart is never posted.
                home();
            }
        });
    }

    private void accept() {
        trackingService.event("Nav", "ResponseCreditRequest", "Accept");
        startProgress();
        userService.postShoppingCart(newShoppingCart).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart result) {
                routerService.startShoppingCartActivity(ResponseCreditRequestActivity.this, result);
                // The activity finishes, so Back from the cart does not reopen the request.
                finish();
            }
        }, errorService).always(new AlwaysCallback<ShoppingCart, Throwable>() {
            @Override
            public void onAlways(Promise.State state, ShoppingCart resolved, Throwable rejected) {
                stopProgress();
            }
        });
    }
}
