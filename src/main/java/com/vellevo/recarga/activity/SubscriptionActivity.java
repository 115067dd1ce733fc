/*
 * Hosts SubscriptionProductFragment for a single subscription, read from a JSON string in the
 * intent. When the subscription cannot be read, the error is reported and the user is sent home.
 * The up button sets RESULT_OK and finishes the activity.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Subscription;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class SubscriptionActivity extends AbstractFragmentActivity {

    public static final String EDIT_ID =  SubscriptionActivity.class.getName() + ".EDIT_ID";

    /**
     * Holds the subscription parsed from the intent. It is null until parsing succeeds and stays
     * null after a failure.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        handleIntent(getIntent());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void home() {
        finishAndGoToSubscriptionsActivity();
    }

    @Override
    protected void onNewIntent(Intent intent){
      handleIntent(intent);
    }

    private void handleIntent(Intent intent){
        try {
            // The JSON is read from the extra whose key is the Subscription class's full name.
            subscription = preferencesService.fromJson(
                    intent.getStringExtra(Subscription.class.getName()), Subscription.class);
            if (subscription == null) {
                trackingService.error("subscription == null", getClass().getName());

                // A null result is tracked and then thrown, so it follows the same catch path as a
                // parse failure.
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (Exception e) {
            // Once the error has been handled, whatever the outcome, the user is routed to the
            // home activity.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    routerService.startHomeActivity(SubscriptionActivity.this);
                }
            });
        }
    }

    public Subscription getSubscription() {
        // Parsing is retried from the intent when the field is still null. After a failure this
        // reports the error again and returns null.
        if (subscription == null) handleIntent(getIntent());
        return subscription;
    }

    private void finishAndGoToSubscriptionsActivity() {
      // RESULT_OK is set before finish, so the calling activity receives it as the result.
      setResult(RESULT_OK);
      finish();
    }

    @Override
    protected Fragment getMainFragment() {
        return new SubscriptionProductFragment();
    }
}
