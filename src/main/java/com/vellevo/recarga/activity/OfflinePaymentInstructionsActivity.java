/*
 * Hosts OfflinePaymentInstructionsFragment, defines the keys for its intent extras, and maps Up to
 * the back button.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class OfflinePaymentInstructionsActivity extends AbstractFragmentActivity {

    public static final String EXTRA_ENTITY = "OfflineInstructionsActivity.entity";
    public static final String EXTRA_DEFAULT_BACK = "OfflineInstructionsActivity.defaultBack";
    public static final String EXTRA_IS_NEW = "OfflineInstructionsActivity.isNew";
    public static final String EXTRA_REVIEW_ONLY = "OfflineInstructionsActivity.isReviewOnly";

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
        return new OfflinePaymentInstructionsFragment();
    }

    @Override
    @TargetApi(8)
    protected void home() {
        onBackPressed();
    }

    /**
     * Because && binds tighter than ||, default back happens when reviewOnly is true, or when
     * defaultBack is true and the fromNotification flag is false. Every other case, including a
     * null intent, starts home. Example: defaultBack true, fromNotification true and reviewOnly
     * false goes home.
     */
    @Override
    public void onBackPressed() {
        // Default back only for review, or when requested and not opened from a notification;
        // otherwise go to the home screen
        if (getIntent() != null && (
                getIntent().getBooleanExtra(EXTRA_DEFAULT_BACK, false) && !getIntent().getBooleanExtra("NotificationService.fromNotification", false) ||
                        getIntent().getBooleanExtra(EXTRA_REVIEW_ONLY, false))) {
            super.onBackPressed();
        } else {
            routerService.startHomeActivity(this);
        }
    }
}
