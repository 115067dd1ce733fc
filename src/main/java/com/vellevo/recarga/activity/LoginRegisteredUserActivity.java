/*
 * Login activity for a user with a known earlier profile. It shows LoginRegisteredUserFragment and
 * hands it the profile read as JSON from the launch intent, keyed by the Profile class name. The
 * profile is parsed lazily on the first getProfile call. If parsing throws or yields null, the
 * error is reported and the user is sent back to the plain LoginActivity.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.PreRegisteredProfile;

import org.jdeferred.Promise;
import org.jdeferred.AlwaysCallback;

public class LoginRegisteredUserActivity extends LoginActivity {

    private PreRegisteredProfile.Profile profile;

    @Override
    protected Fragment getMainFragment() {
        return new LoginRegisteredUserFragment();
    }

    public PreRegisteredProfile.Profile getProfile() {
        // Parsing happens only while the profile is still null, so a failed parse returns null and
        // is tried again on the next call.
        if (profile == null) {
            handleIntent(getIntent());
        }
        return profile;
    }

    private void handleIntent(Intent intent) {
        try {
            profile = preferencesService.fromJson(
                    intent.getStringExtra(PreRegisteredProfile.Profile.class.getName()),
                    PreRegisteredProfile.Profile.class
            );
            if (profile == null) {
                trackingService.error("profile == null", getClass().getName());
                throw new Exception(getString(R.string.error_msg));
            }
        } catch (Exception exception) {
            // The always callback runs whether the error promise resolves or rejects, so the
            // redirect to LoginActivity and finish happen in both cases.
            errorService.onError(exception).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    // Back to login activity
                    startActivity(new Intent(LoginRegisteredUserActivity.this, LoginActivity.class));
                    finish();
                }
            });
        }
    }

}
