/*
 * Hosts MyCardsFragment with an up button in the action bar, and copies the intent's VERIFY_CARDS
 * flag into the fragment's arguments. Up is handled as back.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MyCardsActivity extends AbstractFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        Fragment mainFragment;
        MyCardsFragment myCardsFragment = new MyCardsFragment();

        if (getIntent() != null) {
            Bundle args = getFragmentArguments(myCardsFragment);
            // A missing extra reads as false, so the fragment shows the normal card list.
            boolean verifyCards = getIntent().getBooleanExtra(MyCardsFragment.VERIFY_CARDS, false);
            args.putBoolean(MyCardsFragment.VERIFY_CARDS, verifyCards);
            myCardsFragment.setArguments(args);
        }
        mainFragment = myCardsFragment;

        return mainFragment;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void home() {
        // Up acts as back, returning to whichever screen opened this one rather than to a fixed
        // parent.
        onBackPressed();
    }
}
