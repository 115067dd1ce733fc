/*
 * Extends the library TrackingService with the app's own events. The constructor gives the parent
 * the Google Analytics tracking id; the preferences, user service, Facebook helper and events
 * service are set afterwards through setters and can still be null, so each method checks what it
 * uses. Events go to the parent's analytics and app events, and some also go to the Facebook
 * AppEventsLogger. initFacebook and identifyAppEventsFromPreferences read state from
 * PreferencesService and write the install link back to it.
 */
package com.vellevo.recarga.services;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.facebook.appevents.AppEventsLogger;
import com.obvatia.android.services.events.AppEventsService;
import com.obvatia.android.services.events.EventsService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.LoginResponse;
import com.vellevo.recarga.facebook.FacebookHelper;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.FormatUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;

/**
 * The app's tracking: Google Analytics through the parent, app events (Mixpanel) through
 * RecargaEventsService, and the Facebook app events. AppsFlyer's tracker SDK is not part of the
 * build (only its referrer receiver is), so its conversions are sent as app events of the same name.
 */
@Singleton
public class TrackingService extends com.obvatia.android.services.TrackingService {

    /**
     * Application context, used for the Facebook logger and SDK activation.
     */
    private final Context context;
    /**
     * Set by setter after construction; null until then, so the methods that use it check first.
     */
    private PreferencesService preferencesService;
    private UserService userService;
    private FacebookHelper facebookHelper;
    private RecargaEventsService recargaEventsService;

    @Inject
    public TrackingService(Context context) {
        // The tracking id comes from the ga_trackingId string resource.
        super(context, context.getString(R.string.ga_trackingId));
        this.context = context;
    }

    public void setPreferencesService(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setFacebookHelper(FacebookHelper facebookHelper) {
        this.facebookHelper = facebookHelper;
    }

    @Override
    public void setEventsService(AppEventsService eventsService) {
        super.setEventsService(eventsService);
        // Only the app's RecargaEventsService can take push registration ids; any other service
        // leaves this null, and registerForNotifications then does nothing.
        this.recargaEventsService = eventsService instanceof RecargaEventsService ? (RecargaEventsService) eventsService : null;
    }

    /**
     * The session start AppsFlyer would record.
     */
    public void initAppsFlyer() {
        EventsService.Event event = new EventsService.Event("AppsFlyer - Launch");
        // The Kid property is added only when the preferences hold one.
        if (preferencesService != null && preferencesService.getKid() != null) {
            event.withProperty("Kid", preferencesService.getKid());
        }
        trackAppEvent(event);
    }

    /**
     * Activates the Facebook SDK and keeps a deferred app link as the install link, unless one is
     * already stored.
     */
    public void initFacebook() {
        // activateApp needs the Application; the application context of an app is that object.
        FacebookHelper.activateApp((Application) context.getApplicationContext());
        if (facebookHelper != null && preferencesService != null) {
            facebookHelper.fetchDeferredAppLinkData().done(new DoneCallback<Uri>() {
                @Override
                public void onDone(Uri appLink) {
                    // An install uri already stored is kept; UserService.getStartUri writes under
                    // the same rule, so whichever arrives first stays.
                    if (appLink != null && preferencesService.getInstallUri() == null) {
                        preferencesService.setInstallUri(appLink.toString());
                    }
                }
            });
        }
    }

    /**
     * Hands the push registration id to the app events service.
     */
    public void registerForNotifications(String registrationId) {
        // Empty or null ids are dropped.
        if (recargaEventsService != null && !TextUtils.isEmpty(registrationId)) {
            recargaEventsService.setPushRegistrationId(registrationId);
        }
    }

    public void trackRegistration() {
        event("Misc", "Registration");
        trackAppEvent("Registration");
        // Facebook's standard completed-registration event, with value 0 and no parameters.
        AppEventsLogger.newLogger(context).logEvent("fb_mobile_complete_registration", 0, new Bundle());
    }

    /**
     * Identifies the app events user with what the preferences know of them.
     */
    public void identifyAppEventsFromPreferences() {
        // Without a user id nothing is identified.
        if (preferencesService == null || preferencesService.getUserId() == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        LoginResponse.UserData userData = preferencesService.getUserData();
        String name = null;
        if (userData != null) {
            properties.put("Email", userData.getEmail());
            properties.put("User Type", userData.getUser_type());
            // Example: "Ana" and "Gil" give "Ana Gil"; no last name gives "Ana"; no first name
            // gives null.
            name = TextUtils.isEmpty(userData.getFirst_name()) ? null
                    : (userData.getFirst_name() + (TextUtils.isEmpty(userData.getLast_name()) ? "" : " " + userData.getLast_name()));
        }
        properties.put("Country", preferencesService.getCountryCode());
        // The A/B segment number is sent as text.
        properties.put("Segment", Integer.toString(preferencesService.getAb()));
        properties.put("Last Notification", preferencesService.getLastNotification());
        identifyAppEvents(preferencesService.getUserId(), name, properties);
    }

    public void trackAppsFlyerShoppingCart(String type, String currency, float revenue) {
        // Float.toString writes the revenue, so 12.5f becomes "12.5".
        trackAppEvent(new EventsService.Event("AppsFlyer - " + type)
                .withProperty("Currency", currency)
                .withProperty("Revenue", Float.toString(revenue)));
    }

    public void transaction(String id, String affiliation, float total, Double tax, Double shipping, String currencyCode) {
        // The float is widened to double, carrying its float rounding: 9.99f becomes
        // 9.989999771118164.
        transaction(id, affiliation, (double) total, tax, shipping, currencyCode);
    }

    public void transactionItem(String id, String name, String sku, String category, float price, Long quantity, String currencyCode) {
        transactionItem(id, name, sku, category, (double) price, quantity, currencyCode);
    }

    /**
     * The amount as a float, or the fallback when it does not parse.
     */
    public float safeParseAmount(String amount, String currency, float fallback) {
        try {
            // Any exception from parsing is reported with the "ParseAmount" label and the fallback
            // is returned.
            return FormatUtils.parseAmount(amount, currency);
        } catch (Exception e) {
            error("ParseAmount", e);
            return fallback;
        }
    }
}
