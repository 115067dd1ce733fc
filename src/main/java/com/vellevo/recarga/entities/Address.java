/*
 * Holds a postal address as plain fields and renders it as HTML text for display. toString builds
 * up to four lines. First, join merges street, number and complement with commas, and city and
 * state with a dash. Then appendLine adds each non-empty result after a "<br>". Both helpers skip
 * null or empty parts, so separators never lead, trail or repeat.
 */
package com.vellevo.recarga.entities;

import android.text.TextUtils;

/**
 * Postal address of a user profile. Every field is null until set.
 */
public class Address {

    /**
     * Boxed, so an address without an id keeps null rather than 0; unboxing it needs a null check
     * first.
     */
    private Long userAddressid;
    private String street;
    private String number;
    private String complement;
    private String neighborhood;
    private String city;
    private String state;
    private String postalCode;
    private String countryCode;

    public Long getUserAddressid() {
        return userAddressid;
    }

    public void setUserAddressid(Long userAddressid) {
        this.userAddressid = userAddressid;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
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

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * HTML text, one line per part, with empty parts left out. For example "Rua A, 10<br>Centro<br>
     * Sao Paulo - SP<br>01000-000".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With street "Rua A", number null and complement empty, this line reads just "Rua A",
        // with no commas.
        appendLine(sb, join(", ", street, number, complement));
        appendLine(sb, neighborhood);
        // City and state share one line; with only state "SP" set, the line is "SP" with no dash.
        appendLine(sb, join(" - ", city, state));
        appendLine(sb, postalCode);
        // When every part is empty, the result is an empty string, not null.
        return sb.toString();
    }

    /**
     * Keeps only non-empty parts and puts the separator between two kept parts only; with no
     * parts, or only empty ones, it returns an empty string.
     */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // The length check keeps the separator off the front of the first kept part.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Adds the line only when it is non-empty, with "<br>" before it unless sb is still empty, so
     * the text never starts or ends with a break.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if (!TextUtils.isEmpty(line)) {
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            sb.append(line);
        }
    }
}
