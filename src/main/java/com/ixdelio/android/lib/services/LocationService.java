/*
 * Answers location lookups: country lists and states come from local factories as already-settled
 * promises, while Brazilian postal codes are resolved over the network through the inherited
 * getObjects and mapped into a Person. getLocation wraps the network promise in its own deferred
 * so that a 404 becomes a null result instead of a failure. The injected preferencesService field
 * supplies the current country for both getCountryCode and the request URL, so it must be set
 * before either runs.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixdelio.android.lib.entities.CountriesFactory;
import com.ixdelio.android.lib.entities.Location;
import com.ixdelio.android.lib.entities.StatesFactory;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.google.gson.reflect.TypeToken;
import com.vellevo.payments.android.model.Country;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.model.State;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@Singleton
public class LocationService extends AbstractService implements com.vellevo.payments.android.service.LocationService {
    /**
     * Gson type token telling the response parser to build a Location.
     */
    static private Type LOCATION_TYPE = new TypeToken<Location>() {
    }.getType();
    /**
     * Cache age for postal code lookups: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product
     * fits in an int before it is widened to long.
     */
    static private long LOCATION_MAX_AGE = 1000 * 60 * 60 * 24;
    static private Type STATES_TYPE = new TypeToken<List<State>>() {
    }.getType();
    /**
     * The same one-day span, paired with STATES_TYPE.
     */
    static private long STATES_MAX_AGE = 1000 * 60 * 60 * 24;
    @Inject
    PreferencesService preferencesService;

    @Inject
    public LocationService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService, TrackingService trackingService, PreferencesService preferencesService, UiLifecycleHelper loadingIndicator) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, loadingIndicator);
    }

    @Override
    public String getCountryCode() {
        return preferencesService.getCurrentCountry().getCode();
    }

    /**
     * The factory list is copied into a new ArrayList, so a caller changing the result leaves the
     * factory's list alone; the promise is resolved before it is returned, so done callbacks
     * attached later fire at once.
     */
    @Override
    public Promise<List<Country>, Throwable, Void> getCounties() {
        ArrayList<Country> countries = new ArrayList<>(CountriesFactory.getInstance().getCountries());
        return new DeferredObject<List<Country>, Throwable, Void>().resolve(countries);
    }

    @Override
    public Promise<List<State>, Throwable, Void> getStates(String countryCode) {
        // Runs synchronously: an IllegalArgumentException from the factory becomes a rejection,
        // while any other exception escapes to the caller.
        DeferredObject<List<State>, Throwable, Void> deferred = new DeferredObject<>();
        try {
            deferred.resolve(StatesFactory.getInstance().getStatesForCountry(countryCode));
        } catch (IllegalArgumentException e) {
            deferred.reject(e);
        }
        return deferred;

    }

    @Override
    public Promise<Person, Throwable, Void> getLocation(String countryCode, String zipCode) {
        final DeferredObject<Person, Throwable, Void> deferred = new DeferredObject<>();
        // Only "BR" triggers a lookup; any other country resolves at once with an empty Person,
        // and a null countryCode throws here.
        if (countryCode.equals("BR")) {
            getLocationAddress(countryCode, zipCode).then(new DoneCallback<Location>() {
                @Override
                public void onDone(Location location) {
                    if (location != null) {
                        Person person = new Person();
                        person.setStreet(location.getStreet());
                        person.setNeighborhood(location.getNeighborhood());
                        person.setCity(location.getCity());
                        // The Person stores the state's name as a string, not the State object.
                        person.setState(location.getState().getName());
                        deferred.resolve(person);
                    } else {
                        // A null Location resolves to null, the same outcome as a 404 below.
                        deferred.resolve(null);
                    }
                }
            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable error) {
                    // A 404 response is treated as no match and resolves to null; for example,
                    // status 500, or an error with no network response, rejects with the original
                    // Throwable instead.
                    if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null && ((VolleyError) error).networkResponse.statusCode == 404) {
                        deferred.resolve(null);
                    } else {
                        deferred.reject(error);
                    }

                }
            });
        } else {
            deferred.resolve(new Person());
        }
        return deferred;
    }

    private Promise<Location, Throwable, Void> getLocationAddress(String countryCode, String postalCode) {
        // The base URL follows the country stored in preferences, while the path uses the
        // countryCode argument; for example, BR and 12345678 give .../locations/BR/12345678.
        return getObjects(apiRouter.getBaseUrl(false, preferencesService.getCurrentCountry().getCode()) + String.format("/locations/%s/%s", countryCode, postalCode), LOCATION_MAX_AGE, LOCATION_TYPE);
    }
}
