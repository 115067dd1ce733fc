/*
 * Hosts one phone-verification fragment, chosen from the launching intent's mode extra, and turns
 * on the action bar's up arrow, which then acts like the back key.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class VerifyPhoneActivity extends AbstractFragmentActivity {
    public static String EXTRA_MODE = VerifyPhoneActivity.class.getName() + ".EXTRA_MODE";
    public static String MODE_RECARGA_BONUS = "MODE_RECARGA_BONUS";
    public static String MODE_VERIFY_SETTINGS = "MODE_VERIFY_SETTINGS";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * An absent or unknown mode falls through to the plain VerifyPhoneFragment. The bonus mode
     * must match exactly, while the settings mode is compared ignoring case.
     */
    @Override
    protected Fragment getMainFragment() {
        String mode = getIntent().getStringExtra(EXTRA_MODE);

        if (MODE_RECARGA_BONUS.equals(mode)) {
            return new RecargaBonusVerifyPhoneFragment();
        } else if (MODE_VERIFY_SETTINGS.equalsIgnoreCase(mode)){
            return new SettingsVerifyPhoneFragment();
        }else {
            return new VerifyPhoneFragment();
        }
    }

    /**
     * The up arrow enabled in onCreate arrives here and is routed to the normal back handling.
     */
    @Override
    protected void home() {
        onBackPressed();
    }

}
