/*
 * Hosts TransportProductsFragment and hands it the product list from the launching intent. Up acts
 * like Back.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.vellevo.recarga.entities.TransportProductsList;

public class TransportRechargeActivity extends AbstractFragmentActivity {

    /**
     * Intent extra key for the serialized TransportProductsList.
     */
    public static final String PRODUCTS_LIST = "productsList";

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
        // If the extra is missing, null is passed on and the fragment shows its error.
        TransportProductsList products = (TransportProductsList) getIntent().getSerializableExtra(PRODUCTS_LIST);
        return TransportProductsFragment.newInstance(products);
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}
