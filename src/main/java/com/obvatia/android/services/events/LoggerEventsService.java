/*
 * Wraps another EventsService and, when the debug flag is on, writes each initialize, identify and
 * track call to the Android debug log before forwarding it unchanged through the decorator chain.
 */
package com.obvatia.android.services.events;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class LoggerEventsService extends EventsServiceDecorator {

    /**
     * Stays false with the one-argument constructor, so that instance forwards calls silently.
     */
    private boolean debug = false;
    private static String TAG = LoggerEventsService.class.getSimpleName();

    public LoggerEventsService(EventsService eventService) {
        super(eventService);
    }

    public LoggerEventsService(EventsService eventService, boolean debug) {
        // Chains to the other constructor first so the wrapped service is stored before the flag
        // is set.
        this(eventService);

        this.debug = debug;
    }

    @Override
    public void initialize(Application app) {
        // Logging comes before forwarding, so the message appears even if the wrapped call throws.
        log("initialize");
        super.initialize(app);
    }

    @Override
    public void identify(String uid) {
        log("identify userId: " + uid);
        super.identify(uid);
    }

    @Override
    public void identify(String uid, String alias, Map<String, String> userProperties) {
        log("identify userId: " + uid + ", deviceId: " + alias + " userProperties: " + userProperties);
        super.identify(uid, alias, userProperties);
    }

    @Override
    public void track(String event) {
        log("track " + event);
        super.track(event);
    }

    @Override
    public void track(String event, Map<String, String> props) {
        log("track " + event + ", eventProperties: " + props);
        super.track(event, props);
    }

    @Override
    public void track(Event event) {
        // Reads the name and property map from the Event so a single log line shows both.
        log("track " + event.getName() + ", eventProperties: " + event.getProperties());
        super.track(event);
    }

    /**
     * Every override funnels through here, so this one flag check turns all logging on or off.
     */
    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
