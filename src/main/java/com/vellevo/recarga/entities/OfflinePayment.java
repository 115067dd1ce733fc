/*
 * Holds an offline payment record with its payment and confirmation instructions and a numeric
 * status code. The paymentMethod, reason, amount and currency getters fall back to the attached
 * NewOfflinePayment when their own field is null, so callers get a value from either source
 * without checking both.
 */
package com.vellevo.recarga.entities;

import java.util.ArrayList;
import java.util.List;

public class OfflinePayment {

    /**
     * Non-negative codes run from started to cancelled. Each failure code is the negation of the
     * step it failed; for example, -3 is confirmation failed, against 3 for confirmed.
     */
    public static final int STATUS_STARTED = 0;
    public static final int STATUS_AUTHORIZED = 1;
    public static final int STATUS_PRECONFIRMED = 2;
    public static final int STATUS_CONFIRMED = 3;
    public static final int STATUS_PRECANCELLED = 4;
    public static final int STATUS_CANCELLED = 5;

    public static final int STATUS_AUTHORIZATION_FAILED = -1;
    public static final int STATUS_PRECONFIRMATION_FAILED = -2;
    public static final int STATUS_CONFIRMATION_FAILED = -3;
    public static final int STATUS_PRECANCELLATION_FAILED = -4;
    public static final int STATUS_CANCELLATION_FAILED = -5;

    private Integer id;

    /**
     * Both lists start empty, so their getters return an empty list instead of null unless a
     * setter stores null.
     */
    private List<PaymentInstruction> paymentInstructions = new ArrayList<>();
    private List<ConfirmationInstruction> confirmationInstructions = new ArrayList<>();

    private NewOfflinePayment newOfflinePayment;

    /**
     * Holds one of the STATUS_ constants, or null when unset.
     */
    private Integer status;
    private String formattedAmount;
    private String paymentMethod;
    private String reason;
    private Float amount;
    private String currency;

    private String title;
    private String description;
    private String creationDate;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<PaymentInstruction> getPaymentInstructions() {
        return paymentInstructions;
    }

    public void setPaymentInstructions(List<PaymentInstruction> paymentInstructions) {
        this.paymentInstructions = paymentInstructions;
    }

    public List<ConfirmationInstruction> getConfirmationInstructions() {
        return confirmationInstructions;
    }

    public void setConfirmationInstructions(List<ConfirmationInstruction> confirmationInstructions) {
        this.confirmationInstructions = confirmationInstructions;
    }

    public NewOfflinePayment getNewOfflinePayment() {
        return newOfflinePayment;
    }

    public void setNewOfflinePayment(NewOfflinePayment newOfflinePayment) {
        this.newOfflinePayment = newOfflinePayment;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getFormattedAmount() {
        return formattedAmount;
    }

    public void setFormattedAmount(String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    public String getPaymentMethod() {
        // Only a null own value falls back; an empty string is returned as it is.
        return paymentMethod == null && newOfflinePayment != null ? newOfflinePayment.getPaymentMethod() : paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getReason() {
        return reason == null && newOfflinePayment != null ? newOfflinePayment.getReason() : reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Float getAmount() {
        // Float.valueOf converts the fallback amount into the boxed type this getter returns.
        return amount == null && newOfflinePayment != null ? Float.valueOf(newOfflinePayment.getAmount()) : amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        // Same fallback rule as the other getters: the request's currency is used only when this
        // field is null.
        return currency == null && newOfflinePayment != null ? newOfflinePayment.getCurrency() : currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {

    }
}
