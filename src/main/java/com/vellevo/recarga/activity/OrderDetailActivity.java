/*
 * Hosts an OrderDetailFragment for one order, which it reads from a JSON extra in the current
 * intent. The order is parsed again in onCreate, onRestart and onNewIntent, and getOrder parses on
 * demand while the field is null. When the extra is missing or cannot be parsed, the error is
 * reported and the home screen is opened.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;

import org.jdeferred.Promise;

public class OrderDetailActivity extends AbstractFragmentActivity {

    private Order order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Parses the order from the launching intent.
        handleIntent(getIntent());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Parses the current intent again when the activity returns from being stopped.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is called, so getIntent() returns this intent, and getOrder and onRestart
        // read this one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        try {
            String json = intent.getStringExtra(Order.class.getName());
            order = preferencesService.fromJson(json, Order.class);

            // A null result is turned into an exception so missing and unparsable data share one
            // error path.
            if (order == null) {
                trackingService.error("order == null", this.getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (Exception e) {
            errorService.onError(e).always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    // Runs whether the error handling resolves or rejects.
                    routerService.startHomeActivity(OrderDetailActivity.this);
                }
            });
        }
    }

    public Order getOrder() {
        // Lets the fragment read the order even if it asks before handleIntent has stored one.
        if (order == null) {
            handleIntent(getIntent());
        }
        return order;
    }

    @Override
    protected Fragment getMainFragment() {
        // A new fragment on each call; it gets the order through getOrder.
        return new OrderDetailFragment();
    }

    @Override
    protected void home() {
        // The home action behaves like the back button.
        onBackPressed();
    }
}
