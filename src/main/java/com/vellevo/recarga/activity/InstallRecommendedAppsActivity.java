/*
 * Hosts InstallRecommendedAppsFragment and keeps the free-top-up progress parsed from the JSON
 * extra of the launching intent. handleIntent runs before the fragment is built, and again on
 * restart and on each new intent. A missing or unparsable progress is reported, and then the user
 * is sent home.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.FreeTopupProgress;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class InstallRecommendedAppsActivity extends AbstractFragmentActivity {

    private FreeTopupProgress freeTopupProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        // This must run first, because the fragment only gets arguments when the progress parsed;
        // those arguments carry the progress as JSON under the class-name key, plus the source
        // extra.
        handleIntent(getIntent());

        Fragment fragment = new InstallRecommendedAppsFragment();

        if(freeTopupProgress != null){
            Bundle bundle = new Bundle();
            bundle.putSerializable(FreeTopupProgress.class.getName(), preferencesService.toJson(freeTopupProgress));
            bundle.putString(InstallRecommendedAppsFragment.ARGUMENT_SOURCE, getIntent().getStringExtra(InstallRecommendedAppsFragment.ARGUMENT_SOURCE));
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the fragment's reload, see this intent
        // rather than the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        try {
            // A missing or malformed extra reaches the catch block, either by throwing here or
            // through the null check below.
            freeTopupProgress = preferencesService.fromJson(intent.getStringExtra(FreeTopupProgress.class.getName()), FreeTopupProgress.class);

            if(freeTopupProgress == null){
                trackingService.error("freeTopupProgress == null", getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }

        } catch (Exception e) {
            // The home screen is started once error handling settles, whether it resolved or
            // rejected.
            errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                    routerService.startHomeActivity(InstallRecommendedAppsActivity.this);
                }
            });
        }
    }

}
