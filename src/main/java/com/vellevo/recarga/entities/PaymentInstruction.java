package com.vellevo.recarga.entities;

/**
 * One line of offline payment instructions, such as a bank slip code, shown as name and value.
 */
public class PaymentInstruction {

    private String id;
    private String name;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
