/*
 * Hosts PhoneRetryFragment and holds the shopping cart and error it was started with. Both arrive
 * as JSON strings in intent extras keyed by their class names and are parsed through
 * preferencesService.fromJson. handleIntent loads both on create, restart and new intent. Each
 * getter parses only while its field is null, so later calls return the cached object. If parsing
 * fails, or the cart comes back null, the error goes to errorService and the home screen is
 * started once that report completes.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Error;
import com.vellevo.recarga.entities.NewShoppingCart;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class PhoneRetryActivity extends AbstractFragmentActivity {

    private NewShoppingCart newShoppingCart;
    private Error error;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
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
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        this.newShoppingCart = getNewShoppingCart();
        this.error = getError();
    }

    public NewShoppingCart getNewShoppingCart() {
        if (this.newShoppingCart == null) {
            try {
                String filtersStr = getIntent().getStringExtra(NewShoppingCart.class.getName());
                this.newShoppingCart = this.preferencesService.fromJson(filtersStr, NewShoppingCart.class);

                // A missing cart counts as an error: it is tracked, then thrown so the catch
                // reports it and starts home; the field stays null, so the next call parses again.
                if (this.newShoppingCart == null) {
                    trackingService.error("newShoppingCart == null", getClass().getName());
                    throw new Exception(getString(R.string.error_msg));
                }
            } catch (Exception e) {
                this.errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                        // always runs whether the error report resolves or rejects, so the home
                        // screen is started either way.
                        PhoneRetryActivity.this.routerService.startHomeActivity(PhoneRetryActivity.this);
                    }
                });
            }
        }

        return this.newShoppingCart;
    }

    public Error getError() {
        // Unlike the cart, a null error after parsing is accepted and returned as null; only a
        // thrown exception sends the user home.
        if (this.error == null) {
            try {
                String errorString = getIntent().getStringExtra(Error.class.getName());
                this.error = this.preferencesService.fromJson(errorString, Error.class);
            } catch (Exception e) {
                this.errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                        PhoneRetryActivity.this.routerService.startHomeActivity(PhoneRetryActivity.this);
                    }
                });
            }
        }

        return this.error;
    }

    @Override
    protected Fragment getMainFragment() {
        return new PhoneRetryFragment();
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}
