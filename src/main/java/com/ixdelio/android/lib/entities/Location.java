/*
 * Holds the street, neighborhood, city and state that a postal code lookup returns. The state is
 * nested as an object carrying only its name.
 */
package com.ixdelio.android.lib.entities;

/**
 * The address a postal code stands for.
 */
public class Location {
    private String street;
    private String neighborhood;
    private String city;
    private State state;

    public String getStreet() {
        return street;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getCity() {
        return city;
    }

    public State getState() {
        return state;
    }

    public static class State {
        private String name;

        public String getName() {
            return name;
        }
    }
}
