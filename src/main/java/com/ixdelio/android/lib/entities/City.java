package com.ixdelio.android.lib.entities;

public class City {
    private Integer id;
    private String name;

    public City(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    /**
     * The name, as lists of cities show it.
     */
    @Override
    public String toString() {
        return name;
    }
}
