/*
 * Lists the countries from the CountriesFactory singleton and sends the tapped one on to
 * ChooseCityActivity, which is started for a result. The country's code travels as the
 * EXTRA_COUNTRY_CODE string extra. When the city screen returns RESULT_OK, this activity forwards
 * that result code and data to its own caller unchanged and closes. So the caller receives the
 * city choice directly. Any other result leaves the country list on screen.
 */
package com.ixdelio.android.lib;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixdelio.android.lib.entities.CountriesFactory;
import com.ixdelio.android.lib.services.PreferencesService;
import com.vellevo.payments.android.model.Country;

public class ChooseCountryActivity extends AbstractActivity {

	/**
	 * Key under which the chosen country's code is put on the intent for ChooseCityActivity.
	 */
	public static final String EXTRA_COUNTRY_CODE = "com.ixdelio.lib.android.COUNTRY_CODE";

	/**
	 * Request code for the city screen; onActivityResult reacts only to this value.
	 */
	private static final int CHOOSE_CITY = 0;

	@javax.inject.Inject
	PreferencesService preferencesService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setupActionBar();

		final ListView listview = (ListView) findViewById(android.R.id.list);
		final ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this,
				android.R.layout.simple_list_item_1, CountriesFactory.getInstance()
						.getCountries());

		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is backed by the same list shown in the ListView, so the position
				// maps straight to the tapped Country.
				Country salt = adapter.getItem(position);

				Intent intent = new Intent(ChooseCountryActivity.this, ChooseCityActivity.class);
				intent.putExtra(ChooseCountryActivity.EXTRA_COUNTRY_CODE, salt.getCode());
				startActivityForResult(intent, CHOOSE_CITY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed city choice does nothing, so the user can pick another country.
		if (requestCode == CHOOSE_CITY && resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected void home() {
		finish();
	}

	/**
	 * Set up the action bar.
	 */
	private void setupActionBar() {
		try {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// The up arrow is hidden on this screen; home() still closes it if invoked.
				actionBar.setDisplayHomeAsUpEnabled(false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				}
			}

		} catch (NullPointerException ex) {}
	}

	@Override
	protected String getActivityName() {
		return "ChooseCountry";
	}

}
