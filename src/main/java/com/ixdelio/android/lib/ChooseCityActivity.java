/*
 * Lists the cities of the country passed in the intent. When a city is tapped, it records a
 * tracking event, stores the country and city through the data service, and finishes with
 * RESULT_OK. Without a country code it reports an error and leaves through home(), which goes
 * back.
 */
package com.ixdelio.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixdelio.android.lib.entities.CitiesFactory;
import com.ixdelio.android.lib.entities.City;
import com.ixdelio.android.lib.services.DataService;

import org.jdeferred.Promise;

public class ChooseCityActivity extends AbstractActivity {

    public static final String TRACKING_CATEGORY = "AppChooseCity";
    public static final String TRACKING_LABEL_CHANGE_CITY = "ChangeCity";
    private String countryCode;

    @javax.inject.Inject
    DataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupActionBar();
        final ListView listView = (ListView) findViewById(android.R.id.list);

        // When this extra is missing, no adapter is set, the list stays empty and the error path
        // below runs.
        countryCode = getIntent().getStringExtra("com.ixdelio.lib.android.COUNTRY_CODE");

        if (countryCode != null) {
            // Construct the adapter.
            final ArrayAdapter mAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_list_item_1,
                    CitiesFactory.getInstance().getCitiesForCountry(countryCode));
            listView.setAdapter(mAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    // Example: a tap on the third row takes the city at position 2, in the order
                    // the factory returned the cities.
                    onCitySelected((City) mAdapter.getItem(position));
                }
            });
        } else {
            trackingService.error("countryCode == null", getClass().getName());
            // home() runs once the error promise settles, whether it resolves or rejects, so the
            // activity leaves after the error is handled.
            errorService.onError(new Exception(getString(R.string.error_msg))).always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {

                @Override
                public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                    home();
                }
            });
        }
    }

    public void onCitySelected(City selectedCity) {
        // Example: country code "AR" and city id 5 give the event value "AR/5".
        trackingService.event(TRACKING_CATEGORY, TRACKING_LABEL_CHANGE_CITY,
                String.format("%s/%d", countryCode, selectedCity.getId()));
        saveCountryAndCityPreferences(selectedCity);
        // The result is set before finish so the caller receives it. Leaving by back or by the up
        // arrow skips this and finishes with the default canceled result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Does nothing when no action bar is installed. The up arrow it enables is handled by the base
     * class as back navigation.
     */
    private void setupActionBar() {
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (NullPointerException e) {
        }
    }

    private void saveCountryAndCityPreferences(City selectedCity) {
        dataService.setCountryAndCity(countryCode, selectedCity);
    }

    @Override
    protected String getActivityName() {
        // Name that the base class reports to the tracking service on every start and stop.
        return "ChooseCity";
    }

}
