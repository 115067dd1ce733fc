package com.vellevo.payments.android.service;

import com.vellevo.payments.android.model.Country;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.model.State;

import java.util.List;

import org.jdeferred.Promise;

/**
 * Countries, states and postal-code lookups for the address step of a new card.
 */
public interface LocationService {

    /**
     * @return the code of the user's current country.
     */
    String getCountryCode();

    /**
     * @return the countries a card holder can choose from; callers may change the list.
     */
    Promise<List<Country>, Throwable, Void> getCounties();

    Promise<List<State>, Throwable, Void> getStates(String countryCode);

    /**
     * Resolves with the street, neighborhood, city and state of a postal code, or with null when
     * the code is unknown.
     */
    Promise<Person, Throwable, Void> getLocation(String countryCode, String zipCode);
}
