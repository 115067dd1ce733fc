package com.vellevo.recarga.entities;

/**
 * One field the user fills in to confirm an offline payment.
 */
public class ConfirmationInstruction {

    private String name;
    private boolean required;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
