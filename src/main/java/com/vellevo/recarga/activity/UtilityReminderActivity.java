/*
 * Hosts either the reminder edit screen or the reminder list, chosen from the launching intent's
 * extras, and turns on the action bar's up arrow when an action bar exists. The extras named here
 * are read again by the edit fragment, which loads a reminder or an order's company from them.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.entities.UtilityReminder;

public class UtilityReminderActivity extends AbstractFragmentActivity {

    public static String EXTRA_ORDERID = "UtilityReminderActivity.EXTRA_ORDERID";
    /**
     * Passed as a string; the edit fragment looks the reminder up only when the value is all
     * digits.
     */
    public static String EXTRA_REMINDERID = "UtilityReminderActivity.EXTRA_REMINDERID";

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
        // Any of the extras selects the edit screen; with none present, the reminder list is shown
        // instead.
        return isEditReminder() ? new UtilityReminderEditFragment() : new UtilityRemindersListFragment();
    }

    private boolean isEditReminder() {
        return getIntent().getStringExtra(EXTRA_REMINDERID) != null || getIntent().getStringExtra(EXTRA_ORDERID) != null ||
            getIntent().hasExtra(UtilityReminder.class.getName());
    }

    @Override
    protected void home() {
        // Handled as a back press, so a pushed edit fragment is popped before the activity itself
        // closes.
        onBackPressed();
    }
}
