/*
 * Hosts UtilityConfirmationFragment and holds the UtilityInfo decoded from a JSON string extra
 * keyed by UtilityInfo's class name. handleIntent parses it on restart, on each new intent, and
 * lazily from getUtilityInfo. When the extra yields null or parsing throws, the error goes to
 * errorService, and the user is sent to the home activity once that promise settles.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.UtilityInfo;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class UtilityConfirmationActivity extends AbstractFragmentActivity {
    /**
     * Stays null until a successful parse; a failed parse leaves any previous value in place.
     */
    private UtilityInfo utilityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new UtilityConfirmationFragment();
    }

    @Override
    protected void home() {
        onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() is replaced here, so later calls from onRestart or getUtilityInfo read this
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(final Intent intent) {
        try {
            // Any exception from reading or parsing the extra lands in the catch below.
            utilityInfo = preferencesService.fromJson(intent.getStringExtra(UtilityInfo.class.getName()), UtilityInfo.class);
            if (utilityInfo == null) {
                trackingService.error("utilityInfo == null", getClass().getName());
                // Throwing here sends the null case down the same path as a parse failure, with
                // the extra tracking error recorded first.
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (final Exception e) {
            errorService.onError(e).always(
                    new AlwaysCallback<Void, Throwable>() {
                        @Override
                        public void onAlways(Promise.State state, Void aVoid, Throwable error) {
                            // Runs whatever state the error promise ends in, so a bad intent
                            // always leads back to home.
                            routerService.startHomeActivity(UtilityConfirmationActivity.this);
                        }
                    });
        }
    }

    public UtilityInfo getUtilityInfo() {
        // Parses on demand, because the fragment calls this from onAttach, which can come before
        // any other parse. After a failure it still returns null, with the redirect already
        // scheduled.
        if(utilityInfo == null) {
            handleIntent(getIntent());
        }
        return utilityInfo;
    }
}
