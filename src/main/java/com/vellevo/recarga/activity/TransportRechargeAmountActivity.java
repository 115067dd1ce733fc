/*
 * Hosts the screen for the amount of a custom-amount product. It picks a money-based or trip-based
 * fragment from the launching intent. Up acts like Back.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.entities.TransportProduct;

public class TransportRechargeAmountActivity extends AbstractFragmentActivity {

    public static final String TRANSPORT_CARD = "TransportCard";
    public static final String TRANSPORT_PRODUCT = "TransportProduct";
    public static final String TYPE_MONEY = "AmountTypeMoney";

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
        // The card id defaults to 0 when the extra is missing.
        int transportCardId = getIntent().getIntExtra(TRANSPORT_CARD, 0);

        TransportProduct product = (TransportProduct) getIntent().getSerializableExtra(TRANSPORT_PRODUCT);

        // Only the presence of the TYPE_MONEY extra matters, not its value. Without it, the trips
        // fragment is used.
        return getIntent().hasExtra(TYPE_MONEY) ?
                TransportRechargeMoneyFragment.newInstance(transportCardId, product) :
                TransportRechargeTripsFragment.newInstance(transportCardId, product);
    }

    @Override
    protected void home() {
        onBackPressed();
    }

}
