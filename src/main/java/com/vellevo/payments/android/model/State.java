package com.vellevo.payments.android.model;

/**
 * A state or province of a country. Sorted and shown by name.
 */
public class State implements Comparable<State> {

    private String code;
    private String name;

    public State(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(State another) {
        return String.valueOf(name).compareTo(String.valueOf(another.name));
    }

    @Override
    public String toString() {
        return name;
    }
}
