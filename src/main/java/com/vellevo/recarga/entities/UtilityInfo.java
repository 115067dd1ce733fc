package com.vellevo.recarga.entities;

import java.util.List;

/**
 * A bill read from its barcode: the lines to show and the extra fields the user must fill in
 * before paying. id is the bill id a cart is built for.
 */
public class UtilityInfo {

    private Long id;
    private List<Order.ExtraDetails.Item> items;
    private List<FormField> formFields;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Order.ExtraDetails.Item> getItems() {
        return items;
    }

    public void setItems(List<Order.ExtraDetails.Item> items) {
        this.items = items;
    }

    public List<FormField> getFormFields() {
        return formFields;
    }

    public void setFormFields(List<FormField> formFields) {
        this.formFields = formFields;
    }
}
