package com.vellevo.recarga.entities;

/**
 * Monthly reminder to pay a bill. day is the day of the month, 1 to 31; null or 0 means none has
 * been chosen. type names the kind of bill, such as "Water", and picks its icon.
 */
public class UtilityReminder {

    private Long id;
    private String label;
    private String company;
    private Integer day;
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
