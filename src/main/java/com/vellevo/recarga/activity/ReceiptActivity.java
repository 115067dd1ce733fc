/*
 * Shows a receipt for one order read from the intent as JSON; if the extra is missing or parses to
 * null, it reports an error and goes home once that report settles. Back and home both clear the
 * intent data before the inherited home runs.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class ReceiptActivity extends AbstractFragmentActivity {

    private Order order;

    @Override
    public void onBackPressed() {
        // Back behaves like home rather than a plain finish.
        home();
    }

    @Override
    protected void home() {
        getIntent().setData(null);
        super.home();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is called, so getIntent() returns this intent, and getOrder and onRestart
        // fall back to this one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            // The key is the Order class's full name, the same key setOrder writes, so an order
            // set earlier survives a later re-read.
            order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);

            if (order == null) {
                trackingService.error("order == null", getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (Exception e) {
            // always runs whether the error promise resolves or rejects, so the user lands home in
            // both cases.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                    routerService.startHomeActivity(ReceiptActivity.this);
                }
            });
        }
    }

    public Order getOrder() {
        // Re-parses the intent only when no order is held; after a failed parse it returns null
        // while the error flow runs.
        if (order == null) {
            handleIntent(getIntent());
        }
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
        getIntent().putExtra(Order.class.getName(), preferencesService.toJson(order));
    }

    @Override
    protected Fragment getMainFragment() {
        return new ReceiptFragment();
    }
}
