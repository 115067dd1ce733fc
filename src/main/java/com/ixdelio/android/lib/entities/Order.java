package com.ixdelio.android.lib.entities;

import java.util.List;

/**
 * A paid cart. Status is one of completed, failed, pending, fraud_control or offline; an offline
 * order carries the instructions to pay it.
 */
public class Order {
    private String status;
    private float totalAmount;
    private String currency;
    private List<PaymentInstruction> instructions;

    public String getStatus() {
        return status;
    }

    public float getTotalAmount() {
        return totalAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public List<PaymentInstruction> getInstructions() {
        return instructions;
    }

    public static class PaymentInstruction {
        private String id;
        private String name;
        private String value;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
