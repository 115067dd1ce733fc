/*
 * Builds each request URL from baseUri and a country code or shop id, then hands it to the
 * inherited getObjects with the one-hour MAX_AGE and a Gson type. The results come back as
 * promises, and jdeferred filters and pipes reshape them into single fields. The overloads without
 * a country read it from PreferencesService on every call, so a country stored later takes effect
 * on the next request without rebuilding this singleton. getProviderFromSim chains two lookups:
 * the general context supplies operator mappings, then the provider list for the same country is
 * searched. The only state held here is the ISO country map, built on first use.
 */
package com.vellevo.recarga.services;

import android.content.Context;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.android.volley.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.ixdelio.android.lib.entities.ShoppingContext;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.services.AbstractService;
import com.vellevo.payments.android.model.Country;
import com.vellevo.recarga.entities.CountryPreferences;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.MessagesContext;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.TelephonyInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Server configuration and catalogue for one country: general context, providers and their
 * prices, offline payment options and messages. Everything is read through the cache; the forms
 * without a country use the country held in preferences, and those without a strategy use
 * LOCAL_OR_REMOTE.
 */
@Singleton
public class ContextService extends AbstractService {

    // Paths under baseUri; %s is the country code (or the shop id).
    private static final String GENERAL_CONTEXT_PATH = "context/%s";
    /**
     * Each path ends up in url(), which fills %s with the URI-encoded id and prefixes baseUri.
     */
    private static final String MESSAGES_CONTEXT_PATH = "context/%s/messages";
    private static final String PROVIDERS_PATH = "context/%s/providers";
    private static final String INTL_PROVIDERS_PATH = "context/%s/intl-providers";
    private static final String OFFLINE_PAYMENT_OPTIONS_PATH = "context/%s/offline-payment-options";
    private static final String SHOPPING_CONTEXT_PATH = "shopping/%s/context";

    /**
     * 1000 * 60 * 60 ms: a cached answer older than one hour is fetched again.
     */
    private static final long MAX_AGE = 1000 * 60 * 60;

    /**
     * Gson needs a TypeToken subclass to keep a generic argument such as List<Provider>, which a
     * plain class literal loses to erasure; built once and shared by every request of that kind.
     */
    private static final Type GENERAL_CONTEXT_TYPE = new TypeToken<GeneralContext>() {
    }.getType();
    private static final Type MESSAGES_CONTEXT_TYPE = new TypeToken<MessagesContext>() {
    }.getType();
    private static final Type PROVIDERS_TYPE = new TypeToken<List<Provider>>() {
    }.getType();
    private static final Type OFFLINE_PAYMENT_OPTIONS_TYPE = new TypeToken<OfflinePaymentOptions>() {
    }.getType();
    private static final Type SHOPPING_CONTEXT_TYPE = new TypeToken<ShoppingContext>() {
    }.getType();

    private final PreferencesService preferencesService;
    private final String baseUri;
    /**
     * Null until getCountriesMap first runs, then the same unmodifiable map for the life of the
     * singleton.
     */
    private Map<String, Country> countries;

    @Inject
    public ContextService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService,
                          TrackingService trackingService, PreferencesService preferencesService,
                          UiLifecycleHelper uiLifecycleHelper, @Named("baseUri") String baseUri) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, uiLifecycleHelper);
        this.preferencesService = preferencesService;
        // Normalised to end in exactly one slash so a relative path can be appended: a base of
        // "x/api" becomes "x/api/", giving "x/api/context/BR" for the general context of BR.
        this.baseUri = baseUri.endsWith("/") ? baseUri : baseUri + "/";
    }

    private String url(String path, String id) {
        // Uri.encode escapes the id before it goes into the path, so a shop id with a space or a
        // slash stays a single path segment instead of changing the route.
        return baseUri + String.format(Locale.US, path, Uri.encode(id));
    }

    //region General context

    public Promise<GeneralContext, Throwable, Void> getGeneralContext() {
        // The stored country is read at call time rather than kept here, so a call made just after
        // setCountryCode already targets the new country.
        return getGeneralContext(preferencesService.getCountryCode(), Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<GeneralContext, Throwable, Void> getGeneralContext(Strategy strategy) {
        return getGeneralContext(preferencesService.getCountryCode(), strategy);
    }

    public Promise<GeneralContext, Throwable, Void> getGeneralContext(String countryCode) {
        return getGeneralContext(countryCode, Strategy.LOCAL_OR_REMOTE);
    }

    /**
     * Every general-context overload ends here, so the path, the age limit and the target type are
     * set in one place.
     */
    private Promise<GeneralContext, Throwable, Void> getGeneralContext(String countryCode, Strategy strategy) {
        return getObjects(url(GENERAL_CONTEXT_PATH, countryCode), MAX_AGE, GENERAL_CONTEXT_TYPE, strategy);
    }

    public Promise<CountryPreferences, Throwable, Void> getCountryPreferences() {
        // The config is a field of the general context, so it comes from that same request and age
        // limit rather than from a request of its own.
        return getGeneralContext().then(new DoneFilter<GeneralContext, CountryPreferences>() {
            @Override
            public CountryPreferences filterDone(GeneralContext result) {
                return result.getConfig();
            }
        });
    }

    /**
     * Resolves null when the context lists no countries; callers then do not filter.
     */
    public Promise<Set<String>, Throwable, Void> getEnabledCountries() {
        return getGeneralContext().then(new DoneFilter<GeneralContext, Set<String>>() {
            @Override
            public Set<String> filterDone(GeneralContext result) {
                return result.getEnabledCountries();
            }
        });
    }

    /**
     * Never resolves null: callers iterate the list directly.
     */
    public Promise<List<String>, Throwable, Void> getWebViewRedirects() {
        return getGeneralContext().then(new DoneFilter<GeneralContext, List<String>>() {
            @Override
            public List<String> filterDone(GeneralContext result) {
                // An empty list stands in for a missing field.
                return result.getWebViewRedirects() != null ? result.getWebViewRedirects() : new ArrayList<String>();
            }
        });
    }

    public Promise<MessagesContext, Throwable, Void> getMessagesContext() {
        // Unlike the general context there is no overload here: always the stored country and
        // LOCAL_OR_REMOTE.
        return getObjects(url(MESSAGES_CONTEXT_PATH, preferencesService.getCountryCode()), MAX_AGE, MESSAGES_CONTEXT_TYPE,
                Strategy.LOCAL_OR_REMOTE);
    }

    //endregion

    //region Countries

    /**
     * Every ISO country, keyed by code and named in the device language. Built once, without any
     * request.
     */
    public Map<String, Country> getCountriesMap() {
        // The first call builds the map; later calls return that same instance, so the country
        // names keep the device language of the first call even if the locale changes afterwards.
        if (countries == null) {
            // LinkedHashMap keeps the entries in the order getISOCountries returns them, which is
            // the order getCounties lists them in.
            Map<String, Country> map = new LinkedHashMap<String, Country>();
            for (String code : Locale.getISOCountries()) {
                // An empty language with a country code gives a locale whose getDisplayCountry
                // names the country in the default locale, e.g. "BR" on an English device gives
                // "Brazil".
                map.put(code, new Country(code, new Locale("", code).getDisplayCountry()));
            }
            // Wrapped unmodifiable because the one instance is handed to every caller.
            countries = Collections.unmodifiableMap(map);
        }
        return countries;
    }

    public Promise<List<Country>, Throwable, Void> getCounties() {
        // The promise is already resolved when returned, so done callbacks attached later run at
        // once; the list is a fresh copy on each call, so a caller may sort or trim it without
        // touching the map.
        return new DeferredObject<List<Country>, Throwable, Void>().resolve(new ArrayList<Country>(getCountriesMap().values()));
    }

    //endregion

    //region Providers and prices

    public Promise<List<Provider>, Throwable, Void> getProviders() {
        return getProviders(preferencesService.getCountryCode());
    }

    /**
     * getProviderFromSim calls this with the same country, so its second step reads the very list
     * this method fetches.
     */
    public Promise<List<Provider>, Throwable, Void> getProviders(String countryCode) {
        return getObjects(url(PROVIDERS_PATH, countryCode), MAX_AGE, PROVIDERS_TYPE, Strategy.LOCAL_OR_REMOTE);
    }

    /**
     * Providers that top up phones of other countries, sold from the given source country.
     */
    public Promise<List<Provider>, Throwable, Void> getIntlProviders(String countryCode) {
        // Shares PROVIDERS_TYPE with getProviders because both paths answer a JSON list of
        // providers; only the path segment differs.
        return getObjects(url(INTL_PROVIDERS_PATH, countryCode), MAX_AGE, PROVIDERS_TYPE, Strategy.LOCAL_OR_REMOTE);
    }

    /**
     * The provider of the first SIM, or null when there is none or it is not known.
     */
    public Promise<Provider, Throwable, Void> getProviderFromSim() {
        // getTelephonyInfo reads the device afresh on each call, so a SIM swapped while the app
        // runs is seen on the next lookup.
        TelephonyInfo telephonyInfo = preferencesService.getTelephonyInfo();
        // parseSimCountryCode upper-cases the SIM's ISO code so it matches the codes used in the
        // paths, e.g. "br" becomes "BR".
        return getProviderFromSim(preferencesService.parseSimCountryCode(telephonyInfo.getSim1CountryIso()),
                telephonyInfo.getSim1OperatorName());
    }

    /**
     * The context's operatorsMappings turns a SIM operator name into a provider id; a name without
     * a mapping is matched against the providers' ids and names as it is, ignoring case. Resolves
     * null when no provider matches.
     */
    public Promise<Provider, Throwable, Void> getProviderFromSim(final String countryCode, final String operator) {
        // A DonePipe rather than a DoneFilter because the second step is itself a promise; a
        // failure of either request rejects the returned promise.
        return getGeneralContext(countryCode).then(new DonePipe<GeneralContext, Provider, Throwable, Void>() {
            @Override
            public Promise<Provider, Throwable, Void> pipeDone(GeneralContext result) {
                Map<String, String> mappings = result.getOperatorsMappings();
                // Example: with mappings {"Op One": "op1"} the operator "Op One" becomes "op1"; an
                // operator absent from the map, or a missing map, is used as it is.
                final String providerId = mappings != null && mappings.containsKey(operator) ? mappings.get(operator) : operator;

                return getProviders(countryCode).then(new DoneFilter<List<Provider>, Provider>() {
                    @Override
                    public Provider filterDone(List<Provider> providers) {
                        // A null operator name skips the search entirely and resolves null.
                        if (providerId != null) {
                            for (Provider provider : providers) {
                                // The first match in the server's list order wins; testing both id
                                // and name lets a mapped id and a raw operator name each find
                                // their provider.
                                if (providerId.equalsIgnoreCase(provider.getId()) || providerId.equalsIgnoreCase(provider.getName())) {
                                    return provider;
                                }
                            }
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * The prices of the provider's price group that serves this area code (see Provider.getPrices).
     */
    public List<Price> getPrices(Provider provider, String areaCode) {
        // A plain delegate that makes no request; the provider must not be null.
        return provider.getPrices(areaCode);
    }

    //endregion

    //region Offline payments

    public Promise<OfflinePaymentOptions, Throwable, Void> getOfflinePaymentOptions() {
        return getOfflinePaymentOptions(preferencesService.getCountryCode());
    }

    public Promise<OfflinePaymentOptions, Throwable, Void> getOfflinePaymentOptions(String countryCode) {
        // The texts and the payment methods below are both taken from this one object, so all
        // three share one request path per country.
        return getObjects(url(OFFLINE_PAYMENT_OPTIONS_PATH, countryCode), MAX_AGE, OFFLINE_PAYMENT_OPTIONS_TYPE,
                Strategy.LOCAL_OR_REMOTE);
    }

    public Promise<OfflinePaymentOptions.OfflinePaymentTexts, Throwable, Void> getOfflinePaymentTexts() {
        return getOfflinePaymentTexts(preferencesService.getCountryCode());
    }

    public Promise<OfflinePaymentOptions.OfflinePaymentTexts, Throwable, Void> getOfflinePaymentTexts(String countryCode) {
        // Keeps only the texts part; a null field resolves null.
        return getOfflinePaymentOptions(countryCode).then(new DoneFilter<OfflinePaymentOptions, OfflinePaymentOptions.OfflinePaymentTexts>() {
            @Override
            public OfflinePaymentOptions.OfflinePaymentTexts filterDone(OfflinePaymentOptions result) {
                return result.getPaymentTexts();
            }
        });
    }

    public Promise<List<PaymentMethod>, Throwable, Void> getPaymentMethods(String countryCode) {
        // Keeps only the payment methods; a null field resolves null.
        return getOfflinePaymentOptions(countryCode).then(new DoneFilter<OfflinePaymentOptions, List<PaymentMethod>>() {
            @Override
            public List<PaymentMethod> filterDone(OfflinePaymentOptions result) {
                return result.getPaymentMethods();
            }
        });
    }

    //endregion

    public Promise<ShoppingContext, Throwable, Void> getShoppingContext(String shopId, Strategy strategy) {
        // The only request with a caller-chosen strategy and a shop id rather than a country in
        // the path.
        return getObjects(url(SHOPPING_CONTEXT_PATH, shopId), MAX_AGE, SHOPPING_CONTEXT_TYPE, strategy);
    }
}
