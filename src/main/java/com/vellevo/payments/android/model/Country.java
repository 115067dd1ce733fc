/*
 * Holds a country's ISO code and a changeable display name. Equality and hash go by code alone,
 * while compareTo and toString use the name, so two entries with one code but different names are
 * equal yet can sort apart, and setName never changes equality or hash.
 */
package com.vellevo.payments.android.model;

/**
 * A country by ISO code. Two countries are equal when their codes are; they sort and show by name.
 */
public class Country implements Comparable<Country> {

    private String code;
    private String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public Country(Country country) {
        this(country.code, country.name);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Country)) {
            return false;
        }
        return code == null ? ((Country) o).code == null : code.equals(((Country) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public int compareTo(Country another) {
        // String.valueOf makes a null name compare as the text "null" instead of throwing.
        return String.valueOf(name).compareTo(String.valueOf(another.name));
    }

    @Override
    public String toString() {
        return name;
    }
}
