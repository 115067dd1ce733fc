/*
 * Forwards every EventsService call unchanged to one wrapped instance, so subclasses can override
 * only the calls they care about and call super to continue the chain.
 */
package com.obvatia.android.services.events;

import android.app.Application;

import java.util.Map;

public class EventsServiceDecorator implements EventsService {

    /**
     * The next service in the chain; if it is null, every forwarding call throws
     * NullPointerException.
     */
    private EventsService decorated;

    public EventsServiceDecorator(EventsService decorated) {
        this.decorated = decorated;
    }

    @Override
    public void initialize(Application app) {
        decorated.initialize(app);
    }

    @Override
    public void identify(String uid) {
        decorated.identify(uid);
    }

    @Override
    public void identify(String uid, String alias, Map<String, String> userProperties) {
        decorated.identify(uid, alias, userProperties);
    }

    @Override
    public void track(String event) {
        decorated.track(event);
    }

    @Override
    public void track(String event, Map<String, String> props) {
        decorated.track(event, props);
    }

    @Override
    public void track(Event event) {
        decorated.track(event);
    }
}
