package com.vellevo.recarga.entities;

import java.util.List;

/**
 * A bill read from its barcode: the lines to show and the extra fields the user must fill in
 * before paying. id is the bill id a cart is built for.
 */
public class UtilityInfo {

    private Long id;
    private List<Item> items;
    private List<FormField> formFields;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<FormField> getFormFields() {
        return formFields;
    }

    public void setFormFields(List<FormField> formFields) {
        this.formFields = formFields;
    }

    /**
     * One bill line, such as the company or the due date, with its value.
     */
    public static class Item {
        private String title;
        private String value;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
