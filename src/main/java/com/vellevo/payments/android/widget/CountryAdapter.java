/*
 * ArrayAdapter of countries for a Spinner, with optional flag icons for a fixed set of country
 * codes. addCountriesWithLocaleCountries builds the list: countries passed in by the caller come
 * first in their given order, followed by sorted countries found in the device locales. getView
 * and getDropDownView build a new row on every call, so changing displayCountryFlag affects the
 * next rows built.
 */
package com.vellevo.payments.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellevo.payments.android.R;
import com.vellevo.payments.android.model.Country;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryAdapter extends ArrayAdapter<Country> {

    /**
     * Shared by all instances. Only these seven ISO codes get a flag; any other country shows its
     * name alone.
     */
    private static Map<String, Integer> FLAGS = new HashMap<>();

    static {
        FLAGS.put("AR", R.drawable.flag_new_ar);
        FLAGS.put("BR", R.drawable.flag_new_br);
        FLAGS.put("CL", R.drawable.flag_new_cl);
        FLAGS.put("CO", R.drawable.flag_new_co);
        FLAGS.put("ES", R.drawable.flag_new_es);
        FLAGS.put("MX", R.drawable.flag_new_mx);
        FLAGS.put("US", R.drawable.flag_new_us);
    }

    /**
     * True by default. Controls both the dropdown layout and whether flags are drawn.
     */
    private boolean displayCountryFlag = true;

    public CountryAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Adds the given countries first, followed by the countries of the available locales
     * whose codes aren't already known, sorted.
     */
    public void addCountriesWithLocaleCountries(List<Country> serverCountries) {
        // Keyed by code so that locales sharing a country, such as en_US and es_US, add that
        // country only once, and so that codes the caller already supplied are skipped.
        Map<String, Country> countries = new HashMap<>();
        for (Country country : serverCountries) {
            countries.put(country.getCode(), country);
        }

        List<Country> additionalCountries = new ArrayList<>();
        Locale[] all = Locale.getAvailableLocales();
        for (Locale locale : all) {
            // Locales with no display country, such as language-only locales, give an empty name
            // and are left out.
            if (!countries.containsKey(locale.getCountry())
                    && (locale.getDisplayCountry().length() > 0)) {
                Country country = new Country(locale.getCountry(), locale.getDisplayCountry());
                additionalCountries.add(country);
                countries.put(country.getCode(), country);
            }
        }
        // Uses Country's natural ordering, and only the locale-derived countries are sorted. The
        // caller's countries are then put in front unsorted.
        Collections.sort(additionalCountries);

        additionalCountries.addAll(0, serverCountries);

        addAllCountries(additionalCountries);
    }

    public void addAllCountries(Collection<Country> countries) {
        // ArrayAdapter.addAll exists from API 11, so older platforms add the countries one at a
        // time.
        if (Build.VERSION.SDK_INT < 11) {
            for (Country country : countries) {
                this.add(country);
            }
        } else {
            this.addAll(countries);
        }
    }

    public int getPosition(String code) {
        // Looks for the item equal to a probe Country with this code and an empty name, so whether
        // a match is found depends on how Country defines equality. Returns -1 when no item
        // matches.
        return this.getPosition(new Country(code, ""));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView row;
        if (displayCountryFlag) {
            row = (TextView) inflater.inflate(R.layout.country_spinner_dropdown_item, parent, false);
        } else {
            row = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        Country country = getItem(position);
        row.setText(country.getName());
        if (displayCountryFlag && FLAGS.containsKey(country.getCode())) {
            Drawable left = getContext().getResources().getDrawable(FLAGS.get(country.getCode()));
            // setCompoundDrawables draws nothing for a drawable without bounds, so a drawable with
            // empty bounds is given its intrinsic size first.
            if (left.getBounds().isEmpty()) {
                left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
            }
            row.setCompoundDrawables(left, null, null, null);
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView row = (TextView) inflater.inflate(R.layout.country_spinner_item, parent, false);
        Country country = getItem(position);
        // The closed spinner shows either the flag alone, for a code in FLAGS with flags enabled,
        // or the name alone. It never shows both, unlike the dropdown rows, which always show the
        // name.
        if (displayCountryFlag && FLAGS.containsKey(country.getCode())) {
            Drawable left = getContext().getResources().getDrawable(FLAGS.get(country.getCode()));
            if (left.getBounds().isEmpty()) {
                left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
            }
            row.setCompoundDrawables(left, null, null, null);
        } else {
            row.setText(country.getName());
        }
        return row;
    }

    public boolean isDisplayCountryFlag() {
        return displayCountryFlag;
    }

    public void setDisplayCountryFlag(boolean displayCountryFlag) {
        this.displayCountryFlag = displayCountryFlag;
    }
}
