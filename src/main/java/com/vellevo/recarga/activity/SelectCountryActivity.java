/*
 * Loads the country list from contextService and shows it in a RecyclerView, passing the stored
 * country code along to the adapter. Until the list arrives, the view has no adapter; a failed
 * load goes to errorService.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import javax.inject.Inject;

import com.vellevo.payments.android.model.Country;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.widget.CountriesAdapter;

import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * The user's country (Settings, country row). CountriesAdapter saves a tapped country itself.
 */
public class SelectCountryActivity extends AbstractActivity {

    @Inject
    ContextService contextService;

    @Override
    protected String getActivityName() {
        return "SelectCountry";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The generic RecyclerView layout is reused, so the title is set on the action bar
        // instead.
        setContentView(R.layout.fragment_generic_recyclerview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.select_country_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        contextService.getCounties().then(new DoneCallback<List<Country>>() {
            @Override
            public void onDone(List<Country> countries) {
                // An answer that arrives after the activity started finishing builds no adapter.
                if (!isFinishing()) {
                    recyclerView.setAdapter(new CountriesAdapter(SelectCountryActivity.this, countries,
                            preferencesService.getCountryCode()));
                }
            }
        }, errorService);
    }

    @Override
    protected void home() {
        // Up acts like Back, returning to whichever screen opened this one.
        onBackPressed();
    }
}
