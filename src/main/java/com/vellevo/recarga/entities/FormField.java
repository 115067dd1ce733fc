package com.vellevo.recarga.entities;

import android.text.TextUtils;

/**
 * Extra field the user fills in for a bill. The value is sent under the field's name; type
 * "number" asks for numeric input. The error is set by form validation.
 */
public class FormField {

    private String name;
    private String label;
    private String value;
    private String type;
    private boolean required;
    private String error;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * An empty error counts as none.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }
}
