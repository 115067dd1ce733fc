/*
 * Builds named app events, such as app open, login, logout and screen views, and sends them
 * through the inherited track methods to the wrapped EventsService. Each public method fixes the
 * event name and attaches its arguments as string properties, so callers never repeat the naming
 * scheme.
 */
package com.obvatia.android.services.events;

import android.text.TextUtils;

public class AppEventsService extends EventsServiceDecorator {

    public AppEventsService(EventsService eventService) {
        super(eventService);
    }

    /**
     * Tracks the App Open event.
     *
     * @param source        Source of the App Open
     * @param trackingLabel Tracking Label (optional)
     */
    public void trackAppOpen(String source, String trackingLabel) {
        EventsService.Event event = new EventsService.Event("App Open").withProperty("Source", source);
        // TextUtils.isEmpty is true for both null and "", so in either case the event carries no
        // "Tracking Label" property at all.
        if (!TextUtils.isEmpty(trackingLabel)) {
            event.withProperty("Tracking Label", trackingLabel);
        }
        track(event);
    }

    public void trackAppClose() {
        track("App Close");
    }

    public void trackLogin(String provider, String type) {
        // The provider becomes part of the event name, e.g. provider "Google" gives "Login -
        // Google".
        track(new EventsService.Event("Login - " + provider)
                .withProperty("Type", type));
    }

    public void trackLogin(String provider, String type, String source) {
        track(new EventsService.Event("Login - " + provider)
                .withProperty("Type", type)
                .withProperty("Source", source));

    }

    /**
     * Reduces the Throwable to its message, which may be null, and sends it as the Error property;
     * a null Throwable throws before anything is tracked.
     */
    public void trackLoginError(String type, Throwable error) {
        trackLoginError(type, error.getMessage());
    }

    public void trackLoginError(String type, String message) {
        track(new EventsService.Event("Login - Error")
                .withProperty("Type", type)
                .withProperty("Error", message));
    }

    public void trackLogout() {
        track("Logout");
    }

    public void trackScreen(String screen) {
        // The screen name is appended after a space, e.g. "Home" is tracked as "Screen Home".
        track("Screen " + screen);
    }

    public void trackAnalytics(String category, String action, String label, Long value) {
    }
}
