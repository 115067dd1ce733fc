/*
 * Hosts the free top-up receipt screen. It decodes a FreeTopupReceipt from JSON in the intent
 * extra named after that class and hands it to its fragment through getFreeTopupReceipt. The
 * receipt is re-read on restart and on each new intent; a decoding failure or a null result is
 * reported, and the user is then sent home. Back always goes home.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.FreeTopupReceipt;

import org.jdeferred.Promise;

public class FreeTopupReceiptActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new FreeTopupReceiptFragment();
    }

    @Override
    public void onBackPressed() {
        home();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Replacing the stored intent lets later getIntent calls, such as the lazy read in
        // getFreeTopupReceipt, see the new receipt.
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    private FreeTopupReceipt freeTopupReceipt;

    public void handleIntent(Intent intent) {
        try {
            // A missing extra, unparsable JSON and a null result all end up in the catch below.
            freeTopupReceipt = preferencesService.fromJson(intent.getStringExtra(FreeTopupReceipt.class.getName()), FreeTopupReceipt.class);
            if (freeTopupReceipt == null) {
                trackingService.error("freeTopupReceipt == null", getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (Exception e) {
            // Home is started once error handling settles, whether it resolved or rejected.
            errorService.onError(e).always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                    routerService.startHomeActivity(FreeTopupReceiptActivity.this);
                }
            });
        }
    }

    public FreeTopupReceipt getFreeTopupReceipt() {
        // onCreate never reads the intent, so the first call here, normally from the fragment's
        // onAttach, is where the receipt is decoded.
        if (freeTopupReceipt == null) {
            handleIntent(getIntent());
        }
        return freeTopupReceipt;
    }
}
