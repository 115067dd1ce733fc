/*
 * A plain holder of twelve string fields, each with a getter and a setter. The delivery form fills
 * its fields from it when the cart has one, and builds a new one from the form when saving.
 */
package com.ixdelio.android.lib.entities;

/**
 * Where a cart is delivered, and to whom.
 */
public class DeliveryAddress {
    /**
     * Every field starts null; the delivery form sets each one from its text, so a saved address
     * carries empty strings, not nulls, for blank fields.
     */
    private String firstName;
    private String lastName;
    private String phone;
    private String document;
    /**
     * Kept as text, so a zip code's leading zeros and any separators survive.
     */
    private String zipCode;
    private String state;
    private String city;
    private String town;
    private String streetName;
    /**
     * A string rather than a number, so values with letters or other characters fit.
     */
    private String streetNumber;
    private String complement;
    private String observations;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }
}
