/*
 * Keeps one shared instance holding a fixed list of four countries, built on first use and reused
 * after that. It offers a lookup by code and BR as the default code.
 */
package com.ixdelio.android.lib.entities;

import com.vellevo.payments.android.model.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton with the countries CitiesFactory covers.
 */
public class CountriesFactory {
    private static final String DEFAULT_COUNTRY_CODE = "BR";

    private static CountriesFactory instance;

    private List<Country> countries;

    public static CountriesFactory getInstance() {
        if (instance == null) {
            instance = new CountriesFactory();
        }
        return instance;
    }

    public List<Country> getCountries() {
        // Built once; later calls return the same list object, so a caller that changes it changes
        // it for every caller.
        if (countries == null) {
            countries = new ArrayList<Country>();
            countries.add(new Country("AR", "Argentina"));
            countries.add(new Country("BR", "Brasil"));
            countries.add(new Country("CO", "Colombia"));
            countries.add(new Country("MX", "México"));
        }
        return countries;
    }

    public String getDefaultCountryCode() {
        return DEFAULT_COUNTRY_CODE;
    }

    /**
     * Null for a code not in the list.
     */
    public Country getCountry(String code) {
        for (Country country : getCountries()) {
            // Calls equals on each country's code, so a null or unknown code falls through to null
            // instead of throwing.
            if (country.getCode().equals(code)) {
                return country;
            }
        }
        return null;
    }
}
