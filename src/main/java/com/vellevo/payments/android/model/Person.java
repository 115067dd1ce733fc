/*
 * Mutable bean for a cardholder's name, document and billing address; each field has a plain
 * getter and setter with no checks, so any of them may be null. LocationService.getLocation
 * answers a postal-code lookup with one of these, carrying street, neighborhood, city and state.
 */
package com.vellevo.payments.android.model;

/**
 * A cardholder and the address the card is billed to.
 */
public class Person {

    private String name;
    private String document;
    private String street;
    private String neighborhood;
    private String city;
    /**
     * The state's code.
     */
    private String state;
    private String zip;
    /**
     * The country's ISO code.
     */
    private String country;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    /**
     * Takes a state's code, as State.getCode gives it, not the name a State shows.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Takes a code that matches Country.getCode, not the country's display name.
     */
    public void setCountry(String country) {
        this.country = country;
    }
}
