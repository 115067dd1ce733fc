/*
 * Declares the calls an events backend takes: initialize with the Application, identify a user,
 * and track events by name, by name with properties, or as an Event object. Event is a small
 * mutable builder whose withName and withProperty return the same instance so calls can be
 * chained.
 */
package com.obvatia.android.services.events;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Where app events go. Implementations are chained through EventsServiceDecorator.
 */
public interface EventsService {
    void initialize(Application app);

    void identify(String uid);

    void identify(String uid, String alias, Map<String, String> userProperties);

    void track(String event);

    void track(String event, Map<String, String> props);

    void track(Event event);

    /**
     * A named event with its properties.
     */
    class Event {
        private String name;
        /**
         * getProperties hands out this live map, so changes made through it show up in the event;
         * withProperty on a key already present replaces its value.
         */
        private final Map<String, String> properties = new HashMap<String, String>();

        public Event() {
        }

        public Event(String name) {
            this.name = name;
        }

        public Event withName(String name) {
            this.name = name;
            return this;
        }

        public Event withProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }
}
