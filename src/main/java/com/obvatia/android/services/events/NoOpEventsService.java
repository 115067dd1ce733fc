/*
 * Implements every EventsService method with an empty body, so it can stand at the end of a
 * decorator chain when no events should be initialized, identified or recorded.
 */
package com.obvatia.android.services.events;

import android.app.Application;

import java.util.Map;

public class NoOpEventsService implements EventsService {

    @Override
    public void initialize(Application app) {
    }

    @Override
    public void identify(String uid) {
    }

    @Override
    public void identify(String uid, String alias, Map<String, String> userProperties) {
    }

    @Override
    public void track(String event) {
    }

    @Override
    public void track(String event, Map<String, String> props) {
    }

    @Override
    public void track(Event event) {
    }
}
