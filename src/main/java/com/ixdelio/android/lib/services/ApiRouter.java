/*
 * Builds API URLs from injected configuration and the user's current country, and reads deal ids
 * and email addresses out of incoming URIs. Every URL starts from secureApiUrl: getBaseUrl returns
 * it whatever flag or country is given, and getBaseApiUrl appends /api/ and the API version.
 */
package com.ixdelio.android.lib.services;

import android.net.Uri;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.ixdelio.android.lib.entities.FeedType;

import java.net.URLEncoder;
import java.util.List;

@Singleton
public class ApiRouter implements UriMatcher {

    @Inject
    @Named("secureApiUrl")
    String secureApiUrl;

    @Inject
    @Named("defaultCountryCode")
    String defaultCountryCode;

    @Inject
    @Named("apiVersion")
    String apiVersion;

    @Inject
    PreferencesService preferencesService;

    @Inject
    @Named("clientId")
    String clientId;

    @Inject
    @Named("clientSecret")
    String clientSecret;

    @Inject
    public ApiRouter() { }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * Example: with country AR and a channel named Tech News, the keyword is encoded as Tech+News,
     * giving secureApiUrl/sites/ar/search?q=Tech+News. The android channel gives q with an empty
     * value.
     */
    public String getUrl(FeedType feedType) {
        String channelName = feedType.getChannel().getName();
        String keywordById;

        // The default "android" channel searches without a keyword.
        if(TextUtils.isEmpty(channelName)
                || channelName.trim().equals("android"))
        {
            keywordById = "";
        }
        else {
            keywordById = channelName;
        }

        String url;

        try {
            url = String.format("%s/sites/%s/search?q=%s", secureApiUrl, getCurrentCountryCode().toLowerCase(),
                    URLEncoder.encode(keywordById, "UTF-8"));
        } catch (Exception e) {
            url = String.format("%s/sites/%s/search?q=%s", secureApiUrl, getCurrentCountryCode().toLowerCase(),
                    "");
        }

        return url;
    }

    public String getUrlForDealId(String id) {
        return String.format("%s/items/%s", secureApiUrl, id);
    }

    public String getUrlForChannels(String country) {
        // Unlike getUrl, this keeps the country code in its original case.
        return String.format("%s/channels/%s", getBaseApiUrl(false, country), country);
    }

    public String getBaseApiUrl(boolean secure) {
        return getBaseApiUrl(secure, defaultCountryCode);
    }

    public String getBaseApiUrl(boolean secure, String countryCode) {
        return getBaseUrl(secure, countryCode) + "/api/" + apiVersion;
    }

    /**
     * Both arguments are ignored, so secure and non-secure callers share one host.
     */
    public String getBaseUrl(boolean secure, String countryCode) {
        return secureApiUrl;
    }

    @Override
    public Integer getDealId(Uri uri) {
        Integer dealId = null;
        if (uri == null) {
            return null;
        }

        List<String> pathSegments = uri.getPathSegments();

        try {
            // Takes the last path segment. A non-numeric segment, or an empty path (index -1),
            // throws and yields null. Example: a path ending /deals/42 gives 42.
            dealId = new Integer(pathSegments.get(pathSegments.size() - 1));
        } catch (Exception e) {
            dealId = null;
        }

        return dealId;
    }

    private String getCurrentCountryCode() {
        return preferencesService.getCurrentCountry().getCode();
    }

    @Override
    public String getEmail(Uri uri) {
        String email = uri.getQueryParameter("email");
        if (email == null) {
            return null;
        }

        // A "+" in the query string is decoded as a space.
        return email.replace(" ", "+");
    }
}
